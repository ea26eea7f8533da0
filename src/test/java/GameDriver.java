import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Runs the game as main does, in a 512x384 frame, and plays it through its key listener: each key
 * is pressed and released the way a player does it, and the driver waits until the game has taken
 * it (its input log changes) before the next one.
 */
final class GameDriver
{
	final Frame frame = new Frame("Laser Squad");
	final LaserSquad game = new LaserSquad();

	/** The game as an applet in a page, with the host doing the browser's part. */
	GameDriver(AppletHost host)
	{
		host.start(game, frame);
	}

	/** A game in its own frame; started sets its main thread going as main does. */
	GameDriver(boolean started, String settingsFile)
	{
		frame.setVisible(true);
		game.SetParentFrame(frame);
		if (settingsFile != null)
			game.SetSettingsFile(settingsFile);
		// Sized after setVisible, once the frame's insets are known, so the game gets 512x384.
		frame.setSize(512 + frame.getInsets().left + frame.getInsets().right, 384 + frame.getInsets().top + frame.getInsets().bottom);
		frame.add("Center", game);
		frame.validate();
		// Unstarted, no main thread runs; tests call the game's methods directly or through play.
		if (started)
			game.init();
	}

	GameDriver()
	{
		this(true, null);
	}

	/**
	 * Starts the game in its own process and prints the message it shows once it waits for a key;
	 * with the argument "close" it then closes the window as a user does.
	 */
	public static void main(String[] args)
	{
		GameDriver driver = new GameDriver();
		driver.idle();
		System.out.println(driver.message());
		if (args.length > 0)
			driver.game.windowClosing(new java.awt.event.WindowEvent(driver.frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
		// Ends the process even if game threads are still running.
		System.exit(1);
	}

	/** Types digits or letters, or presses the game keys O, P, Q, A and space, each once the game waits for it. */
	GameDriver keys(String keys)
	{
		for (char c : keys.toCharArray())
			key(c == ' ' ? KeyEvent.VK_SPACE : Character.toUpperCase(c), c);
		return this;
	}

	GameDriver key(int code, char c)
	{
		StringBuffer log = (StringBuffer)get("sbDebugUserInputLog");
		String before = log.toString();
		if (!waitUntil(() -> waiting() && settled(), 20000))
			throw new AssertionError("the game does not wait for a key");
		// These methods take a key on press, so the release waits until the log shows the press
		// was taken.
		boolean onPress = waitingIn("GetKey") || waitingIn("WaitForNewKeyPress") || waitingIn("DoCombatCursor");
		game.keyPressed(new KeyEvent(game, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		if (onPress)
			waitUntil(() -> changed(log, before), 5000);
		game.keyReleased(new KeyEvent(game, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
		// Both waits return quietly on timeout; only a game that never waits fails the key.
		waitUntil(() -> changed(log, before), 20000);
		waitUntil(() -> waiting() && settled(), 3000);
		return this;
	}

	private boolean changed(StringBuffer log, String before)
	{
		// A new log object counts as a change too.
		return get("sbDebugUserInputLog") != log || !log.toString().equals(before);
	}

	/** Still waiting a moment later: the game has not just taken the previous key. */
	private boolean settled()
	{
		sleep(30);
		return waiting();
	}

	/** Whether the game's main thread is waiting for a key. */
	boolean waiting()
	{
		// Prefix matches: WaitFor also covers WaitForNewKeyPress and any other WaitFor method.
		return waitingIn("WaitFor") || waitingIn("GetKey") || waitingIn("DoCombatCursor");
	}

	private boolean waitingIn(String method)
	{
		Thread t = mainThread();
		if (t != null)
			for (StackTraceElement e : t.getStackTrace())
				if (e.getMethodName().startsWith(method))
					return true;
		return false;
	}

	/** Once the fire crosshair waits for keys, puts it on the map square (x, y). */
	void aimAt(int x, int y)
	{
		waitUntil(() -> waitingIn("DoCombatCursor") && settled(), 20000);
		Point view = (Point)get("MapTL");
		set("FireCursor", new Point((x - view.x) * 32 + 32, (y - view.y) * 32 + 32));
	}

	/** Waits until the game stops for a key, and returns where it stands (iGamePosition). */
	int idle()
	{
		waitUntil(() -> waiting() && settled(), 30000);
		return (Integer)get("iGamePosition");
	}

	/** The game's thread named "main": the one init starts, or one that play starts. */
	Thread mainThread()
	{
		// The JVM's own main thread has this name too; only a LaserSquad frame on the stack picks
		// out the game's.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && t.getName().equals("main"))
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().equals("LaserSquad"))
						return t;
		return null;
	}

	/** Stops the game's own thread and runs one of its methods in its place; its exception, if any, is kept. */
	Thread play(String method, Object... args)
	{
		stop();
		Thread t = new Thread(() -> {
			try
			{
				result = call(method, args);
			}
			catch (Exception e)
			{
				failure = e;
			}
		}, "main");
		t.start();
		return t;
	}

	Exception failure;
	/** What the method that play ran returned. */
	Object result;

	static boolean waitUntil(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			sleep(5);
		}
		return true;
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	Scenario scenario()
	{
		return (Scenario)get("scenario");
	}

	/** The text last printed as a full-screen message (iGamePosition 0). */
	String message()
	{
		return ((Object[])get("obGamePositionData"))[0].toString();
	}

	Object get(String field)
	{
		try
		{
			Field f = LaserSquad.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(game);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	void set(String field, Object value)
	{
		try
		{
			Field f = LaserSquad.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(game, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Calls one of the game's own methods. */
	Object call(String name, Object... args) throws Exception
	{
		for (Method m : LaserSquad.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				try
				{
					return m.invoke(game, args);
				}
				catch (java.lang.reflect.InvocationTargetException e)
				{
					// Rethrows the game's own exception rather than the reflection wrapper.
					throw (Exception)e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	/** Ends the game's threads and closes the frame. */
	void close()
	{
		stop();
		frame.dispose();
	}

	@SuppressWarnings("removal")
	void stop()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && !t.getName().startsWith("AWT-"))
				for (StackTraceElement e : t.getStackTrace())
					if (e.getClassName().equals("LaserSquad"))
					{
						t.stop();
						try
						{
							// Waits up to 2 s for each thread to end.
							t.join(2000);
						}
						catch (InterruptedException x)
						{
						}
						break;
					}
	}
}
