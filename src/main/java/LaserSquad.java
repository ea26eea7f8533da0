import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener
{

	private LaserSquadSoundObject[] SoundObjects = null ; // Sound effects

	private boolean bPlaySound = true; // Whether to play sound or not

	private boolean bFillScreen = false; // Whether to fill entire screen or not

	private boolean bUseFileLoadSave = true; // Whether to save to file or text

	private int printFlags = 8; // Print mode flags

	private int PrintX = 0; // Last X position printText target on screen
	private int PrintY = 0; // Last Y position printText target on screen
	private int PrintXR = 0; // Last X position printText target on screen last backspace position
	private int PrintYR = 0; // Last Y position printText target on screen last backspace position
	private int CharSetWidth; // Width of the Standard 8x8 character set

   private byte[] CharSet; // Bitmap of the standard 8x8 character set, two bits per pixel
   private int lastC1 = -1; // Used for anti-aliasing when setting font colour
   private int lastC2 = -1; // Used for anti-aliasing when setting font colour

   private Image[] CharSetTop = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null }; // Each possible charcter colour from 16
   private Image[] CharSetBottom = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null }; // Each possible charcter colour from 16

   private boolean NeedsToPrintHiddenMovement = true;
   private boolean SomeoneHasFiredDuringOpportunityFire = false;

	private BufferedImage LSImage = null; // Offscreen double buffering
	private Image currentCharSet;
   private Graphics LSGraph; // Offscreen double buffering

	private Scenario scenario = null;

    public Point MapView; // TopLeft of Map relative to TL Offset
    public Point MapTL;

private int[] Keys = new int[] {};
private Vector ExplodeList = new Vector(10,1);

private static final int KEYUP = 2;
private static final int KEYDOWN = 3;
private static final int KEYLEFT = 0;
private static final int KEYRIGHT = 1;
private static final int KEYSELECT = 4;
private static final int KEYBACKTOARMOUR = 5;

   private static final int[] colourData = {};

private static final String[] DefineKeyStrings = new String[] {
		"",
		"",
		"",
		"",
		""
};

   private Frame fParentFrame = null;

   private String SettingsFile = "LaserSquad.html";


