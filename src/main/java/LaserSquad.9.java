import java.applet.Applet;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{
    private boolean SomeoneHasFiredDuringOpportunityFire = false;
	
	private Scenario scenario = null;		    

	public  Point MapTL = null;
	                
    /**
     * Eight step directions indexed together with DeltaY. Index 0 is (0, -1), and with y growing
     * downward the order runs clockwise.
     */
    private static final int[] DeltaX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DeltaY = {-1, -1, 0, 1, 1, 1, 0, -1}; 

	// Walks the unit along the node route to Target, then on towards MaxThreat, one square per pass
	private int MoveUnitToTarget (Unit unit, int Target, Unit MaxThreat, int reserve) throws LSException
    {
    	boolean HasMadeMoveAgainstTarget = false;
    	
    	Point WayPoint = new Point ();   
		int[] route = new int[scenario.Nodes.length];                	
                	
        Vector visited = new Vector (20,10);
        Point NewPoint = new Point ();        
		Point Neighbour = new Point ();
		Terrain NeighbourMapContents = new Terrain ();
		
		int RouteIndex = 0;	
	
		// Already at the target node, or no target: head straight for MaxThreat, or stop when
		// there is none.
		if (scenario.GetNode (unit.MapPos) == Target  || Target == -1)
		{
			HasMadeMoveAgainstTarget = true;
			
			if (MaxThreat == null)
				return 0;
				
			WayPoint.setLocation (MaxThreat.MapPos);	           	    
		}
		else
		{	                	
			route[0] = this.GetClosestNode (unit);	
			
			if (route[0] != Target)
			{											
				this.scenario.GetRouteBetweenNodes (route[0], Target, route);	
												                   	            
	            // If the unit can already step to the second node, the closest node is skipped
	            // rather than walked back to.
	            if (this.CanMoveTo (unit, scenario.Nodes[route[1]]))			            			            
	            	RouteIndex++;	 			            	           	
		    }
		    		
		    WayPoint.setLocation (scenario.Nodes[route[RouteIndex]]);
		}	
        
	    do			
       	{    
	        int CurrentNode = scenario.GetNode (unit.MapPos);

	        if (HasMadeMoveAgainstTarget == false)
	        	HasMadeMoveAgainstTarget = (CurrentNode == Target);
	        	
	    	if (HasMadeMoveAgainstTarget)
	    	{
	            if (MaxThreat == null)
					return 0;

		        WayPoint.setLocation (MaxThreat.MapPos);	  
	    	}	
    	    else if  (CurrentNode == route[RouteIndex])	
    	    {
				// Reaching the current route node only advances the waypoint. The pass restarts
				// without a step, so the next node is aimed at straight away.
				WayPoint.setLocation (scenario.Nodes[route[++RouteIndex]]);            	
				continue;
    	    }
        	
            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, WayPoint);

            int n;

		    for (n = 0; n < 8; n++)
            {
                if (neighbours[n] == -1)
                    continue;
					
				NewPoint.setLocation (unit.MapPos);
				NewPoint.translate (DeltaX [neighbours[n]], DeltaY [neighbours[n]]);
					
				if (visited.contains (NewPoint))
					continue;
						
                Neighbour = this.ConsiderMove (unit, NewPoint, true);
						
                // From ConsiderMove, x is the action point cost. A y of 0 is an open step, and 2
                // or -9 is only usable when the terrain can be destroyed or opened.
                if (Neighbour.y == 0 || Neighbour.y == 2 || Neighbour.y == -9)
                {
					NeighbourMapContents = this.GetTerrain (NewPoint);
									
					if (Neighbour.y == 0 || NeighbourMapContents.CanDestroyTerrainToPass (scenario.Teams[unit.team]) || NeighbourMapContents.CanOpen ())
                    	break;
				}
            }
                    
            // All eight neighbours were absent, visited or refused, so the unit is treated as
            // blocked.
            if (n == 8)
            	return 1;
                    	
            int DirectionToFace = this.TurnUnitToFace (unit, NewPoint);
                    	
            // A non-zero turn result is returned as it stands, so turning can end the move before
            // any step is taken.
            if (DirectionToFace != 0)
            	return DirectionToFace;
                    	
	    	if (Neighbour.y != 0)
	    	{
	    		if (NeighbourMapContents.CanOpen ())
	    		{
					int ActionPointsNeededToOpenLockedSlidingDoors  = this.DIV (unit.burdonAdjustedActionPoints, 5);
					
					if (ActionPointsNeededToOpenLockedSlidingDoors > unit.currentActionPoints)
						return 1;
					
		    		unit.currentActionPoints -= ActionPointsNeededToOpenLockedSlidingDoors;

		    		scenario.SetMapContents (NewPoint, GetTerrain (NewPoint).open);
 
					DisplayHiddenMovementScreen (unit);
		    	}
		    	else
		    	{    		
		        	if (Neighbour.x > unit.currentActionPoints)
		        		return 1;
		            
					this.AttackTerrain (unit, NewPoint, Neighbour.x, true);
			
					this.CenterMap (unit.MapPos);
	
					if (unit.IsDead ())
						return 4;
				}

	    		// Opening or attacking terrain does not move the unit. The next pass reconsiders
	    		// the same square.
	    		continue;	// have finished this move
	    	}
	    	else
	    	{
	        	// Steps that would eat into the reserve are refused. The reserve is 0 except for
	        	// patrols that always reserve.
	        	if (Neighbour.x + reserve > unit.currentActionPoints)
	        		return 1;   
	        
	            if (unit.MovesCautiously () || unit.MaxThreat != null)
	            {
					Unit enemy = null;
					int ActionPoints;
				
	                while ((enemy = this.FindNextUnit (enemy)) != null)
					{
						if (enemy.team == unit.team || enemy.IsDead () || enemy.RoundsUntilForgotten[unit.team] == 0)
							continue;
							
						if (this.IsLineOfSight (NewPoint, enemy.MapPos))
	    				{
	                        if (GetDirection (enemy, NewPoint) != 0)
	                            continue;

	    					if (unit.UsesBurdonedActionPointsToCalculateThreateningUnit ())
	    					{
	    						// The unit stops if a remembered enemy with sight of the new
	    						// square has at least this many points left. For example, 40
	    						// burden-adjusted points gives a threshold of (40 >> 1) - 1 = 19.
	    						ActionPoints = (enemy.burdonAdjustedActionPoints >> 1) - 1;
	    						if (ActionPoints <= enemy.currentActionPoints)
									return 1;
							}
	    					else
	    					{
	    						// With maxActionPoints 60, armourWeight 10 and burdon 6, the
	    						// threshold is (60 - 10 - 6) >> 1 = 22.
	    						ActionPoints = ((enemy.maxActionPoints - enemy.armourWeight - enemy.burdon) >> 1);
	    						if (ActionPoints <= enemy.currentActionPoints)
									return 1;
							}
						}
					}
				}
			
	            if (scenario.PreMoveCauseAndEffects != null)
	            {
					// A pre-move cause and effect can veto the step before any points are spent.
					if (this.CauseAndEffectProcessor (unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, NewPoint, 1) != 0)
	                {
						return 1;
	               	}
				}
				
				unit.currentActionPoints -= Neighbour.x;
				unit.fatigue += Neighbour.x;
            		
	            unit.MoveUnit (NewPoint);

				unit.StoreLastValidPosition (this);
	    			
  	    		this.CenterMap (NewPoint);
  	    		
  	    		this.addVisibleUnits (unit.team);
	    			
	  			this.PrintUnitDetails (unit);
    	    	
				repaint ();
    	
		        Wait (0);

            	// A unit left with no points returns here, before opportunity fire is checked for
            	// this step.
            	if (unit.currentActionPoints == 0)
            		return 1;
            			
		    	this.CheckForAndDoOpportunityFire (unit);
		    	
				this.DisplayHiddenMovementScreen (unit);
				
		    	// NewPoint is reused on every pass, so a copy must be stored. A stored square is
		    	// never entered again during this call.
		    	visited.addElement (new Point (NewPoint));
            			
	    		if (!unit.IsDead ())
    	    	    if (unit.HeadsForTargetTerrain ())
            	   		this.ComputerShootAtTerrain (unit);
            			
	    		if (unit.IsDead ())  
	    	    	return 4;

		    	if (unit.VisibleEnemies > 0)
 	    	    	return 2;

   	    		if (this.SomeoneHasFiredDuringOpportunityFire)
       	    		return 3;
            		
   	    		continue;	   // have finished this move
	    	}
		} while (true);
		
	}

	/**
	 * Returns 3 with no threat or when boxed in; 0 when dead, out of points or turned to face; 1
	 * on a pre-move veto; 4 when a nearer enemy comes into sight.
	 */
	private int MoveToHandToHandEnemy (Unit unit) throws LSException
    {
        Vector visited = new Vector (20, 10);
        Point NewPoint = new Point ();        
		Point Neighbour = new Point ();
		Terrain NeighbourMapContents = new Terrain ();
		
		int reserve = 0;
		
		if (unit.MaxThreat != null && unit.MaxThreat.IsDead ())
			unit.MaxThreat = null;
			
		int DistanceBasedOnSightLine;
		int distance = Integer.MAX_VALUE;
		
		if (unit.MaxThreat != null)
			distance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);
		
    	for (int n = 0; n < scenario.Units.length; n++)
    	{
    		if (scenario.Units[n] == null || !scenario.Units[n].IsInPlay ())
				continue;

			if (scenario.Units[n].team == unit.team)
	  			continue;

			DistanceBasedOnSightLine = GetDistance (scenario.Units[n].MapPos, unit.MapPos);
						
  			// An enemy replaces the current MaxThreat only if it is strictly nearer and in sight.
  			// If none qualifies, the existing threat is kept.
  			if (DistanceBasedOnSightLine < distance)
  				if (this.IsLineOfSight (unit.MapPos, scenario.Units[n].MapPos))
  				{
					unit.MaxThreat = scenario.Units[n];   			
					distance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);	
				}
    	}

		while (unit.MaxThreat != null)
		{								
            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

            int n;
                       
		    for (n = 0; n < 8; n++)
            {
                if (neighbours[n] == -1)
                    continue;
					
				NewPoint.setLocation (unit.MapPos);
				NewPoint.translate (DeltaX [neighbours[n]], DeltaY [neighbours[n]]);
					
				if (visited.contains (NewPoint))
					continue;
						
                Neighbour = this.ConsiderMove (unit, NewPoint, true);
						
                // Negative move codes other than -9 are never usable for this unit.
                if (Neighbour.y < 0 && Neighbour.y != -9)
                	continue;

				NeighbourMapContents = this.GetTerrain (NewPoint);
									
				if ((Neighbour.y == 2 || Neighbour.y == -9) && (!NeighbourMapContents.CanDestroyTerrainToPass (scenario.Teams[unit.team]) && !NeighbourMapContents.CanOpen ()))
                   	continue;
                   	
                break;
            }
                    
            if (n == 8)
            	return 3;
                    	
            int DirectionToFace = this.TurnUnitToFace (unit, NewPoint);
            
            // A turn result of 2 checks whether a nearer visible enemy has appeared. If one has, 4
            // is returned so the caller can re-target.
            if (DirectionToFace == 2)            
            {
            	for (int o = 0; o < scenario.Units.length; o++)
            	{
            		if (scenario.Units[o] == null || !scenario.Units[o].IsInPlay ())
            			continue;
            			
            		if (scenario.Units[o].team == unit.team)
            			continue;
            			
            		DistanceBasedOnSightLine = GetDistance (scenario.Units[o].MapPos, unit.MapPos);
						
    				if (DistanceBasedOnSightLine < GetDistance (unit.MaxThreat.MapPos, unit.MapPos))
           				if (this.IsLineOfSight (unit.MapPos, scenario.Units[o].MapPos))
							return 4;
            	}
            }

			if (DirectionToFace == 1)
				return 0;
               	
	    	if (Neighbour.y == 2 || Neighbour.y == -9)
	    	{
	    		if (NeighbourMapContents.CanOpen ())
	    		{
					int ActionPointsNeededToOpenLockedSlidingDoors = this.DIV (unit.burdonAdjustedActionPoints, 5);
					
					if (ActionPointsNeededToOpenLockedSlidingDoors > unit.currentActionPoints)
						return 0;
					
		    		unit.currentActionPoints -= ActionPointsNeededToOpenLockedSlidingDoors;

		    		scenario.SetMapContents (NewPoint, GetTerrain (NewPoint).open);
 
					DisplayHiddenMovementScreen (unit);
		    	}
		    	else
		    	{
		    	
		        	if (Neighbour.x > unit.currentActionPoints)
		        		return 0;
		       
					this.AttackTerrain (unit, NewPoint, Neighbour.x, true);
			
					this.CenterMap (unit.MapPos);
		    	}

	    		continue;	// have finished this move
	    	}
	    	else if (Neighbour.y == 1)	           
	        {
		    	// The map is painted before the blow is struck.
		    	this.PaintMap (MapTL);
		    	
		        this.AttackUnit (unit, NewPoint, Neighbour.x);
		    			
  	    		this.CenterMap (unit.MapPos);

  	    		// When the target dies, the nearest visible enemy still in play takes its place.
  	    		// If there is none, the loop ends and 3 is returned.
  	    		if (unit.MaxThreat.IsDead ())
  	    		{
  	    			int CloserDistance = Integer.MAX_VALUE;
  	    		
  	    			unit.MaxThreat = null;
  	    		
  	    			for (int s = 0; s < scenario.Units.length; s++)
  	    			{
  	    				if (scenario.Units[s] == null || !scenario.Units[s].IsInPlay ())
  	    					continue;
  	    					
  	    				if (scenario.Units[s].team == unit.team)
  	    					continue;
  	    					
  	    				DistanceBasedOnSightLine = GetDistance (scenario.Units[s].MapPos, unit.MapPos);
						
    	    			if (DistanceBasedOnSightLine < CloserDistance)
    	    				if (this.IsLineOfSight (unit.MapPos, scenario.Units[s].MapPos))
   	    					{
    							unit.MaxThreat = scenario.Units[s];   			
    							CloserDistance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);	
    						}
    	    		}
    	    	}

	    		continue;
	   	    }
	    	else
	    	{
	        	if (Neighbour.x + reserve > unit.currentActionPoints)
	        		return 0;    		
	    
		        if (scenario.PreMoveCauseAndEffects != null)
                {
					if (this.CauseAndEffectProcessor (unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, NewPoint, 1) != 0)
                    {
						return 1;
                    }
				}
				
				unit.currentActionPoints -= Neighbour.x;
				unit.fatigue += Neighbour.x;
            		
	            unit.MoveUnit (NewPoint);

				unit.StoreLastValidPosition (this);
	    			
  	    		this.CenterMap (NewPoint);

  	    		this.addVisibleUnits (unit.team);
  	    					    	
	  			this.PrintUnitDetails (unit);
    	    	
				repaint ();
    	
		        Wait (0);

            	if (unit.currentActionPoints == 0)
            		return 0;
            			
		    	this.CheckForAndDoOpportunityFire (unit);
		    	
				this.DisplayHiddenMovementScreen (unit);
				
		    	visited.addElement (new Point (NewPoint));
            			
	    		if (!unit.IsDead ())
    	    	    if (unit.HeadsForTargetTerrain ())
            	   		this.ComputerShootAtTerrain (unit);
            			
	    		if (unit.IsDead ())  
	    	    	return 0;

   	    		// The unit keeps walking unless it was fired on or sees enemies.
   	    		if (!this.SomeoneHasFiredDuringOpportunityFire && unit.VisibleEnemies <= 0)
   	    			continue;
   	    			
   	    		if (DirectionToFace != 2)
   	    			continue;
   	    			
  	    		for (int m = 0; m < scenario.Units.length; m++)
            	{
            		if (scenario.Units[m] == null || !scenario.Units[m].IsInPlay ())
            			continue;
            			
            		if (scenario.Units[m].team == unit.team)
            			continue;
            			
            		DistanceBasedOnSightLine = GetDistance (scenario.Units[m].MapPos, unit.MapPos);
						
    				if (DistanceBasedOnSightLine < GetDistance (unit.MaxThreat.MapPos, unit.MapPos))
           				if (this.IsLineOfSight (unit.MapPos, scenario.Units[m].MapPos))
							return 4;
            	}

   	    		continue;
	    	}
		};
		
		
		return 3;
	}

	private void CalculateGreatestThreat (Unit unit)
    {     
		// MaxScore starts at -1 so that an enemy scoring 0 can still be chosen. On a tie, the
		// earlier unit in Units is kept.
		int score, MaxScore = -1;
		
        int CurrentRegion = scenario.GetRegion (unit);
		
		Vector items;
			
		int index = -1;
		
		for (int n = 0; n < scenario.Units.length; n++)
        {
            // MaxThreat is used as the loop's scratch slot here and is overwritten for every unit,
            // so it is reset at the end and set only from the best index.
            unit.MaxThreat = scenario.Units[n];

			if (unit.MaxThreat == null || unit.MaxThreat.IsDead ())
                continue;		
                
			if (unit.MaxThreat.IsInPlay () == false)
				continue;
				
			if (unit.MaxThreat.team == unit.team)
				continue;
				
			if (unit.MaxThreat.RoundsUntilForgotten[unit.team] == 0)
                continue;

			int AlienRegion = scenario.GetRegion (unit.MaxThreat);
			
			if (AlienRegion == 0)
				continue;

            score = unit.MaxThreat.VictoryPointValues[unit.team];
            
            if (!unit.IgnoresItemThreat ())
            {
				items = scenario.GetUnitItemList (unit);
				
				while (items.size () > 0)
				{
					Item SlotItem = (Item)items.remove (0);

					score += SlotItem.GetThreatValue (unit.team);
				}
			}

			if (!unit.IgnoresRegionThreat ())
            {
    			// Regions are numbered from 1, hence the -1. A region threat value of zero drops
    			// this enemy from consideration altogether.
    			if (unit.RegionThreatValues[AlienRegion - 1] == 0)
 				   	continue;
				
    	    	score += unit.RegionThreatValues[AlienRegion - 1];					
    	    }
    	       
        	// Nearer regions score higher. For example, an inter-region distance of 55 adds (255 -
        	// 55) >> 1 = 100.
        	score += (255 - scenario.InterRegionDistance[CurrentRegion][AlienRegion]) >> 1;

			score += unit.MaxThreat.RoundsUntilForgotten[unit.team];

			if (unit.IgnoresEnemiesWithZeroThreat ())
				if (score == 0)
					continue;			// this unit isn't interested in enemies without threat
					
			if (score > MaxScore)
			{
			    MaxScore = score;
			    index = n;
            }
        }
        
        unit.MaxThreat = null;
        
		if (index == -1)
			return;
        	   		
        unit.MaxThreat = scenario.Units[index];        

        return;
	} 

	
	/**
	 * Returns 3 when there is no threat, no node in sight of it or no route; 2 when fired on or
	 * enemies remain visible with points left; 0 when dead or spent; 1 otherwise.
	 */
	private int ComputerUnitSeekThreat (Unit unit) throws LSException
    {
		// One slot more than there are nodes, so the -1 terminator fits even when every node sees
		// the threat.
		int[] NodesWithLineOfSightToMaximumThreat = new int[scenario.Nodes.length + 1];

		this.CalculateGreatestThreat (unit);

		if (unit.MaxThreat == null)
			return 3;
					
        int count = 0;
        
		for (int n = 0; n < scenario.Nodes.length; n++)
		{
    		if (this.IsLineOfSight (scenario.Nodes[n], unit.MaxThreat.MapPos))
    		{
                    NodesWithLineOfSightToMaximumThreat[count++] = n;
            }
		}
		
		if (count == 0)
			return 3;	// no visible nodes
			
        NodesWithLineOfSightToMaximumThreat[count] = -1;	// terminator
        
        int NumberOfMapNodes = scenario.Nodes.length;
        
        int[] route = new int[NumberOfMapNodes];

        int Start = this.GetClosestNode (unit);
        
        if (Start == -1)
        	return 3;
        	
        int ClosestNode = -1;
	    int MinimumDistanceSoFar = Integer.MAX_VALUE;
	    int distance;
        
        for (int n = 0; NodesWithLineOfSightToMaximumThreat[n] != -1; n++)
        {
            distance = this.scenario.GetRouteBetweenNodes (Start, NodesWithLineOfSightToMaximumThreat[n], route);
            
            if (distance != -1)
            {
	            // With <= a later node of equal route length replaces an earlier one.
	            if (distance <= MinimumDistanceSoFar)
	            {
                	ClosestNode = NodesWithLineOfSightToMaximumThreat[n];
					MinimumDistanceSoFar = distance;
               	}
			}
		}
  
        if (ClosestNode == -1)
        	return 3;

        int result = this.MoveUnitToTarget (unit, ClosestNode, unit.MaxThreat, 0);
        
        if (unit.IsDead ())
        	return 0;
        	
        // Being fired on during the move is reported as 2. Being blocked or out of points is
        // reported as 0.
        if (result == 3)
            return 2;
        else if (result == 1)
            return 0;
        
        if (this.GetVisibleUnits (unit).size () > 0)
			this.DoSafeComputerUnitShot (unit);

        if (unit.currentActionPoints < 1 || unit.IsDead ())
            return 0;
            
    	if (this.GetVisibleUnits (unit).size () > 0)
            return 2;
            
        return 1;
    }
	
	private int ComputerUnitPatrol (Unit unit) throws LSException
    {
		int reserve = 0;
		
		if (unit.PatrolRouteWayPoints == null)
			return 1;
			
		if (unit.NeverReserveActionPointsWhenPatrolling ())
			 reserve = 0;
		else if (unit.AlwaysReserveActionPointsWhenPatrolling ())
			 reserve = unit.burdonAdjustedActionPoints >> 1;
			 
		int result;	

		while (true)	// carries on patrolling after a shot or when no threat can be faced
		{
	        do
	        {
	        	// Cleared before each leg because MoveUnitToTarget reports 3 from this flag, and
	        	// the checks below read it too.
	        	this.SomeoneHasFiredDuringOpportunityFire = false;
				
				result = this.MoveUnitToTarget (unit, unit.PatrolRouteWayPoints [unit.TargetPatrolWayPointNumber], null, reserve);

	     	    if (result == 1)
	                return 0;
	            if (unit.IsDead ())
	           		return 0;
	           		
	            // The waypoint was reached without incident, so the next one is targeted.
	            if (result == 0 && unit.VisibleEnemies <= 0 && unit.currentActionPoints >= 1 && !this.SomeoneHasFiredDuringOpportunityFire)
	            {
	            	if (unit.HeadsForTargetTerrain ())
	            	{
	            		// A target-terrain unit marks its route finished at the first waypoint and
	            		// stops.
	            		unit.PatrolRouteWayPoints[0] = -1;

						return 0;
	            	}
	            	
	                unit.TargetPatrolWayPointNumber++;

	                // Waypoints wrap around. With 4 entries, waypoint 3 is followed by 0.
	                if (unit.TargetPatrolWayPointNumber == unit.PatrolRouteWayPoints.length)
	                    unit.TargetPatrolWayPointNumber = 0;

	                continue;
	            }
	            else
	                break;

	        } while (true);

	        if (unit.VisibleEnemies > 0)
	        {
	        	if (unit.HeadsForNearestVisibleEnemy ())
	         		return 4;
	         		
	            return 2;
	        }

	        if (this.SomeoneHasFiredDuringOpportunityFire)
	        {
				this.CalculateGreatestThreat (unit);
				
				// With no remembered threat left, patrolling resumes from the top with the flag
				// cleared again.
				if (unit.MaxThreat == null)
					continue;
	        
	            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

			    if (neighbours[0] == -1)	
	            	continue;   
	            	
	            Point NewPoint = new Point (unit.MapPos);
					
				NewPoint.translate (DeltaX [neighbours[0]], DeltaY [neighbours[0]]);

	            this.TurnUnitToFace (unit, NewPoint);	
	            
	            if (unit.currentActionPoints < 1)
	            	return 0;
					
	        	if (this.GetVisibleUnits (unit).size () == 0)
	            	return 3;
	                
	            this.DoSafeComputerUnitShot (unit);
	            
	            if (unit.currentActionPoints < 1)
	            	return 0;
			
	            return 3;
	        }
	        else 
	        {
	        	if (this.GetVisibleUnits (unit).size () == 0)
	            	return 0;

				// After a shot the outer loop carries on with the patrol.
				this.DoSafeComputerUnitShot (unit);
			}
		}
    }	
	
	private int ComputerUnitCombat (Unit unit) throws LSException
    {
		if (unit.IsDead ())
			return 0;
			
        this.CalculateGreatestThreat (unit);
		
		if (unit.MaxThreat == null)
			return 3;

        // Neighbour 0 is used only to choose a facing toward the threat. The unit does not step
        // there.
        int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

        if (neighbours[0] == -1)
       		return 3;   	

        Point NewPoint = new Point (unit.MapPos);
				
		NewPoint.translate (DeltaX [neighbours[0]], DeltaY [neighbours[0]]);

        this.TurnUnitToFace (unit, NewPoint);	

		if (unit.currentActionPoints < 1)
			return 0;

     	if (this.GetVisibleUnits (unit).size () == 0)
            return 3;
          
        this.DoSafeComputerUnitShot (unit);
		
		// Returns 1 only while the unit can act and still holds an item with ammo, so the caller
		// may fire again.
		if (unit.currentActionPoints < 1 || unit.itemHeld == null || unit.itemHeld.ammo == 0)
			return 0;
			
        return 1;
    }	
	
	
}
