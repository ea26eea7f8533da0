import java.applet.Applet;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Stack;
import java.util.Vector;

/**
 * Applet that runs the game and takes its own key, mouse, action, window, focus and item events.
 */
public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener,
		WindowListener, FocusListener, ItemListener {
	// The event processor (CauseAndEffectProcessor) runs the scenario event
	// code. It uses a stack based system to perform calculations, and opcodes
	// to perform actions.

	private LaserSquadSoundObject[] SoundObjects = null;

	/**
	 * Passed to every sound object created by the event code.
	 */
	private boolean bPlaySound = true;

	private Scenario scenario = null;

	/**
	 * Also places 0x1fa animation frames on screen.
	 */
	public Point MapTL; // the top left position on map of visable part
						// of map
	private int Keys[] = new int[] {
		KeyEvent.VK_O,
		KeyEvent.VK_P,
		KeyEvent.VK_Q,
		KeyEvent.VK_A,
		KeyEvent.VK_SPACE
	};

	private Vector ExplodeList = new Vector(10, 1);

	/**
	 * Step per heading 0..7: heading 0 is (0,-1), 2 is (1,0), 4 is (0,1), 6 is (-1,0), odd
	 * headings the diagonals between.
	 */
	private static final int[] DeltaX = new int[] {0,1,1,1,0,-1,-1,-1};
	private static final int[] DeltaY = new int[] {-1,-1,0,1,1,1,0,-1};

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
				parameterbase = ((Integer) callstack.pop()).intValue();
				codebuffer = (int[]) callstack.pop();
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
				// Most sub-opcodes push a field; 0x12, 0x16, 0x17 and 0x19 instead replace the top
				// with an element of a per-unit array, using the top as the index.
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
					stackindex++;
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
					stackindex++;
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
				for (stx = 0; stx < scenario.Units.length && !scenario.Units[stx].name
				.equals(strbuf.toString()); stx++);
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
						this, bPlaySound);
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
					// its position in the low 8 bits: 3 and 5 for entry 1 give 3*65536 + 5*256 + 1
					// = 197889.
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
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
				}
				break; // conditional return
			case 0x1de:
				if (!boolreg) {
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
				}
				break; // conditional return
			case 0x1df: // GT
				if (larged) {
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
				}
				break;
			case 0x1e0: // LT
				if (smalld) {
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
				}
				break;
			case 0x1e1: // GE
				if (larged || boolreg) {
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
				}
				break;
			case 0x1e2:
				if (smalld || boolreg) {
					parameterbase = ((Integer) callstack.pop()).intValue();
					codebuffer = (int[]) callstack.pop();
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
					new LaserSquadSoundObject(codebuffer[parameterbase], this, bPlaySound);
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


}