private void SetupSoundFiles()
	{
		SoundObjects = new LaserSquadSoundObject[17];
      int i = 0;
      try
      {
			for(; i< SoundObjects.length; i++)
			{
            SoundObjects[i] = new LaserSquadSoundObject(i,this, !bPlaySound);
			}
      }
      catch(LSException e)
      {
			System.out.println(e.getMessage());
      }
   }

	private void LoadSettings()
   {
      String sCharSet = new String("Charset.gif");
		if (fParentFrame == null)
		{
         showStatus("Loading Paramaters......");
         String sSound = getParameter("sound");
         if (sSound != null && sSound.toLowerCase().equals("off"))
         {
				bPlaySound = false;
         }
         String sCSet = getParameter("charset");
         if (sCSet != null)
         {
         	sCharSet = sCSet;
         }
			String sBugs = getParameter("reportbugs");
			if (sBugs != null)
			{
				bReportBugs = !sBugs.toLowerCase().equals("off") && !sBugs.toLowerCase().equals("");
			}
			showStatus("Loading CharacterSet......");
		}
		else
		{
         ClassLoader cl = getClass().getClassLoader();
			URL uSettings = cl.getSystemResource("LaserSquad.class");
			String sFile = uSettings.toString();

			try
			{
				sFile = URLDecoder.decode(sFile,"UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return;
			}

			sFile = sFile.substring(sFile.indexOf("file:/") + 5, sFile.length());

			if (sFile.indexOf(":/") == 2)
				sFile = sFile.substring(1);

			int iLoc = sFile.indexOf("LaserSquad.jar!/LaserSquad.class");
			if (iLoc != -1 && iLoc == sFile.length() - "LaserSquad.jar!/LaserSquad.class".length())
				sFile = sFile.substring(0, iLoc);
			iLoc = sFile.indexOf("LaserSquad.class");
			if (iLoc != -1 && iLoc == sFile.length() - "LaserSquad.class".length())
				sFile = sFile.substring(0, iLoc);

			File fSettings = new File(sFile.concat(SettingsFile));
			try
			{
				char[] cc = new char[(int)fSettings.length()];
				BufferedReader br = new BufferedReader(new FileReader(fSettings));
				br.read(cc, 0, cc.length);
				String sHTML = new String(cc);

				int iTagS = sHTML.toLowerCase().indexOf("<applet code=lasersquad.class");
				int iParaS = sHTML.toLowerCase().indexOf("<param", iTagS);
				int iParaE = sHTML.toLowerCase().indexOf("</applet", iParaS);
				String sParams = sHTML.substring(iParaS,iParaE);
				String[] saParameters = sParams.split("");
				if (saParameters != null && saParameters.length > 0)
				{
					for (int i = 0; i < saParameters.length; i++)
					{
                  String sName = saParameters[i].replaceFirst("","").toLowerCase();
						String sValue = saParameters[i].replaceFirst("","").replaceFirst("","");
						if (sName.equals("sound"))
						{
                     bPlaySound = !sValue.equals("off");
						}
						else if (sName.equals("savemode"))
						{
							if (sValue.toLowerCase().equals("file"))
								bUseFileLoadSave = true;
							if (sValue.toLowerCase().equals("text"))
								bUseFileLoadSave = false;
						}
						else if (sName.equals("charset"))
						{
							sCharSet = sValue;
						}
						else if (sName.equals("reportbugs"))
						{
							bReportBugs = !sValue.toLowerCase().equals("off") && !sValue.toLowerCase().equals("");
						}
					}
				}
			}
			catch (Exception e)
			{
				// file doesn't exist, ignore
			}
      }
		MediaTracker MT = new MediaTracker(this);

		if (getClass().getClassLoader().getResource(sCharSet) == null)
         sCharSet = "Charset.gif";

		currentCharSet = Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader().getResource(sCharSet));
		MT.addImage(currentCharSet,1);
		try
			{ MT.waitForID(1); }
		catch(java.lang.InterruptedException e)
         {};

		CharSetWidth = currentCharSet.getWidth(this);

		if (fParentFrame == null)
   		showStatus("Inititating data....");

		int[] pixels;
   	CharSet = new byte[ (48*CharSetWidth) >> 2 ];
   	for (int i = 0; i < CharSet.length; i++)
			CharSet[i] = 0;

   	pixels = new int[48*CharSetWidth];
   	PixelGrabber pg = new PixelGrabber(currentCharSet, 0, 0, CharSetWidth, 48, pixels, 0, CharSetWidth);
   	try {
     	 pg.grabPixels();
   	} catch (InterruptedException e) {
   	}

	// Pack four pixels into each byte, two bits per pixel
	int iTempC = 0;
   for (int i = 0; i < (48*CharSetWidth); i++)
   {
		switch (pixels[i])
		{
      	case 0xFFFFFF00: CharSet[i >> 2] |= 2 << iTempC; break;
			case 0xFFFF0000: CharSet[i >> 2] |= 3 << iTempC; break;
			case 0xFF000000: CharSet[i >> 2] |= 1 << iTempC; break;
		}
		iTempC = (iTempC + 2) & 7;
   }
	}

	protected void SetParentFrame(Frame f)
	{
		fParentFrame = f;
	}

	protected void SetSettingsFile(String s)
	{
		SettingsFile = s;
	}

	protected boolean RunningInFrame()
	{
		return (fParentFrame != null);
	}

	private Object[] obGamePositionData; //User defined game position information
	private PopupMenu popup;

   public void init()
   {
		obGamePositionData = new Object[1]; // Only need one piece of information here
		obGamePositionData[0] = new String("");

		addMouseListener(this);
		addKeyListener(this);
		addFocusListener(this);
			setFocusable(true);
			requestFocus();
			requestFocusInWindow();

		popup = new PopupMenu("Options");
		MenuItem b = new MenuItem("Briefing");
		b.addActionListener(this);
		popup.add(b);
		MenuItem H = new MenuItem("-");
		popup.add(H);
		CheckboxMenuItem cb = new CheckboxMenuItem("Sound", true);
		cb.addItemListener(this);
		popup.add(cb);
		cb = new CheckboxMenuItem("Report Bugs", true);
		cb.addItemListener(this);
		popup.add(cb);
		if (fParentFrame != null)
		{
			cb = new CheckboxMenuItem("Text Save", false);
			cb.addItemListener(this);
			popup.add(cb);
		}
		add(popup);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

		if (fParentFrame == null)
      	LSImage = new BufferedImage(getSize().width,getSize().height,BufferedImage.TYPE_INT_RGB);
      else
      	LSImage = new BufferedImage(512,384,BufferedImage.TYPE_INT_RGB);
		LSGraph = LSImage.getGraphics();

      LoadSettings();
      SetupSoundFiles();
		if (fParentFrame == null)
   		showStatus("Done");
		new Thread(this, "main").start();
	System.gc();
	}

	private void SearchJar(String s, Vector sNames)
	{
		JarFile fZip = null;
		try
		{
			fZip = new JarFile(s);
		}
		catch (Exception e)
		{
			return;
		}
		Enumeration files = fZip.entries();
		while (files.hasMoreElements())
      {
         String sZqEntry = ((ZipEntry)files.nextElement()).getName();

			if (!sZqEntry.endsWith(".class"))
				continue;

         sZqEntry = sZqEntry.substring(0,sZqEntry.length()-6);

			Class cc = null;
			try
			{
				cc = Class.forName(sZqEntry);
         }
         catch (Exception e)
			{
				continue;
         }

			if (!cc.getSuperclass().getName().equals("LaserSquadScenarioFile"))
				continue;

			Object oo = null;
			try
			{
				oo = cc.newInstance();
			}
			catch (Exception E)
			{
            continue;
			}
         LaserSquadScenarioFile f = (LaserSquadScenarioFile)oo;
         String sLine = f.readLine();

			if (sNames.indexOf(sZqEntry) != -1)
            continue;
			sNames.addElement(sZqEntry);
			sNames.addElement(sLine);
		}
	}

