import static org.junit.Assert.*;

import java.awt.Point;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** A turn's actions, the computer's turn, explosions and the end of a game, through the game's own methods. */
public class PlayJobsTest
{
	/**
	 * Each test gets at most 120 seconds, so a game thread left waiting for a key fails that test
	 * instead of stalling the whole run.
	 */
	@org.junit.Rule
	public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.seconds(120);

	/**
	 * JUnit makes a new instance for every test, so each test starts its own game through a fresh
	 * driver.
	 */
	private GameDriver driver = new GameDriver();
	private Scenario s;

	@After
	public void close()
	{
		// Runs after every test, passed or failed, so no game outlives its test.
		driver.close();
	}

	/** TheAssassins loaded in the running game, which then waits in the player's place. */
	private void assassins(boolean deployed) throws Exception
	{
		// Key 1 starts TheAssassins; theScannerScrolls uses 2 for TheRescue.
		driver.keys("1");
		driver.idle();
		s = driver.scenario();
		driver.call("SetLevel", 1);
		for (int u = 0; u < 3; u++)
			if (deployed)
			{
				// ALPHA, BRAVO and CHARLIE stand at (36, 24), (36, 25) and (36, 26), inside the
				// agents' deploy area. Later tests count on BRAVO being one square south of ALPHA.
				s.Units[u].MoveUnit(36, 24 + u);
				s.Units[u].SetIsInPlay(true);
			}
			else
				s.Units[u].startRound = -1;
		driver.call("AutoDeployTeams", 0);
		// The view starts where team 0 sees the map, so cursor keys and screen reads begin from
		// the agents' view.
		driver.set("MapTL", s.Teams[0].MapTL);
		driver.set("MapView", s.Teams[0].MapView);
	}

	/** GUARD 1 in play at (x, y). */
	private Unit guardAt(int x, int y)
	{
		// Units[4] is GUARD 1, because the scenario lists the four agents first.
		s.Units[4].MoveUnit(x, y);
		s.Units[4].SetIsInPlay(true);
		return s.Units[4];
	}

