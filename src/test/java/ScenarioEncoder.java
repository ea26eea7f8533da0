/*
 * Turns plain scenario fields into the packed character data that a scenario class passes to its
 * constructor. bits is the only writer: every other method calls it, in the order the reader
 * expects, so any change to widths or order must be matched in the reader. out, buffer and
 * bufferBits are shared by all calls; encode clears them first, but bits called on its own keeps
 * appending, as ScenarioFileTest does. encode ends by padding to a whole character and cutting the
 * output into pieces, and javaSource turns those pieces into the source of a class.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes scenario data: the inverse of LaserSquadScenarioFile.GetScenario. The fields are filled
 * in, then encode() gives the String[] a scenario class hands to its constructor. Bits go least
 * significant first, six to a character of INARRAY.
 */
final class ScenarioEncoder
{
	/**
	 * CreditsAtLevel and MemoryLengthAtLevel are written only when bit 0 and bit 1 of flags are
	 * set, respectively, and then MaxLevel entries are read from each.
	 */
	static final class TeamData
	{
		String name;
		int flags, colour, VPWipeOut, Credits;
		int[] CreditsAtLevel = {}, MemoryLengthAtLevel = {}, TerrainsCanDestroy = {};
		int[][] Targets = {};	// x, y, closest node, terrain expected there
	}

	static final class ItemData
	{
		String name;
		int flags, weight, size, strength, APtoGetPast, APHandToHandDivisor, BaseAccuracyHandToHand,
			BaseDamageHandToHand, ExtraDamageHandToHand, ExtraAccuracyHandToHand, APSnapDivisor, APAimDivisor,
			APAutoShotDivisor, accuracySnap, accuracyAim, accuracyAutoShot, damageShoot, ammo, range, rangedDifficulty;
		/**
		 * Cost and ThreatValue are written whole at 12 bits each with no count, so their lengths
		 * must be what the reader expects; a null HitEffects is written as an empty list.
		 */
		int[] Cost, ThreatValue, HitEffects;
	}

	static final class UnitData
	{
		String name;
		int unitType, headding, ItemWhenDead, terrainBand, team;
		int[] MorraleValues, VictoryPointValues;
		// strength, agility, weaponSkill, closeCombatDamage, toughness, size, maxSizeCarried, fatigue,
		// currentActionPoints, maxActionPoints, currentConstitution, maxConstitution, currentStamina,
		// maxStamina, currentMorrale, maxMorrale
		int[] stats = {50, 50, 60, 20, 5, 10, 60, 0, 40, 40, 30, 30, 200, 200, 200, 200};
		int[] armour = {4, 4, 4, 4};
		/**
		 * startLevels is written in MaxLevel + 1 bits; the default of 7 sets the lowest three.
		 */
		int armourWeight = 2, startRound, startLevels = 7, startX, startY, startDX = 1, startDY = 1, flags, flags2,
			TargetPatrolWayPointNumber, MinRangeAimedAttempted, MinRangeSnapAttempted;
		/**
		 * RegionThreatValues needs at least NumberOfRegions entries; a null DeathEffects is
		 * written as length 0.
		 */
		int[] PatrolRouteWayPoints = {}, RegionThreatValues = {}, TerrainsWantToDestroy = {}, DeathEffects;
		int[][] carried = {};	// generic item, ammo, 1 when held
	}

	static final class TerrainData
	{
		String name;
		int strength, becomesWhenDammaged, forceAbsorbed, protection, flags, maxHideSize, explodeForce, open, lock;
		int[] keys = {}, VictoryPointValues, MorraleValues, MovementCost, AnimationDetails = {};
	}

	String name;
	/**
	 * Version 1 loads; ScenarioFileTest shows that version 2 is refused.
	 */
	int version = 1, MapWidth, MapHeight, MaxTurns, MaxLevel, NumberOfTerrainBands = 1, NumberOfRegions;
	/**
	 * Each deployMap cell is written with as many bits as there are teams.
	 */
	int[] Map, deployMap;
	List<TeamData> teams = new ArrayList<>();
	List<ItemData> items = new ArrayList<>();
	List<UnitData> units = new ArrayList<>();
	int[][] looseItems = {};	// generic, x, y, terrain under, ammo
	int[][] ArmourData;
	List<TerrainData> terrains = new ArrayList<>();
	int[][] UnitTypePictures;
	int[][] UnitDeathPictures;
	String[] UnitTypeNames;
	int[] RegionDefinition = {};
	int[][] InterRegionDistance;
	int[][] Nodes = {};	// x, y
	int[][] NodeConnections = {};
	List<Object[]> tags = new ArrayList<>();	// tag number, then its parts: Integer, String, int[] list, long[] array
	int[] Sprites, Scanner;	// 0xRRGGBB pixels
	int SpritesWidth, ScannerWidth;

