import java.applet.Applet;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Applet for the game. It also acts as its own listener for keys, mouse, actions, windows, focus
 * and item changes.
 */
final public class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{
	private Scenario scenario = null;
/**
 * Where the centred cell sits inside the view, in cells from the view's top left; set by
 * CenterMap.
 */
public Point MapView;
public Point MapTL;				// top left coordinate of viewable map in view

   private StringBuffer sbDebugUserInputLog = new StringBuffer();
   private String sEveryKeyPressSinceStart  = new String("==");
   /**
    * When null, random numbers are drawn live and logged; otherwise they are read back from the
    * actions log so a recorded session replays.
    */
   private String sDebugInput=null;
    
    /**
     * Neighbour offsets by direction index, clockwise from 0 = up (y - 1); DeltaX and DeltaY must
     * stay in step.
     */
    private static final int[] DeltaX = {
		        0,
		        1,
		        1,
		        1,
		        0,
		        -1,
		        -1,
		        -1
		    };
		   private static final int[] DeltaY = {
		        -1,
		        -1,
		        0,
		        1,
		        1,
		        1,
		        0,
		        -1
		    };
		 private void DropItem(Unit unit, boolean flag) throws LSException
		 { int ai[] = new int[3];
		     ai[2] = 0xc0c01;
		     ai[1] = 0xe0e00;
		     ai[0] = 2;
		     // Dropping costs a tenth of the burden-adjusted action points, rounded: 25 gives 3.
		     if(unit.canDrop())
		     {int i = DIV(unit.burdonAdjustedActionPoints, 10);
		         if(i <= unit.currentActionPoints)
		         {if(scenario.DropEffects != null)
		          {if(CauseAndEffectProcessor(unit, scenario.DropEffects, unit.team, unit.itemHeld, unit.MapPos, 0) != 0)
		           {return;
		           }
		          }
		            unit.itemHeld.owner=-1;
		            Terrain Terrain = GetTerrain(unit.MapPos);
		            unit.itemHeld.MapPos.setLocation(unit.MapPos);
		            unit.itemHeld.terrainUnder = Terrain.picture;
		            unit.currentActionPoints  -= i;
		            unit.weightCarried        -= unit.itemHeld.GetWeight();
		            unit.sizeCarried          -= unit.itemHeld.GetSize();
		             if(flag && Terrain.CanHide() && unit.itemHeld.GetSize() <= Terrain.maxHideSize)
		             {printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418/Q0E0ENO///Q0C0CYES/////Q0A03DO YOU//WANT TO//HIDE//THIS//OBJECT?");
		                 repaint();
		                 // The item is detached before the menu runs. A result of 1 returns at
		                 // once, without recomputing the unit picture or what lies underneath it.
		                 unit.itemHeld = null;
		                 printText("/P0218");
		              if(RunMenu(ai) == 1)
		               {return;
		               }
		             }
		            unit.itemHeld = null;
		            unit.CalculateUnitPicture();
		            unit.UnderneathUnit = scenario.GetLargestItem(unit.MapPos).GetPicture();
		          }
		        }
		    }
		 private Terrain GetTerrain(Point point)
		    {
		        return GetTerrain(point.x, point.y);
		   }
		 private Terrain GetTerrain(DynamicLine dynamicline)
		    {
		        return GetTerrain(dynamicline.X, dynamicline.Y);
		   }
		 private Terrain GetTerrain(int x, int y)
		    {int l = scenario.GetMapContents(x, y);
		        // skip over any stacked units to what lies beneath them
		        do
		        {if(!scenario.IsUnit(l)) break;
		         l = scenario.Units[l - scenario.BaseUnitPic].UnderneathUnit;
		       } while(true);
		        if(scenario.IsItem(l))
		        {Vector vector = scenario.GetItemsAtPos(new Point(x, y));
		         // An item picture with no item recorded at that cell is inconsistent. It is
		         // reported and terrain 0 is used.
		         if(vector.size() == 0)
		         {StringBuffer sbError = (new StringBuffer((new StringBuffer(String.valueOf(sEveryKeyPressSinceStart))).append(sbDebugUserInputLog.toString()).toString()));
		           sbError.append("=");
		             byte temp[] = new String(new StringBuffer(String.valueOf(System.getProperty("java.version"))).append(" on ").append(System.getProperty("os.name")).append("\n").toString()).concat(new StringBuffer("Error getting Terrain at ").append(x).append(",").append(y).toString()).getBytes();
		             // encode the report 6 bits per character and send it to the bug report server
		             int i = 0;
		             int j = 0;
		             // Bits are packed low first, 6 per character, and leftover bits go out as one
		             // last character. 1 byte makes 2 characters and 3 bytes make 4.
		             for(int k = 0; k < temp.length; k++)
		             {i += (temp[k] & 0xff) << j;
		                 for(j += 8; j >= 6; j -= 6)
		                 {sbError.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-".charAt(i & 0x3f));
		                     i >>= 6;
		                 }
		             }
		             if(j > 0)
		             {sbError.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-".charAt(i & 0x3f));
		             }
		             // A line break every 80 characters. The stride is 82 because each inserted
		             // "\r\n" adds 2.
		             for(int i3 = 80; i3 < sbError.length(); i3 += 82)
		             {sbError.insert(i3, "\r\n");
		             }
		            try
		             {URL          url  = new URL("http://bugreports.example/ReportBug.php?Game=LS");
		                 URLConnection urlc = url.openConnection();
		                 // A header value cannot carry line breaks, so CR and LF are sent as '('
		                 // and ')'.
		                 urlc.setRequestProperty("INFO", sbError.toString().replace('\r', '(').replace('\n', ')'));
		                 urlc.setDoOutput(false);
		                 BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
		                 bufferedreader.readLine();
		                 bufferedreader.close();
		             } catch(IOException ioexception)
		             {System.out.println(ioexception);
		               
		             }
		             l = 0x0;
		          }
		         else
		         {Item item = (Item)vector.elementAt(0);
		             l = item.terrainUnder;
		           
		         }
		         
		       }
		        return scenario.Terrains[l];
		    }
		 private int GetDirection(Unit unit, Point point)
		    { return GetDirection(unit.MapPos.x, unit.MapPos.y, unit.headding, point.x, point.y);
		    }
		      private int GetDirection(Point point, int i, Point point1)
		    { return GetDirection(point.x, point.y, i, point1.x, point1.y);
		    }
		      /**
		       * Quadrant of target (l,i1) as seen from (i,j) with heading k: 0 ahead, 1 right, 2
		       * behind, 3 left, counted with up as 0 as in DeltaX/DeltaY. Headings above 3 use the
		       * split of k & 3 with the result flipped by xor 2.
		       */
		      private int GetDirection(int i, int j, int k, int l, int i1)
		    { byte byte0 = 0;
		        int j1 = i > l ? i - l : l - i;
		        int k1 = j > i1 ? j - i1 : i1 - j;
		        switch(k & 0x0003)
		        { case 0: // '\0'
		         byte0 = j1 <= k1 ? (byte)(j > i1 ? 0 : 2) : (byte)(i > l ? 3 : 1);
		         break;
		       case 1: // '\001'
		         byte0 = i1 > j || i > l ? (j > i1 ? (byte)3 : l > i ? (byte)1 : 2) : 0;
		         break;
		       case 2: // '\002'
		         byte0 = k1 <= j1 ? (i > l ? (byte)2 : 0) : (j > i1 ? (byte)3 : 1);
		         break;
		       default:
		         byte0 = j > i1 || i > l ? (i1 > j ? (byte)1 : l > i ? (byte)3 : 2) : 0;
		         break;
		       }
		        return k > 3 ? (byte0 ^= 0x0002) : byte0;
		    }
		         /**
		          * Enemies the unit can shoot. Sight must be clear along the line in both
		          * directions, since the two lines may cross different cells. The target must also
		          * be ahead, and no unit may stand on the forward line.
		          */
		         private Vector GetShootableUnits(Unit unit)
		    {int AlienCount =0;
		        Unit         unit1   = null; 
		        Vector       vector  = new Vector(5, 1);
		        label0:
			        while((unit1 = FindNextUnit(unit1)) != null) 
		       {
		        	if(unit1.team != unit.team && !unit1.IsDead() && vector.indexOf(unit1) == -1)
		         {
		        		DynamicLine DynamicLine1 = new DynamicLine(unit.MapPos.x, unit.MapPos.y, unit1.MapPos.x, unit1.MapPos.y);
		             do
		             {if(DynamicLine1.AdvanceDynamicLine()) break;
		                 if(!GetTerrain(DynamicLine1).CanSeeThrough()) continue label0;
		               } while(true);
		             DynamicLine DynamicLine2 = new DynamicLine(unit1.MapPos.x, unit1.MapPos.y, unit.MapPos.x, unit.MapPos.y);
		             do
		             {if(DynamicLine2.AdvanceDynamicLine()) break;
		                 if(!GetTerrain(DynamicLine2).CanSeeThrough()) continue label0;
		               } while(true);
		             if(GetDirection(unit, unit1.MapPos) != 0) continue;
		             DynamicLine dynamicline3 = new DynamicLine(unit.MapPos.x, unit.MapPos.y, unit1.MapPos.x, unit1.MapPos.y);
		             do
		             {if(dynamicline3.AdvanceDynamicLine()) break;
		                 if(IsUnitAt(dynamicline3.X, dynamicline3.Y)) continue label0;
		               } while(true);
		             // Being seen resets how long this team remembers the target.
		             unit1.RoundsUntilForgotten[unit.team] = scenario.Teams[unit.team].MemoryLength;
		             vector.addElement(unit1);
		           
		         }
		        }
		        return vector;
		    }
		           /**
		            * Same as GetShootableUnits, except units in between do not block.
		            */
		           private Vector GetVisibleUnits(Unit unit)
		    {
		        Unit   unit1   = null; 
		        Vector vector  = new Vector();
		        int index=0;
		        do
		       {
		        	unit1=FindNextUnit(unit1);
		        	if(unit1 != null) 
			        {
			         if(unit1.team != unit.team && !unit1.IsDead() && vector.indexOf(unit1) == -1 && IsLineOfSight(unit.MapPos, unit1.MapPos) && GetDirection(unit, unit1.MapPos) == 0)
			         {unit1.RoundsUntilForgotten[unit.team] = scenario.Teams[unit.team].MemoryLength;
			             vector.addElement(unit1);
			           
			         }
			        }
			         else break;
		               }while(true);
		        return vector;
		    }
		         private boolean IsLineOfSight(Point point, Point point1)
		     {DynamicLine dynamicline = new DynamicLine(point.x, point.y, point1.x, point1.y);
		         do
		         {if(dynamicline.AdvanceDynamicLine()) break;
		             if(!GetTerrain(dynamicline).CanSeeThrough()) return false;
		           } while(true);
		         DynamicLine dynamicline1 = new DynamicLine(point1.x, point1.y, point.x, point.y);
		         do
		         {if(dynamicline1.AdvanceDynamicLine()) break;
		             if(!GetTerrain(dynamicline1).CanSeeThrough()) return false;
		           } while(true);
		        return true;
		    }
		      private boolean CanMoveTo(Unit unit, Point point)
		    {DynamicLine dynamicline = new DynamicLine(unit.MapPos.x, unit.MapPos.y, point.x, point.y);
		         do
		         {if(dynamicline.AdvanceDynamicLine()) break;
		             if(!GetTerrain(dynamicline).CanComputerMoveThrough()) return false;
		           } while(true);
		        return true;
		    }
		         /**
		          * Brings in units scheduled for round i at a random cell in their start box,
		          * startX..startX+startDX-1 by startY..startY+startDY-1. The retry loop never ends
		          * if no cell in the box is free and allowed.
		          */
		         private void AutoDeployTeams(int i)
		    { for(int j = 0; j < scenario.Units.length; j++)
		         {if(scenario.Units[j] == null || scenario.Units[j].IsInPlay()) continue;
		          Unit unit = scenario.Units[j];
		           if(unit.startRound != i) continue;
		       int          l = 0;
		       int          j1 = 0;
		       do
		       {l = unit.startY + RND(unit.startDY - 1);
		           j1 = unit.startX + RND(unit.startDX - 1);
		         } while(!GetTerrain(j1, l).Allows(unit) || IsUnitAt(j1, l));
		       // -1 keeps the unit from being deployed again.
		       unit.startRound = -1;
		       unit.MoveUnit(j1, l);
		       unit.CalculateUnitPicture();
		       unit.SetIsInPlay(true);
		        }
		    }
		 private void removeAllUnits()
		    {int i = 0;
		        for(int j = 0; j < scenario.MapHeight; j++)
		        { for(int k = 0; k < scenario.MapWidth; k++)
		            {if(scenario.IsUnit(scenario.GetMapContents(i)))
		                {scenario.SetMapContents(i, scenario.Units[scenario.GetMapContents(i) - scenario.BaseUnitPic].UnderneathUnit);
		                }
		                i++;
		              
		            }
		         
		         
		       }
		        
		    }
		 private void removeOneUnit(Unit unit)
		    {scenario.SetMapContents(unit.MapPos, unit.UnderneathUnit);
		    }
		 private void addAllUnits()
		    { for (int i = 0; i< scenario.Units.length; i++)
		            if (scenario.Units[i] != null)
		                addOneUnit(scenario.Units[i]);
		    }
		 private void addTeamUnits(int i)
		    { for (int j = 0; j<scenario.Units.length; j++)
		            if (scenario.Units[j] != null && scenario.Units[j].team == i)
		                addOneUnit(scenario.Units[j]);
		    }
		 /**
		  * Draws every enemy seen by any living, in-play unit of team i. An enemy seen twice is
		  * simply drawn again.
		  */
		 private void addVisibleUnits(int i)
		    { for(int j = 0; j < scenario.Units.length; j++)
		         {if(scenario.Units[j] == null || scenario.Units[j].IsDead() || !scenario.Units[j].IsInPlay() || scenario.Units[j].team != i)
		          {continue;
		          }
		          Enumeration enumeration = GetVisibleUnits(scenario.Units[j]).elements();
		           do
		           {if(!enumeration.hasMoreElements()) break;
		             addOneUnit((Unit)enumeration.nextElement());
		           } while(true);
		        }
		    }
		 private void addOneUnit(Unit unit)
		    {
		        if(!unit.IsDead() && unit.IsInPlay())
		        {scenario.SetMapContents(unit.MapPos, unit.picture);
		       }
		    }
		      private boolean IsUnitAt(int i, int j)
		    {
		        for(int k = 0; k < scenario.Units.length; k++)
		            if(scenario.Units[k] != null && scenario.Units[k].MapPos.x == i && scenario.Units[k].MapPos.y == j && !scenario.Units[k].IsDead() && scenario.Units[k].IsInPlay())
		                return true;
		        return false;
		    }
		         private Unit FindFirstUnit()
		    {
		        return FindNextUnit(-2, -2, null, -2);
		    }
		      private Unit FindFirstUnit(int i)
		    {
		        return FindNextUnit(-2, -2, null, i);
		    }
		      private Unit FindFirstUnit(int i, int j)
		    {
		        return FindNextUnit(i, j, null, -2);
		    }
		         private Unit FindNextUnit(Unit lastUnit)
		    {
		        return FindNextUnit(-2, -2, lastUnit, -2);
		    }
		      /**
		       * -2 for x, y or team means any. Units are walked in array order, and the first
		       * match after lastUnit, compared by number, is returned. If lastUnit is not itself a
		       * candidate, the result is null.
		       */
		      private Unit FindNextUnit(int i, int j, Unit lastUnit, int team)
		    { boolean foundLastUnit = (lastUnit == null ? true : false);
		        for(int k = 0; k < scenario.Units.length; k++)
		        { Unit unit = scenario.Units[k];
		       if(unit == null || !unit.IsInPlay() || unit.IsDead() || i != -2 && unit.MapPos.x != i || j != -2 && unit.MapPos.y != j)
		           continue;
		         if(lastUnit != null && unit.number == lastUnit.number)
		         {foundLastUnit = true;
		         }
		          else
		         if((team == -2 || unit.team == team) && foundLastUnit)
		         {return unit;
		        	
		         }
		        }
		        return null;
		   
		    }
		    /**
		     * Shows 11 cells per axis, ideally with the point 5 cells in. At a map edge the window
		     * is clamped and MapView moves instead. Width 20, x 18 gives MapTL.x 9 and MapView.x
		     * 9.
		     */
		    private void CenterMap(Point point)
		    {
		        MapTL.x = point.x - 5;
		        MapTL.y = point.y - 5;
		        MapView.setLocation(5, 5);
		        if(MapTL.x < 0)
		        {MapView.x = point.x;
		            MapTL.x = 0;
		          
		        }
		        if(MapTL.x + 12 > scenario.MapWidth)
		        {MapTL.x = scenario.MapWidth - 11;
		            MapView.x = point.x - MapTL.x;
		          
		        }
		        if(MapTL.y < 0)
		        {MapView.y = point.y;
		            MapTL.y = 0;
		          
		        }
		        if(MapTL.y + 12 > scenario.MapHeight)
		        {MapTL.y = scenario.MapHeight - 11;
		            MapView.y = point.y - MapTL.y;
		          
		        }
		    }
		    private int MIN(int i, int j)
		    { return Math.min(i, j);
		    }
		    private int MAX(int i, int j)
		    { return Math.max(i, j);
		    }
	private int RND(int i)
	    {int j;
	        if(sDebugInput==null)
	        {j = i != 0 ? (int)((double)(i + 1) * (double)Math.random()) : 0;
	         
	            // Each draw is logged as "F<n>" so a replay can feed back the same values.
	            sbDebugUserInputLog.append((new StringBuffer("F")).append(Integer.toString(j)).toString());
	           
	        } 
	        else
	        {CheckNextActionsLogEntry('F', "Expecting RND.");
	         j = ExtractActionsLogInt();
	            CheckForAsynchronusDebugUserInput();
	          
	        }
	        return j;
	    }
	      private int ABS(int i)
	    { return Math.abs(i);
	    }
	      /**
	       * Rounds to nearest with halves up for positive values: 25/10 gives 3 and 24/10 gives 2.
	       * A j of 0 throws.
	       */
	      private int DIV(int i, int j)
	    {int k;
	        k = (i + (j >> 1)) / j;
	        return k;
	    }
	    private int GetDistance(Point point, Point point1)
	     { return GetDistance(point.x, point.y, point1.x, point1.y);
	    }
	     /**
	      * A straight step costs 2 and a diagonal step 3: dx 3, dy 1 gives 7.
	      */
	     private int GetDistance(int i, int j, int k, int l)
	    {
	        int i1 = ABS(i - k);
	        int j1 = ABS(j - l);
	        return 2 * MAX(i1, j1) + MIN(i1, j1);
	    }
	     /**
	      * Direction indices sorted by distance from each neighbour to point1. Off-map neighbours
	      * keep -1 and MAX_VALUE, so they sort last.
	      */
	     private int[] OrderNeighboursByDistanceTo(Point point, Point point1)
	    {
	        Point point2 = new Point();
	        int ai[] = new int[8];
	        int ai1[] = new int[8];
	         for(int i = 0; i < 8; i++)
	         {ai[i] = -1;
	            ai1[i] = Integer.MAX_VALUE;
	            point2.setLocation(point.x + DeltaX[i], point.y + DeltaY[i]);
	             if(scenario.IsOnMap(point2))
	             {ai[i] = i;
	                ai1[i] = GetDistance(point2, point1);
	               
	             }
	         }
	         for(int j = 0; j < 7; j++)
	    { 	for(int k = j + 1; k < 8; k++)
	            if(ai1[j] > ai1[k])
	            {int l = ai1[j];
	                ai1[j] = ai1[k];
	                ai1[k] = l;
	                l = ai[j];
	                ai[j] = ai[k];
	                ai[k] = l;
	              
	             }
	         
	         
	       }
	        
	        return ai;
	       
	    }
	       
