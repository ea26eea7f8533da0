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
import java.util.Enumeration;

public final class LaserSquad extends Applet implements Runnable, KeyListener,
		MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{
	private LaserSquadSoundObject[] SoundObjects = null;

	private boolean SomeoneHasFiredDuringOpportunityFire = false;

	private Graphics LSGraph;

	private Scenario scenario = null;

	public Point MapTL;

	private void CheckForAndDoOpportunityFire(Unit CurrentUnit) throws LSException
	{
		Unit TestUnit=null;

		SomeoneHasFiredDuringOpportunityFire =
			false; // Keep track of whether or not anyone open fires, so we know whether to put up a screen at the end
		Point Pos = new Point(CurrentUnit.MapPos);

		if(scenario.IsUnit(CurrentUnit.UnderneathUnit))
		{
			return;
		} //Someone else is underneath, so this cannot be an opportunity fire situation

		while     ((TestUnit=FindNextUnit(TestUnit))!=null)
		{
			// Half is rounded down by the shift, so with 31 adjusted points a unit holding 15 may
			// still open fire.
			if (
			    TestUnit.team != CurrentUnit.team &&
			    !TestUnit.IsDead() && //Team is not the same, and the unit is not dead
			    TestUnit.currentActionPoints >=
			    (TestUnit.burdonAdjustedActionPoints
			     >>1) && //Unit has at least half of its action points left
			    TestUnit.CanOpportunityFire() &&
			    GetDirection(TestUnit,Pos)==0 //position is in front of the unit
			    && IsLineOfSight(Pos,TestUnit.MapPos))
			{
				CurrentUnit.RoundsUntilForgotten[TestUnit.team] =
					scenario.Teams[TestUnit.team].MemoryLength; //remember the spotted unit for this team
				TestUnit.SetHasOpportunityFired();
				cls();
				DisplayBorder(TestUnit.team);
				printText("/U/I/Q060E" + "SPOTTED" + "//BY" + "/P0418" +
				          TestUnit.name +
				          "/T/Q0D0D" + "/P1518" + "PRESS//FIRE TO//CONTINUE"
				           );
				if     (!SomeoneHasFiredDuringOpportunityFire)
				{
					removeAllUnits();
				}               //blank off all units
				repaint();
				ScrollTo(TestUnit.MapPos); //Scroll to unit position
				removeAllUnits(); //blank off all units
				addOneUnit(TestUnit); //add first unit
				Enumeration lst=GetVisibleUnits(TestUnit).elements();

				while(lst.hasMoreElements()) //add each unit visible to the opportunity-firer
				{
					addOneUnit((Unit)lst.nextElement());
				}

				CenterMap(TestUnit.MapPos);
				PaintMap(MapTL);
				repaint();

				// Spins until the fire key, code 4, is pressed.
				while (GetKey()!=4)
				{}
				SoundObjects[0].PlayWait(); //play sound and wait for it to finish
				printText("/P0003" + "/Q0E0E" +
				          "/7D" +
				          "/P0014" +
				          "/7E" +
				          "/P0004" + "/QEAEA" +
				    "OPPORTUNITY FIRE"
					);

				repaint();
				Wait(0);

				// A spotter shoots only with an item it can drop or fire, and only when there are
				// no select effects or the effect processor returns 0.
				if(TestUnit.itemHeld!=null&&(TestUnit.canDrop()||TestUnit.itemHeld.CanShoot())&&
					(scenario.SelectUnitEffects == null || CauseAndEffectProcessor(TestUnit,scenario.SelectUnitEffects,
																		  CurrentUnit.team, TestUnit.itemHeld,
																		  TestUnit.MapPos,
																		  0) == 0)
					)
				{

					if(scenario.Teams[TestUnit.team].IsHuman())RangedCombat(TestUnit);
					if(scenario.Teams[TestUnit.team].IsComputer())
					DoComputerUnitShot(TestUnit,0);

				}
				// Set for every spotter, even one that held no usable item or was stopped above,
				// so the closing screen shows whenever anyone spotted the unit.
				SomeoneHasFiredDuringOpportunityFire = true;
			}
		}
		if(SomeoneHasFiredDuringOpportunityFire)
		{
			DisplayBorder(CurrentUnit.team);
			printText((
				          "/K" + "/U/I/Q060EEND OF" + "//OPPOR-"
				          + "//TUNITY"
				          + "//FIRE" +
				          "/T/Q0D0D" + "/P1518" + "PRESS//FIRE TO//CONTINUE"
				          ));
			removeAllUnits(); //Blank off all units from flicker list
			ScrollTo(Pos); //Back to original position
			CenterMap(Pos);
			PaintMap(MapTL);
			repaint();
			while (GetKey()!=4)
			{}

			//Wait for fire
			SoundObjects[0].PlayWait(); //play sound and wait for it to finish
			// The spotting screens replaced the flicker list, so the moving team's units and what
			// they can see are put back.
			addTeamUnits(CurrentUnit.team);  //put back team list
			addVisibleUnits(CurrentUnit.team);  //add back all visible units again
			PaintMap(MapTL);
			repaint();
		}
	}

	private Point ScannerTopLeft = null;

	private void DoScanner() //A simple little scanner
	{
		int mx, my;
		int[] PolyX=new int[3], PolyY=new int[3];

		//The scanner shows an area of 80 by 50 map squares
		ScannerTopLeft = new Point((scenario.MapWidth - 80) /
								   2, (scenario.MapHeight - 50) / 2);
		// Move the window so the 11-square view from MapTL stays inside it. On a 100-wide map the
		// centred x is 10, and MapTL.x 85 moves it to 16, covering squares 16 to 95.
		if     (MapTL.x < ScannerTopLeft.x)
		{
			ScannerTopLeft.x = MapTL.x;
		}
		if     (MapTL.x + 11 >= ScannerTopLeft.x + 80)
		{
			ScannerTopLeft.x = MapTL.x + 11 -
							   80;
		}
		if     (MapTL.y < ScannerTopLeft.y)
		{
			ScannerTopLeft.y = MapTL.y;
		}
		if     (MapTL.y + 11 >= ScannerTopLeft.y + 50)
		{
			ScannerTopLeft.y = MapTL.y + 11 -
							   50;
		}

		do
		{
			cls();

			printText("/P0001" + "/U/Q0B0A" +
					  "STRATEGIC SCANNER" +
					  "/T"
					  +
				  "/Q0B0B" + "/P1515" + "PRESS FIRE//TO RETURN" +
					  "/Q0E0E" + "/P1503" +
					  scenario.Teams[0].name +
					  "/P1603" + scenario.Teams[1].name
					  );

			LSGraph.setColor(new Color(colourData[13]));
			// 80 by 50 squares of 6 pixels is 480 by 300, so this frame sits one pixel outside the
			// cells drawn from 17,33.
			LSGraph.drawRect(16, 32, 481,
						  301);

			if     (ScannerTopLeft.y > 0)
			{ //Map can be scrolled up
				PolyX[0] =
								  304;
				PolyX[1] =
								  320;
				PolyX[2] =
								  336;
				PolyY[0] =
								  32 - 2;
				PolyY[1] =
								  32 - 2 -
								  16;
				PolyY[2] =
								  32 - 2;                    //draw up arrow
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.y + 50 < scenario.MapHeight)
			{
				PolyX[0] = 304; //Map can be scrolled down
				PolyX[1] = 320;
				PolyX[2] = 336;
				PolyY[0] = 335; //draw down arrow
				PolyY[1] = 351;
				PolyY[2] = 335;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.x > 0)
			{
				PolyY[0] =
								  198;
				PolyY[1] =
								  182;  //Map can be scrolled left
				PolyY[2] =
								  166;//draw left arrow
				PolyX[0] =
								  14;
				PolyX[1] =
								  0;
				PolyX[2] =
								  14;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.x + 80 < scenario.MapWidth)
			{
				PolyY[0] = 198; //Map can be scrolled right
				PolyY[1] = 182;
				PolyY[2] = 166;
				PolyX[0] = 500; //draw right arrow
				PolyX[1] = 512;
				PolyX[2] = 500;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}

			//Render the map picture
			for (my = 0; my < scenario.MapHeight && my < 50; my++)
			{ //Plot the whole pic
				for (mx = 0; mx < scenario.MapWidth && mx < 80; mx++)
				{
					int r = scenario.GetMapContents(mx + ScannerTopLeft.x,my + ScannerTopLeft.y);
					int val;

					if     (scenario.IsUnit(r))val=scenario.Units[r - scenario.BaseUnitPic].team;
					 else val=r + scenario.Teams.length;
					// The scanner image is a strip of 6-pixel cells. Units use their team index
					// and terrain is shifted past the team cells, so with 2 teams terrain value 3
					// draws pixels 30 to 35 through the 6 by 6 clip.
					LSGraph.create(mx * 6 + 17, my * 6 + 33, 6, 6).drawImage(scenario.Scanner, -val * 6, 0, null);
				}
				repaint();
				Wait(0);
			}

			//render the team pictures
			for (my = 0; my < scenario.Teams.length; my++)
				LSGraph.create(22, 340 + 16 * my, 6, 6).drawImage(scenario.Scanner, -my * 6, 0, null);

			//render the hilighted square
			LSGraph.setXORMode(Color.black);
			// XOR mode means drawing the same rectangle again restores the pixels beneath. 65
			// pixels spans the 11 visible squares less one.
			LSGraph.drawRect(17 + 6 *
						  (MapTL.x - ScannerTopLeft.x),
						  33 + 6 *
						  (MapTL.y - ScannerTopLeft.y), 65, 65);
			repaint();
			CursorBlink = new Thread(this, "ScannerCursor");
			CursorBlink.setPriority(10);
			CursorState = false;
			CursorBlink.start();
			int k=-1;
			do
			{
				k = GetKey();
			}
			// Keys 0 to 3 scroll left, right, up and down. A direction key ends the wait only
			// while the window can still move that way, and key 4 (fire) always ends it.
			while (
				k!=4 && ((k != 0 || ScannerTopLeft.x <=
						  0) && (k != 1 || ScannerTopLeft.x + 80 >= scenario.MapWidth) &&
						 (k != 2 || ScannerTopLeft.y <= 0) && (k != 3 || ScannerTopLeft.y + 50 >= scenario.MapHeight)
				));
			CursorBlink = null;
			LSGraph.setPaintMode();
			LSGraph.setClip(null);

			if     (k==4)//FIRE
			{
				ScannerTopLeft = null;
				return;
			}
			if     (k == 0)--ScannerTopLeft.x;
			if     (k == 1)++ScannerTopLeft.x;
			if     (k == 2)--ScannerTopLeft.y;
			if     (k == 3)++ScannerTopLeft.y;
		} while (true);
	}

	private void AttackTerrain(Unit AttackingUnit, Point Position, int Cost,
							   boolean Offscreen) throws LSException
	{
		int Basedmg, Freq, damage, k;
		Item it = null;

		if     (AttackingUnit.itemHeld != null&&AttackingUnit.itemHeld.CanHandToHand())
		{
			it = AttackingUnit.itemHeld;
			Basedmg = DIV(AttackingUnit.strength , it.GetExtraDamageHandToHand()) +
					  it.GetBaseDamageHandToHand();
			Freq = DIV(AttackingUnit.agility , it.GetExtraAccuracyHandToHand()) +
				   it.GetBaseAccuracyHandToHand();
		}
		else
		{
			Basedmg = AttackingUnit.closeCombatDamage;
			Freq = AttackingUnit.agility >> 1; //base frequency
		}
		// Action points are spent before the animation and the damage roll.
		AttackingUnit.currentActionPoints -= Cost;
		damage = (Basedmg >> 1) + RND(Basedmg + 1);
		if     (!Offscreen)
		{
			// One wait before the frames and one after each of four frames makes five waits of a
			// fifth of the sound length, so the flash lasts about as long as the sound.
			k = (int) (SoundObjects[9].GetSoundLength() / 5);
			SoundObjects[9].Play(); //start sound
			Wait(k);
			for (Freq = 2; Freq < 6; Freq++)
			{
				// printPic works in 16-pixel cells and repaint in pixels, offset by a 16-pixel
				// border. A square 3 columns right of MapTL is cell 7, which is pixel 112 in both.
				printPic(scenario.BaseFlashPic + Freq,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
				repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
				Wait(k);
			}
			SoundObjects[9].Stop(); //stop sound
			//Draw terrain back onto screen before damage
			printPic(scenario.GetMapContents(Position), (Position.x - MapTL.x << 1) + 1,(Position.y - MapTL.y << 1) + 1);
			repaint( (Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
			Wait(0);
		}
		DamageTerrain(Position, damage);
		if     (!Offscreen)
		{
			PaintMap(MapTL); //put it on screen
			repaint();
			Wait(0);
		}
		// Explosions are resolved before opportunity fire and the endgame check, so both see the
		// terrain after damage.
		DoExplosions(AttackingUnit.team);
		if     (!Offscreen)
		{
			PaintMap(MapTL); //put it on screen
			repaint();
			Wait(0);
		}
		CheckForAndDoOpportunityFire(AttackingUnit);
		CheckForEndgame();
	}

	private void AttackUnit(Unit AttackingUnit, Point Position, int Cost) throws
		LSException
	{
		int Basedmg, Freq, damage, Frame, j, k;
		Item it = null;

		if     (AttackingUnit.itemHeld != null && AttackingUnit.itemHeld.CanHandToHand())
		{
			it = AttackingUnit.itemHeld;
			Basedmg = DIV(AttackingUnit.strength , it.GetExtraDamageHandToHand()) +
					  it.GetBaseDamageHandToHand();
			Freq = DIV(AttackingUnit.agility , it.GetExtraAccuracyHandToHand()) +
				   it.GetBaseAccuracyHandToHand();
		}
		else
		{
			Basedmg = AttackingUnit.closeCombatDamage;
			Freq = AttackingUnit.agility >> 1; //base frequency
		}
		AttackingUnit.currentActionPoints -= Cost;
		damage = (Basedmg >> 1) + RND(Basedmg + 1);

		k = (int) (SoundObjects[9].GetSoundLength() / 5);
		SoundObjects[9].Play(); //start sound
		Wait(k);
		for (Frame = 2; Frame < 6; Frame++)
		{
			printPic(scenario.BaseFlashPic + Frame,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
			repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
			Wait(k);
		}
		SoundObjects[9].Stop(); //stop sound
		// The square holds a unit picture, and its offset from BaseUnitPic indexes Units.
		Unit Pr = scenario.Units[scenario.GetMapContents(Position) -
								 scenario.BaseUnitPic];
		//Draw unit back onto screen before damage
		printPic(Pr.picture,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
		repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
		Wait(150);
		printText(
			( //Print close combat details
			"/K" +
			"/T" +
			"/I" +
			"/Q0C0C" + "WEAPON"
			+ "/P0618" + "ACCURACY"
			+ "/P0A18" + "COST"
			+ "/P0E18" + "DAMAGE"
			+ "/P1318" + "LOCATION"
			+ "/Q0D0D" + "/P001E" + '>' + "/P0A1C" + '>' + "/P0E1E" + '>'
			+ "/U/Q060E" + "/P0118"
			));
		printText(it != null&&it.CanHandToHand() ? it.GetName() : "UNARMED");

		damage = AdjustUnitDamage(Pr, damage, AttackingUnit.MapPos);
		// A hit needs the accuracy above the defender's agility, which counts fully from the
		// front, halved from a side and quartered from the rear. With Freq 60 and agility 40 that
		// gives 20% front, 40% side and 50% rear. Never negative.
		j = GetDirection(Position, Pr.headding, AttackingUnit.MapPos);
		k = Freq - Pr.agility;
		if     (j != 0)k = (Freq - (Pr.agility >> (j == 2 ? 2 : 1)));
		k = MAX(k, 0);
		printText("/P0718" + Integer.toString(k) + '%' + "/P0B18" +
		          Integer.toString(Cost) + "/P1418" + ArmourDirectionStrings[j] + "/P0F18");

		j = RND(100); //hit if the accuracy is greater than the roll
		printText(k > j ? Integer.toString(damage) : "MISS");
		repaint(384, 0, 128, 384);
		if     (k > j)
		{
			Wait(0);
			DamageUnit(Pr, damage, true);
			PaintMap(MapTL);
			DisplayBorder(AttackingUnit.team);
			repaint();
			SoundObjects[3].PlayWait(); //play unit-hit noise
		}
		Wait(1000);

		CheckForEndgame();
	}

	/**
	 * The eight compass steps run clockwise from up, with y growing downward: index 0 is (0,-1)
	 * and index 2 is (1,0).
	 */
	private static final int[] DeltaX =
		{
			0, 1, 1, 1, 0, -1, -1, -1}, DeltaY =
		{
			-1, -1, 0, 1, 1, 1, 0, -1};
	/**
	 * Indexed by the value returned from GetDirection: 0 front, 1 right, 2 rear, 3 left.
	 */
	private static final String[] ArmourDirectionStrings =
		{
			"FRONT", "RIGHT" + "//" + "SIDE", "REAR", "LEFT" + "//" + "SIDE"
	};
	/**
	 * Indexed by move result code. Entry 0 is empty because it means no error.
	 */
	private static final String[] MoveErrorStrings =
		{
			"", "/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS"
		, "/U/I/Q0E06" +
					"CANNOT" + "//" +
					"MOVE OFF" + "//" +
					"THE MAP"
					, "/U/I/Q0E06" +
								 "CANNOT" + "//" +
								 "ATTACK" + "//" +
								 "BACKWARD"
								   ,
								 "/U/I/Q0E06" +
								 "CANNOT" + "//" +
								 "ATTACK" + "//" +
								 "WHILE" + "//" +
								 "OVER" + "//" +
								 "ANOTHER" + "//" +
								 "UNIT"
								 ,
								 "/U/I/Q0E06" +
								 "TOO BIG" + "//" +
								 "TO" + "//" +
								 "SQUEZE" + "//" +
								 "PAST", "/U/I/Q0E06" +
											"CANNOT" + "//" +"ATTACK" + "//" +
											"BACKWARD", "/U/I/Q0E06" +
											"CANNOT" + "//" +
											"ATTACK" + "//" +
											"WHILE" + "//" +
											"OVER" + "//" +
											"ANOTHER" + "//" +
											"UNIT",
		"/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS" + "//" +
		"FOR" + "//" +
		"CLOSE" + "//" +
		"COMBAT",
		"/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS" + "//" +
		"FOR" + "//" +
		"CLOSE" + "//" +
		"COMBAT"
	};

	/**
	 * Entries 0 to 7 are 0xRRGGBB colours at level 192 and entries 8 to 15 the same colours at
	 * full level. Index 13 is 0x00FFFF.
	 */
	private static final int[] colourData =
	{
		0, 192, 192 * 256 * 256
		, (192 * 256 * 256) + 192, 192 * 256, (192 * 256) + 192, (192 * 256 * 256)+ (192 * 256), (192 * 256 * 256)+ (192 * 256) + 192,
		0, 0xFF	, 0xFF0000, 0xFF00FF, 0xFF00, 0xFFFF, 0xFFFF00, 0xFFFFFF
	};

	private boolean CursorState;

	private Thread CursorBlink = null;
}
