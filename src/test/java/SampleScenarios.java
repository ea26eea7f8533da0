/*
 * Builds the data of two scenarios as ScenarioEncoder objects and, from main, writes each one out
 * as Java source. common sets up what both scenarios share: border walls, eight terrains, six
 * items, armour and unit types. assassins and rescue then paint map features with fill, walls,
 * deploy and loose, and add teams, units, patrol nodes and tagged scripts. art runs last, since
 * its picture numbering depends on the team and unit counts. script and text turn mixed strings
 * and numbers into the int words used by script tags and tests.
 */
import java.io.FileWriter;
import java.io.IOException;

/**
 * The data of the shipped scenarios TheAssassins and TheRescue. Running main writes their classes
 * into src/main/java. Art is plain placeholder: flat-colour tiles.
 */
final class SampleScenarios
{
	// terrains
	static final int FLOOR = 0, WALL = 1, DOOR = 2, OPEN_DOOR = 3, LOCKED_DOOR = 4, BUSHES = 5, DRUM = 6, RUBBLE = 7;
	// generic items
	static final int RIFLE = 0, CLIP = 1, GRENADE = 2, KNIFE = 3, KEY = 4, BODY = 5;
	/**
	 * TERRAINS counts terrain codes 0..7 and ITEMS counts item codes 0..5; a map cell holding an
	 * item stores TERRAINS + item, so terrain and item codes share one numbering, and art builds
	 * its sprite numbering on both counts.
	 */
	static final int TERRAINS = 8, ITEMS = 6;
	// Terrain flags as Terrain.java reads them
	static final int SEE = 1, SHOOT = 2, COMPUTER_MOVE = 4, HIDE = 8, EXPLODE = 0x10, OPENS = 0x20, CLOSES = 0x40, LOCKED = 0x80;
	// Unit flags
	static final int EQUIPPABLE = 1, DEPLOYABLE = 0x80, AUTO_RELOAD = 0x2000;

	// Script opcodes used here
	static final int RETURN = 0x00, ADD = 0x10, CMP = 0x37, JUMP_IF_FALSE = 0x49, RETURN_FROM_ROUTINE = 0x50,
		GET_VP = 0x60, SET_VP = 0x61, INFORMATION = 0x70, LOAD_SCENARIO = 0x131, CALL_ROUTINE = 0x1d6,
		PRINT = 0x1f4, WAIT = 0x1f5;

	/**
	 * Paths are relative to the working directory, so this must run from the project root; each
	 * call replaces any existing class file of the same name.
	 */
	public static void main(String[] args) throws IOException
	{
		write("TheAssassins", assassins());
		write("TheRescue", rescue());
	}

	private static void write(String className, ScenarioEncoder e) throws IOException
	{
		FileWriter w = new FileWriter("src/main/java/" + className + ".java");
		w.write(e.javaSource(className, "Scenario data made by SampleScenarios (src/test/java) with ScenarioEncoder."));
		w.close();
	}

	/** Words of a script string: one character a word, ended by 10. */
	static int[] text(String s)
	{
		// The array is one word longer than the string to hold the terminator, so text("AB") gives
		// {65, 66, 10}.
		int[] words = new int[s.length() + 1];
		for (int i = 0; i < s.length(); i++)
			words[i] = s.charAt(i);
		words[s.length()] = 10;
		return words;
	}

	/**
	 * The first pass sizes the array and the second fills it in the same order: a String adds its
	 * characters plus the 10 terminator, and any other part must be an Integer (otherwise the cast
	 * throws) and adds one word. For example, script(0x12c, "GUARD 2", 0x01) gives 1 + 8 + 1 = 10
	 * words.
	 */
	static int[] script(Object... parts)
	{
		int n = 0;
		for (Object p : parts)
			n += p instanceof String ? ((String)p).length() + 1 : 1;
		int[] words = new int[n];
		n = 0;
		for (Object p : parts)
			if (p instanceof String)
				for (int w : text((String)p))
					words[n++] = w;
			else
				words[n++] = (Integer)p;
		return words;
	}

	static ScenarioEncoder.TerrainData terrain(String name, int flags, int cost, int strength, int becomes, int force,
		int open, int lock, int[] vp, int[] morale)
	{
		ScenarioEncoder.TerrainData t = new ScenarioEncoder.TerrainData();
		t.name = name;
		t.flags = flags;
		t.MovementCost = new int[] {cost};
		t.strength = strength;
		t.becomesWhenDammaged = becomes;
		t.forceAbsorbed = force;
		t.open = open;
		t.lock = lock;
		t.VictoryPointValues = vp;
		t.MorraleValues = morale;
		return t;
	}

