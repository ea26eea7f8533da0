import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.TextArea;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A loaded game: the map, teams, units, items, terrains, pictures and scripts of a scenario, and
 * its state while it is played. A map cell holds a picture number: a terrain below BaseItemPic,
 * an item type below BaseUnitPic, or the unit in slot (picture - BaseUnitPic).
 */
final class Scenario
{
	public String name;
	public String ScenarioClassName;
	public int MapWidth;
	public int MapHeight;
	public int[] Map;
	public int[] deployMap;		// one bit per team
	public int MaxTurns;
	public int MaxLevel;
	public int NumberOfUnitTypes;
	public int NumberOfTerrainBands;
	public int NumberOfRegions;
	/**
	 * Five values per area: region number, then the inclusive rectangle x1, y1, x2, y2. Several
	 * areas may belong to one region.
	 */
	public int[] RegionDefinition;
	public int[][] InterRegionDistance;
	public Point[] Nodes;
	public int[][] NodeConnections;	// indices of the nodes each node leads to
	public int PathNodeLimit;

	public Team[] Teams;
	public Unit[] Units;
	public Item[] Items;
	public GenericItem[] genericItems;
	public Terrain[] Terrains;
	public int[][] ArmourData;
	public int[][] UnitTypePictures;
	public int[][] UnitDeathPictures;

	public int BaseItemPic;
	public int BaseUnitPic;
	public int BaseTargetPic;
	public int CursorPic;
	public int BaseDeployPic;
	public int BaseFlashPic;
	public int BaseSpecialPic = 0;
	public Image Sprites;
	public Image Scanner;

	public int CurrentTurn;
	public int DifficultyLevel;
	public int[] Counters;
	public long ScenarioFlags;
	public int ScenarioSystemFlags;
	public String[] Briefing;

	public int[] PreMoveCauseAndEffects;
	public int[] EndOfTurnCauseAndEffects;
	public int[] SetupEffects;
	public int[] PickUpEffects;
	public int[] DropEffects;
	public int[] ChangeEffects;
	public int[] EndOfGameEffects;
	public int[] SelectUnitEffects;
	public int[] ItemDestroyedEffects;
	public int[] TerrainDestroyedEffects;
	public String[] ExtraPlayerOptionsStrings;
	public int[][] ExtraPlayerOptionsCauses;
	public int[][] ExtraPlayerOptionsEffects;
	public int[][] caeArrays;
	public String[] caeRoutineNames;
	public int[][] caeRoutines;

	public Scenario()
	{
		Counters = new int[64];
	}

	// Map access

	public final int GetMapContents(int index){return Map[index];}
	/**
	 * No bounds check: the index is y*MapWidth+x, so an x past the row's edge reads the next row.
	 * Check IsOnMap first.
	 */
	public final int GetMapContents(int x, int y){return Map[y*MapWidth+x];}
	public final int GetMapContents(Point p){return Map[p.y*MapWidth+p.x];}
	public final void SetMapContents(int index, int v){Map[index] = v;}
	public final void SetMapContents(int x, int y, int v){Map[y*MapWidth+x] = v;}
	public final void SetMapContents(Point p, int v){Map[p.y*MapWidth+p.x] = v;}

	public final boolean IsOnMap(Point p){return p.x >= 0 && p.y >= 0 && p.x < MapWidth && p.y < MapHeight;}
	public final boolean IsTerrain(int c){return c >= 0 && c < BaseItemPic;}
	public final boolean IsItem(int c){return c >= BaseItemPic && c < BaseUnitPic;}
	/**
	 * Unit pictures run from BaseUnitPic for Units.length slots, so this range grows with AddUnit.
	 */
	public final boolean IsUnit(int c){return c >= BaseUnitPic && c < BaseUnitPic + Units.length;}
	public final boolean IsTerrain(Point p){return IsOnMap(p) && IsTerrain(GetMapContents(p));}
	public final boolean IsItem(Point p){return IsOnMap(p) && IsItem(GetMapContents(p));}
	public final boolean IsUnit(Point p){return IsOnMap(p) && IsUnit(GetMapContents(p));}

	/** Whether the team may deploy a unit on the cell: its bit is set and no unit stands there. */
	public final boolean CanDeploy(int index, int team){return ((deployMap[index]>>team)&1) == 1 && !IsUnit(Map[index]);}

	// Units

	public final int GetNumberOfUnitsOnTeam(int team)
	{
		int n = 0;
		for (int i = 0; i < Units.length; i++)
			if (Units[i] != null && Units[i].team == team)
				n++;
		return n;
	}

