import java.awt.Point;

final class Unit {
	
	private Scenario		scenario;
	
	// Basic Stats.
	public int				number;
	public String			name;
	public int				picture;
	public int				ItemWhenDead;
	public int				unitType;	// Used to obtain base Picture number.
	public int				currentActionPoints;
	public int				maxActionPoints;
	public int				burdonAdjustedActionPoints;
	public int				currentStamina;
	public int				maxStamina;
	public int				toughness;	// Useful division of Constitution.
	public int				currentConstitution;
	public int				maxConstitution;
	public int				currentMorrale;
	public int				maxMorrale;
	public int				strength;
	public int				agility;
	public int				weaponSkill;
	public int				closeCombatDamage;
	public int				burdon;
	public int				fatigue;
	
	// Score on death.
	public int[]			VictoryPointValues;
	// Thresholds for morrale numbers.
	public int[]			MorraleValues;
	// Scenario specific Scripting Information.
	public int[]			DeathEffects			= null;
	public int				TargetPatrolWayPointNumber;
	public int[]			PatrolRouteWayPoints	= null;
	
	// Threat Value of the map Region.
	/**
	 * RegionThreatValues[iRegionID] is the threat value of that region for the
	 * unit.
	 */
	public int[]			RegionThreatValues		= null;
	
	// Terrain types the AI wants to destroy.
	public int[]			TerrainsWantToDestroy	= null;
	
	// Last AI Evaluation Parameters used, to avoid repeating an evaluation.
	public int				MinRangeAimedAttempted;
	public int				MinRangeSnapAttempted;
	public int				VisibleEnemies			= 0;		// Used to test
																// whether the
																// ones below are
																// valid.
	public Unit				MaxThreat;								// Maximum
																		// threat
																		// so far.
	public int[]			RoundsUntilForgotten;
	
	// Private Scenario Specific Stats.
	public int				team;
	public int				flags;
	public int				flags2;
	public int				size;
	// Terrain band is used to select which terrain state occurs.
	public int				terrainBand;
	// Start up stats only used for creating scenario.
	public int				startX;
	public int				startY;
	public int				startDX;
	public int				startDY;
	public int				startRound;
	public int				startLevels;
	
	// Unit Stats.
	public Item				itemHeld				= null;	// Null if no
																// item held.
	public int				headding				= 0;	// Facing; added
																// to the unit
																// picture number.
	public int				UnderneathUnit;					// Used so unit
																// doesn't loose
																// starting
																// place.
	public Point			MapPos;
	public int				weightCarried;
	public int				sizeCarried;
	public int				maxSizeCarried;
	/**
	 * Indexed by the ARMOUR_FRONT, ARMOUR_RIGHT, ARMOUR_REAR and ARMOUR_LEFT constants below.
	 */
	public int[]			armour					= { 0, 0, 0, 0 };
	public int				armourWeight;
	
	// Last stored valid state of the unit.
	private int				LastValidHeadding;
	private int				LastValidAP;
	private Point			LastValidPos;
	private Point			LastValidView;
	private Point			LastValidTopLeftView;
	
	public int				iOrigionalScenarioPosition	= -1;
	public static final int	ARMOUR_FRONT				= 0;
	public static final int	ARMOUR_RIGHT				= 1;
	public static final int	ARMOUR_REAR					= 2;
	public static final int	ARMOUR_LEFT					= 3;
	
	// Constructor.
	public Unit(Scenario scen) {
		scenario = scen;
		// -1, -1 means off the map, which MoveUnit relies on.
		MapPos = new Point(-1, -1);
		LastValidPos = new Point();
		LastValidView = new Point();
		LastValidTopLeftView = new Point();
	}
	
	// Unit Control Methods.
	public final void MoveUnit(int x, int y) {
		MoveUnit(new Point(x, y));
	}
	
