import java.io.ByteArrayOutputStream;
import java.net.URL;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * One sound effect. The built-in sound n is the class-path resource Sound<n>.wav. The sound is kept
 * as PCM data and a line is opened only while it plays, so a machine with no audio device stays
 * silent but still reports the sound's length, and PlayWait still waits that long.
 */
final class LaserSquadSoundObject
{
	private AudioFormat format = null;
	private byte[] data = null;
	private long length = 0;	// milliseconds
	private boolean bMute;
	private Clip clip = null;

	public LaserSquadSoundObject(int n, LaserSquad game, boolean mute) throws LSException
	{
		this(LaserSquadSoundObject.class.getClassLoader().getResource("Sound" + n + ".wav"), game, mute);
	}

	public LaserSquadSoundObject(URL url, LaserSquad game, boolean mute)
	{
		bMute = mute;
		try
		{
			AudioInputStream ais = AudioSystem.getAudioInputStream(url);
			format = ais.getFormat();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = ais.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
			ais.close();
			data = bytes.toByteArray();
			// Whole frames times 1000 over the frame rate gives milliseconds: 2400 one-byte frames
			// at 8000 per second give 300.
			length = (long)(data.length / format.getFrameSize() * 1000L / format.getFrameRate());
		}
		catch (Exception e)
		{
			// On any failure data stays null and length 0, so Start plays nothing and PlayWait
			// returns at once.
			System.out.println("Failed to load sound " + url + ": " + e);
		}
	}

	public long GetSoundLength()
	{
		return length;
	}

	public synchronized void SetMute(boolean mute)
	{
		bMute = mute;
		if (mute)
			Stop();
	}

	public void Play()
	{
		Start(0);
	}

	public void Loop()
	{
		Start(Clip.LOOP_CONTINUOUSLY);
	}

	public void PlayWait()
	{
		Play();
		try
		{
			// Sleeps the full length even when muted or silent, so game timing is the same either
			// way.
			Thread.sleep(length);
		}
		catch (InterruptedException e)
		{
		}
	}

	public synchronized void Stop()
	{
		if (clip != null)
		{
			clip.close();
			clip = null;
		}
	}

	private synchronized void Start(int loops)
	{
		// At most one line is open per sound.
		Stop();
		if (bMute || data == null)
			return;
		try
		{
			final Clip c = AudioSystem.getClip();
			c.open(format, data, 0, data.length);
			// A finished play closes its own line.
			c.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) c.close(); });
			clip = c;
			c.loop(loops);
		}
		catch (Exception e)
		{
			// No audio device: the sound stays silent.
		}
	}
}
