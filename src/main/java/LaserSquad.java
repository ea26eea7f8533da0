import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Applet for the game. It also acts as its own listener for keys, mouse, actions, windows, focus
 * and item changes.
 */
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
private Vector ExplodeList = new Vector(10,1);

private static final int KEYUP = 2;
private static final int KEYDOWN = 3;
private static final int KEYLEFT = 0;
private static final int KEYRIGHT = 1;
private static final int KEYSELECT = 4;
private static final int KEYBACKTOARMOUR = 5;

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
				br.close();
				String sHTML = new String(cc);

				int iTagS = sHTML.toLowerCase().indexOf("<applet code=lasersquad.class");
				int iParaS = sHTML.toLowerCase().indexOf("<param", iTagS);
				int iParaE = sHTML.toLowerCase().indexOf("</applet", iParaS);
				String sParams = sHTML.substring(iParaS,iParaE);
				String[] saParameters = sParams.split("(?i)<param\\s+name\\s*=\\s*\"?");
				if (saParameters != null && saParameters.length > 0)
				{
					for (int i = 0; i < saParameters.length; i++)
					{
                  String sName = saParameters[i].replaceFirst("(?s)[\"\\s>].*","").toLowerCase();
						String sValue = saParameters[i].replaceFirst("(?is)^.*?value\\s*=\\s*\"?","").replaceFirst("(?s)[\"\\s>].*","");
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
         String sEntryName = ((ZipEntry)files.nextElement()).getName();

			if (!sEntryName.endsWith(".class"))
				continue;

         sEntryName = sEntryName.substring(0,sEntryName.length()-6);

			Class cc = null;
			try
			{
				cc = Class.forName(sEntryName);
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

			if (sNames.indexOf(sEntryName) != -1)
            continue;
			sNames.addElement(sEntryName);
			sNames.addElement(sLine);
		}
		try { fZip.close(); } catch (IOException e) {}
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
			sFile = "/" + sFile;
			f = new File(sFile);
			files = f.list();
		}

		Vector sNames = new Vector(2,1);
		if (files != null)
		{
			for (i = 0; i < files.length; i++)
			{
				if (files[i].endsWith(".jar"))
				{
					SearchJar(sFile.concat(files[i]), sNames);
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
      	throw new LSException("/P0B04NO SCENARIOS FOUND/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		saFiles = new String[i];
		saScenarios = new String[i];

		f = new File(sFile.concat(SettingsFile));
		String sHTML = null;
		try
		{
			char[] cc = new char[(int)f.length()];
			BufferedReader br = new BufferedReader(new FileReader(f));
			br.read(cc, 0, cc.length);
			br.close();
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
			String[] saParameters = sParams.split("(?i)<param\\s+name\\s*=\\s*\"?");
			if (saParameters != null && saParameters.length > 0)
			{
				for (i = 0; i < saParameters.length; i++)
				{
					if (saParameters[i].replaceFirst("(?s)[\"\\s>].*","").toLowerCase().equals("files"))
					{
						sParams = saParameters[i].replaceFirst("(?is)^.*?value\\s*=\\s*\"?","").replaceFirst("(?s)[\"\\s>].*","");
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


	private void SelectNumberOfPlayersAndLevel()

		{
			int i = 0;
			int iMaxHumanPlayers = 0;
			int iNumberOfComputerTeams = 0;
			int iHumans = 0;
			int iComputers = 0;
			int iEither = 0;
			char cChar = 0;
			int iNumber = 0;
			int iEitherCalc = 0;

			//count the teams that can be human and the teams that can be computer

			for (i = 0; i < scenario.Teams.length; i++)
			{
				if (scenario.Teams[i].IsHuman())
				{
					iMaxHumanPlayers++;
				}
				if (scenario.Teams[i].IsComputer())
				{
					iNumberOfComputerTeams++;
				}
			}

			//if there are no computer teams then skip player selection, set difficulty level, and return

			if (iNumberOfComputerTeams == 0)
			{
				SetLevel(0);
				return;
			}

			//find out how many human players there are

			iGamePosition = 0;
			obGamePositionData = new Object[1];

			obGamePositionData[0]
				= new String("/P0A07/Q060EHOW MANY PLAYERS?/Q040C//(PRESS "
				+ Integer.toString(scenario.Teams.length - iNumberOfComputerTeams)
				+ " TO " + Integer.toString(iMaxHumanPlayers) + ")");
			RepaintOffscreenDisplay();
			repaint();
			do
			{
				cChar = WaitForChar();
				SoundObjects[0].PlayWait();
				// This is the digit's value, so '3' gives 3. Other keys fall outside the range and
				// are read again. Example: with 4 teams, 3 human-capable and 2 computer-capable,
				// only 2 or 3 is accepted.
				iNumber = cChar - 49 + 1;
			}
			while ((iNumber < scenario.Teams.length - iNumberOfComputerTeams)
				|| (iNumber > iMaxHumanPlayers));

			for (i = 0; i < scenario.Teams.length; i++)
			{
				if (scenario.Teams[i].IsHuman())
				{
					iHumans++;
				}
				if (scenario.Teams[i].IsComputer())
				{
					iComputers++;
				}
				if (scenario.Teams[i].IsEither())
				{
					iEither++;
				}
			}

			//if the number of players is the number of teams that can be human, set all the either teams to human

			if (iNumber == iHumans)
			{
				for (i = 0; i < scenario.Teams.length; i++)
				{
					if (scenario.Teams[i].IsEither())
					{
						scenario.Teams[i].SetIsHuman();
					}
				}
			}

			//if the number of players leaves no either team for a human, set all the either teams to computer

			if (iNumber == (iHumans - iEither))
			{
				for (i = 0; i < scenario.Teams.length; i++)
				{
					if (scenario.Teams[i].IsEither())
					{
						scenario.Teams[i].SetIsComputer();
					}
				}
			}

			//if every team has a player, set difficulty level and return

			if (iNumber == scenario.Teams.length)
			{
				SetLevel(0);
				return;
			}

			//the user must choose which either teams are played by humans
			//iNumber becomes the number of either teams still to be set to human

			if ((iNumber > (iHumans - iEither))
				&&
				(iNumber < iHumans))
			{
				// This turns the player count into the number of either teams still to make human.
				// Example: iHumans 4, iEither 3, iNumber 2 gives 2 + 3 - 4 = 1.
				iNumber = iNumber + iEither - iHumans;
				iGamePosition = 3;
				RepaintOffscreenDisplay();
				repaint();
				while (iNumber > 0)
				{
					do
					{
						cChar = WaitForChar();
						SoundObjects[0].PlayWait();
						i = cChar - 49 + 1;
					}
					while ((i < 1)
						||
						(i > 9));

					// A digit past the either teams listed is ignored. Otherwise the i-th either
					// team, counted from 1 in team order, becomes human.
					if (i <= iEither)
					{

						//make the chosen either team human

						iEitherCalc = 0;
						for (int i2 = 0; i2 < scenario.Teams.length; i2++)
						{
							if (scenario.Teams[i2].IsEither())
							{
								iEitherCalc++;
								if (i == iEitherCalc)
								{
									scenario.Teams[i2].SetIsHuman();
								}
							}
						}

						// On the last pick, the remaining either teams go to the computer and the
						// level is asked next.
						if (iNumber == 1)
						{
							for (i = 0; i < scenario.Teams.length; i++)
							{
								if (scenario.Teams[i].IsEither())
								{
									scenario.Teams[i].SetIsComputer();
								}
							}
							break;
						}
						LSGraph.setColor(Color.black);
						// Clears the band from y 144, 240 pixels high, before listing the either
						// teams again, numbered from 1.
						LSGraph.fillRect(0, 9 << 4, getSize().width, 15 << 4);
						iEitherCalc = 1;
						for (i = 0; i < scenario.Teams.length; i++)
						{
							if (scenario.Teams[i].IsEither())
							{
								printText(Integer.toString(iEitherCalc++)
									+ ": "
									+ scenario.Teams[i].name
									+ "//");
							}
						}
						iNumber--;
						iEither--;
						repaint();
					}
				}
			}

			//if levels has only one level

			if (scenario.MaxLevel == 1)
			{
				SetLevel(1);
				return;
			}

			//which level

			iGamePosition = 0;

			obGamePositionData[0]
				= new String("/P0A07/Q060EWHICH LEVEL?///Q040C(PRESS 1 TO "
				+ Integer.toString(scenario.MaxLevel) + ")");
			RepaintOffscreenDisplay();
			repaint();
			do
			{
				cChar = WaitForChar();
				SoundObjects[0].PlayWait();
				// Only digits 1 to 9 can be typed, so a MaxLevel above 9 cannot be fully reached.
				iNumber = cChar - 48;
			}
			while ((iNumber < 1) || (iNumber > scenario.MaxLevel));

			//set the level

			SetLevel(iNumber);

			//find how many starting credits each store has now that level is set

			for (i = 0; i < scenario.Teams.length; i++)
			{
				// CreditsAtLevel is indexed from level 1 at 0, and only teams that can be human
				// have it. Credits are only set here, not on the earlier returns.
				if (scenario.Teams[i].IsHuman())
				scenario.Teams[i].Credits
					= scenario.Teams[i].CreditsAtLevel[iNumber - 1];
			}
		}

	/**
	 * Level 0 means no computer teams. It keeps units whose startLevels bit 0 is set and leaves
	 * memory lengths alone.
	 */
	private void SetLevel(int iLevel)

		{
			int i = 0;

			scenario.DifficultyLevel = iLevel;
			// Bit iLevel of startLevels marks a unit for that level. For example, level 2 checks
			// mask 4.
			int iLevelMask = 1 << iLevel;

			//remove the units that aren't meant to be on this level

			for (i = 0; i < scenario.Units.length; i++)
			{
				if (scenario.Units[i] != null)
				{
					if ((scenario.Units[i].startLevels & iLevelMask) == 0)
					{
						scenario.RemoveUnit(i);
					}
				}
			}

			//if difficulty level is not zero, then set the computers memory lengths

			if (iLevel != 0)
			{
				for (i = 0; i < scenario.Teams.length; i++)
				{
					if (scenario.Teams[i].IsComputer())
					{
						// Indexed from level 1 at 0, which is why level 0 is skipped above.
						scenario.Teams[i].MemoryLength
							= scenario.Teams[i].MemoryLengthAtLevel[iLevel - 1];
					}
				}
			}
		}

	/**
	 * Runs until key 4. Keys 0 and 1 cycle the armour of the highlighted unit, and keys 2 and 3
	 * move the highlight. Credits change as each piece is swapped.
	 */
	private void ArmourUnits(int iTeam, int[] iaUnits)

		{
			int cKey = 0;
			int iScroll = 0;
			int iPosition = 0;
			int iPiece = 0;
			int iOldPiece = 0;

			//setup the pre game menu - a list of your units

			iGamePosition = 4;
			obGamePositionData = new Object[5];
			obGamePositionData[0] = new Integer(iTeam);
			obGamePositionData[1] = new Integer(0);
			obGamePositionData[2] = new Integer(0);
			obGamePositionData[3] = iaUnits;
			RepaintOffscreenDisplay();
			repaint();
			for (;;)
			{
				cKey = GetKey();
				iPosition = ((Integer) obGamePositionData[2]).intValue();
				iScroll = ((Integer) obGamePositionData[1]).intValue();
				switch (cKey)
				{
					// Key codes as used here: 0 and 1 are left and right, 2 is up, 3 is down, 4 is
					// fire.
					case KEYSELECT:

						//end armour selection

						SoundObjects[2].PlayWait();
						return;
					case KEYLEFT:
					case KEYRIGHT:

						//change the armour of selected unit

						SoundObjects[1].PlayWait();

						//select the piece of armour for the unit

						iPiece = scenario.Units[iaUnits[iPosition + iScroll]].armour[3];
						iOldPiece = iPiece;
						if (cKey == KEYLEFT)
						{
							iPiece--;
						}
						else
						{
							iPiece++;
						}
						// Armour pieces wrap within 0 to 4. Going down from 0 gives 4, and going
						// up from 4 gives 0.
						if (iPiece == - 1)
						{
							iPiece = 4;
						}
						if (iPiece == 5)
						{
							iPiece = 0;
						}

						//if the size they carry is >= that of the max size this armour allows, then don't allow
						//the switch to this armour

						if (scenario.Units[iaUnits[iPosition + iScroll]].sizeCarried
							>= scenario.ArmourData[iPiece][5])
						{
							printText("/QAEAE/P0200/UTOO LITTLE CARRY FOR INVENTORY  ");
							repaint(0, 0, 32, 512, 32);
							SoundObjects[11].PlayWait();
							Wait(2000);
							LSGraph.setColor(Color.black);
							LSGraph.fillRect(0, 32, 512, 32);
							repaint(0, 0, 32, 512, 32);
							continue;
						}

						//check to see if the team even has enough credits to
						//change the armour

						if ((scenario.Teams[iTeam]
								.Credits
							+ scenario.ArmourData[iOldPiece][6])
							<
							scenario.ArmourData[iPiece][6])
						{
							// The old piece's cost counts as refunded. Example: 10 credits, old
							// cost 20, new cost 25: 30 >= 25 is allowed and leaves 5.
							continue;
						}

						//change the armourpiece of the unit

						(scenario.Units[iaUnits[iPosition + iScroll]])
							.armour[3] = iPiece;

						//show the new piece of armour on screen

						(PrintX) = 5 << 1;
						(PrintY) = ((Integer) obGamePositionData[2]).intValue()
							+ 2 << 1;
						// PrintY above is (row + 2) << 1, since + binds tighter than <<. Row 0
						// prints at text row 4.
						printText("/U/Q0F0F" + Integer.toString(iPiece));

						//refund the old armour and charge the new armour to the teams credits

						scenario.Teams[iTeam]
							.Credits
							+= scenario.ArmourData[iOldPiece][6];
						// The refund is applied before the charge, so the total matches the check
						// above.
						scenario.Teams[iTeam]
							.Credits
							-= scenario.ArmourData[iPiece][6];
						printText("/P001D/Q0F0F   /P001D"
							+ Integer.toString(
							scenario.Teams[iTeam]
							.Credits));
						repaint();
						continue;
					case KEYDOWN:

						//move down

						SoundObjects[2].PlayWait();
						// At visible row 9 the cursor stays put and the list scrolls, up to the
						// point where the last unit is shown.
						if ((iPosition == 9) && ((iScroll + 10) == iaUnits.length))
						{
							continue;
						}
						if ((iPosition + 1) == iaUnits.length)
						{
							continue;
						}

						//increment position on screen

						obGamePositionData[2] = new Integer(
							((Integer) obGamePositionData[2]).intValue()
							+ 1);
						if (iPosition == 9)
						{
							obGamePositionData[2] = new Integer(
								((Integer) obGamePositionData[2]).intValue()
								- 1);
							obGamePositionData[1] = new Integer(
								((Integer) obGamePositionData[1]).intValue()
								+ 1);
						}
						// break falls through to the highlight redraw. continue skips it, leaving
						// the screen as it was.
						break;
					case KEYUP:

						//move up

						SoundObjects[2].PlayWait();
						if ((iPosition == 0) && (iScroll == 0))
						{
							continue;
						}

						//decrement position on screen

						obGamePositionData[2] = new Integer(
							((Integer) obGamePositionData[2]).intValue()
							- 1);
						if (iPosition == 0)
						{
							obGamePositionData[2] = new Integer(
								((Integer) obGamePositionData[2]).intValue()
								+ 1);
							obGamePositionData[1] = new Integer(
								((Integer) obGamePositionData[1]).intValue()
								- 1);
						}
						break;
				}

				//undo old selection

				LSGraph.setColor(Color.yellow);
				LSGraph.setXORMode(Color.black);
				// In XOR mode the same yellow rectangle drawn twice cancels out. The old row is
				// undone with the cursor row read before the key, at y (row + 2) << 5, so row 0 is
				// at y 64. Any other key redraws the same row twice and changes nothing.
				LSGraph.fillRect(0, iPosition + 2 << 5, 4 << 5, 1 << 5);
				LSGraph.setPaintMode();

				//redraw list of unit names if we scrolled

				if (iScroll != ((Integer) obGamePositionData[1]).intValue())
				{
					LSGraph.setColor(Color.black);
					LSGraph.fillRect(0, 2 << 5, 3 << 5, 10 << 5);
					printText("/P0400/T/Q0E0E");
					for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
					{
						printText(scenario.Units[iaUnits[i2]].name);
						printPic(scenario.Units[iaUnits[i2]].picture, 8,
							PrintY);
						PrintY += 2;
						(PrintX) = 0;
					}
					printText("/P040A/U/Q0F0F");
					for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
					{
						printText(Integer.toString(
							scenario.Units[iaUnits[i2]].armour[3]));
						(PrintY) += 2;
						(PrintX) = 10;
					}
				}

				//draw new selection

				LSGraph.setColor(Color.yellow);
				LSGraph.setXORMode(Color.black);
				LSGraph.fillRect(0, ((Integer) obGamePositionData[2]).intValue()
					+ 2 << 5, 4 << 5, 1 << 5);
				LSGraph.setPaintMode();
				repaint();
			}
		}

	/**
	 * Returns 0 on key 5 (end game) and 1 once key 4 is pressed twice in a row.
	 */
	private int EquipUnits(int iTeam, int[] iaUnits)

		{
			int cKey = 0;

			//setup the pre game menu - a list of your units

			iGamePosition = 5;
			// This needs the five-slot array that ArmourUnits creates. After
			// SelectNumberOfPlayersAndLevel the array has one slot, and writing slot 1 would throw
			// ArrayIndexOutOfBoundsException.
			obGamePositionData[1] = new Integer(0);
			// Row -1 is the object line at the top (the item on offer), and rows 0 to 9 are
			// visible units. Slot 4 is the index into scenario.genericItems.
			obGamePositionData[2] = new Integer(- 1);
			obGamePositionData[4] = new Integer(0);
			RepaintOffscreenDisplay();
			repaint();
			for (;;)

				{
					//get user input via joystick or key

					cKey = GetKey();

					if (cKey == KEYBACKTOARMOUR)
					{

						//end game

						return(0);
					}
					if (cKey == KEYSELECT)
					{

						//complete

						printText("/U/Q9D9D/P0200PRESS FIRE TO END SELECTION     /T");
						repaint();
						cKey = GetKey();
						if (cKey == KEYBACKTOARMOUR)
						{
							return(0);
						}
						// Any other key after the prompt cancels it and is consumed. The store
						// header is redrawn.
						if (cKey != KEYSELECT)
						{

							//remove all but screen title line

							LSGraph.setColor(Color.black);
							LSGraph.fillRect(0, 32, 512, 32);

							//print all the store interface's stuff

							printText("/U/P0000/Q0C0CSIDE/P0017CREDS/Q0D0D/P0004>/P001C"
								+ ">/Q0E0E/P0005"
								+ scenario.Teams[iTeam].name
								+ "/P001D/Q0F0F");
							printText(Integer.toString(
								scenario.Teams[iTeam].Credits)
								+ "/U/P0200/Q0E0EOBJECT   /Q0D0D>/Q0C0C  /Q0D0D</Q0C0C"
								+ "          COST /Q0D0D>/Q0C0C");
							printPic(scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].picture, 10, 2);
							printText("/P020D/Q0E0E/T"
								+ scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].name
								+ "/U/P021D"
								+ Integer.toString(
								scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam])
								+ "/P0400/T/Q0E0E");
							printPic(scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].picture, 10, 2);

							//highlight the object line if it is the current selection

							if (((Integer) obGamePositionData[2]).intValue() == - 1)
							{
								LSGraph.setColor(Color.yellow);
								LSGraph.setXORMode(Color.black);
								LSGraph.fillRect(0, 1 << 5, 4 << 5, 1 << 5);
								LSGraph.setPaintMode();
							}

							//display the new screen

							repaint();
							continue;
						}

						//complete

						return(1);
					}
					// Keys 0 and 1 on row -1 fall through to item cycling. Every other case acts
					// on a unit or moves the cursor, including keys 2 and 3 on row -1.
					if (((cKey != KEYLEFT) && (cKey != KEYRIGHT))
						|| (((Integer) obGamePositionData[2]).intValue() != - 1))
					{
						if (cKey == KEYRIGHT)
						{

							//buy the current object for the selected unit

							Unit u = scenario.Units[iaUnits[((Integer) obGamePositionData[2]).intValue()
								+ ((Integer) obGamePositionData[1]).intValue()]];

							//a unit can carry at most 10 objects

							if (u.armour[0] == 10)
							{
								continue;
							}

							//buy the object

							Item newItem = new Item(scenario, ((Integer) obGamePositionData[4]));

							//if weight too much, can't buy

							int iWeight = u.weightCarried
								+ newItem.GetWeight();
							// Example: strength 60 with a total weight of 100 gives 50 + 10 = 60,
							// which is refused, while a total of 98 passes. All three checks run
							// before credits change, so a refused buy costs nothing and the item
							// is never added.
							if ((iWeight > 255)
								||
								(((iWeight >> 1) + 10)
								>=
								u.strength))
							{

								//display the error string and wait

								printText("/QAEAE/P0200/UOBJECT IS TOO HEAVY             ");
								repaint(0, 0, 32, 512, 32);
								SoundObjects[11].PlayWait();
								Wait(2000);

								//remove the error string

								LSGraph.setColor(Color.black);
								LSGraph.fillRect(0, 32, 512, 32);

								//print all the store interface's stuff

								printText("/U/P0200/Q0E0EOBJECT   /Q0D0D>/Q0C0C  /Q0D0D</Q0C0C"
									+ "          COST /Q0D0D>/P020D/Q0E0E/T");
								printText(newItem.GetName()
									+ "/U/P021D   /P021D"
									+ Integer.toString(
									scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam]));
								printPic(newItem.GetPicture(), 10, 2);
								repaint(0, 32, 512, 32);
								continue;
							}

							//if don't have room to carry for this object (size), then you can't buy it

							iWeight = u.sizeCarried
								+ newItem.GetSize();
							// iWeight now holds total size. It is refused at or above
							// maxSizeCarried, or above 255.
							if ((iWeight > 255)
								||
								(iWeight >= u.maxSizeCarried))
							{

								//display the error string and wait

								printText("/QAEAE/P0200/UOBJECT IS TOO BIG               ");
								repaint(0, 0, 32, 512, 32);
								SoundObjects[11].PlayWait();
								Wait(2000);

								//remove the error string

								LSGraph.setColor(Color.black);
								LSGraph.fillRect(0, 32, 512, 32);

								//print all the store interface's stuff

								printText("/U/P0200/Q0E0EOBJECT   /Q0D0D>/Q0C0C  /Q0D0D</Q0C0C"
									+ "          COST /Q0D0D>/P020D/Q0C0C/T");
								printText(newItem.GetName() + "/U/P021D   /P021D"
									+ Integer.toString(
									scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam]));
								printPic(newItem.GetPicture(), 10, 2);
								repaint(0, 32, 512, 32);
								continue;
							}

							//if you can't even afford the item then you can't buy it

							if
								(scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam]
								>
								scenario.Teams[iTeam]
								.Credits)
							{
								continue;
							}

							//subtract cost and get ready to buy the object

							scenario.Teams[iTeam].Credits
								-= scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam];

							//give the object to the unit, add weight and size

							(u.armour[0])++;
							u.weightCarried += newItem.GetWeight();
							u.sizeCarried += newItem.GetSize();

							//if the object carries any ammo, then set its ammo value to max possible

							int i = 0;
							// Later tests override earlier ones. A shooting item takes its ammo
							// type's ammo, then an ammo item its own, then a primable item 65535.
							// Otherwise it gets 0.
							if (newItem.IsPrimable())
							{
								i = 65535;
							}
							if (newItem.IsAmmo())
							{
								i = newItem.ammo;
							}
							if (newItem.CanShoot())
							{
								i = scenario.genericItems[newItem.GetAmmoType()].ammo;
							}
							newItem.ammo = i;

							//set its owner and location

							newItem.owner = u.number;
							newItem.terrainUnder
								= 65535;
							// Added only after all checks pass. The picture drawn next goes at x
							// (5 + count) << 1, so the first object (count 1) sits at 12, where
							// the redraw after a sale also starts.
							scenario.AddItem(newItem);

							//display the purchased object next to the unit

							printPic(newItem.GetPicture(),
								5 + u.armour[0] << 1,
								((Integer) obGamePositionData[2]).intValue()
								+ 2 << 1);

							//print new amount of credits left in your account

							LSGraph.setColor(Color.black);
							LSGraph.fillRect(29 << 4, 0, 3 << 4, 1 << 5);
							printText("/U/P001D/Q0F0F"
								+ Integer.toString(
								scenario.Teams[iTeam]
								.Credits));
							repaint();
							SoundObjects[2].PlayWait();
							continue;
						}
						if (cKey == KEYLEFT)
						{

							//sell back an object of the current type from the selected unit

							Unit u = scenario.Units[iaUnits[((Integer) obGamePositionData[2]).intValue()
								+ ((Integer) obGamePositionData[1]).intValue()]];
							// A unit holding none of the current item type leaves everything
							// unchanged.
							Item oldItem = u.GetFirstItem((Integer) obGamePositionData[4]);
							if (oldItem == null)
							{
								continue;
							}
							u.weightCarried -= oldItem.GetWeight();
							u.sizeCarried -= oldItem.GetSize();
							// The item is removed before GetUnitItemList below, so the redraw no
							// longer shows it.
							scenario.RemoveItem(oldItem);

							//remove the unit's objects and the credits from the screen

							LSGraph.setColor(Color.black);
							LSGraph.fillRect(6 << 5, ((Integer) obGamePositionData[2]).intValue()
								+ 2 << 5, 10 << 5, 1 << 5);
							LSGraph.fillRect(29 << 4, 0, 3 << 4, 1 << 5);
							// The full current cost of the offered item type is refunded.
							scenario.Teams[iTeam].Credits
								+= scenario.genericItems[((Integer) obGamePositionData[4]).intValue()].Cost[iTeam];

							//redraw the objects the unit still carries

							Vector vItems = scenario.GetUnitItemList(u);
							if (vItems.size() > 0)
							{
								for (int i = 0, iX = 12; i < vItems.size(); i++, iX += 2)
								{
									printPic(((Item) vItems.elementAt(i)).GetPicture(), iX,
										((Integer) obGamePositionData[2]).intValue()
										+ 2 << 1);
								}
							}
							(u.armour[0])--;

							//print new amount of credits left in your account

							printText("/U/P001D/Q0F0F"
								+ Integer.toString(
								scenario.Teams[iTeam]
								.Credits));
							repaint();
							SoundObjects[1].PlayWait();
							continue;
						}

						//move the selection through the list of units

						int iPosition = ((Integer) obGamePositionData[2]).intValue();
						int iScroll = ((Integer) obGamePositionData[1]).intValue();
						if (cKey == KEYDOWN)
						{

							//scroll down

							//if at end of list already, ignore

							if ((iPosition == 9) && ((iScroll + 10) == iaUnits.length))
							{
								continue;
							}
							if ((iPosition + 1) == iaUnits.length)
							{
								continue;
							}

							//increment position on screen

							obGamePositionData[2] = new Integer(
								((Integer) obGamePositionData[2]).intValue()
								+ 1);
							if (iPosition == 9)
							{
								obGamePositionData[2] = new Integer(
									((Integer) obGamePositionData[2]).intValue()
									- 1);
								obGamePositionData[1] = new Integer(
									((Integer) obGamePositionData[1]).intValue()
									+ 1);
							}
						}
						if (cKey == KEYUP)
						{

							//scroll up

							//not even room to move up

							if ((iPosition == - 1) && (iScroll == 0))
							{
								continue;
							}

							//decrement position on screen

							obGamePositionData[2] = new Integer(
								((Integer) obGamePositionData[2]).intValue()
								- 1);
							// Moving up from the object line while scrolled keeps the cursor at -1
							// and scrolls the list back one unit.
							if ((iPosition == - 1) && (iScroll > 0))
							{
								obGamePositionData[2] = new Integer(
									((Integer) obGamePositionData[2]).intValue()
									+ 1);
								obGamePositionData[1] = new Integer(
									((Integer) obGamePositionData[1]).intValue()
									- 1);
							}
						}

						//undo old selection

						LSGraph.setColor(Color.yellow);
						LSGraph.setXORMode(Color.black);
						LSGraph.fillRect(0, iPosition + 2 << 5, 4 << 5, 1 << 5);
						LSGraph.setPaintMode();

						//redraw list of units and their objects if we scrolled

						if (iScroll != ((Integer) obGamePositionData[1]).intValue())
						{
							LSGraph.setColor(Color.black);
							LSGraph.fillRect(0, 2 << 5, 16 << 5, 10 << 5);
							printText("/P0400/T/Q0E0E");
							for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
							{
								Unit u = scenario.Units[iaUnits[i2]];
								printText(u.name);
								printPic(u.picture, 8, PrintY);
								Vector vItems = scenario.GetUnitItemList(u);
								if (vItems.size() > 0)
								{
									for (int i3 = 0, iX = 12; i3 < vItems.size(); i3++, iX += 2)
									{
										printPic(((Item) vItems.elementAt(i3)).GetPicture(), iX, PrintY);
									}
								}
								PrintY += 2;
								(PrintX) = 0;
							}
							printText("/P040A/U/Q0F0F");
							for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
							{
								printText(Integer.toString(
									scenario.Units[iaUnits[i2]].armour[3]));
								PrintY += 2;
								(PrintX) = 10;
							}
						}

						//draw new selection

						LSGraph.setColor(Color.yellow);
						LSGraph.setXORMode(Color.black);
						LSGraph.fillRect(0, ((Integer) obGamePositionData[2]).intValue()
							+ 2 << 5, 4 << 5, 1 << 5);
						LSGraph.setPaintMode();
						repaint();
						continue;
					}

					//select the prior or next object to buy, skipping
					//the objects whose cost for this team is 4095

					int i = ((Integer) obGamePositionData[4]).intValue();
					// Items priced 4095 for this team are skipped. At least one other item must
					// have a different cost, or this loop never ends.
					do
					{
						i += (cKey == KEYLEFT) ? - 1 : 1;
						// Wraps both ways through genericItems.
						if (i ==  - 1)
						{
							i += scenario.genericItems.length;
						}
						if (i == scenario.genericItems.length)
						{
							i = 0;
						}
					}
					while (scenario.genericItems[i].Cost[iTeam] == 4095);
					obGamePositionData[4] = new Integer(i);

					//display the object in window and its cost

					LSGraph.setColor(Color.black);
					LSGraph.fillRect(5 << 5, 1 << 5, 1 << 5, 1 << 5);
					LSGraph.fillRect(13 << 4, 1 << 5, 5 << 5, 1 << 5);
					LSGraph.fillRect(29 << 4, 1 << 5, 3 << 4, 1 << 5);
					printPic(scenario.genericItems[i].picture, 10, 2);
					printText("/P020D/Q0E0E/T"
						+ scenario.genericItems[i].name
						+ "/U/P021D"
						+ Integer.toString(
						scenario.genericItems[i].Cost[iTeam]));
					// Repaints only the object line strip, from x 160 over 384 pixels.
					repaint(5 << 5, 1 << 5, 12 << 5, 1 << 5);
				}
		}



	private static final String[] DirectionStrings = {"/P051D/68", "/P051E/69", "/P061E/6A", "/P071E/6B", "/P071D/6C", "/P071C/6D", "/P061C/6E", "/P051C/6F"};

	private void EquipTeamsAndDeploy() {
		int team, j, deployUnit = 0;
		int[] UnitsToEquip;
		Vector animatedTiles = new Vector();
		for (team = 0; team < scenario.Teams.length; team++) {
			if (scenario.Teams[team].IsComputer() || scenario.GetNumberOfUnitsOnTeam(team) == 0) continue;
			j = 0;
			for (int k = 0; k < scenario.Units.length; k++)
				if (scenario.Units[k] != null && scenario.Units[k].team == team && scenario.Units[k].canBeEquipped()) j++;
			if (j != 0) {
				int l = 0;
				UnitsToEquip = new int[j];
				for (j = 0; j < scenario.Units.length; j++) {
					if (scenario.Units[j] != null && scenario.Units[j].team == team && scenario.Units[j].canBeEquipped()) {
						UnitsToEquip[l++] = j;
// install reasonable defaults for all the unit stuff
						scenario.Units[j].armour[3] = 0;
						scenario.Units[j].armour[0] = 0;
						scenario.Units[j].maxSizeCarried = scenario.ArmourData[0][5];
						scenario.Units[j].weightCarried = 0;
						scenario.Units[j].sizeCarried = 0;
						scenario.Units[j].itemHeld = null;
						for (int k = 0; k < scenario.Items.length; k++) {
							// Items owned by this unit index are dropped so equipping starts from
							// an empty inventory.
							if (scenario.Items[k] != null && scenario.Items[k].owner == j) scenario.Items[k] = null;
						}
					}
				}
				int finished = 0;
				int itemCount;
				// Armour and equip screens repeat while EquipUnits returns 0. The two menu items
				// are appended last so the two removals below take exactly them.
				while (finished == 0) {
					ArmourUnits(team, UnitsToEquip);
					MenuItem separatorItem = new MenuItem("-");
					popup.add(separatorItem);
					MenuItem backItem = new MenuItem("Back to Armour");
					backItem.addActionListener(this);
					popup.add(backItem);
					finished = EquipUnits(team, UnitsToEquip);
					SetBackToArmour(false);
					itemCount = popup.getItemCount();
					// The higher index is removed first so the lower index still names the
					// separator.
					popup.remove(itemCount - 1);
					popup.remove(itemCount - 2);
				}
				for (int k = 0; k < UnitsToEquip.length; k++) {
					Unit unit = scenario.Units[UnitsToEquip[k]];
					// Until this point armour[3] holds the chosen ArmourData row, reset to 0 above;
					// it is then overwritten with that row's stats, so this conversion must run
					// once per unit.
					l = unit.armour[3]; 
					unit.armour[0] = scenario.ArmourData[l][0];
					unit.armour[3] = scenario.ArmourData[l][1];
					unit.armour[1] = scenario.ArmourData[l][2];
					unit.armour[2] = scenario.ArmourData[l][3];
					unit.armourWeight = scenario.ArmourData[l][4];
				}
			}
			Unit unit = null;
			for (deployUnit = 0; deployUnit < scenario.Units.length; deployUnit++) {
				if (scenario.Units[deployUnit] != null && scenario.Units[deployUnit].team == team && scenario.Units[deployUnit].IsManuallyDeployable()) {
					unit = scenario.Units[deployUnit];
					unit.startRound = -1;
					unit.SetIsInPlay(true);
					break;
				}
			}
			// The break above leaves deployUnit on the chosen unit; stepping past it makes the
			// search after each deployed unit resume with the next unit.
			deployUnit++;
			// Reaching here means this team has no manually deployable unit, so the next team
			// follows.
			if (unit == null) continue;
			cls();
			printText("/U/Q060E/IPLAYER///Q040CDEPLOY/Q0D0D>/Q0C0C/P0918OBJECT/Q0D0D>/Q0C0C/P1518/T/Q0B43//FIRE TO//DEPLOY");
			printText("/U/Q0F0F/P001F" + Integer.toString(team + 1) + "/P0418/Q060E" + unit.name);
			Vector UIL = scenario.GetUnitItemList(unit);
			if (UIL.size() > 0) {
				// Pictures go two per row at columns 25 and 29, rows 11, 13 and so on; item 3
				// lands at 29,13.
				for (j = 0; j < UIL.size(); j++) printPic(((Item) UIL.elementAt(j)).GetPicture(), j % 2 * 4 + 25, (j >> 1 << 1) + 11);
			}
			DisplayBorder(team);
			MapTL = scenario.Teams[team].MapTL;
			MapView = scenario.Teams[team].MapView;
			// Centres an 11x11 window on the map with the cursor in its middle cell, e.g. MapWidth
			// 40 gives MapTL.x 15 and cursor column 20.
			MapTL.setLocation((scenario.MapWidth >> 1) - 5, (scenario.MapHeight >> 1) - 5);
			MapView.setLocation(5, 5);
			animatedTiles.clear();
			for (j = 0; j < 11; j++) {
				for (int k = 0, cell = (j + MapTL.y) * scenario.MapWidth + MapTL.x; k < 11; k++, cell++) {
					int contents = scenario.GetMapContents(cell);
					// Each tile covers 2x2 text cells offset by 1 for the border; the tile at k=3
					// starts at cell 7, or pixel 112 at 16 pixels per cell.
					printPic(scenario.CanDeploy(cell, team) ? scenario.BaseDeployPic + team : scenario.GetMapContents(cell), k + k + 1, j + j + 1);
					if (scenario.IsTerrain(contents) && scenario.Terrains[contents].AnimationDetails != null && !scenario.CanDeploy(cell, team)) {
						// The entry is 4, AnimationDetails[1], the cell x and y, then the whole
						// AnimationDetails array. Deploy squares are not animated.
						int animation[] = new int[scenario.Terrains[contents].AnimationDetails.length + 4];
						animation[0] = 4;
						animation[1] = scenario.Terrains[contents].AnimationDetails[1];
						animation[2] = k + k + 1;
						animation[3] = j + j + 1;
						System.arraycopy(scenario.Terrains[contents].AnimationDetails, 0, animation, 4, scenario.Terrains[contents].AnimationDetails.length);
						animatedTiles.addElement(animation);
					}
				}
			}
			if (!animatedTiles.isEmpty()) OneThingAtATime(1, animatedTiles);
			j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
			repaint();
			boolean redraw = false;
			// This loop only ends through the break below, after the team's last deployable unit
			// is placed.
			do {
				OneThingAtATime(7, new Integer(scenario.CanDeploy(j, team) ? scenario.BaseDeployPic + team : scenario.GetMapContents(j)));
				int key = WaitForNewKeyPress();
				OneThingAtATime(8, null);
				j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
				if (IsFire(key)) {
					// continue goes straight to the key wait, leaving the unit in place.
					if (!scenario.CanDeploy(j, team) || !GetTerrain(MapView.x + MapTL.x, MapView.y + MapTL.y).Allows(unit)) continue;
					printPic(unit.picture, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
					repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32, 32);
					unit.MoveUnit(MapView.x + MapTL.x, MapView.y + MapTL.y);
					SoundObjects[6].PlayWait();
					unit = null;
					while (deployUnit < scenario.Units.length && unit == null) {
						if (scenario.Units[deployUnit] != null && scenario.Units[deployUnit].team == team && scenario.Units[deployUnit].IsManuallyDeployable()) {
							unit = scenario.Units[deployUnit];
							unit.startRound = -1;
							unit.SetIsInPlay(true);
						}
						deployUnit++;
					}
					if (unit == null) {
						removeAllUnits();
						break;
					}
					LSGraph.setColor(Color.black);
					// Clears the name and item panels before the next unit is shown.
					LSGraph.fillRect(384, 64, 128, 64);
					LSGraph.fillRect(400, 176, 96, 160);
					printText("/U/P0418/Q060E" + unit.name);
					UIL = scenario.GetUnitItemList(unit);
					if (UIL.size() > 0) {
						for (j = 0; j < UIL.size(); j++) printPic(((Item) UIL.elementAt(j)).GetPicture(), j % 2 * 4 + 25, (j >> 1 << 1) + 11);
					}
					repaint(384, 64, 128, 320);
				}
				if (IsLeft(key)) {
					// The cursor stays within 0..10. At an edge the window scrolls one tile if the
					// map allows, and redraw is set for a full redraw.
					if (--MapView.x == -1) {
						MapView.x = 0;
						if (MapTL.x > 0) {
							MapTL.x--;
							redraw = true;
						}
					}
				}
				if (IsRight(key)) {
					if (++MapView.x == 11) {
						MapView.x--;
						if (MapTL.x < scenario.MapWidth - 11) {
							MapTL.x++;
							redraw = true;
						}
					}
				}
				if (IsUp(key)) {
					if (--MapView.y == -1) {
						MapView.y = 0;
						if (MapTL.y > 0) {
							MapTL.y--;
							redraw = true;
						}
					}
				}
				if (IsDown(key)) {
					if (++MapView.y == 11) {
						MapView.y--;
						if (MapTL.y < scenario.MapHeight - 11) {
							MapTL.y++;
							redraw = true;
						}
					}
				}
				if (redraw) {
					animatedTiles.clear();
					for (j = 0; j < 11; j++) {
						for (int l = 0, cell = (j + MapTL.y) * scenario.MapWidth + MapTL.x; l < 11; l++, cell++) {
							int contents = scenario.GetMapContents(cell);
							printPic(scenario.CanDeploy(cell, team) ? scenario.BaseDeployPic + team : scenario.GetMapContents(cell), l + l + 1, j + j + 1);
							if (scenario.IsTerrain(contents) && scenario.Terrains[contents].AnimationDetails != null && !scenario.CanDeploy(cell, team)) {
								int animation[] = new int[scenario.Terrains[contents].AnimationDetails.length + 4];
								animation[0] = 4;
								animation[1] = scenario.Terrains[contents].AnimationDetails[1];
								animation[2] = l + l + 1;
								animation[3] = j + j + 1;
								System.arraycopy(scenario.Terrains[contents].AnimationDetails, 0, animation, 4, scenario.Terrains[contents].AnimationDetails.length);
								animatedTiles.addElement(animation);
							}
						}
					}
					if (!animatedTiles.isEmpty()) OneThingAtATime(1, animatedTiles);
					repaint(16, 16, 352, 352);
					redraw = false;
				}
				// j also serves as a loop counter in the item and redraw loops above, so the
				// cursor's map index is rebuilt here.
				j = MapView.x + MapTL.x + (MapTL.y + MapView.y) * scenario.MapWidth;
			} while (true);
		}
	}

	private void Options() throws LSException {
		cls();
		printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
		printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
		repaint();
		while (true) {
			int i = WaitForKey();
			if (i == Keys[4]) {
				SoundObjects[0].PlayWait();
				return;
			}
			if (i == KeyEvent.VK_1) {
				SelectControlOptions();
				cls();
				printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
				printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
				repaint();
			}
			if (i == KeyEvent.VK_2) {
				removeAllUnits();
				SavedGame();
				cls();
				printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
				printText("/U/P0605/Q060EWHICH OPTION?/P0905/Q0D051: CHANGE CONTROLS//2: SAVE GAME//3: LOAD GAME/P1305/Q0C04PRESS FIRE TO CONTINUE");
				repaint();
			}
			// Option 3 ends the game by unwinding to the caller through the exception.
			if (i == KeyEvent.VK_3) throw new LSException("END OF GAME");
		}
	}

	private void PrintGameScreen(int team) {
		cls();
		DisplayBorder(team);
		PaintMap(MapTL);
		printText("/T/Q0E0E/P001A/60/61/64/65///62/63/66/67/P0318/Q0C0CMAP/P0818OBJECT/P0D18UNIT/P1218OBJECT//IN USE/Q0D0D/P031B>/P081E>/P0D1C>/P131E>");
		repaint();
	}

	private void ScrollTo(Point point) {
		int oldX = MapTL.x;
		int oldY = MapTL.y;
		CenterMap(point);
		// The old top-left is kept before CenterMap moves it, so the view slides step by step, 30
		// ms per step.
		DynamicLine dynamicline = new DynamicLine(oldX, oldY, MapTL.x, MapTL.y);
		while (!dynamicline.ReachedDestination()) {
			dynamicline.AdvanceDynamicLine();
			PaintMap(new Point(dynamicline.X, dynamicline.Y));
			repaint(16, 16, 352, 352);
			Wait(30);
		}
	}

	private static final String[] MorraleStrings = {"/QAEAEPANICKED", "SCARED", "AFRAID", "POOR", "OK", "GOOD", "GREAT", "SUPERB"};
	private static final String[] StaminaStrings = {"/Q9D9DFEEBLE", "WEAK", "TIRING", "POOR", "OK", "GOOD", "GREAT", "SUPERB"};

	private void PrintUnitDetails(Unit unit) {
		addVisibleUnits(unit.team); 
		printText("/K/I/Q0E06/U" + unit.name + "/Q0C0C/P0418AP/T/P051AS/P0918MORALE////STAMINA////WOUN//BURD//OBJECT/P1218TERRAIN//////PROT/Q0D0D/P091E>/P0B1F>/P0D1C>/P0E1C>/P0F1E>/P121F>/P151C>");
		printText("/Q0E0E/P0D1D" + Integer.toString(DIV(unit.maxConstitution - unit.currentConstitution, unit.toughness)) + "/P0E1D");
		// Morale and stamina fall into eight bands of 32; morale 100 gives index 3, "POOR". Only
		// the low 8 bits count.
		printText(Integer.toString(unit.burdon) + "/P0A18" + MorraleStrings[unit.currentMorrale >> 5 & 7] + "/P0C18/Q0E0E" + StaminaStrings[unit.currentStamina >> 5 & 7] + "/P0818/Q0505/T");
		printInt(unit.burdonAdjustedActionPoints >> 1);
		printText("/Q0A0A/P041B/70/71/73/5C/5D///72   /5F///5E /5B /74///78   /75///7A/7B/79/76/77/Q0E0E" + DirectionStrings[unit.headding]);
		printText("/U/P0618/Q0E0E" + Integer.toString(unit.currentActionPoints) + "/T");
		if (unit.itemHeld != null) printText("/P1018" + unit.itemHeld.GetName());
		printText("/P1318" + GetTerrain(unit.MapPos).name + "/P151D");
		printInt(GetTerrain(unit.MapPos).protection);
		int enemies = GetVisibleUnits(unit).size();
		repaint(384, 0, 128, 384);
		Wait(0);
		if (enemies > 0) {
			printText("/U/QEAEA/P1618" + Integer.toString(enemies) + "  /P161A<ENEMY");
			// Flashing and the alarm sound happen only when the visible enemy count has risen
			// since the last call; the count is stored at the end of this method.
			if (enemies > unit.VisibleEnemies) {
				LSGraph.setColor(new Color(colourData[14]));
				// In XOR mode each second fill restores the panel, so seven flashes leave it
				// unchanged.
				LSGraph.setXORMode(new Color(colourData[10]));
				// Half the sound length per wait makes one flash last about one play of the sound.
				int flashTime = (int) (SoundObjects[7].GetSoundLength() / 2L);
				SoundObjects[7].Loop();
				for (int flash = 0; flash < 7; flash++) {
					LSGraph.fillRect(384, 352, 128, 32);
					repaint(384, 352, 128, 32);
					Wait(flashTime);
					LSGraph.fillRect(384, 352, 128, 32);
					repaint(384, 352, 128, 32);	
					Wait(flashTime);
				}
				SoundObjects[7].Stop();
				LSGraph.setPaintMode();
			}
		}
		printText("/T");
		unit.VisibleEnemies = enemies;
	}

	private void PrintItemList(Vector UIL) {
		PrintY = 4;
		for (int i = 0; i != UIL.size(); i++) {
			Item item = (Item) UIL.elementAt(i);
			printPic(item.GetPicture(), 1, PrintY); 
			PrintX = 3;
			printText("/Q0E06/L" + item.GetName());
			PrintX = 21;
			if (item.IsPrimable()) printText(item.ammo == 0xffff ? "/Q0A0BNP" : "/Q0F07" + Integer.toString(item.ammo));
			if (item.IsAmmo() || item.CanShoot()) printText("/Q0D05" + Integer.toString(item.ammo));
			PrintX = 25;
			printText("/M/Q0B0B" + Integer.toString(item.GetWeight()));
			PrintX = 29;
			printText("/Q0A0A" + Integer.toString(item.GetSize()));
			PrintY += 2;
		}
	}

	private void ChangeItem(Unit unit) throws LSException {
		Vector UIL = scenario.GetUnitItemList(unit);
		if (UIL.isEmpty()) return;
		// A change costs a quarter of the burden-adjusted action points, e.g. 20 gives 5, and is
		// checked before any screen is drawn.
		int cost = DIV(unit.burdonAdjustedActionPoints, 4);
		if (cost > unit.currentActionPoints) {
			Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
			return;
		}
		cls();
		printText("/T/P0003/Q0D0DCHANGE OBJECT IN USE///Q0C0COBJECT NAME/P0115AM: WT: SZ:/U/P0203/U/Q0E0ENO OBJECT IN USE");
		PrintItemList(UIL);
		// -1 means no object, drawn on row 2 above the list; items sit on rows 4, 6 and so on.
		int selected = -1;
		for (int k = 0; k < UIL.size() && selected == -1; k++) {
			if (UIL.elementAt(k) == unit.itemHeld) {
				selected = k;
			}
		}
		repaint();

		boolean useable = false;
		do {
			PrintX = 0;
			PrintY = 4 + selected + selected;
			printText("/Q0F0F/3A");
			repaint(0, 32, 16, 352);
			int key = GetKey();
			if (key == KEYUP || key == KEYDOWN) {
				SoundObjects[1].PlayWait();
				selected += key == KEYUP ? -1 : 1;
				// Selection wraps through -1. With 3 items, up from -1 gives 2 and down from 2
				// gives -1.
				if (selected == -2) selected += UIL.size() + 1;
				if (selected == UIL.size()) selected = -1;
				LSGraph.setColor(Color.black);
				LSGraph.fillRect(0, 32, 16, 352);
			}
			if (key == KEYSELECT) {
				// Fire always leaves the loop. The change applies only without ChangeEffects or
				// when the processor returns 0, and points are charged only if the held item
				// actually differs.
				if (scenario.ChangeEffects == null || CauseAndEffectProcessor(unit, scenario.ChangeEffects, unit.team, selected == -1 ? null : (Item) UIL.elementAt(selected), unit.MapPos, 0) == 0) {
					SoundObjects[2].PlayWait();
					if (unit.itemHeld != (selected == -1 ? null : (Item) UIL.elementAt(selected))) {
						unit.currentActionPoints -= cost;
						unit.fatigue += cost;
						unit.itemHeld = selected == -1 ? null : (Item) UIL.elementAt(selected);
					}
				}
				useable = true;
			}
		} while (!useable);
		// The held item may have changed, so the picture is rebuilt.
		unit.CalculateUnitPicture();
		cls();
		DisplayBorder(unit.team);
	}


    // points to the top left tile on screen



    /**
     * The cost is a quarter of burden-adjusted points with empty hands and half when already
     * holding an item. The menu keeps reopening while points remain.
     */
    private void PickUpItem (Unit subject) throws LSException
    {
        int ActionPointCost;    // the number of AP's it takes the unit to pick the item up

        // calculate action point cost
        ActionPointCost = DIV (subject.burdonAdjustedActionPoints, 
                            ( subject.itemHeld == null ) ? 4 : 2 );

        if ( ActionPointCost > subject.currentActionPoints )
        {
            cls ();
            DisplayBorder ( subject.team );
            
            PaintMap ( MapTL );
            repaint ();

            Error ( "/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS" );

            return;
        }

        Vector ItemsListed;
        int NavigationIndex, XDelta;

        // determine type of item to be picked up
        while ( true )
        {
            ItemsListed = scenario.GetItemsAtPos ( subject.MapPos );

            cls ();
            printText ("/T/P0003/Q0D0DPICK UP OBJECT///Q0C0COBJECT NAME/P0115AM: WT: SZ:"
                        +"/P0203/U/Q0B0ACANCEL/P0200/Q0F0F/3A");

            if ( ItemsListed.size () > 0 )
            {
                PrintItemList ( ItemsListed );
            }

            // get user input
            NavigationIndex = -1;
            repaint ();
            while ( true )
            {
                XDelta = GetKey ();
                if ( XDelta == KEYSELECT )
                { break; }
                if ( ( XDelta == KEYUP ) || ( XDelta == KEYDOWN ) )
                {
                    SoundObjects[1].PlayWait (); // navigation sound

                    // Index -1 is the CANCEL row. Moving up from it (-2) wraps to the last item,
                    // and moving down past the last item wraps back to -1.
                    NavigationIndex += ( XDelta == KEYUP ) ? -1 : 1; 
                    if ( NavigationIndex == -2 )
                    { NavigationIndex += ItemsListed.size () + 1; }
                    if ( NavigationIndex == ItemsListed.size () )
                    { NavigationIndex = -1; }

                    LSGraph.setColor ( Color.black );
                    LSGraph.fillRect ( 0, 32, 16, 352 );

                    PrintX = 0;
                    // Each list entry takes two text rows, so the cursor for index -1 lands on row
                    // 2 and item n lands on row 4+2n.
                    PrintY = (4 + NavigationIndex + NavigationIndex);
                    printText ("/Q0F0F/3A");

                    repaint ( 0, 32, 16, 352 );
                } // end if (move)
            } // end while (NavigationMode)
        
            SoundObjects[2].PlayWait (); // select/abort sound

            // Index -1 means the player chose CANCEL.
            if ( NavigationIndex == -1 )
            { return; }

            Item NewItem = (Item) ItemsListed.elementAt ( NavigationIndex );
            
            // check box for weight and size restrictions
            if ( ( subject.weightCarried + NewItem.GetWeight () ) > 0xff ) // maximum weight of an object a unit can carry
            { 
                cls ();
                DisplayBorder ( subject.team);
                PaintMap ( MapTL );

                repaint ();
                Error ( "/U/I/Q0E06OBJECT//IS TOO//HEAVY//TO PICK//UP" );

                return; 
            }

            // Weight limit is twice strength: with strength 10, a total weight of 20 gives
            // (19>>1)=9 and is allowed, but 21 gives 10 and is refused.
            if ( ( (subject.weightCarried + NewItem.GetWeight () - 1) >> 1) >= subject.strength ) 
            { 
                cls ();
                DisplayBorder ( subject.team);
                PaintMap ( MapTL );

                repaint ();
                Error ( "/U/I/Q0E06OBJECT//IS TOO//HEAVY//TO PICK//UP" );

                return; 
            }

            // Total size must stay strictly below maxSizeCarried and must not pass 0xff.
            if  ( ( ( subject.sizeCarried + NewItem.GetSize () ) > 0xff ) || // maximum total object size on unit
                ( ( subject.sizeCarried + NewItem.GetSize () ) >= subject.maxSizeCarried ) )
            {
                cls ();
                DisplayBorder ( subject.team );
                PaintMap ( MapTL );

                repaint ();
                Error ( "/U/I/Q0E06OBJECT//IS TOO//BIG TO//PICK UP" );

                return; 
            }

            // we are setup for picking up an object
            if ( scenario.PickUpEffects != null )
            {
                // A nonzero result from the effects cancels the pickup before any unit or item
                // state is changed.
                if ( CauseAndEffectProcessor (  subject, scenario.PickUpEffects, subject.team, NewItem, 
                                                subject.MapPos, 0 ) != 0 )
                { return; }
            }

            subject.itemHeld = NewItem;
            NewItem.owner = subject.number;
            subject.currentActionPoints -= ActionPointCost;
            subject.fatigue += ActionPointCost;
            subject.weightCarried += NewItem.GetWeight ();
            subject.sizeCarried += NewItem.GetSize ();
            // The unit now stands where the item was, so it inherits the item's underlying
            // terrain. The item is then taken off the map (position -1,-1).
            subject.UnderneathUnit = NewItem.terrainUnder;

            NewItem.terrainUnder = 0xffff;
            NewItem.MapPos.setLocation ( -1, -1 );

            // ItemsListed was fetched before this pickup, so a size above 1 means items remain on
            // the tile and the largest one is drawn under the unit.
            if ( ItemsListed.size () > 1 )
            { subject.UnderneathUnit = scenario.GetLargestItem ( subject.MapPos ).GetPicture (); }

            subject.CalculateUnitPicture ();

            // Later pickups in this loop are charged a quarter of the burden-adjusted points, and
            // the loop ends as soon as that can't be paid.
            ActionPointCost = DIV ( subject.burdonAdjustedActionPoints, 4 );
            if ( ActionPointCost > subject.currentActionPoints )
            { return; }
        } // end while (true)
    }

    private int AdjustUnitDamage ( Unit target, int Damage, Point AttackAngle )
    {
        int Excess, Direction;

        // Terrain protection is applied before armour, and either one can absorb the hit
        // completely (returns 0).
        Excess = Damage - GetTerrain ( target.MapPos ).protection;
        if ( Excess < 1 ) { return 0; }

        Direction = GetDirection ( target, AttackAngle );
        Excess -= target.armour[Direction];
        if ( Excess < 1 ) { return 0; }

        // Armour facing the attack wears down by half of what got through, never below 0. For
        // example, damage 30, protection 5 and armour 10 leave 15; armour drops to 3 and up to 15
        // is returned.
        target.armour[Direction] = MAX ( target.armour[Direction] - (Excess>>1), 0 );

        // Never more than the constitution the target has left.
        return ( MIN (target.currentConstitution, Excess ) );
    }

    private void DamageUnit ( Unit target, int Damage, boolean IsVisiblyDead ) throws LSException
    {
        target.currentConstitution -= Damage;

        if ( target.currentConstitution < 1 )
        { target.SetIsDead (); }

        // One flash cycle per 4 points of damage. Each cycle has three frames, a third of the
        // sound's length apiece.
        int Disturbance = Damage >> 2;

        if ( ( IsVisiblyDead ) && ( Disturbance > 0 ) )
        {
            int DistbInterval = (int) ( SoundObjects[13].GetSoundLength () / 3 );

            SoundObjects[13].Loop ();

            while ( Disturbance > 0 )
            {
                Disturbance--;

                printPic (scenario.BaseFlashPic, ((target.MapPos.x-MapTL.x)<<1)+1, ((target.MapPos.y-MapTL.y)<<1)+1);
                repaint (((target.MapPos.x-MapTL.x)<<5)+16, ((target.MapPos.y-MapTL.y)<<5)+16, 32, 32);
                Wait ( DistbInterval );

                printPic (1+scenario.BaseFlashPic, ((target.MapPos.x-MapTL.x)<<1)+1, ((target.MapPos.y-MapTL.y)<<1)+1);
                repaint (((target.MapPos.x-MapTL.x)<<5)+16, ((target.MapPos.y-MapTL.y)<<5)+16, 32, 32);
                Wait ( DistbInterval );

                printPic (target.picture, ((target.MapPos.x-MapTL.x)<<1)+1, ((target.MapPos.y-MapTL.y)<<1)+1);
                repaint (((target.MapPos.x-MapTL.x)<<5)+16, ((target.MapPos.y-MapTL.y)<<5)+16, 32, 32);
                Wait ( DistbInterval );
            }
           
            SoundObjects[13].Stop ();
        } // end if unit is visible and dammaged

        // A larger hit relative to maxConstitution takes a larger share of current morale. The
        // result is clamped at 0.
        if ( ( ! target.IgnoresMorale () ) && ( Damage > 0  ) )
        { target.currentMorrale = MAX ( target.currentMorrale - DIV ( target.currentMorrale, DIV (target.maxConstitution, Damage) ), 0 ); }

        if ( target.IsDead () )
        {
            Item DeadItem;

            Vector ItemList = scenario.GetUnitItemList (target);

            if ( ! ItemList.isEmpty () )
            {
                for ( int k = 0; k < ItemList.size (); k++ )
                {
                    DeadItem = (Item) ItemList.elementAt (k);

                    // Items are either destroyed with their effects or dropped on the tile
                    // ownerless, over the tile's terrain picture.
                    if ( target.ItemsDestroyedWithUnit () )
                    {
                        if ( scenario.ItemDestroyedEffects != null )
                        { CauseAndEffectProcessor ( null, scenario.ItemDestroyedEffects, -1, DeadItem, null, 0); }
                        scenario.RemoveItem ( DeadItem );
                    }
                    else
                    {
                        DeadItem.owner = -1;
                        DeadItem.terrainUnder = GetTerrain (target.MapPos).picture;
                        DeadItem.MapPos.setLocation ( target.MapPos );
                    }
                }
            }

            // A corpse item from ItemWhenDead replaces the unit on the map.
            DeadItem = new Item ( scenario, target.ItemWhenDead );
            DeadItem.terrainUnder = GetTerrain ( target.MapPos).picture;
            DeadItem.MapPos.setLocation ( target.MapPos );
            DeadItem.owner = -1;
            scenario.AddItem ( DeadItem );

            scenario.SetMapContents (target.MapPos, DeadItem.GetPicture ());

            for ( int k = 0; k < scenario.Teams.length; k++ )
            {
                if ( scenario.Teams[k] == null ) { continue; }
                scenario.Teams[k].VictoryPoints += target.VictoryPointValues[k];
            }

            for ( int k = 0; k < scenario.Units.length; k++ )
            {
                if ( scenario.Units[k] == null ) { continue; }
                if ( ( ! scenario.Units[k].IgnoresMorale () ) && ( scenario.Units[k].IsInPlay () ) )
                { scenario.Units[k].currentMorrale = MAX ( MIN (scenario.Units[k].currentMorrale + target.MorraleValues[scenario.Units[k].team], scenario.Units[k].maxMorrale), 0); }
            }

            if ( IsVisiblyDead )
            {
                int DistbInterval = (int) SoundObjects[12].GetSoundLength ();

                SoundObjects[12].Loop ();

                Wait ( DistbInterval );

                // headding wraps through 0..7. The first pass spins until heading 4 and the second
                // makes one full turn back to 4.
                for ( int k = 0; k < 2; k++ )
                {
                    do
                    {
                        target.CalculateUnitPicture();

                        printPic (target.picture, ((target.MapPos.x-MapTL.x)<<1)+1, ((target.MapPos.y-MapTL.y)<<1)+1);
                        repaint (((target.MapPos.x-MapTL.x)<<5)+16, ((target.MapPos.y-MapTL.y)<<5)+16, 32, 32);
                        Wait ( DistbInterval );

                        target.headding += 1;
                        target.headding &= 7;
                    }
                    while ( target.headding != 4 );
                }

                    
                SoundObjects[12].Stop ();
            
                DistbInterval = (int) ((SoundObjects[10].GetSoundLength ()) / 4);

                SoundObjects[10].Play ();

                Wait (DistbInterval);

                for ( int k = 0; k < scenario.UnitDeathPictures[target.unitType].length; k++ )
                {
                    printPic ( scenario.UnitDeathPictures[ target.unitType][k], ((target.MapPos.x-MapTL.x)<<1)+1, ((target.MapPos.y-MapTL.y)<<1)+1);
                    repaint (((target.MapPos.x-MapTL.x)<<5)+16, ((target.MapPos.y-MapTL.y)<<5)+16, 32, 32);
                    Wait (DistbInterval);
                }

                SoundObjects[10].Stop ();
            } // end if ( IsVisiblyDead )

            // now terminate the unit
            scenario.RemoveUnit ( target);

            // The unit is removed before its death effects run.
            if ( target.DeathEffects != null )
            {
                CauseAndEffectProcessor ( target, target.DeathEffects, target.team, target.itemHeld, target.MapPos, 0 );
            }
        } // end if ( target.IsDead () )
    }
    
    private void DamageTerrain (Point Location, int Damage) throws LSException
    {
        Terrain TerrainToDammage = GetTerrain (Location);

        while ( true )
        {
            // Picture 0 ends the chain, and terrain stronger than the remaining damage stays
            // intact.
            if ( Damage <= 0 ) { return; }
            if ( TerrainToDammage.picture == 0 ) { return; }

            if ( TerrainToDammage.strength > Damage  )
            { return; }
            
            if ( scenario.TerrainDestroyedEffects != null )
            {
                if ( CauseAndEffectProcessor (  null, scenario.TerrainDestroyedEffects, -1,
                                                null, null, TerrainToDammage.picture ) != 0 )
                { return; }
            }

            for ( int k = 0; k < scenario.Teams.length; k++ )
            {
                if ( scenario.Teams[k].IsImmuneToMorrale () )
                { continue; }
                scenario.Teams[k].VictoryPoints += TerrainToDammage.VictoryPointValues[k];
            }
            
            for ( int k = 0; k < scenario.Units.length; k++ )
            {
                if ( scenario.Units[k] == null ) { continue; }

                Unit thisUnit = scenario.Units[k];

                if ( scenario.Teams[thisUnit.team].IsImmuneToMorrale () )
                { continue; }

                if ( thisUnit.IgnoresMorale () ) { continue; }

                if ( ! thisUnit.IsInPlay () ) { continue; }

                thisUnit.currentMorrale = MAX ( MIN (thisUnit.currentMorrale + TerrainToDammage.MorraleValues[thisUnit.team], thisUnit.maxMorrale), 0 );
            }
            
            // Explosions are only queued here, not run, so the chain above finishes first.
            if ( TerrainToDammage.WillExplode () )
            { ExplodeList.addElement ( new ExplodeData ( TerrainToDammage.explodeForce, Location) ); }

            Vector itemList = scenario.GetItemsAtPos ( Location);
            if ( itemList.size () != 0 )
            { 
                int k = 0;

                do
                { ( (Item) itemList.elementAt (k)).terrainUnder = TerrainToDammage.becomesWhenDammaged; k++; }
                while ( k < itemList.size () );
            }

            // Only units standing directly on this terrain are updated. A unit whose
            // UnderneathUnit shows an item keeps it.
            for ( int k = 0; k < scenario.Units.length; k++ )
            {
                if ( scenario.Units[k] == null ) { continue; }
                if ( (scenario.Units[k].MapPos.equals (Location) ) && (scenario.Units[k].UnderneathUnit == TerrainToDammage.picture ) )
                {
                    scenario.Units[k].UnderneathUnit = TerrainToDammage.becomesWhenDammaged;
                }
            }
            
            scenario.SetMapContents (Location, TerrainToDammage.becomesWhenDammaged);
            // Destruction can cascade: with strength 10, forceAbsorbed 6 and damage 15, the
            // terrain is replaced and 9 carries over to the new terrain at this location.
            Damage -= TerrainToDammage.forceAbsorbed;
            TerrainToDammage = GetTerrain (Location);
        } // end while ( true )
    }

    /**
     * Per-particle step, paired with DYExplosion by index. There are 80 entries, so radius must
     * not exceed 80.
     */
    private static int DXExplosion[] = { -8,8,0,0,-6,6,-6,6,
                                        10,-10,-4,4,10,-10,4,-4, 
                                        -14,14,0,0,10,-10,-10,10, 
                                        14,-14,-6,6,-14,14,6,-6, 
                                        18,-18,-18,18,4,-4,-4,4, 
                                        16,-16,-16,16,10,-10,-10,10, 
                                        22,-22,0,0,16,-16,-16,16, 
                                        22,-22,-22,22,6,-6,-6,6, 
                                        20,-20,-20,20,12,-12,-12,12, 
                                        28,-28,-28,28,4,-4,-4,4};

    private static int DYExplosion[] = { 0,0,-8,8,-6,6,6,-6, 
                                        -4,4,-10,10,4,-4,-10,10, 
                                        0,0,-14,14,-10,10,-10,10, 
                                        -6,6,-14,14,-6,6,-14,14, 
                                        -4,4,-4,4,-18,18,-18,18, 
                                        -10,10,-10,10,-16,16,-16,16, 
                                        0,0,22,-22,-16,16,-16,16, 
                                        -6,6,-6,6,-22,22,-22,22, 
                                        -12,12,-12,12,-20,20,-20,20, 
                                        -4,4,-4,4,-28,28,-28,28};

    /**
     * radius is the particle count. explodeDelay is the number of frames, and it is decremented
     * until 0.
     */
    private void DoExplosion ( Point point, int radius, int explodeDelay, boolean isLargeExplosions )
    {
        Point[] ExplodePixels = new Point[radius];
        Object timer = null;
        int[] ExplodePicture = null;

        if ( isLargeExplosions ) // Pre-explode mode (= large boom)
        {
            ExplodePicture = new int[352*352]; // storage buffer for the explosion

            // Snapshot of the 352x352 map area, which is 11 tiles of 32 pixels. Every non-black
            // pixel is turned white to form a silhouette.
            LSImage.getRGB ( 16, 16, 352, 352, ExplodePicture, 0, 352 );
            for ( int k = 352*352-1; k >= 0; k-- )
            { if ( (ExplodePicture[k]&0xffffff) != 0 ) { ExplodePicture[k] = 0xffffffff; } }

            Image temp = createImage ( new MemoryImageSource ( 352, 352, ExplodePicture, 0, 352 ) );

            LSGraph.drawImage ( temp, 16, 16, null );
            repaint ( 16, 16, 352, 352 );

            LSGraph.setColor ( new Color ( colourData[15] ) );
            LSGraph.setXORMode ( Color.black );

            // There are seven waits in all, one before the loop and six in it, so the sound length
            // is split into sevenths, rounded to nearest.
            int sleepTime = (int)((SoundObjects[14].GetSoundLength ()+3) / 7); 
            SoundObjects[14].Play ();
            Wait ( sleepTime );

            // Each XOR fill inverts the map area and the next one restores it, so three pairs
            // leave the silhouette as it was.
            for ( int k = 3; k > 0; k-- )
            {
                LSGraph.fillRect ( 16, 16, 352, 352 );
                repaint ( 16, 16, 352, 352 );
                Wait ( sleepTime );

                LSGraph.fillRect ( 16, 16, 352, 352 );
                repaint ( 16, 16, 352, 352 );
                Wait ( sleepTime );
            }

            LSGraph.setPaintMode ();
        }

        SoundObjects[14].Stop ();
        SoundObjects[8].PlayWait ();

        for ( int k = 0; k < radius; k++ )
        {
            // (tile offset + 1) * 32 is the centre of the tile, since tiles are drawn at 32*offset
            // + 16 and are 32 wide.
            ExplodePixels[k] = new Point ( (point.x-MapTL.x+1)<<5, (point.y-MapTL.y+1)<<5 );
        }

        int colorID = 15;
        int colorCycle = 4;

        OneThingAtATime ( 2, null );

        SoundObjects[16].Loop ();

        while ( explodeDelay != 0 )
        {
            explodeDelay--;

            LSGraph.setColor ( new Color ( colourData[colorID] ) );
            LSGraph.setXORMode ( Color.black );
            LSGraph.setClip ( 16, 16, 352, 352 );

            for ( int k = 0; k < radius; k++ )
            { LSGraph.fillOval ( ExplodePixels[k].x-3, ExplodePixels[k].y-3, 6, 6 ); }

            repaint ( 16, 16, 352, 352 );
            Wait ( 20 );

            // Drawing the same ovals again in XOR mode erases them, so the map below is left
            // unchanged.
            for ( int k = 0; k < radius; k++ )
            { LSGraph.fillOval ( ExplodePixels[k].x-3, ExplodePixels[k].y-3, 6, 6 ); }

            LSGraph.setPaintMode ();
            repaint ( 16, 16, 352, 352 );
            Wait ( 20 );

            for ( int k = 0; k < radius; k++ )
            {
                ExplodePixels[k].x += DXExplosion[k];
                ExplodePixels[k].y += DYExplosion[k];

                // Particles leaving the map area are sent back to the centre, so the burst keeps
                // going for every frame of explodeDelay.
                if ( ( ExplodePixels[k].x < 22 ) || ( ExplodePixels[k].x > 361) || ( ExplodePixels[k].y < 22) || ( ExplodePixels[k].y > 361 ) )
                { ExplodePixels[k].x = (point.x-MapTL.x+1)<<5; ExplodePixels[k].y = (point.y-MapTL.y+1)<<5; }
            }

            // Large mode fades the flashed silhouette every 4 frames, stepping colorID from 15
            // down to 10.
            if ( isLargeExplosions && ( colorID != 10 ) && (--colorCycle == 0) )
            {
                colorCycle = 4;
                colorID--;

                // colourData entries carry no alpha, so adding -0x01000000 (0xFF000000) makes the
                // pixel opaque.
                for ( int k = 352*352-1; k >= 0; k-- )
                { if ( (ExplodePicture[k]&0xffffff) != 0 ) { ExplodePicture[k] = -0x01000000+colourData[colorID]; } }
                
                Image temp = createImage ( new MemoryImageSource ( 352, 352, ExplodePicture, 0, 352 ) );

                LSGraph.drawImage ( temp, 16, 16, null );
                repaint ( 16, 16, 352, 352 );

                Wait ( 80 );
            }
        }

        SoundObjects[16].Stop ();
        
        LSGraph.setClip (null);
    }



	private Point FireCursor;

	private void DoExplosions(int team) throws LSException{
		int x, y, maxx, minx, maxy, miny;
		int force;
		int[][] Map = new int[11][11];
		Point OnScreen = new Point();

		if (ExplodeList.isEmpty()) {
			return;
		}

		removeAllUnits();
		if (scenario.Teams[team].IsHuman()) {
			addTeamUnits(team);
			addVisibleUnits(team);
		}

		// The list is checked again on every pass, so explosions appended while one is being
		// processed are handled in this same call.
		while (!ExplodeList.isEmpty()) {
			ExplodeData explodeData = (ExplodeData)ExplodeList.firstElement();
			ExplodeList.remove(0);

			CenterMap(explodeData.MapPos);
			PaintMap(MapTL);
			repaint();
			
			for (OnScreen.x = 0; OnScreen.x < 11; OnScreen.x++) {
				for (OnScreen.y = 0; OnScreen.y < 11; OnScreen.y++) {
					Map[OnScreen.x][OnScreen.y] = 0;
				}
			}

			minx = MAX(0, (explodeData.MapPos.x - 5));
			miny = MAX(0, (explodeData.MapPos.y - 5));
			maxx = MIN(scenario.MapWidth - 1, (explodeData.MapPos.x + 5));
			maxy = MIN(scenario.MapHeight - 1, (explodeData.MapPos.y + 5));

			for (y = miny; y <= maxy; y++) {
				// Rays run from the explosion to every border square of a box of at most 11 by 11;
				// a border square that is the explosion itself is skipped.
				if (minx != explodeData.MapPos.x || y != explodeData.MapPos.y) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, minx, y);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						// A square keeps the strongest force any ray brought to it, recorded
						// before that square's own terrain absorbs anything.
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						// Absorption follows the damaged-terrain chain until the force runs out or
						// the chain ends at 0 or 65535.
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						// Force also falls by one sixteenth of its starting value per unit of
						// distance; a force of 80 loses 5 per step.
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
				if (maxx != explodeData.MapPos.x || y != explodeData.MapPos.y) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, maxx, y);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
			}
			for (x = minx; x <= maxx; x++) {
				if (miny != explodeData.MapPos.y || x != explodeData.MapPos.x) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, x, miny);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
				if (maxy != explodeData.MapPos.y || x != explodeData.MapPos.x) {
					DynamicLine explodeLine = new DynamicLine(explodeData.MapPos.x, explodeData.MapPos.y, x, maxy);
					Terrain terrain;
					force = explodeData.force;
					while (!explodeLine.ReachedDestination() && force > 0) {
						explodeLine.AdvanceDynamicLine();
						Map[explodeLine.X - minx][explodeLine.Y - miny] = MAX(Map[explodeLine.X - minx][explodeLine.Y - miny], force);
						for (terrain = GetTerrain(explodeLine); force > 0;) {
							if (terrain.forceAbsorbed > force) {
								force = 0;
							} else {
								force -= terrain.forceAbsorbed;
								if (terrain.becomesWhenDammaged == 0 || terrain.becomesWhenDammaged == 65535) {
									break;
								}
								terrain = scenario.Terrains[terrain.becomesWhenDammaged];
							}
						}
						force -= explodeLine.distanceTraveled * (explodeData.force / 16);
						explodeLine.distanceTraveled = 0;
					}
				}
			}
			// The centre square always takes the full force.
			Map[explodeData.MapPos.x - minx][explodeData.MapPos.y - miny] = explodeData.force;

			OneThingAtATime(2, null);

			DoExplosion(explodeData.MapPos, (explodeData.force >> 3) + 49, 26, true);

			// 65535 means nothing is restored under the explosion.
			if (explodeData.terrainUnder != 65535) {
				scenario.SetMapContents(explodeData.MapPos, explodeData.terrainUnder);
			}

			for (x = minx; x <= maxx; x++) {
				for (y = miny; y <= maxy; y++) {
					if (Map[x - minx][y - miny] != 0) {
						Item item;
						Terrain t;
						Unit u;
						Point p = new Point(x, y);
						DamageTerrain(p, Map[x - minx][y - miny]);
						t = GetTerrain(p);
						u = null;
						// AdjustUnitDamage's result is written back into Map, so each further unit
						// on this square, and the items after them, take the already reduced
						// force.
						while ((u = FindNextUnit(p.x, p.y, u, -2)) != null) {
							u.UnderneathUnit = t.picture;
							Map[p.x - minx][p.y - miny] = AdjustUnitDamage(u, Map[p.x - minx][p.y - miny], p);
							DamageUnit(u, Map[p.x - minx][p.y - miny], false);
						}
						Vector items = scenario.GetItemsAtPos(p);
						if (!items.isEmpty()) {
							for (int i = 0; i < items.size(); i++) {
								item = ((Item)items.elementAt(i));
								if (item.GetStrength() <= Map[p.x - minx][p.y - miny]) {
									scenario.SetMapContents(p, item.terrainUnder);
									// A destroyed item is removed unless its destroyed effects
									// return nonzero.
									if (scenario.ItemDestroyedEffects == null || CauseAndEffectProcessor(null, scenario.ItemDestroyedEffects, -1, item, null, 1) == 0) {
										scenario.RemoveItem(item);
									}
								} else {
									item.terrainUnder = t.picture;
								}
							}
						}
						// The largest remaining item is shown on the square and under any units
						// there.
						item = scenario.GetLargestItem(p);
						if (item != null) {
							scenario.SetMapContents(p, item.GetPicture());
							u = null;
							while ((u = FindNextUnit(p.x, p.y, u, -2)) != null) {
								u.UnderneathUnit = item.GetPicture();
							}
						}
					}
				}
			}

			removeAllUnits();
			if (scenario.Teams[team].IsHuman()) {
				addTeamUnits(team);
				addVisibleUnits(team);
			}

			PaintMap(MapTL);
			DisplayBorder(team);
			repaint();

			CheckForEndgame();
		}
	}

	private void CheckForMiss(Point p, Unit u, int CTH) {
		int x, y;
		int roll = RND(100);

		if (roll < CTH) {
			return;
		}

		// The miss grows with how far the roll passed CTH and with the distance in pixels. CTH 60,
		// roll 79 and distance 160 give (10 + 1) * 160 >> 3 = 220, which is then split by a random
		// divisor on each axis.
		int miss = (((roll - CTH + 1) >> 1) + 1) * GetDistance((u.MapPos.x << 5) + 16, (u.MapPos.y << 5) + 16, p.x, p.y);
		miss = miss >> 3;

		x = DIV(miss, RND(CTH + (CTH >> 1) + 85) + 20);
		// p is in map pixels, is moved in place and is clamped to the map's pixel extent.
		p.x += x * (RND(100) > 50 ? 1 : -1);
		p.x = MAX(p.x, 0);
		p.x = MIN(p.x, 32 * scenario.MapWidth);

		y = DIV(miss, RND(CTH + (CTH >> 1) + 85) + 20);
		p.y += y * (RND(100) > 50 ? 1 : -1);
		p.y = MAX(p.y, 0);
		p.y = MIN(p.y, 32 * scenario.MapHeight);
	}

	private boolean DoShotLine(Unit unit, Point p, Point MapPos, int range) {
		int lastX[];
		int lastY[];
		int lastP;
		int mx, my;
		int i;
		boolean gotHit = false;

		// These arrays form a ring of the last 88 trail pixels; -1 marks an unused slot.
		lastX = new int[88];
		lastY = new int[88];

		removeOneUnit(unit);
		PaintMapCombat(MapPos);
		LSGraph.setColor(Color.BLACK);
		// This is the screen pixel of the shooter's tile, including the 16-pixel border; a tile 3
		// columns into the view starts at 112.
		LSGraph.fillRect((((unit.MapPos.x - MapPos.x) << 1) + 1) << 4, (((unit.MapPos.y - MapPos.y) << 1) + 1) << 4, 32, 32);
		repaint(16, 16, 352, 352);
		Wait(0);

		// The shot starts at the centre of the shooter's tile in map pixels; tile (4, 7) gives
		// (144, 240).
		DynamicLine shot = new DynamicLine((unit.MapPos.x << 5) + 16, (unit.MapPos.y << 5) + 16, p.x, p.y, true);
		// my and mx hold the top and bottom pixel bounds of the view, and violet and black hold
		// the left and right bounds.
		my = MapPos.y << 5;
		mx = (MapPos.y + 11) << 5;
		int violet = MapPos.x << 5;
		int black = (MapPos.x + 11) << 5;
		for (i = 0; i < 88; i++) {
			lastX[i] = -1;
		}
		lastP = 0;

		SoundObjects[15].Play();
		
		Color colWhite = Color.white;
		Color colBlack = Color.black;

		while (shot.distanceTraveled < range) {
			boolean repaint = false;
			// A shot leaving the view scrolls it by a whole screen of 11 tiles. At the map edge
			// the shot stops without a hit.
			if (shot.X < violet) {
				if (MapPos.x == 0) {
					break;
				}
				MapPos.x = MAX(MapPos.x - 11, 0);
				repaint = true;
			}
			if (shot.X >= black) {
				if (MapPos.x == scenario.MapWidth - 11) {
					break;
				}
				MapPos.x = MIN(MapPos.x + 11, scenario.MapWidth - 11);
				repaint = true;
			}
			if (shot.Y < my) {
				if (MapPos.y == 0) {
					break;
				}
				MapPos.y = MAX(MapPos.y - 11, 0);
				repaint = true;
			}
			if (shot.Y >= mx) {
				if (MapPos.y == scenario.MapHeight - 11) {
					break;
				}
				MapPos.y = MIN(MapPos.y + 11, scenario.MapHeight - 11);
				repaint = true;
			}
			if (repaint) {
				my = MapPos.y << 5;
				mx = (MapPos.y + 11) << 5;
				violet = MapPos.x << 5;
				black = (MapPos.x + 11) << 5;
				PaintMapCombat(MapPos);
				repaint(16, 16, 352, 352);
				// The repaint wiped the old trail, so its slots are cleared rather than erased
				// later.
				for (i = 0; i < 88; i++) {
					lastX[i] = -1;
				}
				lastP = 0;
			}
			lastX[lastP] = shot.X - violet + 16;
			lastY[lastP] = shot.Y - my + 16;

			// The colour is read before the white trail pixel is drawn. Reading it afterwards
			// would always find white and report a hit.
			int rgb = LSImage.getRGB(lastX[lastP], lastY[lastP]);

			LSGraph.setColor(colWhite);
			LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
			repaint(lastX[lastP], lastY[lastP], 1, 1);
			
			if (++lastP == 88) {
				lastP = 0;
			}
			if (lastX[lastP] != -1) {
				LSGraph.setColor(colBlack);
				LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
				repaint(lastX[lastP], lastY[lastP], 1, 1);
			}
			Wait(1);

			// Any pixel that is not black counts as a hit. So PaintMapCombat must leave empty
			// ground black, and the shooter's own square is blacked out first so the shot cannot
			// hit its owner.
			if (rgb != Color.black.getRGB()) {
				gotHit = true;
				break;
			}
			shot.AdvanceDynamicLine();
		}

		// This goes round the ring once more to erase whatever trail remains.
		for (i = 0; i < 88; i++) {
			if (++lastP == 88) {
				lastP = 0;
			}
			if (lastX[lastP] != -1) {
				LSGraph.setColor(colBlack);
				LSGraph.fillRect(lastX[lastP], lastY[lastP], 1, 1);
				repaint(lastX[lastP], lastY[lastP], 1, 1);
			}
			Wait(0);
		}

		SoundObjects[15].Stop();

		addOneUnit(unit);

		// p comes back as the tile where the shot stopped, and MapPos as the view it ended in.
		p.x = shot.X >> 5;
		p.y = shot.Y >> 5;

		return gotHit;
	}

	private void DoShot(Unit unit, Point p, int aps) throws LSException {
		CenterMap(unit.MapPos);
		Point MapPos = new Point(MapTL);

		// Both checks return before anything is spent. Once they pass, ammo and action points are
		// used even if the shot misses.
		if (aps > unit.currentActionPoints) {
			Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
			return;
		}
		if (unit.itemHeld.ammo == 0) {
			Error("/U/I/Q0E06NO AMMO//IN//WEAPON");
			return;
		}

		unit.itemHeld.ammo--;

		unit.currentActionPoints -= aps;
		if (DoShotLine(unit, p, MapPos, unit.itemHeld.GetMaxRange())) {
			// A nonzero result from the hit effects ends the shot here, skipping damage and the
			// endgame check.
			if (!(unit.itemHeld.GetHitEffects() == null) && CauseAndEffectProcessor(unit, unit.itemHeld.GetHitEffects(), unit.team, unit.itemHeld, p, 0) != 0) {
				return;
			}
			if (!unit.itemHeld.ExplodesOnImpact()) {
				PaintMap(MapPos);
				// MapTL points at the view where the shot ended for the impact animation and is
				// restored afterwards.
				Point savePos = new Point(MapTL);
				MapTL.setLocation(MapPos);
				DoExplosion(p, 16, 21, false);
				PaintMap(MapPos);
				repaint(16, 16, 352, 352);
				Wait(0);
				// Damage is half the weapon value plus a random part up to its full value, so 40
				// gives 20 + RND(40).
				int amount = (unit.itemHeld.GetDamageShoot() >> 1) + RND(unit.itemHeld.GetDamageShoot());
				if (scenario.IsUnit(p)) {
					// Map contents for a unit are offset by BaseUnitPic; subtracting it gives the
					// unit's index.
					amount = AdjustUnitDamage(scenario.Units[scenario.GetMapContents(p) - scenario.BaseUnitPic], amount, unit.MapPos);
					DamageUnit(scenario.Units[scenario.GetMapContents(p) - scenario.BaseUnitPic], amount, true);
					SoundObjects[3].PlayWait();
				} else {
					DamageTerrain(p, amount);
					DoExplosions(unit.team);
				}
				MapTL.setLocation(savePos);
			}
			if (unit.itemHeld.ExplodesOnImpact()) {
				ExplodeList.addElement(new ExplodeData(unit.itemHeld.GetDamageShoot(), p));
				DoExplosions(unit.team);
			}
			if (scenario.Teams[unit.team].IsHuman()) {
				addVisibleUnits(unit.team);
				PaintMap(MapPos);
				DisplayBorder(unit.team);
				repaint();
				Wait(0);
			} else {
				DisplayBorder(unit.team);
				repaint();
				Wait(0);
			}

			CheckForEndgame();
		}
	}

	private void DoCombatCursor(Point p, boolean pos) {
		int Pause = 1;
		// This is the starting cursor position in map pixels, without the 16-pixel border, so it
		// can be redrawn after the view scrolls.
		Point startPos = new Point(FireCursor.x - 16 + (p.x << 5), FireCursor.y - 16 + (p.y << 5));
		int key;
		for (;;) {
			OneThingAtATime(10, null);
			if (sDebugInput == null) {
				if (getTargetingKeyPressed() != 0) {
					try {
						Thread.sleep(Pause);
					} catch (InterruptedException e) {}
					// With no key down, this waits until one is pressed and moves at once. A held
					// key then waits 500 ms, then 100 ms, shrinking by 5 to a floor of 15.
					if (Pause == 500) {
						Pause = 100;
					} else if (Pause > 15) {
						Pause -= 5;
					}
				} else {
					if (getTargetingKeyPressed() == 0) {
						while (getTargetingKeyPressed() == 0) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {}
						}
						Pause = 500;
					}
				}
				key = getTargetingKeyPressed();
				if (key != 0) {
					sbDebugUserInputLog.append("E" + Integer.toString(key));
				}
			} else {
				// Replayed input must match the "E" entries recorded above, one per pass.
				CheckNextActionsLogEntry('E', "Expecting CombatCursor.");
				key = ExtractActionsLogInt();
				CheckForAsynchronusDebugUserInput();
			}
			OneThingAtATime(11, null);
			
			if (IsFire(key)) {
				break;
			}

			boolean needsUpdate = false;
			if (IsLeft(key)) {
				FireCursor.x -= 2;
				if (FireCursor.x < 32 && p.x > 0) {
					// Adding 34 undoes the 2-pixel step and moves the cursor 32 pixels as the view
					// scrolls one tile, so it stays on the same map pixel.
					FireCursor.x += 34;
					p.x--;
					needsUpdate = true;
				}
				// Every change to the cursor is even, so a step past the left edge lands exactly
				// on 14 and is pushed back to 16, the first pixel inside the border.
				if (FireCursor.x == 14) {
					FireCursor.x += 2;
				}
			}
			if (IsRight(key)) {
				FireCursor.x += 2;
				if (FireCursor.x > 352 && p.x < scenario.MapWidth - 11) {
					FireCursor.x -= 34;
					p.x++;
					needsUpdate = true;
				}
				if (FireCursor.x == 368) {
					FireCursor.x -= 2;
				}
			}
			if (IsUp(key)) {
				FireCursor.y -= 2;
				if (FireCursor.y < 32 && p.y > 0) {
					FireCursor.y += 34;
					p.y--;
					needsUpdate = true;
				}
				if (FireCursor.y == 14) {
					FireCursor.y += 2;
				}
			}
			if (IsDown(key)) {
				FireCursor.y += 2;
				if (FireCursor.y > 352 && p.y < scenario.MapHeight - 11) {
					FireCursor.y -= 34;
					p.y++;
					needsUpdate = true;
				}
				if (FireCursor.y == 368) {
					FireCursor.y -= 2;
				}
			}
			if (needsUpdate) {
				LSGraph.setColor(Color.BLACK);
				LSGraph.fillRect(16, 16, 352, 352);
				PaintMapCombat(p);
				// The full repaint wiped the start marker, so it is drawn again in XOR at its
				// shifted position.
				if (pos) {
					Graphics g = LSGraph.create(16, 16, 352, 352);
					g.setColor(Color.WHITE);
					g.setXORMode(Color.BLACK);
					g.drawLine(startPos.x - (p.x << 5), startPos.y - (p.y << 5) - 10, startPos.x - (p.x << 5), startPos.y - (p.y << 5) + 10);
					g.drawLine(startPos.x - (p.x << 5) - 10, startPos.y - (p.y << 5), startPos.x - (p.x << 5) + 10, startPos.y - (p.y << 5));
					g.setPaintMode();
				}
			}
		}
		// Request 11 has taken the blinking cross away, so this XOR cross marks the chosen point.
		LSGraph.setColor(Color.white);
		LSGraph.setXORMode(Color.black);
		LSGraph.drawLine(FireCursor.x, FireCursor.y - 10, FireCursor.x, FireCursor.y + 10);
		LSGraph.drawLine(FireCursor.x - 10, FireCursor.y, FireCursor.x + 10, FireCursor.y);
		LSGraph.setPaintMode();
	}


 //Map offsets for each of the eight headings, clockwise from north.
 private static final int[] DeltaX = {0, 1, 1, 1, 0, -1, -1, -1};
 /**
  * The index is a unit heading from 0 to 7, and y grows downward, so north is -1. For example,
  * heading 2 gives (1, 0).
  */
 private static final int[] DeltaY = {-1, -1, 0, 1, 1, 1, 0, -1};

 //The method that principly caters for ranged combat between units.  This
 //embraces the menus required to aim, shot, throw, etc. and the Items to be
 //used in such manoeuvres.

 private void RangedCombat(Unit Unit) throws LSException
 {
   //Initially calculate the accuracy and action point requirements for the weapon the
   //unit currently has held, given that it can actually shoot.  Alternatively, calculate
   //accuracy and action point requirements for a thrown item.

   Point CursorPos = new Point(MapTL.x, MapTL.y);
   int Accuracy_AutoShot = 0;
   int Accuracy_Snap     = 0;
   int Accuracy_Aim      = 0;
   int Accuracy_Throw    = 0;
   int AP_AutoShot       = 0;
   int AP_Snap           = 0;
   int AP_Aim            = 0;
   int AP_Throw          = 0;

   Point AutoShot2;

   PaintMapCombat(CursorPos); //Paint the map for combat.
   if (Unit.itemHeld.CanShoot() == true)
   {
     // Auto, snap and aim shots get a quarter, a half and the full base accuracy plus the weapon
     // bonus, each capped at 100. For example, base 80 with an auto bonus of 10 gives 30.
     int base_Accuracy = DIV(Unit.weaponSkill, Unit.itemHeld.GetRangedDifficulty());

     Accuracy_AutoShot = MIN(((base_Accuracy >> 2) + Unit.itemHeld.GetAccuracyAutoShot()),                              100);
     Accuracy_Snap     = MIN(((base_Accuracy >> 1) + Unit.itemHeld.GetAccuracySnap()),                                  100);
     Accuracy_Aim      = MIN(base_Accuracy         + Unit.itemHeld.GetAccuracyAim(),                                    100);
     // A zero divisor leaves that AP cost at 0 instead of dividing by zero. Otherwise the cost is
     // eight times the AP over the divisor, at least 1. For example, 40 AP with divisor 16 gives
     // 20.
     if (Unit.itemHeld.GetAPAutoShotDivisor() > 0)
       AP_AutoShot = MAX(1, ((Unit.burdonAdjustedActionPoints << 3) / Unit.itemHeld.GetAPAutoShotDivisor()));
     if (Unit.itemHeld.GetAPSnapDivisor() > 0)
       AP_Snap     = MAX(1, ((Unit.burdonAdjustedActionPoints << 3) / Unit.itemHeld.GetAPSnapDivisor()));
     if (Unit.itemHeld.GetAPAimDivisor() > 0)
       AP_Aim      = MAX(1, ((Unit.burdonAdjustedActionPoints << 3) / Unit.itemHeld.GetAPAimDivisor()));
   }

   if (Unit.canDrop() == true)
   {
     // An agility of 0 makes throwing show as N.A. and keeps it off the menu.
     Accuracy_Throw = Unit.agility;
     AP_Throw = DIV(Unit.burdonAdjustedActionPoints, 5);
   }

   // For example, MapView.x 3 gives pixel 128, which maps back to column 3 after removing the
   // border.
   FireCursor = new Point((MapView.x + 1) << 5, (MapView.y + 1) << 5); //Start at the map view position.

   while (true)
   {
     printText("/K/U/P0418/Q0C0CAPS//AMM///T/P0918ACC  AP/P0D18ACC  AP/P1118ACC  AP/P1518ACC  AP/Q0E0E/P091B>/P0D1B>/P111B>/P151B>/P0818/Q0D0DAUTOSHOT////////SNAPSHOT////////AIM SHOT////////THROW///P041B/U>//>/T/P091F>/P0D1F>/P111F>/P151F>/U/Q060E");
     printText("/Q0E06/I"+Unit.itemHeld.GetName()+"/Q0E0E/P041C"+Integer.toString(Unit.currentActionPoints)+"/P061C"+((Unit.itemHeld.IsPrimable() && Unit.itemHeld.ammo == 65535)?"/Q0A0BNP":Integer.toString(Unit.itemHeld.ammo)));

     //For each fireing routine associated with the currently held Item, indicate whether
     //it's applicable or not (by using "N.A.").
     printText((Unit.itemHeld.GetAccuracyAutoShot() == 0)?"/P0A18/Q0A0AN.A./Q0E0E":"/P0A18"+Integer.toString(Accuracy_AutoShot)+"%/P0A1D"+Integer.toString(AP_AutoShot));
     printText((Unit.itemHeld.GetAccuracySnap()     == 0)?"/P0E18/Q0A0AN.A./Q0E0E":"/P0E18"+Integer.toString(Accuracy_Snap)+"%/P0E1D"+    Integer.toString(AP_Snap));
     printText((Unit.itemHeld.GetAccuracyAim()      == 0)?"/P1218/Q0A0AN.A./Q0E0E":"/P1218"+Integer.toString(Accuracy_Aim)+"%/P121D"+     Integer.toString(AP_Aim));
     printText(                              (Accuracy_Throw == 0)?"/P1618/Q0A0AN.A./Q0E0E":"/P1618"+Integer.toString(Accuracy_Throw)+"%/P161D"+   Integer.toString(AP_Throw));

     repaint();

     DoCombatCursor(CursorPos, false);
     // When no replay input is present, the cursor positions are recorded. Otherwise they are read
     // back in the same order they were written: CursorPos first, then FireCursor.
     if (sDebugInput == null)
     {
       sbDebugUserInputLog.append("L"+Integer.toString(CursorPos.x)+","+Integer.toString(CursorPos.y));
       sbDebugUserInputLog.append("L"+Integer.toString(FireCursor.x)+","+Integer.toString(FireCursor.y));
     }
     else
     {
       CheckNextActionsLogEntry('L', "Expecting XY co-ords.");
       CursorPos.x = ExtractActionsLogInt();
       CursorPos.y = ExtractActionsLogInt();

       CheckNextActionsLogEntry('L', "Expecting XY co-ords.");
       FireCursor.x = ExtractActionsLogInt();
       FireCursor.y = ExtractActionsLogInt();

       CheckForAsynchronusDebugUserInput();
     }

     // FireCursor is in screen pixels, with a 16-pixel border and 32-pixel cells. For example,
     // FireCursor.x 80 gives (80-16)>>5 = 2 columns past CursorPos.x.
     int FireCursorInMapX = ((FireCursor.x - 16) >> 5) + CursorPos.x; //Map column under the fire cursor.
     int FireCursorInMapY = ((FireCursor.y - 16) >> 5) + CursorPos.y; //Map row under the fire cursor.

     //If the cursor position references the unit itself, or this location is visible
     //to the unit, allow it through.
     if ((FireCursorInMapX == Unit.MapPos.x &&
          FireCursorInMapY == Unit.MapPos.y    ) ||
         (GetDirection(((Unit.MapPos.x << 5) + 16),
                       ((Unit.MapPos.y << 5) + 16),
                       Unit.headding,
                       ((FireCursor.x - 16) + (CursorPos.x << 5)),
                       ((FireCursor.y - 16) + (CursorPos.y << 5))) == 0))
     {
       //Now bring up a menu allowing the user to select which shooting /
       //throwing option is required.  For each option 'held' (Autoshot /
       //Snapshot / Aim / Throw) create a corresponding option button.
       printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418/U");

       //Each option holds its text colours above its selection number.
       int Options[] = new int[8];
       int OptionCount = 0;

       // Fire and throw options are only offered when the target is not the unit's own cell.
       // Targeting itself leaves Info, End fire and Cancel.
       if (FireCursorInMapX != Unit.MapPos.x ||
           FireCursorInMapY != Unit.MapPos.y)
       {
         if (Unit.itemHeld.GetAccuracyAutoShot() != 0)
         {
           printText("/Q0E0EAUTO//");
           // The slot is incremented before it is written, so entries start at index 1 and index 0
           // stays free for the count. At most seven options plus the count fit the eight slots.
           // The low byte of each entry is the case number the switch below handles, e.g. 0x0E0E02
           // is case 2 (Aim).
           Options[OptionCount += 1] = 0x0E0E00; //AutoShot
         }

         if (Unit.itemHeld.GetAccuracySnap() != 0)
         {
           printText("/Q0E0ESNAP//");
           Options[OptionCount += 1] = 0x0E0E01; //Snap
         }

         if (Unit.itemHeld.GetAccuracyAim() != 0)
         {
           printText("/Q0E0EAIM//");
           Options[OptionCount += 1] = 0x0E0E02; //Aim
         }

         if (Accuracy_Throw != 0)
         {
           printText("/Q0E0ETHROW//");
           Options[OptionCount += 1] = 0x0E0E03; //Throw
         }
       }

       int FireCursorPic = scenario.GetMapContents(FireCursorInMapX, FireCursorInMapY);

       if (scenario.IsUnit(FireCursorPic) == true)
       {
         printText("/Q0D0DINFO//");
         Options[OptionCount += 1] = 0x0D0D04; //Info
       }

       printText("/Q0A0AEND FIRE///Q0F0FCANCEL");
       Options[OptionCount += 1] = 0x0A0A05; //End fire
       Options[OptionCount += 1] = 0x0F0F06; //Cancel

       //The first entry holds the number of options.
       Options[0] = OptionCount;

       repaint(768 >> 1, 0, 256 >> 1, 768 >> 1);
       printText("/P0218");
      int Selection = RunMenu(Options);

      Point FireVector = new Point((CursorPos.x << 5) + FireCursor.x - 16,
                                   (CursorPos.y << 5) + FireCursor.y - 16);

       // Cancel (6) has no case, so it falls through to the repaint and the outer loop asks for a
       // new target.
       switch (Selection)
       {
         case 0: {   //Auto shot.

                     //Ensure that the unit has enough action points to shoot (at
                     //least 3 shots) as well as ammunition in the gun itself.

                     if (AP_AutoShot * 3 > Unit.currentActionPoints)
                       Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
                     else if (Unit.itemHeld.ammo == 0)
                       Error("/U/I/Q0E06NO AMMO//IN//WEAPON");
                     else
                     {
                       //Go to cursor position, and await selection of the second shooting position.

                       CheckForMiss(FireVector, Unit, Accuracy_AutoShot);

                       printText("/K/I/Q0D05PRESS//FIRE TO//SELECT//SECOND//POINT");
                       repaint(768 >> 1, 0, 256 >> 1, 768 >> 1);

                       Point CursorPos2 = new Point(CursorPos);
                       Point FireCursor2 = new Point(FireCursor);
                       DoCombatCursor(CursorPos, true);
                       if (sDebugInput == null)
                       {
                         sbDebugUserInputLog.append("L"+Integer.toString(CursorPos.x)+","+Integer.toString(CursorPos.y));
                         sbDebugUserInputLog.append("L"+Integer.toString(FireCursor.x)+","+Integer.toString(FireCursor.y));
                       }
                       else
                       {

                         CheckNextActionsLogEntry('L', "Expecting XY co-ords.");
                         CursorPos.x = ExtractActionsLogInt();
                         CursorPos.y = ExtractActionsLogInt();

                         CheckNextActionsLogEntry('L', "Expecting XY co-ords.");
                         FireCursor.x = ExtractActionsLogInt();
                         FireCursor.y = ExtractActionsLogInt();

                         CheckForAsynchronusDebugUserInput();

                       }

                       FireCursorInMapX = ((FireCursor.x - 16) >> 5) + CursorPos.x; //Map column under the fire cursor.
                       FireCursorInMapY = ((FireCursor.y - 16) >> 5) + CursorPos.y; //Map row under the fire cursor.

                       //If the cursor position references the unit itself, or this location is visible
                       //to the unit, allow it through.
                       if ((FireCursorInMapX == Unit.MapPos.x &&
                            FireCursorInMapY == Unit.MapPos.y) ||
                           GetDirection(((Unit.MapPos.x << 5) + 16),
                                        ((Unit.MapPos.y << 5) + 16),
                                        Unit.headding,
                                        ((FireCursor.x - 16) + (CursorPos.x << 5)),
                                        ((FireCursor.y - 16) + (CursorPos.y << 5))) == 0)
                       {
                         AutoShot2 = new Point((CursorPos.x << 5) + FireCursor.x - 16,
                                               (CursorPos.y << 5) + FireCursor.y - 16);

                         CheckForMiss(AutoShot2, Unit, Accuracy_AutoShot);

                         printText("/K/I/Q0D05HOW MANY//ROUNDS?/Q0E0E");
                         repaint(768 >> 1, 0, 256 >> 1, 768 >> 1);

                         Wait(0);

                         int Rounds = 3;
                         int RoundsMax = Unit.currentActionPoints / AP_AutoShot;

                         while (true)
                         {
                           printText("/P051A" + Integer.toString(Rounds) + " ");
                           repaint(768 >> 1, 0, 256 >> 1, 768 >> 1);
                           repaint();

                           int Response = GetKey();

                           if (Response == KEYSELECT) //Commit
                           {
                             SoundObjects[2].PlayWait();
                             break;
                           }
                           else if (Response == KEYUP || //Next
                                    Response == KEYDOWN)   //Previous
                           {
                             SoundObjects[1].PlayWait();
                             // Both ends wrap: stepping below 3 jumps to RoundsMax, and stepping
                             // past RoundsMax returns to 3. For example, with a maximum of 5 the
                             // values cycle 3, 4, 5, 3.
                             Rounds += (Response == KEYUP?1:-1);
                             if (Rounds < 3)
                               Rounds = RoundsMax;
                             if (Rounds > RoundsMax)
                               Rounds = 3;
                           }
                         }

                         // Restores the cursors saved before the second point was picked, so the
                         // repaint after the burst uses the first view. FireVector was already
                         // fixed from the first point.
                         CursorPos = new Point(CursorPos2);
                         FireCursor = new Point(FireCursor2);

                         //Actually spray the hex area.

                         int i = 0;
                         // The loop also stops early when action points or ammo run short, so
                         // fewer shots than the chosen Rounds may be fired.
                         while (Unit.currentActionPoints >= AP_AutoShot &&
                                Unit.itemHeld.ammo > 0                  &&
                                i < Rounds)
                         {
                           //Spread the shots evenly between the first and second points.

                           Point FV = new Point(FireVector);
                           // Shots are spread evenly from the first point to the second. Rounds is
                           // at least 3, so the divisor is at least 2. For example, with a
                           // distance of 64 and 5 rounds, the offsets are 0, 16, 32, 48 and 64.
                           // Integer division can leave the last shot short of the second point.
                           FV.x += DIV((AutoShot2.x - FireVector.x), Rounds - 1) * i;
                           FV.y += DIV((AutoShot2.y - FireVector.y), Rounds - 1) * i;

                           DoShot(Unit, FV, AP_AutoShot);
                           if (Unit.IsDead() == true)
                             break;

                           i ++;
                         }

                         if (Unit.IsDead() == false)
                         {
                           // Fatigue is added once per burst, at half of one shot's AP, not once
                           // per round. For example, an AP cost of 7 adds 3.
                           Unit.fatigue += AP_AutoShot >> 1;
                           GetVisibleUnits(Unit);
                         }
                       }
                       else
                         Error("/U/I/Q0E06NOT IN//FIELD OF//VISION");
                     }
                 }
                 break;

         case 1: {   //Snap shot.

                     CheckForMiss(FireVector, Unit, Accuracy_Snap);

                     DoShot(Unit, FireVector, AP_Snap);

                     if (Unit.IsDead() == false)
                     {
                       Unit.fatigue += AP_Snap >> 1;

                       GetVisibleUnits(Unit);
                     }
                 }
                 break;

         case 2: {   //Aim shot.

                     CheckForMiss(FireVector, Unit, Accuracy_Aim);

                     DoShot(Unit, FireVector, AP_Aim);

                     if (Unit.IsDead() == false)
                     {
                       Unit.fatigue += AP_Aim >> 1;

                       GetVisibleUnits(Unit);
                     }
                 }
                 break;

         case 3: {   //Throw item.

                     //The AP requirement for throwing has already been calculated.

                     if (AP_Throw > Unit.currentActionPoints)
                       Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
                     else
                     {
                       // Throw AP is deducted here, while the shot modes pass their cost to
                       // DoShot.
                       Unit.currentActionPoints -= AP_Throw;

                       int Distance = GetDistance((Unit.MapPos.x << 5) + 16, (Unit.MapPos.y << 5) + 16, FireVector.x, FireVector.y);

                       CheckForMiss(FireVector, Unit, Accuracy_Throw);

                       CenterMap(Unit.MapPos);
                       new Point(CursorPos);

                       // The range is capped at strength divided by weight times 64 pixels, i.e.
                       // two cells per unit, and never beyond the target distance. For example,
                       // strength 40 and weight 10 gives 256 pixels, or 8 cells.
                       DoShotLine(Unit, FireVector, MapTL, MIN(DIV(Unit.strength, Unit.itemHeld.GetWeight()) << 6, Distance));

                       boolean Caught = false;

                       Unit Unit2 = FindFirstUnit(FireVector.x, FireVector.y);

                       if (Unit2 != null)
                       {
                         //Only catch the item if it's thrown from the front.
                         if (GetDirection(FireVector, Unit2.headding, Unit.MapPos) == 0)
                         {
                           if (Unit2.itemHeld == null &&
                               scenario.GetUnitItemList(Unit2).size() < 10)
                           {
                             // The weight and size are moved before itemHeld is cleared, because
                             // these lines read Unit.itemHeld. The picture is worked out once it is clear.
                             Unit.itemHeld.owner = Unit2.number;

                             Unit2.itemHeld = Unit.itemHeld;
                             Unit2.weightCarried += Unit.itemHeld.GetWeight();
                             Unit2.sizeCarried   += Unit.itemHeld.GetSize();

                             Unit2.CalculateUnitPicture();

                             Unit.weightCarried -= Unit.itemHeld.GetWeight();
                             Unit.sizeCarried -= Unit.itemHeld.GetSize();
                             Unit.itemHeld = null;
                             Unit.CalculateUnitPicture();

                             printText("/K/ICAUGHT//BY/P0418"+Unit2.name);
                             repaint(768 >> 1, 0, 256 >> 1, 768 >> 1);

                             Wait(200);

                             Caught = true;
                           }
                         }
                       }

                       //If it wasn't caught, drop the object on the map where it landed.  If that
                       //hex can't be thrown through, move it to the neighbouring hex that can be
                       //thrown through and is closest to the unit.

                       if (Caught == false)
                       {


                         if (GetTerrain(FireVector).CanShootThrough() == false)
                         {
                           //The landing hex is blocked, so see if there's a suitable terrain location close by
                           int[] FinalOrder = OrderNeighboursByDistanceTo(FireVector, Unit.MapPos);

                           int i;
                           for (i = 0; i < 8; i ++)
                           {
                             if (GetTerrain(FireVector.x + DeltaX[FinalOrder[i]],
                                            FireVector.y + DeltaY[FinalOrder[i]]).CanShootThrough() == true)
                               break;

                           }

                           // If i is 8, no neighbour is passable and the item stays on the blocked
                           // cell.
                           if (i != 8)
                             FireVector.translate(DeltaX[FinalOrder[i]], DeltaY[FinalOrder[i]]);
                         }

                         Unit.itemHeld.terrainUnder = GetTerrain(FireVector).picture;
                         Unit.itemHeld.MapPos.setLocation(FireVector);
                         Unit.itemHeld.owner = -1;
                         Unit.weightCarried -= Unit.itemHeld.GetWeight();
                         Unit.sizeCarried   -= Unit.itemHeld.GetSize();

                         Unit2 = FindFirstUnit(FireVector.x, FireVector.y);
                         // When a unit stands on the landing cell, the item picture is kept under
                         // that unit rather than drawn on the map.
                         if (Unit2 != null)
                           Unit2.UnderneathUnit = Unit.itemHeld.GetPicture();
                         else
                           scenario.SetMapContents(FireVector, Unit.itemHeld.GetPicture());

                         Unit.itemHeld = null;
                         Unit.CalculateUnitPicture();
                       }

                       CenterMap(FireVector);

                       PaintMap(MapTL);
                       repaint();

                       //Make the noise
                       Wait(0);

                       // The four flash frames plus the first wait make five waits of one fifth
                       // each, so the animation spans the length of the sound.
                       int NapTime = (int) (SoundObjects[9].GetSoundLength() / 5);
                       SoundObjects[9].Play(); //Start "squishing" noise
                       Wait(NapTime);

                       //Show the squish pictures in turn
                       for (int i = 2; i < 6; i ++)
                       {
                         // printPic works on a 16-pixel grid and repaint on pixels. For example, a
                         // cell 3 columns from MapTL is grid column 7, which is pixel 112 = 3*32 +
                         // 16.
                         printPic(scenario.BaseFlashPic + i, ((FireVector.x - MapTL.x) << 1) + 1, ((FireVector.y - MapTL.y) << 1) + 1);
                         repaint(((FireVector.x - MapTL.x) << 5) + 16, ((FireVector.y - MapTL.y) << 5) + 16, 32, 32);
                         Wait(NapTime);
                       }

                       SoundObjects[9].Stop();

                       //Now revert back to the background pic
                       printPic(scenario.GetMapContents(FireVector), ((FireVector.x - MapTL.x) << 1) + 1, ((FireVector.y - MapTL.y) << 1) + 1);
                       repaint(((FireVector.x - MapTL.x) << 5) + 16, ((FireVector.y - MapTL.y) << 5) + 16, 32, 32);
                       Wait(150);

                       CenterMap(Unit.MapPos);

                       // The thrown item is no longer held, so the fire menu is not reopened.
                       return;
                     }
                 }
                 break;

         case 4: {   //Print unit info.

                     OneThingAtATime(2, null);
                     // Only reached when the target cell holds a unit picture, so subtracting
                     // BaseUnitPic gives a valid Units index.
                     PrintUnitInfo(scenario.Units[FireCursorPic - scenario.BaseUnitPic]);
                     DisplayBorder(Unit.team);
                     LSGraph.setColor(Color.black);
                     // Clears the 352-pixel map area, 11 cells inside the 16-pixel border, left by
                     // the info screen.
                     LSGraph.fillRect(16, 16, 352, 352);
                 }
                 break;

         case 5:     //End fire.
                 return;
       }

       PaintMapCombat(CursorPos);
       repaint();

       // Stops once the shooter is dead, since it can no longer act.
       if (Unit.IsDead() == true)
         return;
     }
     else
     {
       Error("/U/I/Q0E06NOT IN//FIELD OF//VISION");

       LSGraph.setColor(Color.white);
       LSGraph.setXORMode(Color.black);
       // Drawn in XOR mode, so drawing the same cross again at this spot erases it.
       LSGraph.drawLine(FireCursor.x, FireCursor.y - 10, FireCursor.x, FireCursor.y + 10);
       LSGraph.drawLine(FireCursor.x - 10, FireCursor.y, FireCursor.x + 10, FireCursor.y);
       LSGraph.setPaintMode();
     }
   } //While true;
 }


 //DESCRIPTION:- Loads the weapon currently held by the passed in Unit with a
 //              matching type bullet from the items they have about their person.
 //              It then removes the ammunition item from the game forever.

  private void LoadItem(Unit Unit) throws LSException
 {
   //Take the first item in the Units' possession that matches the ammunition
   //type of the currently held item and use it.
   int AP = DIV(Unit.burdonAdjustedActionPoints, 2);
   // Only human teams are told why loading failed. Other teams return silently.
   if (AP > Unit.currentActionPoints)
   {
     if (scenario.Teams[Unit.team].IsHuman())
       Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
     return;
   }
   else
   {
     Unit.currentActionPoints -= AP;
     // Loading costs half the burden-adjusted AP, and the same amount is added to fatigue.
     Unit.fatigue += AP;
   }

   Item Item = Unit.GetFirstItem(Unit.itemHeld.GetAmmoType());

   Unit.itemHeld.ammo = Item.GetAmmoType();
   Unit.weightCarried -= Item.GetWeight();
   Unit.sizeCarried -= Item.GetSize();

   // Effects run before RemoveItem, while the item is still in the scenario.
   if (scenario.ItemDestroyedEffects != null)
     CauseAndEffectProcessor(null, scenario.ItemDestroyedEffects, -1, Item, null, 0);

   scenario.RemoveItem(Item);

   printText("/K/U/I/Q0E06WEAPON//IS//LOADED");
   repaint();

   Wait(2000);
 }


 //DESCRIPTION:- Primes the weapon currently held by the passed in Unit by
 //              setting its timer.

 private void PrimeItem(Unit Unit)
 {
   //Ask the user how many clicks to set the primer for.

   int AP = DIV(Unit.burdonAdjustedActionPoints, 5);
   if (AP > Unit.currentActionPoints)
   {
     Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
     return;
   }
   else
   {
     // The AP is spent before the timer is chosen, and the picker can only be left by committing.
     Unit.currentActionPoints -= AP;
   }

   printText("/K/P001A/Q060CSET//TIMER/Q0D0D");

   int i = 0;
   while(true)
   {
     printText("/P051B"+Integer.toString(i)+" ");
     repaint();

     int Result = GetKey();

     if (Result == KEYSELECT) //Commit
     {
       SoundObjects[2].PlayWait();
       break;
     }
     else if (Result == KEYUP || //Next
              Result == KEYDOWN)   //Previous
     {
       SoundObjects[1].PlayWait();

       i += (Result == KEYUP)?1:-1;
       // The timer wraps within 0 to 40.
       if (i < 0)
         i = 40;
       if (i > 40)
         i = 0;
     }
   }

   //Now prime the object
   Unit.itemHeld.ammo = i;
 }


 //DESCRIPTION:- Opens or closes the door in front of the passed in person,
 //              providing they have high enough action points left.

 private void OpenClose(Unit Unit)
 {
   // Opening costs a fifth of the burden-adjusted AP and locking a quarter. For example, 40 AP
   // gives 8 and 10.
   int AP = DIV(Unit.burdonAdjustedActionPoints, 5);
   if (AP > Unit.currentActionPoints)
   {
     Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
     return;
   }

   // The cell in front of the unit, chosen by heading, is replaced with the picture in the
   // terrain's open field, so calling this again toggles it back through that terrain's own open
   // field.
   Unit.currentActionPoints -= AP;

   //Replace terrain picture in front of them with its open / closed form.
   scenario.SetMapContents(Unit.MapPos.x + DeltaX[Unit.headding],
                           Unit.MapPos.y + DeltaY[Unit.headding],
                           GetTerrain(Unit.MapPos.x + DeltaX[Unit.headding],
                                      Unit.MapPos.y + DeltaY[Unit.headding]).open);
 }


 //DESCRIPTION:- Either locks or unlocks the door in front of the passed in person.
 //              They must have high enough action points to do so.

 private void LockUnlock(Unit Unit)
 {
   int AP = DIV(Unit.burdonAdjustedActionPoints, 4);
   if (AP > Unit.currentActionPoints)
   {
     Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
     return;
   }

   Unit.currentActionPoints -= AP;

   //Replace terrain picture in front of them with its locked / unlocked form.
   scenario.SetMapContents(Unit.MapPos.x + DeltaX[Unit.headding],
                           Unit.MapPos.y + DeltaY[Unit.headding],
                           GetTerrain(Unit.MapPos.x + DeltaX[Unit.headding],
                                      Unit.MapPos.y + DeltaY[Unit.headding]).lock);
 }


	private void CheckForAndDoOpportunityFire(Unit CurrentUnit) throws LSException
	{
		Unit TestUnit=null;

		SomeoneHasFiredDuringOpportunityFire =
			false; // Keep track of whether or not anyone open fires, so we know whether to put up a screen at the end
		Point Pos = new Point(CurrentUnit.MapPos);

		if(scenario.IsUnit(CurrentUnit.UnderneathUnit))
		{
			return;
		} //Someone else is underneath, so this cannot be an opportunity fire situation

		while     ((TestUnit=FindNextUnit(TestUnit))!=null)
		{
			// Half is rounded down by the shift, so with 31 adjusted points a unit holding 15 may
			// still open fire.
			if (
			    TestUnit.team != CurrentUnit.team &&
			    !TestUnit.IsDead() && //Team is not the same, and the unit is not dead
			    TestUnit.currentActionPoints >=
			    (TestUnit.burdonAdjustedActionPoints
			     >>1) && //Unit has at least half of its action points left
			    TestUnit.CanOpportunityFire() &&
			    GetDirection(TestUnit,Pos)==0 //position is in front of the unit
			    && IsLineOfSight(Pos,TestUnit.MapPos))
			{
				CurrentUnit.RoundsUntilForgotten[TestUnit.team] =
					scenario.Teams[TestUnit.team].MemoryLength; //remember the spotted unit for this team
				TestUnit.SetHasOpportunityFired();
				cls();
				DisplayBorder(TestUnit.team);
				printText("/U/I/Q060E" + "SPOTTED" + "//BY" + "/P0418" +
				          TestUnit.name +
				          "/T/Q0D0D" + "/P1518" + "PRESS//FIRE TO//CONTINUE"
				           );
				if     (!SomeoneHasFiredDuringOpportunityFire)
				{
					removeAllUnits();
				}               //blank off all units
				repaint();
				ScrollTo(TestUnit.MapPos); //Scroll to unit position
				removeAllUnits(); //blank off all units
				addOneUnit(TestUnit); //add first unit
				Enumeration lst=GetVisibleUnits(TestUnit).elements();

				while(lst.hasMoreElements()) //add each unit visible to the opportunity-firer
				{
					addOneUnit((Unit)lst.nextElement());
				}

				CenterMap(TestUnit.MapPos);
				PaintMap(MapTL);
				repaint();

				// Spins until the fire key, code 4, is pressed.
				while (GetKey()!=KEYSELECT)
				{}
				SoundObjects[0].PlayWait(); //play sound and wait for it to finish
				printText("/P0003" + "/Q0E0E" +
				          "/7D" +
				          "/P0014" +
				          "/7E" +
				          "/P0004" + "/QEAEA" +
				    "OPPORTUNITY FIRE"
					);

				repaint();
				Wait(0);

				// A spotter shoots only with an item it can drop or fire, and only when there are
				// no select effects or the effect processor returns 0.
				if(TestUnit.itemHeld!=null&&(TestUnit.canDrop()||TestUnit.itemHeld.CanShoot())&&
					(scenario.SelectUnitEffects == null || CauseAndEffectProcessor(TestUnit,scenario.SelectUnitEffects,
																		  CurrentUnit.team, TestUnit.itemHeld,
																		  TestUnit.MapPos,
																		  0) == 0)
					)
				{

					if(scenario.Teams[TestUnit.team].IsHuman())RangedCombat(TestUnit);
					if(scenario.Teams[TestUnit.team].IsComputer())
					DoComputerUnitShot(TestUnit,0);

				}
				// Set for every spotter, even one that held no usable item or was stopped above,
				// so the closing screen shows whenever anyone spotted the unit.
				SomeoneHasFiredDuringOpportunityFire = true;
			}
		}
		if(SomeoneHasFiredDuringOpportunityFire)
		{
			DisplayBorder(CurrentUnit.team);
			printText((
				          "/K" + "/U/I/Q060EEND OF" + "//OPPOR-"
				          + "//TUNITY"
				          + "//FIRE" +
				          "/T/Q0D0D" + "/P1518" + "PRESS//FIRE TO//CONTINUE"
				          ));
			removeAllUnits(); //Blank off all units from flicker list
			ScrollTo(Pos); //Back to original position
			CenterMap(Pos);
			PaintMap(MapTL);
			repaint();
			while (GetKey()!=KEYSELECT)
			{}

			//Wait for fire
			SoundObjects[0].PlayWait(); //play sound and wait for it to finish
			// The spotting screens replaced the flicker list, so the moving team's units and what
			// they can see are put back.
			addTeamUnits(CurrentUnit.team);  //put back team list
			addVisibleUnits(CurrentUnit.team);  //add back all visible units again
			PaintMap(MapTL);
			repaint();
		}
	}

	private Point ScannerTopLeft = null;

	private void DoScanner() //A simple little scanner
	{
		int mx, my;
		int[] PolyX=new int[3], PolyY=new int[3];

		//The scanner shows an area of 80 by 50 map squares
		ScannerTopLeft = new Point((scenario.MapWidth - 80) /
								   2, (scenario.MapHeight - 50) / 2);
		// Move the window so the 11-square view from MapTL stays inside it. On a 100-wide map the
		// centred x is 10, and MapTL.x 85 moves it to 16, covering squares 16 to 95.
		if     (MapTL.x < ScannerTopLeft.x)
		{
			ScannerTopLeft.x = MapTL.x;
		}
		if     (MapTL.x + 11 >= ScannerTopLeft.x + 80)
		{
			ScannerTopLeft.x = MapTL.x + 11 -
							   80;
		}
		if     (MapTL.y < ScannerTopLeft.y)
		{
			ScannerTopLeft.y = MapTL.y;
		}
		if     (MapTL.y + 11 >= ScannerTopLeft.y + 50)
		{
			ScannerTopLeft.y = MapTL.y + 11 -
							   50;
		}

		do
		{
			cls();

			printText("/P0001" + "/U/Q0B0A" +
					  "STRATEGIC SCANNER" +
					  "/T"
					  +
				  "/Q0B0B" + "/P1515" + "PRESS FIRE//TO RETURN" +
					  "/Q0E0E" + "/P1503" +
					  scenario.Teams[0].name +
					  "/P1603" + scenario.Teams[1].name
					  );

			LSGraph.setColor(new Color(colourData[13]));
			// 80 by 50 squares of 6 pixels is 480 by 300, so this frame sits one pixel outside the
			// cells drawn from 17,33.
			LSGraph.drawRect(16, 32, 481,
						  301);

			if     (ScannerTopLeft.y > 0)
			{ //Map can be scrolled up
				PolyX[0] =
								  304;
				PolyX[1] =
								  320;
				PolyX[2] =
								  336;
				PolyY[0] =
								  32 - 2;
				PolyY[1] =
								  32 - 2 -
								  16;
				PolyY[2] =
								  32 - 2;                    //draw up arrow
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.y + 50 < scenario.MapHeight)
			{
				PolyX[0] = 304; //Map can be scrolled down
				PolyX[1] = 320;
				PolyX[2] = 336;
				PolyY[0] = 335; //draw down arrow
				PolyY[1] = 351;
				PolyY[2] = 335;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.x > 0)
			{
				PolyY[0] =
								  198;
				PolyY[1] =
								  182;  //Map can be scrolled left
				PolyY[2] =
								  166;//draw left arrow
				PolyX[0] =
								  14;
				PolyX[1] =
								  0;
				PolyX[2] =
								  14;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}
			if     (ScannerTopLeft.x + 80 < scenario.MapWidth)
			{
				PolyY[0] = 198; //Map can be scrolled right
				PolyY[1] = 182;
				PolyY[2] = 166;
				PolyX[0] = 500; //draw right arrow
				PolyX[1] = 512;
				PolyX[2] = 500;
				LSGraph.fillPolygon(PolyX, PolyY, 3);
			}

			//Render the map picture
			for (my = 0; my < scenario.MapHeight && my < 50; my++)
			{ //Plot the whole pic
				for (mx = 0; mx < scenario.MapWidth && mx < 80; mx++)
				{
					int r = scenario.GetMapContents(mx + ScannerTopLeft.x,my + ScannerTopLeft.y);
					int val;

					if     (scenario.IsUnit(r))val=scenario.Units[r - scenario.BaseUnitPic].team;
					 else val=r + scenario.Teams.length;
					// The scanner image is a strip of 6-pixel cells. Units use their team index
					// and terrain is shifted past the team cells, so with 2 teams terrain value 3
					// draws pixels 30 to 35 through the 6 by 6 clip.
					LSGraph.create(mx * 6 + 17, my * 6 + 33, 6, 6).drawImage(scenario.Scanner, -val * 6, 0, null);
				}
				repaint();
				Wait(0);
			}

			//render the team pictures
			for (my = 0; my < scenario.Teams.length; my++)
				LSGraph.create(22, 340 + 16 * my, 6, 6).drawImage(scenario.Scanner, -my * 6, 0, null);

			//render the hilighted square
			LSGraph.setXORMode(Color.black);
			// XOR mode means drawing the same rectangle again restores the pixels beneath. 65
			// pixels spans the 11 visible squares less one.
			LSGraph.drawRect(17 + 6 *
						  (MapTL.x - ScannerTopLeft.x),
						  33 + 6 *
						  (MapTL.y - ScannerTopLeft.y), 65, 65);
			repaint();
			CursorBlink = new Thread(this, "ScannerCursor");
			CursorBlink.setPriority(10);
			CursorState = false;
			CursorBlink.start();
			int k=-1;
			do
			{
				k = GetKey();
			}
			// Keys 0 to 3 scroll left, right, up and down. A direction key ends the wait only
			// while the window can still move that way, and key 4 (fire) always ends it.
			while (
				k!=KEYSELECT && ((k != KEYLEFT || ScannerTopLeft.x <=
						  0) && (k != KEYRIGHT || ScannerTopLeft.x + 80 >= scenario.MapWidth) &&
						 (k != KEYUP || ScannerTopLeft.y <= 0) && (k != KEYDOWN || ScannerTopLeft.y + 50 >= scenario.MapHeight)
				));
			CursorBlink = null;
			LSGraph.setPaintMode();
			LSGraph.setClip(null);

			if     (k==KEYSELECT)//FIRE
			{
				ScannerTopLeft = null;
				return;
			}
			if     (k == KEYLEFT)--ScannerTopLeft.x;
			if     (k == KEYRIGHT)++ScannerTopLeft.x;
			if     (k == KEYUP)--ScannerTopLeft.y;
			if     (k == KEYDOWN)++ScannerTopLeft.y;
		} while (true);
	}

	private void AttackTerrain(Unit AttackingUnit, Point Position, int Cost,
							   boolean Offscreen) throws LSException
	{
		int Basedmg, Freq, damage, k;
		Item it = null;

		if     (AttackingUnit.itemHeld != null&&AttackingUnit.itemHeld.CanHandToHand())
		{
			it = AttackingUnit.itemHeld;
			Basedmg = DIV(AttackingUnit.strength , it.GetExtraDamageHandToHand()) +
					  it.GetBaseDamageHandToHand();
			Freq = DIV(AttackingUnit.agility , it.GetExtraAccuracyHandToHand()) +
				   it.GetBaseAccuracyHandToHand();
		}
		else
		{
			Basedmg = AttackingUnit.closeCombatDamage;
			Freq = AttackingUnit.agility >> 1; //base frequency
		}
		// Action points are spent before the animation and the damage roll.
		AttackingUnit.currentActionPoints -= Cost;
		damage = (Basedmg >> 1) + RND(Basedmg + 1);
		if     (!Offscreen)
		{
			// One wait before the frames and one after each of four frames makes five waits of a
			// fifth of the sound length, so the flash lasts about as long as the sound.
			k = (int) (SoundObjects[9].GetSoundLength() / 5);
			SoundObjects[9].Play(); //start sound
			Wait(k);
			for (Freq = 2; Freq < 6; Freq++)
			{
				// printPic works in 16-pixel cells and repaint in pixels, offset by a 16-pixel
				// border. A square 3 columns right of MapTL is cell 7, which is pixel 112 in both.
				printPic(scenario.BaseFlashPic + Freq,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
				repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
				Wait(k);
			}
			SoundObjects[9].Stop(); //stop sound
			//Draw terrain back onto screen before damage
			printPic(scenario.GetMapContents(Position), (Position.x - MapTL.x << 1) + 1,(Position.y - MapTL.y << 1) + 1);
			repaint( (Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
			Wait(0);
		}
		DamageTerrain(Position, damage);
		if     (!Offscreen)
		{
			PaintMap(MapTL); //put it on screen
			repaint();
			Wait(0);
		}
		// Explosions are resolved before opportunity fire and the endgame check, so both see the
		// terrain after damage.
		DoExplosions(AttackingUnit.team);
		if     (!Offscreen)
		{
			PaintMap(MapTL); //put it on screen
			repaint();
			Wait(0);
		}
		CheckForAndDoOpportunityFire(AttackingUnit);
		CheckForEndgame();
	}

	private void AttackUnit(Unit AttackingUnit, Point Position, int Cost) throws
		LSException
	{
		int Basedmg, Freq, damage, Frame, j, k;
		Item it = null;

		if     (AttackingUnit.itemHeld != null && AttackingUnit.itemHeld.CanHandToHand())
		{
			it = AttackingUnit.itemHeld;
			Basedmg = DIV(AttackingUnit.strength , it.GetExtraDamageHandToHand()) +
					  it.GetBaseDamageHandToHand();
			Freq = DIV(AttackingUnit.agility , it.GetExtraAccuracyHandToHand()) +
				   it.GetBaseAccuracyHandToHand();
		}
		else
		{
			Basedmg = AttackingUnit.closeCombatDamage;
			Freq = AttackingUnit.agility >> 1; //base frequency
		}
		AttackingUnit.currentActionPoints -= Cost;
		damage = (Basedmg >> 1) + RND(Basedmg + 1);

		k = (int) (SoundObjects[9].GetSoundLength() / 5);
		SoundObjects[9].Play(); //start sound
		Wait(k);
		for (Frame = 2; Frame < 6; Frame++)
		{
			printPic(scenario.BaseFlashPic + Frame,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
			repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
			Wait(k);
		}
		SoundObjects[9].Stop(); //stop sound
		// The square holds a unit picture, and its offset from BaseUnitPic indexes Units.
		Unit Pr = scenario.Units[scenario.GetMapContents(Position) -
								 scenario.BaseUnitPic];
		//Draw unit back onto screen before damage
		printPic(Pr.picture,(Position.x - MapTL.x << 1) + 1, (Position.y - MapTL.y << 1) + 1);
		repaint((Position.x - MapTL.x << 5) + 16, (Position.y - MapTL.y << 5) + 16, 32, 32);
		Wait(150);
		printText(
			( //Print close combat details
			"/K" +
			"/T" +
			"/I" +
			"/Q0C0C" + "WEAPON"
			+ "/P0618" + "ACCURACY"
			+ "/P0A18" + "COST"
			+ "/P0E18" + "DAMAGE"
			+ "/P1318" + "LOCATION"
			+ "/Q0D0D" + "/P001E" + '>' + "/P0A1C" + '>' + "/P0E1E" + '>'
			+ "/U/Q060E" + "/P0118"
			));
		printText(it != null&&it.CanHandToHand() ? it.GetName() : "UNARMED");

		damage = AdjustUnitDamage(Pr, damage, AttackingUnit.MapPos);
		// A hit needs the accuracy above the defender's agility, which counts fully from the
		// front, halved from a side and quartered from the rear. With Freq 60 and agility 40 that
		// gives 20% front, 40% side and 50% rear. Never negative.
		j = GetDirection(Position, Pr.headding, AttackingUnit.MapPos);
		k = Freq - Pr.agility;
		if     (j != 0)k = (Freq - (Pr.agility >> (j == 2 ? 2 : 1)));
		k = MAX(k, 0);
		printText("/P0718" + Integer.toString(k) + '%' + "/P0B18" +
		          Integer.toString(Cost) + "/P1418" + ArmourDirectionStrings[j] + "/P0F18");

		j = RND(100); //hit if the accuracy is greater than the roll
		printText(k > j ? Integer.toString(damage) : "MISS");
		repaint(384, 0, 128, 384);
		if     (k > j)
		{
			Wait(0);
			DamageUnit(Pr, damage, true);
			PaintMap(MapTL);
			DisplayBorder(AttackingUnit.team);
			repaint();
			SoundObjects[3].PlayWait(); //play unit-hit noise
		}
		Wait(1000);

		CheckForEndgame();
	}

	/**
	 * Indexed by the value returned from GetDirection: 0 front, 1 right, 2 rear, 3 left.
	 */
	private static final String[] ArmourDirectionStrings =
		{
			"FRONT", "RIGHT" + "//" + "SIDE", "REAR", "LEFT" + "//" + "SIDE"
	};
	/**
	 * Indexed by move result code. Entry 0 is empty because it means no error.
	 */
	private static final String[] MoveErrorStrings =
		{
			"", "/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS"
		, "/U/I/Q0E06" +
					"CANNOT" + "//" +
					"MOVE OFF" + "//" +
					"THE MAP"
					, "/U/I/Q0E06" +
								 "CANNOT" + "//" +
								 "ATTACK" + "//" +
								 "BACKWARD"
								   ,
								 "/U/I/Q0E06" +
								 "CANNOT" + "//" +
								 "ATTACK" + "//" +
								 "WHILE" + "//" +
								 "OVER" + "//" +
								 "ANOTHER" + "//" +
								 "UNIT"
								 ,
								 "/U/I/Q0E06" +
								 "TOO BIG" + "//" +
								 "TO" + "//" +
								 "SQUEZE" + "//" +
								 "PAST", "/U/I/Q0E06" +
											"CANNOT" + "//" +"ATTACK" + "//" +
											"BACKWARD", "/U/I/Q0E06" +
											"CANNOT" + "//" +
											"ATTACK" + "//" +
											"WHILE" + "//" +
											"OVER" + "//" +
											"ANOTHER" + "//" +
											"UNIT",
		"/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS" + "//" +
		"FOR" + "//" +
		"CLOSE" + "//" +
		"COMBAT",
		"/U/I/Q0E06" +
		"NOT" + "//" +
		"ENOUGH" + "//" +
		"ACTION" + "//" +
		"POINTS" + "//" +
		"FOR" + "//" +
		"CLOSE" + "//" +
		"COMBAT"
	};


	private boolean CursorState;

	private Thread CursorBlink = null;




	private void DoUnitTurn( Unit unit ) throws LSException
		{
		
		int shot = 2;
		int view = 4;
		
		int key;
		int[] MenuData;
		int MenuIndex;
		int MenuChoice;
		int UnitIndex;
		int UnitAction;
		int UnitActionPointCost;
		Point MovePos = new Point();
		Point MoveResult;
		
		// Every unit in play regains its opportunity fire when any unit's turn starts.
		for( UnitIndex = 0; UnitIndex < scenario.Units.length; UnitIndex++ )
			if( (scenario.Units[UnitIndex] != null) && (scenario.Units[UnitIndex].IsInPlay()) )
				scenario.Units[UnitIndex].SetCanOpportunityFire();
		
		if( (unit.itemHeld != null) && (!unit.IsPanicked()) )
			{
			
			MenuIndex = RND( 0x34 );
			// Only rolls below 0x20 can cause panic, and only when the roll exceeds the unit's
			// morale. A panicked unit drops its item.
			if( (MenuIndex < 0x20) && (MenuIndex > unit.currentMorrale) )
				{
				
				printText( "/K/I/Q0E06" + unit.name + "/P0518HAS//PANICKED" );
				unit.SetPanicked( true );
				DropItem( unit, false );
				repaint();
				Wait( 2000 );
				
				}
			
			}
            
		unit.VisibleEnemies = 0;
		addTeamUnits( unit.team );
		addVisibleUnits( unit.team );
		
		PrintUnitDetails( unit );
		ScrollTo( unit.MapPos );
		CenterMap( unit.MapPos );
		
		while( (unit.currentActionPoints > 0) && (!unit.IsDead()) )
			{
			
			// The position saved here is the one restored if the turn ends on another unit.
			unit.StoreLastValidPosition( this );
			PrintUnitDetails( unit );
			PaintMap( MapTL );
			repaint();
			
			OneThingAtATime( view, unit );
			key = WaitForNewKeyPress();
			OneThingAtATime( view+1, null );
			
			if( IsFire( key ) )
				{
					
				printText( "/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418" );
			
				MenuIndex = 0;
				MenuData = new int[14];
				
				// Each entry holds the two colour bytes of its text followed by the option number
				MenuIndex++;
				MenuData[MenuIndex] = 0x0A0A00;
				printText( "/Q0A0AEND MOVE//" );
				
				// A unit standing on another unit is offered only END MOVE, CANCEL and the
				// scenario's extra options.
				if( !scenario.IsUnit( unit.UnderneathUnit ) )
					{
						
					if( (unit.itemHeld != null) && ((unit.canDrop()) || (unit.itemHeld.CanShoot())) )
						{
						
						MenuIndex++;
						MenuData[MenuIndex] = 0x0E0E01;
						printText( "/Q0E0EFIRE//" );
						
						}
						
					if( unit.canChange() )
						{
						
						if( scenario.GetUnitItemList( unit ).size() > 0 )
							{
								
							MenuIndex++;
							MenuData[MenuIndex] = 0x0D0D02;
							printText( "/Q0D0DCHANGE//" );
						
							}
							
						if( unit.canDrop() )
							{
						
							if( scenario.GetItemsAtPos( unit.MapPos ).size() > 0 )
								{
								
								MenuIndex++;
								MenuData[MenuIndex] = 0x0D0D03;
								printText( "/Q0D0DPICK UP//" );
							
								}
								
							if( unit.itemHeld != null )
								{
								
								MenuIndex++;
								MenuData[MenuIndex] = 0x0D0D04;
								printText( "/Q0D0DDROP//" );
								
								}
								
							}
							
						}
						
					if( unit.itemHeld != null )
						{
					
						if( (unit.itemHeld.CanShoot()) && (unit.GetFirstItem( unit.itemHeld.GetAmmoType() ) != null) )
							{
									
							MenuIndex++;
							MenuData[MenuIndex] = 0x0E0E05;
							printText( "/Q0E0ELOAD//" );
							
							}
					
						// An ammo value of 0xffff marks an unprimed item, shown as NP in the shot
						// panel.
						if( (unit.itemHeld.IsPrimable()) && (unit.itemHeld.ammo == 0xffff) )
							{

							MenuIndex++;
							MenuData[MenuIndex] = 0x0E0E06;
							printText( "/Q0E0EPRIME//" );
							
							}
							
						}
						
					MovePos.setLocation( unit.MapPos.x + DeltaX[unit.headding], unit.MapPos.y + DeltaY[unit.headding] );
					if( scenario.IsOnMap( MovePos ) && (scenario.IsTerrain( MovePos )) )
						{
							
						Terrain t = GetTerrain( MovePos );
							
						if( t.CanOpen() )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C07;
							printText( "/Q0C0COPEN//" );
							
							if( (unit.itemHeld != null) && ((t.WillLock( unit.itemHeld.GetPicture() ))) )
								{
							
								MenuIndex++;
								MenuData[MenuIndex] = 0x0C0C08;
								printText( "/Q0C0CLOCK//" );
							
								}
							
							}
							
						if( t.CanClose() )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C09;
							printText( "/Q0C0CCLOSE//" );
							
							}
							
						if( (t.IsLocked()) && (unit.itemHeld != null) && ((t.WillLock( unit.itemHeld.GetPicture() ))) )
							{
							
							MenuIndex++;
							MenuData[MenuIndex] = 0x0C0C0A;
							printText( "/Q0C0CUNLOCK//" );
							
							}
						
						}
						
					MenuIndex++;
					MenuData[MenuIndex] = 0x0B0B0B;
					printText( "/Q0B0BSCANNER//" );
					
					}
					
				MenuIndex++;
				MenuData[MenuIndex] = 0x0F0F0C;
				printText( "/Q0F0FCANCEL//" );
				
				if( scenario.ExtraPlayerOptionsStrings != null )
					for( MenuChoice = 0; MenuChoice < scenario.ExtraPlayerOptionsStrings.length; MenuChoice++ )
						if( CauseAndEffectProcessor( unit, scenario.ExtraPlayerOptionsCauses[MenuChoice], unit.team, unit.itemHeld, unit.MapPos, 0 ) == 1 )
							{
									
							printText( scenario.ExtraPlayerOptionsStrings[MenuChoice] + "//" );
							MenuIndex++;
							// The two colour bytes taken from positions 2 and 4 of the option
							// string fill bits 16-23 and 8-15. The low byte gets 13 plus the
							// option index, which the default case below undoes by subtracting 13.
							MenuData[MenuIndex] = (getInt( scenario.ExtraPlayerOptionsStrings[MenuChoice], 2 ) << 16) + (getInt( scenario.ExtraPlayerOptionsStrings[MenuChoice], 4 ) << 8) + MenuChoice + 13;
							
							}
						
				// Element 0 holds the number of entries that follow.
				MenuData[0] = MenuIndex;
							
				repaint();
				printText( "/P0218" );
								
				MenuChoice = RunMenu( MenuData );
				
				// Option 0 is END MOVE. This break leaves the action loop, not the switch.
				if( MenuChoice == 0 )
					break;
					
				switch( MenuChoice )
					{
					
					case 12:           // CANCEL
						break;
						
					case 1:           // FIRE
						OneThingAtATime( shot, null );
						RangedCombat( unit );
						if( !unit.IsDead() )
							CenterMap( unit.MapPos );
						break;
							
					case 2:           // CHANGE
						OneThingAtATime( shot, null );
						ChangeItem( unit );
						break;
						
					case 3:           // PICK UP
						OneThingAtATime( shot, null );
						PickUpItem( unit );
						cls();
						DisplayBorder( unit.team );
						break;
						
					case 4:           // DROP
						DropItem( unit, true );
						break;
						
					case 5:           // LOAD
						LoadItem( unit );
						break;
					
					case 6:           // PRIME
						PrimeItem( unit );
						break;
					
					case 7:           // OPEN
					case 9:		  // CLOSE
						OpenClose( unit );
						break;
						
					case 8:           // LOCK
					case 10:          // UNLOCK
						LockUnlock( unit );
						break;
						
					case 11:          // SCANNER
						OneThingAtATime( shot, null );
						DoScanner();
						cls();
						DisplayBorder( unit.team );
						break;
						
					default:
						CauseAndEffectProcessor( unit, scenario.ExtraPlayerOptionsEffects[MenuChoice-13], unit.team, unit.itemHeld, unit.MapPos, 0 );
						break;
					
					}
				
				}
				
			if( IsUp( key ) || IsDown( key ) )
				{
					
				// Adding 4 modulo 8 gives the opposite direction, so a backward step moves against
				// the heading. For example, heading 6 gives 10 & 7 = 2.
				UnitAction = unit.headding + ((IsDown( key ))?4:0);
				UnitAction &= 0x07;
				
				MovePos.setLocation( unit.MapPos.x + DeltaX[UnitAction], unit.MapPos.y + DeltaY[UnitAction] );
				MoveResult = ConsiderMove( unit, MovePos, IsUp( key ) );
				UnitIndex = MovePos.y*scenario.MapWidth + MovePos.x;
				
				if( MoveResult.y >= 0 )
					{
						
					scenario.GetMapContents( UnitIndex );
					GetTerrain( MovePos );
					
					}
					
				// y is the outcome code. 1 attacks a unit, 2 attacks terrain, -1..-9 index
				// MoveErrorStrings, and anything else is a plain move. x holds the AP cost.
				switch( MoveResult.y )
					{
					
					case 1:		  // Can Attack Unit
						AttackUnit( unit, MovePos, MoveResult.x );
						CenterMap( unit.MapPos );
						break;
						
					case 2:
						AttackTerrain( unit, MovePos, MoveResult.x, false );    // x holds the action point cost
						CenterMap( unit.MapPos );
						break;
					
					case -1:
					case -2:
					case -3:
					case -4:
					case -5:
					case -6:
					case -7:
					case -8:
					case -9:
						Error( MoveErrorStrings[-MoveResult.y] );
						break;
					
					default:
						UnitActionPointCost = 0;
						
						// A nonzero result from the pre-move cause-and-effect list vetoes the
						// move. The last argument is 0 for a forward step and 1 for a backward
						// step.
						if( !(( (scenario.PreMoveCauseAndEffects != null) ) && ( (CauseAndEffectProcessor( unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, MovePos, (IsUp( key ))?0:1) != 0) ) ) )
							{
							
							UnitActionPointCost += MoveResult.x;
							unit.currentActionPoints -= UnitActionPointCost;
							unit.fatigue += UnitActionPointCost;
							unit.MoveUnit( MovePos );
							CenterMap( MovePos );
							addVisibleUnits( unit.team );
							PaintMap( MapTL );
							PrintUnitDetails( unit );
							repaint();
							SoundObjects[3].PlayWait();
							
							// Opportunity fire is checked only after the unit is drawn at its new
							// square.
							CheckForAndDoOpportunityFire( unit );
	
							if( unit.currentActionPoints == 0 )
								{
								
								unit.RestoreLastValidPosition( this );
										
								}
							
							}
							
						break;
						
					}
				
				}
			else if( IsLeft( key ) || IsRight( key ) )
				{
				
				// Turning costs one action point per step.
				if( unit.currentActionPoints == 0 )
					{
					
					Error( "/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS" );
					continue;
					
					}
				
				unit.headding += (IsLeft( key ))?7:1;
				unit.headding &= 0x07;
				unit.currentActionPoints--;
										
				unit.CalculateUnitPicture();
				SoundObjects[4].PlayWait();
				
				}
			
			}
			
		// A turn may not end on top of another unit; the unit is sent back to its last stored
		// position.
		if( (unit.IsDead()) || (!scenario.IsUnit( unit.UnderneathUnit )) )
			return;
		
		Error( "/U/I/Q0E06CANNOT//STOP ON//OTHER//UNIT" );
		unit.RestoreLastValidPosition( this );
		
		PaintMap( MapTL );
		repaint();

		} 		// End of DoUnitTurn
	
	private void DisplayHiddenMovementScreen( Unit unit )
		{
		
		// With scenario flag bit 0 set, the moving unit is shown on the map instead of the hidden
		// movement screen.
		if( (scenario.ScenarioSystemFlags & 0x01) == 0x01 )
			{
			
			unit.SetIsVisibleToEnemies( true );
			CenterMap( unit.MapPos );
			PaintMap( MapTL );
			repaint( 0x10, 0x10, 0x160, 0x160 );
			Wait( 0 );
			return;
			
			}
		
		if( !NeedsToPrintHiddenMovement )
			return;
			
		OneThingAtATime( 2, null );
		
		LSGraph.setColor( Color.black );
		LSGraph.fillRect( 0x10, 0x10, 0x160, 0x160 );
		printText( "/U/Q0B0A/P0606LASER  SQUAD/P0D09HIDDEN/P1008MOVEMENT/T/Q0E0E/P0A0A/60/61/64/65///62/63/66/67" );
		repaint( 0x10, 0x10, 0x160, 0x160 );
		Wait( 0 );
		
		// The screen is drawn once until this flag is set again.
		NeedsToPrintHiddenMovement = false;
		
		}
		
	private void DoComputerUnitShot( Unit unit, int ActionPointLimit ) throws LSException
		{
		
		int ShotType;
		int ShotCost;
		int AutoShotAccuracy = 0;
		int AutoShotAPDivisor = 0;
		int SnapShotAccuracy = 0;
		int SnapShotAPDivisor = 0;
		int AimedShotAccuracy = 0;
		int AimedShotAPDivisor = 0;
		int ThrowAccuracy = 0;
		int ThrowAPDivisor = 0;
		int TargetDistance;
		Point DestPos;
		Unit TargetUnit;
		Vector targets;
		
		if( scenario.IsUnit( unit.UnderneathUnit ) )
			return;
			
		if( unit.itemHeld == null )
			return;
			
		// Shooting stops while more than ActionPointLimit points remain. The limit keeps those
		// points for a later move.
		while( (unit.itemHeld.ammo != 0) && (unit.currentActionPoints > ActionPointLimit) )
			{
			
			addAllUnits();
			unit.VisibleEnemies = GetVisibleUnits( unit ).size();
			targets =  GetShootableUnits( unit );
			
			if( targets.size() == 0 )
				return;
			
			TargetUnit = (Unit) targets.elementAt( RND( targets.size()-1 ) );
			// Redraw from the target team's point of view, plus the shooter.
			removeAllUnits();
			addTeamUnits( TargetUnit.team );
			addVisibleUnits( TargetUnit.team );
			addOneUnit( unit );
			
			if( unit.itemHeld.CanShoot() )
				{
				
				// Let B be the skill after DIV. Auto gets B/4, aimed gets B and snap gets B/2;
				// each weapon's bonus is then added and the result capped at 100. For example, B =
				// 40 gives 10, 40 and 20 before the bonuses.
				SnapShotAccuracy = unit.weaponSkill;
				SnapShotAccuracy = DIV( SnapShotAccuracy, unit.itemHeld.GetRangedDifficulty() );
				AutoShotAccuracy = SnapShotAccuracy >> 2;
				AimedShotAccuracy = SnapShotAccuracy;
				SnapShotAccuracy >>= 1;
			
				AutoShotAccuracy += unit.itemHeld.GetAccuracyAutoShot();
				SnapShotAccuracy += unit.itemHeld.GetAccuracySnap();
				AimedShotAccuracy += unit.itemHeld.GetAccuracyAim();
				
				AutoShotAccuracy = MIN( AutoShotAccuracy, 100 );
				SnapShotAccuracy = MIN( SnapShotAccuracy, 100 );
				AimedShotAccuracy = MIN( AimedShotAccuracy, 100 );
				
				// Despite the names, these hold AP costs: eight times the burden-adjusted AP
				// divided by the weapon's divisor, never below 1. For example, 60 AP with a
				// divisor of 24 costs 480/24 = 20. A divisor of 0 leaves the cost at 0.
				if( unit.itemHeld.GetAPAutoShotDivisor() > 0 )
					AutoShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPAutoShotDivisor() );
				if( unit.itemHeld.GetAPSnapDivisor() > 0 )
					SnapShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPSnapDivisor() );
				if( unit.itemHeld.GetAPAimDivisor() > 0 )
					AimedShotAPDivisor = MAX( 1, (unit.burdonAdjustedActionPoints << 3) / unit.itemHeld.GetAPAimDivisor() );
				
				}
				
			if( unit.canDrop() )
				{
				
				ThrowAccuracy = unit.agility;
				ThrowAPDivisor = DIV( unit.burdonAdjustedActionPoints, 5 );
				
				}
				
			printText( "/K/U/P0418/Q0C0CAPS//AMM///T/P0918ACC  AP/P0D18ACC  AP/P1118ACC  AP/P1518ACC  AP/Q0E0E/P091B>/P0D1B>/P111B>/P151B>/P0818/Q0D0DAUTOSHOT////////SNAPSHOT////////AIM SHOT////////THROW///P041B/U>//>/T/P091F>/P0D1F>/P111F>/P151F>/U/Q060E" );
			printText( "/Q0E06/I" + unit.itemHeld.GetName() + "/Q0E0E/P041C" + Integer.toString( unit.currentActionPoints ) + "/P061C" + ((unit.itemHeld.IsPrimable() && (unit.itemHeld.ammo == 0xffff))?"/Q0A0BNP":Integer.toString( unit.itemHeld.ammo )) );
			printText( (unit.itemHeld.GetAccuracyAutoShot() == 0)?"/P0A18/Q0A0AN.A./Q0E0E":("/P0A18" + Integer.toString( AutoShotAccuracy ) + "%/P0A1D" + Integer.toString( AutoShotAPDivisor )) );
			printText( (unit.itemHeld.GetAccuracySnap() == 0)?"/P0E18/Q0A0AN.A./Q0E0E":("/P0E18" + Integer.toString( SnapShotAccuracy ) + "%/P0E1D" + Integer.toString( SnapShotAPDivisor )) );
			printText( (unit.itemHeld.GetAccuracyAim() == 0)?"/P1218/Q0A0AN.A./Q0E0E":("/P1218" + Integer.toString( AimedShotAccuracy ) + "%/P121D" + Integer.toString( AimedShotAPDivisor )) );
			printText( (ThrowAccuracy == 0)?"/P1618/Q0A0AN.A./Q0E0E":("/P1618" + Integer.toString( ThrowAccuracy ) + "%/P161D" + Integer.toString( ThrowAPDivisor )) );
			
			repaint( 0x180, 0, 0x80, 0x180 );
			Wait( 0 );
			
			// Decide whether or not to shoot
			
			TargetDistance = GetDistance( unit.MapPos, TargetUnit.MapPos );
			ShotType = 0;
			
			// Preference order is aimed, then snap, then auto. The first two also need a cost, which
			// only a weapon with that shot has, and the target to be at least the unit's minimum
			// range for that shot type. If none fits, the unit stops shooting.
			if( (AimedShotAPDivisor > 0) && (TargetDistance >= unit.MinRangeAimedAttempted) && (unit.currentActionPoints >= AimedShotAPDivisor) )
				ShotType = 1;
				
			if( (ShotType == 0) && (SnapShotAPDivisor > 0) && (TargetDistance >= unit.MinRangeSnapAttempted) && (unit.currentActionPoints >= SnapShotAPDivisor) )
				ShotType = 2;
				
			if( (ShotType == 0) && (unit.itemHeld.GetAPAutoShotDivisor() > 0) && (unit.currentActionPoints >= AutoShotAPDivisor) )
				ShotType = 3;
				
			if( ShotType == 0 )
				return;
			
			// Shoot
			
			DestPos = new Point( TargetUnit.MapPos.x << 5, TargetUnit.MapPos.y << 5 );
			
			switch( ShotType )
				{
				
				case 1:
					CheckForMiss( DestPos, unit, AimedShotAccuracy );
					ShotCost = AimedShotAPDivisor;
					break;
				case 2:
					CheckForMiss( DestPos, unit, SnapShotAccuracy );
					ShotCost = SnapShotAPDivisor;
					break;
				default:
					CheckForMiss( DestPos, unit, AutoShotAccuracy );
					ShotCost = AutoShotAPDivisor;
					break;
				
				}
				
			DoShot( unit, DestPos, ShotCost );

			unit.fatigue += ShotCost >> 1;
			GetVisibleUnits( unit );
			
			CenterMap( unit.MapPos );
			PaintMap( MapTL );
			repaint( 0x10, 0x10, 0x160, 0x160 );
			Wait( 500 );
			
			// The shooter may die during its own shot sequence, for example to return fire.
			if( unit.IsDead() )
				return;
			
			}
			
		} 		// End of DoComputerUnitShot
	
	private void DoSafeComputerUnitShot( Unit unit ) throws LSException
		{
		
		int BestMoveDirection = -1;
		int TestIndex_compass_z;
		int LowestCost = 0xff;
		Point DestPos = new Point();
		
	    for( TestIndex_compass_z = 0; TestIndex_compass_z < 8; TestIndex_compass_z++ )
            {
            
            DestPos.setLocation( unit.MapPos );
            DestPos.translate( DeltaX[TestIndex_compass_z], DeltaY[TestIndex_compass_z] );
			if( scenario.IsOnMap( DestPos ) )
				{
				  
				Terrain t = GetTerrain( DestPos );
            
            	// Only an empty, passable neighbour that is cheaper than the best found so far is
            	// considered.
            	if
            		(
            			( t.Allows( unit ) )
            				&&
            			( t.MovementCost[unit.terrainBand] < LowestCost )
            				&&
            			( FindFirstUnit( DestPos.x, DestPos.y ) == null )
            		)
            		{
            				
                    Unit TestUnit = null;
            		while( (TestUnit = FindNextUnit( TestUnit )) != null )
		            	{
		            	
		            	if
		            		(
		            			(TestUnit.team != unit.team)
		            				&&
		            			(!TestUnit.IsDead())
		            				&&
		            			(IsLineOfSight( TestUnit.MapPos, DestPos ))
		            				&&
		            			(GetDirection( TestUnit, DestPos ) == 0)
		            		)
		            		break;
		            	
		            	}
		            	
		            // TestUnit is null only when no living enemy both sees this square and has
		            // GetDirection return 0 for it.
		            if( TestUnit == null )
            			{
            			
            			BestMoveDirection = TestIndex_compass_z;
            			LowestCost = t.MovementCost[unit.terrainBand];
            			
            			}
            		
            		}
            	
            	}
            	
            }
            	
		// Reserve the cheapest safe step's cost plus one so the move below stays affordable. 0xff
		// means no safe square was found, and then the unit may spend every point on shots.
		DoComputerUnitShot( unit, (LowestCost == 0xff)?0:LowestCost+1 );
		
		if( unit.IsDead() )
			return;

		if( BestMoveDirection == -1 )
			return;
		
		// The unit steps aside only while enemies are still visible to it.
		if( unit.VisibleEnemies == 0 )
			return;
			
		DestPos.setLocation( unit.MapPos );
		DestPos.translate( DeltaX[BestMoveDirection], DeltaY[BestMoveDirection] );
		
		unit.MoveUnit( DestPos );
		// Zeroing the points ends the unit's turn once it has stepped aside.
		unit.currentActionPoints = 0;
		
		DisplayHiddenMovementScreen( unit );
		
		} 	// End of DoSafeComputerUnitShot
	
	private int GetClosestNode( Unit unit )
		{
		
		int DijkX;
        int DijkY;
        int Depth;
        int ClosestDistance = Integer.MAX_VALUE;
        int TargetNode = scenario.GetNode( unit.MapPos );
        Point DestPos;
        int[] DirectionStack;
        Point[] PathPoints;
        
        // A unit standing on a node uses that node.
        if( TargetNode != -1 )
        	return TargetNode;
        	
        for( DijkX = 0; DijkX < scenario.Nodes.length; DijkX++ )
        	if( CanMoveTo( unit, scenario.Nodes[DijkX] ) )
        		{
        		
        		DijkY = GetDistance( unit.MapPos, scenario.Nodes[DijkX] );
        		
        		if( DijkY < ClosestDistance )
        			{
        			
        			TargetNode = DijkX;
        			ClosestDistance = DijkY;
        			
        			}
        		
        		}
        
        // Searches paths depth-first from the unit's square. DirectionStack[d] is the direction
        // being tried at depth d, with -1 meaning none yet; the search ends when depth 0 has tried
        // all eight.
        if( TargetNode == -1 )
        	{
        	
        	// No node can be moved to directly, so search the paths up to ten squares long
      		
			DestPos = new Point();
			DirectionStack = new int[10];
			PathPoints = new Point[10];
			for( Depth = 0; Depth < 10; Depth++ )
				PathPoints[Depth] = new Point();
				
			Depth = 0;
			DirectionStack[0] = -1;
			PathPoints[0].setLocation( unit.MapPos );
			
			search: while( Depth >= 0 )
				{
				
				if( scenario.GetNode( PathPoints[Depth] ) != -1 )
					{
					
					if( Depth < ClosestDistance )
						{
						
						ClosestDistance = Depth;
						TargetNode = scenario.GetNode( PathPoints[Depth] );
						
						}
						
					Depth--;
					continue;
					
					}
					
				DirectionStack[Depth]++;
				if( DirectionStack[Depth] == 8 )
					{
					
					Depth--;
					continue;
					
					}
					
				// Depth 9 is the deepest level, so a path has at most nine steps and fits in the
				// ten PathPoints.
				if( Depth == 9 )
					continue;
					
				PathPoints[Depth+1].setLocation( PathPoints[Depth].x + DeltaX[DirectionStack[Depth]], PathPoints[Depth].y + DeltaY[DirectionStack[Depth]] );
				if( !scenario.IsOnMap( PathPoints[Depth+1] ) || !GetTerrain( PathPoints[Depth+1] ).Allows( unit ) )
					continue;
					
				// Skip squares already on the current path
				if( Depth > 0 )
					for( DijkX = 0; DijkX < Depth; DijkX++ )
						if( PathPoints[DijkX].equals( PathPoints[Depth+1] ) )
							continue search;
							
				// Prune paths already longer than the shortest one reaching a node.
				if( Depth > ClosestDistance )
					continue;
					
				Depth++;
				DirectionStack[Depth] = -1;
				
				}
     		
        	}
        
        // -1 when no node is reachable either directly or within the search.
        return TargetNode;
        
		} 	// End of GetClosestNode
	
	private int TurnUnitToFace( Unit unit, Point facePos )
		{
			
		int TestIndex_x;
		int TurnsToGo;
		int HeadingIncrement;
		
		// facePos must be one of the eight neighbours of the unit; otherwise this search runs past
		// the end of DeltaX.
		for( TestIndex_x = 0; (unit.MapPos.x + DeltaX[TestIndex_x] != facePos.x ) || ( unit.MapPos.y + DeltaY[TestIndex_x] != facePos.y ); TestIndex_x++ )
			;
			
		// TurnsToGo is the clockwise distance from the wanted heading back to the current one,
		// modulo 8. For example, heading 1 facing index 6 gives 1-6+8 = 3, so three anticlockwise
		// steps (1, 0, 7, 6).
		TurnsToGo = unit.headding - TestIndex_x;
		TurnsToGo += 0x08;
		TurnsToGo &= 0x07;
			
		if( TurnsToGo == 0 )
			return 0;
			
		// Adding 7 modulo 8 turns one step anticlockwise and adding 1 turns one step clockwise. A
		// distance of 4 or more is covered faster clockwise.
		HeadingIncrement = (TurnsToGo < 4)?7:1;
			
		while( (unit.MapPos.x + DeltaX[unit.headding] != facePos.x ) || ( unit.MapPos.y + DeltaY[unit.headding]) != facePos.y )
			{
				
			// Returns 1 when out of points, 2 when an enemy comes into view, and 0 once facing the
			// square.
			if( unit.currentActionPoints == 0 )
				return 1;
			
			unit.headding += HeadingIncrement;
			unit.headding &= 0x07;
			unit.currentActionPoints--;

			unit.StoreLastValidPosition( this );
										
			unit.CalculateUnitPicture();
			
			if( unit.IsVisibleToEnemies() )
				{
				
				PaintMap( MapTL );
				repaint( 0x10, 0x10, 0x160, 0x160 );
				
				}
				
			PrintUnitDetails( unit );
			
			if( unit.VisibleEnemies > 0 )
				return 2;
			
			Wait( 50 );
			
			}
			
		return 0;
		
		} 	// End of TurnUnitToFace

	                

	// Walks the unit along the node route to Target, then on towards MaxThreat, one square per pass
	private int MoveUnitToTarget (Unit unit, int Target, Unit MaxThreat, int reserve) throws LSException
    {
    	boolean HasMadeMoveAgainstTarget = false;
    	
    	Point WayPoint = new Point ();   
		int[] route = new int[scenario.Nodes.length];                	
                	
        Vector visited = new Vector (20,10);
        Point NewPoint = new Point ();        
		Point Neighbour = new Point ();
		Terrain NeighbourMapContents = new Terrain ();
		
		int RouteIndex = 0;	
	
		// Already at the target node, or no target: head straight for MaxThreat, or stop when
		// there is none.
		if (scenario.GetNode (unit.MapPos) == Target  || Target == -1)
		{
			HasMadeMoveAgainstTarget = true;
			
			if (MaxThreat == null)
				return 0;
				
			WayPoint.setLocation (MaxThreat.MapPos);	           	    
		}
		else
		{	                	
			route[0] = this.GetClosestNode (unit);	
			
			if (route[0] != Target)
			{											
				this.scenario.GetRouteBetweenNodes (route[0], Target, route);	
												                   	            
	            // If the unit can already step to the second node, the closest node is skipped
	            // rather than walked back to.
	            if (this.CanMoveTo (unit, scenario.Nodes[route[1]]))			            			            
	            	RouteIndex++;	 			            	           	
		    }
		    		
		    WayPoint.setLocation (scenario.Nodes[route[RouteIndex]]);
		}	
        
	    do			
       	{    
	        int CurrentNode = scenario.GetNode (unit.MapPos);

	        if (HasMadeMoveAgainstTarget == false)
	        	HasMadeMoveAgainstTarget = (CurrentNode == Target);
	        	
	    	if (HasMadeMoveAgainstTarget)
	    	{
	            if (MaxThreat == null)
					return 0;

		        WayPoint.setLocation (MaxThreat.MapPos);	  
	    	}	
    	    else if  (CurrentNode == route[RouteIndex])	
    	    {
				// Reaching the current route node only advances the waypoint. The pass restarts
				// without a step, so the next node is aimed at straight away.
				WayPoint.setLocation (scenario.Nodes[route[++RouteIndex]]);            	
				continue;
    	    }
        	
            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, WayPoint);

            int n;

		    for (n = 0; n < 8; n++)
            {
                if (neighbours[n] == -1)
                    continue;
					
				NewPoint.setLocation (unit.MapPos);
				NewPoint.translate (DeltaX [neighbours[n]], DeltaY [neighbours[n]]);
					
				if (visited.contains (NewPoint))
					continue;
						
                Neighbour = this.ConsiderMove (unit, NewPoint, true);
						
                // From ConsiderMove, x is the action point cost. A y of 0 is an open step, and 2
                // or -9 is only usable when the terrain can be destroyed or opened.
                if (Neighbour.y == 0 || Neighbour.y == 2 || Neighbour.y == -9)
                {
					NeighbourMapContents = this.GetTerrain (NewPoint);
									
					if (Neighbour.y == 0 || NeighbourMapContents.CanDestroyTerrainToPass (scenario.Teams[unit.team]) || NeighbourMapContents.CanOpen ())
                    	break;
				}
            }
                    
            // All eight neighbours were absent, visited or refused, so the unit is treated as
            // blocked.
            if (n == 8)
            	return 1;
                    	
            int DirectionToFace = this.TurnUnitToFace (unit, NewPoint);
                    	
            // A non-zero turn result is returned as it stands, so turning can end the move before
            // any step is taken.
            if (DirectionToFace != 0)
            	return DirectionToFace;
                    	
	    	if (Neighbour.y != 0)
	    	{
	    		if (NeighbourMapContents.CanOpen ())
	    		{
					int ActionPointsNeededToOpenLockedSlidingDoors  = this.DIV (unit.burdonAdjustedActionPoints, 5);
					
					if (ActionPointsNeededToOpenLockedSlidingDoors > unit.currentActionPoints)
						return 1;
					
		    		unit.currentActionPoints -= ActionPointsNeededToOpenLockedSlidingDoors;

		    		scenario.SetMapContents (NewPoint, GetTerrain (NewPoint).open);
 
					DisplayHiddenMovementScreen (unit);
		    	}
		    	else
		    	{    		
		        	if (Neighbour.x > unit.currentActionPoints)
		        		return 1;
		            
					this.AttackTerrain (unit, NewPoint, Neighbour.x, true);
			
					this.CenterMap (unit.MapPos);
	
					if (unit.IsDead ())
						return 4;
				}

	    		// Opening or attacking terrain does not move the unit. The next pass reconsiders
	    		// the same square.
	    		continue;	// have finished this move
	    	}
	    	else
	    	{
	        	// Steps that would eat into the reserve are refused. The reserve is 0 except for
	        	// patrols that always reserve.
	        	if (Neighbour.x + reserve > unit.currentActionPoints)
	        		return 1;   
	        
	            if (unit.MovesCautiously () || unit.MaxThreat != null)
	            {
					Unit enemy = null;
					int ActionPoints;
				
	                while ((enemy = this.FindNextUnit (enemy)) != null)
					{
						if (enemy.team == unit.team || enemy.IsDead () || enemy.RoundsUntilForgotten[unit.team] == 0)
							continue;
							
						if (this.IsLineOfSight (NewPoint, enemy.MapPos))
	    				{
	                        if (GetDirection (enemy, NewPoint) != 0)
	                            continue;

	    					if (unit.UsesBurdonedActionPointsToCalculateThreateningUnit ())
	    					{
	    						// The unit stops if a remembered enemy with sight of the new
	    						// square has at least this many points left. For example, 40
	    						// burden-adjusted points gives a threshold of (40 >> 1) - 1 = 19.
	    						ActionPoints = (enemy.burdonAdjustedActionPoints >> 1) - 1;
	    						if (ActionPoints <= enemy.currentActionPoints)
									return 1;
							}
	    					else
	    					{
	    						// With maxActionPoints 60, armourWeight 10 and burdon 6, the
	    						// threshold is (60 - 10 - 6) >> 1 = 22.
	    						ActionPoints = ((enemy.maxActionPoints - enemy.armourWeight - enemy.burdon) >> 1);
	    						if (ActionPoints <= enemy.currentActionPoints)
									return 1;
							}
						}
					}
				}
			
	            if (scenario.PreMoveCauseAndEffects != null)
	            {
					// A pre-move cause and effect can veto the step before any points are spent.
					if (this.CauseAndEffectProcessor (unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, NewPoint, 1) != 0)
	                {
						return 1;
	               	}
				}
				
				unit.currentActionPoints -= Neighbour.x;
				unit.fatigue += Neighbour.x;
            		
	            unit.MoveUnit (NewPoint);

				unit.StoreLastValidPosition (this);
	    			
  	    		this.CenterMap (NewPoint);
  	    		
  	    		this.addVisibleUnits (unit.team);
	    			
	  			this.PrintUnitDetails (unit);
    	    	
				repaint ();
    	
		        Wait (0);

            	// A unit left with no points returns here, before opportunity fire is checked for
            	// this step.
            	if (unit.currentActionPoints == 0)
            		return 1;
            			
		    	this.CheckForAndDoOpportunityFire (unit);
		    	
				this.DisplayHiddenMovementScreen (unit);
				
		    	// NewPoint is reused on every pass, so a copy must be stored. A stored square is
		    	// never entered again during this call.
		    	visited.addElement (new Point (NewPoint));
            			
	    		if (!unit.IsDead ())
    	    	    if (unit.HeadsForTargetTerrain ())
            	   		this.ComputerShootAtTerrain (unit);
            			
	    		if (unit.IsDead ())  
	    	    	return 4;

		    	if (unit.VisibleEnemies > 0)
 	    	    	return 2;

   	    		if (this.SomeoneHasFiredDuringOpportunityFire)
       	    		return 3;
            		
   	    		continue;	   // have finished this move
	    	}
		} while (true);
		
	}

	/**
	 * Returns 3 with no threat or when boxed in; 0 when dead, out of points or turned to face; 1
	 * on a pre-move veto; 4 when a nearer enemy comes into sight.
	 */
	private int MoveToHandToHandEnemy (Unit unit) throws LSException
    {
        Vector visited = new Vector (20, 10);
        Point NewPoint = new Point ();        
		Point Neighbour = new Point ();
		Terrain NeighbourMapContents = new Terrain ();
		
		int reserve = 0;
		
		if (unit.MaxThreat != null && unit.MaxThreat.IsDead ())
			unit.MaxThreat = null;
			
		int DistanceBasedOnSightLine;
		int distance = Integer.MAX_VALUE;
		
		if (unit.MaxThreat != null)
			distance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);
		
    	for (int n = 0; n < scenario.Units.length; n++)
    	{
    		if (scenario.Units[n] == null || !scenario.Units[n].IsInPlay ())
				continue;

			if (scenario.Units[n].team == unit.team)
	  			continue;

			DistanceBasedOnSightLine = GetDistance (scenario.Units[n].MapPos, unit.MapPos);
						
  			// An enemy replaces the current MaxThreat only if it is strictly nearer and in sight.
  			// If none qualifies, the existing threat is kept.
  			if (DistanceBasedOnSightLine < distance)
  				if (this.IsLineOfSight (unit.MapPos, scenario.Units[n].MapPos))
  				{
					unit.MaxThreat = scenario.Units[n];   			
					distance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);	
				}
    	}

		while (unit.MaxThreat != null)
		{								
            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

            int n;
                       
		    for (n = 0; n < 8; n++)
            {
                if (neighbours[n] == -1)
                    continue;
					
				NewPoint.setLocation (unit.MapPos);
				NewPoint.translate (DeltaX [neighbours[n]], DeltaY [neighbours[n]]);
					
				if (visited.contains (NewPoint))
					continue;
						
                Neighbour = this.ConsiderMove (unit, NewPoint, true);
						
                // Negative move codes other than -9 are never usable for this unit.
                if (Neighbour.y < 0 && Neighbour.y != -9)
                	continue;

				NeighbourMapContents = this.GetTerrain (NewPoint);
									
				if ((Neighbour.y == 2 || Neighbour.y == -9) && (!NeighbourMapContents.CanDestroyTerrainToPass (scenario.Teams[unit.team]) && !NeighbourMapContents.CanOpen ()))
                   	continue;
                   	
                break;
            }
                    
            if (n == 8)
            	return 3;
                    	
            int DirectionToFace = this.TurnUnitToFace (unit, NewPoint);
            
            // A turn result of 2 checks whether a nearer visible enemy has appeared. If one has, 4
            // is returned so the caller can re-target.
            if (DirectionToFace == 2)            
            {
            	for (int o = 0; o < scenario.Units.length; o++)
            	{
            		if (scenario.Units[o] == null || !scenario.Units[o].IsInPlay ())
            			continue;
            			
            		if (scenario.Units[o].team == unit.team)
            			continue;
            			
            		DistanceBasedOnSightLine = GetDistance (scenario.Units[o].MapPos, unit.MapPos);
						
    				if (DistanceBasedOnSightLine < GetDistance (unit.MaxThreat.MapPos, unit.MapPos))
           				if (this.IsLineOfSight (unit.MapPos, scenario.Units[o].MapPos))
							return 4;
            	}
            }

			if (DirectionToFace == 1)
				return 0;
               	
	    	if (Neighbour.y == 2 || Neighbour.y == -9)
	    	{
	    		if (NeighbourMapContents.CanOpen ())
	    		{
					int ActionPointsNeededToOpenLockedSlidingDoors = this.DIV (unit.burdonAdjustedActionPoints, 5);
					
					if (ActionPointsNeededToOpenLockedSlidingDoors > unit.currentActionPoints)
						return 0;
					
		    		unit.currentActionPoints -= ActionPointsNeededToOpenLockedSlidingDoors;

		    		scenario.SetMapContents (NewPoint, GetTerrain (NewPoint).open);
 
					DisplayHiddenMovementScreen (unit);
		    	}
		    	else
		    	{
		    	
		        	if (Neighbour.x > unit.currentActionPoints)
		        		return 0;
		       
					this.AttackTerrain (unit, NewPoint, Neighbour.x, true);
			
					this.CenterMap (unit.MapPos);
		    	}

	    		continue;	// have finished this move
	    	}
	    	else if (Neighbour.y == 1)	           
	        {
		    	// The map is painted before the blow is struck.
		    	this.PaintMap (MapTL);
		    	
		        this.AttackUnit (unit, NewPoint, Neighbour.x);
		    			
  	    		this.CenterMap (unit.MapPos);

  	    		// When the target dies, the nearest visible enemy still in play takes its place.
  	    		// If there is none, the loop ends and 3 is returned.
  	    		if (unit.MaxThreat.IsDead ())
  	    		{
  	    			int CloserDistance = Integer.MAX_VALUE;
  	    		
  	    			unit.MaxThreat = null;
  	    		
  	    			for (int s = 0; s < scenario.Units.length; s++)
  	    			{
  	    				if (scenario.Units[s] == null || !scenario.Units[s].IsInPlay ())
  	    					continue;
  	    					
  	    				if (scenario.Units[s].team == unit.team)
  	    					continue;
  	    					
  	    				DistanceBasedOnSightLine = GetDistance (scenario.Units[s].MapPos, unit.MapPos);
						
    	    			if (DistanceBasedOnSightLine < CloserDistance)
    	    				if (this.IsLineOfSight (unit.MapPos, scenario.Units[s].MapPos))
   	    					{
    							unit.MaxThreat = scenario.Units[s];   			
    							CloserDistance = GetDistance (unit.MaxThreat.MapPos, unit.MapPos);	
    						}
    	    		}
    	    	}

	    		continue;
	   	    }
	    	else
	    	{
	        	if (Neighbour.x + reserve > unit.currentActionPoints)
	        		return 0;    		
	    
		        if (scenario.PreMoveCauseAndEffects != null)
                {
					if (this.CauseAndEffectProcessor (unit, scenario.PreMoveCauseAndEffects, unit.team, unit.itemHeld, NewPoint, 1) != 0)
                    {
						return 1;
                    }
				}
				
				unit.currentActionPoints -= Neighbour.x;
				unit.fatigue += Neighbour.x;
            		
	            unit.MoveUnit (NewPoint);

				unit.StoreLastValidPosition (this);
	    			
  	    		this.CenterMap (NewPoint);

  	    		this.addVisibleUnits (unit.team);
  	    					    	
	  			this.PrintUnitDetails (unit);
    	    	
				repaint ();
    	
		        Wait (0);

            	if (unit.currentActionPoints == 0)
            		return 0;
            			
		    	this.CheckForAndDoOpportunityFire (unit);
		    	
				this.DisplayHiddenMovementScreen (unit);
				
		    	visited.addElement (new Point (NewPoint));
            			
	    		if (!unit.IsDead ())
    	    	    if (unit.HeadsForTargetTerrain ())
            	   		this.ComputerShootAtTerrain (unit);
            			
	    		if (unit.IsDead ())  
	    	    	return 0;

   	    		// The unit keeps walking unless it was fired on or sees enemies.
   	    		if (!this.SomeoneHasFiredDuringOpportunityFire && unit.VisibleEnemies <= 0)
   	    			continue;
   	    			
   	    		if (DirectionToFace != 2)
   	    			continue;
   	    			
  	    		for (int m = 0; m < scenario.Units.length; m++)
            	{
            		if (scenario.Units[m] == null || !scenario.Units[m].IsInPlay ())
            			continue;
            			
            		if (scenario.Units[m].team == unit.team)
            			continue;
            			
            		DistanceBasedOnSightLine = GetDistance (scenario.Units[m].MapPos, unit.MapPos);
						
    				if (DistanceBasedOnSightLine < GetDistance (unit.MaxThreat.MapPos, unit.MapPos))
           				if (this.IsLineOfSight (unit.MapPos, scenario.Units[m].MapPos))
							return 4;
            	}

   	    		continue;
	    	}
		};
		
		
		return 3;
	}

	private void CalculateGreatestThreat (Unit unit)
    {     
		// MaxScore starts at -1 so that an enemy scoring 0 can still be chosen. On a tie, the
		// earlier unit in Units is kept.
		int score, MaxScore = -1;
		
        int CurrentRegion = scenario.GetRegion (unit);
		
		Vector items;
			
		int index = -1;
		
		for (int n = 0; n < scenario.Units.length; n++)
        {
            // MaxThreat is used as the loop's scratch slot here and is overwritten for every unit,
            // so it is reset at the end and set only from the best index.
            unit.MaxThreat = scenario.Units[n];

			if (unit.MaxThreat == null || unit.MaxThreat.IsDead ())
                continue;		
                
			if (unit.MaxThreat.IsInPlay () == false)
				continue;
				
			if (unit.MaxThreat.team == unit.team)
				continue;
				
			if (unit.MaxThreat.RoundsUntilForgotten[unit.team] == 0)
                continue;

			int AlienRegion = scenario.GetRegion (unit.MaxThreat);
			
			if (AlienRegion == 0)
				continue;

            score = unit.MaxThreat.VictoryPointValues[unit.team];
            
            if (!unit.IgnoresItemThreat ())
            {
				items = scenario.GetUnitItemList (unit.MaxThreat);
				
				while (items.size () > 0)
				{
					Item SlotItem = (Item)items.remove (0);

					score += SlotItem.GetThreatValue (unit.team);
				}
			}

			if (!unit.IgnoresRegionThreat ())
            {
    			// Regions are numbered from 1, hence the -1. A region threat value of zero drops
    			// this enemy from consideration altogether.
    			if (unit.RegionThreatValues[AlienRegion - 1] == 0)
 				   	continue;
				
    	    	score += unit.RegionThreatValues[AlienRegion - 1];					
    	    }
    	       
        	// Nearer regions score higher. For example, an inter-region distance of 55 adds (255 -
        	// 55) >> 1 = 100.
        	score += (255 - scenario.InterRegionDistance[CurrentRegion][AlienRegion]) >> 1;

			score += unit.MaxThreat.RoundsUntilForgotten[unit.team];

			if (unit.IgnoresEnemiesWithZeroThreat ())
				if (score == 0)
					continue;			// this unit isn't interested in enemies without threat
					
			if (score > MaxScore)
			{
			    MaxScore = score;
			    index = n;
            }
        }
        
        unit.MaxThreat = null;
        
		if (index == -1)
			return;
        	   		
        unit.MaxThreat = scenario.Units[index];        

        return;
	} 

	
	/**
	 * Returns 3 when there is no threat, no node in sight of it or no route; 2 when fired on or
	 * enemies remain visible with points left; 0 when dead or spent; 1 otherwise.
	 */
	private int ComputerUnitSeekThreat (Unit unit) throws LSException
    {
		// One slot more than there are nodes, so the -1 terminator fits even when every node sees
		// the threat.
		int[] NodesWithLineOfSightToMaximumThreat = new int[scenario.Nodes.length + 1];

		this.CalculateGreatestThreat (unit);

		if (unit.MaxThreat == null)
			return 3;
					
        int count = 0;
        
		for (int n = 0; n < scenario.Nodes.length; n++)
		{
    		if (this.IsLineOfSight (scenario.Nodes[n], unit.MaxThreat.MapPos))
    		{
                    NodesWithLineOfSightToMaximumThreat[count++] = n;
            }
		}
		
		if (count == 0)
			return 3;	// no visible nodes
			
        NodesWithLineOfSightToMaximumThreat[count] = -1;	// terminator
        
        int NumberOfMapNodes = scenario.Nodes.length;
        
        int[] route = new int[NumberOfMapNodes];

        int Start = this.GetClosestNode (unit);
        
        if (Start == -1)
        	return 3;
        	
        int ClosestNode = -1;
	    int MinimumDistanceSoFar = Integer.MAX_VALUE;
	    int distance;
        
        for (int n = 0; NodesWithLineOfSightToMaximumThreat[n] != -1; n++)
        {
            distance = this.scenario.GetRouteBetweenNodes (Start, NodesWithLineOfSightToMaximumThreat[n], route);
            
            if (distance != -1)
            {
	            // With <= a later node of equal route length replaces an earlier one.
	            if (distance <= MinimumDistanceSoFar)
	            {
                	ClosestNode = NodesWithLineOfSightToMaximumThreat[n];
					MinimumDistanceSoFar = distance;
               	}
			}
		}
  
        if (ClosestNode == -1)
        	return 3;

        int result = this.MoveUnitToTarget (unit, ClosestNode, unit.MaxThreat, 0);
        
        if (unit.IsDead ())
        	return 0;
        	
        // Being fired on during the move is reported as 2. Being blocked or out of points is
        // reported as 0.
        if (result == 3)
            return 2;
        else if (result == 1)
            return 0;
        
        if (this.GetVisibleUnits (unit).size () > 0)
			this.DoSafeComputerUnitShot (unit);

        if (unit.currentActionPoints < 1 || unit.IsDead ())
            return 0;
            
    	if (this.GetVisibleUnits (unit).size () > 0)
            return 2;
            
        return 1;
    }
	
	private int ComputerUnitPatrol (Unit unit) throws LSException
    {
		int reserve = 0;
		
		if (unit.PatrolRouteWayPoints == null)
			return 1;
			
		if (unit.NeverReserveActionPointsWhenPatrolling ())
			 reserve = 0;
		else if (unit.AlwaysReserveActionPointsWhenPatrolling ())
			 reserve = unit.burdonAdjustedActionPoints >> 1;
			 
		int result;	

		while (true)	// carries on patrolling after a shot or when no threat can be faced
		{
	        do
	        {
	        	// Cleared before each leg because MoveUnitToTarget reports 3 from this flag, and
	        	// the checks below read it too.
	        	this.SomeoneHasFiredDuringOpportunityFire = false;
				
				result = this.MoveUnitToTarget (unit, unit.PatrolRouteWayPoints [unit.TargetPatrolWayPointNumber], null, reserve);

	     	    if (result == 1)
	                return 0;
	            if (unit.IsDead ())
	           		return 0;
	           		
	            // The waypoint was reached without incident, so the next one is targeted.
	            if (result == 0 && unit.VisibleEnemies <= 0 && unit.currentActionPoints >= 1 && !this.SomeoneHasFiredDuringOpportunityFire)
	            {
	            	if (unit.HeadsForTargetTerrain ())
	            	{
	            		// A target-terrain unit marks its route finished at the first waypoint and
	            		// stops.
	            		unit.PatrolRouteWayPoints[0] = -1;

						return 0;
	            	}
	            	
	                unit.TargetPatrolWayPointNumber++;

	                // Waypoints wrap around. With 4 entries, waypoint 3 is followed by 0.
	                if (unit.TargetPatrolWayPointNumber == unit.PatrolRouteWayPoints.length)
	                    unit.TargetPatrolWayPointNumber = 0;

	                continue;
	            }
	            else
	                break;

	        } while (true);

	        if (unit.VisibleEnemies > 0)
	        {
	        	if (unit.HeadsForNearestVisibleEnemy ())
	         		return 4;
	         		
	            return 2;
	        }

	        if (this.SomeoneHasFiredDuringOpportunityFire)
	        {
				this.CalculateGreatestThreat (unit);
				
				// With no remembered threat left, patrolling resumes from the top with the flag
				// cleared again.
				if (unit.MaxThreat == null)
					continue;
	        
	            int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

			    if (neighbours[0] == -1)	
	            	continue;   
	            	
	            Point NewPoint = new Point (unit.MapPos);
					
				NewPoint.translate (DeltaX [neighbours[0]], DeltaY [neighbours[0]]);

	            this.TurnUnitToFace (unit, NewPoint);	
	            
	            if (unit.currentActionPoints < 1)
	            	return 0;
					
	        	if (this.GetVisibleUnits (unit).size () == 0)
	            	return 3;
	                
	            this.DoSafeComputerUnitShot (unit);
	            
	            if (unit.currentActionPoints < 1)
	            	return 0;
			
	            return 3;
	        }
	        else 
	        {
	        	if (this.GetVisibleUnits (unit).size () == 0)
	            	return 0;

				// After a shot the outer loop carries on with the patrol.
				this.DoSafeComputerUnitShot (unit);
			}
		}
    }	
	
	private int ComputerUnitCombat (Unit unit) throws LSException
    {
		if (unit.IsDead ())
			return 0;
			
        this.CalculateGreatestThreat (unit);
		
		if (unit.MaxThreat == null)
			return 3;

        // Neighbour 0 is used only to choose a facing toward the threat. The unit does not step
        // there.
        int[] neighbours = this.OrderNeighboursByDistanceTo (unit.MapPos, unit.MaxThreat.MapPos);

        if (neighbours[0] == -1)
       		return 3;   	

        Point NewPoint = new Point (unit.MapPos);
				
		NewPoint.translate (DeltaX [neighbours[0]], DeltaY [neighbours[0]]);

        this.TurnUnitToFace (unit, NewPoint);	

		if (unit.currentActionPoints < 1)
			return 0;

     	if (this.GetVisibleUnits (unit).size () == 0)
            return 3;
          
        this.DoSafeComputerUnitShot (unit);
		
		// Returns 1 only while the unit can act and still holds an item with ammo, so the caller
		// may fire again.
		if (unit.currentActionPoints < 1 || unit.itemHeld == null || unit.itemHeld.ammo == 0)
			return 0;
			
        return 1;
    }


	// graphical routines and values

	//the scenario data



	//cursor position within the map view, and map view top left point

	// arrays defining relative location of the 8 neighbouring tiles
	// starting top and going clockwise

	private void ComputerShootAtTerrain(Unit pUnit) throws LSException
	{
		int i, j;

		Point TargetPoint = new Point();
		if (pUnit.TerrainsWantToDestroy == null)
			return;

		// keep shooting until there is nothing left to shoot at or the unit cannot shoot
		while (true)
		{
			// look for a terrain with a known location on the same team and with LOS
			for (i = 0; i < pUnit.TerrainsWantToDestroy.length; i++)
			{
				TargetPoint = scenario.Teams[pUnit.team].TargetTerrainLocation[pUnit.TerrainsWantToDestroy[i]];
				if (TargetPoint != null && IsLineOfSight(pUnit.MapPos, TargetPoint) == true)
					break;
			}

			// i only reaches the array length when no target is both known and in line of sight.
			if (i == pUnit.TerrainsWantToDestroy.length) // no suitable targets
				return;

			// turn to face the neighbouring square nearest the target terrain

			int DirectionsBySize[] = OrderNeighboursByDistanceTo(pUnit.MapPos, TargetPoint);
			// -1 in the first slot means no neighbouring square could be ordered toward the
			// target.
			if (DirectionsBySize[0] == -1) // nowhere to point?
				return;
			Point FacingLocation = new Point(pUnit.MapPos);
			FacingLocation.translate(DeltaX[DirectionsBySize[0]], DeltaY[DirectionsBySize[0]]);

			// A non-zero result means turning used up the unit's action, so shooting waits for a
			// later turn.
			if (TurnUnitToFace(pUnit, FacingLocation) != 0) // unit has to spend its turn turning
				return;

			if (pUnit.itemHeld == null || pUnit.itemHeld.ammo == 0) // no usable weapon
				return;

			// have to do this to allow animation to work
			// blank out all the units
			removeAllUnits();
			// now add back in the team we are fighting
			addTeamUnits(0);
			//now add just the units that can be seen
			addVisibleUnits(0);
			//now add back in the current unit
			addOneUnit(pUnit);

			int AutoShotAcc = 0;
			int SnapShotAcc = 0;
			int AimedShotAcc = 0;
			int ACCAutoShotAP = 0;
			int ACCSnapAP = 0;
			int ACCAimAP = 0;
			int AccThrowLimit = 0;
			int AccThrowAP = 0;

			if (pUnit.itemHeld.CanShoot())
			{
				// base accuracy from the weapon skill and the weapon's difficulty
				int ACC = DIV(pUnit.weaponSkill, pUnit.itemHeld.GetRangedDifficulty());
				// Work out the accuracy of each shot type
				AutoShotAcc = MIN((ACC>>2)+pUnit.itemHeld.GetAccuracyAutoShot(), 100);
				SnapShotAcc = MIN((ACC>>1)+pUnit.itemHeld.GetAccuracySnap(), 100);
				AimedShotAcc = MIN(ACC+pUnit.itemHeld.GetAccuracyAim(), 100);

				// Work out the action points needed for each shot type
				if (pUnit.itemHeld.GetAPAutoShotDivisor() > 0)
					ACCAutoShotAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPAutoShotDivisor());
				if (pUnit.itemHeld.GetAPSnapDivisor() > 0)
					ACCSnapAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPSnapDivisor());
				if (pUnit.itemHeld.GetAPAimDivisor() > 0)
					ACCAimAP = MAX(1, (pUnit.burdonAdjustedActionPoints<<3) / pUnit.itemHeld.GetAPAimDivisor());
			}

			if (pUnit.canDrop() == true)
			{
				// Work out the accuracy of the throw
				AccThrowLimit = pUnit.agility;
				// Work out the action points needed to throw
				AccThrowAP = DIV(pUnit.burdonAdjustedActionPoints,5);
			}
			// draw the screen of accuracies

			printText("/K/U/P0418/Q0C0CAPS//AMM///T/P0918ACC  AP/P0D18ACC  AP/P1118ACC  AP/P1518ACC  AP/Q0E0E/P091B>/P0D1B>/P111B>/P151B>/P0818/Q0D0DAUTOSHOT////////SNAPSHOT////////AIM SHOT////////THROW///P041B/U>//>/T/P091F>/P0D1F>/P111F>/P151F>/U/Q060E");

			// A primable item whose ammo is 0xFFFF shows NP rather than a round count.
			printText("/Q0E06/I" + pUnit.itemHeld.GetName() + "/Q0E0E/P041C" + Integer.toString(pUnit.currentActionPoints) + "/P061C" + ((pUnit.itemHeld.IsPrimable()==true && pUnit.itemHeld.ammo == 0xFFFF) ? "/Q0A0BNP" : Integer.toString(pUnit.itemHeld.ammo)));

			// A zero accuracy bonus for a shot type marks that shot as unavailable on this weapon.
			printText((pUnit.itemHeld.GetAccuracyAutoShot() == 0) ? "/P0A18/Q0A0AN.A./Q0E0E" : "/P0A18" + Integer.toString(AutoShotAcc) + "%/P0A1D" + Integer.toString(ACCAutoShotAP));
			printText((pUnit.itemHeld.GetAccuracySnap() == 0) ? "/P0E18/Q0A0AN.A./Q0E0E" : "/P0E18" + Integer.toString(SnapShotAcc) + "%/P0E1D" + Integer.toString(ACCSnapAP));
			printText((pUnit.itemHeld.GetAccuracyAim() == 0) ? "/P1218/Q0A0AN.A./Q0E0E" : "/P1218" + Integer.toString(AimedShotAcc) + "%/P121D" + Integer.toString(ACCAimAP));
			printText((AccThrowLimit == 0) ? "/P1618/Q0A0AN.A./Q0E0E" : "/P1618" + Integer.toString(AccThrowLimit) + "%/P161D" + Integer.toString(AccThrowAP));
			// update the current unit screen display area
			repaint(384,0,128,384);
			Wait(0);

			// The computer only ever fires a snap shot, so the turn ends once the snap cost
			// exceeds the remaining points.
			if (ACCSnapAP > pUnit.currentActionPoints) // cannot fire weapon
				return;

			// shoot at target square, through a copy so the team's stored location stays a map square
			TargetPoint = new Point(TargetPoint);
			TargetPoint.x <<= 5;
			TargetPoint.x += 16;
			TargetPoint.y <<= 5;
			TargetPoint.y += 16;
			CheckForMiss(TargetPoint, pUnit, SnapShotAcc);
			DoShot(pUnit, TargetPoint, ACCSnapAP);
			if (pUnit.IsDead() == true)
				return;

			// scroll back to showing the current unit
			CenterMap(pUnit.MapPos);
			PaintMap(MapTL);
			repaint(16, 16, 352, 352);
			Wait(0);

			// check for terrain death
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainLocation.length; i++)
			{
				// A target counts as destroyed once its tile's picture differs from the value
				// recorded for it. Nulling the location stops it from being picked again.
				if (scenario.Teams[pUnit.team].TargetTerrainLocation[i] != null)
					if (GetTerrain(scenario.Teams[pUnit.team].TargetTerrainLocation[i]).picture != scenario.Teams[pUnit.team].TargetTerrainGenericValue[i])
						scenario.Teams[pUnit.team].TargetTerrainLocation[i] = null;
			}

			// work out if any nearest nodes no longer give access to any of our target terrain
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainLocation.length; i++)
			{
				// A destroyed terrain's closest node is only cleared when no surviving target
				// shares it. Otherwise the node still leads to something worth shooting.
				if (scenario.Teams[pUnit.team].TargetTerrainLocation[i] == null)
					if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] != -1)
					{
						// look for another one with the same closet node id
						for (j = 0; j < scenario.Teams[pUnit.team].TargetTerrainLocation.length; j++)
						{
							if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == scenario.Teams[pUnit.team].TargetTerrainClosestNode[j] && scenario.Teams[pUnit.team].TargetTerrainLocation[j] != null)
								break;
						}
						// if there isn't one, close the nearest node association for all the other terrain with that closest node
						if (j == scenario.Teams[pUnit.team].TargetTerrainLocation.length)
						{
							// No surviving target uses this node, so every other entry pointing at
							// it is cleared as well.
							for (int iloop = 0; iloop < scenario.Teams[pUnit.team].TargetTerrainLocation.length; iloop++)
								if (iloop != i && scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == scenario.Teams[pUnit.team].TargetTerrainClosestNode[iloop])
									scenario.Teams[pUnit.team].TargetTerrainClosestNode[iloop] = -1;
							scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] = -1;
						}
					}
			}

			// check the unit's patrol waypoint still leads to some target terrain
			for (i = 0; i < scenario.Teams[pUnit.team].TargetTerrainClosestNode.length; i++)
				if (scenario.Teams[pUnit.team].TargetTerrainClosestNode[i] == pUnit.PatrolRouteWayPoints[0])
					break;
			if (i == scenario.Teams[pUnit.team].TargetTerrainClosestNode.length) // no nearby terrain to shoot at
			{
				pUnit.PatrolRouteWayPoints[0] = -1;
				return;
			}
			else
			{
				// Loops back to look for another visible target while the unit can still act.
				PrintUnitDetails(pUnit);
			}
		}
	}



	private void DoComputerTurn(int pTeamID) throws LSException
	{
		cls();
		DisplayBorder(pTeamID);
		repaint();

		// loop through all units
		for (int UnitID = 0; UnitID < scenario.Units.length; UnitID++)
		{
			Unit pUnit = scenario.Units[UnitID];
			if (pUnit == null || pUnit.IsInPlay() == false || pUnit.team != pTeamID) // unit not on our team
				continue;

			if (scenario.SelectUnitEffects != null) // try and use it
				if (CauseAndEffectProcessor(pUnit, scenario.SelectUnitEffects, pTeamID, pUnit.itemHeld, pUnit.MapPos, 0) != 0)
					continue;

			DisplayHiddenMovementScreen(pUnit);

			pUnit.MaxThreat = null; //forget any previously remembered enemy vantage point
			addAllUnits();

			// Every unit in play is refreshed, not only this team's units, since enemies can react
			// to this unit's moves.
			for (int UnitID2 = 0; UnitID2 < scenario.Units.length; UnitID2++) // set our opportunity fire values
				if (scenario.Units[UnitID2] != null && scenario.Units[UnitID2].IsInPlay() == true)
					scenario.Units[UnitID2].SetCanOpportunityFire();

			if (pUnit.itemHeld != null && pUnit.itemHeld.CanShoot() == true && pUnit.itemHeld.ammo == 0) // needs reloading
			{
				// Auto-reloading units get 50 rounds at no cost. Other units reload only when they
				// carry matching ammo.
				if (scenario.Units[UnitID].AutoReloadsWeapon() == true) // recharging computer!
					pUnit.itemHeld.ammo = 50;
				if (scenario.Units[UnitID].AutoReloadsWeapon() == false && pUnit.GetFirstItem(pUnit.itemHeld.GetAmmoType()) != null)
					LoadItem(pUnit);
			}

			PrintUnitDetails(pUnit);

			// 1 seeks threats, 2 fights, 3 patrols and 4 closes for hand to hand. Each handler
			// returns the next state, and 0 stops the loop below.
			int NextCate = 1;
			if (pUnit.HeadsForNearestVisibleEnemy() == true)
			{
				if (pUnit.VisibleEnemies > 0)
					NextCate = 4;
				else
					NextCate = 3;
			}

			/*
			if we can attack any terrain features which we know can be attacked
			*/
			if (NextCate == 1 && pUnit.HeadsForTargetTerrain() == true)
			{
				ComputerShootAtTerrain(pUnit);
				// The slot is checked as well as IsDead, because the unit may have been removed
				// from the scenario while shooting.
				if (scenario.Units[UnitID] == null || pUnit.IsDead() == true) // death
					continue;

				//go off and patrol
				while (pUnit.PatrolRouteWayPoints[0] == -1)
				{
					int NearestNode = scenario.Teams[pUnit.team].TargetTerrainClosestNode[pUnit.TerrainsWantToDestroy[RND(pUnit.TerrainsWantToDestroy.length - 1)]];
					pUnit.PatrolRouteWayPoints[0] = NearestNode;
					NextCate = 3;
				}
			}



			/*
			if not heading for hand to hand combat and enemies are visible,
			take a safe shot
			*/
			if (NextCate != 4 && pUnit.VisibleEnemies > 0)
			{
				DoSafeComputerUnitShot(pUnit);

				if (pUnit.HeadsForTargetTerrain() == true)
					continue; // units heading for target terrain end their turn here
			}

			if (pUnit.currentActionPoints < 1) // do not go any further
				continue;

			//enemies in sight, go into combat
			if (NextCate == 1 && pUnit.VisibleEnemies > 0)
				NextCate = 2;
			//patrolling units patrol instead of seeking threats
			if (NextCate == 1 && pUnit.PatrolsRatherThanHeadsTowardsThreats() == true)
				NextCate = 3;

			/*
			keep running the behaviour each step returns until one returns 0
			*/
			while (NextCate != 0)
			{
				switch (NextCate)
				{
					case 1: NextCate = ComputerUnitSeekThreat(pUnit); break;
					case 2: NextCate = ComputerUnitCombat(pUnit); break;
					case 3: NextCate = ComputerUnitPatrol(pUnit); break;
					case 4: NextCate = MoveToHandToHandEnemy(pUnit); break;
					default: NextCate = 0; break;
				}
			}
			// Only a surviving unit that is still present is moved back to its last valid
			// position.
			if (scenario.Units[UnitID] != null && pUnit.IsDead() == false)
				pUnit.RestoreLastValidPosition(this);
		}
	}


	private void DoHumanTurn(int pTeamID) throws LSException
	{
		boolean MapMoved = false;

		cls();

		printText("/U/Q0C0C/P0605PLAYER/P0905TURN/P090ETURNS LEFT/Q0D0D/P060B>/P0909>/P0918>/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD/Q0F07/P060C");
		printText(scenario.Teams[pTeamID].name + "/P090A" + Integer.toString(scenario.CurrentTurn) + "/P0919" + Integer.toString(scenario.MaxTurns - scenario.CurrentTurn));
		printText("/U/Q0C0C/P0D05VICTORY POINTS/Q0D0D>/Q0C0C/P1009/Q0D0D>/Q0C0C/P1209/Q0D0D>/Q0C0C/T/Q0B0B/P1705PRESS FIRE TO CONTINUE/U/Q0E0E");
		// insert the victory points
		for (int i=0; i<scenario.Teams.length; i++)
		{
			PrintX = 5;
			// Each team takes two rows, so team i is printed at row 16 + 2i.
			PrintY = 16+i+i;
			printInt(scenario.Teams[i].VictoryPoints);
			PrintX = 10;
			PrintY = 16+i+i;
			printText(scenario.Teams[i].name);
		}
		repaint();

		while(GetKey() != KEYSELECT); // wait for fire
		SoundObjects[0].PlayWait();

		PrintGameScreen(pTeamID);

		// do the key loop
		while (true)
		{
			setColour(6,14);
			LSGraph.setColor(Color.black);
			// Blanks the info panels so shorter names do not leave old text behind.
			LSGraph.fillRect(384,64,128,64);
			LSGraph.fillRect(384,144,128,64);
			LSGraph.fillRect(384,224,128,64);
			LSGraph.fillRect(384,320,128,64);
			printText("/U");

			//find what is under the cursor
			int MapContents = scenario.GetMapContents(MapTL.x + MapView.x, MapView.y + MapTL.y);

			//display info on unit and equipment
			if (scenario.IsUnit(MapContents))
			{
				// A unit's map value minus BaseUnitPic is its index in Units.
				Unit pUnit = scenario.Units[MapContents - scenario.BaseUnitPic];
				printText("/P0E18" + pUnit.name);
				if (pUnit.itemHeld != null)
				printText("/P1418" + pUnit.itemHeld.GetName());
				// Looks at what the unit stands on, so an item beneath it is still reported.
				MapContents = pUnit.UnderneathUnit;
			}
			// show any item lying there
			if (scenario.IsItem(MapContents))
			{
				printText("/P0918" + scenario.genericItems[MapContents - scenario.BaseItemPic].name);
			}

			Terrain pTerrain = GetTerrain(MapTL.x + MapView.x, MapView.y + MapTL.y);
			printText("/P0418" + pTerrain.name);
			// update the current unit screen display area
			repaint(384,64,128,320);

			OneThingAtATime(7, new Integer(scenario.GetMapContents(MapView.x + MapTL.x,MapTL.y + MapView.y)));

			int CurrentKey = WaitForNewKeyPress();

			OneThingAtATime(8, null);

			// fire was pressed - select, options or info
			if (IsFire(CurrentKey))
			{
				printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418");
				int MenuValues[] = new int[7];
				int MenuCount = 0;
				Unit pUnit= null;

				MapContents = scenario.GetMapContents(MapView.x + MapTL.x, MapView.y + MapTL.y);
				if (scenario.IsUnit(MapContents) == true)
				{
					pUnit = scenario.Units[MapContents - scenario.BaseUnitPic];
					if (pUnit.isOnTeam(pTeamID) && pUnit.currentActionPoints > 0) // select option
					{
						printText("/Q0E0ESELECT//");
						// Entries start at index 1 because index 0 holds the count. The upper
						// bytes match the colour code printed for the option, and the low byte
						// matches the case handled below. Seven slots fit the count plus at most
						// six options.
						MenuValues[MenuCount+1] = 0x0E0E00;
						MenuCount++;
					}
					printText("/Q0D0DINFO//");
					MenuValues[MenuCount+1] = 0x0D0D01;
					MenuCount++;
				}

				printText("/Q0C0CNEXTUNIT///Q0B0BSCANNER///Q0A0AEND TURN///Q0F0FCANCEL");
				MenuValues[MenuCount+1] = 0x0C0C02;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0B0B03;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0A0A04;
				MenuCount++;
				MenuValues[MenuCount+1] = 0x0F0F05;
				MenuCount++;

				MenuValues[0] = MenuCount; // first value is number of options

				repaint();

				// run the menu until an option is selected
				printText("/P0218");
				switch(RunMenu(MenuValues))
				{
					case 0: // unit select
						// pUnit is only non-null here because SELECT is offered only when the
						// cursor is on a unit.
						if (scenario.SelectUnitEffects == null || CauseAndEffectProcessor(pUnit, scenario.SelectUnitEffects, pTeamID, pUnit.itemHeld, pUnit.MapPos, 0) == 0) // do a unit turn
							DoUnitTurn(pUnit);
						break;

					case 1: PrintUnitInfo(pUnit); break;
					case 2: // next unit
						// Find the next unit on the same team.
						Unit pUnit2 = FindNextUnit(-2, -2, pUnit, pTeamID);
						// if went round all units, then try first
						if (pUnit2 == null)
							pUnit2 = FindFirstUnit(pTeamID);
						// if one was found, go to the map position
						if (pUnit2 != null) // scroll map to the map position
						{
							ScrollTo(pUnit2.MapPos);

							CenterMap(pUnit2.MapPos);
						}
						break;
					case 3: DoScanner(); break; // scanner
					case 4: // end turn
						printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418/Q0F0FCANCEL///Q0A0AEND TURN");
						int MenuValues1[] = new int[3];
						MenuValues1[0] = 2;
						MenuValues1[1] = 0x0F0F00;
						MenuValues1[2] = 0x0A0A01;
						repaint();
						printText("/P0218");
						// Only choosing END TURN leaves the key loop; CANCEL returns to the map.
						if (RunMenu(MenuValues1) == 1)
							return;
						break;
				}
				PrintGameScreen(pTeamID);
			}

			// break out the current key and work out what to do

			if (IsLeft(CurrentKey)) // left
			{
				MapView.x--; //shift view left
				// The view is 11 by 11 tiles (0 to 10). Moving past an edge scrolls the map
				// instead, and MapTL stays between 0 and the map size minus 11.
				if (MapView.x == -1) // shift map
				{
					MapView.x = 0;
					if (MapTL.x > 0)
					{
						MapTL.x--;
						MapMoved = true;
					}
				}
			}
			if (IsRight(CurrentKey)) // right
			{
				MapView.x++; //shift view right
				if (MapView.x == 11)
				{
					MapView.x--;
					if (MapTL.x < (scenario.MapWidth - 11))
					{
						MapTL.x++;
						MapMoved = true;
					}
				}
			}
			if (IsUp(CurrentKey)) // up
			{
				MapView.y--; //shift view up
				if (MapView.y == -1) // shift map
				{
					MapView.y = 0;
					if (MapTL.y > 0)
					{
						MapTL.y--;
						MapMoved = true;
					}
				}
			}
			if (IsDown(CurrentKey)) // down
			{
				MapView.y++; //shift view down
				if (MapView.y == 11)
				{
					MapView.y--;
					if (MapTL.y < (scenario.MapHeight - 11))
					{
						MapTL.y++;
						MapMoved = true;
					}
				}
			}

			if (MapMoved == true)
			{
				PaintMap(MapTL);
				// redraw the map area
				repaint(16,16,352,352);
			}
		}
	}



/* Keys:
	 O		=		0
	 P		=		1
	 Q		=		2
	 A		=		3
	space	=		4
*/


private void DoTeamTurn(int TeamNo) throws LSException
{
	int Count;
	Unit CurrentUnit;
	int TempInt;
	Point OldMapTL;
	Point OldMapView;
	int CurrentWpnShoots;
	Item CurrentItem;
	Item LargestItem;
	
	
	// count down rounds until forgotten
	for(Count=0; Count<scenario.Units.length; Count++)
	{
		if(scenario.Units[Count] == null) continue;
		if(scenario.Units[Count].team != TeamNo) continue;
		if(!scenario.Units[Count].IsInPlay()) continue;
		for(TempInt=0; TempInt<scenario.Teams.length; TempInt++)
		{
			// There is one forget counter per team. It counts down to 0 and stops there.
			if(scenario.Units[Count].RoundsUntilForgotten[TempInt] > 0)
			{
				scenario.Units[Count].RoundsUntilForgotten[TempInt]--;
			}
		}
	}
	
	// Map units are cleared and re-added for this team: its own units, then those it can see.
	removeAllUnits();
	addTeamUnits(TeamNo);
	addVisibleUnits(TeamNo);
	
	
	// Calulate action points for units
	for(Count=0; Count<scenario.Units.length; Count++)
	{
		if(scenario.Units[Count] == null) continue;
		if(scenario.Units[Count].team != TeamNo) continue;
		if(!scenario.Units[Count].IsInPlay()) continue;
		
		CurrentUnit = scenario.Units[Count];
		
		
		CurrentUnit.SetPanicked(false);
		
		// The load penalty is recalculated from scratch every turn.
		CurrentUnit.burdon = 0;
		if(CurrentUnit.weightCarried > 0)
		{
			// This is strength<<5 divided by load. For example, strength 40 carrying 20 gives
			// 1280/20 = 64. A load above 32 times strength makes this 0, so burdon stays 0. The
			// weightCarried > 0 check keeps the divisor non-zero.
			CurrentUnit.burdon = CurrentUnit.strength<<5;
			CurrentUnit.burdon /= CurrentUnit.weightCarried;
			// Skipping DIV when the ratio is 0 keeps its divisor non-zero.
			if(CurrentUnit.burdon != 0)
			{
				CurrentUnit.burdon = DIV(CurrentUnit.maxActionPoints<<5,CurrentUnit.burdon);
			}
			CurrentUnit.burdon = CurrentUnit.burdon >> 1;
		}
		CurrentUnit.burdonAdjustedActionPoints = CurrentUnit.maxActionPoints-CurrentUnit.burdon;
		
		// Reduce Action points for wounds and armour
		CurrentUnit.currentActionPoints = CurrentUnit.burdonAdjustedActionPoints - CurrentUnit.GetWound() - CurrentUnit.armourWeight;
		
		// modify stamina
		TempInt = CurrentUnit.burdonAdjustedActionPoints>>1;
		// Stamina recovers by the amount fatigue falls short of half the adjusted action points
		// and drops by any excess. It is clamped to 0..maxStamina, and fatigue then restarts at 0
		// for the coming turn.
		if(CurrentUnit.fatigue < TempInt) CurrentUnit.currentStamina = MIN(CurrentUnit.currentStamina+TempInt-CurrentUnit.fatigue,CurrentUnit.maxStamina);
		if(CurrentUnit.fatigue > TempInt) CurrentUnit.currentStamina = MAX(0, CurrentUnit.currentStamina-CurrentUnit.fatigue+TempInt);
		CurrentUnit.fatigue=0;
		
		// calculate effect of stamina on action points
		if(CurrentUnit.currentStamina < 0x20)
			CurrentUnit.currentActionPoints = CurrentUnit.currentActionPoints>>1;
		
		// minimum action points is 10%
		TempInt = DIV(CurrentUnit.burdonAdjustedActionPoints,10);
		// Action points never fall below a tenth of the adjusted value, even after wounds, armour
		// and low stamina.
		if(CurrentUnit.currentActionPoints<TempInt) CurrentUnit.currentActionPoints=TempInt;
		
	}
	
	
	// The shared view fields take the team's saved position for the turn and are written back
	// afterwards, so each team keeps its own view.
	MapTL = scenario.Teams[TeamNo].MapTL;
	MapView = scenario.Teams[TeamNo].MapView;
	if(scenario.GetNumberOfUnitsOnTeam(TeamNo)>0)
	{
		if(scenario.Teams[TeamNo].IsComputer())
		{
				DoComputerTurn(TeamNo);
		}
		else
		{
			DoHumanTurn(TeamNo);
		}
	}
	
	scenario.Teams[TeamNo].MapTL = MapTL;
	scenario.Teams[TeamNo].MapView = MapView;
	
	// Calulate Cause and effects, if any
	if(scenario.EndOfTurnCauseAndEffects != null) CauseAndEffectProcessor(null,scenario.EndOfTurnCauseAndEffects,TeamNo,null,null,0);
	
	
		LSGraph.setColor(Color.black);
		// Clears the 128x384 pixel strip starting at x 384.
		LSGraph.fillRect(12<<5,0,4<<5,12<<5);
	
	// Has any explosives or anything bad gone off this turn?
	OldMapTL=new Point(scenario.Teams[TeamNo].MapTL);
	OldMapView=new Point(scenario.Teams[TeamNo].MapView);
	for(Count=0; Count<scenario.Items.length; Count++)
	{
		CurrentItem = scenario.Items[Count];
		if(CurrentItem == null) continue;
		if(CurrentItem.ammo == 0xFFFF) continue;
		if(!CurrentItem.IsPrimable()) continue;
		CurrentItem.ammo--;
		// 0xFFFFFFFF is the int -1, so an item detonates only on the turn its counter steps down
		// past 0. Items holding 0xFFFF are skipped and never count down.
		if(CurrentItem.ammo == 0xFFFFFFFF)
		{		
			// The tile picture under the item, or under its carrier, is read before the item is
			// removed. It serves both as the fallback redraw picture and as explosion data.
			CurrentWpnShoots = GetTerrain((CurrentItem.owner != -1)?(scenario.Units[CurrentItem.owner].MapPos):(CurrentItem.MapPos)).picture;
			if(CurrentItem.owner != -1)
			{
				// take from the unit that's carrying it
				CurrentUnit = scenario.Units[CurrentItem.owner];
				CurrentItem.MapPos.setLocation(CurrentUnit.MapPos);
				CurrentUnit.itemHeld=null;
				CurrentUnit.weightCarried -= CurrentItem.GetWeight();
				CurrentUnit.sizeCarried -= CurrentItem.GetSize();
				CurrentUnit.CalculateUnitPicture();
				CurrentItem.owner=-1;
				scenario.RemoveItem(CurrentItem);
			}
			else
			{
				// An x of -1 marks an item with no map tile, so nothing is redrawn for it.
				if(CurrentItem.MapPos.x != -1)
				{
					TempInt = CurrentWpnShoots;
					scenario.RemoveItem(CurrentItem);
					LargestItem = scenario.GetLargestItem(CurrentItem.MapPos);
					if(LargestItem != null) TempInt = LargestItem.GetPicture();
					if(IsUnitAt(CurrentItem.MapPos.x,CurrentItem.MapPos.y))
					{
						CurrentUnit = FindFirstUnit(CurrentItem.MapPos.x,CurrentItem.MapPos.y);
						// A unit on the tile covers it, so only the picture remembered under the
						// unit changes, and only when that picture is an item.
						if(scenario.IsItem(CurrentUnit.UnderneathUnit))
						{
							CurrentUnit.UnderneathUnit = TempInt;
						}
					}
					else
					{
						scenario.SetMapContents(CurrentItem.MapPos,TempInt);
					}
				}
			}
			ExplodeList.addElement(
				new ExplodeData(
					CurrentItem.GetDamageShoot(),
					CurrentItem.MapPos,
					CurrentWpnShoots
					));
			// call explosions
			DoExplosions(TeamNo);
			// Each detonation is resolved and shown before the next item is checked.
			Wait(20);
		}
	}
	scenario.Teams[TeamNo].MapTL = OldMapTL;
	scenario.Teams[TeamNo].MapView = OldMapView;
}

private void mainThread(int p2PlayersCommandLine) throws LSException
{
	
	int RestoredPlayers;
	int JustACounter;
	
	
	
	
	RestoredPlayers=1;
	
	if(sDebugInput == null)
	{ // save crash data
		sDebugStateSave = (scenario==null)?(null):(scenario.ScenarioToText());
		
		sbDebugUserInputLog.setLength(0);
		
		sEveryKeyPressSinceStart = new String("==");
		
		sbDebugUserInputLog.append("S"+Integer.toString(p2PlayersCommandLine));
		sbDebugUserInputLog.append("I"+Integer.toString(Keys[0])+","+
			Integer.toString(Keys[1])+","+
			Integer.toString(Keys[2])+","+
			Integer.toString(Keys[3])+","+
			Integer.toString(Keys[4])
				);
	}
	else
	{
		// If we are running from crash data, restore game
		int SavedCommandLine;
		int TempInt;
		int BitCount;
		
        // Restore input is scenario text, '=', the action log, '=', then the encoded data.
        JustACounter = sDebugInput.indexOf("=");
		JustACounter = sDebugInput.indexOf("=",JustACounter+1);
		
		// Input starting with "==", the initial value of sEveryKeyPressSinceStart, carries no
		// scenario text, so the TheAssassins scenario is loaded instead.
		if(JustACounter == 1)
			scenario = Scenario.LoadScenario(this,"TheAssassins");
		else
			scenario = LaserSquadScenarioFile.GetScenarioFromString(sDebugInput.substring(0,JustACounter),this);
		
            sDebugInput = sDebugInput.substring(JustACounter+1);
            
            
            JustACounter=sDebugInput.indexOf("=");
            
			sbDebugUserInputLog = new StringBuffer(sDebugInput.substring(0,JustACounter));
			
            
            // decode the rest: six bits per character, written out as bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String RandomSet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-";
			for (JustACounter++,TempInt=0,BitCount=0; JustACounter < sDebugInput.length();JustACounter++)
			{
				if((SavedCommandLine=RandomSet.indexOf(sDebugInput.charAt(JustACounter))) == -1) continue;	// junk?
				// Six-bit values are packed least significant first. For example, "BA" adds 1 and
				// then 0, so after 12 bits the byte 1 is written and 4 bits carry over. Leftover
				// bits fewer than 8 at the end are dropped.
				TempInt += (SavedCommandLine<<BitCount);
				BitCount+=6;
				if(BitCount>=8)
				{
					baos.write(TempInt&0xff);
					TempInt >>= 8;
					BitCount -= 8;
				}
			}
			sDebugInput = new String(baos.toByteArray());
			
            
            
			if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'S'))
			{
				p2PlayersCommandLine = ExtractActionsLogInt();
				CheckForAsynchronusDebugUserInput();
			}
			else
			{
				// Without a leading S entry, setup is skipped and play resumes from the restored
				// scenario.
				RestoredPlayers=0;
			}
			
			if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'I'))
			{
				for(JustACounter=0; JustACounter<5; JustACounter++)
				{
					Keys[JustACounter] = ExtractActionsLogInt();
				}
				
				CheckForAsynchronusDebugUserInput();
			}
			
			// print the saved data
			System.out.println("Crash data:\n"+sDebugInput+"\nActions buffer:\n"+
				sbDebugUserInputLog.toString()+
				"\nNow re-running scenario...\n");
		}
		
		// Zero runs the full interactive setup. Any other value selects steps by bit: 2 controls,
		// 4 players and level, 8 setup effects, 16 equipment. Deployment for turn 0 always runs.
		if(RestoredPlayers > 0)
		{
			// run short-cut code for loading a scenario
			if(p2PlayersCommandLine == 0)
			{
				if(SelectScenarios())
				{
					SelectControlOptions();
					SelectNumberOfPlayersAndLevel();
					if(scenario.SetupEffects != null) // General setup stuff
						CauseAndEffectProcessor(null,scenario.SetupEffects,-1,null,null,0);
					scenario.SetupEffects = null;
					EquipTeamsAndDeploy();
					AutoDeployTeams(0);
				}
				
			}
			else
			{
				// speed loading
				if((p2PlayersCommandLine & 2) == 2) SelectControlOptions();
				if((p2PlayersCommandLine & 4) == 4) SelectNumberOfPlayersAndLevel();
				if((p2PlayersCommandLine & 8) == 8)
				{
					if(scenario.SetupEffects != null)
						CauseAndEffectProcessor(null,scenario.SetupEffects,-1,null,null,0);
				}
				// SetupEffects is cleared whether or not it ran, so it cannot fire again.
				scenario.SetupEffects = null;
				if((p2PlayersCommandLine & 16) == 16) EquipTeamsAndDeploy();
				AutoDeployTeams(0);
			}
		}
		
		
		
		// This loop has no exit. The game ends only through the LSException thrown by EndGame.
		while (true)
		{
			if(sDebugInput == null)
			{
				// Each round a fresh snapshot is taken and the previous round's log moves into
				// sEveryKeyPressSinceStart. The log then holds only input since this snapshot,
				// headed by the key bindings.
				sDebugStateSave = scenario.ScenarioToText();
				sEveryKeyPressSinceStart = sEveryKeyPressSinceStart.concat(sbDebugUserInputLog.toString());
				
				
				sbDebugUserInputLog.setLength(0);
				
				
				sbDebugUserInputLog.append("I"+Integer.toString(Keys[0])+","+
					Integer.toString(Keys[1])+","+
					Integer.toString(Keys[2])+","+
					Integer.toString(Keys[3])+","+
					Integer.toString(Keys[4])
						);
			}
			else
				scenario.ScenarioToText();
			
			
			if(sDebugInput != null)	// if running from crash data (or replaying a file)
			{
				if((sbDebugUserInputLog.length() > 0) && (sbDebugUserInputLog.charAt(0) == 'I'))
				{
					for(JustACounter=0; JustACounter<5; JustACounter++)
					{
						Keys[JustACounter] = ExtractActionsLogInt();
					}	   
					CheckForAsynchronusDebugUserInput();
				}	   
			}
			
			Options();
			
			// The turn counter advances before deployment so AutoDeployTeams gets the new turn.
			// Teams then move in index order.
			scenario.CurrentTurn++;
			AutoDeployTeams(scenario.CurrentTurn);
			
			for (RestoredPlayers=0; RestoredPlayers < scenario.Teams.length; RestoredPlayers++)
			{
				DoTeamTurn(RestoredPlayers);
			}
			
			
			
			
			CheckForEndgame();
		}
	}
	
	
	private void EndGame() throws LSException
	{
		int Count;
		int VPLeft;
		String VictoryTeams;
		
		VictoryTeams = "";
		
		for(Count=VPLeft=0; Count < scenario.Teams.length; Count++)
		{
			if(scenario.Teams[Count].VictoryPoints > 99) VPLeft++;
		}
		
		cls();
		
		if(VPLeft == 0)
		{
			printText("/Q060E/P0709GAME IS DRAWN");
		}
		else
		{
			for(Count=0; Count < scenario.Teams.length; Count++)
			{
				if(scenario.Teams[Count].VictoryPoints > 99)
				{
					VPLeft--;
					// ", and " goes before the last name. For example, winners A, B, C read "A, B,
					// and C", and two winners read "A, and B".
					if(!VictoryTeams.equals("")) VictoryTeams = VictoryTeams + ((VPLeft==0)?(", and "):(", "));
					VictoryTeams = VictoryTeams + scenario.Teams[Count].name;
				}
			}
			
			printText("/U/Q060E/P0705VICTORY TO/Q0D0D>/Q0F0F/P0905"+VictoryTeams);
		}
		printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P000ALASER  SQUAD/P030BGAME  OVER");
		printText("/U/Q0C0C/P0D05VICTORY POINTS/Q0D0D>/Q0C0C/P1009/Q0D0D>/Q0C0C/P1209/Q0D0D>/Q0C0C/T/Q0B0B/P1705PRESS FIRE TO CONTINUE/U/Q0E0E");
		
		for(Count=0; Count < scenario.Teams.length; Count++)
		{
			PrintX = 5;
			// Each team takes two text rows.
			PrintY = 16+Count+Count;
			printInt(scenario.Teams[Count].VictoryPoints);
			PrintX = 10;
			PrintY = 16+Count+Count;
			printText(scenario.Teams[Count].name);
		}
		
		// Waits for action 4, the fire key (space by default).
		repaint();
		while(GetKey() != KEYSELECT) ;
		SoundObjects[0].PlayWait();
		
		if(scenario.EndOfGameEffects != null)
		{
			int ReloadNo = CauseAndEffectProcessor(null,scenario.EndOfGameEffects,0,null,null,0);
			// The reload number is written in hex, e.g. 42 gives "AUTO LOAD GAME2A". Values above
			// 255 add more digits.
			if(ReloadNo != 0)
				throw new LSException("AUTO LOAD GAME"+Integer.toHexString(ReloadNo>>4).toUpperCase()+Integer.toHexString(ReloadNo&15).toUpperCase());
		}
		
		// This method never returns normally.
		throw new LSException("END OF GAME");
	}
	
	private void CheckForEndgame() throws LSException
	{
		int Count;
		int VPLeft;
		
		
		
		// test wipeout VPs
		for(Count=0; Count<scenario.Teams.length; Count++)
		{
			if(scenario.GetNumberOfUnitsOnTeam(Count) == 0)
			{
				if(scenario.Teams[Count].VPWipeOut > 0)
				{
					for(VPLeft=0; VPLeft<scenario.Teams.length; VPLeft++)
					{
						// A wiped-out team's wipe-out points go to every other team. Zeroing them
						// stops the award being paid again next round.
						if(Count != VPLeft) scenario.Teams[VPLeft].VictoryPoints += scenario.Teams[Count].VPWipeOut;
					}
					scenario.Teams[Count].VPWipeOut=0;
				}
			}
		}
		
		
		
		
		
		for(Count=VPLeft=0; Count < scenario.Teams.length; Count++)
		{
			if(scenario.Teams[Count].VictoryPoints > 99) VPLeft++;
		}
		
		
		
		// The game ends when any team holds at least 100 victory points or the turn limit is
		// reached.
		if(VPLeft != 0 || scenario.MaxTurns <=scenario.CurrentTurn)
			EndGame();
	}
	
	private void PaintMap(Point TopLeft)
	{
		int MapX;
		int MapY;
		int Contents;
		int PaintY;
		int[] TempIntArray;
		
		Vector animations = new Vector();
		
		NeedsToPrintHiddenMovement = true;
		
		OneThingAtATime(2,null);
		
		for(MapY=0; MapY<11; MapY++)
		{
			// Shows an 11x11 window. Tiles are indexed x + y*MapWidth and drawn at screen cells
			// 1+2x, 1+2y.
			for(MapX=0,PaintY=TopLeft.x+((TopLeft.y+MapY)*scenario.MapWidth); MapX<11; MapX++,PaintY++)
			{
				Contents = scenario.GetMapContents(PaintY);
				printPic(Contents,1+MapX+MapX,MapY+1+MapY);
				// check if we have an animated character
				if(!scenario.IsTerrain(Contents)) continue;
				if(scenario.Terrains[Contents].AnimationDetails == null) continue;
				
				// The animation record is 4, AnimationDetails[1], screen column, screen row, then
				// the full details. AnimationDetails needs at least two entries.
				TempIntArray = new int[scenario.Terrains[Contents].AnimationDetails.length+4];
				TempIntArray[0]=4;
				TempIntArray[1]=scenario.Terrains[Contents].AnimationDetails[1];
				TempIntArray[2]=MapX+MapX+1;
				TempIntArray[3]=MapY+MapY+1;
				System.arraycopy(scenario.Terrains[Contents].AnimationDetails,0,TempIntArray,4,scenario.Terrains[Contents].AnimationDetails.length);
				animations.addElement(TempIntArray);
			}
		}
		
		if(!animations.isEmpty()) OneThingAtATime(1,animations);
	}
	
	private void PaintMapCombat(Point TopLeft)
	{
		int MapX;
		int MapY;
		int Contents;
		int PaintY;
		int[] TempIntArray;
		
		Vector animations = new Vector();
		
		NeedsToPrintHiddenMovement = true;
		
		for(MapY=0; MapY<11; MapY++)
		{
			for(MapX=0,PaintY=TopLeft.x+((TopLeft.y+MapY)*scenario.MapWidth); MapX<11; MapX++,PaintY++)
			{
				Contents = scenario.GetMapContents(PaintY);
				// Same layout as PaintMap, but pictures are offset by BaseTargetPic.
				printPic(Contents+scenario.BaseTargetPic,1+MapX+MapX,MapY+1+MapY);
				// check if we have an animated character
				if(!scenario.IsTerrain(Contents)) continue;
				if(scenario.Terrains[Contents].AnimationDetails == null) continue;
				
				TempIntArray = new int[scenario.Terrains[Contents].AnimationDetails.length+4];
				TempIntArray[0]=4;
				TempIntArray[1]=scenario.Terrains[Contents].AnimationDetails[1];
				TempIntArray[2]=MapX+MapX+1;
				TempIntArray[3]=MapY+MapY+1;
				System.arraycopy(scenario.Terrains[Contents].AnimationDetails,0,TempIntArray,4,scenario.Terrains[Contents].AnimationDetails.length);
				animations.addElement(TempIntArray);
			}
		}

		if(!animations.isEmpty()) OneThingAtATime(1,animations);
	}
	
	/**
	 * Options[0] is the entry count. Each Options[1+i] holds the return value in its low byte and
	 * a colourData index in bits 8-11.
	 */
	private void HighlightMenuOption(int Line, int Options[])
	{
		int Colour;
		
		Colour = Options[1+Line];
		Colour = Colour>>8;
		LSGraph.setColor(new Color(colourData[Colour&0xf]));
		// XOR drawing means a second call on the same line removes the highlight, which is how the
		// old line is cleared.
		LSGraph.setXORMode(Color.black);
		LSGraph.fillRect(PrintXR<<4,(Line+PrintYR)<<5,8<<4,32);
		LSGraph.setPaintMode();
	}
	
	private int RunMenu(int Options[])
	{
		int MenuPos;
		int Count,MapX;
		
		MenuPos=0;
		HighlightMenuOption(0,Options);
		repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
		
		while((MapX = GetKey()) != KEYSELECT)
		{
			if((MapX != KEYDOWN)&&(MapX != KEYUP)) continue;
			HighlightMenuOption(MenuPos,Options);
			
			if(MapX == KEYDOWN) MenuPos++; else MenuPos--;		// Down else up
			// Selection wraps at both ends.
			if(MenuPos == -1) MenuPos=MenuPos+Options[0];
			if(MenuPos == Options[0]) MenuPos=0;
			HighlightMenuOption(MenuPos,Options);
			
			
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
		}
		
		
		MapX = (int)(SoundObjects[5].GetSoundLength()/2L);
		SoundObjects[5].Loop();
		// Eight XOR toggles leave the chosen line highlighted as before. Each pause is half the
		// sound length.
		for (Count=0; Count<4; Count++)
		{
			HighlightMenuOption(MenuPos,Options);
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
			Wait(MapX);
			HighlightMenuOption(MenuPos,Options);
			repaint(PrintXR<<4,PrintYR<<5,8<<4,Options[0]<<5);
			Wait(MapX);
		}
		SoundObjects[5].Stop();
		
		return Options[1+MenuPos]&0xff;
	}
	
	
	private void PrintStat(int Max, int StartVal)
	{
		PrintX = 13;
		printInt(StartVal);
		// Both values are halved until Max is under 127, so the 2-pixel-per-point outline stays
		// under 254 pixels. For example, Max 300 becomes 75 and a 150-pixel outline.
		while(Max >= 127)
		{
			Max = Max>>1;
			StartVal=StartVal>>1;
		}
		
		LSGraph.setColor(Color.yellow);
		LSGraph.drawRect(8<<5,(PrintY<<4)+4,Max<<1,24);
		
		PrintY += 2;
	}
	
	private void StatBox(int Max, int LimitTo, int StartVal)
	{
		while(Max >= 127)
		{
			Max = Max>>1;
			LimitTo = LimitTo>>1;
		}
		
		LSGraph.setColor(Color.yellow);
		// LimitTo is scaled but the frame count is not, so the bar grows one unit per frame up to
		// the scaled value. 127 frames cover any scaled limit.
		LSGraph.fillRect(8<<5,(PrintY<<4)+4,MIN(LimitTo,StartVal)<<1,24);
		
		PrintY += 2;
	}
	
	private void PrintUnitInfo(Unit CurrentUnit)
	{
		int OldFacing;
		
		cls();
		
		 printText("/Q0C0C/P0000UNIT/P000BARMOUR/P001BREAR/P030BRIGHT/P031BLEFT/P061BFRONT/T/P060BWT:/U/P0800WEAPON SKILL//CLOSE COMBAT/P0C05AGILITY/P0E04STRENGTH/P1000CONSTITUTION// ACTION PT.S/P1406MORALE/P1605STAMINA/Q0D0D/P0004>/P001A</P061A</P080C>//>//>//>//>//>//>//>/T/P0214/Q0A0A/70/71/5C/5D///72  /5F///78  /75///7A/7B/76/77/U");
		
		
		 OldFacing = CurrentUnit.headding;
		 // Heading 4 is used only to draw the portrait; the real facing and picture are restored
		 // afterwards.
		 CurrentUnit.headding = 4;
		 CurrentUnit.CalculateUnitPicture();
		 printPic(CurrentUnit.picture,21,3);
		 CurrentUnit.headding = OldFacing;
		 CurrentUnit.CalculateUnitPicture();
		
		 setColour(14,6);
		 printText("/P0200"+CurrentUnit.name+
			"/P0615"+Integer.toString(CurrentUnit.armour[0])+"/P0311"+Integer.toString(CurrentUnit.armour[1])+
			"/P0015"+Integer.toString(CurrentUnit.armour[2])+"/P0318"+Integer.toString(CurrentUnit.armour[3])+
			"/T/P060E"+Integer.toString(CurrentUnit.armourWeight)+"/U/Q0E0E");
		
		
		PrintY = 8;
		
		PrintStat(CurrentUnit.weaponSkill,CurrentUnit.weaponSkill);
		PrintStat(CurrentUnit.closeCombatDamage,CurrentUnit.closeCombatDamage);
		PrintStat(CurrentUnit.agility,CurrentUnit.agility);
		PrintStat(CurrentUnit.strength,CurrentUnit.strength);
		PrintStat(CurrentUnit.maxConstitution,CurrentUnit.currentConstitution);
		PrintStat(CurrentUnit.maxActionPoints,CurrentUnit.currentActionPoints);
		PrintStat(CurrentUnit.maxMorrale,CurrentUnit.currentMorrale);
		PrintStat(CurrentUnit.maxStamina,CurrentUnit.currentStamina);
		repaint();
		
		for(OldFacing=0; OldFacing<127; OldFacing++)
		{
			PrintY = 8;
			
			StatBox(CurrentUnit.weaponSkill,CurrentUnit.weaponSkill,OldFacing);
			StatBox(CurrentUnit.closeCombatDamage,CurrentUnit.closeCombatDamage,OldFacing);
			StatBox(CurrentUnit.agility,CurrentUnit.agility,OldFacing);
			StatBox(CurrentUnit.strength,CurrentUnit.strength,OldFacing);
			StatBox(CurrentUnit.maxConstitution,CurrentUnit.currentConstitution,OldFacing);
			StatBox(CurrentUnit.maxActionPoints,CurrentUnit.currentActionPoints,OldFacing);
			StatBox(CurrentUnit.maxMorrale,CurrentUnit.currentMorrale,OldFacing);
			StatBox(CurrentUnit.maxStamina,CurrentUnit.currentStamina,OldFacing);
			repaint();
			Wait(5);
		}
		
		
		while(GetKey() != KEYSELECT);
		SoundObjects[0].PlayWait();
	}

    
		 private void DropItem(Unit unit, boolean offerToHide) throws LSException
		 { int HideMenu[] = new int[3];
		     HideMenu[2] = 0xc0c01;
		     HideMenu[1] = 0xe0e00;
		     HideMenu[0] = 2;
		     // Dropping costs a tenth of the burden-adjusted action points, rounded: 25 gives 3.
		     if(unit.canDrop())
		     {int cost = DIV(unit.burdonAdjustedActionPoints, 10);
		         if(cost <= unit.currentActionPoints)
		         {if(scenario.DropEffects != null)
		          {if(CauseAndEffectProcessor(unit, scenario.DropEffects, unit.team, unit.itemHeld, unit.MapPos, 0) != 0)
		           {return;
		           }
		          }
		            unit.itemHeld.owner=-1;
		            Terrain Terrain = GetTerrain(unit.MapPos);
		            unit.itemHeld.MapPos.setLocation(unit.MapPos);
		            unit.itemHeld.terrainUnder = Terrain.picture;
		            unit.currentActionPoints  -= cost;
		            unit.weightCarried        -= unit.itemHeld.GetWeight();
		            unit.sizeCarried          -= unit.itemHeld.GetSize();
		             if(offerToHide && Terrain.CanHide() && unit.itemHeld.GetSize() <= Terrain.maxHideSize)
		             {printText("/K/T/P001A/Q0C0C/60/61/64/65///62/63/66/67/P0218/Q0D0DSELECT//OPTION/U/P021E/Q0F0F>/P0418/Q0E0ENO///Q0C0CYES/////Q0A03DO YOU//WANT TO//HIDE//THIS//OBJECT?");
		                 repaint();
		                 // The item is detached before the menu runs. A result of 1 returns at
		                 // once, without recomputing the unit picture or what lies underneath it.
		                 unit.itemHeld = null;
		                 printText("/P0218");
		              if(RunMenu(HideMenu) == 1)
		               {return;
		               }
		             }
		            unit.itemHeld = null;
		            unit.CalculateUnitPicture();
		            unit.UnderneathUnit = scenario.GetLargestItem(unit.MapPos).GetPicture();
		          }
		        }
		    }
		 private Terrain GetTerrain(Point point)
		    {
		        return GetTerrain(point.x, point.y);
		   }
		 private Terrain GetTerrain(DynamicLine dynamicline)
		    {
		        return GetTerrain(dynamicline.X, dynamicline.Y);
		   }
		 private Terrain GetTerrain(int x, int y)
		    {int contents = scenario.GetMapContents(x, y);
		        // skip over any stacked units to what lies beneath them
		        do
		        {if(!scenario.IsUnit(contents)) break;
		         contents = scenario.Units[contents - scenario.BaseUnitPic].UnderneathUnit;
		       } while(true);
		        if(scenario.IsItem(contents))
		        {Vector vector = scenario.GetItemsAtPos(new Point(x, y));
		         // An item picture with no item recorded at that cell is inconsistent. It is
		         // reported and terrain 0 is used.
		         if(vector.size() == 0)
		         {StringBuffer sbError = new StringBuffer(sEveryKeyPressSinceStart + sbDebugUserInputLog);
		           sbError.append("=");
		             byte report[] = (System.getProperty("java.version") + " on " + System.getProperty("os.name") + "\n" + "Error getting Terrain at " + x + "," + y).getBytes();
		             // encode the report 6 bits per character and send it to the bug report server
		             int bits = 0;
		             int bitCount = 0;
		             // Bits are packed low first, 6 per character, and leftover bits go out as one
		             // last character. 1 byte makes 2 characters and 3 bytes make 4.
		             for(int index = 0; index < report.length; index++)
		             {bits += (report[index] & 0xff) << bitCount;
		                 for(bitCount += 8; bitCount >= 6; bitCount -= 6)
		                 {sbError.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-".charAt(bits & 0x3f));
		                     bits >>= 6;
		                 }
		             }
		             if(bitCount > 0)
		             {sbError.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-".charAt(bits & 0x3f));
		             }
		             // A line break every 80 characters. The stride is 82 because each inserted
		             // "\r\n" adds 2.
		             for(int position = 80; position < sbError.length(); position += 82)
		             {sbError.insert(position, "\r\n");
		             }
		            if(bReportBugs) try
		             {URL          url  = new URL("http://bugreports.example/ReportBug.php?Game=LS");
		                 URLConnection urlc = url.openConnection();
		                 // A header value cannot carry line breaks, so CR and LF are sent as '('
		                 // and ')'.
		                 urlc.setRequestProperty("INFO", sbError.toString().replace('\r', '(').replace('\n', ')'));
		                 urlc.setDoOutput(false);
		                 BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
		                 bufferedreader.readLine();
		                 bufferedreader.close();
		             } catch(IOException ioexception)
		             {System.out.println(ioexception);
		               
		             }
		             contents = 0;
		          }
		         else
		         {Item item = (Item)vector.elementAt(0);
		             contents = item.terrainUnder;
		           
		         }
		         
		       }
		        return scenario.Terrains[contents];
		    }
		 private int GetDirection(Unit unit, Point point)
		    { return GetDirection(unit.MapPos.x, unit.MapPos.y, unit.headding, point.x, point.y);
		    }
		      private int GetDirection(Point from, int heading, Point to)
		    { return GetDirection(from.x, from.y, heading, to.x, to.y);
		    }
		      /**
		       * Quadrant of target (targetX,targetY) as seen from (x,y) facing heading: 0 ahead, 1
		       * right, 2 behind, 3 left, counted with up as 0 as in DeltaX/DeltaY. Headings above 3
		       * use the split of heading & 3 with the result flipped by xor 2.
		       */
		      private int GetDirection(int x, int y, int heading, int targetX, int targetY)
		    { int quadrant = 0;
		        int dx = x > targetX ? x - targetX : targetX - x;
		        int dy = y > targetY ? y - targetY : targetY - y;
		        switch(heading & 0x0003)
		        { case 0:
		         quadrant = dx <= dy ? (y > targetY ? 0 : 2) : (x > targetX ? 3 : 1);
		         break;
		       case 1:
		         quadrant = targetY > y || x > targetX ? (y > targetY ? 3 : targetX > x ? 1 : 2) : 0;
		         break;
		       case 2:
		         quadrant = dy <= dx ? (x > targetX ? 2 : 0) : (y > targetY ? 3 : 1);
		         break;
		       default:
		         quadrant = y > targetY || x > targetX ? (targetY > y ? 1 : targetX > x ? 3 : 2) : 0;
		         break;
		       }
		        return heading > 3 ? quadrant ^ 2 : quadrant;
		    }
		         /**
		          * Enemies the unit can shoot. Sight must be clear along the line in both
		          * directions, since the two lines may cross different cells. The target must also
		          * be ahead, and no unit may stand on the forward line.
		          */
		         private Vector GetShootableUnits(Unit unit)
		    {
		        Unit         target   = null; 
		        Vector       shootable  = new Vector(5, 1);
		        nextUnit:
			        while((target = FindNextUnit(target)) != null) 
		       {
		        	if(target.team != unit.team && !target.IsDead() && shootable.indexOf(target) == -1)
		         {
		        		DynamicLine toTarget = new DynamicLine(unit.MapPos.x, unit.MapPos.y, target.MapPos.x, target.MapPos.y);
		             do
		             {if(toTarget.AdvanceDynamicLine()) break;
		                 if(!GetTerrain(toTarget).CanSeeThrough()) continue nextUnit;
		               } while(true);
		             DynamicLine fromTarget = new DynamicLine(target.MapPos.x, target.MapPos.y, unit.MapPos.x, unit.MapPos.y);
		             do
		             {if(fromTarget.AdvanceDynamicLine()) break;
		                 if(!GetTerrain(fromTarget).CanSeeThrough()) continue nextUnit;
		               } while(true);
		             if(GetDirection(unit, target.MapPos) != 0) continue;
		             DynamicLine line = new DynamicLine(unit.MapPos.x, unit.MapPos.y, target.MapPos.x, target.MapPos.y);
		             do
		             {if(line.AdvanceDynamicLine()) break;
		                 if(IsUnitAt(line.X, line.Y)) continue nextUnit;
		               } while(true);
		             // Being seen resets how long this team remembers the target.
		             target.RoundsUntilForgotten[unit.team] = scenario.Teams[unit.team].MemoryLength;
		             shootable.addElement(target);
		           
		         }
		        }
		        return shootable;
		    }
		           /**
		            * Same as GetShootableUnits, except units in between do not block.
		            */
		           private Vector GetVisibleUnits(Unit unit)
		    {
		        Unit   target   = null; 
		        Vector visible  = new Vector();
		        do
		       {
		        	target=FindNextUnit(target);
		        	if(target != null) 
			        {
			         if(target.team != unit.team && !target.IsDead() && visible.indexOf(target) == -1 && IsLineOfSight(unit.MapPos, target.MapPos) && GetDirection(unit, target.MapPos) == 0)
			         {target.RoundsUntilForgotten[unit.team] = scenario.Teams[unit.team].MemoryLength;
			             visible.addElement(target);
			           
			         }
			        }
			         else break;
		               }while(true);
		        return visible;
		    }
		         private boolean IsLineOfSight(Point from, Point to)
		     {DynamicLine line = new DynamicLine(from.x, from.y, to.x, to.y);
		         do
		         {if(line.AdvanceDynamicLine()) break;
		             if(!GetTerrain(line).CanSeeThrough()) return false;
		           } while(true);
		         DynamicLine backLine = new DynamicLine(to.x, to.y, from.x, from.y);
		         do
		         {if(backLine.AdvanceDynamicLine()) break;
		             if(!GetTerrain(backLine).CanSeeThrough()) return false;
		           } while(true);
		        return true;
		    }
		      private boolean CanMoveTo(Unit unit, Point point)
		    {DynamicLine dynamicline = new DynamicLine(unit.MapPos.x, unit.MapPos.y, point.x, point.y);
		         do
		         {if(dynamicline.AdvanceDynamicLine()) break;
		             if(!GetTerrain(dynamicline).CanComputerMoveThrough()) return false;
		           } while(true);
		        return true;
		    }
		         /**
		          * Brings in units scheduled for round i at a random cell in their start box,
		          * startX..startX+startDX-1 by startY..startY+startDY-1. The retry loop never ends
		          * if no cell in the box is free and allowed.
		          */
		         private void AutoDeployTeams(int round)
		    { for(int j = 0; j < scenario.Units.length; j++)
		         {if(scenario.Units[j] == null || scenario.Units[j].IsInPlay()) continue;
		          Unit unit = scenario.Units[j];
		           if(unit.startRound != round) continue;
		       int          y = 0;
		       int          x = 0;
		       do
		       {y = unit.startY + RND(unit.startDY - 1);
		           x = unit.startX + RND(unit.startDX - 1);
		         } while(!GetTerrain(x, y).Allows(unit) || IsUnitAt(x, y));
		       // -1 keeps the unit from being deployed again.
		       unit.startRound = -1;
		       unit.MoveUnit(x, y);
		       unit.CalculateUnitPicture();
		       unit.SetIsInPlay(true);
		        }
		    }
		 private void removeAllUnits()
		    {int cell = 0;
		        for(int j = 0; j < scenario.MapHeight; j++)
		        { for(int k = 0; k < scenario.MapWidth; k++)
		            {if(scenario.IsUnit(scenario.GetMapContents(cell)))
		                {scenario.SetMapContents(cell, scenario.Units[scenario.GetMapContents(cell) - scenario.BaseUnitPic].UnderneathUnit);
		                }
		                cell++;
		              
		            }
		         
		         
		       }
		        
		    }
		 private void removeOneUnit(Unit unit)
		    {scenario.SetMapContents(unit.MapPos, unit.UnderneathUnit);
		    }
		 private void addAllUnits()
		    { for (int i = 0; i< scenario.Units.length; i++)
		            if (scenario.Units[i] != null)
		                addOneUnit(scenario.Units[i]);
		    }
		 private void addTeamUnits(int team)
		    { for (int j = 0; j<scenario.Units.length; j++)
		            if (scenario.Units[j] != null && scenario.Units[j].team == team)
		                addOneUnit(scenario.Units[j]);
		    }
		 /**
		  * Draws every enemy seen by any living, in-play unit of the team. An enemy seen twice is
		  * simply drawn again.
		  */
		 private void addVisibleUnits(int team)
		    { for(int j = 0; j < scenario.Units.length; j++)
		         {if(scenario.Units[j] == null || scenario.Units[j].IsDead() || !scenario.Units[j].IsInPlay() || scenario.Units[j].team != team)
		          {continue;
		          }
		          Enumeration enumeration = GetVisibleUnits(scenario.Units[j]).elements();
		           do
		           {if(!enumeration.hasMoreElements()) break;
		             addOneUnit((Unit)enumeration.nextElement());
		           } while(true);
		        }
		    }
		 private void addOneUnit(Unit unit)
		    {
		        if(!unit.IsDead() && unit.IsInPlay())
		        {scenario.SetMapContents(unit.MapPos, unit.picture);
		       }
		    }
		      private boolean IsUnitAt(int x, int y)
		    {
		        for(int k = 0; k < scenario.Units.length; k++)
		            if(scenario.Units[k] != null && scenario.Units[k].MapPos.x == x && scenario.Units[k].MapPos.y == y && !scenario.Units[k].IsDead() && scenario.Units[k].IsInPlay())
		                return true;
		        return false;
		    }
		         private Unit FindFirstUnit()
		    {
		        return FindNextUnit(-2, -2, null, -2);
		    }
		      private Unit FindFirstUnit(int team)
		    {
		        return FindNextUnit(-2, -2, null, team);
		    }
		      private Unit FindFirstUnit(int x, int y)
		    {
		        return FindNextUnit(x, y, null, -2);
		    }
		         private Unit FindNextUnit(Unit lastUnit)
		    {
		        return FindNextUnit(-2, -2, lastUnit, -2);
		    }
		      /**
		       * -2 for x, y or team means any. Units are walked in array order, and the first
		       * match after lastUnit, compared by number, is returned. If lastUnit is not itself a
		       * candidate, the result is null.
		       */
		      private Unit FindNextUnit(int x, int y, Unit lastUnit, int team)
		    { boolean foundLastUnit = lastUnit == null;
		        for(int k = 0; k < scenario.Units.length; k++)
		        { Unit unit = scenario.Units[k];
		       if(unit == null || !unit.IsInPlay() || unit.IsDead() || x != -2 && unit.MapPos.x != x || y != -2 && unit.MapPos.y != y)
		           continue;
		         if(lastUnit != null && unit.number == lastUnit.number)
		         {foundLastUnit = true;
		         }
		          else
		         if((team == -2 || unit.team == team) && foundLastUnit)
		         {return unit;
		        	
		         }
		        }
		        return null;
		   
		    }
		    /**
		     * Shows 11 cells per axis, ideally with the point 5 cells in. At a map edge the window
		     * is clamped and MapView moves instead. Width 20, x 18 gives MapTL.x 9 and MapView.x
		     * 9.
		     */
		    private void CenterMap(Point point)
		    {
		        MapTL.x = point.x - 5;
		        MapTL.y = point.y - 5;
		        MapView.setLocation(5, 5);
		        if(MapTL.x < 0)
		        {MapView.x = point.x;
		            MapTL.x = 0;
		          
		        }
		        if(MapTL.x + 12 > scenario.MapWidth)
		        {MapTL.x = scenario.MapWidth - 11;
		            MapView.x = point.x - MapTL.x;
		          
		        }
		        if(MapTL.y < 0)
		        {MapView.y = point.y;
		            MapTL.y = 0;
		          
		        }
		        if(MapTL.y + 12 > scenario.MapHeight)
		        {MapTL.y = scenario.MapHeight - 11;
		            MapView.y = point.y - MapTL.y;
		          
		        }
		    }
		    private int MIN(int a, int b)
		    { return Math.min(a, b);
		    }
		    private int MAX(int a, int b)
		    { return Math.max(a, b);
		    }
	private int RND(int max)
	    {int value;
	        if(sDebugInput==null)
	        {value = max != 0 ? (int)((max + 1) * Math.random()) : 0;
	         
	            // Each draw is logged as "F<n>" so a replay can feed back the same values.
	            sbDebugUserInputLog.append("F" + value);
	           
	        } 
	        else
	        {CheckNextActionsLogEntry('F', "Expecting RND.");
	         value = ExtractActionsLogInt();
	            CheckForAsynchronusDebugUserInput();
	          
	        }
	        return value;
	    }
	      private int ABS(int a)
	    { return Math.abs(a);
	    }
	      /**
	       * Rounds to nearest with halves up for positive values: 25/10 gives 3 and 24/10 gives 2.
	       * A divisor of 0 throws.
	       */
	      private int DIV(int dividend, int divisor)
	    {
	        return (dividend + (divisor >> 1)) / divisor;
	    }
	    private int GetDistance(Point from, Point to)
	     { return GetDistance(from.x, from.y, to.x, to.y);
	    }
	     /**
	      * A straight step costs 2 and a diagonal step 3: dx 3, dy 1 gives 7.
	      */
	     private int GetDistance(int x1, int y1, int x2, int y2)
	    {
	        int dx = ABS(x1 - x2);
	        int dy = ABS(y1 - y2);
	        return 2 * MAX(dx, dy) + MIN(dx, dy);
	    }
	     /**
	      * Direction indices sorted by distance from each neighbour to target. Off-map neighbours
	      * keep -1 and MAX_VALUE, so they sort last.
	      */
	     private int[] OrderNeighboursByDistanceTo(Point from, Point target)
	    {
	        Point neighbour = new Point();
	        int directions[] = new int[8];
	        int distances[] = new int[8];
	         for(int i = 0; i < 8; i++)
	         {directions[i] = -1;
	            distances[i] = Integer.MAX_VALUE;
	            neighbour.setLocation(from.x + DeltaX[i], from.y + DeltaY[i]);
	             if(scenario.IsOnMap(neighbour))
	             {directions[i] = i;
	                distances[i] = GetDistance(neighbour, target);
	               
	             }
	         }
	         for(int j = 0; j < 7; j++)
	    { 	for(int k = j + 1; k < 8; k++)
	            if(distances[j] > distances[k])
	            {int swap = distances[j];
	                distances[j] = distances[k];
	                distances[k] = swap;
	                swap = directions[j];
	                directions[j] = directions[k];
	                directions[k] = swap;
	              
	             }
	         
	         
	       }
	        
	        return directions;
	       
	    }
	       
	    /**
	     * Returns (cost, code). A negative code means refused: -2 off map, -5 friendly sizes over
	     * 20, -4/-7 standing on a unit, -3/-6 needs a forward step, -8/-9/-1 too few action
	     * points. Code 1 is an attack on the unit there, 2 an attack on the terrain, and 0 a plain
	     * move.
	     */
	    private Point ConsiderMove(Unit unit, Point point, boolean forward)
	    { int Steps          =0;
	    
	        if(!scenario.IsOnMap(point))
	        { return new Point(0, -2);
	       }
	        // On a backward step, units at the target are drawn first, so unseen occupants are still
	        // detected below.
	        if(!forward)
	        { for(Unit occupant = FindFirstUnit(point.x, point.y); occupant != null; occupant = FindNextUnit(point.x, point.y, occupant, -2))
	        	{addOneUnit(occupant);
	        	}
	        	
	       }
	        int i = scenario.GetMapContents(point);
	        if(scenario.IsUnit(i))
	        { Unit other = scenario.Units[i - scenario.BaseUnitPic];
	        	if(other.team == unit.team)
	        	{if(unit.size + other.size > 20)
	        	 {return new Point(0, -5);
	        	 }
	         i = other.UnderneathUnit;
	         }
	         else
	         {if(scenario.IsUnit(unit.UnderneathUnit))
	          {return new Point(0, -4);
	          }
	          if(!forward)
	          {return new Point(0, -3);
	          }
	                if(unit.itemHeld != null && unit.itemHeld.CanHandToHand())
	                {i = DIV(unit.burdonAdjustedActionPoints, unit.itemHeld.GetAPHandToHandDivisor());
	                }
	                 else
	                {i = DIV(unit.burdonAdjustedActionPoints, 5);
	                	
	                }
	              if(i > unit.currentActionPoints)
	              {return new Point(i, -8);
	              }
	              return new Point(i, 1);
	         }
	       }
	        if(scenario.IsItem(i))
	    {	Steps += scenario.genericItems[i - scenario.BaseItemPic].APtoGetPast;
	       }
	        Terrain Terrain = GetTerrain(point);
	        if(!Terrain.Allows(unit))
	        { if(!forward)
	            {return new Point(0, -6);
	            }
	            if(scenario.IsUnit(unit.UnderneathUnit))
	            {return new Point(0, -7);
	           }
	                // Any item crossing cost added above is replaced by the attack cost.
	                if(unit.itemHeld != null && unit.itemHeld.CanHandToHand())
	                {Steps = DIV(unit.burdonAdjustedActionPoints, unit.itemHeld.GetAPHandToHandDivisor());
	                }
	                 else
	                {Steps = DIV(unit.burdonAdjustedActionPoints, 5);
	                	
	                }
	              if(Steps > unit.currentActionPoints)
	              {return new Point(Steps, -9);
	              }
	              return new Point(Steps, 2);
	         }
	        // Terrain cost 4 on a diagonal gives 6, and 12 on a backward step.
	        Steps += Terrain.MovementCost[unit.terrainBand];
	        if(unit.MapPos.x != point.x && unit.MapPos.y != point.y)
	        {Steps += 2;
	       }
	        if(!forward)
	        {Steps *= 2;
	       }
	        if(Steps > unit.currentActionPoints)
	        { return new Point(Steps, -1);
	         
	        }
	        return new Point(Steps, 0);
	       
	    }
		    /**
		     * Rule 1 is AND and rule 2 is OR. Any other value returns current alone.
		     */
		    private boolean CalculateTrue(boolean previous, boolean current, int rule)
		    { switch(rule)
		        {case 1:
		         return previous && current;

		       case 2:
		         return previous || current;
		        }
		        return current;
}


	// The event processor (CauseAndEffectProcessor) runs the scenario event
	// code. It uses a stack based system to perform calculations, and opcodes
	// to perform actions.


						// of map


	/**
	 * This is the processor used by scenarios to implement several events.
	 * 
	 * @param agent
	 *            unit causing event
	 * @param codebuffer
	 *            array containing scenario opcodes
	 * @param information
	 *            passed value
	 * @param holditem
	 *            item passed with event
	 * @param mappos
	 *            Point passed with event
	 * @param PV
	 *            Parameter value for event, initially on the stack
	 * @return value returned by the event code
	 * @exception LSException
	 *                if scenario error occurs
	 */

	private int CauseAndEffectProcessor(Unit agent, int[] codebuffer,
			int information, Item holditem, Point mappos, int PV) throws LSException {
		// larged and smalld are overwritten by every numeric compare and never pass through
		// boolop; only the equality result is folded into boolreg.
		boolean boolreg = false;
		boolean larged = false;
		boolean smalld = false;
		boolean equald;
		int boolop = 0; // boolean combination mode passed to CalculateTrue
		int parameterbase;
		int dataforload;
		int anindex;
		int i, j;
		int stx;
		int srcarray, srcindex, destarray, destindex, amount, value;

		Point LWP = new Point(-1,-1);
		Point LWPT = new Point();
		Point wmappos = new Point(0, 0);
		Point movecost;

		StringBuffer strbuf;
		int[] lclcodebuffer;

		// Fixed-size operand stack where stackindex -1 means empty; pushing past 10000 entries or
		// popping below empty ends in ArrayIndexOutOfBoundsException.
		int[] stack = new int[10000];
		int stackindex = -1;
		// Each call pushes two entries, the return position as an Integer and then the code array;
		// every return pops them in reverse order, so the pair order must not change.
		Stack callstack = new Stack();

		// The event parameter starts as the only stack entry, so 0x01 with no other pushes returns
		// PV unchanged.
		stackindex++;
		stack[stackindex] = PV;
		if ((mappos != null)) {
			LWP.setLocation(mappos);
			wmappos.setLocation(mappos);
		}

		// Leaves only through 0x00, 0x01, a failed 0x201 or an exception; there is no instruction
		// limit, so a backward jump with no exit never returns.
		for(parameterbase = 0;;) {
			switch (codebuffer[parameterbase++]) {
			case 0x00:
				i = codebuffer[parameterbase++];
				// Operands are 16-bit words; values above 32767 are sign-extended, so a word of
				// 65535 returns -1 and 32768 returns -32768.
				if (i > 32767) {
					i = i | 0xffff0000;
				}
				return(i);
			case 0x01:
				return(stack[stackindex]);
			case 0x02:
				strbuf = new StringBuffer(20);
				// Strings are one character per word and end at a word of 10, which is consumed
				// and not appended.
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				throw new LSException(strbuf.toString());
			case 0x03:
				EndGame();
				break;
			case 0x0a:
				// Binary operations combine the entry below the top with the top and leave one
				// result: with 7 then 2 pushed, 0x11 leaves 5 and 0x0c leaves 3.
				stack[stackindex - 1] *= stack[stackindex];
				stackindex--;
				break;
			case 0x0b:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] *= i;
				break;
			case 0x0c:
				stack[stackindex - 1] /= stack[stackindex];
				stackindex--;
				break;
			case 0x0d:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] /= i;
				break;
			case 0x0e:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				// Reversed divide, operand over top: operand 100 with top 4 leaves 25. Dividing by
				// zero throws ArithmeticException.
				stack[stackindex] = i / stack[stackindex];
				break;
			case 0x0f:
				stack[stackindex - 1] += stack[stackindex];
				stackindex--;
				break;
			case 0x10:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] += i;
				break;
			case 0x11:
				stack[stackindex - 1] -= stack[stackindex];
				stackindex--;
				break;
			case 0x12:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] -= i;
				break;
			case 0x13:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				// Reversed subtract, operand minus top: operand 10 with top 3 leaves 7.
				stack[stackindex] = i - stack[stackindex];
				break;
			case 0x14:
				stack[stackindex - 1] %= stack[stackindex];
				stackindex--;
				break;
			case 0x15:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] %= i;
				break;
			case 0x16:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				// Reversed modulo, operand modulo top.
				stack[stackindex] = i % stack[stackindex];
				break;
			case 0x17:
				stack[stackindex - 1] &= stack[stackindex];
				stackindex--;
				break;
			case 0x18:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] &= i;
				break;
			case 0x19:
				stack[stackindex - 1] ^= stack[stackindex];
				stackindex--;
				break;
			case 0x1a:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] ^= i;
				break;
			case 0x1b:
				stack[stackindex - 1] |= stack[stackindex];
				stackindex--;
				break;
			case 0x1c:
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stack[stackindex] |= i;
				break;
			case 0x28: // push constant
				i = codebuffer[parameterbase++];
				if (i > 32767) i = i | 0xffff0000;
				stackindex++;
				stack[stackindex] = i;
				break;
			case 0x29:
				stackindex--; // pop
				break;
			case 0x2a: // dup top
				stack[stackindex + 1] = stack[stackindex];
				stackindex++;
				break;
			case 0x2b: // swap two top values
				i = stack[stackindex];
				stack[stackindex] = stack[stackindex - 1];
				stack[stackindex - 1] = i;
				break;
			case 0x2c:
				stackindex = -1; // empty
				break;
			case 0x2d:
				stackindex++; // push bool reg (0 when set)
				// This inversion matches 0x5e, which sets a flag bit when the popped value is 0.
				stack[stackindex] = ((boolreg) ? 0 : 1);
				break;
			case 0x2e:
				boolreg = true; // set bool reg
				break;
			case 0x2f:
				boolreg = false; // clear bool reg
				break;
			case 0x30:
				boolreg = !boolreg;
				break;
			case 0x31: // push 32 bit constant
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				// 32-bit constants take two words, low then high: low 5 and high 1 push 65541,
				// while low 65533 and high 65535 push -3.
				i = i + (j << 16);
				stackindex++;
				stack[stackindex] = i;
				break;
			case 0x32:
				// Equality with zero goes into boolreg; larged and smalld keep the sign for the
				// jump and call opcodes.
				equald = stack[stackindex] == 0;
				larged = stack[stackindex] > 0;
				smalld = stack[stackindex] < 0;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x33:
				equald = stack[stackindex] == 0;
				larged = stack[stackindex] > 0;
				smalld = stack[stackindex] < 0;
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x34:
				// larged means the top is greater than the entry below it: with 3 pushed then 5,
				// larged is true.
				equald = stack[stackindex] == stack[stackindex - 1];
				larged = stack[stackindex] > stack[stackindex - 1];
				smalld = stack[stackindex] < stack[stackindex - 1];
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x35:
				equald = stack[stackindex] == stack[stackindex - 1];
				larged = stack[stackindex] > stack[stackindex - 1];
				smalld = stack[stackindex] < stack[stackindex - 1];
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x36:
				i = codebuffer[parameterbase++];
				if (i > 32767) i |= 0xffff0000;
				equald = stack[stackindex] == i;
				larged = stack[stackindex] > i;
				smalld = stack[stackindex] < i;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x37:
				i = codebuffer[parameterbase++];
				if (i > 32767) i |= 0xffff0000;
				equald = stack[stackindex] == i;
				larged = stack[stackindex] > i;
				smalld = stack[stackindex] < i;
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x38: // compare unit name
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				boolreg = CalculateTrue(boolreg, (agent != null) && (agent.name.equals(strbuf.toString())),
						boolop);
				boolop = 0;
				break;
			case 0x39:
				boolreg = CalculateTrue(boolreg,
						((LWP != null) && (scenario.IsTerrain(LWP))),
						boolop);
				boolop = 0;
				break;
			case 0x3a:
				boolreg = CalculateTrue(boolreg,
						((LWP != null) && (scenario.IsItem(LWP))),
						boolop); // is item?
				boolop = 0;
				break;
			case 0x3b:
				boolreg = CalculateTrue(boolreg,
						((LWP != null) && (scenario.IsUnit(LWP))),
						boolop);
				boolop = 0;
				break;
			case 0x3c:
				// Modes 1 to 3 apply only to the next test; every test resets boolop to 0 after
				// use.
				boolop = 1;
				break;
			case 0x3d:
				boolop = 2;
				break;
			case 0x3e:
				boolop = 3;
				break;
			case 0x3f:
				// The bit number is popped; Java takes a shift count mod 32, so bit 33 tests the
				// same as bit 1.
				anindex = 1 << stack[stackindex--];
				boolreg = CalculateTrue(boolreg,
						(scenario.ScenarioFlags & anindex) == anindex,
						boolop); // check flag
				boolop = 0;
				break;
			case 0x40:
				anindex = codebuffer[parameterbase++];
				anindex = 1 << anindex;
				boolreg = CalculateTrue(boolreg,
						(scenario.ScenarioFlags & anindex) == anindex,
						boolop);
				boolop = 0;
				break;
			case 0x41:
			case 0x45:
				// Unlike 0x36, this operand is not sign-extended, so a word of 65535 compares as
				// 65535.
				equald = stack[stackindex] == codebuffer[parameterbase];
				larged = stack[stackindex] > codebuffer[parameterbase];
				smalld = stack[stackindex] < codebuffer[parameterbase];
				parameterbase++;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x42:
			case 0x46:
				equald = stack[stackindex] == codebuffer[parameterbase];
				larged = stack[stackindex] > codebuffer[parameterbase];
				smalld = stack[stackindex] < codebuffer[parameterbase];
				parameterbase++;
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x43:
				equald = stack[stackindex] == codebuffer[parameterbase];
				larged = stack[stackindex] > codebuffer[parameterbase];
				smalld = stack[stackindex] < codebuffer[parameterbase];
				parameterbase++;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x44:
				equald = stack[stackindex] == codebuffer[parameterbase];
				larged = stack[stackindex] > codebuffer[parameterbase];
				smalld = stack[stackindex] < codebuffer[parameterbase];
				parameterbase++;
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x47: // jump always
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				// The offset counts from the word after the two offset words, so an offset of 0
				// falls through and -3 (words 65533, 65535) lands back on this opcode.
				parameterbase += i;
				break;
			case 0x48: // jump on bool set
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (boolreg) parameterbase += i;
				break;
			case 0x49: // jump on bool reset
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (!boolreg) parameterbase += i;
				break;
			case 0x4a: // jump on gt
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (larged) parameterbase += i;
				break;
			case 0x4b: // jump on lt
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (smalld) parameterbase += i;
				break;
			case 0x4c: // jump on ge
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				// Greater-or-equal takes its equality half from boolreg, so it is meaningful right
				// after a compare that left its result there.
				if (larged || boolreg) parameterbase += i;
				break;
			case 0x4d: // jump on le
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (smalld || boolreg) parameterbase += i;
				break;
			case 0x50: // return
				// A return with no pending call ends in EmptyStackException.
				codebuffer = (int[]) callstack.pop();
				parameterbase = ((Integer) callstack.pop()).intValue();
				break;
			case 0x51: // subroutine call
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				// The saved position is the word after the offset, so the matching return resumes
				// right after this call.
				callstack.push(new Integer(parameterbase));
				callstack.push(codebuffer);
				parameterbase += i;
				break;
			case 0x52: // subroutine set
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (boolreg) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x53: // subroutine reset
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (!boolreg) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x54: // subroutine gt
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (larged) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x55: // subroutine lt
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (smalld) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x56: // subroutine ge
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (larged || boolreg) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x57: // subroutine le
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				i = i + (j << 16);
				if (smalld || boolreg) {
					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase += i;
				}
				break;
			case 0x5a: // replace top of stack with counter
				stack[stackindex] = scenario.Counters[stack[stackindex]];
				break;
			case 0x5b:
				stackindex++; // push counter
				stack[stackindex] = scenario.Counters[codebuffer[parameterbase++]];
				break;
			case 0x5c:
				// Expects the counter index below the value: push the index, then the value; both
				// are popped.
				scenario.Counters[stack[stackindex - 1]] = stack[stackindex];
				stackindex -= 2; // set counter varaible
				break;
			case 0x5d:
				scenario.Counters[codebuffer[parameterbase++]] = stack[stackindex--];
				break;
			case 0x5e: // replace flag bit with stack
				// Expects the bit number below the value; the bit is set when the value is 0 and
				// cleared otherwise, so pushing 4 then 0 sets bit 4.
				anindex = 1 << stack[stackindex - 1];
				// Subtracting flags & bit clears the bit whether or not it was set, before the new
				// state is ORed in.
				scenario.ScenarioFlags -= scenario.ScenarioFlags & anindex;
				scenario.ScenarioFlags |= ((stack[stackindex] == 0) ? anindex : 0L);
				stackindex -= 2;
				break;
			case 0x5f: // replace flag bit with boolean register
				anindex = 1 << stack[stackindex--];
				scenario.ScenarioFlags -= scenario.ScenarioFlags & anindex;
				scenario.ScenarioFlags |= ((boolreg) ? anindex : 0L);
				break;
			case 0x60:
				stackindex++; // get victory points
				stack[stackindex] = scenario.Teams[codebuffer[parameterbase++]].VictoryPoints;
				break;
			case 0x61:
				scenario.Teams[codebuffer[parameterbase++]].VictoryPoints = stack[stackindex--];
				break;
			case 0x62:
				stackindex++; // get round number
				stack[stackindex] = scenario.CurrentTurn;
				break;
			case 0x63: // scenario difficulty level
				++stackindex; // push onto stack
				stack[stackindex] = scenario.DifficultyLevel;
				break;
			case 0x64:
				stackindex++;
				stack[stackindex] = LWP.x;
				break;
			case 0x65:
				LWP.x = stack[stackindex--];
				break;
			case 0x66:
				stackindex++;
				stack[stackindex] = LWP.y;
				break;
			case 0x67:
				LWP.y = stack[stackindex--];
				break;
			case 0x68: // push index of unit
				// An agent missing from Units pushes nothing and leaves boolreg false, unlike a
				// null agent, which pushes -1.
				boolreg = false;
				if (agent == null) {
					stackindex++;
					stack[stackindex] = -1;
				}
				else {
					for (stx = 0; stx < scenario.Units.length; stx++) {
						if (agent == scenario.Units[stx]) {
							stackindex++;
							stack[stackindex] = stx;
							boolreg = true;
							break;
						}
					}
				}
				break;
			case 0x69: // select unit by index
				// An index at or past the end stays on the stack and clears the agent; only valid
				// indexes are popped.
				if (stack[stackindex] >= scenario.Units.length) {
					agent = null;
				}
				else {
					agent = scenario.Units[stack[stackindex--]];
				}
				boolreg = ((agent == null) ? false : true);
				break;
			case 0x6a: // boolean: team human?
				boolreg = CalculateTrue(boolreg,
						(scenario.Teams[codebuffer[parameterbase++]].IsHuman()),
						boolop);
				boolop = 0;
				break;
			case 0x6b: // boolean: team computer managed?
				boolreg = CalculateTrue(boolreg,
						scenario.Teams[codebuffer[parameterbase++]].IsComputer(),
						boolop);
				boolop = 0;
				break;
			case 0x6c: // boolean: no units of team remain in play
				anindex = 0;
				// The team number is read in place on every pass and consumed after the loop.
				for (stx = 0; stx < scenario.Units.length && anindex == 0; stx++) {
					if (scenario.Units[stx] != null &&
							scenario.Units[stx].team == codebuffer[parameterbase] && scenario.Units[stx].IsInPlay())
						anindex = 1;
				}
				parameterbase++;
				boolreg = CalculateTrue(boolreg, anindex == 0, boolop);
				boolop = 0;
				break;
			case 0x6d: // boolean: units of team remain in play
				equald = false;
				for (stx = 0; stx < scenario.Units.length && !equald; stx++) {
					if (scenario.Units[stx] != null &&
							scenario.Units[stx].team == codebuffer[parameterbase]
							                                      && scenario.Units[stx].IsInPlay())
						equald = true;
				}
				parameterbase++;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0x6e:
				// Sets boolreg directly, ignoring boolop, and pushes -1 when LWP is off the map.
				boolreg = scenario.IsOnMap(LWP);
				stackindex++;
				stack[stackindex] = ((boolreg) ? GetTerrain(LWP).picture : -1);
				break;
			case 0x6f: // boolean: LWP is on map?
				boolreg = CalculateTrue(boolreg,
						scenario.IsOnMap(LWP),
						boolop);
				boolop = 0;
				break;
			case 0x70:
				stackindex++; // get information
				stack[stackindex] = information;
				break;
			case 0x71:
				stackindex++; // put unit count
				stack[stackindex] = scenario.Units.length;
				break;
			case 0x72: // inc 1 counter
				scenario.Counters[codebuffer[parameterbase++]]++;
				break;
			case 0x73: // dec 1 counter
				scenario.Counters[codebuffer[parameterbase++]]--;
				break;
			case 0x74:
				anindex = 1 << codebuffer[parameterbase++];
				scenario.ScenarioFlags -= scenario.ScenarioFlags & anindex;
				scenario.ScenarioFlags |= ((boolreg) ? anindex : 0L);
				break; // replace flag bit
			case 0x75:
			case 0x76:
				stackindex++;
				// Pushes the raw operand word without sign extension.
				stack[stackindex] = codebuffer[parameterbase++];
				break;
			case 0x77:
				stackindex++; // get region count
				stack[stackindex] = scenario.NumberOfRegions;
				break;
			case 0x78:
				stackindex++; // get item count
				stack[stackindex] = scenario.Items.length;
				break;
			case 0x79:
				stackindex++; // get node count
				stack[stackindex] = scenario.Nodes.length;
				break;
			case 0x7a:
				stackindex++; // get maxturns
				stack[stackindex] = scenario.MaxTurns;
				break;
			case 0x7b:
				scenario.MaxTurns = stack[stackindex--]; // set maxturns
				break;
				// positional opcodes
			case 0x8c:
				LWP.setLocation(agent.MapPos.x, agent.MapPos.y);
				break;
			case 0x8d:
				agent.MoveUnit(LWP);
				break;
			case 0x8e:
				LWP.setLocation(agent.MapPos.x + DeltaX[agent.headding],
						agent.MapPos.y + DeltaY[agent.headding]);
				break; // object in front of agent
			case 0x8f:
				i = stack[stackindex--];
				LWP.setLocation(scenario.Units[i].MapPos.x, scenario.Units[i].MapPos.y);
				break;
			case 0x90:
				scenario.Units[stack[stackindex--]].MoveUnit(LWP);
				break;
			case 0x91:
				anindex = stack[stackindex--];
				LWP.setLocation(scenario.Units[anindex].MapPos.x + DeltaX[scenario.Units[anindex].headding],
						scenario.Units[anindex].MapPos.y + DeltaY[scenario.Units[anindex].headding]);
				break;
			case 0x92:
				LWP.setLocation(holditem.MapPos);
				break;
			case 0x93:
				holditem.MapPos.setLocation(LWP);
				break;
			case 0x94:
			case 0x95: // is an item of this generic number at LWP?
				equald = false;
				// The opcode word just read tells the two forms apart: 0x94 takes the generic
				// number as an operand, 0x95 pops it.
				if (codebuffer[parameterbase - 1] == 0x94) anindex = codebuffer[parameterbase++];
				else anindex = stack[stackindex--];
				i = anindex;
				for (stx = 0; stx < scenario.Items.length && !equald; stx++) {
					// Items whose terrainUnder is 65535 are not counted as lying at LWP.
					if (scenario.Items[stx] != null &&
							scenario.Items[stx].MapPos.x == LWP.x &&
							scenario.Items[stx].MapPos.y == LWP.y && scenario.Items[stx].terrainUnder != 65535 &&
							scenario.Items[stx].genericNumber == i) equald = true;
				}
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
				// unit opcodes
			case 0xa0:
				equald = (agent != null) && (agent.itemHeld != null) &&
						(agent.itemHeld.genericNumber == stack[stackindex]);
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0xa1:
				equald = (agent != null) && (agent.itemHeld != null) &&
						(agent.itemHeld.genericNumber == codebuffer[parameterbase]);
				parameterbase++;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0xa2: // item of this type in inventory?
				equald = (agent != null) && (agent.GetFirstItem(stack[stackindex]) != null);
				stackindex--;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0xa3:
				equald = (agent != null) && (agent.GetFirstItem(codebuffer[parameterbase]) != null);
				parameterbase++;
				boolreg = CalculateTrue(boolreg, equald, boolop);
				boolop = 0;
				break;
			case 0xa4:
				boolreg = CalculateTrue(boolreg, (agent != null) && agent.IsInPlay(), boolop);
				boolop = 0;
				break; // boolean: unit in play?
				// get/set unit fields.
			case 0xa5:
				// Most sub-opcodes push a field; 0x12, 0x13, 0x16, 0x17, 0x19 and 0x1e instead replace
				// the top with an element of a per-unit array, using the top as the index.
				switch (codebuffer[parameterbase++]) {
				case 0x00:
					stackindex++; // get Item when dead
					stack[stackindex] = agent.ItemWhenDead;
					break;
				case 0x01:
					stackindex++;
					stack[stackindex] = agent.unitType;
					break;
				case 0x02:
					stackindex++; // get CP
					stack[stackindex] = agent.currentActionPoints;
					break;
				case 0x03:
					stackindex++; // get MCP
					stack[stackindex] = agent.maxActionPoints;
					break;
				case 0x04:
					stackindex++; // get CP adjusted due to burden
					stack[stackindex] = agent.burdonAdjustedActionPoints;
					break;
				case 0x05:
					stackindex++;
					stack[stackindex] = agent.currentStamina;
					break;
				case 0x06:
					stackindex++;
					stack[stackindex] = agent.maxStamina;
					break;
				case 0x07:
					stackindex++; // get toughness
					stack[stackindex] = agent.toughness;
					break;
				case 0x08:
					stackindex++;
					stack[stackindex] = agent.currentConstitution;
					break;
				case 0x09:
					stackindex++;
					stack[stackindex] = agent.maxConstitution;
					break;
				case 0x0a:
					stackindex++;
					stack[stackindex] = agent.currentMorrale;
					break;
				case 0x0b:
					stackindex++;
					stack[stackindex] = agent.maxMorrale;
					break;
				case 0x0c:
					stackindex++; // get Strength
					stack[stackindex] = agent.strength;
					break;
				case 0x0d:
					stackindex++; // get Agility
					stack[stackindex] = agent.agility;
					break;
				case 0x0e:
					stackindex++; // get Weaponskill
					stack[stackindex] = agent.weaponSkill;
					break;
				case 0x0f:
					stackindex++;
					stack[stackindex] = agent.closeCombatDamage;
					break;
				case 0x10:
					stackindex++; // get burden
					stack[stackindex] = agent.burdon;
					break;
				case 0x11:
					stackindex++; // get Fatigue
					stack[stackindex] = agent.fatigue;
					break;
				case 0x12:
					stack[stackindex] = agent.VictoryPointValues[stack[stackindex]];
					break; // get victory point value
				case 0x13:
					stack[stackindex] = agent.MorraleValues[stack[stackindex]];
					break; // get morrale value
				case 0x14:
					stackindex++;
					stack[stackindex] = agent.TargetPatrolWayPointNumber;
					break;
				case 0x15:
					stackindex++;
					stack[stackindex] = agent.PatrolRouteWayPoints.length;
					break;
				case 0x16:
					stack[stackindex] = agent.PatrolRouteWayPoints[stack[stackindex]];
					break;
				case 0x17:
					stack[stackindex] = agent.RegionThreatValues[stack[stackindex]];
					break; // get region threat value
				case 0x18:
					stackindex++; // get TerrainsWantToDestroy length
					stack[stackindex] = ((agent.TerrainsWantToDestroy == null) ? 0 :
						agent.TerrainsWantToDestroy.length);
					break;
				case 0x19:
					stack[stackindex] = agent.TerrainsWantToDestroy[stack[stackindex]];
					break; // get TerrainsWantToDestroy
				case 0x1a:
					stackindex++;
					stack[stackindex] = agent.MinRangeAimedAttempted;
					break;
				case 0x1b:
					stackindex++;
					stack[stackindex] = agent.MinRangeSnapAttempted;
					break;
				case 0x1c:
					stackindex++; // visible enemies count
					stack[stackindex] = agent.VisibleEnemies;
					break;
				case 0x1d:
					// Pushes the index of MaxThreat in Units, or -1 when it is not there.
					for (i = 0; (i < scenario.Units.length) &&
					(scenario.Units[i] != agent.MaxThreat); i++); // get most threatening unit.
					if (i == scenario.Units.length) i = -1;
					stackindex++;
					stack[stackindex] = i;
					break;
				case 0x1e:
					stack[stackindex] = agent.RoundsUntilForgotten[stack[stackindex]];
					break;
				case 0x1f:
					stackindex++; // get team
					stack[stackindex] = agent.team;
					break;
				case 0x20:
					stackindex++;
					stack[stackindex] = agent.flags;
					break;
				case 0x21:
					stackindex++;
					stack[stackindex] = agent.flags2;
					break;
				case 0x22:
					stackindex++;
					stack[stackindex] = agent.size;
					break;
				case 0x23:
					stackindex++;
					stack[stackindex] = agent.terrainBand;
					break;
				case 0x24:
					stackindex++;
					stack[stackindex] = agent.startX;
					break;
				case 0x25:
					stackindex++;
					stack[stackindex] = agent.startY;
					break;
				case 0x26:
					stackindex++;
					stack[stackindex] = agent.startDX;
					break;
				case 0x27:
					stackindex++;
					stack[stackindex] = agent.startDY;
					break;
				case 0x28:
					stackindex++; // get StartRound
					stack[stackindex] = agent.startRound;
					break;
				case 0x29:
					stackindex++; // get StartLevels
					stack[stackindex] = agent.startLevels;
					break;
				case 0x2a:
					// Pushes the index of the held item in Items, or -1 when it is not there.
					for (i = 0; (i < scenario.Items.length) &&
					(scenario.Items[i] != agent.itemHeld); i++); // map item back to item index #
					if (i == scenario.Items.length) i = -1;
					stackindex++;
					stack[stackindex] = i;
					break;
				case 0x2b:
					stackindex++; // read heading of unit
					stack[stackindex] = agent.headding;
					break;
				case 0x2c:
					stackindex++;
					stack[stackindex] = agent.UnderneathUnit;
					break;
				case 0x2d:
					stackindex++; // read position of unit
					stack[stackindex] = agent.MapPos.x;
					break;
				case 0x2e:
					stackindex++; // read position of unit
					stack[stackindex] = agent.MapPos.y;
					break;
				case 0x2f:
					stackindex++; // get weight carried
					stack[stackindex] = agent.weightCarried;
					break;
				case 0x30:
					stackindex++;
					stack[stackindex] = agent.sizeCarried;
					break;
				case 0x31:
					stackindex++;
					stack[stackindex] = agent.maxSizeCarried;
					break;
				case 0x32:
				case 0x33:
				case 0x34:
				case 0x35:
					stackindex++;
					// The facing index is the sub-opcode minus 0x32, so 0x32 to 0x35 read
					// armour[0] to armour[3].
					stack[stackindex] = agent.armour[codebuffer[parameterbase - 1] - 0x32];
					break; // get specified armour facing value
				case 0x36:
					stackindex++;
					stack[stackindex] = agent.armourWeight;
				} break; // read particular unit field
			case 0xa6:
				// From 0x04 on these numbers differ from the read table in 0xa5, which has a
				// burden-adjusted entry with no setter here: stamina is read with 0x05 but written
				// with 0x04, MaxThreat read with 0x1d but written with 0x19.
				switch (codebuffer[parameterbase++]) {
				case 0x00:
					agent.ItemWhenDead = stack[stackindex--]; // Item when dead
					break;
				case 0x01:
					agent.unitType = stack[stackindex--];
					// Changing type, held item or heading recomputes the unit picture.
					agent.CalculateUnitPicture();
					break;
				case 0x02:
					agent.currentActionPoints = stack[stackindex--];
					break;
				case 0x03:
					agent.maxActionPoints = stack[stackindex--];
					break;
				case 0x04:
					agent.currentStamina = stack[stackindex--];
					break;
				case 0x05:
					agent.maxStamina = stack[stackindex--];
					break;
				case 0x06:
					agent.toughness = stack[stackindex--];
					break;
				case 0x07:
					agent.currentConstitution = stack[stackindex--];
					break;
				case 0x08:
					agent.maxConstitution = stack[stackindex--];
					break;
				case 0x09:
					agent.currentMorrale = stack[stackindex--];
					break;
				case 0x0a:
					agent.maxMorrale = stack[stackindex--];
					break;
				case 0x0b:
					agent.strength = stack[stackindex--]; // Strength
					break;
				case 0x0c:
					agent.agility = stack[stackindex--]; // Agility
					break;
				case 0x0d:
					agent.weaponSkill = stack[stackindex--]; // Weaponskill
					break;
				case 0x0e:
					agent.closeCombatDamage = stack[stackindex--];
					break;
				case 0x0f:
					agent.burdon = stack[stackindex--]; // burden
					break;
				case 0x10:
					agent.fatigue = stack[stackindex--]; // Fatigue
					break;
				case 0x11:
					// Array setters pop the index first and the value second, so push the value,
					// then the index.
					i = stack[stackindex--];
					j = stack[stackindex--];
					agent.VictoryPointValues[i] = j; // victory point value
					break;
				case 0x12:
					i = stack[stackindex--];
					j = stack[stackindex--];
					agent.MorraleValues[i] = j; // morrale value
					break;
				case 0x13:
					agent.TargetPatrolWayPointNumber = stack[stackindex--];
					break;
				case 0x14:
					i = stack[stackindex--];
					j = stack[stackindex--];
					agent.PatrolRouteWayPoints[i] = j;
					break;
				case 0x15:
					i = stack[stackindex--];
					j = stack[stackindex--];
					agent.RegionThreatValues[i] = j;
					break; // set region threat value
				case 0x16:
					i = stack[stackindex--];
					j = stack[stackindex--];
					if (agent.TerrainsWantToDestroy == null) {
						// The list grows to index + 1 entries as needed, keeping earlier entries;
						// new slots hold 0.
						agent.TerrainsWantToDestroy = new int[i + 1];
					}
					else {
						if (i >= agent.TerrainsWantToDestroy.length) {
							int[] tmparray = new int[i + 1];
							System.arraycopy(agent.TerrainsWantToDestroy, 0, tmparray, 0, agent.TerrainsWantToDestroy.length);
							agent.TerrainsWantToDestroy = tmparray;
						}
					}
					agent.TerrainsWantToDestroy[i] = j;
					break; // set TerrainsWantToDestroy
				case 0x17:
					agent.MinRangeAimedAttempted = stack[stackindex--];
					break;
				case 0x18:
					agent.MinRangeSnapAttempted = stack[stackindex--];
					break;
				case 0x19:
					i = stack[stackindex--];
					// -1 clears MaxThreat; any other value is used as a unit index.
					agent.MaxThreat = ((i == -1) ? null : scenario.Units[i]);
					break; // set most threatening unit.
				case 0x1a:
					i = stack[stackindex--];
					j = stack[stackindex--];
					agent.RoundsUntilForgotten[i] = j;
					break;
				case 0x1b:
					agent.team = stack[stackindex--]; // set team
					break;
				case 0x1c:
					agent.flags = stack[stackindex--];
					break;
				case 0x1d:
					agent.flags2 = stack[stackindex--];
					break;
				case 0x1e:
					agent.size = stack[stackindex--];
					break;
				case 0x1f:
					agent.terrainBand = stack[stackindex--];
					break;
				case 0x20:
					agent.startX = stack[stackindex--];
					break;
				case 0x21:
					agent.startY = stack[stackindex--];
					break;
				case 0x22:
					agent.startDX = stack[stackindex--];
					break;
				case 0x23:
					agent.startDY = stack[stackindex--];
					break;
				case 0x24:
					agent.startRound = stack[stackindex--]; // set StartRound
					break;
				case 0x25:
					agent.startLevels = stack[stackindex--]; // set StartLevels
					break;
				case 0x26:
					i = stack[stackindex--];
					// -1 clears the held item; any other value is used as an item index.
					agent.itemHeld = ((i == -1) ? null : scenario.Items[i]);
					agent.CalculateUnitPicture();
					break;
				case 0x27:
					agent.headding = stack[stackindex--]; // set heading of unit
					agent.CalculateUnitPicture();
					break;
				case 0x28:
					agent.UnderneathUnit = stack[stackindex--];
					break;
				case 0x29:
					agent.MapPos.x = stack[stackindex--]; // set position of unit
					break;
				case 0x2a:
					agent.MapPos.y = stack[stackindex--]; // set position of unit
					break;
				case 0x2b:
					agent.maxSizeCarried = stack[stackindex--];
					break;
				case 0x2c:
				case 0x2d:
				case 0x2e:
				case 0x2f:
					// The facing index is the sub-opcode minus 0x2c.
					agent.armour[codebuffer[parameterbase - 1] - 0x2c] = stack[stackindex--];
					// set specified armour facing value
					break;
				case 0x30:
					agent.armourWeight = stack[stackindex--];
				} break; // write particular unit field
			case 0xa7:
				i = codebuffer[parameterbase++];
				j = 1 << i;
				boolreg = CalculateTrue(boolreg,
						((agent.flags & j) == j),
						boolop);
				boolop = 0;
				break; // get unit bit flags
			case 0xa8: // set unit bit flags
				i = codebuffer[parameterbase++]; // get bit number
				j = 1 << i; // get bit flag
				if (agent != null) {
					// Clear the bit, then add it back only when boolreg is set; a null agent
					// leaves the flags untouched.
					agent.flags -= (agent.flags & j);
					if (boolreg) {
						agent.flags += j; // flag set/reset
					}
				}
				break;
			case 0xa9: // locate first unit at LWP
				agent = FindFirstUnit(LWP.x, LWP.y);
				boolreg = agent != null;
				break;
				// generic item opcodes
			case 0xc8:
				// With no agent the current item is cleared too, so later item tests see nothing
				// held.
				if (agent == null) {
					boolreg = false;
					holditem = null;
					break;
				}
				holditem = agent.itemHeld; // read unit inventory
				boolreg = holditem != null;
				break;
			case 0xc9:
				holditem.owner = agent.number;
				agent.itemHeld = holditem; // set unit inventory
				agent.CalculateUnitPicture();
				break;
			case 0xca: // boolean - is item holding?
				boolreg = CalculateTrue(boolreg, holditem != null, boolop);
				boolop = 0;
				break;
			case 0xcb:
				switch (codebuffer[parameterbase++]) {
				case 0x00:
					stackindex++;
					stack[stackindex] = holditem.ammo;
					break;
				case 0x01:
					stackindex++; // get generic item number
					stack[stackindex] = holditem.genericNumber;
					break;
				case 0x02:
					stackindex++;
					stack[stackindex] = holditem.MapPos.x;
					break;
				case 0x03:
					stackindex++;
					stack[stackindex] = holditem.MapPos.y;
					break;
				case 0x04:
					stackindex++;
					stack[stackindex] = holditem.owner;
					break;
				case 0x05:
					stackindex++;
					stack[stackindex] = holditem.terrainUnder;
					break;
				} break; // read particular item field
			case 0xcc:
				switch (codebuffer[parameterbase++]) {
				case 0x00:
					holditem.ammo = stack[stackindex--];
					break;
				case 0x01:
					holditem.genericNumber = stack[stackindex--];
					break;
				case 0x02:
					holditem.MapPos.x = stack[stackindex--];
					break;
				case 0x03:
					holditem.MapPos.y = stack[stackindex--];
					break;
				case 0x04:
					holditem.owner = stack[stackindex--];
					break;
				case 0x05:
					holditem.terrainUnder = stack[stackindex--];
					break;
				} break; // write particular item field
			case 0xcd:
				// The new item is registered with the scenario and becomes the current item.
				holditem = new Item(scenario, codebuffer[parameterbase++]);
				scenario.AddItem(holditem);
				break; // create item
			case 0xce:
				holditem = new Item(scenario, stack[stackindex--]);
				scenario.AddItem(holditem);
				break; // create item
			case 0xcf:
				// The index is pushed only when the item is found in Items; boolreg only reports
				// that an item is current.
				boolreg = (holditem != null);
				if (holditem != null) {
					for (stx = 0; stx < scenario.Items.length; stx++) {
						if (scenario.Items[stx] == holditem) {
							stackindex++;
							stack[stackindex] = stx;
							break;
						}
					}
				}
				break; // get scenario index
			case 0xd0:
				// An index at or past the end stays on the stack and clears the current item; only
				// valid indexes are popped.
				if (stack[stackindex] >= scenario.Items.length) {
					holditem = null;
				}
				else {
					holditem = scenario.Items[stack[stackindex--]];
				}
				boolreg = (holditem != null);
				break; // set item from item index number
			case 0xd1:
				holditem = null;
				for (stx = 0; stx < scenario.Items.length; stx++) {
					if (scenario.Items[stx] != null &&
							scenario.Items[stx].MapPos.x == LWP.x &&
							scenario.Items[stx].MapPos.y == LWP.y &&
							scenario.Items[stx].terrainUnder != 65535) {
						holditem = scenario.Items[stx];
						break;
					}
				}
				boolreg = (holditem != null);
				break; // find first item at LWP
			case 0xd2:
				// Find the current item's slot, then scan from the slot after it; if the current
				// item is not in Items the result is null.
				for (stx = 0; (stx < scenario.Items.length) && (scenario.Items[stx] != holditem); stx++); // find next item at LWP
				holditem = null;
				if (stx < scenario.Items.length) {
					for (stx++; stx < scenario.Items.length; stx++) {
						if (scenario.Items[stx] != null &&
								scenario.Items[stx].MapPos.x == LWP.x &&
								scenario.Items[stx].MapPos.y == LWP.y &&
								scenario.Items[stx].terrainUnder != 65535) {
							holditem = scenario.Items[stx];
							break;
						}
					}
				}
				boolreg = (holditem != null);
				break;
			case 0xdc: // handtohand
				boolreg = CalculateTrue(boolreg,
						(holditem != null) && holditem.CanHandToHand(),
						boolop);
				boolop = 0;
				break;
			case 0xdd:
				boolreg = CalculateTrue(boolreg, (holditem != null) && (holditem.CanShoot()), boolop);
				boolop = 0;
				break;
			case 0xde:
				boolreg = CalculateTrue(boolreg, (holditem != null) && (holditem.ExplodesOnImpact()),
						boolop);
				boolop = 0;
				break;
			case 0xdf:
				boolreg = CalculateTrue(boolreg, (holditem != null) && (holditem.IsPrimable()), boolop);
				boolop = 0;
				break;
			case 0xe0:
				boolreg = CalculateTrue(boolreg, (holditem != null) && (holditem.IsAmmo()), boolop);
				boolop = 0;
				break;

				// misc and complex opcodes
			case 0x12c: // get unit index by name
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);

				// Pushes -1 when no unit has the name.
				for (stx = 0; stx < scenario.Units.length && (scenario.Units[stx] == null || !scenario.Units[stx].name
				.equals(strbuf.toString())); stx++);
				stackindex++;
				stack[stackindex] = ((stx == scenario.Units.length) ? -1 : stx);
				break; // if not found, -1
			case 0x12d: // get random number
				stack[stackindex] = RND(stack[stackindex]);
				break;
			case 0x12e:
				stackindex++;
				stack[stackindex] = RND(codebuffer[parameterbase++]);
				break; // get random number
			case 0x12f:
				anindex = codebuffer[parameterbase++]; // sound object number for loading into
				strbuf = new StringBuffer(20); // load sound object
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				// A missing resource is only logged; the slot keeps its old sound and the script
				// goes on.
				if (getClass().getClassLoader().getResource(strbuf.toString()) == null) {
					System.out.println("Failed to load \"" + strbuf.toString() + "\"");
					break;
				}

				/* Increase the length of the soundobject reference array if it is too small */

				if (anindex >= SoundObjects.length) {
					LaserSquadSoundObject[] lclSoundObjects = new LaserSquadSoundObject[anindex +
					                                                                    1];
					System.arraycopy(SoundObjects, 0, lclSoundObjects, 0, SoundObjects.length);
					SoundObjects = lclSoundObjects;
				}

				/* Load in the individual SoundObject */

				SoundObjects[anindex] = new LaserSquadSoundObject(getClass().getClassLoader().getResource(strbuf.toString()),
						this, !bPlaySound);
				break;
			case 0x130:
				stackindex++;
				// Masked to 31 bits so the value is never negative.
				stack[stackindex] = ((int) System.currentTimeMillis()) & 0x7fffffff;
				break; // get tick counter
			case 0x131:
				strbuf = new StringBuffer(20); // load specified scenario
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				boolreg = LoadScenario(strbuf.toString());
				break;
			case 0x190:
				printText("/U");
				// The entry count is one word; slot 0 of the menu buffer holds that count and
				// slots 1..n the entries.
				lclcodebuffer = new int[codebuffer[parameterbase++] + 1];
				lclcodebuffer[0] = lclcodebuffer.length - 1;
				for (i = 0; i < lclcodebuffer.length - 1; i++) {
					strbuf = new StringBuffer(20);
					while (codebuffer[parameterbase++] != 10)
						strbuf.append((char) codebuffer[parameterbase - 1]);
					printText(strbuf.toString());
					// Each entry packs two numbers read from its own text at offsets 2 and 4 above
					// its position, counted from 0, in the low 8 bits: 3 and 5 for the second entry
					// give 3*65536 + 5*256 + 1 = 197889.
					lclcodebuffer[i + 1] = (getInt(strbuf.toString(), 2) << 16) +
					(getInt(strbuf.toString(), 4) << 8) + i;
				}
				repaint(384, 0, 128, 384);
				stackindex++;
				stack[stackindex] = RunMenu(lclcodebuffer);
				break; // menu driver
			case 0x191:
				stackindex++;
				stack[stackindex] = WaitForKey();
				break; // wait/read key/mouse
			case 0x192:
				boolreg = CalculateTrue(boolreg,
						codebuffer[parameterbase++] + (codebuffer[parameterbase++] << 16) == stack[stackindex],
						boolop);
				boolop = 0;
				break;
			case 0x193:
				boolreg = CalculateTrue(boolreg,
						(((Keys[codebuffer[parameterbase++]]) == stack[stackindex])),
						boolop);
				boolop = 0;
				break; // compare with configured key
				// data arrays
			case 0x1b8: // allocate array
				i = codebuffer[parameterbase++];
				// Bit 1 set pops the array number, bit 2 set pops the length; otherwise both are
				// inline, the length as two words. The number is popped before the length.
				if ((i & 1) == 0) anindex = codebuffer[parameterbase++]; // array number
				else anindex = stack[stackindex--];
				dataforload = anindex;
				if ((i & 2) == 0) anindex = codebuffer[parameterbase++] +
				(codebuffer[parameterbase++] << 16); // get number of elements
				else anindex = stack[stackindex--];
				// The table grows to the highest array number plus one, keeping earlier arrays;
				// allocating an existing number replaces its array with a zero-filled one.
				if (scenario.caeArrays == null) {
					scenario.caeArrays = new int[dataforload + 1][];
				}
				else if (scenario.caeArrays.length < dataforload + 1) {
					int[][] tmparray = new int[dataforload + 1][];
					for (int k = 0; k < scenario.caeArrays.length; k++) {
						tmparray[k] = scenario.caeArrays[k];
					}
					scenario.caeArrays = tmparray;
				}
				scenario.caeArrays[dataforload] = new int[anindex];

				break;
			case 0x1b9: // allocate and fill array
				i = codebuffer[parameterbase++]; // get bit flags
				// j counts the data words that follow, including the array number word when it is
				// inline.
				j = codebuffer[parameterbase++] + (codebuffer[parameterbase++] << 16);
				// The flag sense is opposite to 0x1b8: bit 1 clear pops the array number.
				if ((i & 1) == 0) {
					dataforload = stack[stackindex--];
				}
				else {
					dataforload = codebuffer[parameterbase++];
					j--;
				}
				// Each element takes two words, low then high: j = 7 with an inline array number
				// leaves 6 words, so 3 elements.
				anindex = j / 2; // get number of elements
				if (scenario.caeArrays == null) {
					scenario.caeArrays = new int[dataforload + 1][];
				}
				else if (scenario.caeArrays.length < dataforload + 1) {
					int[][] tmparray = new int[dataforload + 1][];
					for (int k = 0; k < scenario.caeArrays.length; k++) {
						tmparray[k] = scenario.caeArrays[k];
					}
					scenario.caeArrays = tmparray;
				}
				scenario.caeArrays[dataforload] = new int[anindex];
				for (i = 0; i < anindex; i++) {
					scenario.caeArrays[dataforload][i] = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16); // get one array element
				}
				break;
			case 0x1ba: // free specified array
			case 0x1bb:
				if (codebuffer[parameterbase - 1] == 0x1ba) {
					dataforload = codebuffer[parameterbase++];
				}
				else dataforload = stack[stackindex--];
				// Freeing a number past the table, or with no table, does nothing.
				if (scenario.caeArrays != null && dataforload < scenario.caeArrays.length) {
					scenario.caeArrays[dataforload] = null;
				}
				break;

			case 0x1bc: // copy between arrays
				i = codebuffer[parameterbase++]; // get bit flags
				// Bits 1, 2, 4, 8 and 16 take source array, source index, destination array,
				// destination index and amount from the stack, popped in that order, so the amount
				// is pushed first.
				if ((i & 1) == 0) {
					srcarray = codebuffer[parameterbase++];
				}
				else {
					srcarray = stack[stackindex--];
				}
				if ((i & 2) == 0) {
					srcindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else {
					srcindex = stack[stackindex--];
				}
				if ((i & 4) == 0) {
					destarray = codebuffer[parameterbase++];
				}
				else {
					destarray = stack[stackindex--];
				}
				if ((i & 8) == 0) {
					destindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else {
					destindex = stack[stackindex--];
				}
				if ((i & 16) == 0) {
					amount = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else {
					amount = stack[stackindex--];
				}

				// System.arraycopy copies as if through a temporary buffer, so overlapping ranges
				// in one array come out right.
				System.arraycopy(scenario.caeArrays[srcarray], srcindex, scenario.caeArrays[destarray],
						destindex, amount);
				break;

			case 0x1bd: // put value in array element
				i = codebuffer[parameterbase++]; // get bit flags
				if ((i & 1) == 0) {
					destarray = codebuffer[parameterbase++];
				}
				else {
					destarray = stack[stackindex--];
				}
				// Index source by bits 1-2: 0 inline as two words, 2 popped, 4 or 6 read from the
				// counter named by the next word.
				if ((i & 6) == 0) {
					destindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else if ((i & 6) == 2) {
					destindex = stack[stackindex--];
				}
				else {
					destindex = scenario.Counters[codebuffer[parameterbase++]];
				}
				// Value source by bits 3-4: 0 inline as two words, 8 popped, 16 or 24 read from a
				// counter. Array number, index and value are popped in that order.
				if ((i & 24) == 0) {
					value = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16); // value to set
				}
				else if ((i & 24) == 8) {
					value = stack[stackindex--]; // value to set
				}
				else {
					value = scenario.Counters[codebuffer[parameterbase++]]; // value to set
				}
				scenario.caeArrays[destarray][destindex] = value;
				break;
			case 0x1be: // get value from array
				i = codebuffer[parameterbase++]; // get bit flags
				if ((i & 1) == 0) {
					destarray = codebuffer[parameterbase++];
				}
				else {
					destarray = stack[stackindex--];
				}
				// Same operand encoding as 0x1bd for array and index.
				if ((i & 6) == 0) {
					destindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else if ((i & 6) == 2) {
					destindex = stack[stackindex--];
				}
				else {
					destindex = scenario.Counters[codebuffer[parameterbase++]];
				}
				stackindex++; // push onto stack
				stack[stackindex] = scenario.caeArrays[destarray][destindex];
				break;
			case 0x1bf: // inc array element
				i = codebuffer[parameterbase++]; // get bit flags
				if ((i & 1) == 0) {
					destarray = codebuffer[parameterbase++];
				}
				else {
					destarray = stack[stackindex--];
				}
				if ((i & 6) == 0) {
					destindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else if ((i & 6) == 2) {
					destindex = stack[stackindex--];
				}
				else {
					destindex = scenario.Counters[codebuffer[parameterbase++]];
				}
				scenario.caeArrays[destarray][destindex]++;
				break;
			case 0x1c0: // dec array element
				i = codebuffer[parameterbase++]; // get bit flags
				if ((i & 1) == 0) {
					destarray = codebuffer[parameterbase++];
				}
				else {
					destarray = stack[stackindex--];
				}
				if ((i & 6) == 0) {
					destindex = codebuffer[parameterbase++] +
					(codebuffer[parameterbase++] << 16);
				}
				else if ((i & 6) == 2) {
					destindex = stack[stackindex--];
				}
				else {
					destindex = scenario.Counters[codebuffer[parameterbase++]];
				}
				scenario.caeArrays[destarray][destindex]--;
				break;
			case 0x1c1: // get array length
				i = codebuffer[parameterbase++]; // array number
				stackindex++; // push onto stack
				// Reports 0 when there is no table or the slot is free.
				stack[stackindex] = (scenario.caeArrays == null || scenario.caeArrays[i] == null) ? 0 :
					scenario.caeArrays[i].length;
				break;
			case 0x1c2: // get array length
				// Replaces the array number on top with the array length.
				i = stack[stackindex]; // array number
				stack[stackindex] = (scenario.caeArrays == null || scenario.caeArrays[i] == null) ? 0 :
					scenario.caeArrays[i].length;
				break;


			case 0x1d6:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				anindex = -1;
				// Named routines start at word 0 of their own code array; the first matching name
				// wins and an unknown name throws LSException.
				if (scenario.caeRoutineNames != null) {
					for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
						if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
							anindex = k;
						}
					}
				}
				if (anindex == -1) {
					throw new LSException("Invalid routine");
				}

				callstack.push(new Integer(parameterbase));
				callstack.push(codebuffer);
				parameterbase = 0;
				codebuffer = scenario.caeRoutines[anindex];
				break; // call named routine
			case 0x1d7:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				// The name is consumed whether or not the call is taken, so execution goes on
				// after it either way.
				if (boolreg) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break; // boolean set
			case 0x1d8:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				if (!boolreg) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break; // boolean reset
			case 0x1d9:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				if (larged) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break; // GT
			case 0x1da: // LT
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				if (smalld) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break;
			case 0x1db: // GE
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				if (larged || boolreg) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break;
			case 0x1dc: // LE
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				if (smalld || boolreg) {
					anindex = -1;
					if (scenario.caeRoutineNames != null) {
						for (int k = 0; k < scenario.caeRoutineNames.length && anindex == -1; k++) {
							if (scenario.caeRoutineNames[k].equals(strbuf.toString())) {
								anindex = k;
							}
						}
					}
					if (anindex == -1) {
						throw new LSException("Invalid routine");
					}

					callstack.push(new Integer(parameterbase));
					callstack.push(codebuffer);
					parameterbase = 0;
					codebuffer = scenario.caeRoutines[anindex];
				}
				break;
			case 0x1dd:
				if (boolreg) {
					// Conditional returns pop the same two-entry frame as 0x50.
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break; // conditional return
			case 0x1de:
				if (!boolreg) {
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break; // conditional return
			case 0x1df: // GT
				if (larged) {
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break;
			case 0x1e0: // LT
				if (smalld) {
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break;
			case 0x1e1: // GE
				if (larged || boolreg) {
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break;
			case 0x1e2:
				if (smalld || boolreg) {
					codebuffer = (int[]) callstack.pop();
					parameterbase = ((Integer) callstack.pop()).intValue();
				}
				break; // LE
				// print and run simple resources
			case 0x1f4:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				printText(strbuf.toString());
				repaint();
				break;
			case 0x1f5:
				// The delay operand is multiplied by 10 before Wait.
				Wait(codebuffer[parameterbase++] * 10);
				break;
			case 0x1f6:
				addAllUnits();
				break;
			case 0x1f7:
				removeAllUnits();
				break; // remove all units
			case 0x1f8:
				for (stx = 0; stx < scenario.Teams.length; stx++) {
					// RoundsUntilForgotten has one entry per team; each is set to that team's
					// memory length.
					agent.RoundsUntilForgotten[stx] = scenario.Teams[stx].MemoryLength;
				} break;
			case 0x1f9:
				for (stx = 0; stx < scenario.Teams.length; stx++) {
					agent.RoundsUntilForgotten[stx] = 0;
				} break;
			case 0x1fa: // animate then set map contents at LWP
				// Operands: word 1 is the new map contents, word 2 the frame count n, then n pairs
				// of picture and delay; word 0 is skipped. Frames only show when the agent's team
				// is human or an enemy can see it, but the contents are always set.
				if (scenario.Teams[agent.team].IsHuman() ||
						(agent.IsVisibleToEnemies())) {
					for (stx = 0; stx < codebuffer[parameterbase + 2]; stx++) {
						// A map cell p draws at screen cell 2 * (p - MapTL) + 1, so the cell at
						// MapTL draws at (1,1).
						printPic(codebuffer[parameterbase + 3 + stx +
						                    stx] + scenario.BaseSpecialPic, (LWP.x -
						                    		MapTL.x << 1) + 1, (LWP.y - MapTL.y << 1) + 1);
						repaint();
						Wait(codebuffer[parameterbase + 4 + stx + stx] * 10);
					}
				}
				scenario.SetMapContents(LWP, codebuffer[parameterbase + 1]);
				// Skips 3 + 2n words, so 2 frames take 7.
				parameterbase += 3 + codebuffer[parameterbase + 2] * 2;
				break;
			case 0x1fb: // replace map contents everywhere
				for (stx = 0; stx < scenario.MapWidth; stx++) {
					for (int k = 0; k < scenario.MapHeight; k++) {
						// Every cell equal to the first operand takes the second.
						if (scenario.GetMapContents(stx, k) == codebuffer[parameterbase])
							scenario.SetMapContents(stx, k, codebuffer[parameterbase + 1]);
					}
				}
				parameterbase += 2;
				break;
			case 0x1fc:
				removeOneUnit(agent);
				scenario.RemoveUnit(agent);
				break; // remove one unit
			case 0x1fd:
				PaintMap(MapTL);
				break; // paint map
			case 0x1fe:
				DisplayBorder(agent.team);
				break; // display border
			case 0x1ff:
				CheckForEndgame();
				break; // test for winner
			case 0x200:
				repaint();
				break; // redraw screen
			case 0x201: // spend action points
				// Cost is DIV of the burden-adjusted points by the operand. If it exceeds the
				// current points the event returns the next word, and a human team also sees the
				// message.
				i = DIV(agent.burdonAdjustedActionPoints, codebuffer[parameterbase++]);
				if (i > agent.currentActionPoints) {
					if (scenario.Teams[agent.team].IsHuman()) {
						Error("/U/I/Q0E06NOT//ENOUGH//ACTION//POINTS");
					}
					return codebuffer[parameterbase];
				}
				agent.currentActionPoints -= i;
				// Skip the failure value once the points are spent.
				parameterbase++;
				break;
				// put unit on map
			case 0x202:
				// The record below is read word by word in fixed order; adding or moving a field
				// shifts every later one.
				agent = new Unit(scenario);
				scenario.AddUnit(agent, this);
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				agent.name = strbuf.toString();
				agent.unitType = codebuffer[parameterbase++];
				agent.headding = codebuffer[parameterbase++];
				// i is the per-team count; morale values, victory point values and
				// RoundsUntilForgotten all get i entries.
				i = codebuffer[parameterbase++]; // number of per-team values
				agent.MorraleValues = new int[i];
				for (stx = 0; stx < i; stx++) agent.MorraleValues[stx] =
					codebuffer[parameterbase++];
				agent.VictoryPointValues = new int[i];
				for (stx = 0; stx < i; stx++) agent.VictoryPointValues[stx] =
					codebuffer[parameterbase++];
				agent.ItemWhenDead = codebuffer[parameterbase++];
				agent.terrainBand = codebuffer[parameterbase++];
				agent.team = codebuffer[parameterbase++];
				agent.strength = codebuffer[parameterbase++];
				agent.agility = codebuffer[parameterbase++];
				agent.weaponSkill = codebuffer[parameterbase++];
				agent.closeCombatDamage = codebuffer[parameterbase++];
				agent.toughness = codebuffer[parameterbase++];
				agent.size = codebuffer[parameterbase++];
				agent.maxSizeCarried = codebuffer[parameterbase++];
				agent.fatigue = codebuffer[parameterbase++];
				agent.currentActionPoints = codebuffer[parameterbase++];
				agent.maxActionPoints = codebuffer[parameterbase++];
				agent.currentConstitution = codebuffer[parameterbase++];
				agent.maxConstitution = codebuffer[parameterbase++];
				agent.currentStamina = codebuffer[parameterbase++];
				agent.maxStamina = codebuffer[parameterbase++];
				agent.currentMorrale = codebuffer[parameterbase++];
				agent.maxMorrale = codebuffer[parameterbase++];
				for (stx = 0; stx < 4; stx++)
					agent.armour[stx] = codebuffer[parameterbase++];
				agent.armourWeight = codebuffer[parameterbase++];
				// The start round is relative to the turn of creation: 2 during turn 5 gives 7.
				agent.startRound = codebuffer[parameterbase++] + scenario.CurrentTurn;
				agent.startLevels = codebuffer[parameterbase++];
				// Start Y comes before start X in the record, and DY before DX.
				agent.startY = codebuffer[parameterbase++];
				agent.startX = codebuffer[parameterbase++];
				agent.startDY = codebuffer[parameterbase++];
				agent.startDX = codebuffer[parameterbase++];
				agent.flags = codebuffer[parameterbase++];
				// Each flag field is a low word plus a high word shifted by 11: 5 and 2 give 5 +
				// 4096 = 4101.
				agent.flags += codebuffer[parameterbase++] << 11;
				agent.flags2 = codebuffer[parameterbase++];
				agent.flags2 += codebuffer[parameterbase++] << 11;
				agent.TargetPatrolWayPointNumber = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				// With a count of 0 the patrol route, and TerrainsWantToDestroy below, are not set
				// here.
				if (j > 0) {
					agent.PatrolRouteWayPoints = new int[j];
					for (int k = 0; k < agent.PatrolRouteWayPoints.length; k++) {
						agent.PatrolRouteWayPoints[k] = codebuffer[parameterbase++];
					}
				}
				agent.RegionThreatValues = new int[codebuffer[parameterbase++]];
				for (stx = 0; stx < agent.RegionThreatValues.length; stx++) {
					agent.RegionThreatValues[stx] = codebuffer[parameterbase++];
				}
				agent.RoundsUntilForgotten = new int[i];
				for (stx = 0; stx < i; stx++) {
					agent.RoundsUntilForgotten[stx] = 0;
				}
				agent.MinRangeAimedAttempted = codebuffer[parameterbase++];
				agent.MinRangeSnapAttempted = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				if (j > 0) {
					agent.TerrainsWantToDestroy = new int[j];
					for (int k = 0; k < agent.TerrainsWantToDestroy.length; k++) {
						agent.TerrainsWantToDestroy[k] = codebuffer[parameterbase++];
					}
				}


				// death effects code
				j = codebuffer[parameterbase++] +
				(codebuffer[parameterbase++] << 12);
				// The death effects length is the low word plus the high word shifted by 12,
				// unlike the flags' 11: 100 and 1 give 4196 words, copied as they stand.
				if (j > 0) {
					agent.DeathEffects = new int[j];
					System.arraycopy(codebuffer, parameterbase, agent.DeathEffects, 0,
							agent.DeathEffects.length);
					parameterbase += agent.DeathEffects.length;
				}
				else agent.DeathEffects = null;

				// get held items
				agent.itemHeld = null;

				// Each held item takes three words: item number, ammo, and 1 when it is the item
				// in hand; when several are marked the last wins.
				for (j = codebuffer[parameterbase++]; j > 0; j--) {
					Item it = new Item(scenario, codebuffer[parameterbase++]);
					it.ammo = codebuffer[parameterbase++];
					it.owner = agent.number;
					scenario.AddItem(it);
					if (codebuffer[parameterbase++] == 1) agent.itemHeld = it;
				}
				// The unit's item in hand becomes the current item, null when none was marked.
				holditem = agent.itemHeld;
				break;
			case 0x203: // move unit
				// Operands: mode, heading, x, y; x and y are sign-extended 16-bit words.
				LWPT.setLocation(((codebuffer[parameterbase + 2] > 32767) ?
						(codebuffer[parameterbase + 2] | 0xffff0000) : codebuffer[parameterbase + 2]),
						((codebuffer[parameterbase + 3] > 32767) ?
								(codebuffer[parameterbase + 3] | 0xffff0000) :
									codebuffer[parameterbase + 3]));
				// Mode bits 1-2: 2 uses the event position, 6 offsets x and y by the agent's
				// position, any other value uses x and y as given.
				if ((codebuffer[parameterbase] & 0x6) == 0x2) {
					LWPT.setLocation(wmappos);
				}
				if ((codebuffer[parameterbase] & 0x6) == 0x6) {
					LWPT.translate(agent.MapPos.x, agent.MapPos.y);
				}
				// Heading 0xfff keeps the current heading.
				if (codebuffer[parameterbase + 1] != 0x00000fff) {
					agent.headding = codebuffer[parameterbase + 1];
					agent.CalculateUnitPicture();
				}

				// Mode bit 0 charges the move cost to action points and adds it to fatigue; when
				// both coordinates change the cost is 2 lower.
				if ((codebuffer[parameterbase] & 0x1) == 0x1) {
					movecost = ConsiderMove(agent, LWPT, true);
					if (agent.MapPos.x != LWPT.x && agent.MapPos.y != LWPT.y) {
						movecost.x -= 2;
					}
					agent.currentActionPoints -= movecost.x;
					agent.fatigue += movecost.x;
				}
				agent.MoveUnit(LWPT);
				CenterMap(LWPT);
				addVisibleUnits(agent.team);
				// Mode bit 3 plays sound 3 and waits for it.
				if ((codebuffer[parameterbase] & 0x8) == 0x8)
					SoundObjects[3].PlayWait();
				PaintMap(MapTL);
				PrintUnitDetails(agent);
				repaint();
				Wait(0);
				CheckForAndDoOpportunityFire(agent);
				// A move that leaves no action points puts the unit back at its last valid
				// position.
				if (agent.currentActionPoints == 0)
					agent.RestoreLastValidPosition(this);
				// The four operand words were read in place and are skipped only here.
				parameterbase += 4;
				break;
			case 0x204:
				strbuf = new StringBuffer(20);
				while (codebuffer[parameterbase++] != 10)
					strbuf.append((char) codebuffer[parameterbase - 1]);
				Error(strbuf.toString());
				break; // error
			case 0x205:
				// The explosion is queued at LWP and the queue runs at once.
				ExplodeList.addElement(new ExplodeData(codebuffer[parameterbase++], LWP));
				DoExplosions(information);
				break;
			case 0x206:
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				ExplodeList.addElement(new ExplodeData(codebuffer[parameterbase++],
						new Point(i, j)));
				DoExplosions(information);
				break;
			case 0x207:
				SoundObjects[codebuffer[parameterbase++]].Play();
				break; // play sound
			case 0x208:
				SoundObjects[codebuffer[parameterbase++]].Stop();
				break;
			case 0x209:
				SoundObjects[codebuffer[parameterbase++]].Loop();
				break;
			case 0x20a: // copy sound object reference
				i = codebuffer[parameterbase++];
				j = codebuffer[parameterbase++];
				// The destination table grows to fit; both slots then share one sound object.
				if (j >= SoundObjects.length) {
					LaserSquadSoundObject[] lclSoundObjects = new LaserSquadSoundObject[j +
					                                                                    1];
					System.arraycopy(SoundObjects, 0, lclSoundObjects, 0, SoundObjects.length);
					SoundObjects = lclSoundObjects;
				}
				SoundObjects[j] = SoundObjects[i];
				break;
			case 0x20b:
			case 0x20c:
				// 0x20b takes the damage as an operand, 0x20c pops it; the damage type word
				// follows in both.
				if (codebuffer[parameterbase - 1] == 0x20b) i = codebuffer[parameterbase++];
				else i = stack[stackindex--];
				// get damage variable
				j = codebuffer[parameterbase++]; // damage type, 1 bypasses armour
				if (agent != null) DamageUnit(agent, i, j == 1);
				break; // damage unit
			case 0x20d:
				printInt(stack[stackindex--]);
				break; // print value
			case 0x20e:
				printText(agent.name);
				break; // print current unit name
			case 0x20f:
				printText(holditem.GetName());
				break; // print current Item name
			case 0x210: // print terrain name
				printText(scenario.Terrains[stack[stackindex--]].name);
				break;
			case 0x211:
				i = codebuffer[parameterbase++]; // set map terrain.
				if (scenario.IsUnit(LWP)) {
					// The unit index is the map contents minus BaseUnitPic. Terrain under a unit
					// is stored in the unit when it covers terrain, otherwise on the items at LWP.
					j = scenario.Units[scenario.GetMapContents(LWP) - scenario.BaseUnitPic].UnderneathUnit;
					if (scenario.IsTerrain(j)) scenario.Units[scenario.GetMapContents(LWP) -
					                                          scenario.BaseUnitPic].UnderneathUnit = i;

					else {
						j = 0;
						while (j < scenario.Items.length) {
							if (scenario.Items[j] != null &&
									scenario.Items[j].MapPos.equals(LWP))
								scenario.Items[j].terrainUnder = i;
							j++;
						}
					}
				}
				else if (scenario.IsItem(LWP)) {
					j = 0;
					while (j < scenario.Items.length) {
						if (scenario.Items[j] != null &&
								scenario.Items[j].MapPos.equals(LWP))
							scenario.Items[j].terrainUnder = i;
						j++;
					}
				}
				else scenario.SetMapContents(LWP, i);
				break;
			case 0x212:
				SoundObjects[codebuffer[parameterbase++]].PlayWait();
				break; // play sound and wait
			case 0x213:
				SoundObjects[codebuffer[parameterbase]] =
					new LaserSquadSoundObject(codebuffer[parameterbase], this, !bPlaySound);
				parameterbase++;
				break;
			case 0x214:
				stackindex++; // get sound length
				stack[stackindex] = (int) SoundObjects[codebuffer[parameterbase++]].GetSoundLength();
				break;
			default:
				// Any unknown opcode ends the event with LSException.
				System.out.println("FUBAR");
				throw new LSException("/P0B02MISCELANIOUS PROCESSOR ERROR/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
			} // case
		} // loop
	} // eventprocessor



	/**
	 * Index i maps to bit 1<<i: O=1 left, P=2 right, Q=4 up, A=8 down, space=16 fire.
	 * IsLeft..IsFire depend on this order. Bit 32 is set only by SetBackToArmour.
	 */
	private int[] Keys = { KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q,
			KeyEvent.VK_A, KeyEvent.VK_SPACE };

	// Start DEBUG
	/*
	 * A - Get Key
	 * B - Wait For Key Press
	 * C - Wait For Key
	 * D - Wait For Char
	 * G(Num) - Asynchronus User Input
	 * H(x-y-) - Asynchronus Computer Input (Problem of thread interleaving on
	 * diffrent runs)
	 * J<Filename>0000 - Input Scenario
	 * K<data.Length in hex (8)><data> - Saved Game
	 */

	private boolean bFinishedWithLoadSaveWindow = true;
	private boolean LoadSavedGame() {
		Scenario Scn = null;
		String sError = null;

		if (sDebugInput != null) {
			if (sbDebugUserInputLog.charAt(0) != 'K') return false;
			// The header is 'K' plus 8 hex digits of length, so "K0000001A" is followed by 26
			// characters of saved game.
			int iScenarioLength = Integer.parseInt(sbDebugUserInputLog
					.substring(1, 9), 16);
			sbDebugUserInputLog.delete(0, 9);
			try {
				Scn = LaserSquadScenarioFile.GetScenarioFromString(
						sbDebugUserInputLog.substring(0, iScenarioLength), this);
			} catch (LSException e) {
				System.out.println("Failed to load saved game");
			}
			// The data is removed so the next log entry is at the head before asynchronous entries
			// are started.
			sbDebugUserInputLog.delete(0, iScenarioLength);
			System.gc();
			scenario = Scn;
			CheckForAsynchronusDebugUserInput();
			return true;
		} else {
			if (fParentFrame == null || !bUseFileLoadSave) {
				setLayout(new BorderLayout());

				TextArea taFile = new TextArea();
				add("Center", taFile);

				Panel pDone = new Panel();
				add("South", pDone);

				Button bDone = new Button("Done");
				bDone.addActionListener(this);
				pDone.add(bDone);

				Label lTitle = new Label(
					"Loading: Paste text of saved game and click 'Done'");
				add("North", lTitle);

				taFile.requestFocusInWindow();
				validate();
				bFinishedWithLoadSaveWindow = false;
				// actionPerformed sets the flag from the event thread when Done is clicked.
				while (!bFinishedWithLoadSaveWindow)
					Wait(10);

				cls();
				remove(pDone);
				remove(taFile);
				remove(lTitle);
				validate();

				try {
					// The text area is read after removal; only its contents are needed.
					Scn = Scenario.InputScenario(this, taFile, null,
							sbDebugUserInputLog);
				} catch (LSException e) {
					sError = e.getMessage();
				}

				if (fParentFrame == null) showStatus("Done");
			} else {
				FileDialog fPicker = new FileDialog(fParentFrame,
						"Load Saved Game", FileDialog.LOAD);
				fPicker.setFile("*.txt");
				fPicker.show();
				// A null file means the dialog was cancelled.
				if (fPicker.getFile() == null) return false;
				try {
					Scn = Scenario.InputScenario(this, null, fPicker
							.getDirectory().concat(fPicker.getFile()),
							sbDebugUserInputLog);
				} catch (LSException e) {
					sError = e.getMessage();
				}
			}
		}//End not DEBUG

		if (sError != null) {
			cls();
			printText(sError);
			repaint();
			WaitForKey();
			SoundObjects[0].PlayWait();
			return false;
		}

		scenario = Scn;
		return true;
	}

	private void SavedGame() {
		if (fParentFrame == null || !bUseFileLoadSave) {

			setLayout(new BorderLayout());

			TextArea Save = new TextArea();
			scenario.OutputScenario(Save, null);
			Save.setEditable(false);
			Save.selectAll();
			add("Center", Save);

			Panel pDone = new Panel();
			add("South", pDone);

			Button bDone = new Button("Done");
			bDone.addActionListener(this);
			pDone.add(bDone);

			Label lTitle = new Label("Saving: Copy text and save it unedited.");
			add("North", lTitle);

			Save.requestFocusInWindow();
			validate();
			bFinishedWithLoadSaveWindow = false;
			while (!bFinishedWithLoadSaveWindow)
				Wait(10);

			cls();
			remove(pDone);
			remove(Save);
			remove(lTitle);
			validate();
		} else {
			FileDialog fPicker = new FileDialog(fParentFrame,
					"Save Game Data", FileDialog.SAVE);
			fPicker.setFile("*.txt");
			fPicker.show();
			if (fPicker.getFile() == null) return;
			String sInfo = scenario.OutputScenario(null, fPicker.getDirectory()
					.concat(fPicker.getFile()));
			cls();
			printText(sInfo);
			repaint();
			SoundObjects[1].PlayWait();
			// Any message other than this exact string is held on screen for 2 seconds.
			if (!sInfo.equals("/U/P0A09/Q8584SAVE SUCESSFUL")) Wait(2000);
		}
	}

	private void DisplayBriefing() {
		setLayout(new BorderLayout());
		BriefingPanel BP = new BriefingPanel(scenario, this);
		add("Center", BP);
		validate();
	}

	/**
	 * SetMute receives the inverse of the new state. An unchanged state is a no-op.
	 */
	private void SetMuteOff(boolean bState) {
		if (bState == bPlaySound) return;
		bPlaySound = bState;
		for (int i = 0; i < SoundObjects.length; i++)
			SoundObjects[i].SetMute(!bState);
	}

	/**
	 * Each menu change is logged as a two-letter G code, or "G-" for an unknown label, and only
	 * while recording.
	 */
	public void itemStateChanged(ItemEvent e) {
		String sVar = "G-";

		CheckboxMenuItem menu = (CheckboxMenuItem) e.getSource();
		if (menu.getLabel().equals("Report Bugs")) {
			bReportBugs = menu.getState();
			sVar = bReportBugs ? "GK" : "GJ";
		}
		if (menu.getLabel().equals("Sound")) {
			SetMuteOff(menu.getState());
			sVar = menu.getState() ? "GC" : "GD";
		}
		if (menu.getLabel().equals("Fit Screen")) {
			bFillScreen = menu.getState();
			sVar = bFillScreen ? "GE" : "GF";
		}
		if (menu.getLabel().equals("Text Save")) {
			// A checked "Text Save" turns file dialogs off.
			bUseFileLoadSave = !menu.getState();
			sVar = bUseFileLoadSave ? "GH" : "GG";
		}
		if (sDebugInput == null) sbDebugUserInputLog.append(sVar);
	}

	public void actionPerformed(ActionEvent e) {
		String sVar = "G-";

		if (e.getActionCommand().equals("Done")) {
			sVar = "GA";
			bFinishedWithLoadSaveWindow = true;
		}
		if (e.getActionCommand().equals("Briefing")) {
			sVar = "GB";
			DisplayBriefing();
		}
		if (e.getActionCommand().equals("Back to Armour")) {
			sVar = "GI";
			SetBackToArmour(true);
		}
		if (sDebugInput == null) sbDebugUserInputLog.append(sVar);
	}

	private boolean LoadScenario(String Filename) {

		// Filename must not contain "0000", since the first occurrence ends the entry.
		if (sDebugInput == null)
			sbDebugUserInputLog.append("J" + Filename + "0000");
		else {
			CheckNextActionsLogEntry('J', "Expecting filename.");
			String sTrueFilename = sbDebugUserInputLog.substring(1,
					sbDebugUserInputLog.indexOf("0000"));
			if (!Filename.equals(sTrueFilename))
				System.out.println(Filename + " requested, but loading "
						+ sTrueFilename);
			// On replay the logged name replaces the requested one.
			Filename = sTrueFilename;
			sbDebugUserInputLog.delete(0, sbDebugUserInputLog.indexOf("0000") + 4);
			CheckForAsynchronusDebugUserInput();
		}

		Scenario Scn = null;
		if (fParentFrame == null) showStatus("Loading Scenario......");
		try {
			Scn = Scenario.LoadScenario(this, Filename);
		} catch (LSException e) {
			cls();
			printText(e.getMessage());
			repaint();
			if (fParentFrame == null) showStatus("Error");
			WaitForKey();
			if (fParentFrame == null) showStatus("Done");
			return false;
		}
		scenario = Scn;

		if (fParentFrame == null) showStatus("Done");
		return true;
	}

	private int TargetingKeyPressed = 0;
	private volatile int LastKeyPressed = 0;
	private char LastCharPressed = 0;

	public synchronized void keyPressed(KeyEvent e) {
		for (int i = 0; i < 5; i++)
			if (Keys[i] == e.getKeyCode())
				TargetingKeyPressed |= (1 << i);
	}

	public synchronized void keyReleased(KeyEvent e) {
		for (int i = 0; i < 5; i++)
			if (Keys[i] == e.getKeyCode())
				TargetingKeyPressed -= (TargetingKeyPressed & (1 << i));
		// The key is recorded on release, so WaitForKey and WaitForChar return after a key is let
		// go. The char is set first: WaitForChar returns it as soon as the key code appears.
		LastCharPressed = Character.toUpperCase(e.getKeyChar());
		LastKeyPressed = e.getKeyCode();
	}

	public void keyTyped(KeyEvent e) {}

	// end Keylistener

	private boolean IsFire(int KeysPressed) {
		return ((KeysPressed & 16) == 16);
	}

	private boolean IsLeft(int KeysPressed) {
		return ((KeysPressed & 1) == 1);
	}

	private boolean IsRight(int KeysPressed) {
		return ((KeysPressed & 2) == 2);
	}

	private boolean IsUp(int KeysPressed) {
		return ((KeysPressed & 4) == 4);
	}

	private boolean IsDown(int KeysPressed) {
		return ((KeysPressed & 8) == 8);
	}

	private synchronized int getTargetingKeyPressed() {
		return TargetingKeyPressed;
	}

	private synchronized void SetBackToArmour(boolean bGoToArmour) {
		// Bit 32 is cleared first, so calling with false withdraws a pending request.
		TargetingKeyPressed -= TargetingKeyPressed & 32;
		if (bGoToArmour) TargetingKeyPressed |= 32;
	}

	/**
	 * The whole bitmask is returned and logged in decimal, so left plus fire gives "B17".
	 */
	private int WaitForNewKeyPress() {
		if (sDebugInput == null) {
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			} while (getTargetingKeyPressed() == 0);
			int key = getTargetingKeyPressed();
			sbDebugUserInputLog.append("B" + Integer.toString(key));
			return key;
		}

		CheckNextActionsLogEntry('B', "Expecting WaitForNewKeyPress.");
		int iReturn = ExtractActionsLogInt();
		CheckForAsynchronusDebugUserInput();
		return iReturn;
	}

	/**
	 * Returns 0 left, 1 right, 2 up, 3 down, 4 fire, 5 back to armour. Held keys are first drained
	 * so one press is not read twice. Combined bits such as 3 keep waiting.
	 */
	private int GetKey() {
		if (sDebugInput != null) {
			CheckNextActionsLogEntry('A', "Expecting GetKey.");
			int iReturn = 0;
			switch (sbDebugUserInputLog.charAt(1)) {
				case 'D' :
					iReturn = KEYDOWN;
					break;
				case 'L' :
					iReturn = KEYLEFT;
					break;
				case 'R' :
					iReturn = KEYRIGHT;
					break;
				case 'S' :
					iReturn = KEYSELECT;
					break;
				case 'U' :
					iReturn = KEYUP;
					break;
				case 'B' :
					iReturn = KEYBACKTOARMOUR;
					break;
			}
			sbDebugUserInputLog.delete(0, 2);
			CheckForAsynchronusDebugUserInput();
			return iReturn;
		}
		// Clear Keyboard Buffer
		while (getTargetingKeyPressed() != 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {}
		}
		// Wait for key
		while (true) {
			switch (getTargetingKeyPressed()) {
				case 0 :
					continue;
				case 1 :
					sbDebugUserInputLog.append("AL");
					return KEYLEFT;
				case 2 :
					sbDebugUserInputLog.append("AR");
					return KEYRIGHT;
				case 4 :
					sbDebugUserInputLog.append("AU");
					return KEYUP;
				case 8 :
					sbDebugUserInputLog.append("AD");
					return KEYDOWN;
				case 16 :
					sbDebugUserInputLog.append("AS");
					return KEYSELECT;
				case 32 :
					sbDebugUserInputLog.append("AB");
					return KEYBACKTOARMOUR;
			}
		}
	}

	private int WaitForKey() {
		if (sDebugInput == null) {
			LastKeyPressed = 0;
			while (LastKeyPressed == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
			}
			sbDebugUserInputLog.append("C" + Integer.toString(LastKeyPressed));
			return LastKeyPressed;
		}

		CheckNextActionsLogEntry('C', "Expecting WaitForKey.");
		int iReturn = ExtractActionsLogInt();
		CheckForAsynchronusDebugUserInput();
		return iReturn;
	}

	private char WaitForChar() {
		if (sDebugInput == null) {
			LastKeyPressed = 0;
			while (LastKeyPressed == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
			}
			// The char is logged as its code, so 'Y' is "D89", and replay casts it back.
			sbDebugUserInputLog.append("D" + Integer.toString(LastCharPressed));
			return LastCharPressed;
		}

		CheckNextActionsLogEntry('D', "Expecting WaitForChar.");
		char cReturn = (char) ExtractActionsLogInt();
		CheckForAsynchronusDebugUserInput();
		return cReturn;
	}

	private void Wait(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}

	private void CheckNextActionsLogEntry(char Id, String Str) {

		if (sbDebugUserInputLog.length() == 0) {
			System.out
					.println("Actions Buffer empty - Probably bug now fixed :)");
			System.exit(1);
		}

		// On replay any mismatch between the expected call and the log head prints the log and
		// stops the program.
		if (sbDebugUserInputLog.charAt(0) != Id) {
			System.out
					.println("DebugUserInputLog corruption - " + Str);
			System.out.println(sbDebugUserInputLog.toString());
			int i = 1 / 0; //Force Error trace
			System.exit(1);
		}
	}

	/**
	 * Reads the decimal digits after the one-letter tag and removes both. "B17C65" gives 17 and
	 * leaves "C65". At least one digit must follow the tag.
	 */
	private int ExtractActionsLogInt() {
		int i = 1;
		while (i < sbDebugUserInputLog.length()
				&& Character.isDigit(sbDebugUserInputLog.charAt(i)))
			i++;
		int iReturn = Integer.parseInt(sbDebugUserInputLog.substring(1, i));
		sbDebugUserInputLog.delete(0, i);
		return iReturn;
	}

	// Starts a thread for each asynchronus user (G) or computer (H) input at the head of the log

	private void CheckForAsynchronusDebugUserInput() {

		if (sbDebugUserInputLog.length() == 0) return;

		if (sbDebugUserInputLog.charAt(0) == 'G'
				|| sbDebugUserInputLog.charAt(0) == 'H') {
			// A G entry is exactly two characters. An H entry runs up to the first '-' and the
			// digits after it, so "H5-7" is taken whole.
			int i = 2;
			if (sbDebugUserInputLog.charAt(0) == 'H') {
				i = sbDebugUserInputLog.indexOf("-") + 1;
				while (i < sbDebugUserInputLog.length()
						&& Character.isDigit(sbDebugUserInputLog.charAt(i)))
					i++;
			}
			// The entry travels in the thread name. It is removed before the recursive call so
			// that consecutive entries each start their own thread.
			Thread t = new Thread(this, "DoAsynchronusDebugUserInput"
					+ sbDebugUserInputLog.substring(0, i));
			sbDebugUserInputLog.delete(0, i);
			t.start();
			CheckForAsynchronusDebugUserInput();
		}

	}

	// end Debug

	/***********************************************************************************/

	/* Simulatneous Threads */
	private Thread TerrainAnnimator = null;
	private Vector AnnimationThreadInformation;
	private int UnderCursor;

	/**
	 * Every paint to LSGraph from the game, cursor-blink and animator threads passes through this
	 * one synchronized method, so frames never interleave. The request codes are 0 animate step, 1
	 * start animator, 2 stop animator, 3/6 blink toggle, 4/7 new cursor, 5/8 end cursor, 9 XOR
	 * cross, 10 start fire cursor, 11 end fire cursor. Only 3 and 6 return a nonzero delay in
	 * milliseconds.
	 */
	private synchronized int OneThingAtATime(int Request, Object X) {

		int Time = 0;

		switch (Request) {
			case 0 : //Terrain Annimator
				if (AnnimationThreadInformation != null
						&& AnnimationThreadInformation.size() > 0) {
					for (int i = 0; i < AnnimationThreadInformation
							.size(); i++) {
						// Each entry is laid out as [frame index, countdown, x, y, pic, delay,
						// pic, delay...]. The frame index steps by 2 from 4 and wraps back to 4 at
						// j.length, so the array needs an even length of at least 6. With length 8
						// the index runs 4, 6, 4.
						int j[] = (int[]) AnnimationThreadInformation
								.elementAt(i);

						if (j[1] > 0)
							j[1]--;
						else {
							j[0] += 2;
							if (j[0] == j.length) j[0] = 4;
							j[1] = j[j[0] + 1];

							// printPic takes 16-pixel units, so repaint shifts by 4. A cell is 2
							// units, 32 pixels: x=5 paints pixels 80 to 111.
							printPic(j[j[0]] + scenario.BaseSpecialPic,
								j[2], j[3]);
							repaint(j[2] << 4, j[3] << 4, 32, 32);
						}
					}
				}
				break;

			case 1 : //NewTerrain Animator

				if (TerrainAnnimator != null) {
					TerrainAnnimator.interrupt();
					TerrainAnnimator = null;
					AnnimationThreadInformation = null;
				}
				TerrainAnnimator = new Thread(this, "TerrainAnnimator");
				AnnimationThreadInformation = (Vector) X;
				TerrainAnnimator.start();

				break;

			case 2 : //End Terrain Annimator
				if (TerrainAnnimator != null) {
					TerrainAnnimator.interrupt();
				}
				TerrainAnnimator = null;
				AnnimationThreadInformation = null;
				break;

			case 3 : //Cooridnate Cursor on or off
				// A map cell at MapView is offset by one unit of border, so MapView.x=3 is
				// printPic x 7 and pixel 112.
				if (CursorState)
					printPic(UnderCursor, (MapView.x << 1) + 1,
						(MapView.y << 1) + 1);
				else {
					LSGraph.setColor(Color.black);
					LSGraph.fillRect((MapView.x << 5) + 16,
						(MapView.y << 5) + 16, 32, 32);
				}
				CursorState = !CursorState;
				repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32, 32);
				// The restored tile stays for 200 ms and a drawn cursor shows for 100 ms.
				Time = !CursorState ? 200 : 100;
				break;

			case 4 : //New UnitCursor

				if (CursorBlink != null) { //Other UnitCursor?
					CursorBlink.interrupt(); // stop other cursor
					CursorBlink = null;
					if (CursorState) printPic(UnderCursor, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
					repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32,
						32);
				}

				// X must be a Unit here and an Integer in case 7, or the cast throws.
				UnderCursor = ((Unit) X).picture;

				CursorBlink = new Thread(this, "UnitCursor");
				CursorBlink.setPriority(Thread.MAX_PRIORITY);
				CursorState = false;

				LSGraph.setColor(Color.black);
				LSGraph.fillRect((MapView.x << 5) + 16, (MapView.y << 5) + 16,
					32, 32);

				CursorBlink.start();

				repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32, 32);

				break;

			case 5 : //End Cursor
			// Request 8 behaves exactly as 5.
			case 8 :
				if (CursorBlink != null) CursorBlink.interrupt(); // stop other cursor
				CursorBlink = null; // end thread
				if (CursorState) {
					printPic(UnderCursor, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
					repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32,
						32);
					Wait(0);
				}
				break;

			case 6 : //Toggle userCursor
				if (CursorState) {
					printPic(UnderCursor, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
				} else {
					printPic(scenario.CursorPic, (MapView.x << 1) + 1,
						(MapView.y << 1) + 1);
				}
				CursorState = !CursorState;
				repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32, 32);
				Time = !CursorState ? 200 : 100;
				break;

			case 7 : //New Cursor

				if (CursorBlink != null) { //Other cursor?
					CursorBlink.interrupt(); // stop other cursor
					CursorBlink = null;
					if (CursorState) printPic(UnderCursor, (MapView.x << 1) + 1, (MapView.y << 1) + 1);
					repaint((MapView.x << 5) + 16, (MapView.y << 5) + 16, 32,
						32);
				}

				UnderCursor = ((Integer) X).intValue();

				CursorBlink = new Thread(this, "cursor");
				CursorBlink.setPriority(Thread.MAX_PRIORITY);
				CursorState = false;

				CursorBlink.start();

				break;

			case 9 : //Cyclic Process (Flashing)
				LSGraph.setColor(Color.white);
				// XOR drawing means the same cross drawn twice erases itself, so CursorState must
				// track whether it is showing.
				LSGraph.setXORMode(Color.black);
				LSGraph.drawLine(FireCursor.x, FireCursor.y - 10,
					FireCursor.x, FireCursor.y + 10);
				LSGraph.drawLine(FireCursor.x - 10, FireCursor.y,
					FireCursor.x + 10, FireCursor.y);
				LSGraph.setPaintMode();
				repaint(16, 16, 352, 352);
				CursorState = !CursorState;
				break;

			case 10 : //Fire Cursor

				if (CursorBlink != null) { // stop other cursor
					CursorBlink.interrupt();
				}

				CursorBlink = new Thread(this, "FireCursor");
				CursorBlink.setPriority(Thread.MAX_PRIORITY);
				CursorState = false;

				CursorBlink.start();

				break;

			case 11 :
				// CursorBlink is dereferenced unchecked, so this must only follow a running cursor
				// such as case 10.
				CursorBlink.interrupt(); // kill cursor
				CursorBlink = null;
				if (CursorState) {
					LSGraph.setColor(Color.white);
					LSGraph.setXORMode(Color.black);
					LSGraph.drawLine(FireCursor.x, FireCursor.y - 10,
						FireCursor.x, FireCursor.y + 10);
					LSGraph.drawLine(FireCursor.x - 10, FireCursor.y,
						FireCursor.x + 10, FireCursor.y);
					LSGraph.setPaintMode();
					repaint(16, 16, 352, 352);
					Wait(0);
				}
				break;

		}
		return Time;
	}


  private static final String[] DefineKeyStrings =
  {
    "/P0E05/Q0D05LEFT> /Q0C04",
    "/P1005/Q0D05RIGHT>/Q0C04",
    "/P1205/Q0D05UP>   /Q0C04",
    "/P1405/Q0D05DOWN> /Q0C04",
    "/P1605/Q0D05SELECT>/Q0C04",
  };

  public void run()
  {
    Thread thIDontSeeWhy = Thread.currentThread();
    int iAutoLoadGame = 0;
//###########################################################################################################
//######### MAIN GAME LOOP ##################################################################################
//###########################################################################################################
    while (thIDontSeeWhy.getName().equals("main"))
    {
      try { mainThread(iAutoLoadGame); }
      catch (LSException e)
      {
        iAutoLoadGame = 0;

        if (e.getMessage().equals("BAD APPLET PARAMETERS"))
        {
          iGamePosition = 0;                                    //this is to STOP the RepaintOffscreenDisplay method calling any of the per-document functions
          obGamePositionData = new Object[1];
          obGamePositionData[0] = new String("/U/Q0E0E/P0B05BAD APPLET PARAMETERS");  //offscreen display data
          RepaintOffscreenDisplay();
          repaint();
          Wait(0);
          return;
        }
        // Sound is set up again before every restart, but not after bad applet parameters, which
        // return above.
        SetupSoundFiles();
        if (e.getMessage().equals("END OF GAME")) continue;
        else if (e.getMessage().substring(0,14).equals("AUTO LOAD GAME")) { iAutoLoadGame = getInt(e.getMessage(),14); continue; }
        else
        {
          iGamePosition = 0;
          obGamePositionData = new Object[1];
          obGamePositionData[0] = new String(e.getMessage());
          RepaintOffscreenDisplay();                            //this is to repaint the LSImage buffer from obGamePositionData
          repaint();                                            //this is to paint the image ready for waitforkey
          Wait(0);
          WaitForKey();
        }
      }
      catch (Exception e)
      {
        // While replaying debug input, a crash only prints its trace and is never reported.
        if (sDebugInput != null) { e.printStackTrace(); return; }

        int iTemply = 80;
        if (sDebugStateSave != null)
        {
          sbDebugUserInputLog.insert(0,sDebugStateSave);
          // When a state save is prepended, the first break is counted from just after its last
          // newline rather than from the start of the buffer.
          iTemply += sbDebugUserInputLog.lastIndexOf("\n")+1;
        }
        else sbDebugUserInputLog.insert(0,"==");
        sbDebugUserInputLog.append("=");
        StackTraceElement[] steTrace = e.getStackTrace();
        String sCrashInfo = System.getProperty("java.version") + " on " + System.getProperty("os.name") + "\n" + e.toString();
        for (int I = 0; I < steTrace.length; I++)
        sCrashInfo = sCrashInfo.concat("\r\n").concat(steTrace[I].toString());
        //the crash text is packed six bits to a character onto the end of the log
        String sCodeChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-";
        byte[] bCrashInfo = sCrashInfo.getBytes();
        int iBits = 0;
        int iBitCount = 0;
        for (int I = 0; I < bCrashInfo.length; I++)
        {
          // Bytes are stacked little-endian into iBits, and each full six bits becomes one
          // character. For example, byte 0x41 gives 0x41 & 0x3F = 1, which is 'B', and leaves 1
          // with two bits carried into the next byte.
          iBits += (bCrashInfo[I] & 0xFF) << iBitCount;
          for (iBitCount += 8; iBitCount >= 6; iBitCount -= 6)
          {
            sbDebugUserInputLog.append(sCodeChars.charAt(iBits & 0x3F));
            iBits >>= 6;
          }
        }
        // Flushes the 2 or 4 leftover bits so the last byte is not lost.
        if (iBitCount > 0) sbDebugUserInputLog.append(sCodeChars.charAt(iBits & 0x3F));
        // Breaks the log into 80-character lines. The step is 82 because each inserted "\r\n"
        // pushes the text on by two.
        for (; iTemply < sbDebugUserInputLog.length(); iTemply += 82)
        sbDebugUserInputLog.insert(iTemply,"\r\n");
        if (bReportBugs) { try
        {
          URLConnection swheeo = new URL("http://bugreports.example/ReportBug.php?Game=LS").openConnection();
          // A request header value cannot hold CR or LF, so they are sent as '(' and ')' instead.
          swheeo.setRequestProperty("INFO", sbDebugUserInputLog.toString().replace('\r','(').replace('\n',')'));
          swheeo.setDoOutput(false);
          BufferedReader MyReader = new BufferedReader(new InputStreamReader(swheeo.getInputStream()));
          String sRecieved = MyReader.readLine();
          MyReader.close();
          // The report counts as delivered only if the reply's first line is exactly "Recieved";
          // otherwise the crash text is shown for mailing.
          if ((sRecieved != null) && (sRecieved.equals("Recieved")))
          {
            cls();
            printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
            printText("/U/P0605/Q060ETHERE HAS BEEN A CRASH!/P0902/Q0D05DEBUG INFO SUCCESSFULLY SENT.//THANKS FOR SENDING ME THIS//INVALUABLE INFORMATION, AND//HELPING ME FIX THIS PROGRAM.");
            repaint();
            return;
          }
        }
        catch (IOException ioe) { System.out.println(ioe); } }

        setLayout(new BorderLayout());
        TextArea taTelling = new TextArea();
          add("Center",taTelling);
        Panel panButton = new Panel();
          add("South",panButton);
        Button butDone = new Button("Done");
          butDone.addActionListener(this);
          panButton.add(butDone);
        Panel panLabels = new Panel(new GridLayout(0,1));
          panLabels.add(new Label("Laser Squad has crashed. Please mail the text below to"));
          panLabels.add(new Label("maintainer@bugreports.example to help me figure out the problem and fix it."));
          add("North",panLabels);
        taTelling.setText(sbDebugUserInputLog.toString());
        taTelling.setEditable(false);
        taTelling.selectAll();
        validate();
        bFinishedWithLoadSaveWindow = false;
        while (!bFinishedWithLoadSaveWindow) Wait(10);
        cls();
        remove(panButton);
        remove(panLabels);
        remove(taTelling);
        validate();
        // After a crash report the whole VM exits, not just this applet.
        System.exit(0);
      }
      // A normal return from mainThread always starts the next game without auto-loading.
      iAutoLoadGame = 0;
    }
    // The loop also stops once TerrainAnnimator points at a different thread, so replacing the
    // field ends this one.
    while ((thIDontSeeWhy == TerrainAnnimator) && (thIDontSeeWhy.getName().equals("TerrainAnnimator")))        //[LASERSQUAD] animate terrain
    {
      OneThingAtATime(0,null);
      try { Thread.sleep(10); } catch (InterruptedException e) { return; }
    }

    // Each blinker keeps running only while it is still the thread held in CursorBlink.
    while ((thIDontSeeWhy == CursorBlink) && (thIDontSeeWhy.getName().equals("ScannerCursor")))                 //displays the flashing scanner locator
    {
      // The scanner shows at most 80x50 cells, each 6 px, drawn from pixel (17,33).
      for (int I = 0; (I < scenario.MapHeight) && (I < 50); I++)
      for (int II = 0; (II < scenario.MapWidth) && (II < 80); II++)
      {
        if (scenario.IsUnit(scenario.GetMapContents(ScannerTopLeft.x+II,ScannerTopLeft.y+I)))
        {
          LSGraph.fillRect(17+(6*II),33+(6*I),6,6);
        }
      }
      for (int I = 0; I < scenario.Teams.length; I++)
      {
        LSGraph.fillRect(22,340+(16*I),6,6);
      }
      // Outlines the visible map window, 10 cells plus 5 px, relative to the scanner's top-left.
      LSGraph.drawRect(17+(6*(MapTL.x-ScannerTopLeft.x)),33+(6*(MapTL.y-ScannerTopLeft.y)),(10*6)+5,(10*6)+5);
      repaint();
      try { Thread.sleep(300); } catch (InterruptedException e) { return; }
    }
    while ((thIDontSeeWhy == CursorBlink) && (thIDontSeeWhy.getName().equals("UnitCursor")))
    {
      int iDelayTime = OneThingAtATime(3,null);
      try { Thread.sleep(iDelayTime); } catch (InterruptedException e) { return; }
    }
    while ((thIDontSeeWhy == CursorBlink) && (thIDontSeeWhy.getName().equals("cursor")))
    {
      int iDelayTime = OneThingAtATime(6,null);
      try { Thread.sleep(iDelayTime); } catch (InterruptedException e) { return; }
    }
    while ((thIDontSeeWhy == CursorBlink) && (thIDontSeeWhy.getName().equals("FireCursor")))
    {
      OneThingAtATime(9,null);
      try { Thread.sleep(400); } catch (InterruptedException e) { return; }
    }

    if (thIDontSeeWhy.getName().startsWith("DoAsynchronusDebugUserInput"))
    {
      // 27 is the length of "DoAsynchronusDebugUserInput".
      String sOpCodeString = thIDontSeeWhy.getName().substring(27);       //the op code follows the thread name prefix
      // "G" codes set a flag or option.
      if (sOpCodeString.charAt(0) == 'G') switch (sOpCodeString.charAt(1))
      {
        case 'A': bFinishedWithLoadSaveWindow = true; break;              //Continue
        case 'C': SetMuteOff(true); break;                             //SetMuteOff
        case 'D': SetMuteOff(false); break;                           //SetMuteOff
        case 'E': bFillScreen = true; break;                            //SetFillScreen
        case 'F': bFillScreen = false; break;                          //SetFillScreen
        case 'G': bUseFileLoadSave = true; break;                     //SetUseFileLoadSave
        case 'H': bUseFileLoadSave = false; break;                      //SetUseFileLoadSave
        case 'I': try { Thread.sleep(1); } catch (InterruptedException e) { } SetBackToArmour(true); break;
      }
      else if (sOpCodeString.charAt(0) == 'H')
      {
        try { Thread.sleep(1); } catch (InterruptedException e) { }
        int MyOpCodeBreak = sOpCodeString.indexOf("-");
        int MyOpCodeBreak2;
        // Stops at the first non-digit after '-', so the y value may be followed by other text.
        for (MyOpCodeBreak2 = MyOpCodeBreak+1;(MyOpCodeBreak2 < sOpCodeString.length()) && (Character.isDigit(sOpCodeString.charAt(MyOpCodeBreak2)));MyOpCodeBreak2++);
        // Arguments are source, id 0, time 0, no modifiers, x, y, one click and no popup trigger.
        mouseClicked(new MouseEvent(this,0,0,0,
          Integer.parseInt(sOpCodeString.substring(1,MyOpCodeBreak)),Integer.parseInt(sOpCodeString.substring(MyOpCodeBreak+1,MyOpCodeBreak2)),1,false));
      }
    }
  }


  //############# offscreen stuff and functions for painting game related stuff on/off

  private void RepaintOffscreenDisplay()
  {
    switch (iGamePosition)
    {
      case 0:
        cls();
        printText((String)obGamePositionData[0]);
        break;
      case 1: int StrNumber; String[] DataArray1;
        DataArray1 = (String[])obGamePositionData[1];
        StrNumber = (Integer)obGamePositionData[0];
        cls();
        printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
        printText("/Q0E06/P0605WHICH SCENARIO?/P0905/Q0D05");
        int iTemply;
        // Lists up to five scenarios starting at StrNumber, numbered 1 to 5 on screen.
        for (iTemply = 0; (iTemply < 5) && (iTemply+StrNumber < DataArray1.length); iTemply++)
        printText(Integer.toString(iTemply+1) + ": " + DataArray1[iTemply+StrNumber] + "//");
        // The MORE and SAVED GAME options take the numbers right after the listed scenarios.
        if (DataArray1.length > 5) printText(Integer.toString(++iTemply) + ": MORE SCENARIOS...//");
        printText(Integer.toString(++iTemply) + ": SAVED GAME");
        break;
      case 2: int DataNumber;
        cls();
        printText("/T/Q0E0E/P0205/60/61/64/65///62/63/66/67/P0217/60/61/64/65///62/63/66/67/U/Q0B0A/P020ALASER  SQUAD");
        printText("/P0607/Q060EWHICH CONTROLS?/Q0D05/P09051: ACCEPT KEYS//2: REDEFINE KEYS");
        // With no data, all five current keys are shown. Otherwise prompts up to DataNumber are
        // shown, and the last one has no key yet.
        if (obGamePositionData == null) { for (DataNumber = 0; DataNumber < 5; DataNumber++)
        { printText(DefineKeyStrings[DataNumber]); printText(KeyEvent.getKeyText(Keys[DataNumber]).toUpperCase()); } }
        else
        {
          DataNumber = (Integer)obGamePositionData[0];
          for (int iTemply2 = 0; iTemply2 <= DataNumber; iTemply2++)
          {
            printText(DefineKeyStrings[iTemply2]);
            if (iTemply2 != DataNumber) printText(KeyEvent.getKeyText(Keys[iTemply2]).toUpperCase());
          }
        }
        break;
      case 3: int iTemply3;
        cls();
        printText("/P0605/Q060EWHICH TEAMS ARE HUMAN?/P0905/Q040C");
        // Numbers count only teams where IsEither is true, so they can skip team indexes.
        for (int I = iTemply3 = 0; I < scenario.Teams.length; I++)
        if (scenario.Teams[I].IsEither()) printText(Integer.toString(++iTemply3) + ": " + scenario.Teams[I].name + "//");
        break;
      case 4: Unit CurUnit;
        cls();
        printText("/U/P0000/Q0C0CSIDE/P0017CREDS/Q0D0D/P0004>/P001C>/Q0E0E/P0005" + scenario.Teams[(Integer)obGamePositionData[0]].name + "/P001D/Q0F0F" + Integer.toString(scenario.Teams[(Integer)obGamePositionData[0]].Credits) + "/T/Q0E0E");
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++)
        {
          CurUnit = scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]];
          // Builds a /P code of two hex digits for the row and two for the column. Since + binds
          // before >>, the row is 4+2I; for example, I=3 gives row 10, written "0A".
          printText("/P" + Integer.toHexString((4+I+I>>4)&0x0F) + Integer.toHexString((4+I+I)&0x0F).toUpperCase() + "00" + CurUnit.name);
          printPic(CurUnit.picture,8,4+I+I);
        }
        printText("/P040A/U/Q0F0F");
        // Each unit's value goes two rows below the previous one, at column 10.
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++,PrintY += 2,PrintX = 10)
        printText(Integer.toString(scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]].armour[3]));
        printText("/U/P040D/Q050DSELECT ARMOUR/T/Q0C0C/P070DTYPE:  1  2  3  4////FRONT//LEFT//RIGHT//REAR////WEIGHT//CARRY////COST/Q0E0E");
        PrintY = 9;
        for (int I = 0; I < 7; I++,PrintY++)
        {
          for (int II = 0, III = 3; II < 4; II++, III+=3)
          {
            PrintX = 17+III;
            printInt(scenario.ArmourData[II+1][I]);
          }
          // Skips the blank rows after REAR and CARRY, so the seven values land on rows 9-12,
          // 14-15 and 17.
          if ((PrintY == 15) || (PrintY == 12)) PrintY++;
        }
        LSGraph.setColor(Color.yellow);
        LSGraph.setXORMode(Color.black);
        // XOR-inverts the 32-pixel band of the selected unit. For example, selection 1 gives y =
        // (1+2)<<5 = 96.
        LSGraph.fillRect(0,((Integer)obGamePositionData[2]+2)<<5,128,32);
        LSGraph.setPaintMode();
        break;
      case 5:
        cls();
        printText("/U/P0000/Q0C0CSIDE/P0017CREDS/Q0D0D/P0004>/P001C>/Q0E0E/P0005" + scenario.Teams[(Integer)obGamePositionData[0]].name + "/P001D/Q0F0F");
        printText(Integer.toString(scenario.Teams[(Integer)obGamePositionData[0]].Credits) + "/U/P0200/Q0E0EOBJECT   /Q0D0D>/Q0C0C  /Q0D0D</Q0C0C          COST /Q0D0D>/Q0C0C");
        printPic(scenario.genericItems[(Integer)obGamePositionData[4]].picture,10,2);
        printText("/P020D/Q0E0E/T" + scenario.genericItems[(Integer)obGamePositionData[4]].name + "/U/P021D" + Integer.toString(scenario.genericItems[(Integer)obGamePositionData[4]].Cost[(Integer)obGamePositionData[0]]) + "/T/Q0E0E");
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++)
        {
          CurUnit = scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]];
          printText("/P" + Integer.toHexString((4+I+I>>4)&0x0F) + Integer.toHexString((4+I+I)&0x0F).toUpperCase() + "00" + CurUnit.name);
          printPic(CurUnit.picture,8,4+I+I);
          if (CurUnit.armour[0] > 0)
          {
            Vector vUnitItems = scenario.GetUnitItemList(CurUnit);
            if (vUnitItems.size() > 0)
            {
              for (int III = 0; III < vUnitItems.size(); III++)
              {
                printPic(((Item)vUnitItems.elementAt(III)).GetPicture(),12+III+III,4+I+I);
              }
            }
          }
        }
        printText("/P040A/U/Q0F0F");
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++,PrintY += 2,PrintX = 10)
        printText(Integer.toString(scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]].armour[3]));
        LSGraph.setColor(Color.yellow);
        LSGraph.setXORMode(Color.black);
        LSGraph.fillRect(0,((Integer)obGamePositionData[2]+2)<<5,128,32);
        LSGraph.setPaintMode();
        break;
      default:
        cls();
        printText("/U/Q0E0E/P0B05ERROR");
    }
  }

  public void paint(Graphics g)
  {
    update(g);
  }
  public void update(Graphics g)
  {
    if (LSImage == null) return;
    g.drawImage(LSImage,0,0,this);
  }

  //######## sprite & colour setting ##############

  private void printPic(int pic, int x, int y)
  {
    // Sprites sit 16 to a row, 32x32 each, and x,y are in 16-pixel units. For example, pic 17 is
    // taken from the sheet at (-32,-32).
    LSGraph.create(x<<4,y<<4,32,32).drawImage(scenario.Sprites,-((pic%16)<<5),-((pic/16)<<5),null);
  }
  private void setColour(int C1, int C2)
  {
    int[] colours = new int[4];
    // Rebuilding the charset is skipped when the colour pair has not changed.
    if ((lastC1 == C1) && (lastC2 == C2)) return;
    lastC1 = C1; lastC2 = C2;

    // The low nibble picks the ink colour and the high nibble the paper colour. C1 colours the top
    // 32 rows and C2 the bottom 16.
    final int C1Type = C1 & 0x0F;
    final int C2Type = C2 & 0x0F;
    final int S1 = (C1 >> 4) & 7;
    final int S2 = (C2 >> 4) & 7;
    // Halves are only cached with paper colour 0 or 8, so only those pairs can reuse them.
    if ((CharSetTop[C1Type] != null) && (CharSetBottom[C2Type] != null) && (S1 == 0) && (S2 == 0))
    {
      // createImage returns null when the component is not displayable, so the charset is then
      // built directly below.
      currentCharSet = this.createImage(CharSetWidth,48);
      if (currentCharSet != null)
      {
        currentCharSet.getGraphics().drawImage(CharSetTop[C1Type],0,0,null);
        currentCharSet.getGraphics().drawImage(CharSetBottom[C2Type],0,32,null);
        return;
      }
    }
    // Subtracting 0x1000000 sets alpha to 0xFF. For example, 0xC0 becomes 0xFF0000C0.
    colours[0] = colourData[(C1>>4)&0x0F] - 0x1000000;
    colours[1] = colourData[C1Type] - 0x1000000;
    colours[2] = colourData[(C2>>4)&0x0F] - 0x1000000;
    colours[3] = colourData[C2Type] - 0x1000000;

    final int[] pixels = new int[48*CharSetWidth];
    // Four pixels are packed per byte, two bits each, lowest bits first. Values 0 and 1 give C1's
    // paper and ink, 2 and 3 give C2's.
    for (int I = 0, bitsUsed = 0; (I < (48*CharSetWidth)); I++, bitsUsed = ((bitsUsed + 2) & 0x7))
    pixels[I] = colours[(CharSet[I>>2] >> bitsUsed) & 3];
    currentCharSet = null;
    currentCharSet = this.createImage(new MemoryImageSource(CharSetWidth,48,pixels,0,CharSetWidth));

    if ((CharSetTop[C1Type] == null) && (S1 == 0))
    {
      CharSetTop[C1Type] = this.createImage(CharSetWidth,32);
      if (CharSetTop[C1Type] != null)
      {
        CharSetTop[C1Type].getGraphics().create(0,0,CharSetWidth,32).drawImage(currentCharSet,0,0,null);
      }
    }
    if ((CharSetBottom[C2Type] == null) && (S2 == 0))
    {
      CharSetBottom[C2Type] = this.createImage(CharSetWidth,16);
      if (CharSetBottom[C2Type] != null)
      {
        // Drawing at -32 copies rows 32 to 47 into the bottom half.
        CharSetBottom[C2Type].getGraphics().create(0,0,CharSetWidth,16).drawImage(currentCharSet,0,-32,null);
      }
    }
    System.gc();
  }



    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Top-left map square shown by the strategic scanner
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((


    // MENU ROUTINES
    // Menu routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    public void windowActivated(WindowEvent event) {
        repaint();
    }

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Flashes the cursor on/off
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // SOUND ROUTINES
    // Sound routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // SCENRARIO ROUTINES
    // Scenario routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // GRAPHICS ROUTINES
    // Graphics routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Top-left map square of the visible map area
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Prints text on the graphics surface using the character set image
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private static final int[] colourData =   // Contains the colours needed by the {Q} operator
        { 0x000000, 0x0000C0, 0xC00000, 0xC000C0, // 0=BLACK,1=DKBLUE,2=DKRED,3=DKMAGENTA,
                0x00C000, 0x00C0C0, 0xC0C000, 0xC0C0C0, // 4=DKGREEN,5=DKCYAN,6=DKYELLOW,7=GRAY
                0x000000, 0x0000FF, 0xFF0000, 0xFF00FF, // 8=BLACK,9=BLUE,10=RED,11=MAGENTA,
                0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF }; // 12=GREEN,13=CYAN,14=YELLOW,15=WHITE

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private int getHex(int c) {
        // Maps one hex digit to its value: '0'-'9' give 0-9, and 'A'-'F' drop a further 7 to give
        // 10-15 (e.g. 'E' is 69, minus 48 is 21, minus 7 is 14). Only digits and uppercase A-F
        // land in 0-15.
        c -= 48;
        if (c > 9) {
            c -= 7;
        }
        return c;
    }

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // This is the main text display routine
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private void printText(String s) {
        // lastChar holds the parser state: -1 is plain text, 2 means a '/' was just read, and 1
        // means the first hex digit of a poked character is waiting in Temp.
        int i, j, lastChar = -1, Temp = 0;

        // Loop round through the whole string
        for (i = 0; i < s.length(); i++) {
            // Fetch current character
            j = s.charAt(i);

            // If we are in underline mode then the / is converted to a space
            // and this is printed - all other characters are prefixed by /
            if (lastChar == 2 && (printFlags & 1) == 1 && j == 47) {
                j = 32;
                lastChar = -1;
            }

            // We have a / prefix at the moment ...
            if (lastChar == 2) {
                // "//" is a new line. It returns to the margin that the last /P or /I set in
                // PrintXR/PrintYR.
                if (j == 47) { // / prefix char set
                    j = lastChar = -1;
                    // Perform a newline: next column in vertical mode,
                    // otherwise next row (two rows in double height).
                    if ((printFlags & 16) == 16) {
                        PrintX++;
                        PrintY = PrintYR;
                    } else {
                        PrintY++;
                        if ((printFlags & 8) == 8) {
                            PrintY++;
                        }
                        PrintX = PrintXR;
                    }
                } else if (j > 70) { // Otherwise an operator - find out which one
                    // Update some of our variables relating to the screen position
                    switch (j) {
                    case 80: //P = absolute position
                        // /Pyyxx takes row then column as two hex bytes (e.g. "/P1705" is row 23,
                        // column 5). It also sets the margin that new lines return to.
                        PrintY = getInt(s, i + 1);
                        i += 2;
                        PrintX = getInt(s, i + 1);
                        i += 2;
                        PrintXR = PrintX;
                        PrintYR = PrintY;
                        break;
                    case 89: //Y = don't write in italics
                        // Bit 32 is set by X and cleared by Y.
                        printFlags &= 223;
                        break;
                    case 82: //R = vertical mode
                        printFlags |= 16;
                        break;
                    case 86: //V = end space-only printing
                        printFlags &= 251;
                        break;
                    case 84: //T = don't write in double height
                        printFlags &= 247;
                        break;
                    case 81: //Q = change colour
                        // /Qffbb reads two hex bytes and passes both to setColour.
                        int C1 = getInt(s, i + 1);
                        i += 2;
                        int C2 = getInt(s, i + 1);
                        i += 2;
                        setColour(C1, C2);
                        break;
                    case 85: //U = double height
                        printFlags |= 8;
                        break;
                    case 87: //W = space-only printing
                        printFlags |= 4;
                        break;
                    case 76: //L = underline mode
                        printFlags |= 1;
                        break;
                    case 77: //M = non-underline mode
                        printFlags &= 254;
                        break;
                    case 88: //X = horizontal mode
                        printFlags |= 32;
                        break;
                    case 83: //S = don't print vertically
                        printFlags &= 239;
                        break;
                    case 73: //I = home
                        // Column 24 is x = 384, the left edge of the 128-pixel text panel.
                        PrintY = PrintYR = 0;
                        PrintX = PrintXR = 24;
                        break;
                    case 74: //J = clearscreen
                        cls();
                        break;
                    case 78: //N = erase the character box and underline
                        printFlags |= 2;
                        break;
                    case 79: //O = plot char as normal
                        printFlags &= 253;
                        break;
                    case 71: //G = turbo draw underline - not used
                        break;
                    case 72: //H = don't move cursor - not used
                        break;
                    case 75: //K = clear text portion of screen
                        LSGraph.setColor(Color.black);
                        // Clears columns 24-31, the text panel at the right of the 512x384
                        // surface.
                        LSGraph.fillRect(384, 0, 128, 384);
                        break;
                    default:
                        break;
                    }
                    lastChar = -1;
                } else { // First hex digit of a poked character
                    Temp = getHex(j);
                    // lastChar goes from 2 to 1, so the next non-'/' character supplies the low
                    // digit.
                    --lastChar;
                }
            } else if (j == 47) { // / char set
                lastChar = 2;
            } else {
                // If a poke operator set Temp to something then we use it
                if (lastChar == 1) {
                    // Poke example: "/7D" gives 7*16+13 = 125.
                    j = Temp * 16 + getHex(j); //Incorporate first nib of poked character
                }
                if ((printFlags & 4) == 4) {
                    // In space-only mode every character becomes a space, which blanks the cell.
                    // With the erase flag it becomes 0, which falls outside 32-127 and is neither
                    // drawn nor advanced.
                    j = (printFlags & 2) == 2 ? 0 : 32; //Implement the space-only printing effect
                }

                // Only codes 32-127 have glyphs. Anything else is skipped without moving the
                // cursor.
                if (j > 31 && j < 128) {
                    // Clip gfx so we don't see neighbouring characters or bother plotting them
                    LSGraph.create(PrintX << 4, PrintY << 4, 16, 8 + (printFlags & 8) << 1).drawImage(currentCharSet, -(j - 32) << 4, -(printFlags & 8) << 1, null);
                    if ((printFlags & 16) == 16) {
                        // In vertical mode the cursor moves down, two rows in double height.
                        PrintY++;
                        if ((printFlags & 8) == 8) {
                            PrintY++;
                        }
                        // continue skips the lastChar reset below, so a poked character printed in
                        // vertical mode must be followed by '/'. All strings here do this.
                        continue;
                    } else {
                        PrintX++;
                    }
                }
                lastChar = -1;
            }
        }
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // Shows a message in the text panel, beeps and pauses
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private void Error(String s) {
        // Only the text panel is cleared and repainted. The map area is left untouched.
        LSGraph.setColor(Color.black);
        LSGraph.fillRect(384, 0, 128, 384);
        printText(s);
        repaint(384, 0, 128, 384);
        // SoundObjects must be loaded before any error is shown.
        SoundObjects[1].PlayWait();
        Wait(2000);
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // CLS ROUTINE
    // CLS routine
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private void cls() //Clearscreen
     {
        OneThingAtATime(2, null);
        LSGraph.setColor(Color.black);
        LSGraph.fillRect(0, 0, getSize().width, getSize().height);
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private void DisplayBorder(int team) {
        setColour(scenario.Teams[team].colour, scenario.Teams[team].colour);

        // /T switches to single height for the border glyphs. The labels sit on row 23 (0x17).
        printText("/T/P0000/70/71/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/73/5C/R/5D/5F/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/74/75/77/P0100/72/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/5E/78/S/7A/7B/79/79/P1714/79/79/76/P1704/Q0E0E/7D/P1713/7E/QEAEA/P1705"
                + "TURN>   " + "VP>   " + "/QEAEA/P170A");
        // Turn number goes at row 23, column 10, and victory points at column 16. The trailing /U
        // restores double height, which is the starting value of printFlags.
        printText(Integer.toString(scenario.CurrentTurn) + "/P1710" + Integer.toString(scenario.Teams[team].VictoryPoints) + "/U");
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private void printInt(int number) {
        // Clears space-only mode so the digits are actually drawn.
        printFlags &= 251;
        printText(String.valueOf(number));
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // PRINT ROUTINES
    // Print routines
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private int getInt(String s, int pos) {
        if (s.length() < pos + 1) {
         return -1;
        }
        // Two hex characters make one byte, first digit high (e.g. "17" gives 1*16+7 = 23).
        return getHex(s.charAt(pos)) * 16 + getHex(s.charAt(pos + 1));
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowClosed(WindowEvent event) {
    }
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // EXIT ROUTINES
    // Exit routines
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowClosing(WindowEvent event) {
        // Closing the frame ends the whole program.
        System.exit(0);
    }
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowDeactivated(WindowEvent event) {
    }
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowDeiconified(WindowEvent event) {
    }
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowIconified(WindowEvent event) {
    }
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void windowOpened(WindowEvent event) {
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    private void StartPopupMenu(MouseEvent event) {
        // "Briefing" is enabled only once a scenario with a briefing is loaded. Items 2-4 are
        // assumed to be CheckboxMenuItems.
        popup.getItem(0).setEnabled(scenario != null && scenario.Briefing != null);
        ((CheckboxMenuItem) (popup.getItem(2))).setState(bPlaySound);
        ((CheckboxMenuItem) (popup.getItem(3))).setState(bReportBugs);
        // Item 4 is only updated when running in a frame. It shows the inverse of
        // bUseFileLoadSave.
        if (fParentFrame != null) {
            ((CheckboxMenuItem) (popup.getItem(4))).setState(!bUseFileLoadSave);
        }
        popup.show(event.getComponent(), event.getX(), event.getY());
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())

    public void mouseClicked(MouseEvent event) {
        // The popup is checked on click, press and release because AWT platforms differ in which
        // event reports the popup trigger.
        if (event.isPopupTrigger()) {
            StartPopupMenu(event);
        }

        // A non-null ScannerTopLeft means the strategic scanner is showing, so clicks are tested
        // against its four scroll arrows.
        if (ScannerTopLeft != null) {
            if (sDebugInput == null) {
                // Clicks are logged as "Hx-y" only while sDebugInput is null.
                sbDebugUserInputLog.append("H" + Integer.toString(event.getX()) + "-" + Integer.toString(event.getY()));
            }
            int iX[] = new int[3];
            int iY[] = new int[3];
            boolean bChanged = false;

            iX[0] = 304;
            iX[1] = 320;
            iX[2] = 336;
            iY[0] = 30;
            iY[1] = 14;
            iY[2] = 30;
            // Each arrow scrolls one square and stops at the map edge. The window is 80x50
            // squares, so y stays within 0..MapHeight-50 and x within 0..MapWidth-80.
            if ((new Polygon(iX, iY, 3).contains(event.getPoint())) && (ScannerTopLeft.y > 0)) {
                bChanged = true;
                ScannerTopLeft.y--;
            }
            iX[0] = 304;
            iX[1] = 320;
            iX[2] = 336;
            iY[0] = 335;
            iY[1] = 351;
            iY[2] = 335;
            if ((new Polygon(iX, iY, 3).contains(event.getPoint())) && (ScannerTopLeft.y + 50 < scenario.MapHeight)) {
                bChanged = true;
                ScannerTopLeft.y++;
            }
            iX[0] = 14;
            iX[1] = 0;
            iX[2] = 14;
            iY[0] = 198;
            iY[1] = 182;
            iY[2] = 166;
            if ((new Polygon(iX, iY, 3).contains(event.getPoint())) && (ScannerTopLeft.x > 0)) {
                bChanged = true;
                ScannerTopLeft.x--;
            }
            iY[0] = 198;
            iY[1] = 182;
            iY[2] = 166;
            iX[0] = 500;
            iX[1] = 512;
            iX[2] = 500;
            if ((new Polygon(iX, iY, 3).contains(event.getPoint())) && (ScannerTopLeft.x + 80 < scenario.MapWidth)) {
                bChanged = true;
                ScannerTopLeft.x++;
            }

            if (bChanged) {
                CursorBlink = null;
                // Undoes the XOR mode and clip left by the previous scanner draw. Without this the
                // redraw would XOR over the old picture.
                LSGraph.setPaintMode();
                LSGraph.setClip(null);
                cls();
                printText("/P0001/U/Q0B0ASTRATEGIC SCANNER/T/Q0B0B/P1515PRESS FIRE//TO RETURN/Q0E0E/P1503" + scenario.Teams[0].name + "/P1603" + scenario.Teams[1].name);
                LSGraph.setColor(new Color(colourData[13]));
                // 80 squares * 6 px = 480 and 50 * 6 = 300, plus one pixel of frame. Squares start
                // at (17, 33).
                LSGraph.drawRect(16, 32, 481, 301);
                // Arrows are drawn only where further scrolling is possible, matching the click
                // checks above.
                if (ScannerTopLeft.y > 0) {
                    iX[0] = 304;
                    iX[1] = 320;
                    iX[2] = 336;
                    iY[0] = 30;
                    iY[1] = 14;
                    iY[2] = 30;
                    LSGraph.fillPolygon(iX, iY, 3);
                }
                if (ScannerTopLeft.y + 50 < scenario.MapHeight) {
                    iX[0] = 304;
                    iX[1] = 320;
                    iX[2] = 336;
                    iY[0] = 335;
                    iY[1] = 351;
                    iY[2] = 335;
                    LSGraph.fillPolygon(iX, iY, 3);
                }
                if (ScannerTopLeft.x > 0) {
                    iX[0] = 14;
                    iX[1] = 0;
                    iX[2] = 14;
                    iY[0] = 198;
                    iY[1] = 182;
                    iY[2] = 166;
                    LSGraph.fillPolygon(iX, iY, 3);
                }
                if (ScannerTopLeft.x + 80 < scenario.MapWidth) {
                    iY[0] = 198;
                    iY[1] = 182;
                    iY[2] = 166;
                    iX[0] = 500;
                    iX[1] = 512;
                    iX[2] = 500;
                    LSGraph.fillPolygon(iX, iY, 3);
                }

                int i, j, iContents, iTeam;
                for (j = 0; j < scenario.MapHeight; j++) {
                    // Maps smaller than 80x50 draw only their own size.
                    if (j >= 50) {
                        break;
                    }
                    for (i = 0; i < scenario.MapWidth; i++) {
                        if (i >= 80) {
                            break;
                        }
                        iContents = scenario.GetMapContents(i + ScannerTopLeft.x, j + ScannerTopLeft.y);
                        if (scenario.IsUnit(iContents)) {
                            // The Scanner strip holds one 6-pixel swatch per team first, then one
                            // per map content. Units take their team's colour, and other contents
                            // are shifted past the team swatches (e.g. with 2 teams, content 3
                            // uses swatch 5 at x = -30).
                            iTeam = scenario.Units[iContents - scenario.BaseUnitPic].team;
                        } else {
                            iTeam = iContents + scenario.Teams.length;
                        }
                        LSGraph.create(i * 6 + 17, j * 6 + 33, 6, 6).drawImage(scenario.Scanner, -iTeam * 6, 0, null);
                    }
                    // Repaints after each row so the scanner fills in progressively.
                    repaint();
                    Wait(0);
                }

                for (i = 0; i < scenario.Teams.length; i++) {
                    // Key swatches at y = 340 and 356 sit beside the team names printed on rows 21
                    // and 22.
                    LSGraph.create(22, 340 + i * 16, 6, 6).drawImage(scenario.Scanner, -i * 6, 0, null);
                }
                // XOR lets the same rectangle be drawn again to erase it, which gives the blinking
                // view marker. The clip keeps the marker inside the scanner frame when the view is
                // partly off-screen.
                LSGraph.setXORMode(Color.black);
                LSGraph.setClip(16, 32, 481, 301);
                LSGraph.drawRect(17 + 6 * (MapTL.x - ScannerTopLeft.x), 33 + 6 * (MapTL.y - ScannerTopLeft.y), 65, 65);
                repaint();

                // The view marker starts hidden (CursorState false) and runs in its own thread.
                CursorBlink = new Thread(this, "ScannerCursor");
                CursorBlink.setPriority(Thread.MAX_PRIORITY);
                CursorState = false;
                CursorBlink.start();
            }
        }
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void mouseEntered(MouseEvent event) {
        // Takes keyboard focus on mouse entry so key events arrive without a click.
        requestFocus();
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void mouseExited(MouseEvent event) {
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger()) {
            StartPopupMenu(event);
        }
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // The rest of the basic mouse routines
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
            StartPopupMenu(event);
        }
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // Catch focus events
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void focusGained(FocusEvent event) {
        repaint();
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public void focusLost(FocusEvent event) {
    }

    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    // Entry point when run as an application
    // ()t() ) () ) ) t () ) () ))() ) () t( ) ) t () ( t () ) ()) ) ( () ( ())
    public static void main(String s[]) {
        Frame f = new Frame("Laser Squad");
        LaserSquad LSObj = new LaserSquad();
        // The frame is shown first because its insets are only known once it is displayed. The
        // client area must be exactly 512x384.
        f.setVisible(true);
        Insets ins = f.getInsets();

        LSObj.SetParentFrame(f);
        if (s.length > 1) {
            System.out.println("Only single argument allowed. If the filename has a space in it, please enclose it in quotes.");
        }
        if (s.length == 1) {
            LSObj.SetSettingsFile(s[0]);
        }

        // When run as an application the character set is read from Charset.gif in the working
        // directory.
        LSObj.currentCharSet = Toolkit.getDefaultToolkit().getImage("Charset.gif");

        f.addWindowListener(LSObj);
        f.setSize(512 + ins.left + ins.right, 384 + ins.top + ins.bottom);
        f.add("Center", LSObj);
        f.setVisible(true);

        // No browser calls init in application mode, so it is called here after the applet is
        // placed in the frame.
        LSObj.init();
    }
}