	static ScenarioEncoder.ItemData item(String name, int flags, int weight, int size, int cost)
	{
		ScenarioEncoder.ItemData i = new ScenarioEncoder.ItemData();
		i.name = name;
		i.flags = flags;
		i.weight = weight;
		i.size = size;
		i.strength = 20;
		i.Cost = new int[] {cost, cost};
		// Items costing 4095 (KEY and BODY here) get zero threat and every other item gets 5;
		// common later raises the rifle to 10.
		i.ThreatValue = new int[] {cost == 4095 ? 0 : 5, cost == 4095 ? 0 : 5};
		return i;
	}

	static ScenarioEncoder.UnitData unit(String name, int team, int type, int flags, int x, int y, int dx, int dy, int... patrol)
	{
		ScenarioEncoder.UnitData u = new ScenarioEncoder.UnitData();
		u.name = name;
		u.team = team;
		u.unitType = type;
		u.flags = flags;
		u.startX = x;
		u.startY = y;
		u.startDX = dx;
		u.startDY = dy;
		// Team 0 starts at heading 2 and other teams at heading 6; in the heading table in art, 2
		// points east ({1, 0}) and 6 points west.
		u.headding = team == 0 ? 2 : 6;
		u.ItemWhenDead = BODY;
		// -10 & 0xFFF keeps minus ten as a 12-bit two's-complement word, 4086.
		u.MorraleValues = team == 0 ? new int[] {-10 & 0xFFF, 5} : new int[] {5, -10 & 0xFFF};
		u.VictoryPointValues = team == 0 ? new int[] {0, 34} : new int[] {25, 0};
		u.PatrolRouteWayPoints = patrol;
		u.RegionThreatValues = new int[] {5};
		u.carried = new int[][] {{RIFLE, 20, 1}, {CLIP, 20, 0}};
		return u;
	}

