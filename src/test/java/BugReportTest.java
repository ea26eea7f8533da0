/*
 * Checks crash and bug reporting against a report server run as a separate Java process, reached
 * by pointing the JVM's HTTP proxy properties at it. The server is given a temporary file, which
 * each test empties and then reads back as what was sent. A crash is forced by clearing
 * SoundObjects before a key release, and bReportBugs decides whether the report is sent or shown
 * in a TextArea.
 */
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Crash and bug reports, sent to the stand-in in stubs/ through the JVM's proxy settings. */
public class BugReportTest
{
	private static Process server;
	private static File reports;
	private GameDriver driver;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Binding port 0 gets a free port from the system; the socket is closed again so the
		// server process can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		reports = File.createTempFile("reports", ".txt");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BugReportServer.java",
			Integer.toString(port), reports.getPath()).inheritIO().start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		// Polls until the server accepts a connection, so no test sends a report before it
		// listens.
		GameDriver.waitUntil(() -> {
			try (java.net.Socket c = new java.net.Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}, 20000);
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@After
	public void close()
	{
		driver.close();
	}

	private String reports() throws Exception
	{
		return new String(Files.readAllBytes(reports.toPath()));
	}

	/** Makes the game crash with its next key: the sounds are gone. */
	private void crash(boolean reportBugs)
	{
		driver = new GameDriver();
		driver.idle();
		driver.set("bReportBugs", reportBugs);
		driver.set("SoundObjects", null);
		driver.game.keyReleased(new java.awt.event.KeyEvent(driver.game, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, '1', '1'));
	}

	@Test
	public void aCrashIsSentWhenReportBugsIsOn() throws Exception
	{
		Files.write(reports.toPath(), new byte[0]);
		crash(true);
		// Waits for both the sent report and the end of the game's main thread, which the test
		// then checks along with the emptied applet.
		GameDriver.waitUntil(() -> reports.length() > 0 && driver.mainThread() == null, 20000);
		String sent = reports();
		assertTrue(sent, sent.startsWith("http://bugreports.example/ReportBug.php?Game=LS =="));
		assertNull(driver.mainThread());
		assertEquals(0, driver.game.getComponentCount());
	}

	@Test
	public void aCrashIsShownForMailingWhenReportBugsIsOff() throws Exception
	{
		Files.write(reports.toPath(), new byte[0]);
		crash(false);
		GameDriver.waitUntil(() -> driver.game.getComponentCount() > 0 && ((TextArea)driver.game.getComponent(0)).getText().length() > 0, 20000);
		assertTrue(driver.game.getComponent(0) instanceof TextArea);
		assertTrue(((TextArea)driver.game.getComponent(0)).getText().startsWith("=="));
		assertEquals("", reports());
	}

	@Test
	public void aMissingItemIsReportedOnlyWhenReportBugsIsOn() throws Exception
	{
		Files.write(reports.toPath(), new byte[0]);
		// Not started, so init is never called and GetTerrain runs on the test thread.
		driver = new GameDriver(false, null);
		driver.set("scenario", Scenario.LoadScenario(driver.game, "TheAssassins"));
		// Writing BaseItemPic straight into the map marks an item on (3,3) without AddItem;
		// GetTerrain answers Terrains[0] either way, and only the report file differs.
		driver.scenario().SetMapContents(3, 3, driver.scenario().BaseItemPic);
		driver.set("bReportBugs", false);
		assertSame(driver.scenario().Terrains[0], driver.call("GetTerrain", 3, 3));
		assertEquals("", reports());
		driver.set("bReportBugs", true);
		assertSame(driver.scenario().Terrains[0], driver.call("GetTerrain", 3, 3));
		assertTrue(reports().contains("ReportBug.php"));
	}
}
