/*
 * Checks that a game in progress comes back unchanged after Scenario.OutputScenario and
 * Scenario.InputScenario, both through a temporary file and through an AWT TextArea.
 * gameInProgress changes a freshly loaded TheAssassins in many ways, and assertSameGame checks
 * each of those changes on the reloaded copy. regions and saveAndLoad serve the test where region
 * data in the game differs from the scenario's own. The failure tests expect an LSException
 * carrying the program's own message, both for a file that is not a save and for a file that does
 * not exist.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.TextArea;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/** Saving a game in progress and loading it back, through a file and through the text area. */
public class SaveLoadTest extends WindowTest
{

	/** TheAssassins some turns in: units moved, one guard dead and its rifle dropped, a key picked up. */
	private Scenario gameInProgress() throws LSException
	{
		Scenario s = Scenario.LoadScenario(driver.game, "TheAssassins");
		s.CurrentTurn = 3;
		s.DifficultyLevel = 1;
		for (int u = 0; u < 3; u++)
		{
			s.Units[u].MoveUnit(36 + u, 25);
			s.Units[u].SetIsInPlay(true);
		}
		// The key lying at (41,25) is taken off the map: its cell is set back to the terrain under
		// it, and it is given to unit 0 with position (-1,-1) and terrainUnder 65535, so the save
		// must carry a carried item.
		Item key = (Item)s.GetItemsAtPos(new Point(41, 25)).elementAt(0);
		s.SetMapContents(key.MapPos, key.terrainUnder);
		key.owner = 0;
		key.MapPos.setLocation(-1, -1);
		key.terrainUnder = 65535;
		s.Units[0].itemHeld = key;
		s.Units[0].headding = 4;
		s.Units[0].currentActionPoints = 12;
		// Guard slot 5 is removed and its rifle is left at (70,42) with 7 rounds and owner -1, its
		// picture drawn on that cell, so the save must hold an empty unit slot and a loose item.
		Unit guard = s.Units[5];
		Item rifle = guard.itemHeld;
		rifle.owner = -1;
		rifle.MapPos.setLocation(70, 42);
		rifle.terrainUnder = 0;
		rifle.ammo = 7;
		s.RemoveUnit(guard);
		s.SetMapContents(rifle.MapPos, rifle.GetPicture());
		// Victory points, counter 4 and ScenarioFlags get values that assertSameGame then looks
		// for one by one.
		s.Teams[0].VictoryPoints = 25;
		s.Teams[1].VictoryPoints = 10;
		s.Counters[4] = 9;
		s.ScenarioFlags = 5;
		return s;
	}

	/**
	 * Only the fields gameInProgress changed are compared, plus the whole map through s.Map; the
	 * rifle is found again by its cell, and slot 5 must still be empty.
	 */
	private void assertSameGame(Scenario s, Scenario t)
	{
		assertEquals(3, t.CurrentTurn);
		assertEquals(1, t.DifficultyLevel);
		assertArrayEquals(s.Map, t.Map);
		assertNull(t.Units[5]);
		assertEquals(new Point(36, 25), t.Units[0].MapPos);
		assertEquals(4, t.Units[0].headding);
		assertEquals(12, t.Units[0].currentActionPoints);
		assertEquals(SampleScenarios.KEY, t.Units[0].itemHeld.genericNumber);
		Item rifle = t.GetLargestItem(new Point(70, 42));
		assertEquals(SampleScenarios.RIFLE, rifle.genericNumber);
		assertEquals(7, rifle.ammo);
		assertEquals(25, t.Teams[0].VictoryPoints);
		assertEquals(10, t.Teams[1].VictoryPoints);
		assertEquals(9, t.Counters[4]);
		assertEquals(5, t.ScenarioFlags);
		assertEquals("TheAssassins", t.ScenarioClassName);
	}

	@Test
	public void aSaveFileLoadsBackToTheSameGame() throws Exception
	{
		Scenario s = gameInProgress();
		File f = File.createTempFile("save", ".txt");
		// This is the exact string a successful save to a file returns; the last assertion shows
		// that a path under a directory that does not exist returns some other string instead of
		// throwing.
		assertEquals("/U/P0A09/Q8584SAVE SUCESSFUL", s.OutputScenario(null, f.getPath()));
		StringBuffer log = new StringBuffer();
		Scenario t = Scenario.InputScenario(driver.game, null, f.getPath(), log);
		assertSameGame(s, t);
		// The log is 'K' followed by eight hex digits that count the characters after them; a log
		// of 109 characters begins "K00000064", since 0x64 is 100.
		assertEquals('K', log.charAt(0));
		assertEquals(log.length() - 9, Integer.parseInt(log.substring(1, 9), 16));
		assertNotEquals("/U/P0A09/Q8584SAVE SUCESSFUL", s.OutputScenario(null, f.getPath() + "/no/such/dir"));
	}