	/** What both scenarios share: terrains, items, armour, pictures and the art. */
	static ScenarioEncoder common(String name, int width, int height)
	{
		ScenarioEncoder e = new ScenarioEncoder();
		e.name = name;
		e.MapWidth = width;
		e.MapHeight = height;
		// Map and deployMap are row-major with index y * width + x; fill, deploy, loose and the
		// direct e.Map writes in the scenarios all use this layout.
		e.Map = new int[width * height];
		e.deployMap = new int[width * height];
		// Only border cells are set; every other cell keeps 0, which is FLOOR.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				if (x == 0 || y == 0 || x == width - 1 || y == height - 1)
					e.Map[y * width + x] = WALL;
		int[] none = {0, 0};
		// Terrains are added in the order of the constants FLOOR..RUBBLE because list position
		// must equal the terrain code; the get(BUSHES) and get(DRUM) calls below rely on this.
		e.terrains.add(terrain("FLOOR", SEE | SHOOT | COMPUTER_MOVE, 4, 0, 0, 0, FLOOR, FLOOR, none, none));
		e.terrains.add(terrain("WALL", 0, 0, 4095, FLOOR, 255, WALL, WALL, none, none));
		e.terrains.add(terrain("DOOR", OPENS | COMPUTER_MOVE, 0, 100, FLOOR, 100, OPEN_DOOR, LOCKED_DOOR, none, none));
		e.terrains.add(terrain("OPEN DOOR", SEE | SHOOT | COMPUTER_MOVE | CLOSES, 4, 100, FLOOR, 20, DOOR, OPEN_DOOR, none, none));
		e.terrains.add(terrain("LOCKED DOOR", LOCKED, 0, 150, FLOOR, 120, LOCKED_DOOR, DOOR, none, none));
		e.terrains.add(terrain("BUSHES", SEE | SHOOT | COMPUTER_MOVE | HIDE, 6, 0, BUSHES, 10, BUSHES, BUSHES, none, none));
		e.terrains.add(terrain("FUEL DRUM", EXPLODE, 0, 20, RUBBLE, 60, DRUM, DRUM, new int[] {10, 0}, new int[] {0, -5 & 0xFFF}));
		e.terrains.add(terrain("RUBBLE", SEE | SHOOT | COMPUTER_MOVE, 6, 0, RUBBLE, 10, RUBBLE, RUBBLE, none, none));
		e.terrains.get(BUSHES).maxHideSize = 6;
		e.terrains.get(BUSHES).protection = 2;
		e.terrains.get(DRUM).explodeForce = 60;
		// The key is named by its map code, TERRAINS + KEY, rather than by its generic item
		// number.
		e.terrains.get(DOOR).keys = new int[] {TERRAINS + KEY};
		e.terrains.get(LOCKED_DOOR).keys = new int[] {TERRAINS + KEY};

		// Items are added in RIFLE..BODY order so that list position equals the generic number.
		ScenarioEncoder.ItemData rifle = item("RIFLE", 2, 8, 6, 20);
		rifle.APSnapDivisor = 32;
		rifle.APAimDivisor = 16;
		rifle.APAutoShotDivisor = 64;
		rifle.accuracySnap = 10;
		rifle.accuracyAim = 30;
		rifle.accuracyAutoShot = 5;
		rifle.damageShoot = 30;
		rifle.ammo = CLIP;
		rifle.range = 20;
		rifle.rangedDifficulty = 1;
		rifle.ThreatValue = new int[] {10, 10};
		e.items.add(rifle);
		ScenarioEncoder.ItemData clip = item("CLIP", 0x20, 2, 1, 3);
		clip.ammo = 20;
		e.items.add(clip);
		ScenarioEncoder.ItemData grenade = item("GRENADE", 8, 3, 2, 10);
		grenade.damageShoot = 100;
		e.items.add(grenade);
		ScenarioEncoder.ItemData knife = item("KNIFE", 1, 1, 1, 5);
		knife.APHandToHandDivisor = 8;
		knife.BaseAccuracyHandToHand = 50;
		knife.BaseDamageHandToHand = 25;
		knife.ExtraDamageHandToHand = 10;
		knife.ExtraAccuracyHandToHand = 10;
		e.items.add(knife);
		e.items.add(item("KEY", 0, 1, 1, 4095));
		ScenarioEncoder.ItemData body = item("BODY", 0, 20, 12, 4095);
		body.strength = 4095;
		e.items.add(body);

		// none, light, medium, heavy, power: front, left, right, rear, weight, carry, cost per team
		e.ArmourData = new int[][] {
			{0, 0, 0, 0, 0, 60, 0, 0},
			{4, 4, 4, 4, 2, 60, 10, 10},
			{8, 6, 6, 4, 4, 55, 20, 20},
			{12, 10, 10, 8, 8, 50, 35, 35},
			{16, 14, 14, 12, 6, 70, 60, 60}};
		e.UnitTypeNames = new String[] {"AGENT", "TROOPER"};
		e.NumberOfRegions = 1;
		e.InterRegionDistance = new int[2][2];
		return e;
	}

	/**
	 * Both corners are inclusive, so fill(e, 40, 1, 40, 58, WALL) draws a one-column wall. There
	 * is no bounds check: an x past the width writes into the next row, and an index past the
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	static void fill(ScenarioEncoder e, int x0, int y0, int x1, int y1, int terrain)
	{
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				e.Map[y * e.MapWidth + x] = terrain;
	}

	/**
	 * Draws only the four edges of the inclusive rectangle and leaves the interior untouched.
	 */
	static void walls(ScenarioEncoder e, int x0, int y0, int x1, int y1)
	{
		fill(e, x0, y0, x1, y0, WALL);
		fill(e, x0, y1, x1, y1, WALL);
		fill(e, x0, y0, x0, y1, WALL);
		fill(e, x1, y0, x1, y1, WALL);
	}

	/**
	 * Bits are ORed in, so zones of different teams may overlap and keep both bits; team 1 sets
	 * bit value 2.
	 */
	static void deploy(ScenarioEncoder e, int x0, int y0, int x1, int y1, int team)
	{
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				e.deployMap[y * e.MapWidth + x] |= 1 << team;
	}

	/**
	 * Records the terrain it covers as under, so it must be called after that square is painted,
	 * and no later fill may cover it. The returned row is {generic, x, y, under, ammo}.
	 */
	static int[] loose(ScenarioEncoder e, int generic, int x, int y, int ammo)
	{
		int under = e.Map[y * e.MapWidth + x];
		e.Map[y * e.MapWidth + x] = TERRAINS + generic;
		return new int[] {generic, x, y, under, ammo};
	}

