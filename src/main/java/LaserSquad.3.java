import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener {
	private LaserSquadSoundObject[] SoundObjects = null;
	private int PrintX = 0;
	private int PrintY = 0;
	private Graphics LSGraph;

	private Scenario scenario = null;

	public Point MapView;
	public Point MapTL;
	private int[] Keys = {79, 80, 81, 65, 32};


	private static final String[] DirectionStrings = {"/P051D/68", "/P051E/69", "/P061E/6A", "/P071E/6B", "/P071D/6C", "/P071C/6D", "/P061C/6E", "/P051C/6F"};
	private static final int[] colourData = {0, 0xc0, 0xc00000, 0xc00000 + 0xc0, 0xc000, 0xc000 + 0xc0, 0xc0c000, 0xc0c000 + 0xc0, 0, 0xff, 0xff0000, 0xff0000 + 0xff, 0xff00, 0xff00 + 0xff, 0xffff00, 0xffff00 + 0xff};
	private PopupMenu popup;

	private void EquipTeamsAndDeploy() {
		int i, j, deployUnit = 0;
		int[] UnitsToEquip;
		Vector animatedTiles = new Vector();
		for (i = 0; i < scenario.Teams.length; i++) {
			if (scenario.Teams[i].IsComputer() || scenario.GetNumberOfUnitsOnTeam(i) == 0) continue;
			j = 0;
			for (int k = 0; k < scenario.Units.length; k++)
				if (scenario.Units[k] != null && scenario.Units[k].team == i && scenario.Units[k].canBeEquipped()) j++;
			if (j != 0) {
				int l = 0;
				UnitsToEquip = new int[j];
				int i1;
				for (j = 0; j < scenario.Units.length; j++) {
					if (scenario.Units[j] != null && scenario.Units[j].team == i && scenario.Units[j].canBeEquipped()) {
						UnitsToEquip[l++] = j;
// install reasonable defaults for all the unit stuff
						scenario.Units[j].armour[3] = 0;
						scenario.Units[j].armour[0] = 0;
						scenario.Units[j].maxSizeCarried = scenario.ArmourData[0][5];
						scenario.Units[j].weightCarried = 0;
						scenario.Units[j].sizeCarried = 0;
						scenario.Units[j].itemHeld = null;
						for (i1 = 0; i1 < scenario.Items.length; i1++) {
							// Items owned by this unit index are dropped so equipping starts from
							// an empty inventory.
							if (scenario.Items[i1] != null && scenario.Items[i1].owner == j) scenario.Items[i1] = null;
						}
					}
				}
				i1 = 0;
				int j1;
				// Armour and equip screens repeat while EquipUnits returns 0. The two menu items
				// are appended last so the removals at 73 and 74 take exactly them.
				while (i1 == 0) {
					ArmourUnits(i, UnitsToEquip);
					MenuItem separatorItem = new MenuItem("-");
					popup.add(separatorItem);
					MenuItem backItem = new MenuItem("Back to Armour");
					backItem.addActionListener(this);
					popup.add(backItem);
					i1 = EquipUnits(i, UnitsToEquip);
					SetBackToArmour(false);
					j1 = popup.getItemCount();
					// The higher index is removed first so the lower index still names the
					// separator.
					popup.remove(j1 - 1);
					popup.remove(j1 - 2);
				}
				for (j1 = 0; j1 < UnitsToEquip.length; j1++) {
					Unit unit = scenario.Units[UnitsToEquip[j1]];
					// Until this point armour[3] holds the chosen ArmourData row, reset to 0 at
					// 50; it is then overwritten with that row's stats, so this conversion must
					// run once per unit.
					l = unit.armour[3]; 
					unit.armour[0] = scenario.ArmourData[l][0];
					unit.armour[3] = scenario.ArmourData[l][1];
					unit.armour[1] = scenario.ArmourData[l][2];
					unit.armour[2] = scenario.ArmourData[l][3];
					unit.armourWeight = scenario.ArmourData[l][4];
				}
			}
			Unit unit = null;
			for (deployUnit = 0; deployUnit < scenario.Units.length; deployUnit++) {
				if (scenario.Units[deployUnit] != null && scenario.Units[deployUnit].team == i && scenario.Units[deployUnit].IsManuallyDeployable()) {
					unit = scenario.Units[deployUnit];
					unit.startRound = -1;
					unit.SetIsInPlay(true);
					break;
				}
			}
			// The break above leaves deployUnit on the chosen unit; stepping past it makes the
			// search at 141 resume with the next unit.
			deployUnit++;
			// Reaching here means this team has no manually deployable unit, and the method
			// returns outright, so no later team is visited.
			if (unit == null) return;
			cls();
			printText("/U/Q060E/IPLAYER///Q040CDEPLOY/Q0D0D>/Q0C0C/P0918OBJECT/Q0D0D>/Q0C0C/P1518/T/Q0B43//FIRE TO//DEPLOY");
			printText("/U/Q0F0F/P001F" + Integer.toString(i + 1) + "/P0418/Q060E" + unit.name);
			Vector UIL = scenario.GetUnitItemList(unit);
			if (UIL.size() > 0) {
				// Pictures go two per row at columns 25 and 29, rows 11, 13 and so on; item 3
				// lands at 29,13.
				for (j = 0; j < UIL.size(); j++) printPic(((Item) UIL.elementAt(j)).GetPicture(), j % 2 * 4 + 25, (j >> 1 << 1) + 11);
			}
			DisplayBorder(i);
			MapTL = scenario.Teams[i].MapTL;
			MapView = scenario.Teams[i].MapView;
			// Centres an 11x11 window on the map with the cursor in its middle cell, e.g. MapWidth
			// 40 gives MapTL.x 15 and cursor column 20.
			MapTL.setLocation((scenario.MapWidth >> 1) - 5, (scenario.MapHeight >> 1) - 5);
			MapView.setLocation(5, 5);
			animatedTiles.clear();
			for (j = 0; j < 11; j++) {
				for (int k = 0, l1 = (j + MapTL.y) * scenario.MapWidth + MapTL.x; k < 11; k++, l1++) {
					int i2 = scenario.GetMapContents(l1);
					// Each tile covers 2x2 text cells offset by 1 for the border; the tile at k=3
					// starts at cell 7, or pixel 112 at 16 pixels per cell.
					printPic(scenario.CanDeploy(l1, i) ? scenario.BaseDeployPic + i : scenario.GetMapContents(l1), k + k + 1, j + j + 1);
					if (scenario.IsTerrain(i2) && scenario.Terrains[i2].AnimationDetails != null && !scenario.CanDeploy(l1, i)) {
						// The entry is 4, AnimationDetails[1], the cell x and y, then the whole
						// AnimationDetails array. Deploy squares are not animated.
						int ai[] = new int[scenario.Terrains[i2].AnimationDetails.length + 4];
						ai[0] = 4;
						ai[1] = scenario.Terrains[i2].AnimationDetails[1];
						ai[2] = k + k + 1;
						ai[3] = j + j + 1;
						System.arraycopy(scenario.Terrains[i2].AnimationDetails, 0, ai, 4, scenario.Terrains[i2].AnimationDetails.length);
						animatedTiles.addElement(ai);
					}
				}
			}
			if (!animatedTiles.isEmpty()) OneThingAtATime(1, animatedTiles);
			j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
			repaint();
			boolean flag3 = false;
			// This loop only ends through the break at 151, after the team's last deployable unit
			// is placed.
			do {
				OneThingAtATime(7, new Integer(scenario.CanDeploy(j, i) ? scenario.BaseDeployPic + i : scenario.GetMapContents(j)));
				int k1 = WaitForNewKeyPress();
				OneThingAtATime(8, null);
				j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
				if (IsFire(k1)) {
					// continue goes straight to the key wait, leaving the unit in place.
					if (!scenario.CanDeploy(j, i) || !GetTerrain(MapView.x + MapTL.x, MapView.y + MapTL.y).Allows(unit)) continue;
					printPic(unit.picture, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
					repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32, 32);
					unit.MoveUnit(MapView.x + MapTL.x, MapView.y + MapTL.y);
					SoundObjects[6].PlayWait();
					unit = null;
					while (deployUnit < scenario.Units.length && unit == null) {
						if (scenario.Units[deployUnit] != null && scenario.Units[deployUnit].team == i && scenario.Units[deployUnit].IsManuallyDeployable()) {
							unit = scenario.Units[deployUnit];
							unit.startRound = -1;
							unit.SetIsInPlay(true);
						}
						deployUnit++;
					}
					if (unit == null) {
						removeAllUnits();
						break;
					}
					LSGraph.setColor(Color.black);
					// Clears the name and item panels before the next unit is shown.
					LSGraph.fillRect(384, 64, 128, 64);
					LSGraph.fillRect(400, 176, 96, 160);
					printText("/U/P0418/Q060E" + unit.name);
					UIL = scenario.GetUnitItemList(unit);
					if (UIL.size() > 0) {
						for (j = 0; j < UIL.size(); j++) printPic(((Item) UIL.elementAt(j)).GetPicture(), j % 2 * 4 + 25, (j >> 1 << 1) + 11);
					}
					repaint(384, 64, 128, 320);
				}
				if (IsLeft(k1)) {
					// The cursor stays within 0..10. At an edge the window scrolls one tile if the
					// map allows, and flag3 asks for a full redraw.
					if (--MapView.x == -1) {
						MapView.x = 0;
						if (MapTL.x > 0) {
							MapTL.x--;
							flag3 = true;
						}
					}
				}
				if (IsRight(k1)) {
					if (++MapView.x == 11) {
						MapView.x--;
						if (MapTL.x < scenario.MapWidth - 11) {
							MapTL.x++;
							flag3 = true;
						}
					}
				}
				if (IsUp(k1)) {
					if (--MapView.y == -1) {
						MapView.y = 0;
						if (MapTL.y > 0) {
							MapTL.y--;
							flag3 = true;
						}
					}
				}
				if (IsDown(k1)) {
					if (++MapView.y == 11) {
						MapView.y--;
						if (MapTL.y < scenario.MapHeight - 11) {
							MapTL.y++;
							flag3 = true;
						}
					}
				}
				if (flag3) {
					animatedTiles.clear();
					for (j = 0; j < 11; j++) {
						for (int l = 0, i2 = (j + MapTL.y) * scenario.MapWidth + MapTL.x; l < 11; l++, i2++) {
							int j2 = scenario.GetMapContents(i2);
							printPic(scenario.CanDeploy(i2, i) ? scenario.BaseDeployPic + i : scenario.GetMapContents(i2), l + l + 1, j + j + 1);
							if (scenario.IsTerrain(j2) && scenario.Terrains[j2].AnimationDetails != null && !scenario.CanDeploy(i2, i)) {
								int ai1[] = new int[scenario.Terrains[j2].AnimationDetails.length + 4];
								ai1[0] = 4;
								ai1[1] = scenario.Terrains[j2].AnimationDetails[1];
								ai1[2] = l + l + 1;
								ai1[3] = j + j + 1;
								System.arraycopy(scenario.Terrains[j2].AnimationDetails, 0, ai1, 4, scenario.Terrains[j2].AnimationDetails.length);
								animatedTiles.addElement(ai1);
							}
						}
					}
					if (!animatedTiles.isEmpty()) OneThingAtATime(1, animatedTiles);
					repaint(16, 16, 352, 352);
					flag3 = false;
				}
				// j also serves as a loop counter in the item and redraw loops above, so the
				// cursor's map index is rebuilt here.
				j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
			} while (true);
		}
	}

	private void Options() throws LSException {
		cls();
		printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
		printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
		repaint();
		while (true) {
			int i = WaitForKey();
			if (i == Keys[4]) {
				SoundObjects[0].PlayWait();
				return;
			}
			if (i == 49) {
				SelectControlOptions();
				cls();
				printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
				printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
				repaint();
			}
			if (i == 50) {
				removeAllUnits();
				SavedGame();
				cls();
				printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
				printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
				repaint();
			}
			// Option 3 ends the game by unwinding to the caller through the exception.
			if (i == 51) throw new LSException("END OF GAME");
		}
	}

	private void PrintGameScreen(int i) {
		cls();
		DisplayBorder(i);
		PaintMap(MapTL);
		printText("/T/Q0E0E/P001A/60/61/64/65///62/63/66/67/P0318/Q0C0CMAP/P0818OBJECT/P0D18UNIT/P1218OBJECT//IN USE/Q0D0D/P031B>/P081E>/P0D1C>/P131E>");
		repaint();
	}

	private void ScrollTo(Point point) {
		int i = MapTL.x;
		int j = MapTL.y;
		CenterMap(point);
		// The old top-left is kept before CenterMap moves it, so the view slides step by step, 30
		// ms per step.
		DynamicLine dynamicline = new DynamicLine(i, j, MapTL.x, MapTL.y);
		while (!dynamicline.ReachedDestination()) {
			dynamicline.AdvanceDynamicLine();
			PaintMap(new Point(dynamicline.X, dynamicline.Y));
			repaint(16, 16, 352, 352);
			Wait(30);
		}
	}

	private static final String[] MorraleStrings = {"/QAEAEPANICKED", "SCARED", "AFRAID", "POOR", "OK", "GOOD", "GREAT", "SUPERB"};
	private static final String[] StaminaStrings = {"/Q9D9DFEEBLE", "WEAK", "TIRING", "POOR", "OK", "GOOD", "GREAT", "SUPERB"};

	private void PrintUnitDetails(Unit unit) {
		addVisibleUnits(unit.team); 
		printText("/K/I/Q0E06/U" + unit.name + "/Q0C0C/P0418AP/T/P051AS/P0918MORALE////STAMINA////WOUN//BURD//OBJECT/P1218TERRAIN//////PROT/Q0D0D/P091E>/P0B1F>/P0D1C>/P0E1C>/P0F1E>/P121F>/P151C>");
		printText("/Q0E0E/P0D1D" + Integer.toString(DIV(unit.currentConstitution - unit.maxConstitution, unit.toughness)) + "/P0E1D");
		// Morale and stamina fall into eight bands of 32; morale 100 gives index 3, "POOR". Only
		// the low 8 bits count.
		printText(Integer.toString(unit.burdon) + "/P0A18" + MorraleStrings[unit.currentMorrale >> 5 & 7] + "/P0C18/Q0E0E" + StaminaStrings[unit.currentStamina >> 5 & 7] + "/P0818/Q0505/T");
		printInt(unit.burdonAdjustedActionPoints >> 1);
		printText("/Q0A0A/P041B/70/71/73/5C/5D///72   /5F///5E /5B /74///78   /75///7A/7B/79/76/77/Q0E0E" + DirectionStrings[unit.headding]);
		printText("/U/P0618/Q0E0E" + Integer.toString(unit.currentActionPoints) + "/T");
		if (unit.itemHeld != null) printText("/P1018" + unit.itemHeld.GetName());
		printText("/P1318" + GetTerrain(unit.MapPos).name + "/P151D");
		printInt(GetTerrain(unit.MapPos).protection);
		int l = GetVisibleUnits(unit).size();
		repaint(384, 0, 128, 384);
		Wait(0);
		if (l > 0) {
			printText("/U/QEAEA/P1618" + Integer.toString(l) + "  /P161A<ENEMY");
			// Flashing and the alarm sound happen only when the visible enemy count has risen
			// since the last call; the count is stored at 313.
			if (l > unit.VisibleEnemies) {
				LSGraph.setColor(new Color(colourData[14]));
				// In XOR mode each second fill restores the panel, so seven flashes leave it
				// unchanged.
				LSGraph.setXORMode(new Color(colourData[10]));
				// Half the sound length per wait makes one flash last about one play of the sound.
				int i1 = (int) (SoundObjects[7].GetSoundLength() / 2L);
				SoundObjects[7].Loop();
				for (int j1 = 0; j1 < 7; j1++) {
					LSGraph.fillRect(384, 352, 128, 32);
					repaint(384, 352, 128, 32);
					Wait(i1);
					LSGraph.fillRect(384, 352, 128, 32);
					repaint(384, 352, 128, 32);	
					Wait(i1);
				}
				SoundObjects[7].Stop();
				LSGraph.setPaintMode();
			}
		}
		printText("/T");
		unit.VisibleEnemies = l;
	}

	private void PrintItemList(Vector UIL) {
		PrintY = 4;
		for (int i = 0; i != UIL.size(); i++) {
			Item item = (Item) UIL.elementAt(i);
			printPic(item.GetPicture(), 1, PrintY); 
			PrintX = 3;
			printText("/Q0E06/L" + item.GetName());
			PrintX = 21;
			if (item.IsPrimable()) printText(item.ammo == 0xffff ? "/Q0A0BNP" : "/Q0F07" + Integer.toString(item.ammo));
			if (item.IsAmmo() || item.CanShoot()) printText("/Q0D05" + Integer.toString(item.ammo));
			PrintX = 25;
			printText("/M/Q0B0B" + Integer.toString(item.GetWeight()));
			PrintX = 29;
			printText("/Q0A0A" + Integer.toString(item.GetSize()));
			PrintY += 2;
		}
	}

	private void ChangeItem(Unit unit) throws LSException {
		Vector UIL = scenario.GetUnitItemList(unit);
		if (UIL.isEmpty()) return;
		// A change costs a quarter of the burden-adjusted action points, e.g. 20 gives 5, and is
		// checked before any screen is drawn.
		int i = DIV(unit.burdonAdjustedActionPoints, 4);
		if (i > unit.currentActionPoints) {
			Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
			return;
		}
		cls();
		printText("/T/P0003/Q0D0DCHANGE OBJECT IN USE///Q0C0COBJECT NAME/P0115AM: WT: SZ:/U/P0203/U/Q0E0ENO OBJECT IN USE");
		PrintItemList(UIL);
		// -1 means no object, drawn on row 2 above the list; items sit on rows 4, 6 and so on.
		int j = -1;
		for (int k = 0; k < UIL.size() && j == -1; k++) {
			if (UIL.elementAt(k) == unit.itemHeld) {
				j = k;
			}
		}
		repaint();

		boolean useable = false;
		do {
			PrintX = 0;
			PrintY = 4 + j + j;
			printText("/Q0F0F/3A");
			repaint(0, 32, 16, 352);
			int l = GetKey();
			if (l == 2 || l == 3) {
				SoundObjects[1].PlayWait();
				j += l == 2 ? -1 : 1;
				// Selection wraps through -1. With 3 items, up from -1 gives 2 and down from 2
				// gives -1.
				if (j == -2) j += UIL.size() + 1;
				if (j == UIL.size()) j = -1;
				LSGraph.setColor(Color.black);
				LSGraph.fillRect(0, 32, 16, 352);
			}
			if (l == 4) {
				// Fire always leaves the loop. The change applies only without ChangeEffects or
				// when the processor returns 0, and points are charged only if the held item
				// actually differs.
				if (scenario.ChangeEffects == null || CauseAndEffectProcessor(unit, scenario.ChangeEffects, unit.team, j == -1 ? null : (Item) UIL.elementAt(j), unit.MapPos, 0) == 0) {
					SoundObjects[2].PlayWait();
					if (unit.itemHeld != (j == -1 ? null : (Item) UIL.elementAt(j))) {
						unit.currentActionPoints -= i;
						unit.fatigue += i;
						unit.itemHeld = j == -1 ? null : (Item) UIL.elementAt(j);
					}
				}
				useable = true;
			}
		} while (!useable);
		// The held item may have changed, so the picture is rebuilt.
		unit.CalculateUnitPicture();
		cls();
		DisplayBorder(unit.team);
	}

}
