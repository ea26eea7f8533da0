import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does a browser's part for the game as an applet in a page: it hands the applet its parameters,
 * a document base and a status line, places it in a 512x384 window and starts it. Run with
 * name=value arguments; by default it lists the shipped scenarios:
 * java -cp target/classes:target/test-classes AppletHost
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
	final Map<String, String> parameters = new HashMap<>();
	String status = "";

	public static void main(String[] args)
	{
		AppletHost host = new AppletHost();
		// Defaults, which the arguments override; the two lists pair up by position, names with
		// scenario files.
		host.parameters.put("scenarios", "THE ASSASSINS/THE RESCUE");
		host.parameters.put("files", "TheAssassins/TheRescue");
		for (String a : args)
			host.parameters.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		Frame f = new Frame("Laser Squad applet");
		f.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				System.exit(0);
			}
		});
		host.start(new LaserSquad(), f);
	}

	/** Places the applet in the frame and starts it as a browser does. */
	void start(Applet applet, Frame f)
	{
		applet.setStub(this);
		// Shown before sizing, so the insets hold the real border sizes and the content area comes
		// out at 512x384.
		f.setVisible(true);
		f.setSize(512 + f.getInsets().left + f.getInsets().right, 384 + f.getInsets().top + f.getInsets().bottom);
		f.add("Center", applet);
		f.validate();
		// Sized before init, as a page sizes an applet before starting it.
		applet.setSize(512, 384);
		applet.init();
		applet.start();
	}

	public boolean isActive(){return true;}
	/**
	 * The class file's own URL, so relative resources resolve in the classes directory.
	 */
	public URL getDocumentBase(){return AppletHost.class.getResource("/LaserSquad.class");}
	public URL getCodeBase(){return getDocumentBase();}
	public String getParameter(String name){return parameters.get(name);}
	public AppletContext getAppletContext(){return this;}
	public void appletResize(int width, int height){}

	public AudioClip getAudioClip(URL url){return null;}
	public Image getImage(URL url){return Toolkit.getDefaultToolkit().getImage(url);}
	public Applet getApplet(String name){return null;}
	public Enumeration<Applet> getApplets(){return Collections.emptyEnumeration();}
	public void showDocument(URL url){}
	public void showDocument(URL url, String target){}
	public void showStatus(String s)
	{
		// Kept so tests can check the last status.
		status = s;
		System.out.println(s);
	}
	public void setStream(String key, InputStream stream){}
	public InputStream getStream(String key){return null;}
	public Iterator<String> getStreamKeys(){return Collections.emptyIterator();}
}
