/**
 * One kind of map square. Bits of flags: 0x001 can see through, 0x002 can shoot through, 0x004 the
 * computer can move through, 0x008 items can be hidden, 0x010 explodes when destroyed, 0x020 a
 * closed door that can be opened, 0x040 an open door that can be closed, 0x080 locked. A
 * MovementCost of 0 for a unit's terrain band means that unit cannot enter.
 */
final class Terrain
{
	public String name;
	public int picture;
	public int strength;
	public int becomesWhenDammaged;
	public int forceAbsorbed;
	public int protection;
	public int flags;
	public int maxHideSize;
	public int explodeForce;
	public int open;
	public int lock;
	public int[] keys = null;
	public int[] VictoryPointValues = null;
	public int[] MorraleValues = null;
	public int[] MovementCost = null;
	public int[] AnimationDetails = null;
	public int[] TargettingAnimationDetails = null;

	public final boolean CanSeeThrough(){return ((flags&1)==1);}
	public final boolean CanShootThrough(){return ((flags&2)==2);}
	public final boolean CanComputerMoveThrough(){return ((flags&4)==4);}
	public final boolean CanHide(){return ((flags&8)==8);}
	public final boolean WillExplode(){return ((flags&0x10)==0x10);}
	public final boolean CanOpen(){return ((flags&0x20)==0x20);}
	public final boolean CanClose(){return ((flags&0x40)==0x40);}
	public final boolean IsLocked(){return ((flags&0x80)==0x80);}

	public final boolean Allows(Unit u)
	{
		// A null MovementCost lets no unit in; terrainBand must be a valid index into it.
		return MovementCost != null && MovementCost[u.terrainBand] != 0;
	}

	/** Whether the item with this picture number locks and unlocks this terrain. */
	public final boolean WillLock(int itemPicture)
	{
		// With no keys, no item locks or unlocks this terrain.
		return Contains(keys, itemPicture);
	}

	public final boolean CanDestroyTerrainToPass(Team t)
	{
		// Matches this terrain's picture against the team's list; a team without a list destroys
		// nothing.
		return Contains(t.TerrainsCanDestroy, picture);
	}

	private static boolean Contains(int[] list, int value)
	{
		// A null list holds nothing, so the answer is false.
		if (list != null)
			for (int i = 0; i < list.length; i++)
				if (list[i] == value)
					return true;
		return false;
	}
}
