import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

public final class LaserSquad extends Applet implements Runnable, KeyListener, MouseListener, 
                                                        ActionListener, WindowListener, FocusListener, ItemListener
{
    private LaserSquadSoundObject SoundObjects[] = null;

    private int PrintX = 0;
    private int PrintY = 0;

    private BufferedImage LSImage = null;
    private Graphics LSGraph;

	private Scenario scenario = null;

    // points to the top left tile on screen
	public Point MapTL; 

    /**
     * ExplosionData queued by DamageTerrain.
     */
    private Vector ExplodeList = new Vector (10,1);

    /**
     * A 16-entry palette of plain 0xRRGGBB ints, indexed by colorID.
     */
    private static final int colourData[] = { 0, 192, 12582912, 12583104, 49152, 49344, 12632064, 12632256,
                                              0, 255, 16711680, 16711935, 65280, 65535, 16776960, 16777215 };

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
                if ( XDelta == 4 )
                { break; }
                if ( ( XDelta == 2 ) || ( XDelta == 3 ) )
                {
                    SoundObjects[1].PlayWait (); // navigation sound

                    // Index -1 is the CANCEL row. Moving up from it (-2) wraps to the last item,
                    // and moving down past the last item wraps back to -1.
                    NavigationIndex += ( XDelta == 2 ) ? -1 : 1; 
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
            int sleepTime = (int)(((long)(SoundObjects[14].GetSoundLength ())+3) / 7); 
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

}