	/**
	 * Puts the unit in the first free slot and gives it that slot's number and picture. With no
	 * free slot the array grows by one, and every picture from the target copies on moves up to
	 * make room for the new unit's picture and its target copy.
	 */
	public final void AddUnit(Unit u, Component c)
	{
		int k = 0;
		// Slots freed by RemoveUnit are reused before the array grows.
		while (k < Units.length && Units[k] != null)
			k++;
		if (k == Units.length)
		{
			Unit[] grown = new Unit[k + 1];
			System.arraycopy(Units, 0, grown, 0, k);
			Units = grown;
			if (Sprites != null)
			{
				// oldTarget is where the new unit's picture goes, after the terrains, items and k
				// old units: 10 terrains, 5 items and 3 units give 18.
				int oldTarget = Terrains.length + genericItems.length + k;
				int oldHeight = Sprites.getHeight(c);
				// The sheet is 512 pixels wide, 16 pictures of 32 by 32 per row, so a 96-pixel
				// sheet holds 48 pictures.
				int pictures = (oldHeight >> 5) << 4;
				Image sheet = c.createImage(512, oldHeight + 32);
				java.awt.Graphics g = sheet.getGraphics();
				for (int q = 0; q < pictures; q++)
				{
					// Pictures before oldTarget keep their place, the next oldTarget move up one,
					// and the rest move up two: with oldTarget 18, picture 17 stays, 18 goes to 19
					// and 36 to 38.
					int to = q < oldTarget ? q : q < 2 * oldTarget ? q + 1 : q + 2;
					// A Graphics clipped to the destination cell, with the sheet drawn at minus
					// the source cell's offset, copies exactly one 32-pixel picture.
					g.create((to % 16) << 5, (to / 16) << 5, 32, 32).drawImage(Sprites, -((q % 16) << 5), -((q / 16) << 5), null);
				}
				Sprites = sheet;
			}
			// One new picture lies before the target copies, two before the later bases.
			BaseTargetPic += 1;
			CursorPic += 2;
			BaseDeployPic += 2;
			BaseFlashPic += 2;
			BaseSpecialPic += 2;
			for (int t = 0; t < UnitTypePictures.length; t++)
				for (int p = 0; p < UnitTypePictures[t].length; p++)
					UnitTypePictures[t][p] += 2;
			for (int t = 0; t < UnitDeathPictures.length; t++)
				for (int p = 0; p < UnitDeathPictures[t].length; p++)
					UnitDeathPictures[t][p] += 2;
		}
		Units[k] = u;
		u.number = k;
		u.picture = Terrains.length + genericItems.length + k;
	}

	public final void RemoveUnit(Unit u){Units[u.number] = null;}
	public final void RemoveUnit(int slot){Units[slot] = null;}

	// Items

	public final void AddItem(Item it)
	{
		int i = 0;
		while (i < Items.length && Items[i] != null)
			i++;
		if (i == Items.length)
		{
			// Grows by 50 slots at a time; unused slots stay null.
			Item[] grown = new Item[Items.length + 50];
			System.arraycopy(Items, 0, grown, 0, Items.length);
			Items = grown;
		}
		Items[i] = it;
	}

	public final void RemoveItem(Item it)
	{
		// Clears every slot holding this item, not just the first.
		for (int i = 0; i < Items.length; i++)
			if (Items[i] == it)
				Items[i] = null;
	}

	/** Items lying on the map at p, in slot order. */
	public final Vector GetItemsAtPos(Point p)
	{
		Vector v = new Vector();
		for (int i = 0; i < Items.length; i++)
			if (Items[i] != null && Items[i].owner == -1 && p.equals(Items[i].MapPos))
				v.addElement(Items[i]);
		return v;
	}

	public final Item GetLargestItem(Point p)
	{
		Item largest = null;
		Vector v = GetItemsAtPos(p);
		for (int i = 0; i < v.size(); i++)
			if (largest == null || ((Item)v.elementAt(i)).GetSize() > largest.GetSize())
				largest = (Item)v.elementAt(i);
		return largest;
	}

	/** Items carried by the unit, the held one too, in slot order. */
	public final Vector GetUnitItemList(Unit u)
	{
		Vector v = new Vector();
		for (int i = 0; i < Items.length; i++)
			if (Items[i] != null && Items[i].owner == u.number)
				v.addElement(Items[i]);
		return v;
	}

	// The computer player's geometry

	public final int GetNode(Point p)
	{
		for (int n = 0; n < Nodes.length; n++)
			if (p.equals(Nodes[n]))
				return n;
		return -1;
	}

	/** The region the unit stands in, 1 to NumberOfRegions, or 0 for none. */
	public final int GetRegion(Unit u)
	{
		// Areas are checked in order and the first one containing the unit wins; a trailing group
		// of fewer than five values is skipped.
		if (RegionDefinition != null)
			for (int a = 0; a + 4 < RegionDefinition.length; a += 5)
				if (u.MapPos.x >= RegionDefinition[a+1] && u.MapPos.y >= RegionDefinition[a+2]
					&& u.MapPos.x <= RegionDefinition[a+3] && u.MapPos.y <= RegionDefinition[a+4])
					return RegionDefinition[a];
		return 0;
	}