	public final void MoveUnit(Point to) {
		// Replace what was underneath us with our saved piece and place the
		// unit at the new location. If the unit is off the map (X = -1) there
		// is nothing to replace.
		if (MapPos.x != -1) scenario.SetMapContents(MapPos, UnderneathUnit);
		if (to == null) {
			// Unit is removed from the map.
			MapPos.setLocation(-1, -1);
			// -1 marks that nothing is saved, matching the off-map position.
			UnderneathUnit = -1;
		} else {
			MapPos.setLocation(to);
			// The cell's contents are saved before the unit's picture overwrites them, so a later
			// move can put them back.
			UnderneathUnit = scenario.GetMapContents(MapPos);
			scenario.SetMapContents(MapPos, picture);
		}
	}
	
	public final int GetWound() {
		// Rounded wound count: lost constitution plus half a toughness, divided by toughness. E.g.
		// max 20, current 11, toughness 4 gives (9 + 2) / 4 = 2. Toughness of zero throws
		// ArithmeticException.
		return (maxConstitution - currentConstitution + (toughness >> 1)) / toughness;
	}
	
	public final boolean IsVisibleToEnemies() {
		return ((flags & 0x1000000) == 0x1000000);
	}
	public final void SetIsVisibleToEnemies(boolean Value) {
		// Subtracting the masked bit clears it whether or not it was set; adding it back
		// afterwards cannot carry into other bits.
		flags -= (flags & 0x1000000);
		if (Value) flags += 0x1000000;
	}
	
	public final boolean IsDead() {
		return ((flags & 0x400000) == 0x400000);
	}
	public final void SetIsDead() {
		flags |= 0x400000;
	}
	
	public final boolean isOnTeam(int n) {
		return (team == n);
	}
	
	public final boolean canBeEquipped() {
		return ((flags & 0x0001) == 0x0001);
	}
	
	public final boolean canChange() {
		// A set bit forbids the action, so this and canDrop return true when their bit is clear.
		return ((flags & 0x0004) != 0x0004);
	}
	
	public final boolean canDrop() {
		return ((flags & 0x0002) != 0x0002);
	}
	
	public final void SetPanicked(boolean Panicked) {
		flags -= (flags & 0x800000);
		if (Panicked) flags += 0x800000;
	}
	
	public final boolean IsPanicked() {
		return ((flags & 0x800000) == 0x800000);
	}
	
	public final boolean IgnoresMorale() {
		return ((flags & 0x0010) == 0x0010);
	}
	
	public final boolean ItemsDestroyedWithUnit() {
		return ((flags & 0x0008) == 0x0008);
	}
	
	public final boolean IsManuallyDeployable() {
		return ((flags & 0x0080) == 0x0080);
	}
	
	public final boolean UsesBurdonedActionPointsToCalculateThreateningUnit() {
		return ((this.flags & 0x0020) == 0x0020);
	}
	
	public final boolean NeverReserveActionPointsWhenPatrolling() {
		return ((flags & 0x0100) == 0x0100);
	}
	
	public final boolean AlwaysReserveActionPointsWhenPatrolling() {
		return ((this.flags & 0x0200) == 0x0200);
	}
	
	public final boolean MovesCautiously() {
		return ((flags & 0x0400) == 0x0400);
	}
	
	public final boolean PatrolsRatherThanHeadsTowardsThreats() {
		return ((flags & 0x0800) == 0x0800);
	}
	
	public final boolean AutoReloadsWeapon() {
		return ((flags & 0x2000) == 0x2000);
	}
	
	public final boolean HeadsForTargetTerrain() {
		return ((flags & 0x4000) == 0x4000);
	}
	
	public final boolean HeadsForNearestVisibleEnemy() {
		return ((flags & 0x1000) == 0x1000);
	}
	
	public final boolean IgnoresRegionThreat() {
		return ((flags & 0x8000) == 0x8000);
	}
	
	public final boolean IgnoresItemThreat() {
		return ((flags & 0x0040) == 0x0040);
	}
	
	public final boolean IgnoresEnemiesWithZeroThreat() {
		return ((flags & 0x10000) == 0x10000);
	}
	
