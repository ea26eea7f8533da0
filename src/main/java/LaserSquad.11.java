import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class LaserSquad extends Applet
	implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{
	private LaserSquadSoundObject SoundObjects[] = null;
	
	private int PrintX = 0;
	private int PrintY = 0;
	/**
	 * Top-left of the menu highlight area, in 16- and 32-pixel units.
	 */
	private int PrintXR = 0;
	private int PrintYR = 0;
	
	private boolean NeedsToPrintHiddenMovement = true;
	
private Graphics LSGraph;


private Scenario scenario = null;

public Point MapTL;
public Point MapView;

/**
 * Key codes for actions 0 to 4. Menus treat 2 as up, 3 as down and 4 as fire.
 */
private int Keys[] = new int[]{KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q, KeyEvent.VK_A, KeyEvent.VK_SPACE};
/* Keys:
	 O		=		0
	 P		=		1
	 Q		=		2
	 A		=		3
	space	=		4
*/

private Vector ExplodeList = new Vector(10,1);

/**
 * Sixteen RGB values, picked by the low four bits of a colour index.
 */
private static final int colourData[] = {0, 192, 12582912, 12583104, 49152, 49344, 12632064, 12632256, 0, 255,
	16711680, 16711935, 65280, 65535, 16776960, 16777215};

private String sDebugStateSave = null;
private StringBuffer sbDebugUserInputLog = new StringBuffer();
private String sEveryKeyPressSinceStart = new String("==");
private String sDebugInput = null;

private void DoTeamTurn(int TeamNo) throws LSException
{
	int Count;
	Unit CurrentUnit;
	int TempInt;
	Point OldMapTL;
	Point OldMapView;
	int CurrentWpnShoots;
	Item CurrentItem;
	Item LargestItem;
	
	
	// count down rounds until forgotten
	for(Count=0; Count<scenario.Units.length; Count++)
	{
		if(scenario.Units[Count] == null) continue;
		if(scenario.Units[Count].team != TeamNo) continue;
		if(!scenario.Units[Count].IsInPlay()) continue;
		for(TempInt=0; TempInt<scenario.Teams.length; TempInt++)
		{
			// There is one forget counter per team. It counts down to 0 and stops there.
			if(scenario.Units[Count].RoundsUntilForgotten[TempInt] > 0)
			{
				scenario.Units[Count].RoundsUntilForgotten[TempInt]--;
			}
		}
	}
	
	// Map units are cleared and re-added for this team: its own units, then those it can see.
	removeAllUnits();
	addTeamUnits(TeamNo);
	addVisibleUnits(TeamNo);
	
	
	// Calulate action points for units
	for(Count=0; Count<scenario.Units.length; Count++)
	{
		if(scenario.Units[Count] == null) continue;
		if(scenario.Units[Count].team != TeamNo) continue;
		if(!scenario.Units[Count].IsInPlay()) continue;
		
		CurrentUnit = scenario.Units[Count];
		
		
		CurrentUnit.SetPanicked(false);
		
		// The load penalty is recalculated from scratch every turn.
		CurrentUnit.burdon = 0;
		if(CurrentUnit.weightCarried > 0)
		{
			// This is strength<<5 divided by load. For example, strength 40 carrying 20 gives
			// 1280/20 = 64. A load above 32 times strength makes this 0, so burdon stays 0. The
			// weightCarried > 0 check keeps the divisor non-zero.
			CurrentUnit.burdon = CurrentUnit.strength<<5;
			CurrentUnit.burdon /= CurrentUnit.weightCarried;
			// Skipping DIV when the ratio is 0 keeps its divisor non-zero.
			if(CurrentUnit.burdon != 0)
			{
				CurrentUnit.burdon = DIV(CurrentUnit.maxActionPoints<<5,CurrentUnit.burdon);
			}
			CurrentUnit.burdon = CurrentUnit.burdon >> 1;
		}
		CurrentUnit.burdonAdjustedActionPoints = CurrentUnit.maxActionPoints-CurrentUnit.burdon;
		
		// Reduce Action points for wounds and armour
		CurrentUnit.currentActionPoints = CurrentUnit.burdonAdjustedActionPoints - CurrentUnit.GetWound() - CurrentUnit.armourWeight;
		
		// modify stamina
		TempInt = CurrentUnit.burdonAdjustedActionPoints>>1;
		// Stamina recovers by the amount fatigue falls short of half the adjusted action points
		// and drops by any excess. It is clamped to 0..maxStamina, and fatigue then restarts at 0
		// for the coming turn.
		if(CurrentUnit.fatigue < TempInt) CurrentUnit.currentStamina = MIN(CurrentUnit.currentStamina+TempInt-CurrentUnit.fatigue,CurrentUnit.maxStamina);
		if(CurrentUnit.fatigue > TempInt) CurrentUnit.currentStamina = MAX(0, CurrentUnit.currentStamina-CurrentUnit.fatigue+TempInt);
		CurrentUnit.fatigue=0;
		
		// calculate effect of stamina on action points
		if(CurrentUnit.currentStamina < 0x20)
			CurrentUnit.currentActionPoints = CurrentUnit.currentActionPoints>>1;
		
		// minimum action points is 10%
		TempInt = DIV(CurrentUnit.burdonAdjustedActionPoints,10);
		// Action points never fall below a tenth of the adjusted value, even after wounds, armour
		// and low stamina.
		if(CurrentUnit.currentActionPoints<TempInt) CurrentUnit.currentActionPoints=TempInt;
		
	}
	
	
	// The shared view fields take the team's saved position for the turn and are written back
	// afterwards, so each team keeps its own view.
	MapTL = scenario.Teams[TeamNo].MapTL;
	MapView = scenario.Teams[TeamNo].MapView;
	if(scenario.GetNumberOfUnitsOnTeam(TeamNo)>0)
	{
		if(scenario.Teams[TeamNo].IsComputer())
		{
				DoComputerTurn(TeamNo);
		}
		else
		{
			DoHumanTurn(TeamNo);
		}
	}
	
	scenario.Teams[TeamNo].MapTL = MapTL;
	scenario.Teams[TeamNo].MapView = MapView;
	
	// Calulate Cause and effects, if any
	if(scenario.EndOfTurnCauseAndEffects != null) CauseAndEffectProcessor(null,scenario.EndOfTurnCauseAndEffects,TeamNo,null,null,0);
	
	
		LSGraph.setColor(Color.black);
		// Clears the 128x384 pixel strip starting at x 384.
		LSGraph.fillRect(12<<5,0,4<<5,12<<5);
	
	// Has any explosives or anything bad gone off this turn?
	OldMapTL=new Point(scenario.Teams[TeamNo].MapTL);
	OldMapView=new Point(scenario.Teams[TeamNo].MapView);
	for(Count=0; Count<scenario.Items.length; Count++)
	{
		CurrentItem = scenario.Items[Count];
		if(CurrentItem == null) continue;
		if(CurrentItem.ammo == 0xFFFF) continue;
		if(!CurrentItem.IsPrimable()) continue;
		CurrentItem.ammo--;
		// 0xFFFFFFFF is the int -1, so an item detonates only on the turn its counter steps down
		// past 0. Items holding 0xFFFF are skipped and never count down.
		if(CurrentItem.ammo == 0xFFFFFFFF)
		{		
			// The tile picture under the item, or under its carrier, is read before the item is
			// removed. It serves both as the fallback redraw picture and as explosion data.
			CurrentWpnShoots = GetTerrain((CurrentItem.owner != -1)?(scenario.Units[CurrentItem.owner].MapPos):(CurrentItem.MapPos)).picture;
			if(CurrentItem.owner != -1)
			{
				// take from the unit that's carrying it
				CurrentUnit = scenario.Units[CurrentItem.owner];
				CurrentItem.MapPos.setLocation(CurrentUnit.MapPos);
				CurrentUnit.itemHeld=null;
				CurrentUnit.weightCarried -= CurrentItem.GetWeight();
				CurrentUnit.sizeCarried -= CurrentItem.GetSize();
				CurrentUnit.CalculateUnitPicture();
				CurrentItem.owner=-1;
				scenario.RemoveItem(CurrentItem);
			}
			else
			{
				// An x of -1 marks an item with no map tile, so nothing is redrawn for it.
				if(CurrentItem.MapPos.x != -1)
				{
					TempInt = CurrentWpnShoots;
					scenario.RemoveItem(CurrentItem);
					LargestItem = scenario.GetLargestItem(CurrentItem.MapPos);
					if(LargestItem != null) TempInt = LargestItem.GetPicture();
					if(IsUnitAt(CurrentItem.MapPos.x,CurrentItem.MapPos.y))
					{
						CurrentUnit = FindFirstUnit(CurrentItem.MapPos.x,CurrentItem.MapPos.y);
						// A unit on the tile covers it, so only the picture remembered under the
						// unit changes, and only when that picture is an item.
						if(scenario.IsItem(CurrentUnit.UnderneathUnit))
						{
							CurrentUnit.UnderneathUnit = TempInt;
						}
					}
					else
					{
						scenario.SetMapContents(CurrentItem.MapPos,TempInt);
					}
				}
			}
			ExplodeList.addElement(
				new ExplodeData(
					CurrentItem.GetDamageShoot(),
					CurrentItem.MapPos,
					CurrentWpnShoots
					));
			// call explosions
			DoExplosions(TeamNo);
			// Each detonation is resolved and shown before the next item is checked.
			Wait(20);
		}
	}
	scenario.Teams[TeamNo].MapTL = OldMapTL;
	scenario.Teams[TeamNo].MapView = OldMapView;
}

private void mainThread(int p2PlayersCommandLine) throws LSException
{
	
	int RestoredPlayers;
	int JustACounter;
	
	
	
	
	RestoredPlayers=1;
	
	if(sDebugInput == null)
	{ // save crash data
		sDebugStateSave = (scenario==null)?(null):(scenario.ScenarioToText());
		
		sbDebugUserInputLog.setLength(0);
		
		sEveryKeyPressSinceStart = new String("==");
		
		sbDebugUserInputLog.append("S"+Integer.toString(p2PlayersCommandLine));
		sbDebugUserInputLog.append("I"+Integer.toString(Keys[0])+","+
			Integer.toString(Keys[1])+","+
			Integer.toString(Keys[2])+","+
			Integer.toString(Keys[3])+","+
			Integer.toString(Keys[4])
				);
	}
	else
	{
		// If we are running from crash data, restore game
		int SavedCommandLine;
		int TempInt;
		int BitCount;
		
        // Restore input is scenario text, '=', the action log, '=', then the encoded data.
        JustACounter = sDebugInput.indexOf("=");
		JustACounter = sDebugInput.indexOf("=",JustACounter+1);
		
		// Input starting with "==", the initial value of sEveryKeyPressSinceStart, carries no
		// scenario text, so the TheAssassins scenario is loaded instead.
		if(JustACounter == 1)
			scenario = Scenario.LoadScenario(this,"TheAssassins");
		else
			scenario = LaserSquadScenarioFile.GetScenarioFromString(sDebugInput.substring(0,JustACounter),this);
		
            sDebugInput = sDebugInput.substring(JustACounter+1);
            
            
            JustACounter=sDebugInput.indexOf("=");
            
			sbDebugUserInputLog = new StringBuffer(sDebugInput.substring(0,JustACounter));
			
            
            // decode the rest: six bits per character, written out as bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String RandomSet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-";
			for (JustACounter++,TempInt=0,BitCount=0; JustACounter < sDebugInput.length();JustACounter++)
			{
				if((SavedCommandLine=RandomSet.indexOf(sDebugInput.charAt(JustACounter))) == -1) continue;	// junk?
				// Six-bit values are packed least significant first. For example, "BA" adds 1 and
				// then 0, so after 12 bits the byte 1 is written and 4 bits carry over. Leftover
				// bits fewer than 8 at the end are dropped.
				TempInt += (SavedCommandLine<<BitCount);
				BitCount+=6;
				if(BitCount>=8)
				{
					baos.write(TempInt&0xff);
					TempInt >>= 8;
					BitCount -= 8;
				}
			}
			sDebugInput = new String(baos.toByteArray());
			
            
            
			if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'S'))
			{
				p2PlayersCommandLine = ExtractActionsLogInt();
				CheckForAsynchronusDebugUserInput();
			}
			else
			{
				// Without a leading S entry, setup is skipped and play resumes from the restored
				// scenario.
				RestoredPlayers=0;
			}
			
			if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'I'))
			{
				for(JustACounter=0; JustACounter<5; JustACounter++)
				{
					Keys[JustACounter] = ExtractActionsLogInt();
				}
				
				CheckForAsynchronusDebugUserInput();
			}
			
			// print the saved data
			System.out.println("Crash data:\n"+sDebugInput+"\nActions buffer:\n"+
				sbDebugUserInputLog.toString()+
				"\nNow re-running scenario...\n");
		}
		
		// Zero runs the full interactive setup. Any other value selects steps by bit: 2 controls,
		// 4 players and level, 8 setup effects, 16 equipment. Deployment for turn 0 always runs.
		if(RestoredPlayers > 0)
		{
			// run short-cut code for loading a scenario
			if(p2PlayersCommandLine == 0)
			{
				if(SelectScenarios())
				{
					SelectControlOptions();
					SelectNumberOfPlayersAndLevel();
					if(scenario.SetupEffects != null) // General setup stuff
						CauseAndEffectProcessor(null,scenario.SetupEffects,-1,null,null,0);
					scenario.SetupEffects = null;
					EquipTeamsAndDeploy();
					AutoDeployTeams(0);
				}
				
			}
			else
			{
				// speed loading
				if((p2PlayersCommandLine & 2) == 2) SelectControlOptions();
				if((p2PlayersCommandLine & 4) == 4) SelectNumberOfPlayersAndLevel();
				if((p2PlayersCommandLine & 8) == 8)
				{
					if(scenario.SetupEffects != null)
						CauseAndEffectProcessor(null,scenario.SetupEffects,-1,null,null,0);
				}
				// SetupEffects is cleared whether or not it ran, so it cannot fire again.
				scenario.SetupEffects = null;
				if((p2PlayersCommandLine & 16) == 16) EquipTeamsAndDeploy();
				AutoDeployTeams(0);
			}
		}
		
		
		
		// This loop has no exit. The game ends only through the LSException thrown by EndGame.
		while (true)
		{
			if(sDebugInput == null)
			{
				// Each round a fresh snapshot is taken and the previous round's log moves into
				// sEveryKeyPressSinceStart. The log then holds only input since this snapshot,
				// headed by the key bindings.
				sDebugStateSave = scenario.ScenarioToText();
				sEveryKeyPressSinceStart = sEveryKeyPressSinceStart.concat(sbDebugUserInputLog.toString());
				
				
				sbDebugUserInputLog.setLength(0);
				
				
				sbDebugUserInputLog.append("I"+Integer.toString(Keys[0])+","+
					Integer.toString(Keys[1])+","+
					Integer.toString(Keys[2])+","+
					Integer.toString(Keys[3])+","+
					Integer.toString(Keys[4])
						);
			}
			else
				scenario.ScenarioToText();
			
			
			if(sDebugInput != null)	// if running from crash data (or replaying a file)
			{
				if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'I'))
				{
					for(JustACounter=0; JustACounter<5; JustACounter++)
					{
						Keys[JustACounter] = ExtractActionsLogInt();
					}	   
					CheckForAsynchronusDebugUserInput();
				}	   
			}
			
			Options();
			
			// The turn counter advances before deployment so AutoDeployTeams gets the new turn.
			// Teams then move in index order.
			scenario.CurrentTurn++;
			AutoDeployTeams(scenario.CurrentTurn);
			
			for (RestoredPlayers=0; RestoredPlayers < scenario.Teams.length; RestoredPlayers++)
			{
				DoTeamTurn(RestoredPlayers);
			}
			
			
			
			
			CheckForEndgame();
		}
	}
	
	
	private void EndGame() throws LSException
	{
		int Count;
		int VPLeft;
		String VictoryTeams;
		
		VictoryTeams = "";
		
		for(Count=VPLeft=0; Count < scenario.Teams.length; Count++)
		{
			if(scenario.Teams[Count].VictoryPoints > 99) VPLeft++;
		}
		
		cls();
		
		if(VPLeft == 0)
		{
			printText("/Q060E/P0709GAME IS DRAWN");
		}
		else
		{
			for(Count=0; Count < scenario.Teams.length; Count++)
			{
				if(scenario.Teams[Count].VictoryPoints > 99)
				{
					VPLeft--;
					// ", and " goes before the last name. For example, winners A, B, C read "A, B,
					// and C", and two winners read "A, and B".
					if(!VictoryTeams.equals("")) VictoryTeams = VictoryTeams + ((VPLeft==0)?(", and "):(", "));
					VictoryTeams = VictoryTeams + scenario.Teams[Count].name;
				}
			}
			
			printText("/U/Q060E/P0705VICTORY TO/Q0D0D>/Q0F0F/P0905"+VictoryTeams);
		}
		printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P000ALASER  SQUAD/P030BGAME  OVER");
		printText("/U/Q0C0C/P0D05VICTORY POINTS/Q0D0D>/Q0C0C/P1009/Q0D0D>/Q0C0C/P1209/Q0D0D>/Q0C0C/T/Q0B0B/P1705PRESS FIRE TO CONTINUE/U/Q0E0E");
		
		for(Count=0; Count < scenario.Teams.length; Count++)
		{
			PrintX = 5;
			// Each team takes two text rows.
			PrintY = 16+Count+Count;
			printInt(scenario.Teams[Count].VictoryPoints);
			PrintX = 10;
			PrintY = 16+Count+Count;
			printText(scenario.Teams[Count].name);
		}
		
		// Waits for action 4, the fire key (space by default).
		repaint();
		while(GetKey() != 4) ;
		SoundObjects[0].PlayWait();
		
		if(scenario.EndOfGameEffects != null)
		{
			int ReloadNo = CauseAndEffectProcessor(null,scenario.EndOfGameEffects,0,null,null,0);
			// The reload number is written in hex, e.g. 42 gives "AUTO LOAD GAME2A". Values above
			// 255 add more digits.
			if(ReloadNo != 0)
				throw new LSException("AUTO LOAD GAME"+Integer.toHexString(ReloadNo>>4).toUpperCase()+Integer.toHexString(ReloadNo&15).toUpperCase());
		}
		
		// This method never returns normally.
		throw new LSException("END OF GAME");
	}
	
	private void CheckForEndgame() throws LSException
	{
		int Count;
		int VPLeft;
		
		
		
		// test wipeout VPs
		for(Count=0; Count<scenario.Teams.length; Count++)
		{
			if(scenario.GetNumberOfUnitsOnTeam(Count) == 0)
			{
				if(scenario.Teams[Count].VPWipeOut > 0)
				{
					for(VPLeft=0; VPLeft<scenario.Teams.length; VPLeft++)
					{
						// A wiped-out team's wipe-out points go to every other team. Zeroing them
						// stops the award being paid again next round.
						if(Count != VPLeft) scenario.Teams[VPLeft].VictoryPoints += scenario.Teams[Count].VPWipeOut;
					}
					scenario.Teams[Count].VPWipeOut=0;
				}
			}
		}
		
		
		
		
		
		for(Count=VPLeft=0; Count < scenario.Teams.length; Count++)
		{
			if(scenario.Teams[Count].VictoryPoints > 99) VPLeft++;
		}
		
		
		
		// The game ends when any team holds at least 100 victory points or the turn limit is
		// reached.
		if(VPLeft != 0 || scenario.MaxTurns <=scenario.CurrentTurn)
			EndGame();
	}
	
	private void PaintMap(Point TopLeft)
	{
		int MapX;
		int MapY;
		int Contents;
		int PaintY;
		int[] TempIntArray;
		
		Vector animations = new Vector();
		
		NeedsToPrintHiddenMovement = true;
		
		OneThingAtATime(2,null);
		
		for(MapY=0; MapY<11; MapY++)
		{
			// Shows an 11x11 window. Tiles are indexed x + y*MapWidth and drawn at screen cells
			// 1+2x, 1+2y.
			for(MapX=0,PaintY=TopLeft.x+((TopLeft.y+MapY)*scenario.MapWidth); MapX<11; MapX++,PaintY++)
			{
				Contents = scenario.GetMapContents(PaintY);
				printPic(Contents,1+MapX+MapX,MapY+1+MapY);
				// check if we have an animated character
				if(!scenario.IsTerrain(Contents)) continue;
				if(scenario.Terrains[Contents].AnimationDetails == null) continue;
				
				// The animation record is 4, AnimationDetails[1], screen column, screen row, then
				// the full details. AnimationDetails needs at least two entries.
				TempIntArray = new int[scenario.Terrains[Contents].AnimationDetails.length+4];
				TempIntArray[0]=4;
				TempIntArray[1]=scenario.Terrains[Contents].AnimationDetails[1];
				TempIntArray[2]=MapX+MapX+1;
				TempIntArray[3]=MapY+MapY+1;
				System.arraycopy(scenario.Terrains[Contents].AnimationDetails,0,TempIntArray,4,scenario.Terrains[Contents].AnimationDetails.length);
				animations.addElement(TempIntArray);
			}
		}
		
		if(!animations.isEmpty()) OneThingAtATime(1,animations);
	}
	
	private void PaintMapCombat(Point TopLeft)
	{
		int MapX;
		int MapY;
		int Contents;
		int PaintY;
		int[] TempIntArray;
		
		Vector animations = new Vector();
		
		NeedsToPrintHiddenMovement = true;
		
		for(MapY=0; MapY<11; MapY++)
		{
			for(MapX=0,PaintY=TopLeft.x+((TopLeft.y+MapY)*scenario.MapWidth); MapX<11; MapX++,PaintY++)
			{
				Contents = scenario.GetMapContents(PaintY);
				// Same layout as PaintMap, but pictures are offset by BaseTargetPic.
				printPic(Contents+scenario.BaseTargetPic,1+MapX+MapX,MapY+1+MapY);
				// check if we have an animated character
				if(!scenario.IsTerrain(Contents)) continue;
				if(scenario.Terrains[Contents].AnimationDetails == null) continue;
				
				TempIntArray = new int[scenario.Terrains[Contents].AnimationDetails.length+4];
				TempIntArray[0]=4;
				TempIntArray[1]=scenario.Terrains[Contents].AnimationDetails[1];
				TempIntArray[2]=MapX+MapX+1;
				TempIntArray[3]=MapY+MapY+1;
				System.arraycopy(scenario.Terrains[Contents].AnimationDetails,0,TempIntArray,4,scenario.Terrains[Contents].AnimationDetails.length);
				animations.addElement(TempIntArray);
			}
		}

		if(!animations.isEmpty()) OneThingAtATime(1,animations);
	}
	
	/**
	 * Options[0] is the entry count. Each Options[1+i] holds the return value in its low byte and
	 * a colourData index in bits 8-11.
	 */
	private void HighlightMenuOption(int Line, int Options[])
	{
		int Colour;
		
		Colour = Options[1+Line];
		Colour = Colour>>8;
		LSGraph.setColor(new Color(colourData[Colour&0xf]));
		// XOR drawing means a second call on the same line removes the highlight, which is how the
		// old line is cleared.
		LSGraph.setXORMode(Color.black);
		LSGraph.fillRect(PrintXR<<4,(Line+PrintYR)<<5,8<<4,32);
		LSGraph.setPaintMode();
	}
	
	private int RunMenu(int Options[])
	{
		int MenuPos;
		int Count,MapX;
		
		MenuPos=0;
		HighlightMenuOption(0,Options);
		repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
		
		while((MapX = GetKey()) != 4)
		{
			if((MapX != 3)&&(MapX != 2)) continue;
			HighlightMenuOption(MenuPos,Options);
			
			if(MapX == 3) MenuPos++; else MenuPos--;		// Down else up
			// Selection wraps at both ends.
			if(MenuPos == -1) MenuPos=MenuPos+Options[0];
			if(MenuPos == Options[0]) MenuPos=0;
			HighlightMenuOption(MenuPos,Options);
			
			
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
		}
		
		
		MapX = (int)(SoundObjects[5].GetSoundLength()/2L);
		SoundObjects[5].Loop();
		// Eight XOR toggles leave the chosen line highlighted as before. Each pause is half the
		// sound length.
		for (Count=0; Count<4; Count++)
		{
			HighlightMenuOption(MenuPos,Options);
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
			Wait(MapX);
			HighlightMenuOption(MenuPos,Options);
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
			Wait(MapX);
		}
		SoundObjects[5].Stop();
		
		return Options[1+MenuPos]&0xff;
	}
	
	
	private void PrintStat(int Max, int StartVal)
	{
		PrintX = 13;
		printInt(StartVal);
		// Both values are halved until Max is under 127, so the 2-pixel-per-point outline stays
		// under 254 pixels. For example, Max 300 becomes 75 and a 150-pixel outline.
		while(Max >= 127)
		{
			Max = Max>>1;
			StartVal=StartVal>>1;
		}
		
		LSGraph.setColor(Color.yellow);
		LSGraph.drawRect(8<<5,(PrintY<<4)+4,Max<<1,24);
		
		PrintY += 2;
	}
	
	private void StatBox(int Max, int LimitTo, int StartVal)
	{
		while(Max >= 127)
		{
			Max = Max>>1;
			LimitTo = LimitTo>>1;
		}
		
		LSGraph.setColor(Color.yellow);
		// LimitTo is scaled but the frame count is not, so the bar grows one unit per frame up to
		// the scaled value. 127 frames cover any scaled limit.
		LSGraph.fillRect(8<<5,(PrintY<<4)+4,MIN(LimitTo,StartVal)<<1,24);
		
		PrintY += 2;
	}
	
	private void PrintUnitInfo(Unit CurrentUnit)
	{
		int OldFacing;
		
		cls();
		
		 printText("/Q0C0C/P0000UNIT/P000BARMOUR/P001BREAR/P030BRIGHT/P031BLEFT/P061BFRONT/T/P060BWT:/U/P0800WEAPON SKILL//CLOSE COMBAT/P0C05AGILITY/P0E04STRENGTH/P1000CONSTITUTION// ACTION PT.S/P1406MORALE/P1605STAMINA/Q0D0D/P0004>/P001A</P061A</P080C>//>//>//>//>//>//>//>/T/P0214/Q0A0A/70/71/5C/5D///72  /5F///78  /75///7A/7B/76/77/U");
		
		
		 OldFacing = CurrentUnit.headding;
		 // Heading 4 is used only to draw the portrait; the real facing and picture are restored
		 // afterwards.
		 CurrentUnit.headding = 4;
		 CurrentUnit.CalculateUnitPicture();
		 printPic(CurrentUnit.picture,21,3);
		 CurrentUnit.headding = OldFacing;
		 CurrentUnit.CalculateUnitPicture();
		
		 setColour(14,6);
		 printText("/P0200"+CurrentUnit.name+
			"/P0615"+Integer.toString(CurrentUnit.armour[0])+"/P0311"+Integer.toString(CurrentUnit.armour[1])+
			"/P0015"+Integer.toString(CurrentUnit.armour[2])+"/P0318"+Integer.toString(CurrentUnit.armour[3])+
			"/T/P060E"+Integer.toString(CurrentUnit.armourWeight)+"/U/Q0E0E");
		
		
		PrintY = 8;
		
		PrintStat(CurrentUnit.weaponSkill,CurrentUnit.weaponSkill);
		PrintStat(CurrentUnit.closeCombatDamage,CurrentUnit.closeCombatDamage);
		PrintStat(CurrentUnit.agility,CurrentUnit.agility);
		PrintStat(CurrentUnit.strength,CurrentUnit.strength);
		PrintStat(CurrentUnit.maxConstitution,CurrentUnit.currentConstitution);
		PrintStat(CurrentUnit.maxActionPoints,CurrentUnit.currentActionPoints);
		PrintStat(CurrentUnit.maxMorrale,CurrentUnit.currentMorrale);
		PrintStat(CurrentUnit.maxStamina,CurrentUnit.currentStamina);
		repaint();
		
		for(OldFacing=0; OldFacing<127; OldFacing++)
		{
			PrintY = 8;
			
			StatBox(CurrentUnit.weaponSkill,CurrentUnit.weaponSkill,OldFacing);
			StatBox(CurrentUnit.closeCombatDamage,CurrentUnit.closeCombatDamage,OldFacing);
			StatBox(CurrentUnit.agility,CurrentUnit.agility,OldFacing);
			StatBox(CurrentUnit.strength,CurrentUnit.strength,OldFacing);
			StatBox(CurrentUnit.maxConstitution,CurrentUnit.currentConstitution,OldFacing);
			StatBox(CurrentUnit.maxActionPoints,CurrentUnit.currentActionPoints,OldFacing);
			StatBox(CurrentUnit.maxMorrale,CurrentUnit.currentMorrale,OldFacing);
			StatBox(CurrentUnit.maxStamina,CurrentUnit.currentStamina,OldFacing);
			repaint();
			Wait(5);
		}
		
		
		while(GetKey() != 4);
		SoundObjects[0].PlayWait();
	}
}