	/**
	 * The shortest route over NodeConnections: route[0] is start and route[k] target. Returns the
	 * route's distance, measured as the game measures steps, or -1 when there is no route.
	 */
	public final int GetRouteBetweenNodes(int start, int target, int[] route)
	{
		if (NodeConnections == null || start < 0 || target < 0 || start >= Nodes.length || target >= Nodes.length)
			return -1;
		// Dijkstra's search, with a linear scan for the nearest unfinished node.
		int[] distance = new int[Nodes.length];
		int[] previous = new int[Nodes.length];
		boolean[] done = new boolean[Nodes.length];
		java.util.Arrays.fill(distance, Integer.MAX_VALUE);
		distance[start] = 0;
		for (int n = start; n != -1 && n != target; )
		{
			done[n] = true;
			for (int i = 0; i < NodeConnections[n].length; i++)
			{
				int next = NodeConnections[n][i];
				int dx = Math.abs(Nodes[next].x - Nodes[n].x), dy = Math.abs(Nodes[next].y - Nodes[n].y);
				// A step costs twice the longer axis plus the shorter: dx 3 and dy 1 cost 7.
				int d = distance[n] + 2 * Math.max(dx, dy) + Math.min(dx, dy);
				if (!done[next] && d < distance[next])
				{
					distance[next] = d;
					previous[next] = n;
				}
			}
			// The loop ends once target is picked, its distance then final, or when no reachable
			// node is left.
			n = -1;
			for (int i = 0; i < Nodes.length; i++)
				if (!done[i] && distance[i] != Integer.MAX_VALUE && (n == -1 || distance[i] < distance[n]))
					n = i;
		}
		if (distance[target] == Integer.MAX_VALUE)
			return -1;
		int k = 0;
		// Counting the steps first lets the route be written from route[k] back to route[0], so
		// route must hold k+1 entries. Start equal to target gives just route[0] and a distance of
		// 0.
		for (int n = target; n != start; n = previous[n])
			k++;
		for (int n = target, i = k; i >= 0; n = previous[n], i--)
			route[i] = n;
		return distance[target];
	}

	// Loading and saving

	public static Scenario LoadScenario(Component c, String className) throws LSException
	{
		Scenario s = LaserSquadScenarioFile.GetLaserSquadScenarioFile(className).GetScenario(c, className);
		// As the saved-game loader does, each unit's picture is drawn once the sheet is there.
		for (int u = 0; u < s.Units.length; u++)
			s.Units[u].CalculateUnitPicture();
		return s;
	}

	/** The saved-game text of this scenario, or null when it cannot be made. */
	public final String ScenarioToText()
	{
		try
		{
			return LaserSquadScenarioFile.GetLaserSquadScenarioFile(ScenarioClassName).GetStringFromScenario(this);
		}
		catch (LSException e)
		{
			return null;
		}
	}

	/** Puts the saved game in the text area, or writes it to the file; returns the message to show. */
	public final String OutputScenario(TextArea ta, String fileName)
	{
		String text = ScenarioToText();
		if (text == null)
			return "/U/P0A09/Q8584SAVE FAILED";
		if (ta != null)
		{
			ta.setText(text);
			return "/U/P0A09/Q8584SAVE SUCESSFUL";
		}
		try
		{
			FileWriter out = new FileWriter(fileName);
			out.write(text);
			out.close();
		}
		catch (IOException e)
		{
			return "/U/P0A09/Q8584SAVE FAILED";
		}
		return "/U/P0A09/Q8584SAVE SUCESSFUL";
	}

	/** Reads a saved game from the text area or the file, and logs it for the input log. */
	public static Scenario InputScenario(LaserSquad ls, TextArea ta, String fileName, StringBuffer log) throws LSException
	{
		String text;
		if (ta != null)
			text = ta.getText();
		else
		{
			try
			{
				StringBuffer sb = new StringBuffer();
				FileReader in = new FileReader(fileName);
				char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					sb.append(buffer, 0, n);
				in.close();
				text = sb.toString();
			}
			catch (IOException e)
			{
				throw new LSException("/P0B04CAN'T READ SAVED GAME/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
			}
		}
		text = text.trim();
		// Logs 'K', the length as eight hex digits, then the text: 300 characters give K0000012C.
		// The text is trimmed first so the length matches what is logged.
		log.append("K" + String.format("%08X", text.length()) + text);
		return LaserSquadScenarioFile.GetScenarioFromString(text, ls);
	}
}