	private final StringBuilder out = new StringBuilder();
	/**
	 * Holds the pending bits, always fewer than six between calls; bufferBits counts them.
	 */
	private long buffer;
	private int bufferBits;

	/**
	 * Writes the low count bits of value, lowest first, and each full six-bit group picks one
	 * INARRAY character. For example, bits(5, 3) followed by bits(1, 3) fills the buffer with
	 * 0b001101 = 13 and appends INARRAY.charAt(13). Negative values write their two's-complement
	 * low bits.
	 */
	void bits(long value, int count)
	{
		for (int i = 0; i < count; i++)
		{
			buffer |= ((value >> i) & 1) << bufferBits;
			if (++bufferBits == 6)
			{
				out.append(LaserSquadScenarioFile.INARRAY.charAt((int)buffer));
				buffer = 0;
				bufferBits = 0;
			}
		}
	}

	/**
	 * Each character takes 7 bits, with CRLF folded to CR, and code 10 ends the line.
	 */
	void line(String s)
	{
		for (char c : s.replace("\r\n", "\r").toCharArray())
			bits(c, 7);
		bits(10, 7);
	}

	/**
	 * The length goes out as its low then high 16-bit half, then each word in 16 bits; null is
	 * written the same as empty.
	 */
	void cae(int[] words)
	{
		int length = words == null ? 0 : words.length;
		bits(length & 0xFFFF, 16);
		bits(length >> 16, 16);
		for (int i = 0; i < length; i++)
			bits(words[i], 16);
	}

	void list(int[] values, int countBits, int valueBits)
	{
		bits(values.length, countBits);
		for (int v : values)
			bits(v, valueBits);
	}

	/** A palette image with GIF-style variable width LZW codes, as getImage reads it. */
	void image(int[] pixels, int width)
	{
		// The palette is built in order of first appearance, and n is the smallest value of at
		// least 1 with 2^n ≥ palette size. For 5 colours, n = 3 and 8 entries are written, the
		// last 3 as 0. The header is format 1, then width and height as high and low bytes.
		HashMap<Integer, Integer> index = new HashMap<>();
		List<Integer> palette = new ArrayList<>();
		for (int p : pixels)
			if (!index.containsKey(p))
			{
				index.put(p, palette.size());
				palette.add(p);
			}
		int n = 1;
		while ((1 << n) < palette.size())
			n++;
		bits(1, 12);
		bits(width >> 8, 8);
		bits(width & 255, 8);
		int height = pixels.length / width;
		bits(height >> 8, 8);
		bits(height & 255, 8);
		bits(n, 8);
		for (int i = 0; i < 1 << n; i++)
			bits(i < palette.size() ? palette.get(i) : 0, 24);
		// Codes use at least m = 2; the clear code is 2^m, the end code is clear + 1 and the first
		// free code is clear + 2. For n = 1 that gives clear 4, end 5, next 6 and 3-bit codes.
		int m = Math.max(n, 2), clear = 1 << m, size = m + 1, next = clear + 2;
		HashMap<Long, Integer> table = new HashMap<>();
		bits(clear, size);
		int prefix = index.get(pixels[0]);
		for (int i = 1; i < pixels.length; i++)
		{
			int c = index.get(pixels[i]);
			// The prefix is shifted 12 bits, since every code is below 4096, so each prefix and
			// pixel pair gets its own key.
			Integer code = table.get(((long)prefix << 12) | c);
			if (code != null)
			{
				prefix = code;
				continue;
			}
			bits(prefix, size);
			// The code width grows once next passes 2^size, up to 12 bits. When the table is full,
			// a clear code is sent and the table restarts instead of adding the entry.
			if (next < 4096)
			{
				table.put(((long)prefix << 12) | c, next++);
				if (next > (1 << size) && size < 12)
					size++;
			}
			else
			{
				bits(clear, size);
				table.clear();
				size = m + 1;
				next = clear + 2;
			}
			prefix = c;
		}
		// The last pending string is sent, then the end code.
		bits(prefix, size);
		bits(clear + 1, size);
	}