	public final boolean CanOpportunityFire() {
		return ((flags & 0x100000) == 0x100000);
	}
	public final void SetHasOpportunityFired() {
		// Clears only the opportunity fire bit, leaving other flags as they were.
		flags -= (flags & 0x100000);
	}
	public final void SetCanOpportunityFire() {
		flags |= 0x100000;
	}
	
	public final boolean IsInPlay() {
		return ((flags & 0x200000) == 0x200000);
	}
	public final void SetIsInPlay(boolean Value) {
		flags -= (flags & 0x200000);
		// The bit was just cleared, so OR here gives the same result as adding.
		if (Value) flags |= 0x200000;
	}
	
	// Current State Methods.
	// Remember position, heading, action points and view, unless the unit is
	// currently standing on top of another unit.
	public final void StoreLastValidPosition(LaserSquad Squad) {
		// A position on top of another unit is never stored, so the last stored state always has
		// the unit on its own cell.
		if (scenario.IsUnit(UnderneathUnit)) return;
		LastValidPos.setLocation(MapPos);
		LastValidHeadding = headding;
		LastValidAP = currentActionPoints;
		LastValidView.setLocation(Squad.MapView);
		LastValidTopLeftView.setLocation(Squad.MapTL);
	}
	
	// If the unit is standing on another unit, move it back to the stored
	// position, set the heading, rewind action points and restore the view.
	public final void RestoreLastValidPosition(LaserSquad Squad) {
		// Only a unit standing on another unit is rewound; otherwise nothing changes.
		if (!scenario.IsUnit(UnderneathUnit)) return;
		// First move unit.
		scenario.SetMapContents(MapPos, UnderneathUnit);
		UnderneathUnit = scenario.GetMapContents(LastValidPos);
		scenario.SetMapContents(LastValidPos, picture);
		// Reset Heading and AP.
		headding = LastValidHeadding;
		currentActionPoints = LastValidAP;
		// Reset viewpoints.
		MapPos.setLocation(LastValidPos);
		Squad.MapView.setLocation(LastValidView);
		Squad.MapTL.setLocation(LastValidTopLeftView);
		// The heading may have changed, so the sprites are redrawn to match.
		CalculateUnitPicture();
	}
	
	public final void CalculateUnitPicture() {
		// First Body. Take the base for unit type and add the direction
		// of the right unit picture offset. Replace World's overwritten
		// Version.
		int Tile = scenario.UnitTypePictures[unitType][(itemHeld == null ? 0 : itemHeld.genericNumber + 1)] + headding;
		// Negative source coordinates shift the sprite sheet so the wanted
		// tile lands in the unit's own 32x32 cell.
		scenario.Sprites.getGraphics().
		create((picture % 16) << 5, (picture / 16) << 5, 32, 32).
		drawImage(scenario.Sprites, -((Tile % 16) << 5), -((Tile / 16) << 5), null);
		
		// Now Target. Change the base for unit type and add the direction
		// of the right unit picture offset. Replace World's overwritten
		// Version.
		int x, y;
		// The target version of each tile sits 8 tiles after the body version, so heading must
		// stay below 8 to avoid running into the next set.
		Tile = scenario.UnitTypePictures[unitType][(itemHeld == null ? 0 : itemHeld.genericNumber + 1)] + 8 + headding;
		// The target picture is stored BaseTargetPic tiles after the unit's own picture in the
		// same sheet.
		x = (picture + scenario.BaseTargetPic) % 16;
		y = (picture + scenario.BaseTargetPic) / 16;
		scenario.Sprites.getGraphics().
		create(x << 5, y << 5, 32, 32).
		drawImage(scenario.Sprites, -((Tile % 16) << 5), -((Tile / 16) << 5), null);
	}
	
	public final Item GetFirstItem(int iItemType) {
		int iItem;
		// Simple method to get first item of the given type owned, or null.
		for (iItem = 0; iItem < scenario.Items.length; iItem++) {
			// We DO have at least one!
			if (scenario.Items[iItem] != null &&
				scenario.Items[iItem].owner == number &&
				scenario.Items[iItem].genericNumber == iItemType) return scenario.Items[iItem];
		}
		// Didn't have one.
		return null;
	}
	
}