	static ScenarioEncoder assassins()
	{
		ScenarioEncoder e = common("THE ASSASSINS", 80, 50);
		e.MaxTurns = 15;
		e.MaxLevel = 1;
		walls(e, 52, 15, 72, 35);
		// (52, 25) is the middle of the compound's west wall; tests open, close and lock the door
		// in front of a unit standing at (51, 25).
		e.Map[25 * 80 + 52] = DOOR;
		e.Map[25 * 80 + 72] = DOOR;
		e.Map[35 * 80 + 62] = OPEN_DOOR;
		// The inner room shares the compound's north-east corner and east wall; its only door is
		// the locked one at (68, 22).
		walls(e, 65, 15, 72, 22);
		e.Map[22 * 80 + 68] = LOCKED_DOOR;
		fill(e, 42, 10, 46, 14, BUSHES);
		fill(e, 20, 30, 25, 34, BUSHES);
		e.Map[18 * 80 + 58] = DRUM;
		e.Map[30 * 80 + 48] = DRUM;
		deploy(e, 35, 22, 39, 28, 0);
		e.looseItems = new int[][] {loose(e, KEY, 41, 25, 0), loose(e, CLIP, 42, 27, 20), loose(e, GRENADE, 69, 19, 65535)};

		ScenarioEncoder.TeamData agents = new ScenarioEncoder.TeamData();
		agents.name = "ASSASSINS";
		agents.flags = 1;
		agents.colour = 0x0D;
		agents.VPWipeOut = 100;
		agents.Credits = 150;
		agents.CreditsAtLevel = new int[] {150};
		ScenarioEncoder.TeamData guards = new ScenarioEncoder.TeamData();
		guards.name = "GUARDS";
		guards.flags = 2;
		guards.colour = 0x0E;
		guards.VPWipeOut = 100;
		guards.MemoryLengthAtLevel = new int[] {5};
		e.teams.add(agents);
		e.teams.add(guards);

		// The agents fill unit slots 0..2, DELTA takes 3 and the guards 4..7; tests index s.Units
		// by this order.
		for (String n : new String[] {"ALPHA", "BRAVO", "CHARLIE"})
			e.units.add(unit(n, 0, 0, EQUIPPABLE | DEPLOYABLE, 35, 22, 5, 7));
		ScenarioEncoder.UnitData reinforcement = unit("DELTA", 0, 0, 0, 35, 30, 3, 3);
		reinforcement.startRound = 2;
		e.units.add(reinforcement);
		e.units.add(unit("GUARD 1", 1, 1, AUTO_RELOAD, 50, 8, 1, 1, 0, 1));
		e.units.add(unit("GUARD 2", 1, 1, AUTO_RELOAD, 70, 42, 1, 1, 2, 3));
		e.units.add(unit("GUARD 3", 1, 1, AUTO_RELOAD, 60, 28, 1, 1, 5, 4));
		e.units.add(unit("GUARD 4", 1, 1, AUTO_RELOAD, 76, 20, 1, 1, 1, 2));
		// Only team-1 units get stats[2] = 45.
		for (ScenarioEncoder.UnitData u : e.units)
			if (u.team == 1)
				u.stats[2] = 45;

		// The single region spans the whole 80x50 map.
		e.RegionDefinition = new int[] {1, 0, 0, 79, 49};
		// Patrol arguments to unit are indexes into Nodes, so GUARD 1 patrols between (45, 8) and
		// (76, 8). NodeConnections[i] lists the nodes linked from node i.
		e.Nodes = new int[][] {{45, 8}, {76, 8}, {76, 42}, {45, 42}, {62, 42}, {62, 25}};
		e.NodeConnections = new int[][] {{1, 3}, {0, 2}, {1, 4}, {4, 0}, {2, 3, 5}, {4}};

		e.tags.add(new Object[] {8, "THE ASSASSINS",
			"THE GUARDS HOLD A SMALL COMPOUND. A SECURITY KEY LIES NEAR YOUR LANDING ZONE; IT OPENS THE VAULT.",
			"DEPLOY YOUR AGENTS ON THE WEST SIDE. DELTA JOINS IN ROUND 2.",
			"THE GUARDS PATROL AROUND AND INSIDE THE COMPOUND.",
			"KILL THE GUARDS: 25 VP EACH, 100 VP WINS.",
			"KILL THE ASSASSINS OR HOLD OUT: 5 VP EVERY ROUND."});
		e.tags.add(new Object[] {5, script(PRINT, "/J/U/P0A07/Q0E0EMISSION START", WAIT, 100, RETURN, 0)});
		// Compares INFORMATION with 1 before adding 5 to team 1's victory points; tests see the
		// guards gain 5 VP after their turn.
		e.tags.add(new Object[] {2, script(INFORMATION, CMP, 1, JUMP_IF_FALSE, 6, 0, GET_VP, 1, ADD, 5, SET_VP, 1, RETURN, 0)});
		// Holds the menu label SIGNAL, a script returning 1, and an action that calls the routine
		// named BONUS from tag 16; tests see team 0 gain 5 VP after choosing SIGNAL.
		e.tags.add(new Object[] {4, "/Q0E0ESIGNAL", script(RETURN, 1),
			script(CALL_ROUTINE, "BONUS", PRINT, "/U/I/Q0E06SIGNAL//SENT", WAIT, 100, RETURN, 0)});
		e.tags.add(new Object[] {16, "BONUS", script(GET_VP, 0, ADD, 5, SET_VP, 0, RETURN_FROM_ROUTINE)});
		// The end-of-game script loads TheRescue; tests expect the running scenario to switch to
		// it after a victory.
		e.tags.add(new Object[] {10, script(LOAD_SCENARIO, "TheRescue", RETURN, 0x1E)});
		art(e, 8);
		return e;
	}

