import java.awt.Point;

/**
 * One side of a scenario. Bits of flags: 1 can be human, 2 can be computer (both: either), 4 immune
 * to morrale changes from destroyed terrain.
 */
final class Team
{
	public int teamNumber;
	public String name;
	public int flags;
	public int colour;
	public int VPWipeOut;
	public int Credits;
	public int[] CreditsAtLevel = null;
	public int[] MemoryLengthAtLevel = null;
	public int MemoryLength;
	public int[] TerrainsCanDestroy = null;
	public Point[] TargetTerrainLocation = null;
	public int[] TargetTerrainClosestNode = null;
	public int[] TargetTerrainGenericValue = null;
	public Point MapView = new Point();
	public Point MapTL = new Point();
	public int VictoryPoints;

	public final boolean IsHuman(){return ((flags&1)==1);}
	public final boolean IsComputer(){return ((flags&2)==2);}
	/**
	 * True only with both bits set; IsHuman and IsComputer are each true then too.
	 */
	public final boolean IsEither(){return ((flags&3)==3);}
	public final boolean IsImmuneToMorrale(){return ((flags&4)==4);}
	/**
	 * Each setter clears the other bit, so the team is no longer either.
	 */
	public final void SetIsHuman(){flags = (flags&~2)|1;}
	public final void SetIsComputer(){flags = (flags&~1)|2;}
}
