/*
 * Starts the game as an applet through AppletHost, setting page parameters before GameDriver
 * starts it, and checks the scenario menu and the message shown for bad parameters; the @After
 * method closes each test's driver.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game as an applet: its scenario menu comes from the page's parameters. */
public class AppletTest
{
	private AppletHost host = new AppletHost();
	private GameDriver driver;

	@After
	public void close()
	{
		driver.close();
	}

	@Test
	public void theMenuListsTheNamedScenariosAndPagesPastFive()
	{
		host.parameters.put("scenarios", "A/B/C/D/E/F");
		host.parameters.put("files", "TheAssassins/TheAssassins/TheAssassins/TheAssassins/TheAssassins/TheRescue");
		driver = new GameDriver(host);
		assertEquals(1, driver.idle());
		assertArrayEquals(new String[] {"A", "B", "C", "D", "E", "F"}, (String[])((Object[])driver.get("obGamePositionData"))[1]);
		// Key 6 pages on, leaving 5 in obGamePositionData[0], so key 1 then picks the sixth entry,
		// F, loaded from TheRescue.
		driver.keys("6");
		driver.idle();
		assertEquals(5, ((Object[])driver.get("obGamePositionData"))[0]);
		driver.keys("1");
		assertEquals(2, driver.idle());
		assertEquals("TheRescue", driver.scenario().ScenarioClassName);
		assertEquals("Done", host.status);
	}

	@Test
	public void missingParametersStopTheApplet()
	{
		// A fresh AppletHost has no files parameter, since only its main fills in defaults.
		host.parameters.put("scenarios", "A");
		driver = new GameDriver(host);
		GameDriver.waitUntil(() -> driver.get("obGamePositionData") != null && "/U/Q0E0E/P0B05BAD APPLET PARAMETERS".equals(driver.message()), 20000);
		assertEquals("/U/Q0E0E/P0B05BAD APPLET PARAMETERS", driver.message());
	}
}
