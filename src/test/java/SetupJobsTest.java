/*
 * These tests drive scenario setup by sending keystrokes through GameDriver, then check the game's
 * fields and its Scenario object. Each test gets a fresh game from the field initializer, and
 * @After closes it. Some tests reach into the game directly: they swap in a scenario, change units
 * or scripts, or run a named setup step on its own thread with `driver.play`. `idle()` is compared
 * with small integers that the tests use to tell which stage of setup the game has reached.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

/** Setting up a game from the scenario menu: controls, players and level, briefing, armour, equipment, deployment. */
public class SetupJobsTest
{
	/**
	 * JUnit builds a new instance for each test method, so every test starts its own game.
	 */
	private GameDriver driver = new GameDriver();

	@After
	public void close()
	{
		driver.close();
	}

	@Test
	public void menuListsTheScenariosInTheSettingsOrderAndStartsTheChosenOne()
	{
		assertEquals(1, driver.idle());
		assertArrayEquals(new String[] {"THE ASSASSINS", "THE RESCUE"}, (String[])((Object[])driver.get("obGamePositionData"))[1]);
		// "1" picks the first listed entry, so the default order above makes it THE ASSASSINS.
		driver.keys("1");
		assertEquals(2, driver.idle());
		assertEquals("TheAssassins", driver.scenario().ScenarioClassName);
		driver.game.actionPerformed(new ActionEvent(this, 0, "Briefing"));
		// The panel may be added after actionPerformed returns, so this polls for up to 5 seconds.
		GameDriver.waitUntil(() -> driver.game.getComponentCount() > 0, 5000);
		assertTrue(driver.game.getComponent(0) instanceof BriefingPanel);
	}

	@Test
	public void redefinedKeysReplaceTheDefaults()
	{
		driver.keys("12");
		// VK_J is pressed twice but is stored once: six presses give the five keys J, L, I, K,
		// ENTER.
		for (int k : new int[] {KeyEvent.VK_J, KeyEvent.VK_L, KeyEvent.VK_I, KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_ENTER})
			driver.key(k, (char)k);
		driver.keys("1");
		assertEquals(0, driver.idle());
		assertArrayEquals(new int[] {KeyEvent.VK_J, KeyEvent.VK_L, KeyEvent.VK_I, KeyEvent.VK_K, KeyEvent.VK_ENTER}, (int[])driver.get("Keys"));
	}

	@Test
	public void onePlayerPicksAnEitherTeamAndThenTheLevel()
	{
		driver.keys("21112");
		assertEquals(4, driver.idle());
		Scenario s = driver.scenario();
		assertTrue(s.Teams[0].IsHuman() && !s.Teams[0].IsComputer());
		assertTrue(s.Teams[1].IsComputer() && !s.Teams[1].IsHuman());
		// At this level team 0 gets 120 credits, against 150 at level 0 with two players.
		assertEquals(2, s.DifficultyLevel);
		assertEquals(120, s.Teams[0].Credits);
		assertEquals(3, s.Teams[1].MemoryLength);
		assertNotNull(s.Units[6]);
	}

	@Test
	public void aDigitPastThePicksLeftStillPicksAListedEitherTeam()
	{
		// With one fewer '1' than the previous test, team 1 becomes human rather than team 0. The
		// game then still waits at the level question, and idle returns 0.
		driver.keys("2112");
		assertEquals(0, driver.idle());
		assertTrue(driver.message().contains("WHICH LEVEL?"));
		Scenario s = driver.scenario();
		assertTrue(s.Teams[1].IsHuman() && !s.Teams[1].IsComputer());
		assertTrue(s.Teams[0].IsComputer() && !s.Teams[0].IsHuman());
	}

	@Test
	public void twoPlayersMakeEveryEitherTeamHuman()
	{
		driver.keys("212");
		assertEquals(4, driver.idle());
		Scenario s = driver.scenario();
		assertTrue(s.Teams[0].IsHuman() && s.Teams[1].IsHuman());
		assertEquals(0, s.DifficultyLevel);
		assertEquals(150, s.Teams[0].Credits);
	}

	@Test
	public void creditsAtTheChosenLevelGoOnlyToHumanTeams() throws Exception
	{
		ScenarioEncoder e = SampleScenarios.assassins();
		// With two levels, choosing level 2 selects index 1 of each table: 90 credits for the
		// human team and a memory length of 2 for the computer team.
		e.MaxLevel = 2;
		e.teams.get(0).CreditsAtLevel = new int[] {150, 90};
		e.teams.get(1).MemoryLengthAtLevel = new int[] {5, 2};
		driver.idle();
		driver.set("scenario", EncodedScenario.load(e, driver.game));
		// Runs only the player-and-level step on its own thread. The test then types its answers,
		// waits up to 5 s, and checks that no failure was recorded.
		Thread t = driver.play("SelectNumberOfPlayersAndLevel");
		driver.keys("12");
		t.join(5000);
		assertNull(driver.failure);
		assertEquals(90, driver.scenario().Teams[0].Credits);
		assertEquals(2, driver.scenario().Teams[1].MemoryLength);
	}