	static ScenarioEncoder rescue()
	{
		ScenarioEncoder e = common("THE RESCUE", 80, 60);
		e.MaxTurns = 20;
		e.MaxLevel = 2;
		// One wall column at x = 40 splits the map; the door at (40, 15) and the open door at (40,
		// 35) are the only ways through.
		fill(e, 40, 1, 40, 58, WALL);
		e.Map[15 * 80 + 40] = DOOR;
		e.Map[35 * 80 + 40] = OPEN_DOOR;
		fill(e, 20, 20, 23, 30, BUSHES);
		fill(e, 57, 20, 60, 30, BUSHES);
		e.Map[10 * 80 + 30] = DRUM;
		e.Map[40 * 80 + 50] = DRUM;
		deploy(e, 28, 20, 36, 30, 0);
		deploy(e, 44, 20, 52, 30, 1);
		e.looseItems = new int[][] {loose(e, KNIFE, 33, 18, 0), loose(e, GRENADE, 47, 18, 65535)};

		for (int t = 0; t < 2; t++)
		{
			ScenarioEncoder.TeamData team = new ScenarioEncoder.TeamData();
			team.name = t == 0 ? "RESCUERS" : "CAPTORS";
			team.flags = 3;
			team.colour = t == 0 ? 0x0D : 0x0E;
			team.VPWipeOut = 100;
			team.Credits = 150;
			team.CreditsAtLevel = new int[] {200, 120};
			team.MemoryLengthAtLevel = new int[] {5, 3};
			e.teams.add(team);
		}
		e.units.add(unit("RESCUE 1", 0, 0, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 28, 20, 9, 11, 3, 0));
		e.units.add(unit("RESCUE 2", 0, 0, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 28, 20, 9, 11, 4, 0));
		e.units.add(unit("RESCUE 3", 0, 0, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 28, 20, 9, 11, 0, 3));
		e.units.add(unit("CAPTOR 1", 1, 1, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 44, 20, 9, 11, 2, 1));
		e.units.add(unit("CAPTOR 2", 1, 1, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 44, 20, 9, 11, 5, 1));
		e.units.add(unit("CAPTOR 3", 1, 1, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 44, 20, 9, 11, 1, 2));
		ScenarioEncoder.UnitData chief = unit("CHIEF", 1, 1, EQUIPPABLE | DEPLOYABLE | AUTO_RELOAD, 44, 20, 9, 11, 2, 5);
		chief.startLevels = 5;	// hot seat and the harder level only
		e.units.add(chief);
		for (ScenarioEncoder.UnitData u : e.units)
			u.VictoryPointValues = u.team == 0 ? new int[] {0, 34} : new int[] {25, 0};

		e.RegionDefinition = new int[] {1, 0, 0, 79, 59};
		e.Nodes = new int[][] {{30, 12}, {50, 12}, {50, 38}, {30, 38}, {36, 35}, {44, 35}};
		e.NodeConnections = new int[][] {{3}, {2}, {1, 5}, {0, 4}, {3, 5}, {4, 2}};

		e.tags.add(new Object[] {8, "THE RESCUE",
			"TWO SQUADS MEET ACROSS A DIVIDING WALL. EITHER SIDE MAY BE PLAYED BY A PERSON OR THE COMPUTER.",
			"THE RESCUERS DEPLOY IN THE WEST.", "THE CAPTORS DEPLOY IN THE EAST.",
			"KILL FOUR CAPTORS (25 VP EACH).", "KILL THREE RESCUERS (34 VP EACH)."});
		e.tags.add(new Object[] {14, 1});
		art(e, 7);
		return e;
	}

