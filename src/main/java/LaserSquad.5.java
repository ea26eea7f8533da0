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
import java.awt.image.BufferedImage;
import java.util.Vector;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener {

	private LaserSquadSoundObject[] SoundObjects = null;

	private BufferedImage LSImage = null;
	private Graphics LSGraph;

	private Scenario scenario = null;
	public Point MapTL;

	private Vector ExplodeList = new Vector(10, 1);

	private StringBuffer sbDebugUserInputLog = new StringBuffer();
	private String sDebugInput = null;

	private Point FireCursor;

	private void DoExplosions(int team) throws LSException{
		int x, y, maxx, minx, maxy, miny;
		int force;
		int[][] Map = new int[11][11];
		Point OnScreen = new Point();

		if (ExplodeList.isEmpty()) {
			return;
		}

		removeAllUnits();
		if (scenario.Teams[team].IsHuman()) {
			addTeamUnits(team);
			addVisibleUnits(team);
		}

		// The list is checked again on every pass, so explosions appended while one is being
		// processed are handled in this same call.
		while (!ExplodeList.isEmpty()) {
			ExplodeData explodeData = (ExplodeData)ExplodeList.firstElement();
			ExplodeList.remove(0);

			CenterMap(explodeData.MapPos);
			PaintMap(MapTL);
			repaint();
			
			for (OnScreen.x = 0; OnScreen.x < 11; OnScreen.x++) {
				for (OnScreen.y = 0; OnScreen.y < 11; OnScreen.y++) {
					Map[OnScreen.x][OnScreen.y] = 0;
				}
			}

			minx = MAX(0, (explodeData.MapPos.x - 5));
			miny = MAX(0, (explodeData.MapPos.y - 5));
			maxx = MIN(scenario.MapWidth - 1, (explodeData.MapPos.x + 5));
			maxy = MIN(scenario.MapHeight - 1, (explodeData.MapPos.y + 5));

			for (y = miny; y <= maxy; y++) {
				// Rays run from the explosion to every border square of a box of at most 11 by 11;
				// a border square that is the explosion itself is skipped.
				if (minx != explodeData.MapPos.x || y != explodeData.MapPos.y) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, minx, y);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						// A square keeps the strongest force any ray brought to it, recorded
						// before that square's own terrain absorbs anything.
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						// Absorption follows the damaged-terrain chain until the force runs out or
						// the chain ends at 0 or 65535.
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						// Force also falls by one sixteenth of its starting value per unit of
						// distance; a force of 80 loses 5 per step.
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
				if (maxx != explodeData.MapPos.x || y != explodeData.MapPos.y) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, maxx, y);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
			}
			for (x = minx; x <= maxx; x++) {
				if (miny != explodeData.MapPos.y || x != explodeData.MapPos.x) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, x, miny);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
				if (maxy != explodeData.MapPos.y || x != explodeData.MapPos.x) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, x, maxy);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
			}
			// The centre square always takes the full force.
			Map[explodeData.MapPos.x - minx][explodeData.MapPos.y - miny] = explodeData.force;

			OneThingAtATime(2, null);

			DoExplosion(explodeData.MapPos, (explodeData.force >> 3) + 49, 26, true);

			// 65535 means nothing is restored under the explosion.
			if (explodeData.terrainUnder != 65535) {
				scenario.SetMapContents(explodeData.MapPos, explodeData.terrainUnder);
			}

			for (x = minx; x <= maxx; x++) {
				for (y = miny; y <= maxy; y++) {
					if (Map[x - minx][y - miny] != 0) {
						Item item;
						Terrain t;
						Unit u;
						Point p = new Point(x, y);
						DamageTerrain(p, Map[x - minx][y - miny]);
						t = GetTerrain(p);
						u = null;
						// AdjustUnitDamage's result is written back into Map, so each further unit
						// on this square, and the items after them, take the already reduced
						// force.
						while ((u = FindNextUnit(p.x, p.y, u, -2)) != null) {
							u.UnderneathUnit = t.picture;
							Map[p.x - minx][p.y - miny] = AdjustUnitDamage(u, Map[p.x - minx][p.y - miny], p);
							DamageUnit(u, Map[p.x - minx][p.y - miny], false);
						}
						Vector items = scenario.GetItemsAtPos(p);
						if (!items.isEmpty()) {
							for (int i = 0; i < items.size(); i++) {
								item = ((Item)items.elementAt(i));
								if (item.GetStrength() <= Map[p.x - minx][p.y - miny]) {
									scenario.SetMapContents(p, item.terrainUnder);
									// A destroyed item is removed unless its destroyed effects
									// return nonzero.
									if (scenario.ItemDestroyedEffects == null || CauseAndEffectProcessor(null, scenario.ItemDestroyedEffects, -1, item, null, 1) == 0) {
										scenario.RemoveItem(item);
									}
								} else {
									item.terrainUnder = t.picture;
								}
							}
						}
						// The largest remaining item is shown on the square and under any units
						// there.
						item = scenario.GetLargestItem(p);
						if (item != null) {
							scenario.SetMapContents(p, item.GetPicture());
							u = null;
							while ((u = FindNextUnit(p.x, p.y, u, -2)) != null) {
								u.UnderneathUnit = item.GetPicture();
							}
						}
					}
				}
			}

			removeAllUnits();
			if (scenario.Teams[team].IsHuman()) {
				addTeamUnits(team);
				addVisibleUnits(team);
			}

			PaintMap(MapTL);
			DisplayBorder(team);
			repaint();

			CheckForEndgame();
		}
	}

	private void CheckForMiss(Point p, Unit u, int CTH) {
		int x, y;
		int roll = RND(100);

		if (roll < CTH) {
			return;
		}

		// The miss grows with how far the roll passed CTH and with the distance in pixels. CTH 60,
		// roll 79 and distance 160 give (10 + 1) * 160 >> 3 = 220, which is then split by a random
		// divisor on each axis.
		int miss = (((roll - CTH + 1) >> 1) + 1) * GetDistance((u.MapPos.x << 5) + 16, (u.MapPos.y << 5) + 16, p.x, p.y);
		miss = miss >> 3;

		x = DIV(miss, RND(CTH + (CTH >> 1) + 85) + 20);
		// p is in map pixels, is moved in place and is clamped to the map's pixel extent.
		p.x += x * (RND(100) > 50 ? 1 : -1);
		p.x = MAX(p.x, 0);
		p.x = MIN(p.x, 32 * scenario.MapWidth);

		y = DIV(miss, RND(CTH + (CTH >> 1) + 85) + 20);
		p.y += y * (RND(100) > 50 ? 1 : -1);
		p.y = MAX(p.y, 0);
		p.y = MIN(p.y, 32 * scenario.MapHeight);
	}

	private boolean DoShotLine(Unit unit, Point p, Point MapPos, int range) {
		int lastX[];
		int lastY[];
		int lastP;
		int mx, my;
		int i;
		boolean gotHit = false;

		// These arrays form a ring of the last 88 trail pixels; -1 marks an unused slot.
		lastX = new int[88];
		lastY = new int[88];

		removeOneUnit(unit);
		PaintMapCombat(MapPos);
		LSGraph.setColor(Color.BLACK);
		// This is the screen pixel of the shooter's tile, including the 16-pixel border; a tile 3
		// columns into the view starts at 112.
		LSGraph.fillRect((((unit.MapPos.x - MapPos.x) << 1) + 1) << 4, (((unit.MapPos.y - MapPos.y) << 1) + 1) << 4, 32, 32);
		repaint(16, 16, 352, 352);
		Wait(0);

		// The shot starts at the centre of the shooter's tile in map pixels; tile (4, 7) gives
		// (144, 240).
		DynamicLine shot = new DynamicLine((unit.MapPos.x << 5) + 16, (unit.MapPos.y << 5) + 16, p.x, p.y, true);
		// my and mx hold the top and bottom pixel bounds of the view, and violet and black hold
		// the left and right bounds.
		my = MapPos.y << 5;
		mx = (MapPos.y + 11) << 5;
		int violet = MapPos.x << 5;
		int black = (MapPos.x + 11) << 5;
		for (i = 0; i < 88; i++) {
			lastX[i] = -1;
		}
		lastP = 0;

		SoundObjects[15].Play();
		
		Color colWhite = Color.white;
		Color colBlack = Color.black;

		while (shot.distanceTraveled < range) {
			boolean repaint = false;
			// A shot leaving the view scrolls it by a whole screen of 11 tiles. At the map edge
			// the shot stops without a hit.
			if (shot.X < violet) {
				if (MapPos.x == 0) {
					break;
				}
				MapPos.x = MAX(MapPos.x - 11, 0);
				repaint = true;
			}
			if (shot.X >= black) {
				if (MapPos.x == scenario.MapWidth - 11) {
					break;
				}
				MapPos.x = MIN(MapPos.x + 11, scenario.MapWidth - 11);
				repaint = true;
			}
			if (shot.Y < my) {
				if (MapPos.y == 0) {
					break;
				}
				MapPos.y = MAX(MapPos.y - 11, 0);
				repaint = true;
			}
			if (shot.Y >= mx) {
				if (MapPos.y == scenario.MapHeight - 11) {
					break;
				}
				MapPos.y = MIN(MapPos.y + 11, scenario.MapHeight - 11);
				repaint = true;
			}
			if (repaint) {
				my = MapPos.y << 5;
				mx = (MapPos.y + 11) << 5;
				violet = MapPos.x << 5;
				black = (MapPos.x + 11) << 5;
				PaintMapCombat(MapPos);
				repaint(16, 16, 352, 352);
				// The repaint wiped the old trail, so its slots are cleared rather than erased
				// later.
				for (i = 0; i < 88; i++) {
					lastX[i] = -1;
				}
				lastP = 0;
			}
			lastX[lastP] = shot.X - violet + 16;
			lastY[lastP] = shot.Y - my + 16;

			// The colour is read before the white trail pixel is drawn. Reading it afterwards
			// would always find white and report a hit.
			int rgb = LSImage.getRGB(lastX[lastP], lastY[lastP]);

			LSGraph.setColor(colWhite);
			LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
			repaint(lastX[lastP], lastY[lastP], 1, 1);
			
			if (++lastP == 88) {
				lastP = 0;
			}
			if (lastX[lastP] != -1) {
				LSGraph.setColor(colBlack);
				LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
				repaint(lastX[lastP], lastY[lastP], 1, 1);
			}
			Wait(1);

			// Any pixel that is not black counts as a hit. So PaintMapCombat must leave empty
			// ground black, and the shooter's own square is blacked out first so the shot cannot
			// hit its owner.
			if (rgb != Color.black.getRGB()) {
				gotHit = true;
				break;
			}
			shot.AdvanceDynamicLine();
		}

		// This goes round the ring once more to erase whatever trail remains.
		for (i = 0; i < 88; i++) {
			if (++lastP == 88) {
				lastP = 0;
			}
			if (lastX[lastP] != -1) {
				LSGraph.setColor(colBlack);
				LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
				repaint(lastX[lastP], lastY[lastP], 1, 1);
			}
			Wait(0);
		}

		SoundObjects[15].Stop();

		addOneUnit(unit);

		// p comes back as the tile where the shot stopped, and MapPos as the view it ended in.
		p.x = shot.X >> 5;
		p.y = shot.Y >> 5;

		return gotHit;
	}

	private void DoShot(Unit unit, Point p, int aps) throws LSException {
		CenterMap(unit.MapPos);
		Point MapPos = new Point(MapTL);

		// Both checks return before anything is spent. Once they pass, ammo and action points are
		// used even if the shot misses.
		if (aps > unit.currentActionPoints) {
			Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
			return;
		}
		if (unit.itemHeld.ammo == 0) {
			Error("/U/I/Q0E06NO AMMO//IN//WEAPON");
			return;
		}

		unit.itemHeld.ammo--;

		unit.currentActionPoints -= aps;
		if (DoShotLine(unit, p, MapPos, unit.itemHeld.GetMaxRange())) {
			// A nonzero result from the hit effects ends the shot here, skipping damage and the
			// endgame check.
			if (!(unit.itemHeld.GetHitEffects() == null) && CauseAndEffectProcessor(unit, unit.itemHeld.GetHitEffects(), unit.team, unit.itemHeld, p, 0) != 0) {
				return;
			}
			if (!unit.itemHeld.ExplodesOnImpact()) {
				PaintMap(MapPos);
				// MapTL points at the view where the shot ended for the impact animation and is
				// restored afterwards.
				Point savePos = new Point(MapTL);
				MapTL.setLocation(MapPos);
				DoExplosion(p, 16, 21, false);
				PaintMap(MapPos);
				repaint(16, 16, 352, 352);
				Wait(0);
				// Damage is half the weapon value plus a random part up to its full value, so 40
				// gives 20 + RND(40).
				int amount = (unit.itemHeld.GetDamageShoot() >> 1) + RND(unit.itemHeld.GetDamageShoot());
				if (scenario.IsUnit(p)) {
					// Map contents for a unit are offset by BaseUnitPic; subtracting it gives the
					// unit's index.
					amount = AdjustUnitDamage(scenario.Units[scenario.GetMapContents(p) - scenario.BaseUnitPic], amount, unit.MapPos);
					DamageUnit(scenario.Units[scenario.GetMapContents(p) - scenario.BaseUnitPic], amount, true);
					SoundObjects[3].PlayWait();
				} else {
					DamageTerrain(p, amount);
					DoExplosions(unit.team);
				}
				MapTL.setLocation(savePos);
			}
			if (unit.itemHeld.ExplodesOnImpact()) {
				ExplodeList.addElement(new ExplodeData(unit.itemHeld.GetDamageShoot(), p));
				DoExplosions(unit.team);
			}
			if (scenario.Teams[unit.team].IsHuman()) {
				addVisibleUnits(unit.team);
				PaintMap(MapPos);
				DisplayBorder(unit.team);
				repaint();
				Wait(0);
			} else {
				DisplayBorder(unit.team);
				repaint();
				Wait(0);
			}

			CheckForEndgame();
		}
	}

	private void DoCombatCursor(Point p, boolean pos) {
		int Pause = 1;
		// This is the starting cursor position in map pixels, without the 16-pixel border, so it
		// can be redrawn after the view scrolls.
		Point startPos = new Point(FireCursor.x - 16 + (p.x << 5), FireCursor.y - 16 + (p.y << 5));
		int key;
		for (;;) {
			OneThingAtATime(10, null);
			if (sDebugInput == null) {
				if (getTargetingKeyPressed() != 0) {
					try {
						Thread.currentThread();
						Thread.sleep(Pause);
					} catch (InterruptedException e) {}
					// With no key down, this waits until one is pressed and moves at once. A held
					// key then waits 500 ms, then 100 ms, shrinking by 5 to a floor of 15.
					if (Pause == 500) {
						Pause = 100;
					} else if (Pause > 15) {
						Pause -= 5;
					}
				} else {
					if (getTargetingKeyPressed() == 0) {
						while (getTargetingKeyPressed() == 0) {
							try {
								Thread.currentThread();
								Thread.sleep(1);
							} catch (InterruptedException e) {}
						}
						Pause = 500;
					}
				}
				key = getTargetingKeyPressed();
				if (key != 0) {
					sbDebugUserInputLog.append("E" + Integer.toString(key));
				}
			} else {
				// Replayed input must match the "E" entries recorded above, one per pass.
				CheckNextActionsLogEntry('E', "Expecting CombatCursor.");
				key = ExtractActionsLogInt();
				CheckForAsynchronusDebugUserInput();
			}
			OneThingAtATime(11, null);
			
			if (IsFire(key)) {
				break;
			}

			boolean needsUpdate = false;
			if (IsLeft(key)) {
				FireCursor.x -= 2;
				if (FireCursor.x < 32 && p.x > 0) {
					// Adding 34 undoes the 2-pixel step and moves the cursor 32 pixels as the view
					// scrolls one tile, so it stays on the same map pixel.
					FireCursor.x += 34;
					p.x--;
					needsUpdate = true;
				}
				// Every change to the cursor is even, so a step past the left edge lands exactly
				// on 14 and is pushed back to 16, the first pixel inside the border.
				if (FireCursor.x == 14) {
					FireCursor.x += 2;
				}
			}
			if (IsRight(key)) {
				FireCursor.x += 2;
				if (FireCursor.x > 352 && p.x < scenario.MapWidth - 11) {
					FireCursor.x -= 34;
					p.x++;
					needsUpdate = true;
				}
				if (FireCursor.x == 368) {
					FireCursor.x -= 2;
				}
			}
			if (IsUp(key)) {
				FireCursor.y -= 2;
				if (FireCursor.y < 32 && p.y > 0) {
					FireCursor.y += 34;
					p.y--;
					needsUpdate = true;
				}
				if (FireCursor.y == 14) {
					FireCursor.y += 2;
				}
			}
			if (IsDown(key)) {
				FireCursor.y += 2;
				if (FireCursor.y > 352 && p.y < scenario.MapHeight - 11) {
					FireCursor.y -= 34;
					p.y++;
					needsUpdate = true;
				}
				if (FireCursor.y == 368) {
					FireCursor.y -= 2;
				}
			}
			if (needsUpdate) {
				LSGraph.setColor(Color.BLACK);
				LSGraph.fillRect(16, 16, 352, 352);
				PaintMapCombat(p);
				// The full repaint wiped the start marker, so it is drawn again in XOR at its
				// shifted position.
				if (pos) {
					Graphics g = LSGraph.create(16, 16, 352, 352);
					g.setColor(Color.WHITE);
					g.setXORMode(Color.BLACK);
					g.drawLine(startPos.x - (p.x << 5), startPos.y - (p.y << 5) - 10, startPos.x - (p.x << 5), startPos.y - (p.y << 5) + 10);
					g.drawLine(startPos.x - (p.x << 5) - 10, startPos.y - (p.y << 5), startPos.x - (p.x << 5) + 10, startPos.y - (p.y << 5));
					g.setPaintMode();
				}
			}
		}
		// The cross is drawn in XOR, so drawing the same cross again removes it.
		LSGraph.setColor(Color.white);
		LSGraph.setXORMode(Color.black);
		LSGraph.drawLine(FireCursor.x, FireCursor.y - 10, FireCursor.x, FireCursor.y + 10);
		LSGraph.drawLine(FireCursor.x - 10, FireCursor.y, FireCursor.x + 10, FireCursor.y);
		LSGraph.setPaintMode();
	}
}
