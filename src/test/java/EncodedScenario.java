/** A scenario class whose data a test sets before loading it by name. */
public class EncodedScenario extends LaserSquadScenarioFile
{
	static String[] data;

	public EncodedScenario()
	{
		super(data);
	}

	static Scenario load(ScenarioEncoder e, java.awt.Component c) throws LSException
	{
		// Set before loading, since the constructor reads it.
		data = e.encode();
		return Scenario.LoadScenario(c, "EncodedScenario");
	}
}
