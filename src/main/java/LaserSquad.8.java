import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public final class LaserSquad extends Applet
	implements Runnable,
		KeyListener,
		MouseListener,
		ActionListener,
		WindowListener,
		FocusListener,
		ItemListener
	{
	
    private LaserSquadSoundObject SoundObjects[] = null;

	private boolean NeedsToPrintHiddenMovement = true;
	
	private Graphics LSGraph;
	private Scenario scenario = null;
	
    public Point MapTL;                    //  Top Left of the Map Display

	/**
	 * Compass offsets indexed by heading: 0 is north (y decreases), then clockwise through 7.
	 * Every heading value is kept in 0..7 by masking with 0x07.
	 */
	private static final int[] DeltaX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] DeltaY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	private void DoUnitTurn( Unit unit ) throws LSException
		{
		
		int shot = 2;
		int view = 4;
		
		int key;
		int[] MenuData;
		int MenuIndex;
		int MettalChoice;
		int UnitIndex;
		int UnitAction;
		int UnitActionPointCost;
		Point MovePos = new Point();
		Point MoveResult;
		
		// Every unit in play regains its opportunity fire when any unit's turn starts.
		for( UnitIndex = 0; UnitIndex < scenario.Units.length; UnitIndex++ )
			if( (scenario.Units[UnitIndex] != null) && (scenario.Units[UnitIndex].IsInPlay()) )
				scenario.Units[UnitIndex].SetCanOpportunityFire();
		
		if( (unit.itemHeld != null) && (!unit.IsPanicked()) )
			{
			
			MenuIndex = RND( 0x34 );
			// Only rolls below 0x20 can cause panic, and only when the roll exceeds the unit's
			// morale. A panicked unit drops its item.
			if( (MenuIndex < 0x20) && (MenuIndex > unit.currentMorrale) )
				{
				
				printText( "/K/I/Q0E06" + unit.name + "/P0518HAS//PANICKED" );
				unit.SetPanicked( true );
				DropItem( unit, false );
				repaint();
				Wait( 2000 );
				
				}
			
			}
            
		unit.VisibleEnemies = 0;
		addTeamUnits( unit.team );
		addVisibleUnits( unit.team );
		
		PrintUnitDetails( unit );
		ScrollTo( unit.MapPos );
		CenterMap( unit.MapPos );
		
		while( (unit.currentActionPoints > 0) && (!unit.IsDead()) )
			{
			
			// The position saved here is the one restored if the turn ends on another unit.
			unit.StoreLastValidPosition( this );
			PrintUnitDetails( unit );
			PaintMap( MapTL );
			repaint();
			
			OneThingAtATime( view, unit );
			key = WaitForNewKeyPress();
			OneThingAtATime( view+1, null );
			
			if( IsFire( key ) )
				{
					
				printText( "/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418" );
			
				MenuIndex = 0;
				MenuData = new int[14];
				
				// Each entry holds the two colour bytes of its text followed by the option number
				MenuIndex++;
				MenuData[MenuIndex] = 0x0A0A00;
				printText( "/Q0A0AEND MOVE//" );
				
				// A unit standing on another unit is offered only END MOVE, CANCEL and the
				// scenario's extra options.
				if( !scenario.IsUnit( unit.UnderneathUnit ) )
					{
						
					if( (unit.itemHeld != null) && ((unit.canDrop()) || (unit.itemHeld.CanShoot())) )
						{
						
						MenuIndex++;
						MenuData[MenuIndex] = 0x0E0E01;
						printText( "/Q0E0EFIRE//" );
						
						}
						
					if( unit.canChange() )
						{
						
						if( scenario.GetUnitItemList( unit ).size() > 0 )
							{
								
							MenuIndex++;
							MenuData[MenuIndex] = 0x0D0D02;
							printText( "/Q0D0DCHANGE//" );
						
							}
							
						if( unit.canDrop() )
							{
						
							if( scenario.GetItemsAtPos( unit.MapPos ).size() > 0 )
								{
								
								MenuIndex++;
								MenuData[MenuIndex] = 0x0D0D03;
								printText( "/Q0D0DPICK UP//" );
							
								}
								
							if( unit.itemHeld != null )
								{
								
								MenuIndex++;
								MenuData[MenuIndex] = 0x0D0D04;
								printText( "/Q0D0DDROP//" );
								
								}
								
							}
							
						}
						
					if( unit.itemHeld != null )
						{
					
						if( (unit.itemHeld.CanShoot()) && (unit.GetFirstItem( unit.itemHeld.GetAmmoType() ) != null) )
							{
									
							MenuIndex++;
							MenuData[MenuIndex] = 0x0E0E05;
							printText( "/Q0E0ELOAD//" );
							
							}
					
						// An ammo value of 0xffff marks an unprimed item, shown as NP in the shot
						// panel.
						if( (unit.itemHeld.IsPrimable()) && (unit.itemHeld.ammo == 0xffff) )
							{

							MenuIndex++;
							MenuData[MenuIndex] = 0x0E0E06;
							printText( "/Q0E0EPRIME//" );
							
							}
							
						}
						
					MovePos.setLocation( unit.MapPos.x + DeltaX[unit.headding], unit.MapPos.y + DeltaY[unit.headding] );
					if( scenario.IsOnMap( MovePos ) && (scenario.IsTerrain( MovePos )) )
						{
							
						Terrain t = GetTerrain( MovePos );
							
						if( t.CanOpen() )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C07;
							printText( "/Q0C0COPEN//" );
							
							if( (unit.itemHeld != null) && ((t.WillLock( unit.itemHeld.GetPicture() ))) )
								{
							
								MenuIndex++;
								MenuData[MenuIndex] = 0x0C0C08;
								printText( "/Q0C0CLOCK//" );
							
								}
							
							}
							
						if( t.CanClose() )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C09;
							printText( "/Q0C0CCLOSE//" );
							
							}
							
						if( (t.IsLocked()) && (unit.itemHeld != null) && ((t.WillLock( unit.itemHeld.GetPicture() ))) )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C0A;
							printText( "/Q0C0CUNLOCK//" );
							
							}
						
						}
						
					MenuIndex++;
					MenuData[MenuIndex] = 0x0B0B0B;
					printText( "/Q0B0BSCANNER//" );
					
					}
					
				MenuIndex++;
				MenuData[MenuIndex] = 0x0F0F0C;
				printText( "/Q0F0FCANCEL//" );
				
				if( scenario.ExtraPlayerOptionsStrings != null )
					for( MettalChoice = 0; MettalChoice < scenario.ExtraPlayerOptionsStrings.length; MettalChoice++ )
						if( CauseAndEffectProcessor( unit, scenario.ExtraPlayerOptionsCauses[MettalChoice], unit.team, unit.itemHeld, unit.MapPos, 0 ) == 1 )
							{
									
							printText( scenario.ExtraPlayerOptionsStrings[MettalChoice] + "//" );
							MenuIndex++;
							// The two colour bytes taken from positions 2 and 4 of the option
							// string fill bits 16-23 and 8-15. The low byte gets 13 plus the
							// option index, which the default case below undoes by subtracting 13.
							MenuData[MenuIndex] = (getInt( scenario.ExtraPlayerOptionsStrings[MettalChoice], 2 ) << 16) + (getInt( scenario.ExtraPlayerOptionsStrings[MettalChoice], 4 ) << 8) + MettalChoice + 13;
							
							}
						
				// Element 0 holds the number of entries that follow.
				MenuData[0] = MenuIndex;
							
				repaint();
				printText( "/P0218" );
								
				MettalChoice = RunMenu( MenuData );
				
				// Option 0 is END MOVE. This break leaves the action loop, not the switch.
				if( MettalChoice == 0 )
					break;
					
				switch( MettalChoice )
					{
					
					case 12:           // CANCEL
						break;
						
					case 1:           // FIRE
						OneThingAtATime( shot, null );
						RangedCombat( unit );
						if( !unit.IsDead() )
							CenterMap( unit.MapPos );
						break;
							
					case 2:           // CHANGE
						OneThingAtATime( shot, null );
						ChangeItem( unit );
						break;
						
					case 3:           // PICK UP
						OneThingAtATime( shot, null );
						PickUpItem( unit );
						cls();
						DisplayBorder( unit.team );
						break;
						
					case 4:           // DROP
						DropItem( unit, true );
						break;
						
					case 5:           // LOAD
						LoadItem( unit );
						break;
					
					case 6:           // PRIME
						PrimeItem( unit );
						break;
					
					case 7:           // OPEN
					case 9:		  // CLOSE
						OpenClose( unit );
						break;
						
					case 8:           // LOCK
					case 10:          // UNLOCK
						LockUnlock( unit );
						break;
						
					case 11:          // SCANNER
						OneThingAtATime( shot, null );
						DoScanner();
						cls();
						DisplayBorder( unit.team );
						break;
						
					default:
						CauseAndEffectProcessor( unit, scenario.ExtraPlayerOptionsEffects[MettalChoice-13], unit.team, unit.itemHeld, unit.MapPos, 0 );
						break;
					
					}
				
				}
				
			if( IsUp( key ) || IsDown( key ) )
				{
					
				// Adding 4 modulo 8 gives the opposite direction, so a backward step moves against
				// the heading. For example, heading 6 gives 10 & 7 = 2.
				UnitAction = unit.headding + ((IsDown( key ))?4:0);
				UnitAction &= 0x07;
				
				MovePos.setLocation( unit.MapPos.x + DeltaX[UnitAction], unit.MapPos.y + DeltaY[UnitAction] );
				MoveResult = ConsiderMove( unit, MovePos, IsUp( key ) );
				UnitIndex = MovePos.y*scenario.MapWidth + MovePos.x;
				
				if( MoveResult.y >= 0 )
					{
						
					scenario.GetMapContents( UnitIndex );
					GetTerrain( MovePos );
					
					}
					
				// y is the outcome code. 1 attacks a unit, 2 attacks terrain, -1..-9 index
				// MoveErrorStrings, and anything else is a plain move. x holds the AP cost.
				switch( MoveResult.y )
					{
					
					case 1:		  // Can Attack Unit
						AttackUnit( unit, MovePos, MoveResult.x );
						CenterMap( unit.MapPos );
						break;
						
					case 2:
						AttackTerrain( unit, MovePos, MoveResult.x, false );    // x holds the action point cost
						CenterMap( unit.MapPos );
						break;
					
					case -1:
					case -2:
					case -3:
					case -4:
					case -5:
					case -6:
					case -7:
					case -8:
					case -9:
						Error( MoveErrorStrings[-MoveResult.y] );
						break;
					
					default:
						UnitActionPointCost = 0;
						
						// A nonzero result from the pre-move cause-and-effect list vetoes the
						// move. The last argument is 0 for a forward step and 1 for a backward
						// step.
						if( !(( (scenario.PreMoveCauseAndEffects != null) ) && ( (CauseAndEffectProcessor( unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, MovePos, (IsUp( key ))?0:1) != 0) ) ) )
							{
							
							UnitActionPointCost += MoveResult.x;
							unit.currentActionPoints -= UnitActionPointCost;
							unit.fatigue += UnitActionPointCost;
							unit.MoveUnit( MovePos );
							CenterMap( MovePos );
							addVisibleUnits( unit.team );
							PaintMap( MapTL );
							PrintUnitDetails( unit );
							repaint();
							SoundObjects[3].PlayWait();
							
							// Opportunity fire is checked only after the unit is drawn at its new
							// square.
							CheckForAndDoOpportunityFire( unit );
	
							if( unit.currentActionPoints == 0 )
								{
								
								unit.RestoreLastValidPosition( this );
										
								}
							
							}
							
						break;
						
					}
				
				}
			else if( IsLeft( key ) || IsRight( key ) )
				{
				
				// Turning costs one action point per step.
				if( unit.currentActionPoints == 0 )
					{
					
					Error( "/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS" );
					continue;
					
					}
				
				unit.headding += (IsLeft( key ))?7:1;
				unit.headding &= 0x07;
				unit.currentActionPoints--;
										
				unit.CalculateUnitPicture();
				SoundObjects[4].PlayWait();
				
				}
			
			}
			
		// A turn may not end on top of another unit; the unit is sent back to its last stored
		// position.
		if( (unit.IsDead()) || (!scenario.IsUnit( unit.UnderneathUnit )) )
			return;
		
		Error( "/U/I/Q0E06CANNOT//STOP ON//OTHER//UNIT" );
		unit.RestoreLastValidPosition( this );
		
		PaintMap( MapTL );
		repaint();

		} 		// End of DoUnitTurn
	
	private void DisplayHiddenMovementScreen( Unit unit )
		{
		
		// With scenario flag bit 0 set, the moving unit is shown on the map instead of the hidden
		// movement screen.
		if( (scenario.ScenarioSystemFlags & 0x01) == 0x01 )
			{
			
			unit.SetIsVisibleToEnemies( true );
			CenterMap( unit.MapPos );
			PaintMap( MapTL );
			repaint( 0x10, 0x10, 0x160, 0x160 );
			Wait( 0 );
			return;
			
			}
		
		if( !NeedsToPrintHiddenMovement )
			return;
			
		OneThingAtATime( 2, null );
		
		LSGraph.setColor( Color.black );
		LSGraph.fillRect( 0x10, 0x10, 0x160, 0x160 );
		printText( "/U/Q0B0A/P0606LASER  SQUAD/P0D09HIDDEN/P1008MOVEMENT/T/Q0E0E/P0A0A/60/61/64/65///62/63/66/67" );
		repaint( 0x10, 0x10, 0x160, 0x160 );
		Wait( 0 );
		
		// The screen is drawn once until this flag is set again.
		NeedsToPrintHiddenMovement = false;
		
		}
		
	private void DoComputerUnitShot( Unit unit, int ActionPointLimit ) throws LSException
		{
		
		int ShotType;
		int ShotCost;
		int AutoShotAccuracy = 0;
		int AutoShotAPDivisor = 0;
		int SnapShotAccuracy = 0;
		int SnapShotAPDivisor = 0;
		int AimedShotAccuracy = 0;
		int AimedShotAPDivisor = 0;
		int ThrowAccuracy = 0;
		int ThrowAPDivisor = 0;
		int TargetDistance;
		Point DestPos;
		Unit TargetUnit;
		Vector targets;
		
		if( scenario.IsUnit( unit.UnderneathUnit ) )
			return;
			
		if( unit.itemHeld == null )
			return;
			
		// Shooting stops while more than ActionPointLimit points remain. The limit keeps those
		// points for a later move.
		while( (unit.itemHeld.ammo != 0) && (unit.currentActionPoints > ActionPointLimit) )
			{
			
			addAllUnits();
			unit.VisibleEnemies = GetVisibleUnits( unit ).size();
			targets =  GetShootableUnits( unit );
			
			if( targets.size() == 0 )
				return;
			
			TargetUnit = (Unit) targets.elementAt( RND( targets.size()-1 ) );
			// Redraw from the target team's point of view, plus the shooter.
			removeAllUnits();
			addTeamUnits( TargetUnit.team );
			addVisibleUnits( TargetUnit.team );
			addOneUnit( unit );
			
			if( unit.itemHeld.CanShoot() )
				{
				
				// Let B be the skill after DIV. Auto gets B/4, aimed gets B and snap gets B/2;
				// each weapon's bonus is then added and the result capped at 100. For example, B =
				// 40 gives 10, 40 and 20 before the bonuses.
				SnapShotAccuracy = unit.weaponSkill;
				SnapShotAccuracy = DIV( SnapShotAccuracy, unit.itemHeld.GetRangedDifficulty() );
				AutoShotAccuracy = SnapShotAccuracy >> 2;
				AimedShotAccuracy = SnapShotAccuracy;
				SnapShotAccuracy >>= 1;
			
				AutoShotAccuracy += unit.itemHeld.GetAccuracyAutoShot();
				SnapShotAccuracy += unit.itemHeld.GetAccuracySnap();
				AimedShotAccuracy += unit.itemHeld.GetAccuracyAim();
				
				AutoShotAccuracy = MIN( AutoShotAccuracy, 100 );
				SnapShotAccuracy = MIN( SnapShotAccuracy, 100 );
				AimedShotAccuracy = MIN( AimedShotAccuracy, 100 );
				
				// Despite the names, these hold AP costs: eight times the burden-adjusted AP
				// divided by the weapon's divisor, never below 1. For example, 60 AP with a
				// divisor of 24 costs 480/24 = 20. A divisor of 0 leaves the cost at 0.
				if( unit.itemHeld.GetAPAutoShotDivisor() > 0 )
					AutoShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPAutoShotDivisor() );
				if( unit.itemHeld.GetAPSnapDivisor() > 0 )
					SnapShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPSnapDivisor() );
				if( unit.itemHeld.GetAPAimDivisor() > 0 )
					AimedShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPAimDivisor() );
				
				}
				
			if( unit.canDrop() )
				{
				
				ThrowAccuracy = unit.agility;
				ThrowAPDivisor = DIV( unit.burdonAdjustedActionPoints, 5 );
				
				}
				
			printText( "/K/U/P0418/Q0C0CAPS//AMM///T/P0918ACC  AP/P0D18ACC  AP/P1118ACC  AP/P1518ACC  AP/Q0E0E/P091B>/P0D1B>/P111B>/P151B>/P0818/Q0D0DAUTOSHOT////////SNAPSHOT////////AIM SHOT////////THROW///P041B/U>//>/T/P091F>/P0D1F>/P111F>/P151F>/U/Q060E" );
			printText( "/Q0E06/I" + unit.itemHeld.GetName() + "/Q0E0E/P041C" + Integer.toString( unit.currentActionPoints ) + "/P061C" + ((unit.itemHeld.IsPrimable() && (unit.itemHeld.ammo == 0xffff))?"/Q0A0BNP":Integer.toString( unit.itemHeld.ammo )) );
			printText( (unit.itemHeld.GetAccuracyAutoShot() == 0)?"/P0A18/Q0A0AN.A./Q0E0E":("/P0A18" + Integer.toString( AutoShotAccuracy ) + "%/P0A1D" + Integer.toString( AutoShotAPDivisor )) );
			printText( (unit.itemHeld.GetAccuracySnap() == 0)?"/P0E18/Q0A0AN.A./Q0E0E":("/P0E18" + Integer.toString( SnapShotAccuracy ) + "%/P0E1D" + Integer.toString( SnapShotAPDivisor )) );
			printText( (unit.itemHeld.GetAccuracyAim() == 0)?"/P1218/Q0A0AN.A./Q0E0E":("/P1218" + Integer.toString( AimedShotAccuracy ) + "%/P121D" + Integer.toString( AimedShotAPDivisor )) );
			printText( (ThrowAccuracy == 0)?"/P1618/Q0A0AN.A./Q0E0E":("/P1618" + Integer.toString( ThrowAccuracy ) + "%/P161D" + Integer.toString( ThrowAPDivisor )) );
			
			repaint( 0x180, 0, 0x80, 0x180 );
			Wait( 0 );
			
			// Decide whether or not to shoot
			
			TargetDistance = GetDistance( unit.MapPos, TargetUnit.MapPos );
			ShotType = 0;
			
			// Preference order is aimed, then snap, then auto. The first two also need the target
			// to be at least the unit's minimum range for that shot type. If none fits, the unit
			// stops shooting.
			if( (TargetDistance >= unit.MinRangeAimedAttempted) && (unit.currentActionPoints >= AimedShotAPDivisor) )
				ShotType = 1;
				
			if( (ShotType == 0) && (TargetDistance >= unit.MinRangeSnapAttempted) && (unit.currentActionPoints >= SnapShotAPDivisor) )
				ShotType = 2;
				
			if( (ShotType == 0) && (unit.itemHeld.GetAPAutoShotDivisor() > 0) && (unit.currentActionPoints >= AutoShotAPDivisor) )
				ShotType = 3;
				
			if( ShotType == 0 )
				return;
			
			// Shoot
			
			DestPos = new Point( TargetUnit.MapPos.x << 5, TargetUnit.MapPos.y << 5 );
			
			switch( ShotType )
				{
				
				case 1:
					CheckForMiss( DestPos, unit, AimedShotAccuracy );
					ShotCost = AimedShotAPDivisor;
					break;
				case 2:
					CheckForMiss( DestPos, unit, SnapShotAccuracy );
					ShotCost = SnapShotAPDivisor;
					break;
				default:
					CheckForMiss( DestPos, unit, AutoShotAccuracy );
					ShotCost = AutoShotAPDivisor;
					break;
				
				}
				
			DoShot( unit, DestPos, ShotCost );

			unit.fatigue += AimedShotAPDivisor >> 1;
			GetVisibleUnits( unit );
			
			CenterMap( unit.MapPos );
			PaintMap( MapTL );
			repaint( 0x10, 0x10, 0x160, 0x160 );
			Wait( 500 );
			
			// The shooter may die during its own shot sequence, for example to return fire.
			if( unit.IsDead() )
				return;
			
			}
			
		} 		// End of DoComputerUnitShot
	
	private void DoSafeComputerUnitShot( Unit unit ) throws LSException
		{
		
		int BestMoveDirection = -1;
		int TestIndex_compass_z;
		int LowestCost = 0xff;
		Point DestPos = new Point();
		
	    for( TestIndex_compass_z = 0; TestIndex_compass_z < 8; TestIndex_compass_z++ )
            {
            
            DestPos.setLocation( unit.MapPos );
            DestPos.translate( DeltaX[TestIndex_compass_z], DeltaY[TestIndex_compass_z] );
			if( scenario.IsOnMap( DestPos ) )
				{
				  
				Terrain t = GetTerrain( DestPos );
            
            	// Only an empty, passable neighbour that is cheaper than the best found so far is
            	// considered.
            	if
            		(
            			( t.Allows( unit ) )
            				&&
            			( t.MovementCost[unit.terrainBand] < LowestCost )
            				&&
            			( FindFirstUnit( DestPos.x, DestPos.y ) == null )
            		)
            		{
            				
                    Unit TestUnit = null;
            		while( (TestUnit = FindNextUnit( TestUnit )) != null )
		            	{
		            	
		            	if
		            		(
		            			(TestUnit.team != unit.team)
		            				&&
		            			(!TestUnit.IsDead())
		            				&&
		            			(IsLineOfSight( TestUnit.MapPos, unit.MapPos ))
		            				&&
		            			(GetDirection( TestUnit, unit.MapPos ) == 0)
		            		)
		            		break;
		            	
		            	}
		            	
		            // TestUnit is null only when no living enemy both sees this square and has
		            // GetDirection return 0 for it.
		            if( TestUnit == null )
            			{
            			
            			BestMoveDirection = TestIndex_compass_z;
            			LowestCost = t.MovementCost[unit.terrainBand];
            			
            			}
            		
            		}
            	
            	}
            	
            }
            	
		// Reserve the cheapest safe step's cost plus one so the move below stays affordable. 0xff
		// means no safe square was found, and then the unit may spend every point on shots.
		DoComputerUnitShot( unit, (LowestCost == 0xff)?0:LowestCost+1 );
		
		if( unit.IsDead() )
			return;

		if( BestMoveDirection == -1 )
			return;
		
		// The unit steps aside only while enemies are still visible to it.
		if( unit.VisibleEnemies == 0 )
			return;
			
		DestPos.setLocation( unit.MapPos );
		DestPos.translate( DeltaX[BestMoveDirection], DeltaY[BestMoveDirection] );
		
		unit.MoveUnit( DestPos );
		// Zeroing the points ends the unit's turn once it has stepped aside.
		unit.currentActionPoints = 0;
		
		DisplayHiddenMovementScreen( unit );
		
		} 	// End of DoSafeComputerUnitShot
	
	private int GetClosestNode( Unit unit )
		{
		
		int DijkX;
        int DijkY;
        int Depth;
        int ClosestDistance = Integer.MAX_VALUE;
        int TargetNode = scenario.GetNode( unit.MapPos );
        Point DestPos;
        int[] DirectionStack;
        Point[] PathPoints;
        
        // A unit standing on a node uses that node.
        if( TargetNode != -1 )
        	return TargetNode;
        	
        for( DijkX = 0; DijkX < scenario.Nodes.length; DijkX++ )
        	if( CanMoveTo( unit, scenario.Nodes[DijkX] ) )
        		{
        		
        		DijkY = GetDistance( unit.MapPos, scenario.Nodes[DijkX] );
        		
        		if( DijkY < ClosestDistance )
        			{
        			
        			TargetNode = DijkX;
        			ClosestDistance = DijkY;
        			
        			}
        		
        		}
        
        // Searches paths depth-first from the unit's square. DirectionStack[d] is the direction
        // being tried at depth d, with -1 meaning none yet; the search ends when depth 0 has tried
        // all eight.
        if( TargetNode == -1 )
        	{
        	
        	// No node can be moved to directly, so search the paths up to ten squares long
      		
			DestPos = new Point();
			DirectionStack = new int[10];
			PathPoints = new Point[10];
			for( Depth = 0; Depth < 10; Depth++ )
				PathPoints[Depth] = new Point();
				
			Depth = 0;
			DirectionStack[0] = -1;
			PathPoints[0].setLocation( unit.MapPos );
			
			search: while( Depth >= 0 )
				{
				
				if( scenario.GetNode( PathPoints[Depth] ) != -1 )
					{
					
					if( Depth < ClosestDistance )
						{
						
						ClosestDistance = Depth;
						TargetNode = scenario.GetNode( PathPoints[Depth] );
						
						}
						
					Depth--;
					continue;
					
					}
					
				DirectionStack[Depth]++;
				if( DirectionStack[Depth] == 8 )
					{
					
					Depth--;
					continue;
					
					}
					
				// Depth 9 is the deepest level, so a path has at most nine steps and fits in the
				// ten PathPoints.
				if( Depth == 9 )
					continue;
					
				PathPoints[Depth+1].setLocation( PathPoints[Depth].x + DeltaX[DirectionStack[Depth]], PathPoints[Depth].y + DeltaY[DirectionStack[Depth]] );
				if( !scenario.IsOnMap( PathPoints[Depth+1] ) || !GetTerrain( PathPoints[Depth+1] ).Allows( unit ) )
					continue;
					
				// Skip squares already on the current path
				if( Depth > 0 )
					for( DijkX = 0; DijkX < Depth; DijkX++ )
						if( PathPoints[DijkX].equals( PathPoints[Depth+1] ) )
							continue search;
							
				// Prune paths already longer than the shortest one reaching a node.
				if( Depth > ClosestDistance )
					continue;
					
				Depth++;
				DirectionStack[Depth] = -1;
				
				}
     		
        	}
        
        // -1 when no node is reachable either directly or within the search.
        return TargetNode;
        
		} 	// End of GetClosestNode
	
	private int TurnUnitToFace( Unit unit, Point facePos )
		{
			
		int TestIndex_x;
		int TurnsToGo;
		int HeadingIncrement;
		
		// facePos must be one of the eight neighbours of the unit; otherwise this search runs past
		// the end of DeltaX.
		for( TestIndex_x = 0; (unit.MapPos.x + DeltaX[TestIndex_x] != facePos.x ) || ( unit.MapPos.y + DeltaY[TestIndex_x] != facePos.y ); TestIndex_x++ )
			;
			
		// TurnsToGo is the clockwise distance from the wanted heading back to the current one,
		// modulo 8. For example, heading 1 facing index 6 gives 1-6+8 = 3, so three anticlockwise
		// steps (1, 0, 7, 6).
		TurnsToGo = unit.headding - TestIndex_x;
		TurnsToGo += 0x08;
		TurnsToGo &= 0x07;
			
		if( TurnsToGo == 0 )
			return 0;
			
		// Adding 7 modulo 8 turns one step anticlockwise and adding 1 turns one step clockwise. A
		// distance of 4 or more is covered faster clockwise.
		HeadingIncrement = (TurnsToGo < 4)?7:1;
			
		while( (unit.MapPos.x + DeltaX[unit.headding] != facePos.x ) || ( unit.MapPos.y + DeltaY[unit.headding]) != facePos.y )
			{
				
			// Returns 1 when out of points, 2 when an enemy comes into view, and 0 once facing the
			// square.
			if( unit.currentActionPoints == 0 )
				return 1;
			
			unit.headding += HeadingIncrement;
			unit.headding &= 0x07;
			unit.currentActionPoints--;

			unit.StoreLastValidPosition( this );
										
			unit.CalculateUnitPicture();
			
			if( unit.IsVisibleToEnemies() )
				{
				
				PaintMap( MapTL );
				repaint( 0x10, 0x10, 0x160, 0x160 );
				
				}
				
			PrintUnitDetails( unit );
			
			if( unit.VisibleEnemies > 0 )
				return 2;
			
			Wait( 50 );
			
			}
			
		return 0;
		
		} 	// End of TurnUnitToFace

	} 		// End of Class LaserSquad
