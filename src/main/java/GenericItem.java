/**
 * Holds the stats shared by every item of one kind; Item objects read them through getters, and
 * the bits of flags decide which actions the kind supports.
 */
final class GenericItem
{
	public String name;
	public int picture;
	public int weight;
	public int size;
	public int strength;
	public int[] Cost=null;
	public int[] ThreatValue=null;
	
	public int APtoGetPast;
	public int APSnapDivisor;
	public int APAimDivisor;
	public int APAutoShotDivisor;
	public int APHandToHandDivisor;
	public int accuracySnap;
	public int accuracyAim;
	public int accuracyAutoShot;
	public int BaseAccuracyHandToHand;
	public int ExtraAccuracyHandToHand;
	public int flags=0;
	public int damageShoot;
	public int BaseDamageHandToHand;
	public int ExtraDamageHandToHand;
	public int ammo;
	public int range;
	public int rangedDifficulty;
	
	public int[] HitEffects = null;
	public int[] AnimationDetails = null;
	
	public int[] TargettingAnimationDetails=null;

	/**
	 * Each test reads one bit of flags: 1 hand-to-hand, 2 shoot, 4 explodes on impact, 8 primable,
	 * 0x20 ammo; flags 0x0A can shoot and be primed.
	 */
	public final boolean IsAmmo(){return ((flags&0x20)==0x20);}
    public final boolean IsPrimable(){return ((flags&8)==8);}
    public final boolean CanShoot(){return ((flags&2)==2);}
    public final boolean CanHandToHand(){return ((flags&1)==1);}
    public final boolean ExplodesOnImpact(){return ((flags&4)==4);}
};
