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

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{
	private LaserSquadSoundObject[] SoundObjects = null;

	// graphical routines and values
	private int PrintX = 0, PrintY = 0;
	private Graphics LSGraph;

	//the scenario data
	private Scenario scenario = null;



	//cursor position within the map view, and map view top left point
	public Point MapView, MapTL;

	// arrays defining relative location of the 8 neighbouring tiles
	// starting top and going clockwise
	private static final int DeltaX[] = { 0, 1, 1, 1, 0,-1,-1,-1 };
	private static final int DeltaY[] = {-1,-1, 0, 1, 1, 1, 0,-1 };

	private void ComputerShootAtTerrain(Unit pUnit) throws LSException
	{
		int i, j;

		Point TargetPoint = new Point();
		if (pUnit.TerrainsWantToDestroy == null)
			return;

		// keep shooting until there is nothing left to shoot at or the unit cannot shoot
		while (true)
		{
			// look for a terrain with a known location on the same team and with LOS
			for (i = 0; i < pUnit.TerrainsWantToDestroy.length; i++)
			{
				TargetPoint = scenario.Teams[pUnit.team].TargetTerrainLocation[pUnit.TerrainsWantToDestroy[i]];
				if (TargetPoint != null && IsLineOfSight(pUnit.MapPos, TargetPoint) == true)
					break;
			}

			// i only reaches the array length when no target is both known and in line of sight.
			if (i == pUnit.TerrainsWantToDestroy.length) // no suitable targets
				return;

			// turn to face the neighbouring square nearest the target terrain

			int DirectionsBySize[] = OrderNeighboursByDistanceTo(pUnit.MapPos, TargetPoint);
			// -1 in the first slot means no neighbouring square could be ordered toward the
			// target.
			if (DirectionsBySize[0] == -1) // nowhere to point?
				return;
			Point FacingLocation = new Point(pUnit.MapPos);
			FacingLocation.translate(DeltaX[DirectionsBySize[0]], DeltaY[DirectionsBySize[0]]);

			// A non-zero result means turning used up the unit's action, so shooting waits for a
			// later turn.
			if (TurnUnitToFace(pUnit, FacingLocation) != 0) // unit has to spend its turn turning
				return;

			if (pUnit.itemHeld == null || pUnit.itemHeld.ammo == 0) // no usable weapon
				return;

			// have to do this to allow animation to work
			// blank out all the units
			removeAllUnits();
			// now add back in the team we are fighting
			addTeamUnits(0);
			//now add just the units that can be seen
			addVisibleUnits(0);
			//now add back in the current unit
			addOneUnit(pUnit);

			int AutoShotAcc = 0;
			int SnapShotAcc = 0;
			int AimedShotAcc = 0;
			int ACCAutoShotAP = 0;
			int ACCSnapAP = 0;
			int ACCAimAP = 0;
			int AccThrowLimit = 0;
			int AccThrowAP = 0;

			if (pUnit.itemHeld.CanShoot())
			{
				// base accuracy from the weapon skill and the weapon's difficulty
				int ACC = DIV(pUnit.weaponSkill, pUnit.itemHeld.GetRangedDifficulty());
				// Work out the accuracy of each shot type
				AutoShotAcc = MIN((ACC>>2)+pUnit.itemHeld.GetAccuracyAutoShot(), 100);
				SnapShotAcc = MIN((ACC>>1)+pUnit.itemHeld.GetAccuracySnap(), 100);
				AimedShotAcc = MIN(ACC+pUnit.itemHeld.GetAccuracyAim(), 100);

				// Work out the action points needed for each shot type
				if (pUnit.itemHeld.GetAPAutoShotDivisor() > 0)
					ACCAutoShotAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPAutoShotDivisor());
				if (pUnit.itemHeld.GetAPSnapDivisor() > 0)
					ACCSnapAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPSnapDivisor());
				if (pUnit.itemHeld.GetAPAimDivisor() > 0)
					ACCAimAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPAimDivisor());
			}

			if (pUnit.canDrop() == true)
			{
				// Work out the accuracy of the throw
				AccThrowLimit = pUnit.agility;
				// Work out the action points needed to throw
				AccThrowAP = DIV(pUnit.burdonAdjustedActionPoints,5);
			}
			// draw the screen of accuracies

			printText("/K/U/P0418/Q0C0CAPS//AMM///T/P0918ACC  AP/P0D18ACC  AP/P1118ACC  AP/P1518ACC  AP/Q0E0E/P091B>/P0D1B>/P111B>/P151B>/P0818/Q0D0DAUTOSHOT////////SNAPSHOT////////AIM SHOT////////THROW///P041B/U>//>/T/P091F>/P0D1F>/P111F>/P151F>/U/Q060E");

			// A primable item whose ammo is 0xFFFF shows NP rather than a round count.
			printText(new StringBuffer("/Q0E06/I").append(pUnit.itemHeld.GetName()).append("/Q0E0E/P041C").append(Integer.toString(pUnit.currentActionPoints)).append("/P061C").append((pUnit.itemHeld.IsPrimable()==true && pUnit.itemHeld.ammo == 0xFFFF) ? "/Q0A0BNP" : Integer.toString(pUnit.itemHeld.ammo)).toString());

			// A zero accuracy bonus for a shot type marks that shot as unavailable on this weapon.
			printText((pUnit.itemHeld.GetAccuracyAutoShot() == 0) ? "/P0A18/Q0A0AN.A./Q0E0E" : new StringBuffer("/P0A18").append(Integer.toString(AutoShotAcc)).append("%/P0A1D").append(Integer.toString(ACCAutoShotAP)).toString());
			printText((pUnit.itemHeld.GetAccuracySnap() == 0) ? "/P0E18/Q0A0AN.A./Q0E0E" : new StringBuffer("/P0E18").append(Integer.toString(SnapShotAcc)).append("%/P0E1D").append(Integer.toString(ACCSnapAP)).toString());
			printText((pUnit.itemHeld.GetAccuracyAim() == 0) ? "/P1218/Q0A0AN.A./Q0E0E" : new StringBuffer("/P1218").append(Integer.toString(AimedShotAcc)).append("%/P121D").append(Integer.toString(ACCAimAP)).toString());
			printText((AccThrowLimit == 0) ? "/P1618/Q0A0AN.A./Q0E0E" : new StringBuffer("/P1618").append(Integer.toString(AccThrowLimit)).append("%/P161D").append(Integer.toString(AccThrowAP)).toString());
			// update the current unit screen display area
			repaint(384,0,128,384);
			Wait(0);

			// The computer only ever fires a snap shot, so the turn ends once the snap cost
			// exceeds the remaining points.
			if (ACCSnapAP > pUnit.currentActionPoints) // cannot fire weapon
				return;

			// shoot at target square
			TargetPoint.x <<= 5;
			TargetPoint.x += 16;
			TargetPoint.y <<= 5;
			TargetPoint.y += 16;
			CheckForMiss(TargetPoint, pUnit, SnapShotAcc);
			DoShot(pUnit, TargetPoint, ACCSnapAP);
			if (pUnit.IsDead() == true)
				return;

			// scroll back to showing the current unit
			CenterMap(pUnit.MapPos);
			PaintMap(MapTL);
			repaint(16, 16, 352, 352);
			Wait(0);

			// check for terrain death
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainLocation.length; i++)
			{
				// A target counts as destroyed once its tile's picture differs from the value
				// recorded for it. Nulling the location stops it from being picked again.
				if (scenario.Teams[pUnit.team].TargetTerrainLocation[i] != null)
					if (GetTerrain(scenario.Teams[pUnit.team].TargetTerrainLocation[i]).picture != scenario.Teams[pUnit.team].TargetTerrainGenericValue[i])
						scenario.Teams[pUnit.team].TargetTerrainLocation[i] = null;
			}

			// work out if any nearest nodes no longer give access to any of our target terrain
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainLocation.length; i++)
			{
				// A destroyed terrain's closest node is only cleared when no surviving target
				// shares it. Otherwise the node still leads to something worth shooting.
				if (scenario.Teams[pUnit.team].TargetTerrainLocation[i] == null)
					if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] != -1)
					{
						// look for another one with the same closet node id
						for (j = 0; j < scenario.Teams[pUnit.team].TargetTerrainLocation.length; j++)
						{
							if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == scenario.Teams[pUnit.team].TargetTerrainClosestNode[j] && scenario.Teams[pUnit.team].TargetTerrainLocation[j] != null)
								break;
						}
						// if there isn't one, close the nearest node association for all the other terrain with that closest node
						if (j == scenario.Teams[pUnit.team].TargetTerrainLocation.length)
						{
							// No surviving target uses this node, so every other entry pointing at
							// it is cleared as well.
							for (int iloop = 0; iloop < scenario.Teams[pUnit.team].TargetTerrainLocation.length; iloop++)
								if (iloop != i && scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == scenario.Teams[pUnit.team].TargetTerrainClosestNode[iloop])
									scenario.Teams[pUnit.team].TargetTerrainClosestNode[iloop] = -1;
							scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] = -1;
						}
					}
			}

			// check the unit's patrol waypoint still leads to some target terrain
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainClosestNode.length; i++)
				if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == pUnit.PatrolRouteWayPoints[0])
					break;
			if (i == scenario.Teams[pUnit.team].TargetTerrainClosestNode.length) // no nearby terrain to shoot at
			{
				pUnit.PatrolRouteWayPoints[0] = -1;
				return;
			}
			else
			{
				// Loops back to look for another visible target while the unit can still act.
				PrintUnitDetails(pUnit);
			}
		}
	}



	private void DoComputerTurn(int pTeamID) throws LSException
	{
		cls();
		DisplayBorder(pTeamID);
		repaint();

		// loop through all units
		for (int UnitID = 0; UnitID < scenario.Units.length; UnitID++)
		{
			Unit pUnit = scenario.Units[UnitID];
			if (pUnit == null || pUnit.IsInPlay() == false || pUnit.team != pTeamID) // unit not on our team
				continue;

			if (scenario.SelectUnitEffects != null) // try and use it
				if (CauseAndEffectProcessor(pUnit, scenario.SelectUnitEffects, pTeamID, pUnit.itemHeld, pUnit.MapPos, 0) != 0)
					continue;

			DisplayHiddenMovementScreen(pUnit);

			pUnit.MaxThreat = null; //forget any previously remembered enemy vantage point
			addAllUnits();

			// Every unit in play is refreshed, not only this team's units, since enemies can react
			// to this unit's moves.
			for (int UnitID2 = 0; UnitID2 < scenario.Units.length; UnitID2++) // set our opportunity fire values
				if (scenario.Units[UnitID2] != null && scenario.Units[UnitID2].IsInPlay() == true)
					scenario.Units[UnitID2].SetCanOpportunityFire();

			if (pUnit.itemHeld != null && pUnit.itemHeld.CanShoot() == true && pUnit.itemHeld.ammo == 0) // needs reloading
			{
				// Auto-reloading units get 50 rounds at no cost. Other units reload only when they
				// carry matching ammo.
				if (scenario.Units[UnitID].AutoReloadsWeapon() == true) // recharging computer!
					pUnit.itemHeld.ammo = 50;
				if (scenario.Units[UnitID].AutoReloadsWeapon() == false && pUnit.GetFirstItem(pUnit.itemHeld.GetAmmoType()) != null)
					LoadItem(pUnit);
			}

			PrintUnitDetails(pUnit);

			// 1 seeks threats, 2 fights, 3 patrols and 4 closes for hand to hand. Each handler
			// returns the next state, and 0 stops the loop below.
			int NextCate = 1;
			if (pUnit.HeadsForNearestVisibleEnemy() == true)
			{
				if (pUnit.VisibleEnemies > 0)
					NextCate = 4;
				else
					NextCate = 3;
			}

			/*
			if we can attack any terrain features which we know can be attacked
			*/
			if (NextCate == 1 && pUnit.HeadsForTargetTerrain() == true)
			{
				ComputerShootAtTerrain(pUnit);
				// The slot is checked as well as IsDead, because the unit may have been removed
				// from the scenario while shooting.
				if (scenario.Units[UnitID] == null || pUnit.IsDead() == true) // death
					continue;

				//go off and patrol
				while (pUnit.PatrolRouteWayPoints[0] == -1)
				{
					int NearestNode = scenario.Teams[pUnit.team].TargetTerrainClosestNode[pUnit.TerrainsWantToDestroy[RND(pUnit.TerrainsWantToDestroy.length - 1)]];
					pUnit.PatrolRouteWayPoints[0] = NearestNode;
					NextCate = 3;
				}
			}



			/*
			if not heading for hand to hand combat and enemies are visible,
			take a safe shot
			*/
			if (NextCate != 4 && pUnit.VisibleEnemies > 0)
			{
				DoSafeComputerUnitShot(pUnit);

				if (pUnit.HeadsForTargetTerrain() == true)
					continue; // units heading for target terrain end their turn here
			}

			if (pUnit.currentActionPoints < 1) // do not go any further
				continue;

			//enemies in sight, go into combat
			if (NextCate == 1 && pUnit.VisibleEnemies > 0)
				NextCate = 2;
			//patrolling units patrol instead of seeking threats
			if (NextCate == 1 && pUnit.PatrolsRatherThanHeadsTowardsThreats() == true)
				NextCate = 3;

			/*
			keep running the behaviour each step returns until one returns 0
			*/
			while (NextCate != 0)
			{
				switch (NextCate)
				{
					case 1: NextCate = ComputerUnitSeekThreat(pUnit); break;
					case 2: NextCate = ComputerUnitCombat(pUnit); break;
					case 3: NextCate = ComputerUnitPatrol(pUnit); break;
					case 4: NextCate = MoveToHandToHandEnemy(pUnit); break;
					default: NextCate = 0; break;
				}
			}
			// Only a surviving unit that is still present is moved back to its last valid
			// position.
			if (scenario.Units[UnitID] != null && pUnit.IsDead() == false)
				pUnit.RestoreLastValidPosition(this);
		}
	}


	private void DoHumanTurn(int pTeamID) throws LSException
	{
		boolean MapMoved = false;

		cls();

		printText("/U/Q0C0C/P0605PLAYER/P0905TURN/P090ETURNS LEFT/Q0D0D/P060B>/P0909>/P0918>/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD/Q0F07/P060C");
		printText(new StringBuffer().append(scenario.Teams[pTeamID].name).append("/P090A").append(Integer.toString(scenario.CurrentTurn)).append("/P0919").append(Integer.toString(scenario.MaxTurns - scenario.CurrentTurn)).toString());
		printText("/U/Q0C0C/P0D05VICTORY POINTS/Q0D0D>/Q0C0C/P1009/Q0D0D>/Q0C0C/P1209/Q0D0D>/Q0C0C/T/Q0B0B/P1705PRESS FIRE TO CONTINUE/U/Q0E0E");
		// insert the victory points
		for (int i=0; i<scenario.Teams.length; i++)
		{
			PrintX = 5;
			// Each team takes two rows, so team i is printed at row 16 + 2i.
			PrintY = 16+i+i;
			printInt(scenario.Teams[i].VictoryPoints);
			PrintX = 10;
			PrintY = 16+i+i;
			printText(scenario.Teams[i].name);
		}
		repaint();

		while(GetKey() != 0x04); // wait for fire
		SoundObjects[0].PlayWait();

		PrintGameScreen(pTeamID);

		// do the key loop
		while (true)
		{
			setColour(6,14);
			LSGraph.setColor(Color.black);
			// Blanks the info panels so shorter names do not leave old text behind.
			LSGraph.fillRect(384,64,128,64);
			LSGraph.fillRect(384,144,128,64);
			LSGraph.fillRect(384,224,128,64);
			LSGraph.fillRect(384,320,128,64);
			printText("/U");

			//find what is under the cursor
			int MapContents = scenario.GetMapContents(MapTL.x + MapView.x, MapView.y + MapTL.y);

			//display info on unit and equipment
			if (scenario.IsUnit(MapContents))
			{
				// A unit's map value minus BaseUnitPic is its index in Units.
				Unit pUnit = scenario.Units[MapContents - scenario.BaseUnitPic];
				printText(new StringBuffer("/P0E18").append(pUnit.name).toString());
				if (pUnit.itemHeld != null)
				printText(new StringBuffer("/P1418").append(pUnit.itemHeld.GetName()).toString());
				// Looks at what the unit stands on, so an item beneath it is still reported.
				MapContents = pUnit.UnderneathUnit;
			}
			// show any item lying there
			if (scenario.IsItem(MapContents))
			{
				printText(new StringBuffer("/P0918").append(scenario.genericItems[MapContents - scenario.BaseItemPic].name).toString());
			}

			Terrain pTerrain = GetTerrain(MapTL.x + MapView.x, MapView.y + MapTL.y);
			printText(new StringBuffer("/P0418").append(pTerrain.name).toString());
			// update the current unit screen display area
			repaint(384,64,128,320);

			OneThingAtATime(7, new Integer(scenario.GetMapContents(MapView.x + MapTL.x,MapTL.y + MapView.y)));

			int CurrentKey = WaitForNewKeyPress();

			OneThingAtATime(8, null);

			// fire was pressed - select, options or info
			if (IsFire(CurrentKey))
			{
				printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418");
				int MenuValues[] = new int[7];
				int MenuCount = 0;
				Unit pUnit= null;

				MapContents = scenario.GetMapContents(MapView.x + MapTL.x, MapView.y + MapTL.y);
				if (scenario.IsUnit(MapContents) == true)
				{
					pUnit = scenario.Units[MapContents - scenario.BaseUnitPic];
					if (pUnit.isOnTeam(pTeamID) && pUnit.currentActionPoints > 0) // select option
					{
						printText("/Q0E0ESELECT//");
						// Entries start at index 1 because index 0 holds the count. The upper
						// bytes match the colour code printed for the option, and the low byte
						// matches the case handled below. Seven slots fit the count plus at most
						// six options.
						MenuValues[MenuCount+1] = 0x0E0E00;
						MenuCount++;
					}
					printText("/Q0D0DINFO//");
					MenuValues[MenuCount+1] = 0x0D0D01;
					MenuCount++;
				}

				printText("/Q0C0CNEXTUNIT///Q0B0BSCANNER///Q0A0AEND TURN///Q0F0FCANCEL");
				MenuValues[MenuCount+1] = 0x0C0C02;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0B0B03;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0A0A04;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0F0F05;
				MenuCount++;

				MenuValues[0] = MenuCount; // first value is number of options

				repaint();

				// run the menu until an option is selected
				printText("/P0218");
				switch(RunMenu(MenuValues))
				{
					case 0: // unit select
						// pUnit is only non-null here because SELECT is offered only when the
						// cursor is on a unit.
						if (scenario.SelectUnitEffects == null || CauseAndEffectProcessor(pUnit, scenario.SelectUnitEffects, pTeamID, pUnit.itemHeld, pUnit.MapPos, 0) == 0) // do a unit turn
							DoUnitTurn(pUnit);
						break;

					case 1: PrintUnitInfo(pUnit); break;
					case 2: // next unit
						// Find the next unit on the same team.
						Unit pUnit2 = FindNextUnit(-2, -2, pUnit, pTeamID);
						// if went round all units, then try first
						if (pUnit2 == null)
							pUnit2 = FindFirstUnit(pTeamID);
						// if one was found, go to the map position
						if (pUnit2 != null) // scroll map to the map position
						{
							ScrollTo(pUnit2.MapPos);

							CenterMap(pUnit2.MapPos);
						}
						break;
					case 3: DoScanner(); break; // scanner
					case 4: // end turn
						printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418/Q0F0FCANCEL///Q0A0AEND TURN");
						int MenuValues1[] = new int[3];
						MenuValues1[0] = 2;
						MenuValues1[1] = 0x0F0F00;
						MenuValues1[2] = 0x0A0A01;
						repaint();
						printText("/P0218");
						// Only choosing END TURN leaves the key loop; CANCEL returns to the map.
						if (RunMenu(MenuValues1) == 1)
							return;
						break;
				}
				PrintGameScreen(pTeamID);
			}

			// break out the current key and work out what to do

			if (IsLeft(CurrentKey)) // left
			{
				MapView.x--; //shift view left
				// The view is 11 by 11 tiles (0 to 10). Moving past an edge scrolls the map
				// instead, and MapTL stays between 0 and the map size minus 11.
				if (MapView.x == -1) // shift map
				{
					MapView.x = 0;
					if (MapTL.x > 0)
					{
						MapTL.x--;
						MapMoved = true;
					}
				}
			}
			if (IsRight(CurrentKey)) // right
			{
				MapView.x++; //shift view right
				if (MapView.x == 11)
				{
					MapView.x--;
					if (MapTL.x < (scenario.MapWidth - 11))
					{
						MapTL.x++;
						MapMoved = true;
					}
				}
			}
			if (IsUp(CurrentKey)) // up
			{
				MapView.y--; //shift view up
				if (MapView.y == -1) // shift map
				{
					MapView.y = 0;
					if (MapTL.y > 0)
					{
						MapTL.y--;
						MapMoved = true;
					}
				}
			}
			if (IsDown(CurrentKey)) // down
			{
				MapView.y++; //shift view down
				if (MapView.y == 11)
				{
					MapView.y--;
					if (MapTL.y < (scenario.MapHeight - 11))
					{
						MapTL.y++;
						MapMoved = true;
					}
				}
			}

			if (MapMoved == true)
			{
				PaintMap(MapTL);
				// redraw the map area
				repaint(16,16,352,352);
			}
		}
	}

}