	String[] encode()
	{
		// Resetting here lets encode run more than once; javaSource calls it again each time.
		out.setLength(0);
		buffer = 0;
		bufferBits = 0;
		int T = teams.size();
		line(name);
		bits(version, 12);
		bits(MapHeight, 12);
		bits(MapWidth, 12);
		bits(MaxTurns, 16);
		bits(MaxLevel, 8);
		bits(UnitTypePictures.length, 12);
		bits(NumberOfTerrainBands, 12);
		bits(NumberOfRegions, 16);
		bits(Nodes.length, 16);
		bits(T, 8);
		bits(units.size(), 16);
		bits(items.size(), 16);
		bits(terrains.size(), 16);
		// mapBits is the smallest width of at least 1 that holds every map value, so a largest
		// value of 21 needs 5 bits. It is sent in 5 bits, so the width can be at most 31.
		int mapBits = 1;
		for (int v : Map)
			while (v >= 1 << mapBits)
				mapBits++;
		bits(mapBits, 5);
		for (int v : Map)
			bits(v, mapBits);
		for (int v : deployMap)
			bits(v, T);
		for (TeamData t : teams)
		{
			line(t.name);
			bits(t.flags, 3);
			bits(t.colour, 8);
			bits(t.VPWipeOut, 8);
			bits(t.Credits, 16);
			if ((t.flags & 1) == 1)
				for (int l = 0; l < MaxLevel; l++)
					bits(t.CreditsAtLevel[l], 16);
			if ((t.flags & 2) == 2)
				for (int l = 0; l < MaxLevel; l++)
					bits(t.MemoryLengthAtLevel[l], 16);
			list(t.TerrainsCanDestroy, 16, 16);
			bits(t.Targets.length, 16);
			for (int[] target : t.Targets)
			{
				bits(target[0], 12);
				bits(target[1], 12);
				bits(target[2], 16);
				bits(target[3], 16);
			}
		}
		for (ItemData i : items)
		{
			line(i.name);
			bits(i.flags, 8);
			bits(i.weight, 12);
			bits(i.size, 12);
			bits(i.strength, 12);
			bits(i.APtoGetPast, 8);
			bits(i.APHandToHandDivisor, 8);
			bits(i.BaseAccuracyHandToHand, 12);
			bits(i.BaseDamageHandToHand, 12);
			bits(i.ExtraDamageHandToHand, 8);
			bits(i.ExtraAccuracyHandToHand, 8);
			bits(i.APSnapDivisor, 8);
			bits(i.APAimDivisor, 8);
			bits(i.APAutoShotDivisor, 8);
			bits(i.accuracySnap, 12);
			bits(i.accuracyAim, 12);
			bits(i.accuracyAutoShot, 12);
			bits(i.damageShoot, 12);
			bits(i.ammo, 16);
			bits(i.range, 16);
			bits(i.rangedDifficulty, 12);
			for (int c : i.Cost)
				bits(c, 12);
			for (int c : i.ThreatValue)
				bits(c, 12);
			cae(i.HitEffects);
			bits(0, 16);
			bits(0, 16);
		}
		// The bit length of the number of unit types, so 8 types gives 4 bits per unitType.
		int typeBits = 32 - Integer.numberOfLeadingZeros(UnitTypePictures.length);
		for (UnitData u : units)
		{
			line(u.name);
			bits(u.unitType, typeBits);
			bits(u.headding, 3);
			for (int v : u.MorraleValues)
				bits(v, 12);
			for (int v : u.VictoryPointValues)
				bits(v, 12);
			bits(u.ItemWhenDead, 16);
			bits(u.terrainBand, 12);
			bits(u.team, 8);
			for (int s : u.stats)
				bits(s, 12);
			for (int a : u.armour)
				bits(a, 12);
			bits(u.armourWeight, 12);
			bits(u.startRound, 16);
			bits(u.startLevels, MaxLevel + 1);
			bits(u.startY, 12);
			bits(u.startX, 12);
			bits(u.startDY, 12);
			bits(u.startDX, 12);
			bits(u.flags, 20);
			bits(u.flags2, 20);
			bits(u.TargetPatrolWayPointNumber, 16);
			list(u.PatrolRouteWayPoints, 16, 16);
			for (int r = 0; r < NumberOfRegions; r++)
				bits(u.RegionThreatValues[r], 12);
			bits(u.MinRangeAimedAttempted, 16);
			bits(u.MinRangeSnapAttempted, 16);
			list(u.TerrainsWantToDestroy, 16, 16);
			cae(u.DeathEffects);
			bits(u.carried.length, 16);
			for (int[] c : u.carried)
			{
				bits(c[0], 16);
				bits(c[1], 16);
				bits(c[2], 1);
			}
		}
		bits(looseItems.length, 16);
		for (int[] i : looseItems)
		{
			bits(i[0], 16);
			bits(i[1], 12);
			bits(i[2], 12);
			bits(i[3], 16);
			bits(i[4], 16);
		}
		for (int[] row : ArmourData)
			for (int v : row)
				bits(v, 12);
		for (TerrainData t : terrains)
		{
			line(t.name);
			bits(t.strength, 12);
			bits(t.becomesWhenDammaged, 16);
			bits(t.forceAbsorbed, 12);
			bits(t.protection, 12);
			bits(t.flags, 12);
			bits(t.maxHideSize, 12);
			bits(t.explodeForce, 12);
			bits(t.open, 16);
			bits(t.lock, 16);
			list(t.keys, 16, 16);
			for (int v : t.VictoryPointValues)
				bits(v, 12);
			for (int v : t.MorraleValues)
				bits(v, 12);
			for (int v : t.MovementCost)
				bits(v, 12);
			bits(t.AnimationDetails.length / 2, 16);
			for (int v : t.AnimationDetails)
				bits(v, 16);
			bits(0, 16);
		}
		for (int[] row : UnitTypePictures)
			for (int v : row)
				bits(v, 16);
		for (int[] deaths : UnitDeathPictures)
		{
			for (int v : deaths)
				bits(v, 16);
			// A death list shorter than 100 gets a terminating 0; a list of exactly 100 needs
			// none.
			if (deaths.length < 100)
				bits(0, 16);
		}
		for (String s : UnitTypeNames)
			line(s);
		// With no regions, none of this block is written, although Nodes.length has already gone
		// into the header.
		if (NumberOfRegions > 0)
		{
			bits(RegionDefinition.length / 5, 16);
			for (int v : RegionDefinition)
				bits(v, 12);
			for (int[] row : InterRegionDistance)
				for (int v : row)
					bits(v, 16);
			for (int[] node : Nodes)
			{
				bits(node[0], 12);
				bits(node[1], 12);
			}
			for (int[] connections : NodeConnections)
				list(connections, 16, 16);
		}
		for (Object[] tag : tags)
		{
			// The tag number takes 8 bits, and each part is written by its type: an Integer in 12
			// bits, a String as a line, an int[] as a cae list.
			bits((Integer)tag[0], 8);
			for (int p = 1; p < tag.length; p++)
			{
				if (tag[p] instanceof Integer)
					bits((Integer)tag[p], 12);
				else if (tag[p] instanceof String)
					line((String)tag[p]);
				else if (tag[p] instanceof int[])
					cae((int[])tag[p]);
				else
				{
					// a script array: count as two 16-bit halves, then 32-bit values
					long[] values = (long[])tag[p];
					bits(values.length & 0xFFFF, 16);
					bits(values.length >> 16, 16);
					for (long v : values)
						bits(v, 32);
				}
			}
		}
		// A zero tag number ends the tag list before the two images.
		bits(0, 8);
		image(Sprites, SpritesWidth);
		image(Scanner, ScannerWidth);
		// Zero bits fill the last character so that no pending bit is lost.
		if (bufferBits > 0)
			bits(0, 6 - bufferBits);
		List<String> parts = new ArrayList<>();
		// For example, 130000 characters give pieces of 60000, 60000 and 10000.
		for (int i = 0; i < out.length(); i += 60000)
			parts.add(out.substring(i, Math.min(out.length(), i + 60000)));
		return parts.toArray(new String[0]);
	}

	/** Java source of a scenario class that hands this data to its constructor. */
	String javaSource(String className, String comment)
	{
		// Each piece becomes one array element, broken every 100 characters into string literals
		// joined with +.
		StringBuilder s = new StringBuilder("// ").append(comment).append("\npublic class ").append(className)
			.append(" extends LaserSquadScenarioFile\n{\n\tpublic ").append(className).append("()\n\t{\n\t\tsuper(new String[] {\n");
		for (String part : encode())
		{
			s.append("\t\t\t\"");
			for (int i = 0; i < part.length(); i += 100)
				s.append(i == 0 ? "" : "\"\n\t\t\t+ \"").append(part, i, Math.min(part.length(), i + 100));
			s.append("\",\n");
		}
		return s.append("\t\t});\n\t}\n}\n").toString();
	}
}
