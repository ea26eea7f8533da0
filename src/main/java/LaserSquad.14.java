import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public final class LaserSquad extends Applet
	implements
		Runnable,
		KeyListener,
		MouseListener,
		ActionListener,
		WindowListener,
		FocusListener,
		ItemListener {

	private LaserSquadSoundObject[] SoundObjects = null;
	private boolean bPlaySound = true;
	private boolean bFillScreen = false;
	private boolean bUseFileLoadSave = true;

	private Graphics LSGraph;
	private Scenario scenario = null;
	public Point MapView;

	/**
	 * Index i maps to bit 1<<i: O=1 left, P=2 right, Q=4 up, A=8 down, space=16 fire.
	 * IsLeft..IsFire depend on this order. Bit 32 is set only by SetBackToArmour.
	 */
	private int[] Keys = { KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q,
			KeyEvent.VK_A, KeyEvent.VK_SPACE };

	private Frame fParentFrame = null;

	// Start DEBUG

	private boolean bReportBugs = true;

	private StringBuffer sbDebugUserInputLog = new StringBuffer();
	private String sDebugInput = null;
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
	private int LastKeyPressed = 0;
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
		// go.
		LastKeyPressed = e.getKeyCode();
		LastCharPressed = Character.toUpperCase(e.getKeyChar());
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
					Thread.currentThread();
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
					iReturn = 3;
					break;
				case 'L' :
					iReturn = 0;
					break;
				case 'R' :
					iReturn = 1;
					break;
				case 'S' :
					iReturn = 4;
					break;
				case 'U' :
					iReturn = 2;
					break;
			}
			sbDebugUserInputLog.delete(0, 2);
			CheckForAsynchronusDebugUserInput();
			return iReturn;
		}
		// Clear Keyboard Buffer
		while (getTargetingKeyPressed() != 0) {
			try {
				Thread.currentThread();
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
					return 0;
				case 2 :
					sbDebugUserInputLog.append("AR");
					return 1;
				case 4 :
					sbDebugUserInputLog.append("AU");
					return 2;
				case 8 :
					sbDebugUserInputLog.append("AD");
					return 3;
				case 16 :
					sbDebugUserInputLog.append("AS");
					return 4;
				case 32 :
					sbDebugUserInputLog.append("AB");
					return 5;
			}
		}
	}

	private int WaitForKey() {
		if (sDebugInput == null) {
			LastKeyPressed = 0;
			while (LastKeyPressed == 0) {
				try {
					Thread.currentThread();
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
					Thread.currentThread();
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
			Thread.currentThread();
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

	private Thread CursorBlink = null;
	private Thread TerrainAnnimator = null;
	private Vector AnnimationThreadInformation;
	private boolean CursorState;
	private int UnderCursor;

	private Point FireCursor;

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
				// A drawn cursor stays for 200 ms and the restored tile shows for 100 ms.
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

} //End Class