private boolean SelectScenarios() throws LSException
{
	String[] saScenarios;
	String[] saFiles;
	int iPage = 0;
	boolean bLoaded = false;
	int i = 0;

	if (fParentFrame != null)
	{
      ClassLoader cl = getClass().getClassLoader();
		URL uSettings = cl.getSystemResource("LaserSquad.class");
		String sFile = uSettings.toString();

		try
		{
			sFile = URLDecoder.decode(sFile,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return true;
		}

		sFile = sFile.substring(sFile.indexOf("file:/") + "file:/".length(), sFile.length());

		int iLoc = sFile.indexOf("LaserSquad.jar!");
		if (iLoc != -1 && iLoc == sFile.length() - "LaserSquad.jar!/LaserSquad.class".length())
			sFile = sFile.substring(0, iLoc);
		iLoc = sFile.indexOf("LaserSquad.class");
		if (iLoc != -1 && iLoc == sFile.length() - "LaserSquad.class".length())
			sFile = sFile.substring(0, iLoc);

		File f = new File(sFile);
		String[] files = f.list();

		LaserSquadScenarioClassLoader sl = new LaserSquadScenarioClassLoader();

		if (files == null)
		{
			f = new File(new StringBuffer().append("/").append(sFile).toString());
			files = f.list();
		}

		Vector sNames = new Vector(2,1);
		if (files != null)
		{
			for (i = 0; i < files.length; i++)
			{
				if (files[i].endsWith(".jar"))
				{
					SearchJar(files[i], sNames);
				}

				if (!files[i].endsWith(".class"))
					continue;

				files[i] = files[i].substring(0,files[i].length()-6);

				Class cc = null;
				try
				{
					cc = Class.forName(files[i]);
				}
				catch (ClassNotFoundException ee)
				{
               cc = sl.findClass(files[i]);
				}
            catch (Exception e)
				{
					continue;
            }

				if (!cc.getSuperclass().getName().equals("LaserSquadScenarioFile"))
					continue;

				Object o = null;
				try
				{
					o = cc.newInstance();
            }
				catch (Exception e)
				{
					continue;
            }
            LaserSquadScenarioFile l = (LaserSquadScenarioFile)o;
            String sLine = l.readLine();

				if (sNames.indexOf(files[i]) == -1)
				{
					sNames.add(files[i]);
					sNames.add(sLine);
				}
         }
      }
		i = sNames.size()/2;
		if (i == 0)
      	throw new LSException("");
		saFiles = new String[i];
		saScenarios = new String[i];

		f = new File(sFile.concat("LaserSquad.html"));
		String sHTML = null;
		try
		{
			char[] cc = new char[(int)f.length()];
			BufferedReader br = new BufferedReader(new FileReader(f));
			br.read(cc, 0, cc.length);
			sHTML = new String(cc);
		}
		catch (Exception e)
		{
			// file doesn't exist, ignore
		}
		int iFiles = 0;
		if (sHTML != null)
		{
			int iTagS = sHTML.toLowerCase().indexOf("<applet code=lasersquad.class");
			int iParaS = sHTML.toLowerCase().indexOf("<param", iTagS);
			int iParaE = sHTML.toLowerCase().indexOf("</applet", iParaS);
			String sParams = sHTML.substring(iParaS,iParaE);
			String[] saParameters = sParams.split("");
			if (saParameters != null && saParameters.length > 0)
			{
				for (i = 0; i < saParameters.length; i++)
				{
					if (saParameters[i].replaceFirst("","").toLowerCase().equals("files"))
					{
						sParams = saParameters[i].replaceFirst("","").replaceFirst("","");
					}
				}
			}
			{
         	StringTokenizer st = new StringTokenizer(sParams,"/",false);
				iFiles = 0;
            while (st.hasMoreTokens())
            {
            	saFiles[iFiles] = st.nextToken();
				   iLoc = sNames.indexOf(saFiles[iFiles]);
				   if (iLoc != -1)
				   {
				   	sNames.remove(iLoc);
				   	saScenarios[iFiles++] = (String)sNames.remove(iLoc);
				   }
            }
			}
      }
		if (sNames.size() > 0)
		{
			while (sNames.size() > 0)
			{
				saFiles[iFiles] = (String)sNames.remove(0);
				saScenarios[iFiles++] = (String)sNames.remove(0);
			}
		}
	    sl = null;
		sNames = null;
		System.gc();
	}
	else
	{
		{
      	String sScenarios = getParameter("scenarios");
      	if (sScenarios == null)
         	throw new LSException("BAD APPLET PARAMETERS");
      	StringTokenizer st = new StringTokenizer(sScenarios,"/",false);
      	saScenarios = new String[st.countTokens()];
      	i = 0;
      	while (st.hasMoreTokens())
      	{
				saScenarios[i++] = st.nextToken();
      	}
		}
		{
      	String sFiles = getParameter("files");
      	if (sFiles == null)
         	throw new LSException("BAD APPLET PARAMETERS");
      	StringTokenizer st = new StringTokenizer(sFiles,"/",false);
      	saFiles = new String[st.countTokens()];
      	i = 0;
      	while (st.hasMoreTokens())
      	{
				saFiles[i++] = st.nextToken();
      	}
		}
	}

	iGamePosition = 1;
	obGamePositionData = new Object[2];
	obGamePositionData[0] = new Integer(iPage);
	obGamePositionData[1] = saScenarios;

	char c;

	do
	{
		RepaintOffscreenDisplay();
		repaint();
		do
		{
			c = WaitForChar();
			SoundObjects[0].PlayWait();
		}
		while (c < '1' || c > '7');

		c -= '1';

		// Options 0-4 pick a scenario on the current page, then "next page" and "load saved game"
		for (i = 0; i < 5 && (i + iPage) < saScenarios.length; i++)
		{
			if (c == i)
			{
				if (LoadScenario(saFiles[iPage+i]) == true)
					return true;
			}
		}

		if (saScenarios.length > 5 && c == i)
		{
			iPage += 5;
			if (iPage >= saScenarios.length)
				iPage = 0;
			obGamePositionData[0] = new Integer(iPage);
		}
		if (saScenarios.length > 5) i++;
	}
	while (c != i || LoadSavedGame() == false);
	return bLoaded;
}

private void SelectControlOptions()
{
	iGamePosition = 2;
	obGamePositionData = null; // Clear up the data

	RepaintOffscreenDisplay();
	repaint();

	int k;
	char c;

	while(true)
	{
		c = WaitForChar();
		SoundObjects[0].PlayWait();

		if (c == '1')
			return;

		if (c == '2')
		{
			{
				LSGraph.setColor(Color.black);
      		LSGraph.fillRect(0, 224, getSize().width, 10*16);
      		obGamePositionData = new Object[1]; // Temporary data to paint
      		for (int i = 0; i < 5; i++)
      		{
					obGamePositionData[0] = new Integer(i); // What DefineKey string to use
					printText(DefineKeyStrings[i]);
					repaint();
					k = -1;
					// Wait for a key with a name that is not already assigned
					while (k == -1)
					{
						k = WaitForKey();
						if (KeyEvent.getKeyText(k).equals(""))
							k = -1;
						if (i > 0)
						{
							for (int j = 0; j < i; j++)
								if (Keys[j] == k)
									k = -1;
						}
					}
					Keys[i] = k;
					printText(KeyEvent.getKeyText(Keys[i]).toUpperCase());
					repaint();
      		}
      		obGamePositionData = null; // Clear up the data
      		repaint();
			}
		}
	}
}

	private int iGamePosition = 0; // What position we are in the game

	private boolean bReportBugs = true; // Whether we report bugs or not

	private String sDebugStateSave = null;
	private StringBuffer sbDebugUserInputLog = new StringBuffer();
	private String sEveryKeyPressSinceStart = new String("==");
	private String sDebugInput = null;


}
