/*
 * Represents one concrete item in a scenario. It pairs the GenericItem found by index in the
 * scenario's genericItems with its own state: map position, terrain underneath, ammo and owner.
 * Most getters pass straight through to the generic stats, so all items built from the same code
 * see the same values.
 */
import java.awt.Point;

final class Item
{

    public Item(Scenario scen, int genericCode)
    {
		GI=scen.genericItems[genericCode];
		genericNumber=genericCode;
		// Primable items start with ammo 65535, and all others start at 0.
		ammo=(GI.IsPrimable()?65535:0);
		// Owner -1 and map position (-1,-1) mark an item that nobody holds and that is not placed
		// on the map.
		owner=-1;
		MapPos = new Point(-1,-1);
		terrainUnder=65535;
    }

    private GenericItem GI;
    public int genericNumber;
    public Point MapPos;
    public int terrainUnder;
    public int ammo;
    public int owner;
    public int iOrigionalItemNumber=-1;


    public final String GetName(){return GI.name;}
    public final int GetPicture(){return GI.picture;}
    public final int GetWeight(){return GI.weight;}
    public final int GetSize(){return GI.size;}
    public final int GetStrength(){return GI.strength;}
    public final int GetAPtoGetPast(){return GI.APtoGetPast;}

    public final boolean IsAmmo(){return GI.IsAmmo();}
    public final boolean IsPrimable(){return GI.IsPrimable();}
    public final boolean CanShoot(){return GI.CanShoot();}
    public final boolean CanHandToHand(){return GI.CanHandToHand();}
    public final boolean ExplodesOnImpact(){return GI.ExplodesOnImpact();}
    public final int GetAPSnapDivisor(){return GI.APSnapDivisor;}
    public final int GetAPAimDivisor(){return GI.APAimDivisor;}
    public final int GetAPAutoShotDivisor(){return GI.APAutoShotDivisor;}
    public final int GetAPHandToHandDivisor(){return GI.APHandToHandDivisor;}
    public final int GetAccuracySnap(){return GI.accuracySnap;}
    public final int GetAccuracyAim(){return GI.accuracyAim;}
    public final int GetAccuracyAutoShot(){return GI.accuracyAutoShot;}
    public final int GetBaseAccuracyHandToHand(){return GI.BaseAccuracyHandToHand;}
    public final int GetExtraAccuracyHandToHand(){return GI.ExtraAccuracyHandToHand;}
    /**
     * Range is stored in whole units and scaled by 32 here, so range 10 gives a maximum of 320.
     */
    public final int GetMaxRange(){return (GI.range<<5);}
    public final int GetRangedDifficulty(){return GI.rangedDifficulty;}
    public final int GetDamageShoot(){return GI.damageShoot;}
    public final int GetBaseDamageHandToHand(){return GI.BaseDamageHandToHand;}
    public final int GetExtraDamageHandToHand(){return GI.ExtraDamageHandToHand;}
    public final int GetAmmoType(){return GI.ammo;}
    /**
     * ThreatValue starts as null in GenericItem, so it must be filled in and hold the disposition
     * index before this call.
     */
    public final int GetThreatValue(int disposition){return GI.ThreatValue[disposition];}
    public final int[] GetHitEffects(){return GI.HitEffects;}
}