	@Test
	public void armourEquipmentAndDeploymentThenReinforcements()
	{
		// the scenario's setup script runs once the players are chosen
		driver.keys("11");
		Scenario s = driver.scenario();
		// The script reads team 0's victory points, adds 7 and stores them back, so after setup
		// they read 7.
		s.SetupEffects = SampleScenarios.script(SampleScenarios.GET_VP, 0, SampleScenarios.ADD, 7, SampleScenarios.SET_VP, 0, SampleScenarios.RETURN, 0);
		driver.keys("1");
		assertEquals(4, driver.idle());
		assertEquals(7, s.Teams[0].VictoryPoints);
		driver.keys("p");
		// Each purchase lowers the team's credits: 140 after "p", then 120 after " ap", with a
		// rifle as unit 0's first item.
		assertEquals(140, s.Teams[0].Credits);
		driver.keys(" ap");
		assertEquals(5, driver.idle());
		assertEquals(120, s.Teams[0].Credits);
		assertEquals(SampleScenarios.RIFLE, ((Item)s.GetUnitItemList(s.Units[0]).elementAt(0)).genericNumber);
		driver.game.actionPerformed(new ActionEvent(this, 0, "Back to Armour"));
		assertEquals(4, driver.idle());
		driver.keys("  ");
		driver.idle();
		driver.keys(" ");
		assertEquals(-1, (int)(Integer)driver.scenario().Units[0].startRound);
		// These keys deploy units 0 to 2 in a column at x 38, from row 25 up to row 23. Unit 4
		// stands at (50, 8), and unit 3 stays out of play until a later round.
		driver.keys("oo q q ");
		driver.idle();
		assertEquals(new Point(38, 25), s.Units[0].MapPos);
		assertEquals(new Point(38, 24), s.Units[1].MapPos);
		assertEquals(new Point(38, 23), s.Units[2].MapPos);
		// Halving gives 1, so the armour weight is 2 or 3.
		assertEquals(1, s.Units[0].armourWeight / 2);
		assertEquals(new Point(50, 8), s.Units[4].MapPos);
		assertFalse(s.Units[3].IsInPlay());
		// round 1: fire past the options and hand-over screens, end the turn; the guards move, and
		// the options screen of round 2 comes up
		driver.keys("   aaaa a ");
		// The computer team's turn can be slow, so this waits up to two minutes for the logged
		// input and an idle game.
		GameDriver.waitUntil(() -> driver.get("sbDebugUserInputLog").toString().equals("I79,80,81,65,32") && driver.waiting(), 120000);
		assertEquals(1, s.CurrentTurn);
		driver.keys(" ");
		assertEquals(2, s.CurrentTurn);
		driver.idle();
		assertTrue(s.Units[3].IsInPlay());
		// Unit 3 enters in round 2, somewhere in columns 35 to 37.
		assertTrue(s.Units[3].MapPos.x >= 35 && s.Units[3].MapPos.x <= 37);
	}

	@Test
	public void aBlankLineInTheBriefingsIntroductionTakesALineOfItsOwn() throws Exception
	{
		driver.keys("1");
		driver.idle();
		driver.scenario().Briefing[1] = "FIRST\nLAST";
		int height = briefingHeight();
		driver.scenario().Briefing[1] = "FIRST\n\nLAST";
		assertTrue(briefingHeight() > height);
	}

	/**
	 * Opens the briefing and reads the panel's private imageHeight by reflection. Removing the
	 * panel lets the next call find its own panel at index 0.
	 */
	private int briefingHeight() throws Exception
	{
		driver.game.actionPerformed(new ActionEvent(this, 0, "Briefing"));
		BriefingPanel panel = (BriefingPanel)driver.game.getComponent(0);
		java.lang.reflect.Field height = BriefingPanel.class.getDeclaredField("imageHeight");
		height.setAccessible(true);
		driver.game.remove(panel);
		return height.getInt(panel);
	}

	@Test
	public void aHumanTeamWithNoUnitToDeployHandsOnToTheNextHumanTeam() throws Exception
	{
		// THE RESCUE for two players: both teams human, the RESCUERS all placed by the scenario
		driver.keys("212");
		assertEquals(4, driver.idle());
		Scenario s = driver.scenario();
		for (int u = 0; u < 3; u++)
			s.Units[u].flags &= ~(SampleScenarios.EQUIPPABLE | SampleScenarios.DEPLOYABLE);
		Thread t = driver.play("EquipTeamsAndDeploy");
		assertEquals(4, driver.idle());
		// The step thread is still alive waiting for input, and the first element of the position
		// data now reads 1.
		assertTrue(t.isAlive());
		assertEquals(1, ((Object[])driver.get("obGamePositionData"))[0]);
	}
}