	@Test
	public void theTextAreaWayPastesBackWithLeadingSpace() throws Exception
	{
		Scenario s = gameInProgress();
		TextArea ta = new TextArea();
		s.OutputScenario(ta, null);
		// A leading CRLF, two spaces and a trailing newline are wrapped around the pasted text,
		// and the load must still succeed.
		ta.setText("\r\n  " + ta.getText() + "\n");
		assertSameGame(s, Scenario.InputScenario(driver.game, ta, null, new StringBuffer()));
	}

	@Test
	public void aFileThatIsNotASaveGivesTheProgramsMessage() throws Exception
	{
		File f = File.createTempFile("notasave", ".txt");
		FileWriter w = new FileWriter(f);
		// "B=hello=" is not save data, so the loader's message must begin with "/"; a path that
		// does not exist must instead give "CAN'T READ SAVED GAME".
		w.write("B=hello=");
		w.close();
		try
		{
			Scenario.InputScenario(driver.game, null, f.getPath(), new StringBuffer());
			fail();
		}
		catch (LSException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("/"));
		}
		try
		{
			Scenario.InputScenario(driver.game, null, f.getPath() + ".missing", new StringBuffer());
			fail();
		}
		catch (LSException e)
		{
			assertTrue(e.getMessage().contains("CAN'T READ SAVED GAME"));
		}
	}

	@Test
	public void regionsThatDifferFromTheScenarioFileAreSavedAsTheyStand() throws Exception
	{
		// one region in the file, two in the game
		Scenario s = gameInProgress();
		// regions(s, 2) gives the game two regions, and each unit gets threat values {3, 6}.
		regions(s, 2);
		Scenario t = saveAndLoad(s);
		assertSameGame(s, t);
		assertArrayEquals(s.RegionDefinition, t.RegionDefinition);
		assertArrayEquals(s.InterRegionDistance[2], t.InterRegionDistance[2]);
		assertArrayEquals(new int[] {3, 6}, t.Units[0].RegionThreatValues);
		// none in the file, one in the game
		ScenarioEncoder e = SampleScenarios.assassins();
		e.NumberOfRegions = 0;
		e.Nodes = new int[0][];
		for (ScenarioEncoder.UnitData u : e.units)
			u.RegionThreatValues = new int[0];
		s = EncodedScenario.load(e, driver.game);
		regions(s, 1);
		t = saveAndLoad(s);
		assertArrayEquals(s.RegionDefinition, t.RegionDefinition);
		assertArrayEquals(s.InterRegionDistance[1], t.InterRegionDistance[1]);
		assertArrayEquals(new int[] {3}, t.Units[4].RegionThreatValues);
	}

	/** Splits the map into n regions across, n apart from each other, each unit's threat 3 times its number. */
	private void regions(Scenario s, int n)
	{
		// RegionDefinition takes five ints per region: number, left x, top 0, right x, bottom 49.
		// With n = 2, region 1 spans x 0..39 and region 2 spans x 40..79. The distance table is
		// (n+1) by (n+1) and regions are numbered from 1, so row and column 0 stay zero.
		s.NumberOfRegions = n;
		s.RegionDefinition = new int[5 * n];
		s.InterRegionDistance = new int[n + 1][n + 1];
		for (int r = 1; r <= n; r++)
		{
			System.arraycopy(new int[] {r, (r - 1) * 80 / n, 0, r * 80 / n - 1, 49}, 0, s.RegionDefinition, 5 * r - 5, 5);
			for (int q = 1; q <= n; q++)
				s.InterRegionDistance[r][q] = r == q ? 0 : n;
		}
		for (Unit u : s.Units)
			if (u != null)
			{
				u.RegionThreatValues = new int[n];
				for (int r = 0; r < n; r++)
					u.RegionThreatValues[r] = 3 * (r + 1);
			}
	}

	/**
	 * The file is written to a new temp file and must report success; the load log is thrown away.
	 */
	private Scenario saveAndLoad(Scenario s) throws Exception
	{
		File f = File.createTempFile("save", ".txt");
		assertEquals("/U/P0A09/Q8584SAVE SUCESSFUL", s.OutputScenario(null, f.getPath()));
		return Scenario.InputScenario(driver.game, null, f.getPath(), new StringBuffer());
	}
}
