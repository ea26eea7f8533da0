import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener // the applet class
{
  private boolean bFillScreen = false;
  private boolean bUseFileLoadSave = true;
  private int PrintX = 0;
  private int PrintY = 0;
  private int CharSetWidth;
  private byte[] CharSet;
  private int lastC1 = -1;
  private int lastC2 = -1;
  private Image[] CharSetTop = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };
  private Image[] CharSetBottom = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };

  private BufferedImage LSImage = null;
  private Image currentCharSet;
  private Graphics LSGraph;
  private Scenario scenario = null;
  public Point MapTL;
  private int[] Keys = { KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q, KeyEvent.VK_A, KeyEvent.VK_SPACE };
  private static final int[] colourData = { 0x00, 0xC0, 0xC00000, 0xC000C0, 0xC000, 0xC0C0, 0xC0C000, 0xC0C0C0, 0x00, 0xFF, 0xFF0000, 0xFF00FF, 0xFF00, 0xFFFF, 0xFFFF00, 0xFFFFFF, };

  private static final String[] DefineKeyStrings =
  {
    "/P0E05/Q0D05LEFT> /Q0C04",
    "/P1005/Q0D05RIGHT>/Q0C04",
    "/P1205/Q0D05UP>   /Q0C04",
    "/P1405/Q0D05DOWN> /Q0C04",
    "/P1605/Q0D05SELECT>/Q0C04",
  };

  private int iGamePosition = 0;         //tells the offscreen handler which function data is structured for in obgpd
  private Object[] obGamePositionData;   //this is for data that does not need to be constantly updated by the thread, as above.

  private boolean bReportBugs = true;
  private String sDebugStateSave = null;
  private StringBuffer sbDebugUserInputLog = new StringBuffer();
  private String sDebugInput = null;

  private Point ScannerTopLeft = null;

  private boolean bFinishedWithLoadSaveWindow = true;

  private Thread CursorBlink = null;
  private Thread TerrainAnnimator = null;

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
        String sCrashInfo = new StringBuffer().append(System.getProperty("java.version")).append(" on ").append(System.getProperty("os.name")).append("\n").append(e.toString()).toString();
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
        printText(new StringBuffer().append(Integer.toString(iTemply+1)).append(": ").append(DataArray1[iTemply+StrNumber]).append("//").toString());
        // The MORE and SAVED GAME options take the numbers right after the listed scenarios.
        if (DataArray1.length > 5) printText(new StringBuffer().append(Integer.toString(++iTemply)).append(": MORE SCENARIOS...//").toString());
        printText(new StringBuffer().append(Integer.toString(++iTemply)).append(": SAVED GAME").toString());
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
        if (scenario.Teams[I].IsEither()) printText(new StringBuffer().append(Integer.toString(++iTemply3)).append(": ").append(scenario.Teams[I].name).append("//").toString());
        break;
      case 4: Unit CurUnit;
        cls();
        printText(new StringBuffer().append("/U/P0000/Q0C0CSIDE/P0017CREDS/Q0D0D/P0004>/P001C>/Q0E0E/P0005").append(scenario.Teams[(Integer)obGamePositionData[0]].name).append("/P001D/Q0F0F").append(Integer.toString(scenario.Teams[(Integer)obGamePositionData[0]].Credits)).append("/T/Q0E0E").toString());
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++)
        {
          CurUnit = scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]];
          // Builds a /P code of two hex digits for the row and two for the column. Since + binds
          // before >>, the row is 4+2I; for example, I=3 gives row 10, written "0A".
          printText(new StringBuffer().append("/P").append(Integer.toHexString((4+I+I>>4)&0x0F)).append(Integer.toHexString((4+I+I)&0x0F).toUpperCase()).append("00").append(CurUnit.name).toString());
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
        printText(new StringBuffer().append("/U/P0000/Q0C0CSIDE/P0017CREDS/Q0D0D/P0004>/P001C>/Q0E0E/P0005").append(scenario.Teams[(Integer)obGamePositionData[0]].name).append("/P001D/Q0F0F").toString());
        printText(new StringBuffer().append(Integer.toString(scenario.Teams[(Integer)obGamePositionData[0]].Credits)).append("/U/P0200/Q0E0EOBJECT   /Q0D0D>/Q0C0C  /Q0D0D</Q0C0C          COST /Q0D0D>/Q0C0C").toString());
        printPic(scenario.genericItems[(Integer)obGamePositionData[4]].picture,10,2);
        printText(new StringBuffer().append("/P020D/Q0E0E/T").append(scenario.genericItems[(Integer)obGamePositionData[4]].name).append("/U/P021D").append(Integer.toString(scenario.genericItems[(Integer)obGamePositionData[4]].Cost[(Integer)obGamePositionData[0]])).append("/T/Q0E0E").toString());
        for (int I = 0; (I < 10) && (I < ((int[])obGamePositionData[3]).length); I++)
        {
          CurUnit = scenario.Units[((int[])obGamePositionData[3])[I+(Integer)obGamePositionData[1]]];
          printText(new StringBuffer().append("/P").append(Integer.toHexString((4+I+I>>4)&0x0F)).append(Integer.toHexString((4+I+I)&0x0F).toUpperCase()).append("00").append(CurUnit.name).toString());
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

}
