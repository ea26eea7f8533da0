/**
 * Moves a point from a start cell toward a destination one cell per AdvanceDynamicLine call, using
 * an error counter to choose between a straight step on the longer axis and a diagonal step, and
 * adds 2 to distanceTraveled per straight step and 3 per diagonal one.
 */
final class DynamicLine
{
    public DynamicLine(int sX,int sY,int dX,int dY,boolean GBT)
	{
		CanGoBeyondTo=GBT;
		destinationX=dX;destinationY=dY;
		X=sX;Y=sY;
		distanceTraveled=0;
		// direction and absolute displacement on each axis
		directionX=(dX>sX)?1:-1;
		int signedXDist=(dX>sX)?dX-sX:sX-dX;
		directionY=(dY>sY)?1:-1;
		int signedYDist=(dY>sY)?dY-sY:sY-dY;
		// the longer displacement is the major axis
		if(signedXDist>signedYDist){bigD=signedXDist;littleD=signedYDist;stepX=directionX;stepY=0;}
		else{bigD=signedYDist;littleD=signedXDist;stepX=0;stepY=directionY;}
		// Starting at half of bigD spreads the diagonals evenly: from (0,0) to (4,2) the steps are
		// diagonal, straight, diagonal, straight, ending at (4,2) with distanceTraveled 10.
		counter=(bigD)>>1;
	}

    public DynamicLine(int sX,int sY,int dX,int dY)
	{
		this(sX,sY,dX,dY,false);
	}

    private int directionX;
    private int directionY;
    private int counter;
    private int stepX;
    private int stepY;
    private int bigD;
    private int littleD;
    private int destinationX;
    private int destinationY;
    private boolean CanGoBeyondTo;

    public int X;
    public int Y;
    public int distanceTraveled;

    public final boolean AdvanceDynamicLine()
    {
		// Without GBT, calls made at the destination return true and do not move.
		if(!CanGoBeyondTo && ReachedDestination())return true;
		counter+=littleD;
		// diagonal step?
		if(counter>=bigD)
		{
		    counter-=bigD;
		    X+=directionX;
		    Y+=directionY;
		    // diagonal, sqrt2
		    distanceTraveled+=3;
		}
		else
		{// straight step along the major axis
	    	X+=stepX;
	    	Y+=stepY;
	    	distanceTraveled+=2;
		}
		return ReachedDestination();
    }

    public final boolean ReachedDestination(){return (X==destinationX && Y==destinationY);}
}
