/*
 * Tests LaserSquadScenarioFile loading on the shipped scenarios and on data built with
 * ScenarioEncoder and loaded through EncodedScenario. Most cases start from
 * SampleScenarios.assassins, change a few fields, and check the loaded Scenario. The error cases
 * check the loader's messages for a wrong version, unreadable data and an unknown class. The image
 * case writes raw bits into EncodedScenario.data and calls the private getImage through
 * reflection. EncodedScenario.data is static, so a value set in one test stays for the next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** LaserSquadScenarioFile.GetScenario on encoded data, and the shipped scenarios. */
public class ScenarioFileTest extends WindowTest
{

	@Test
	public void theShippedScenariosLoad() throws LSException
	{
		Scenario a = Scenario.LoadScenario(driver.game, "TheAssassins");
		assertEquals("THE ASSASSINS", a.name);
		assertEquals(80, a.MapWidth);
		assertEquals(50, a.MapHeight);
		assertNotNull(a.EndOfGameEffects);
		assertEquals(1, a.ExtraPlayerOptionsStrings.length);
		assertEquals("BONUS", a.caeRoutineNames[0]);
		assertEquals(6, a.Briefing.length);
		Scenario r = Scenario.LoadScenario(driver.game, "TheRescue");
		assertEquals(2, r.MaxLevel);
		assertTrue(r.Teams[0].IsEither() && r.Teams[1].IsEither());
		assertArrayEquals(new int[] {200, 120}, r.Teams[1].CreditsAtLevel);
		assertEquals(1, r.ScenarioSystemFlags);
		assertEquals(512, r.Sprites.getWidth(null));
	}

	@Test
	public void fieldsAreReadBackAsWritten() throws LSException
	{
		ScenarioEncoder e = SampleScenarios.assassins();
		// Each change here gives the loaded scenario a value that can be checked on its own.
		e.teams.get(1).Targets = new int[][] {{58, 18, 5, SampleScenarios.DRUM}};
		e.teams.get(1).TerrainsCanDestroy = new int[] {SampleScenarios.DOOR};
		// Unit 4 carries a clip with 20 rounds not in hand and a knife in hand (last column 1), so
		// itemHeld is the knife and both items count toward weightCarried.
		e.units.get(4).carried = new int[][] {{SampleScenarios.CLIP, 20, 0}, {SampleScenarios.KNIFE, 0, 1}};
		// Tag 15 puts its long array in slot 3 of caeArrays, and -2 must come back negative from
		// its 32 written bits; tag 3 sets PathNodeLimit to 40.
		e.tags.add(new Object[] {15, 3, new long[] {7, -2, 0x7FFFFFFFL}});
		e.tags.add(new Object[] {3, 40});
		Scenario s = EncodedScenario.load(e, driver.game);
		assertEquals(SampleScenarios.DRUM, s.Teams[1].TargetTerrainGenericValue[0]);
		assertEquals(new java.awt.Point(58, 18), s.Teams[1].TargetTerrainLocation[0]);
		assertArrayEquals(new int[] {SampleScenarios.DOOR}, s.Teams[1].TerrainsCanDestroy);
		assertEquals(SampleScenarios.KNIFE, s.Units[4].itemHeld.genericNumber);
		assertEquals(3, s.Units[4].weightCarried);
		assertEquals(-10, s.Units[0].MorraleValues[0]);
		assertEquals(40, s.PathNodeLimit);
		assertNull(s.caeArrays[0]);
		assertArrayEquals(new int[] {7, -2, 0x7FFFFFFF}, s.caeArrays[3]);
		// The cell shows the key's generic number plus 8, the first item picture in this scenario.
		assertEquals(SampleScenarios.KEY + 8, s.GetMapContents(41, 25));
	}

	@Test
	public void aScenarioWithoutRegionsHasNoNodeDataOrRegions() throws LSException
	{
		ScenarioEncoder e = SampleScenarios.assassins();
		e.NumberOfRegions = 0;
		e.Nodes = new int[0][];
		for (ScenarioEncoder.UnitData u : e.units)
			u.RegionThreatValues = new int[0];
		Scenario s = EncodedScenario.load(e, driver.game);
		assertNull(s.RegionDefinition);
		assertNull(s.NodeConnections);
		assertEquals(0, s.GetRegion(s.Units[0]));
		assertNull(s.Units[0].RegionThreatValues);
	}

	@Test
	public void badDataGivesTheLoadersMessages()
	{
		ScenarioEncoder e = SampleScenarios.assassins();
		e.version = 2;
		try
		{
			EncodedScenario.load(e, driver.game);
			fail();
		}
		catch (LSException x)
		{
			assertTrue(x.getMessage().contains("UPDATE YOUR VERSION"));
		}
		// Four characters are too short to hold a scenario, so loading the class by name must fail
		// with the loader's message.
		EncodedScenario.data = new String[] {"AAAA"};
		try
		{
			Scenario.LoadScenario(driver.game, "EncodedScenario");
			fail();
		}
		catch (LSException x)
		{
			assertTrue(x.getMessage().contains("CAN'T LOAD SCENARIO FILE"));
		}
		try
		{
			Scenario.LoadScenario(driver.game, "NoSuchScenario");
			fail();
		}
		catch (LSException x)
		{
			assertTrue(x.getMessage().contains("CAN'T FIND SCENARIO FILE"));
		}
	}

	@Test
	public void aRawImageIsOpaque() throws Exception
	{
		// format 2: width and height as two bytes each, then one 24-bit pixel
		ScenarioEncoder e = new ScenarioEncoder();
		// Each pair is value, bit count: format 2, width 1 as two bytes, height 1, one pixel
		// 0x123456, then 4 zero bits, 72 bits in all, or exactly 12 characters.
		for (long[] b : new long[][] {{2, 12}, {0, 8}, {1, 8}, {0, 8}, {1, 8}, {0x123456, 24}, {0, 4}})
			e.bits(b[0], (int)b[1]);
		// The private out is read directly, because encode would first reset it and write a whole
		// scenario.
		java.lang.reflect.Field written = ScenarioEncoder.class.getDeclaredField("out");
		written.setAccessible(true);
		EncodedScenario.data = new String[] {written.get(e).toString()};
		java.lang.reflect.Method getImage = LaserSquadScenarioFile.class.getDeclaredMethod("getImage", java.awt.Component.class);
		getImage.setAccessible(true);
		java.awt.image.PixelGrabber pixel = new java.awt.image.PixelGrabber((java.awt.Image)getImage.invoke(new EncodedScenario(), driver.game), 0, 0, 1, 1, true);
		pixel.grabPixels();
		// An alpha of 0xFF marks the raw pixel as opaque.
		assertEquals(0xFF123456, ((int[])pixel.getPixels())[0]);
	}
}