	    /**
	     * Returns (cost, code). A negative code means refused: -2 off map, -5 friendly sizes over
	     * 20, -4/-7 standing on a unit, -3/-6 needs flag, -8/-9/-1 too few action points. Code 1
	     * is an attack on the unit there, 2 an attack on the terrain, and 0 a plain move.
	     */
	    private Point ConsiderMove(Unit unit, Point point, boolean flag)
	    { int Steps          =0;
	    
	        if(!scenario.IsOnMap(point))
	        { return new Point(0, -2);
	       }
	        // With flag false, units at the target are drawn first, so unseen occupants are still
	        // detected below.
	        if(!flag)
	        { for(Unit unit2 = FindFirstUnit(point.x, point.y); unit2 != null; unit2 = FindNextUnit(point.x, point.y, unit2, -2))
	        	{addOneUnit(unit2);
	        	}
	        	
	       }
	        int i = scenario.GetMapContents(point);
	        if(scenario.IsUnit(i))
	        { Unit unit1 = scenario.Units[i - scenario.BaseUnitPic];
	        	if(unit1.team == unit.team)
	        	{if(unit.size + unit1.size > 20)
	        	 {return new Point(0, -5);
	        	 }
	         i = unit1.UnderneathUnit;
	         }
	         else
	         {if(scenario.IsUnit(unit.UnderneathUnit))
	          {return new Point(0, -4);
	          }
	          if(!flag)
	          {return new Point(0, -3);
	          }
	                if(unit.itemHeld != null && unit.itemHeld.CanHandToHand())
	                {i = DIV(unit.burdonAdjustedActionPoints, unit.itemHeld.GetAPHandToHandDivisor());
	                }
	                 else
	                {i = DIV(unit.burdonAdjustedActionPoints, 5);
	                	
	                }
	              if(i > unit.currentActionPoints)
	              {return new Point(i, -8);
	              }
	              return new Point(i, 1);
	         }
	       }
	        if(scenario.IsItem(i))
	    {	Steps += scenario.genericItems[i - scenario.BaseItemPic].APtoGetPast;
	       }
	        Terrain Terrain = GetTerrain(point);
	        if(!Terrain.Allows(unit))
	        { if(!flag)
	            {return new Point(0, -6);
	            }
	            if(scenario.IsUnit(unit.UnderneathUnit))
	            {return new Point(0, -7);
	           }
	                // Any item crossing cost added above is replaced by the attack cost.
	                if(unit.itemHeld != null && unit.itemHeld.CanHandToHand())
	                {Steps = DIV(unit.burdonAdjustedActionPoints, unit.itemHeld.GetAPHandToHandDivisor());
	                }
	                 else
	                {Steps = DIV(unit.burdonAdjustedActionPoints, 5);
	                	
	                }
	              if(Steps > unit.currentActionPoints)
	              {return new Point(Steps, -9);
	              }
	              return new Point(Steps, 2);
	         }
	        // Terrain cost 4 on a diagonal gives 6, and 12 with flag false.
	        Steps += Terrain.MovementCost[unit.terrainBand];
	        if(unit.MapPos.x != point.x && unit.MapPos.y != point.y)
	        {Steps += 2;
	       }
	        if(!flag)
	        {Steps *= 2;
	       }
	        if(Steps > unit.currentActionPoints)
	        { return new Point(Steps, -1);
	         
	        }
	        return new Point(Steps, 0);
	       
	    }
		    /**
		     * Rule 1 is AND and rule 2 is OR. Any other value returns flag1 alone.
		     */
		    private boolean CalculateTrue(boolean flag, boolean flag1, int i)
		    { switch(i)
		        {case 1: // '\001'
		         return flag && flag1;

		       case 2: // '\002'
		         return flag || flag1;
		        }
		        return flag1;
}

}