	// Art

	static final int BLACK = 0x000000, FLOOR_GREY = 0x404040;

	/** The sprite sheet and the scanner strip, in the picture order of Scenario. */
	static void art(ScenarioEncoder e, int unitCount)
	{
		// Pictures are numbered terrains, items, units, then the same set again as combat copies
		// from baseTarget, followed by cursor, per-team deploy markers, six flash frames, sixteen
		// pictures per unit type and two death pictures. For TheAssassins (T = 2, 8 units),
		// baseTarget = 22, cursor = 44, type0 = 53, death = 85 and pictures = 87, which needs (87
		// + 15) / 16 = 6 rows.
		int T = e.teams.size(), baseUnit = TERRAINS + ITEMS, baseTarget = baseUnit + unitCount;
		int cursor = 2 * baseTarget, deploy = cursor + 1, flash = deploy + T, type0 = flash + 6, type1 = type0 + 16;
		int death = type1 + 16, pictures = death + 2;
		int rows = (pictures + 15) / 16;
		int[] s = new int[512 * rows * 32];
		e.Sprites = s;
		e.SpritesWidth = 512;
		// Every picture starts flat grey, so any picture not drawn over below, such as the plain
		// unit slots, stays grey.
		for (int p = 0; p < pictures; p++)
			tile(s, p, 0, 0, 31, 31, FLOOR_GREY);
		int[] terrainColour = {FLOOR_GREY, 0x909090, 0x8B5A2B, FLOOR_GREY, 0x8B5A2B, 0x206020, FLOOR_GREY, 0x605040};
		for (int t = 0; t < TERRAINS; t++)
		{
			// Combat copies of terrain start black; only wall, door, locked door and drum are
			// coloured again below.
			tile(s, t, 0, 0, 31, 31, terrainColour[t]);
			tile(s, baseTarget + t, 0, 0, 31, 31, BLACK);
		}
		tile(s, WALL, 0, 0, 31, 1, 0x606060);
		tile(s, WALL, 0, 16, 31, 17, 0x606060);
		tile(s, baseTarget + WALL, 0, 0, 31, 31, 0x909090);
		tile(s, baseTarget + DOOR, 0, 0, 31, 31, 0x8B5A2B);
		tile(s, baseTarget + LOCKED_DOOR, 0, 0, 31, 31, 0x8B5A2B);
		tile(s, OPEN_DOOR, 0, 0, 3, 31, 0x8B5A2B);
		tile(s, OPEN_DOOR, 28, 0, 31, 31, 0x8B5A2B);
		tile(s, LOCKED_DOOR, 12, 12, 19, 19, 0xFFFF00);
		tile(s, BUSHES, 6, 6, 11, 11, 0x104010);
		tile(s, BUSHES, 20, 18, 25, 23, 0x104010);
		tile(s, DRUM, 8, 6, 23, 25, 0xFF8000);
		tile(s, baseTarget + DRUM, 8, 6, 23, 25, 0xFF8000);
		tile(s, RUBBLE, 5, 5, 9, 9, 0x707050);
		tile(s, RUBBLE, 18, 20, 24, 24, 0x707050);
		// items lying on the floor; their combat copies stay black so shots pass over them
		int[][] itemShape = {{4, 14, 27, 17}, {12, 10, 19, 21}, {10, 10, 21, 21}, {8, 15, 23, 16}, {8, 13, 23, 18}, {6, 8, 25, 23}};
		int[] itemColour = {0xC0C0C0, 0xC0C000, 0x00A000, 0xE0E0E0, 0xFFFF00, 0x802020};
		for (int i = 0; i < ITEMS; i++)
		{
			int[] r = itemShape[i];
			tile(s, TERRAINS + i, r[0], r[1], r[2], r[3], itemColour[i]);
			tile(s, baseTarget + TERRAINS + i, 0, 0, 31, 31, BLACK);
		}
		for (int u = 0; u < unitCount; u++)
			tile(s, baseTarget + baseUnit + u, 0, 0, 31, 31, BLACK);
		tile(s, cursor, 0, 0, 31, 31, 0xFFFF00);
		tile(s, cursor, 3, 3, 28, 28, BLACK);
		int[] teamColour = {0x00FFFF, 0xFFFF00};
		// Each team's deploy marker is four 4-pixel stripes starting at x = 0, 8, 16 and 24.
		for (int t = 0; t < T; t++)
			for (int k = 0; k < 32; k += 8)
				tile(s, deploy + t, k, 0, k + 3, 31, teamColour[t]);
		for (int f = 0; f < 6; f++)
		{
			// Frame 0 is white and frame 1 is red, and the rest are black. The green square spans
			// 16 - 3f to 15 + 3f, so frame 0 has none and frame 5 covers 1..30.
			tile(s, flash + f, 0, 0, 31, 31, f < 2 ? (f == 0 ? 0xFFFFFF : 0xFF0000) : BLACK);
			tile(s, flash + f, 16 - 3 * f, 16 - 3 * f, 15 + 3 * f, 15 + 3 * f, 0x00FF00);
		}
		// a unit body: a circle of the team colour and a mark towards its heading
		int[][] heading = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
		for (int type = 0; type < 2; type++)
			for (int h = 0; h < 8; h++)
				for (int combat = 0; combat < 2; combat++)
				{
					// Each type has eight normal headings followed by eight combat headings; for
					// example, type 1, combat, heading 2 is type0 + 26. Only the combat copies are
					// cleared to black, so normal pictures keep the grey ground.
					int p = type0 + 16 * type + 8 * combat + h;
					if (combat == 1)
						tile(s, p, 0, 0, 31, 31, BLACK);
					for (int y = 0; y < 32; y++)
						for (int x = 0; x < 32; x++)
							if ((x - 15.5) * (x - 15.5) + (y - 15.5) * (y - 15.5) < 110)
								tile(s, p, x, y, x, y, teamColour[type]);
					// Steps 2x2 red squares fourteen times out from (15, 15); because y grows
					// downward, heading 0 ({0, -1}) points up.
					for (int k = 0; k < 14; k++)
						tile(s, p, 15 + heading[h][0] * k, 15 + heading[h][1] * k, 16 + heading[h][0] * k, 16 + heading[h][1] * k, 0xFF0000);
				}
		tile(s, death, 6, 10, 25, 21, 0x800000);
		tile(s, death + 1, 6, 10, 25, 21, 0x800000);
		// Both unit types use the same picture base for all ITEMS + 1 entries.
		e.UnitTypePictures = new int[2][ITEMS + 1];
		for (int i = 0; i <= ITEMS; i++)
		{
			e.UnitTypePictures[0][i] = type0;
			e.UnitTypePictures[1][i] = type1;
		}
		e.UnitDeathPictures = new int[][] {{death}, {death + 1}};

		// scanner: teams, then terrains, then items, 6x6 each
		int swatches = T + TERRAINS + ITEMS;
		e.Scanner = new int[swatches * 6 * 6];
		e.ScannerWidth = swatches * 6;
		int[] scanner = new int[swatches];
		System.arraycopy(teamColour, 0, scanner, 0, T);
		System.arraycopy(new int[] {0x202020, 0x909090, 0x8B5A2B, 0x603010, 0xC08000, 0x208020, 0xFF8000, 0x605040}, 0, scanner, T, TERRAINS);
		System.arraycopy(itemColour, 0, scanner, T + TERRAINS, ITEMS);
		// Pixel i lies in column i % ScannerWidth, and each 6-column block is one swatch; for
		// example, i = 100 is column 4, which falls in swatch 0.
		for (int i = 0; i < e.Scanner.length; i++)
			e.Scanner[i] = scanner[(i % e.ScannerWidth) / 6];
	}

	/**
	 * The sheet holds 16 pictures per 512-pixel row, so picture 44 starts at left 384, top 64.
	 * Rectangle corners are inclusive, and coordinates past 31 spill into the neighbouring
	 * picture.
	 */
	static void tile(int[] sheet, int picture, int x0, int y0, int x1, int y1, int colour)
	{
		int left = (picture % 16) * 32, top = (picture / 16) * 32;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				sheet[(top + y) * 512 + left + x] = colour;
	}
}
