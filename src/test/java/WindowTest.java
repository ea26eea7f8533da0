import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that need a displayable component, the game in its frame, without its thread. */
abstract class WindowTest
{
	static GameDriver driver;

	@BeforeClass
	public static void window()
	{
		// One windowed driver for all of a subclass's tests, closed after them.
		driver = new GameDriver(false, null);
	}

	@AfterClass
	public static void close()
	{
		driver.close();
	}
}
