/*
 * These tests check how the game reads its settings and builds its scenario list. The first writes
 * an applet-style HTML settings file into the class directory and starts a GameDriver on it. The
 * second runs GameDriver in a child JVM whose classpath holds a copy of that directory without the
 * scenario classes. The third flips every popup checkbox. All three locate the class directory
 * through the shared `classes` field, and they read game fields through `driver.get`.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** The settings file beside the classes, and the scenario list built from that directory. */
public class SettingsTest
{
	/**
	 * The directory LaserSquad.class was loaded from. Tests write their settings file into it and
	 * copy its contents, so the game finds both beside its classes.
	 */
	private static final File classes = new File(LaserSquad.class.getResource("LaserSquad.class").getPath()).getParentFile();

	@Test
	public void eachSettingIsReadFromTheSettingsFileNamedOnTheCommandLine() throws Exception
	{
		File settings = new File(classes, "TestSettings.html");
		FileWriter w = new FileWriter(settings);
		// Parameter names appear in upper and lower case, quoted and unquoted. `files` is a
		// slash-separated list whose order the assertions below depend on.
		w.write("<html><applet code=LaserSquad.class width=512 height=384>\n<PARAM NAME=\"sound\" VALUE=\"off\">\n"
			+ "<param name=savemode value=text>\n<param name=\"reportbugs\" value=\"off\">\n<param name=\"charset\" value=\"Charset.gif\">\n"
			+ "<param name=\"files\" value=\"TheRescue/TheAssassins\">\n</applet></html>\n");
		w.close();
		GameDriver driver = new GameDriver(true, "TestSettings.html");
		try
		{
			assertEquals(1, driver.idle());
			assertEquals(false, driver.get("bPlaySound"));
			assertEquals(false, driver.get("bUseFileLoadSave"));
			assertEquals(false, driver.get("bReportBugs"));
			// The files setting lists THE RESCUE first, the reverse of the default menu order that
			// SetupJobsTest expects.
			assertArrayEquals(new String[] {"THE RESCUE", "THE ASSASSINS"}, (String[])((Object[])driver.get("obGamePositionData"))[1]);
		}
		finally
		{
			driver.close();
			// Deleting the file in `finally` keeps it out of the shared class directory, even when
			// an assertion fails.
			settings.delete();
		}
	}

	@Test
	public void withNoScenarioTheGameSaysSo() throws Exception
	{
		Path dir = Files.createTempDirectory("noscenarios");
		// Copies every top-level entry except names starting with "The", which drops TheRescue and
		// TheAssassins along with anything else so named.
		for (File f : classes.listFiles())
			if (!f.getName().startsWith("The"))
				Files.copy(f.toPath(), dir.resolve(f.getName()));
		// Puts the copy first and removes the original class directory entry, but only where a
		// path separator follows it.
		String path = dir + File.pathSeparator + System.getProperty("java.class.path").replace(classes.getPath() + File.pathSeparator, "");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", path, "GameDriver").redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, so this also waits for the
		// game to end.
		String out = new String(p.getInputStream().readAllBytes());
		// The output is passed as the message, so a failure shows everything the game printed,
		// control sequences included.
		assertTrue(out, out.contains("/P0B04NO SCENARIOS FOUND/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY"));
	}

	@Test
	public void thePopupTogglesSoundReportsAndTextSave()
	{
		GameDriver driver = new GameDriver();
		try
		{
			driver.idle();
			java.awt.PopupMenu popup = (java.awt.PopupMenu)driver.get("popup");
			for (int i = 0; i < popup.getItemCount(); i++)
				if (popup.getItem(i) instanceof java.awt.CheckboxMenuItem)
				{
					java.awt.CheckboxMenuItem item = (java.awt.CheckboxMenuItem)popup.getItem(i);
					item.setState(!item.getState());
					// An AWT CheckboxMenuItem does not fire an ItemEvent from setState, so the
					// event is delivered by hand after each flip.
					driver.game.itemStateChanged(new java.awt.event.ItemEvent(item, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, item, 0));
				}
			// All three settings end false after one flip each, so each must have started true.
			assertEquals(false, driver.get("bPlaySound"));
			assertEquals(false, driver.get("bReportBugs"));
			assertEquals(false, driver.get("bUseFileLoadSave"));
		}
		finally
		{
			driver.close();
		}
	}
}
