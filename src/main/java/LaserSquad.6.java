import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, ActionListener,
                                                        WindowListener, FocusListener, ItemListener
{
 private LaserSquadSoundObject[] SoundObjects = null;
 private Graphics LSGraph;
 private Scenario scenario = null;
 public Point MapView;
 public Point MapTL;
 private StringBuffer sbDebugUserInputLog = new StringBuffer();
 private String sDebugInput = null;

 //Map offsets for each of the eight headings, clockwise from north.
 private static final int[] DeltaX = {0, 1, 1, 1, 0, -1, -1, -1};
 /**
  * The index is a unit heading from 0 to 7, and y grows downward, so north is -1. For example,
  * heading 2 gives (1, 0).
  */
 private static final int[] DeltaY = {-1, -1, 0, 1, 1, 1, 0, -1};
 private Point FireCursor;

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

                           if (Response == 4) //Commit
                           {
                             SoundObjects[2].PlayWait();
                             break;
                           }
                           else if (Response == 2 || //Next
                                    Response == 3)   //Previous
                           {
                             SoundObjects[1].PlayWait();
                             // Both ends wrap: stepping below 3 jumps to RoundsMax, and stepping
                             // past RoundsMax returns to 3. For example, with a maximum of 5 the
                             // values cycle 3, 4, 5, 3.
                             Rounds += (Response == 2?1:-1);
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
                             // these lines read Unit.itemHeld. Clearing it has to come last.
                             Unit.itemHeld.owner = Unit2.number;

                             Unit2.itemHeld = Unit.itemHeld;
                             Unit2.weightCarried += Unit.itemHeld.GetWeight();
                             Unit2.sizeCarried   += Unit.itemHeld.GetSize();

                             Unit2.CalculateUnitPicture();

                             Unit.weightCarried -= Unit.itemHeld.GetWeight();
                             Unit.sizeCarried -= Unit.itemHeld.GetSize();
                             Unit.CalculateUnitPicture();
                             Unit.itemHeld = null;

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

     if (Result == 4) //Commit
     {
       SoundObjects[2].PlayWait();
       break;
     }
     else if (Result == 2 || //Next
              Result == 3)   //Previous
     {
       SoundObjects[1].PlayWait();

       i += (Result == 2)?1:-1;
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
}
