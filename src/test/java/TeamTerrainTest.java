/*
 * These are plain unit tests of Team and Terrain, with no game running. They check how flag bits
 * and arrays decide player side, door behaviour, movement and destruction. A null array or cleared
 * flags makes each check answer false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the Team and Terrain classes that deployment, player choice, doors and movement rest on. */
public class TeamTerrainTest
{
	@Test
	public void choosingHumanOrComputerKeepsOnlyThatSideAndTheMoraleBit()
	{
		Team t = new Team();
		// 7 counts as either side. After SetIsComputer the flags read 6, so the lowest bit is
		// cleared while the morale bit stays.
		t.flags = 7;
		assertTrue(t.IsEither());
		t.SetIsHuman();
		assertTrue(t.IsHuman());
		assertFalse(t.IsComputer());
		assertFalse(t.IsEither());
		assertTrue(t.IsImmuneToMorrale());
		t.SetIsComputer();
		assertTrue(t.IsComputer());
		assertFalse(t.IsHuman());
		assertEquals(6, t.flags);
		// Each Team gets its own MapView object.
		assertNotSame(new Team().MapView, t.MapView);
	}

	@Test
	public void doorsOpenCloseAndLockOnlyWithTheirKeys()
	{
		Terrain door = new Terrain();
		door.flags = 0x20;
		// WillLock holds only for a key in this list: 15 locks, 13 does not, and terrain with no
		// keys never locks.
		door.keys = new int[] {12, 15};
		assertTrue(door.CanOpen());
		assertFalse(door.CanClose());
		assertFalse(door.IsLocked());
		assertTrue(door.WillLock(15));
		assertFalse(door.WillLock(13));
		Terrain plain = new Terrain();
		assertFalse(plain.WillLock(12));
		assertFalse(plain.CanSeeThrough() || plain.CanShootThrough() || plain.CanHide() || plain.WillExplode());
	}

	@Test
	public void aUnitEntersOnlyTerrainWithACostForItsBand()
	{
		Terrain t = new Terrain();
		Unit u = new Unit(null);
		// Without a MovementCost array nothing enters. With {4, 0}, band 0 costs 4 and is allowed,
		// while band 1 costs 0 and is refused.
		assertFalse(t.Allows(u));
		t.MovementCost = new int[] {4, 0};
		assertTrue(t.Allows(u));
		u.terrainBand = 1;
		assertFalse(t.Allows(u));
	}

	@Test
	public void aTeamMayDestroyOnlyTheTerrainsItLists()
	{
		Terrain t = new Terrain();
		t.picture = 6;
		Team team = new Team();
		// The list starts null, so nothing may be destroyed. Picture 6 is then in {2, 6}, while
		// picture 3 is not.
		assertFalse(t.CanDestroyTerrainToPass(team));
		team.TerrainsCanDestroy = new int[] {2, 6};
		assertTrue(t.CanDestroyTerrainToPass(team));
		t.picture = 3;
		assertFalse(t.CanDestroyTerrainToPass(team));
	}
}
