import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.Vector;

public final class LaserSquad
	extends Applet
	implements Runnable, KeyListener, MouseListener, ActionListener, WindowListener, FocusListener, ItemListener

	{
		private LaserSquadSoundObject[] SoundObjects = null;
		private int PrintX = 0;
		private int PrintY = 0;
		private Graphics LSGraph;
		private Scenario scenario = null;
		private int iGamePosition = 0;
		/**
		 * Per-screen state for the current iGamePosition. ArmourUnits fills slots 0 to 4 (team,
		 * scroll offset, cursor row, unit index list, item index), and EquipUnits reuses slots 1,
		 * 2 and 4 of that same array.
		 */
		private Object[] obGamePositionData;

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

					// A digit above the remaining count is ignored. Otherwise the i-th either
					// team, counted from 1 in team order, becomes human.
					if (i <= iNumber)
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
						// method returns here. It does not ask for a level, call SetLevel or set
						// credits.
						if (iNumber == 1)
						{
							for (i = 0; i < scenario.Teams.length; i++)
							{
								if (scenario.Teams[i].IsEither())
								{
									scenario.Teams[i].SetIsComputer();
								}
							}
							return;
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
				// CreditsAtLevel is indexed from level 1 at 0. Credits are only set here, not on
				// the earlier returns.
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
					case 4:

						//end armour selection

						SoundObjects[2].PlayWait();
						return;
					case 0:
					case 1:

						//change the armour of selected unit

						SoundObjects[1].PlayWait();

						//select the piece of armour for the unit

						iPiece = scenario.Units[iaUnits[iPosition + iScroll]].armour[3];
						iOldPiece = iPiece;
						if (cKey == 0)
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
					case 3:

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
					case 2:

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
					LSGraph.fillRect(0, 2 << 5, 3 << 5, 5 << 5);
					printText("/P0400/T/Q0E0E");
					for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
					{
						printText(scenario.Units[iaUnits[i2]].name);
						printPic(scenario.Units[iaUnits[i2]].picture, 8,
							PrintY - 1);
						PrintY++;
						(PrintX) = 0;
					}
					printText("/P040A/U/Q0F0F");
					for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
					{
						printText(Integer.toString(
							scenario.Units[iaUnits[i2]].armour[3]));
						(PrintY) += 2;
						(PrintX) = 0;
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

					if (cKey == 5)
					{

						//end game

						return(0);
					}
					if (cKey == 4)
					{

						//complete

						printText("/U/Q9D9D/P0200PRESS FIRE TO END SELECTION     /T");
						repaint();
						cKey = GetKey();
						if (cKey == 5)
						{
							return(0);
						}
						// Any other key after the prompt cancels it and is consumed. The store
						// header is redrawn.
						if (cKey != 4)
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
					if (((cKey != 0) && (cKey != 1))
						|| (((Integer) obGamePositionData[2]).intValue() != - 1))
					{
						if (cKey == 1)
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
						if (cKey == 0)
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
						if (cKey == 3)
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
						if (cKey == 2)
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
								printPic(u.picture, 8, PrintY - 1);
								Vector vItems = scenario.GetUnitItemList(u);
								if (vItems.size() > 0)
								{
									for (int i3 = 0, iX = 12; i3 < vItems.size(); i3++, iX += 2)
									{
										printPic(((Item) vItems.elementAt(i3)).GetPicture(), iX, PrintY - 1);
									}
								}
								PrintY++;
								(PrintX) = 0;
							}
							printText("/P040A/U/Q0F0F");
							for (int i = 0, i2 = ((Integer) obGamePositionData[1]).intValue(); (i < 10) && (i < iaUnits.length); i++, i2++)
							{
								printText(Integer.toString(
									scenario.Units[iaUnits[i2]].armour[3]));
								PrintY++;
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
						i += (cKey == 0) ? - 1 : 1;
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
}
