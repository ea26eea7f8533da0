/*
 * Tests the bookkeeping of a loaded TheAssassins: picture-number ranges, map cells, unit slots,
 * item lists, deploying, regions and node routes. JUnit builds a new instance for each test, so
 * every test starts from a freshly loaded scenario and changes made in one test do not carry over.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.util.Vector;
import org.junit.Test;

/** The bookkeeping of a loaded game: picture numbers, unit and item slots, item lists, regions and routes. */
public class ScenarioTest extends WindowTest
{
	private Scenario s;

	public ScenarioTest() throws LSException
	{
		s = Scenario.LoadScenario(driver.game, "TheAssassins");
	}

	@Test
	public void cellsAreTerrainsItemsOrUnitsByPictureNumber()
	{
		// Terrain pictures are 0..7, item pictures 8..13 and unit pictures 14..21; -1 and 65535
		// fall in none of these ranges.
		assertEquals(8, s.BaseItemPic);
		assertEquals(14, s.BaseUnitPic);
		assertTrue(s.IsTerrain(0) && s.IsTerrain(7) && !s.IsTerrain(8));
		assertTrue(s.IsItem(8) && s.IsItem(13) && !s.IsItem(14));
		assertTrue(s.IsUnit(14) && s.IsUnit(21) && !s.IsUnit(22));
		for (int c : new int[] {-1, 65535})
			assertFalse(s.IsTerrain(c) || s.IsItem(c) || s.IsUnit(c));
		assertFalse(s.IsUnit(new Point(-1, -1)));
		s.SetMapContents(new Point(3, 2), 5);
		// Cells are indexed y * MapWidth + x, so (3,2) is 2 * 80 + 3 = 163.
		assertEquals(5, s.GetMapContents(2 * s.MapWidth + 3));
		assertEquals(5, s.GetMapContents(3, 2));
	}

	@Test
	public void unitsKeepTheirSlotsAndANewUnitGrowsThePictureBases()
	{
		for (int k = 0; k < s.Units.length; k++)
		{
			assertEquals(k, s.Units[k].number);
			assertEquals(s.BaseUnitPic + k, s.Units[k].picture);
		}
		Unit second = s.Units[1];
		// Removing a unit leaves its slot null, and the next AddUnit reuses slot 1. Once no slot
		// is free, a new unit takes number 8, and the target, special and unit-type picture bases
		// move up to make room.
		s.RemoveUnit(second);
		assertNull(s.Units[1]);
		assertEquals(3, s.GetNumberOfUnitsOnTeam(0));
		Unit u = new Unit(s);
		s.AddUnit(u, driver.game);
		assertEquals(1, u.number);
		assertEquals(8, s.Units.length);
		int target = s.BaseTargetPic, special = s.BaseSpecialPic, type = s.UnitTypePictures[0][0];
		Unit extra = new Unit(s);
		s.AddUnit(extra, driver.game);
		assertEquals(8, extra.number);
		assertEquals(s.BaseUnitPic + 8, extra.picture);
		assertEquals(target + 1, s.BaseTargetPic);
		assertEquals(2 * s.BaseTargetPic, s.CursorPic);
		assertEquals(special + 2, s.BaseSpecialPic);
		assertEquals(type + 2, s.UnitTypePictures[0][0]);
	}

	@Test
	public void itemListsAreFreshAndSeeOnlyItemsOnTheGroundOrCarried()
	{
		Point key = new Point(41, 25);
		Vector ground = s.GetItemsAtPos(key);
		assertEquals(1, ground.size());
		Item k = (Item)ground.elementAt(0);
		assertEquals(SampleScenarios.KEY, k.genericNumber);
		assertEquals(0, k.terrainUnder);
		Item body = new Item(s, SampleScenarios.BODY);
		body.MapPos.setLocation(key);
		s.AddItem(body);
		assertSame(body, s.GetLargestItem(key));
		// Clearing the returned Vector leaves the scenario's items untouched, so each call builds
		// a new list.
		ground.clear();
		assertEquals(2, s.GetItemsAtPos(key).size());
		s.RemoveItem(body);
		assertSame(k, s.GetLargestItem(key));
		assertNull(s.GetLargestItem(new Point(1, 1)));
		Unit guard = s.Units[4];
		Vector carried = s.GetUnitItemList(guard);
		assertEquals(2, carried.size());
		assertSame(guard.itemHeld, carried.elementAt(0));
		carried.remove(0);
		assertEquals(2, s.GetUnitItemList(guard).size());
		for (int i = 0; i < 60; i++)
			s.AddItem(new Item(s, SampleScenarios.CLIP));
		assertSame(k, s.GetLargestItem(key));
	}

	@Test
	public void deployingNeedsTheTeamsBitAndAFreeCell()
	{
		// Cell (36,25) allows team 0 but not team 1, and a unit standing there blocks team 0 as
		// well.
		int cell = 25 * s.MapWidth + 36;
		assertTrue(s.CanDeploy(cell, 0));
		assertFalse(s.CanDeploy(cell, 1));
		s.Units[0].MoveUnit(36, 25);
		assertFalse(s.CanDeploy(cell, 0));
	}

	@Test
	public void regionsAndRoutesFollowTheNodeGraph()
	{
		Unit guard = s.Units[4];
		guard.MapPos.setLocation(10, 10);
		// (10,10) lies in region 1. A definition that only covers region 2 over 0..5 gives 0, and
		// so does a null definition.
		assertEquals(1, s.GetRegion(guard));
		s.RegionDefinition = new int[] {2, 0, 0, 5, 5};
		assertEquals(0, s.GetRegion(guard));
		s.RegionDefinition = null;
		assertEquals(0, s.GetRegion(guard));
		assertEquals(5, s.GetNode(new Point(62, 25)));
		assertEquals(-1, s.GetNode(new Point(1, 1)));
		int[] route = new int[s.Nodes.length];
		route[0] = 0;
		// 0 -> 3 -> 4 -> 5: 34 + 17 + 17 squares, each straight step counting 2
		assertEquals(136, s.GetRouteBetweenNodes(0, 5, route));
		assertArrayEquals(new int[] {0, 3, 4, 5}, java.util.Arrays.copyOf(route, 4));
		assertEquals(0, s.GetRouteBetweenNodes(2, 2, route));
		// Cutting node 5 off leaves no route, so -1 is returned, as it is for a start node of -1.
		s.NodeConnections[5] = new int[0];
		s.NodeConnections[4] = new int[] {2, 3};
		assertEquals(-1, s.GetRouteBetweenNodes(0, 5, route));
		assertEquals(-1, s.GetRouteBetweenNodes(-1, 5, route));
	}
}
