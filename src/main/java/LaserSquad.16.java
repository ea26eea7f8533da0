import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener {

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Top-left map square shown by the strategic scanner
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private Point ScannerTopLeft = null;


    // MENU ROUTINES
    // Menu routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private PopupMenu popup;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    public void windowActivated(WindowEvent event) {
        repaint();
    }

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Flashes the cursor on/off
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private Thread CursorBlink = null;
    private boolean CursorState;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // SOUND ROUTINES
    // Sound routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private LaserSquadSoundObject[] SoundObjects = null;
    private boolean bPlaySound = true;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // SCENRARIO ROUTINES
    // Scenario routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private Scenario scenario = null;
    private boolean bUseFileLoadSave = true;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // GRAPHICS ROUTINES
    // Graphics routines
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Top-left map square of the visible map area
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    public Point MapTL;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    // Prints text on the graphics surface using the character set image
    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private int printFlags = 8, PrintXR = 0, PrintYR = 0;
    private int PrintX = 0, PrintY = 0;
    private Image currentCharSet;

    // ()())()))()()))(()()(()())))))()()()))()((()())((((((
    private Graphics LSGraph;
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
    private Frame fParentFrame = null;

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
    private boolean bReportBugs = true;
    private StringBuffer sbDebugUserInputLog = new StringBuffer();
    private String sDebugInput = null;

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
