import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Setting up a game from the scenario menu: controls, players and level, armour, equipment, deployment. */
public class SetupJobsTest
{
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
		driver.keys("1");
		assertEquals(2, driver.idle());
		assertEquals("TheAssassins", driver.scenario().ScenarioClassName);
	}
}
