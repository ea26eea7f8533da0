import java.awt.Point;

final class ExplodeData
{
	/**
	 * A class to hold (at any one point in time during an explosion) the location of the explosion and
	 * the amount of force being inflicted around [and it implies... under] that location.
	 */
    int force;
    Point MapPos;
    /**
     * 65535 marks the terrain under the position as not yet known; the two-argument constructor
     * leaves it so.
     */
    int terrainUnder=65535;
	
	/** 
	 * Constructor if the 'terrainUnder' value is already known.
	 */
	
    public ExplodeData(int f,Point mapPos,int terrainUnder)
    {
		force=f;
		// Copies the point so later moves of the caller's Point do not shift the explosion.
		MapPos=new Point(mapPos);
		this.terrainUnder=terrainUnder;
    }

	/**
	 * Constructor if terrainUnder is unknown.
	 */
	
    public ExplodeData(int f, Point mapPos)
    {
		force=f;
		MapPos=new Point(mapPos);
    }
}