	@Test
	public void aTurnMovesTheSelectedUnitChangesDropsAndPicksUpItsItemAndRunsTheExtraOption() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.burdonAdjustedActionPoints = 40;
		alpha.currentActionPoints = 400;
		Thread t = driver.play("DoHumanTurn", 0);
		// past the hand-over screen, NEXTUNIT (first, with no unit under the cursor) shows ALPHA,
		// SELECT it, step east twice
		driver.keys("     ");
		assertEquals(new Point(36, 24), alpha.MapPos);
		driver.keys("qq");
		assertEquals(new Point(38, 24), alpha.MapPos);
		// Two floor steps at 4 points each: 400 - 8 = 392.
		assertEquals(392, alpha.currentActionPoints);
		// unit menu with the rifle in hand: END MOVE, FIRE, CHANGE, DROP, LOAD, SCANNER, CANCEL, SIGNAL
		// CHANGE lists NO OBJECT IN USE, RIFLE and CLIP, starting at the item in hand
		driver.keys(" aa q ");
		assertNull(alpha.itemHeld);
		// Changing to empty hands costs 10 here: 392 - 10 = 382.
		assertEquals(382, alpha.currentActionPoints);
		// with empty hands: END MOVE, CHANGE, SCANNER, CANCEL, SIGNAL; the scenario's SIGNAL calls
		// its BONUS routine: +5 VP
		driver.keys(" aaaa ");
		assertEquals(5, s.Teams[0].VictoryPoints);
		driver.keys(" a a ");
		assertEquals(SampleScenarios.RIFLE, alpha.itemHeld.genericNumber);
		// DROP is the fourth line of the rifle-in-hand menu, hence three presses of A.
		driver.keys(" aaa ");
		assertNull(alpha.itemHeld);
		Vector ground = s.GetItemsAtPos(alpha.MapPos);
		assertEquals(SampleScenarios.RIFLE, ((Item)ground.elementAt(0)).genericNumber);
		// END MOVE, CHANGE, PICK UP, ...: the rifle goes back into the hand
		driver.keys(" aa a ");
		assertEquals(SampleScenarios.RIFLE, alpha.itemHeld.genericNumber);
		assertTrue(s.GetItemsAtPos(alpha.MapPos).isEmpty());
		// The turn is not over, because the thread still waits for the next key.
		assertTrue(t.isAlive());
	}

	@Test
	public void anAimedShotAndAThrowAtTheGuard() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], guard = guardAt(40, 24);
		// the guard outlives the shot, so the menus stay the same
		guard.currentConstitution = guard.maxConstitution = 2000;
		// The grenade counts as ALPHA's once its owner is ALPHA's number and it is among the
		// scenario's items. CHANGE then lists it.
		Item grenade = new Item(s, SampleScenarios.GRENADE);
		grenade.owner = alpha.number;
		s.AddItem(grenade);
		alpha.burdonAdjustedActionPoints = 40;
		alpha.currentActionPoints = 400;
		Thread t = driver.play("DoHumanTurn", 0);
		driver.keys("     ");
		// FIRE, the crosshair on the guard, AIM (AUTO, SNAP, AIM, THROW, ...)
		driver.keys(" a ");
		driver.aimAt(40, 24);
		driver.keys(" aa ");
		// One aimed round: 20 rounds less one, and 20 of the 400 points.
		assertEquals(19, alpha.itemHeld.ammo);
		assertEquals(380, alpha.currentActionPoints);
		// the crosshair again: fire for the menu, END FIRE, then hold the grenade (CHANGE lists it
		// after the rifle and the clip) and throw it
		driver.keys(" aaaaa  aa aa ");
		assertSame(grenade, alpha.itemHeld);
		driver.keys(" a ");
		driver.aimAt(40, 24);
		// a grenade offers THROW, INFO, END FIRE, CANCEL
		driver.keys("  ");
		assertNull(alpha.itemHeld);
		// After the throw no unit owns the grenade, and it lies on the square where it landed.
		assertEquals(-1, grenade.owner);
		assertTrue(s.IsOnMap(grenade.MapPos));
		assertSame(grenade, s.GetItemsAtPos(grenade.MapPos).elementAt(0));
	}

	@Test
	public void closeCombatCostsItsActionPointsAndHurtsOrMisses() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], guard = guardAt(37, 24);
		alpha.currentActionPoints = 40;
		int constitution = guard.currentConstitution;
		// 40 points less the 10 passed here leaves the 30 asserted below.
		Thread t = driver.play("AttackUnit", alpha, new Point(37, 24), 10);
		t.join(30000);
		assertNull(driver.failure);
		assertEquals(30, alpha.currentActionPoints);
		// Whether the blow lands is left to chance, so the test only rules out a rise.
		assertTrue(guard.currentConstitution <= constitution);
	}

	@Test
	public void scriptsVetoMovesAndTerrainDestruction() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		// A script that returns 1 refuses the action. Clearing it lets the next Q step.
		s.PreMoveCauseAndEffects = new int[] {0x00, 1};
		Thread t = driver.play("DoHumanTurn", 0);
		driver.keys("     q");
		assertEquals(new Point(36, 24), alpha.MapPos);
		s.PreMoveCauseAndEffects = null;
		driver.keys("q");
		assertEquals(new Point(37, 24), alpha.MapPos);
		driver.stop();
		// The same refusing script keeps the drum from turning into rubble, even under 200 damage.
		s.TerrainDestroyedEffects = new int[] {0x00, 1};
		driver.call("DamageTerrain", new Point(58, 18), 200);
		assertEquals(SampleScenarios.DRUM, s.GetMapContents(58, 18));
	}

	@Test
	public void unitInformationReturnsOnFire() throws Exception
	{
		assassins(true);
		Thread t = driver.play("PrintUnitInfo", s.Units[0]);
		driver.keys(" ");
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
	}

	@Test
	public void theScannerScrollsByKeysAndByItsArrows() throws Exception
	{
		// TheRescue is 80x60, so the scanner's 80x50 window can move up and down
		driver.keys("2");
		driver.idle();
		driver.set("MapTL", new Point(30, 20));
		Thread t = driver.play("DoScanner");
		driver.idle();
		// The scanner's window starts from the map view at (30, 20), and A moves it down one row
		// per press.
		assertEquals(new Point(0, 5), driver.get("ScannerTopLeft"));
		driver.keys("aa");
		assertEquals(new Point(0, 7), driver.get("ScannerTopLeft"));
		// a click on the up arrow above the map
		driver.game.mouseClicked(new java.awt.event.MouseEvent(driver.game, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 320, 26, 1, false));
		assertEquals(new Point(0, 6), driver.get("ScannerTopLeft"));
		driver.keys(" ");
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
	}

	@Test
	public void primingSetsTheGrenadesTimer() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		Item grenade = new Item(s, SampleScenarios.GRENADE);
		grenade.owner = alpha.number;
		s.AddItem(grenade);
		alpha.itemHeld = grenade;
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		Thread t = driver.play("PrimeItem", alpha);
		// Priming costs 8 of the 40 points, and the grenade's ammo holds the timer it was set to.
		driver.keys("qqqa ");
		t.join(5000);
		assertEquals(2, grenade.ammo);
		assertEquals(32, alpha.currentActionPoints);
	}

	@Test
	public void loadingTheRifleUsesUpTheClip() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.itemHeld.ammo = 0;
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		// the used-up clip runs the scenario's item-destroyed script
		s.ItemDestroyedEffects = SampleScenarios.script(SampleScenarios.GET_VP, 0, SampleScenarios.ADD, 5, SampleScenarios.SET_VP, 0, SampleScenarios.RETURN, 0);
		driver.stop();
		driver.call("LoadItem", alpha);
		assertEquals(5, s.Teams[0].VictoryPoints);
		// The clip's 20 rounds go into the rifle, the load costs 20 of the 40 points, and the clip
		// is gone.
		assertEquals(20, alpha.itemHeld.ammo);
		assertEquals(20, alpha.currentActionPoints);
		assertNull(alpha.GetFirstItem(SampleScenarios.CLIP));
	}

	@Test
	public void aGuardFacingAMovingAgentFiresAtIt() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], guard = s.Units[4];
		guard.MoveUnit(40, 24);
		// Heading 6 points the guard west, towards ALPHA four squares away.
		guard.headding = 6;
		guard.SetIsInPlay(true);
		guard.SetCanOpportunityFire();
		guard.burdonAdjustedActionPoints = guard.currentActionPoints = 36;
		// ALPHA has enough constitution to survive the shots, so the messages stay as expected.
		alpha.currentConstitution = alpha.maxConstitution = 2000;
		Thread t = driver.play("CheckForAndDoOpportunityFire", alpha);
		// SPOTTED BY, then END OF OPPORTUNITY FIRE, each waits for fire
		driver.keys("  ");
		t.join(20000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
		assertFalse(guard.CanOpportunityFire());
		assertTrue(guard.currentActionPoints < 36);
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception
	{
		driver.stop();
		// The program runs in a separate JVM with this run's java and classpath, so the program's
		// own exit cannot end the test run.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"GameDriver", "close").redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		// A window closed through the driver must end the program normally, with exit code 0.
		assertEquals(0, p.exitValue());
	}

	@Test
	public void doorsOpenCloseLockAndUnlockInFrontOfTheUnit() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		// ALPHA stands one square west of the compound's west door at (52, 25), facing east.
		alpha.MoveUnit(51, 25);
		alpha.currentActionPoints = alpha.burdonAdjustedActionPoints = 40;
		Thread t = driver.play("DoHumanTurn", 0);
		// ALPHA selected, facing the door; the unit menu: END MOVE, FIRE, CHANGE, DROP, LOAD, OPEN
		driver.keys("      aaaaa ");
		assertEquals(SampleScenarios.OPEN_DOOR, s.GetMapContents(52, 25));
		// Opening costs 8: 40 - 8 = 32.
		assertEquals(32, alpha.currentActionPoints);
		// then CLOSE in the same place
		driver.keys(" aaaaa ");
		assertEquals(SampleScenarios.DOOR, s.GetMapContents(52, 25));
		driver.stop();
		driver.call("LockUnlock", alpha);
		assertEquals(SampleScenarios.LOCKED_DOOR, s.GetMapContents(52, 25));
		driver.call("LockUnlock", alpha);
		assertEquals(SampleScenarios.DOOR, s.GetMapContents(52, 25));
		// One point is below the 8 that opening cost above, so the door stays shut.
		alpha.currentActionPoints = 1;
		driver.call("OpenClose", alpha);
		assertEquals(SampleScenarios.DOOR, s.GetMapContents(52, 25));
	}

	@Test
	public void theComputerTeamPatrolsAlongItsRoutes() throws Exception
	{
		assassins(false);
		Point[] starts = new Point[4];
		for (int u = 4; u < 8; u++)
			starts[u - 4] = new Point(s.Units[u].MapPos);
		Thread t = driver.play("DoTeamTurn", 1);
		t.join(120000);
		assertNull(driver.failure);
		int moved = 0;
		for (int u = 4; u < 8; u++)
			if (!s.Units[u].MapPos.equals(starts[u - 4]) && s.Units[u].currentActionPoints < s.Units[u].maxActionPoints)
				moved++;
		assertTrue(moved >= 2);
	}

	@Test
	public void anExplodingDrumBecomesRubbleAndScoresAndKillsNearbyUnits() throws Exception
	{
		assassins(true);
		Unit guard = s.Units[6];
		guard.MoveUnit(58, 19);
		guard.currentConstitution = 1;
		// another guard survives beside the drum, its armour worn down
		Unit armoured = s.Units[5];
		armoured.MoveUnit(57, 18);
		armoured.currentConstitution = armoured.maxConstitution = 2000;
		// Armour of 10 on each side, 40 in all. The blast must wear some of it away.
		armoured.armour = new int[] {10, 10, 10, 10};
		Vector list = (Vector)driver.get("ExplodeList");
		// This is the game's own explosion queue: 200 force at the drum's square.
		list.addElement(new ExplodeData(200, new Point(58, 18)));
		Thread t = driver.play("DoExplosions", 0);
		t.join(60000);
		assertNull(driver.failure);
		assertEquals(SampleScenarios.RUBBLE, s.GetMapContents(58, 18));
		assertNull(s.Units[6]);
		// 10 is the drum's value for team 0, and 25 is the dead guard's.
		assertEquals(10 + 25, s.Teams[0].VictoryPoints);
		assertTrue(armoured.armour[0] + armoured.armour[1] + armoured.armour[2] + armoured.armour[3] < 40);
		assertFalse(armoured.IsDead());
		// The dead guard leaves its ItemWhenDead, a BODY, on its square.
		assertEquals(SampleScenarios.BODY, s.GetLargestItem(new Point(58, 19)).genericNumber);
	}

	@Test
	public void victoryEndsTheGameAndTheEndScriptLoadsTheNextScenario() throws Exception
	{
		assassins(true);
		// 100 VP is the agents' VPWipeOut and the winning total in the briefing.
		s.Teams[0].VictoryPoints = 100;
		Thread t = driver.play("CheckForEndgame");
		driver.keys(" ");
		t.join(10000);
		// Loading the next scenario ends the play thread with this message, and the driver then
		// holds TheRescue.
		assertEquals("AUTO LOAD GAME1E", driver.failure.getMessage());
		assertEquals("TheRescue", driver.scenario().ScenarioClassName);
	}

	@Test
	public void theGameIsDrawnAtTheTurnLimit() throws Exception
	{
		assassins(true);
		s.CurrentTurn = s.MaxTurns;
		// With no end script nothing is loaded, so the game just ends.
		s.EndOfGameEffects = null;
		Thread t = driver.play("CheckForEndgame");
		driver.keys(" ");
		t.join(10000);
		assertEquals("END OF GAME", driver.failure.getMessage());
	}

	@Test
	public void theOptionsScreenChangesControlsAndContinuesOnFire() throws Exception
	{
		assassins(true);
		// 1: CHANGE CONTROLS, 1: ACCEPT KEYS, back on the options screen, FIRE continues
		Thread t = driver.play("Options");
		driver.keys("11 ");
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
	}

	/** Pixels of one colour in a part of the game's screen. */
	private int pixels(int x, int y, int w, int h, int rgb)
	{
		java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage)driver.get("LSImage");
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((screen.getRGB(i, j) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	public void theCursorScrollsTheViewReadsOutTheSquareAndSelectsTheUnitUnderIt() throws Exception
	{
		assassins(true);
		Unit bravo = s.Units[1];
		bravo.burdonAdjustedActionPoints = bravo.currentActionPoints = 40;
		Thread t = driver.play("DoHumanTurn", 0);
		driver.keys(" pppppp");
		assertEquals(new Point(35, 19), driver.get("MapTL"));
		// Every pixel of the readout is black while the cursor is on an empty square.
		assertEquals(128 * 32, pixels(384, 224, 128, 32, 0));
		// nine squares left and one down: BRAVO at (36, 25), its name under UNIT>
		driver.keys("oooooooooa");
		// Some pixels are no longer black once BRAVO's name shows.
		assertTrue(pixels(384, 224, 128, 32, 0) < 128 * 32);
		// SELECT, then a step east
		driver.keys("  q");
		assertEquals(new Point(37, 25), bravo.MapPos);
	}

	@Test
	public void anAutoShotSpraysTheChosenRoundsBetweenTwoPoints() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], guard = guardAt(40, 24);
		guard.currentConstitution = guard.maxConstitution = 2000;
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		Thread t = driver.play("RangedCombat", alpha);
		driver.aimAt(40, 24);
		// AUTO, the second point, then four rounds instead of three
		driver.keys("  ");
		driver.aimAt(40, 25);
		driver.keys(" q ");
		driver.aimAt(40, 24);
		// Four rounds: 20 - 4 = 16 left, at 5 points each, so 40 - 20 = 20.
		assertEquals(16, alpha.itemHeld.ammo);
		assertEquals(40 - 4 * 5, alpha.currentActionPoints);
	}

	@Test
	public void anAgentFacingAMovingGuardTakesASnapShotAtIt() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], guard = guardAt(40, 24);
		guard.currentConstitution = guard.maxConstitution = 2000;
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		alpha.SetCanOpportunityFire();
		Thread t = driver.play("CheckForAndDoOpportunityFire", guard);
		// SPOTTED BY ALPHA, then the player aims: SNAP (AUTO, SNAP, AIM, THROW, INFO, END FIRE)
		driver.keys(" ");
		driver.aimAt(40, 24);
		driver.keys(" a ");
		driver.aimAt(40, 24);
		// END FIRE, then END OF OPPORTUNITY FIRE
		driver.keys(" aaaaa  ");
		t.join(10000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
		// One snap round: 19 rounds left, and 10 of the 40 points spent.
		assertEquals(19, alpha.itemHeld.ammo);
		assertEquals(30, alpha.currentActionPoints);
		assertFalse(alpha.CanOpportunityFire());
	}

	@Test
	public void steppingForwardIntoAWallAttacksIt() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.MoveUnit(51, 20);
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		Thread t = driver.play("DoHumanTurn", 0);
		// East of ALPHA, at (52, 20), is the compound wall, so Q attacks it instead of stepping.
		driver.keys("     q");
		assertEquals(new Point(51, 20), alpha.MapPos);
		assertEquals(32, alpha.currentActionPoints);
		// The wall's strength of 4095 outlasts the attack.
		assertEquals(SampleScenarios.WALL, s.GetMapContents(52, 20));
		assertNull(driver.failure);
	}

	@Test
	public void theComputerShootsAtASeenAgentAndOpensADoorOnItsRoute() throws Exception
	{
		assassins(true);
		// ALPHA in GUARD 1's sight, the others locked away; GUARD 3 heads south through the shut door
		Unit alpha = s.Units[0], shooter = s.Units[4], walker = s.Units[6];
		alpha.MoveUnit(45, 8);
		alpha.headding = 6;
		alpha.currentConstitution = alpha.maxConstitution = 2000;
		// (66, 16) and (67, 16) lie in the inner room behind the locked door.
		s.Units[1].MoveUnit(66, 16);
		s.Units[2].MoveUnit(67, 16);
		for (int u : new int[] {5, 7})
		{
			// Each removed guard goes through both the game's call and the scenario's list.
			driver.call("removeOneUnit", s.Units[u]);
			s.RemoveUnit(s.Units[u]);
		}
		// The south door starts open in TheAssassins. Shutting it means the walker has to open it.
		s.SetMapContents(62, 35, SampleScenarios.DOOR);
		walker.MoveUnit(62, 29);
		walker.headding = 4;
		// GUARD 3's route is nodes 5 and 4. Waypoint 1 is node 4 at (62, 42), reached through the
		// door at (62, 35).
		walker.TargetPatrolWayPointNumber = 1;
		Thread t = driver.play("DoTeamTurn", 1);
		// meanwhile the map shows the magenta HIDDEN MOVEMENT panel
		int panel = 0;
		// The panel is sampled while the turn runs, and the largest count is kept because the
		// panel need not be up at the end.
		while (t.isAlive())
		{
			panel = Math.max(panel, pixels(16, 16, 352, 352, 0xFF00FF));
			GameDriver.sleep(10);
		}
		assertTrue(panel > 500);
		assertNull(driver.failure);
		assertTrue(shooter.itemHeld.ammo < 20);
		assertNotEquals(SampleScenarios.DOOR, s.GetMapContents(62, 35));
		assertTrue(walker.MapPos.y >= 35);
		// the scenario's end-of-turn script gives the guards 5 VP after their turn
		assertEquals(5, s.Teams[1].VictoryPoints);
	}

	@Test
	public void scriptsVetoSelectingChangingPickingUpAndDropping() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		// One array is shared by all four fields, so changing one changes all.
		s.SelectUnitEffects = s.ChangeEffects = s.PickUpEffects = s.DropEffects = new int[] {0x00, 1};
		Thread t = driver.play("DoHumanTurn", 0);
		// SELECT is refused, so Q moves the cursor and not ALPHA
		driver.keys("     q");
		assertEquals(new Point(36, 24), alpha.MapPos);
		Item rifle = alpha.itemHeld;
		driver.stop();
		driver.call("DropItem", alpha, true);
		t = driver.play("ChangeItem", alpha);
		driver.keys("a ");
		t.join(5000);
		// (42, 27) holds the loose CLIP, which the refused pick-up leaves there.
		alpha.MoveUnit(42, 27);
		t = driver.play("PickUpItem", alpha);
		driver.keys("a ");
		t.join(5000);
		assertSame(rifle, alpha.itemHeld);
		// None of the refused actions cost points.
		assertEquals(40, alpha.currentActionPoints);
		assertEquals(SampleScenarios.CLIP, s.GetLargestItem(new Point(42, 27)).genericNumber);
	}

	@Test
	public void scriptMenusAndKeysAnswerWithThePlayersChoice() throws Exception
	{
		assassins(true);
		// a menu of YES and NO, the chosen line's number returned
		int[] menu = SampleScenarios.script(0x190, 2, "/Q0E0EYES//", "/Q0F0FNO//", 0x01);
		Thread t = driver.play("CauseAndEffectProcessor", s.Units[0], menu, 0, null, s.Units[0].MapPos, 0);
		// A then fire picks the second line, NO. Lines count from 0.
		driver.keys("a ");
		t.join(5000);
		assertEquals(1, driver.result);
		// a key read and compared with the fire key: 0 when it is fire
		int[] key = {0x191, 0x193, 4, 0x2d, 0x01};
		t = driver.play("CauseAndEffectProcessor", s.Units[0], key, 0, null, s.Units[0].MapPos, 0);
		driver.keys(" ");
		t.join(5000);
		assertEquals(0, driver.result);
		t = driver.play("CauseAndEffectProcessor", s.Units[0], key, 0, null, s.Units[0].MapPos, 0);
		driver.keys("q");
		t.join(5000);
		assertEquals(1, driver.result);
	}

	@Test
	public void endMoveReturnsToTheMapAndEndTurnIsConfirmed() throws Exception
	{
		assassins(true);
		s.Units[0].burdonAdjustedActionPoints = s.Units[0].currentActionPoints = 40;
		Thread t = driver.play("DoHumanTurn", 0);
		// ALPHA selected, END MOVE; on ALPHA the turn menu is SELECT, INFO, NEXTUNIT, SCANNER,
		// END TURN; CANCEL first, then END TURN
		driver.keys("       aaaa   aaaa a ");
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(driver.failure);
	}

	@Test
	public void aPrimedGrenadeGoesOffWhenItsTimerRunsOutAtTheEndOfTheTurn() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		// One square north of the drum at (58, 18), so the blast reaches it.
		alpha.MoveUnit(58, 17);
		alpha.currentConstitution = alpha.maxConstitution = 2000;
		Item grenade = new Item(s, SampleScenarios.GRENADE);
		grenade.owner = alpha.number;
		// A timer of 0 sets the grenade off when this turn ends.
		grenade.ammo = 0;
		s.AddItem(grenade);
		alpha.itemHeld = grenade;
		// past the hand-over screen, END TURN (NEXTUNIT, SCANNER, END TURN) and its confirmation
		Thread t = driver.play("DoTeamTurn", 0);
		driver.keys("  aa a ");
		t.join(30000);
		assertNull(driver.failure);
		assertNull(alpha.itemHeld);
		// The grenade leaves the scenario's item list once it goes off.
		assertEquals(-1, java.util.Arrays.asList(s.Items).indexOf(grenade));
		assertEquals(SampleScenarios.RUBBLE, s.GetMapContents(58, 18));
	}

	@Test
	public void aUnitMayNotStopOnAFriendNorStepWithoutTheActionPoints() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		Thread t = driver.play("DoHumanTurn", 0);
		// ALPHA turns south and steps onto BRAVO, then END MOVE (the menu is END MOVE, CANCEL, SIGNAL)
		driver.keys("     ppq");
		assertEquals(new Point(36, 25), alpha.MapPos);
		driver.keys("  ");
		driver.idle();
		// CANNOT STOP ON OTHER UNIT: back where it stood, with the points it had there
		assertEquals(new Point(36, 24), alpha.MapPos);
		// 38 is 40 less the two turns. The step onto BRAVO is given back.
		assertEquals(38, alpha.currentActionPoints);
		// 3 points are below a floor step's 4, so Q neither moves ALPHA nor charges it.
		alpha.currentActionPoints = 3;
		t = driver.play("DoHumanTurn", 0);
		driver.keys("     q");
		driver.idle();
		assertEquals(new Point(36, 24), alpha.MapPos);
		assertEquals(3, alpha.currentActionPoints);
		assertTrue(t.isAlive());
	}

	@Test
	public void anItemDroppedInBushesCanBeHidden() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0];
		// (43, 12) lies in the bushes from (42, 10) to (46, 14).
		alpha.MoveUnit(43, 12);
		alpha.burdonAdjustedActionPoints = alpha.currentActionPoints = 40;
		Item rifle = alpha.itemHeld;
		// DO YOU WANT TO HIDE THIS OBJECT? NO, YES
		Thread t = driver.play("DropItem", alpha, true);
		driver.keys("a ");
		t.join(5000);
		assertNull(alpha.itemHeld);
		// Dropping costs 4 points here.
		assertEquals(36, alpha.currentActionPoints);
		assertSame(rifle, s.GetItemsAtPos(new Point(43, 12)).elementAt(0));
		// the square still shows the bushes once ALPHA moves off
		assertEquals(SampleScenarios.BUSHES, alpha.UnderneathUnit);
	}

	@Test
	public void theComputerSinglesOutTheBestArmedEnemyAndStepsWhereItIsNotSeen() throws Exception
	{
		assassins(true);
		Unit alpha = s.Units[0], bravo = s.Units[1], guard = guardAt(51, 14);
		driver.stop();
		// BRAVO carries a grenade more than ALPHA, and the guard's threat counts the enemy's items
		Item grenade = new Item(s, SampleScenarios.GRENADE);
		grenade.owner = bravo.number;
		s.AddItem(grenade);
		// Team 1 still remembers both agents for 3 rounds, so both count as threats.
		alpha.RoundsUntilForgotten[1] = bravo.RoundsUntilForgotten[1] = 3;
		driver.call("CalculateGreatestThreat", guard);
		assertSame(bravo, guard.MaxThreat);
		// ALPHA, south of the guard and facing it, sees every square around it but the two behind
		// the compound's corner; the guard, out of points to shoot, steps north-east behind it
		alpha.MoveUnit(51, 20);
		alpha.headding = 0;
		bravo.headding = s.Units[2].headding = 6;
		guard.headding = 4;
		guard.currentActionPoints = 6;
		guard.burdonAdjustedActionPoints = 60;
		driver.call("DoSafeComputerUnitShot", guard);
		assertEquals(new Point(52, 13), guard.MapPos);
	}

	@Test
	public void theComputerFiresOnlyShotsItsWeaponHasAndKeepsItsTargetSquares() throws Exception
	{
		assassins(true);
		// a grenade has no shot: the guard facing ALPHA does not fire it
		Unit guard = guardAt(40, 24);
		guard.headding = 6;
		guard.itemHeld = new Item(s, SampleScenarios.GRENADE);
		guard.currentActionPoints = 40;
		Thread t = driver.play("DoComputerUnitShot", guard, 0);
		t.join(20000);
		assertFalse(t.isAlive());
		// The grenade's ammo and the guard's points are unchanged: nothing was fired.
		assertEquals(65535, guard.itemHeld.ammo);
		assertEquals(40, guard.currentActionPoints);
		// GUARD 2 shoots at the drum its team wants destroyed, over and over, as BRAVO stands in
		// the way and takes every shot
		Unit shooter = s.Units[5], inTheWay = s.Units[1];
		inTheWay.MoveUnit(58, 20);
		inTheWay.currentConstitution = inTheWay.maxConstitution = 2000;
		shooter.MoveUnit(58, 22);
		shooter.SetIsInPlay(true);
		shooter.headding = 0;
		shooter.currentActionPoints = shooter.burdonAdjustedActionPoints = 40;
		// Index 0 into the team's target arrays set below.
		shooter.TerrainsWantToDestroy = new int[] {0};
		Team guards = s.Teams[1];
		guards.TargetTerrainLocation = new Point[] {new Point(58, 18)};
		guards.TargetTerrainGenericValue = new int[] {SampleScenarios.DRUM};
		// The shooter's first waypoint, node 2.
		guards.TargetTerrainClosestNode = new int[] {shooter.PatrolRouteWayPoints[0]};
		t = driver.play("ComputerShootAtTerrain", shooter);
		t.join(60000);
		assertNull(driver.failure);
		assertTrue(shooter.currentActionPoints < 10);
		// BRAVO takes the shots, so the drum stands and the target stays.
		assertEquals(new Point(58, 18), guards.TargetTerrainLocation[0]);
	}

	@Test
	public void scriptsReadUnitArraysByTheIndexOnTopAndFindUnitsByName() throws Exception
	{
		assassins(true);
		driver.stop();
		Unit alpha = s.Units[0];
		alpha.RoundsUntilForgotten[1] = 4;
		// 0xa5 0x13 and 0x1e replace the index on top with the morale value and rounds until forgotten
		assertEquals(5, driver.call("CauseAndEffectProcessor", alpha, new int[] {0xa5, 0x13, 0x01}, 0, null, alpha.MapPos, 1));
		assertEquals(4, driver.call("CauseAndEffectProcessor", alpha, new int[] {0xa5, 0x1e, 0x01}, 0, null, alpha.MapPos, 1));
		// 0x12c passes over a removed unit's empty slot
		s.RemoveUnit(s.Units[4]);
		// GUARD 2 is found at index 5. With GUARD 1 removed, its name gives -1.
		assertEquals(5, driver.call("CauseAndEffectProcessor", alpha, SampleScenarios.script(0x12c, "GUARD 2", 0x01), 0, null, alpha.MapPos, 0));
		assertEquals(-1, driver.call("CauseAndEffectProcessor", alpha, SampleScenarios.script(0x12c, "GUARD 1", 0x01), 0, null, alpha.MapPos, 0));
	}
}
