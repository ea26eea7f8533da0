import static org.junit.Assert.*;

import org.junit.Test;

/** The sound lengths that time the game's animations, muted or not, with or without a sound device. */
public class LaserSquadSoundObjectTest
{
	@Test
	public void builtInSoundsReportTheirLengthAndPlayWaitWaitsThatLong() throws Exception
	{
		LaserSquadSoundObject muted = new LaserSquadSoundObject(5, null, true);
		LaserSquadSoundObject audible = new LaserSquadSoundObject(5, null, false);
		// Sound5.wav is 0.3 s at 8 kHz
		assertEquals(300, muted.GetSoundLength());
		assertEquals(300, audible.GetSoundLength());
		long start = System.currentTimeMillis();
		muted.PlayWait();
		// Slack for sleep and clock granularity.
		assertTrue(System.currentTimeMillis() - start >= 290);
		audible.Loop();
		// Muting stops the loop; the length stays the same.
		audible.SetMute(true);
		audible.Stop();
		assertEquals(300, audible.GetSoundLength());
	}

	@Test
	public void aMissingSoundIsSilentWithNoLength() throws Exception
	{
		// There is no Sound99.wav, so loading fails quietly.
		LaserSquadSoundObject none = new LaserSquadSoundObject(99, null, false);
		assertEquals(0, none.GetSoundLength());
		none.Play();
		none.PlayWait();
		none.Stop();
	}
}
