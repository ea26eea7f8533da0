/*
 * Turns a scenario, stored as strings of 6-bit characters, into a Scenario object, and turns a
 * game in progress into a compact save string and back again. The reader methods share one bit
 * cursor: the current source string, a character pointer and a small queue of unread bits. So
 * getBits, readLine, skipBits and getCauseAndEffect must be called in exactly the order the fields
 * occur in the stream. GetStringFromScenario walks the stored scenario bits alongside the live
 * Scenario and writes two deflated streams: a run-length diff of values the scenario also holds,
 * and a main stream of state the scenario lacks. GetScenarioFromString reverses this by walking a
 * fresh scenario-file instance in the same order and taking each compared value either from the
 * scenario or from the diff stream. A save with no '=' is in the single-stream format, which
 * InputScenario reads.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class LaserSquadScenarioFile{

	/**
	 * The scenario text, split over several strings. getBits treats them as one continuous run of
	 * characters and moves to the next string as soon as the pointer reaches the end of the
	 * current one.
	 */
	private String[] SourceData=null;
	/**
	 * Index of the next unread character within SourceData[SourceStringNumber]. It is reset to 0
	 * whenever the reader steps into the next string, so it never rests on a string's end.
	 */
	private int SourceDataPointer=0;
	/**
	 * Queue of unread bits, one bit per element, taken from each character lowest bit first.
	 * getBits shifts the remaining bits down to index 0 after every read. 128 slots cover a 32-bit
	 * read plus up to 5 leftover bits, and the shift loop reads no further than index 98.
	 */
	private int[] BitCue=new int[64*2];
	/**
	 * Number of valid bits at the front of BitCue; entries past this count carry no meaning.
	 */
	private int BitCueBits=0;
	/**
	 * Index of the string in SourceData that is being read now.
	 */
	private int SourceStringNumber=0;
	/**
	 * The 64-symbol alphabet. A character's position in this string is its 6-bit value, used both
	 * to decode scenario text and to encode save strings. The save decoders skip any character
	 * outside it, which lets the CR LF line breaks and the '=' separators pass through.
	 */
	public final static String INARRAY="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-";

	/**
	 * Stores the given array reference as the bit source. The cursor starts at the first character
	 * of InData[0], with an empty bit queue.
	 */
	public LaserSquadScenarioFile(String[] InData){
		SourceData=InData;
	}

	/**
	 * Reads a string stored as 7-bit characters and ended by code 10, which is consumed but not
	 * returned. A stored code 13 is kept and followed by an added '\n', so a CR in the data
	 * becomes a CR LF pair in the result. An empty string is stored as a single 10.
	 */
	protected final String readLine(){
		StringBuffer SB=new StringBuffer(20);
		for(;;){
			int I=getBits(7);
			if(I==10)break;
			SB.append((char)I);
			if(I==13)SB.append('\n');
		}
		return SB.toString();
	}

	//number of bits still available to getBits
	private final long remainingBits(){
		// Counts the queued bits plus 6 bits for each unread character: the rest of the current
		// string from the pointer, and every later string in full. Example: 4 queued bits, pointer
		// at 78 in an 80-character string and one later string of 80 give 4+12+480 = 496.
		long bits=BitCueBits;
		for(int S=SourceStringNumber;S<SourceData.length;S++)
			bits+=6L*(SourceData[S].length()-(S==SourceStringNumber?SourceDataPointer:0));
		return bits;
	}

	//assumes the pointer is a char ahead of the read, and bitcue is in the correct state
	private final void skipBits(int B){
		// When the queue already holds at least B bits, skipping only drops them from the front,
		// exactly as getBits would.
		if(B<=BitCueBits){
			System.arraycopy(BitCue,B,BitCue,0,BitCueBits-B);
			BitCueBits-=B;
		}else{
			// Otherwise the queue is emptied and whole characters are stepped over without
			// decoding. Only the character that holds the end of the skip is decoded, and only its
			// bits above B%6 are queued. Example: 2 bits queued and a skip of 16 leave 14; the
			// pointer moves 2 characters, and the third is shifted right by 2 with its top 4 bits
			// queued.
			B-=BitCueBits;
			SourceDataPointer+=B/6;
			BitCueBits=6-B%6;
			// The jump may cross one or more string ends, so the overshoot is carried into the
			// following strings before the character is read.
			while(SourceDataPointer>=SourceData[SourceStringNumber].length()){
				SourceDataPointer-=SourceData[SourceStringNumber++].length();
			}
			int D=INARRAY.indexOf(SourceData[SourceStringNumber].charAt(SourceDataPointer++))>>(B%6);
			for(int C=0;C<BitCueBits;C++,D>>=1)
				BitCue[C]=D&1;
			// Keeps the same rule as getBits: the pointer moves to the next string as soon as the
			// current one is used up.
			if(SourceDataPointer==SourceData[SourceStringNumber].length()){
				SourceDataPointer=0;
				SourceStringNumber++;
			}
		}
	}

	/**
	 * Returns the next B bits as an unsigned number, with the first bit read as bit 0. Example:
	 * the characters 'B' (value 1) and then 'A' (value 0) with B=7 give 1 and leave 5 zero bits
	 * queued. A B of 0 returns 0 and consumes nothing.
	 */
	private final int getBits(int B){
		int Number;
		// Refills six bits at a time from the next character until enough are queued. The string
		// advance happens right after each character is taken, so a string end is passed the
		// moment it is reached.
		while(B>BitCueBits){
			char c=SourceData[SourceStringNumber].charAt(SourceDataPointer++);
			if(SourceDataPointer==SourceData[SourceStringNumber].length()){
				SourceDataPointer=0;
				SourceStringNumber++;
			}
			long L=INARRAY.indexOf(c);
			for(int N=0;N<6;N++,L>>=1)
				BitCue[BitCueBits++]=(int)(L&1);
		}
		Number=0;
		for(int N=0;N<B;N++)
			Number+=(BitCue[N]<<N);
		// Shifts the queue down by B. The copy covers a fixed span reaching index 98, beyond the
		// valid bits; only the first BitCueBits entries count afterwards.
		for(int N=0;N<99-B;N++)
			BitCue[N]=BitCue[N+B];
		BitCueBits-=B;
		return Number;
	}

	/**
	 * Reads B bits and maps the top of the range to negatives by subtracting 2^B. For B=12, 4095
	 * becomes -1 and 2049 becomes -2047, while 2048 and below stay positive. For B=32 the top bit
	 * already lands in the int's sign bit inside getBits, and the comparison can never hold for an
	 * int, so the value comes back as plain two's complement.
	 */
	private final int getSignedBits(int B){
		int Number=getBits(B);
		long Half=1L<<B;
		if(Number>(Half>>1))Number-=Half;
		return Number;
	}

	
	/**
	 * Reads a cause-and-effect program: a 32-bit length sent as two 16-bit halves, low half first,
	 * then that many 16-bit words. Example: halves 5 and 0 mean five words follow. A zero length
	 * yields null rather than an empty array, and the save code writes a null program back as
	 * length 0.
	 */
	private final int[] getCauseAndEffect(){
		int Length=getBits(16)+(getBits(16)<<16);
		if(Length==0)return null;
		int[] CauseAndEffect=new int[Length];
		for(int C=0;C<CauseAndEffect.length;C++)
			CauseAndEffect[C]=getBits(16);
		return CauseAndEffect;
	}

	/**
	 * Reads one image block from the bit stream and returns it as an AWT Image. A 12-bit format
	 * number picks the layout: 0 names an image file, 2 holds raw 24-bit pixels, and any other
	 * value is a palette image packed as LZW codes. The image blocks follow every other scenario
	 * field, so callers invoke this only after the whole scenario has been read, twice in a row
	 * for the sprite sheet and then the scanner.
	 */
	private final Image getImage(Component MainComp)throws LSException{
		Image BackgroundImage=null;
		int[] IntColour=new int[256];
		int[] Data=new int[4096];
		int[] Stack=new int[4096];
		int FileFormat=getBits(12);
		if(FileFormat==0){
			if(MainComp.getClass().getName().equals("LaserSquad"))
				BackgroundImage=((LaserSquad)MainComp).getImage(((LaserSquad)MainComp).getDocumentBase(),readLine());
			// The name line is resolved against the applet's document base. The tracker then
			// blocks until loading completes, because callers ask for the image's width and height
			// right after this returns.
			MediaTracker MT=new MediaTracker(MainComp);
			MT.addImage(BackgroundImage,0);
			try{
				MT.waitForAll();
			}catch(InterruptedException e){
				throw new LSException("/P0B04CAN'T READ GRAPHICS FILES/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
			}
		}else if(FileFormat==2){
			// Width and height are each stored as two bytes, high byte first; for example, bytes 1
			// and 0 give 256.
			int BGWidth=(getBits(8)<<8)+getBits(8);
			int BGHeight=(getBits(8)<<8)+getBits(8);
			int ImageSize=BGHeight*BGWidth;
			int[] BackgroundPixels=new int[ImageSize];
			for(int B=0;B<ImageSize;B++)
				BackgroundPixels[B]=0xFF000000^getBits(24);
			BackgroundImage=MainComp.createImage(new MemoryImageSource(BGWidth,BGHeight,BackgroundPixels,0,BGWidth));
		}else{
			int BGWidth=(getBits(8)<<8)+getBits(8);
			int BGHeight=(getBits(8)<<8)+getBits(8);
			int[] BackgroundPixels=new int[BGHeight*BGWidth];
			// The palette holds 2^IntColourSize colours of 24 bits each, so a size of 5 gives 32
			// entries. IntColour has 256 slots, so this size must stay at 8 or below.
			int IntColourSize=getBits(8);
			for(int B=0;B<1<<IntColourSize;B++){
				IntColour[B]=0xFF000000^getBits(24);
			}
			// Codes start one bit wider than the colour index, and the colour width counts as at
			// least 2. Example: 16 colours (IntColourSize 4) give 5-bit codes, clear code 16, end
			// code 17 and first free table slot 18.
			int CodeSize=(IntColourSize<=1?2:IntColourSize)+1;
			int CurrentCodeSize=CodeSize;
			//end code; the clear code is one less
			int InitialCodeSize=(1<<(CodeSize-1))+1;
			// MaxCodeValue is the first code that no longer fits in the current code width.
			int MaxCodeValue=1<<CodeSize;
			int FreeIndex=InitialCodeSize+1;
			// Table entries pack a prefix code from bit 12 up and a colour in the low bits. Root
			// entries carry the 0xFFFF000 marker in place of a prefix, which ends the walk back
			// through prefixes. A prefix below 4096 never sets bits 24 to 27, so a real prefix
			// cannot look like the marker. Roots cover every colour plus the clear and end codes.
			for(int i=0;i<=InitialCodeSize;i++)Data[i]=0xFFFF000^i;
			int targetIndex=0;
			int InCode=-1;
			int Code;
			// Decodes until the end code. A clear code resets the table fill point, the code width
			// and the previous code, so the next code starts a fresh chain with no new entry
			// added.
			while((Code=getBits(CurrentCodeSize))!=InitialCodeSize){
				if(Code==InitialCodeSize-1){
					FreeIndex=InitialCodeSize+1;
					CurrentCodeSize=CodeSize;
					MaxCodeValue=1<<CodeSize;
					InCode=-1;
					continue;
				}
				int OldCode=Code;
				// The width grows one step before FreeIndex reaches the old limit. With 5-bit
				// codes, FreeIndex 31 switches reading to 6 bits; this code's entry then takes
				// slot 31, so the next code can already name slot 32. Growth stops at 12 bits,
				// matching the 4096-entry table.
				if(FreeIndex==MaxCodeValue-1&&CurrentCodeSize<12){
					CurrentCodeSize++;
					MaxCodeValue=1<<CurrentCodeSize;
				}
				// A code equal to the next free slot names the entry being built right now. Its
				// string is the previous code's string plus that string's own first colour, so the
				// entry is filled in here before the code is expanded.
				if(Code==FreeIndex){
					int tmpCode=InCode;
					int stackLength=0;
					int tmp=Data[tmpCode];
					// Walks back through the prefixes and pushes each entry's last colour, so the
					// string's first colour ends up on top of the stack.
					while((tmp&0xFFFF000)!=0xFFFF000){
						Stack[stackLength++]=tmp&(1<<CodeSize)-1;
						tmpCode=(tmp>>12)&0xFFF;
						tmp=Data[tmpCode];
					}
					Stack[stackLength++]=tmp&(1<<CodeSize)-1;
					Data[OldCode]=(InCode<<12)+Stack[stackLength-1];
				}
				int tmp=Data[Code];
				int stackLength=0;
				int tmpCode=Code;
				while((tmp&0xFFFF000)!=0xFFFF000){
					Stack[stackLength++]=tmp&(1<<CodeSize)-1;
					tmpCode=(tmp>>12)&0xFFF;
					tmp=Data[tmpCode];
				}
				Stack[stackLength++]=tmp&(1<<CodeSize)-1;
				// The new entry is the previous code followed by the first colour of the current
				// string, which is the top of the stack. Once FreeIndex reaches MaxCodeValue at 12
				// bits, no entry is added and the previous code stays as it was.
				if(FreeIndex<MaxCodeValue){
					if(InCode!=-1)Data[FreeIndex++]=(InCode<<12)+Stack[stackLength-1];
					InCode=OldCode;
				}
				// Pops the stack so the colours come out in string order, filling the pixel buffer
				// row by row.
				while(stackLength>0){
					stackLength--;
					BackgroundPixels[targetIndex++]=IntColour[Stack[stackLength]];
				}
			}
			BackgroundImage=MainComp.createImage(new MemoryImageSource(BGWidth,BGHeight,BackgroundPixels,0,BGWidth));
		}
		return BackgroundImage;
	}

	/**
	 * Parses the whole scenario bit stream, from the current cursor, into a new Scenario in the
	 * fixed field order the stream uses. It then derives the picture index bases and loads the
	 * sprite sheet and scanner images. Counts read early (teams, units, items, terrains, regions,
	 * nodes) size the later sections, so one misread width shifts every read after it. Any failure
	 * during parsing other than LSException becomes a generic load error.
	 */
	public final Scenario GetScenario(Component MainComp,String ClassName)throws LSException{
		int[] UnitPics=new int[100];
		Vector ExtraPlayerOptionsParts=new Vector();
		Vector caeArraysParts=new Vector();
		Vector caeRoutineParts=new Vector();
		Scenario Scen=new Scenario();
		Scen.ScenarioClassName=ClassName;
		Scen.Items=new Item[50];
		for(int i=0;i<Scen.Items.length;i++)Scen.Items[i]=null;
		for(int i=0;i<64;i++)Scen.Counters[i]=0;
		int TeamCount;
		int UnitCount;
		int ItemCount;
		int TerrainCount;
		try{
			Scen.name=readLine();
			// The 12-bit format number must be 0 or 1; a higher one is rejected with an update
			// message.
			if(getBits(12)>1)
				throw new LSException("/P0806UPDATE YOUR VERSION/P0B09OF LASER SQUAD/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
			Scen.MapHeight=getBits(12);
			Scen.MapWidth=getBits(12);
			Scen.MaxTurns=getBits(16);
			Scen.MaxLevel=getBits(8);
			Scen.NumberOfUnitTypes=getBits(12);
			Scen.NumberOfTerrainBands=getBits(12);
			Scen.NumberOfRegions=getBits(16);
			// Only the node count is read here. The node coordinates come much later, and only
			// when the scenario has regions.
			Scen.Nodes=new Point[getBits(16)];
			TeamCount=getBits(8);
			UnitCount=getBits(16);
			Scen.Units=new Unit[UnitCount];
			for(int U=0;U<Scen.Units.length;U++)
				Scen.Units[U]=null;
			ItemCount=getBits(16);
			TerrainCount=getBits(16);
			Scen.Terrains=new Terrain[TerrainCount];
			Scen.Map=new int[Scen.MapWidth*Scen.MapHeight];
			// Each map cell uses the width given in the next 5 bits, so cells can be up to 31 bits
			// wide; a width of 0 reads every cell as 0.
			int MapWordSize=getBits(5);
			for(int W=0;W<Scen.Map.length;W++)
				Scen.Map[W]=getBits(MapWordSize);
			Scen.deployMap=new int[Scen.MapWidth*Scen.MapHeight];
			int cc=0;
			// The deploy map holds TeamCount bits per cell, so 2 teams give cell values from 0 to
			// 3.
			for(int y=0;y<Scen.MapHeight;y++)
				for(int x=0;x<Scen.MapWidth;x++,cc++)
					Scen.deployMap[cc]=getBits(TeamCount);
			Scen.Teams=new Team[TeamCount];
			for(int T=0;T<TeamCount;T++){
				Team tmpTeam=new Team();
				tmpTeam=new Team();
				tmpTeam.teamNumber=T;
				tmpTeam.name=readLine();
				tmpTeam.flags=getBits(3);
				tmpTeam.colour=getBits(8);
				tmpTeam.VPWipeOut=getBits(8);
				tmpTeam.Credits=getBits(16);
				// Per-level credits are present only for teams that pass IsHuman, and only when
				// there is at least one level; per-level memory lengths are present only for
				// IsComputer teams. The save and load paths test Flags&1 and Flags&2 at these
				// points, so the stream stays aligned only while those tests agree with IsHuman
				// and IsComputer.
				if(tmpTeam.IsHuman()&&Scen.MaxLevel>0){
					tmpTeam.CreditsAtLevel=new int[Scen.MaxLevel];
					for(int level=0;level<Scen.MaxLevel;level++)
						tmpTeam.CreditsAtLevel[level]=getBits(16);
				}
				if(tmpTeam.IsComputer()){
					tmpTeam.MemoryLengthAtLevel=new int[Scen.MaxLevel];
					for(int level=0;level<Scen.MaxLevel;level++)
						tmpTeam.MemoryLengthAtLevel[level]=getBits(16);
				}
				int L=getBits(16);
				if(L>0){
					tmpTeam.TerrainsCanDestroy=new int[L];
					for(int D=0;D<tmpTeam.TerrainsCanDestroy.length;D++)
						tmpTeam.TerrainsCanDestroy[D]=getBits(16);
				}
				L=getBits(16);
				if(L>0){
					tmpTeam.TargetTerrainLocation=new Point[L];
					tmpTeam.TargetTerrainClosestNode=new int[L];
					tmpTeam.TargetTerrainGenericValue=new int[L];
					for(int TTT=0;TTT<tmpTeam.TargetTerrainClosestNode.length;TTT++){
						tmpTeam.TargetTerrainLocation[TTT]=new Point(getBits(12),getBits(12));
						tmpTeam.TargetTerrainClosestNode[TTT]=getBits(16);
						tmpTeam.TargetTerrainGenericValue[TTT]=getBits(16);
					}
				}
				tmpTeam.MapView.setLocation(5,5);
				// The view's top-left corner starts (size-11)>>1 cells in on each axis; a map 40
				// wide gives x = 14.
				tmpTeam.MapTL.setLocation((Scen.MapWidth-11)>>1,(Scen.MapHeight-11)>>1);
				Scen.Teams[T]=tmpTeam;
			}
			Scen.genericItems=new GenericItem[ItemCount];
			for(int I=0;I<ItemCount;I++){
				GenericItem tmpItem=new GenericItem();
				tmpItem.picture=TerrainCount+I;
				tmpItem.name=readLine();
				tmpItem.flags=getBits(8);
				tmpItem.weight=getBits(12);
				tmpItem.size=getBits(12);
				tmpItem.strength=getBits(12);
				tmpItem.APtoGetPast=getBits(8);
				tmpItem.APHandToHandDivisor=getBits(8);
				tmpItem.BaseAccuracyHandToHand=getBits(12);
				tmpItem.BaseDamageHandToHand=getBits(12);
				tmpItem.ExtraDamageHandToHand=getBits(8);
				tmpItem.ExtraAccuracyHandToHand=getBits(8);
				tmpItem.APSnapDivisor=getBits(8);
				tmpItem.APAimDivisor=getBits(8);
				tmpItem.APAutoShotDivisor=getBits(8);
				tmpItem.accuracySnap=getBits(12);
				tmpItem.accuracyAim=getBits(12);
				tmpItem.accuracyAutoShot=getBits(12);
				tmpItem.damageShoot=getBits(12);
				tmpItem.ammo=getBits(16);
				tmpItem.range=getBits(16);
				tmpItem.rangedDifficulty=getBits(12);
				tmpItem.Cost=new int[TeamCount];
				for(int C=0;C<TeamCount;C++)
					tmpItem.Cost[C]=getBits(12);
				tmpItem.ThreatValue=new int[TeamCount];
				for(int C=0;C<TeamCount;C++)
					tmpItem.ThreatValue[C]=getBits(12);
				tmpItem.HitEffects=getCauseAndEffect();
				int L=getBits(16);
				if(L>0){
					// L counts pairs of 16-bit values, so 2*L values are read; the save code skips
					// the same data as 32*L bits.
					tmpItem.AnimationDetails=new int[L*2];
					for(int A=0;A<tmpItem.AnimationDetails.length;A++)
						tmpItem.AnimationDetails[A]=getBits(16);
				}
				L=getBits(16);
				if(L>0){
					tmpItem.TargettingAnimationDetails=new int[L*2];
					for(int A=0;A<tmpItem.TargettingAnimationDetails.length;A++)
						tmpItem.TargettingAnimationDetails[A]=getBits(16);
				}
				Scen.genericItems[I]=tmpItem;
			}
			// BitsInUnitType is the bit length of NumberOfUnitTypes: 5 types give 3 bits, 8 give
			// 4, and 0 gives 0, in which case every unitType reads as 0.
			int I=Scen.NumberOfUnitTypes;
			int BitsInUnitType=0;
			while(I>0){I>>=1;BitsInUnitType++;}
			for(int U=0;U<UnitCount;U++){
				Unit tmpUnit=new Unit(Scen);
				tmpUnit.iOrigionalScenarioPosition=U;
				// The unit joins the scenario before its fields are read. The carried-item loop
				// below uses tmpUnit.number as each item's owner.
				Scen.AddUnit(tmpUnit,MainComp);
				tmpUnit.name=readLine();
				tmpUnit.unitType=getBits(BitsInUnitType);
				tmpUnit.headding=getBits(3);
				tmpUnit.MorraleValues=new int[TeamCount];
				for(I=0;I<TeamCount;I++)tmpUnit.MorraleValues[I]=getSignedBits(12);
				tmpUnit.VictoryPointValues=new int[TeamCount];
				for(I=0;I<TeamCount;I++)tmpUnit.VictoryPointValues[I]=getBits(12);
				tmpUnit.ItemWhenDead=getBits(16);
				tmpUnit.terrainBand=getBits(12);
				tmpUnit.team=getBits(8);
				tmpUnit.strength=getBits(12);
				tmpUnit.agility=getBits(12);
				tmpUnit.weaponSkill=getBits(12);
				tmpUnit.closeCombatDamage=getBits(12);
				tmpUnit.toughness=getBits(12);
				tmpUnit.size=getBits(12);
				tmpUnit.maxSizeCarried=getBits(12);
				tmpUnit.fatigue=getBits(12);
				tmpUnit.currentActionPoints=getBits(12);
				tmpUnit.maxActionPoints=getBits(12);
				tmpUnit.currentConstitution=getBits(12);
				tmpUnit.maxConstitution=getBits(12);
				tmpUnit.currentStamina=getBits(12);
				tmpUnit.maxStamina=getBits(12);
				tmpUnit.currentMorrale=getBits(12);
				tmpUnit.maxMorrale=getBits(12);
				for(int A=0;A<4;A++)tmpUnit.armour[A]=getBits(12);
				tmpUnit.armourWeight=getBits(12);
				tmpUnit.startRound=getBits(16);
				// One bit per level plus one more, so MaxLevel 3 reads a 4-bit value.
				tmpUnit.startLevels=getBits(Scen.MaxLevel+1);
				tmpUnit.startY=getBits(12);
				tmpUnit.startX=getBits(12);
				tmpUnit.startDY=getBits(12);
				tmpUnit.startDX=getBits(12);
				tmpUnit.flags=getBits(20);
				tmpUnit.SetIsInPlay(false);
				tmpUnit.flags2=getBits(20);
				tmpUnit.TargetPatrolWayPointNumber=getBits(16);
				I=getBits(16);
				if(I>0){
					tmpUnit.PatrolRouteWayPoints=new int[I];
					for(int PN=0;PN<tmpUnit.PatrolRouteWayPoints.length;PN++)
						tmpUnit.PatrolRouteWayPoints[PN]=getBits(16);
				}
				// Threat values are stored only when the scenario defines regions; otherwise
				// RegionThreatValues is not assigned here.
				if(Scen.NumberOfRegions>0){
					tmpUnit.RegionThreatValues=new int[Scen.NumberOfRegions];
					for(int RN=0;RN<Scen.NumberOfRegions;RN++)
						tmpUnit.RegionThreatValues[RN]=getBits(12);
				}
				// RoundsUntilForgotten is not in the scenario stream. It starts at 0 for every
				// team, which is also the value the save code compares it against.
				tmpUnit.RoundsUntilForgotten=new int[TeamCount];
				for(int T=0;T<TeamCount;T++)
					tmpUnit.RoundsUntilForgotten[T]=0;
				tmpUnit.MinRangeAimedAttempted=getBits(16);
				tmpUnit.MinRangeSnapAttempted=getBits(16);
				I=getBits(16);
				if(I>0){
					tmpUnit.TerrainsWantToDestroy=new int[I];
					for(int T=0;T<tmpUnit.TerrainsWantToDestroy.length;T++)
						tmpUnit.TerrainsWantToDestroy[T]=getBits(16);
				}
				tmpUnit.DeathEffects=getCauseAndEffect();
				tmpUnit.itemHeld=null;
				// Each carried item takes 33 bits: a 16-bit generic item number, 16-bit ammo and
				// one flag bit marking the item in hand. If several items are flagged, the last
				// one wins. Carried weight and size are summed as each item is added.
				for(int C=getBits(16);C>0;C--){
					Item tmpItem=new Item(Scen,getBits(16));
					tmpItem.ammo=getBits(16);
					tmpItem.owner=tmpUnit.number;
					Scen.AddItem(tmpItem);
					if(getBits(1)==1)tmpUnit.itemHeld=tmpItem;
					tmpUnit.weightCarried+=tmpItem.GetWeight();
					tmpUnit.sizeCarried+=tmpItem.GetSize();
				}
			}
			// Items lying on the map take 72 bits each: generic number, x and y in 12 bits each,
			// then terrain underneath and ammo in 16 bits each. iOrigionalItemNumber records each
			// item's place in this list so a save can pair the live item with its stored record.
			int Items=getBits(16);
			for(int I2=0;I2<Items;I2++){
				Item tmpItem=new Item(Scen,getBits(16));
				tmpItem.iOrigionalItemNumber=I2;
				tmpItem.MapPos.setLocation(getBits(12),getBits(12));
				tmpItem.terrainUnder=getBits(16);
				tmpItem.ammo=getBits(16);
				tmpItem.owner=-1;
				Scen.AddItem(tmpItem);
			}
			// Armour data is 5 rows of 6+TeamCount 12-bit values, 60*(6+TeamCount) bits in all.
			Scen.ArmourData=new int[5][6+TeamCount];
			for(int W=0;W<5;W++)
				for(int T=0;T<6+TeamCount;T++)
					Scen.ArmourData[W][T]=getBits(12);
			// Terrain T uses picture T, so terrains fill the start of the sprite sheet. The fixed
			// fields from strength to lock take 120 bits.
			for(int T=0;T<TerrainCount;T++){
				Terrain tmpTerrain=new Terrain();
				tmpTerrain.name=readLine();
				tmpTerrain.picture=T;
				tmpTerrain.strength=getBits(12);
				tmpTerrain.becomesWhenDammaged=getBits(16);
				tmpTerrain.forceAbsorbed=getBits(12);
				tmpTerrain.protection=getBits(12);
				tmpTerrain.flags=getBits(12);
				tmpTerrain.maxHideSize=getBits(12);
				tmpTerrain.explodeForce=getBits(12);
				tmpTerrain.open=getBits(16);
				tmpTerrain.lock=getBits(16);
				int L=getBits(16);
				if(L>0){
					tmpTerrain.keys=new int[L];
					for(int K=0;K<tmpTerrain.keys.length;K++)
						tmpTerrain.keys[K]=getBits(16);
				}
				tmpTerrain.VictoryPointValues=new int[TeamCount];
				for(int C=0;C<TeamCount;C++)
					tmpTerrain.VictoryPointValues[C]=getBits(12);
				// Morale effects are signed 12-bit values, unlike the victory points just before
				// them.
				tmpTerrain.MorraleValues=new int[TeamCount];
				for(int C=0;C<TeamCount;C++)
					tmpTerrain.MorraleValues[C]=getSignedBits(12);
				tmpTerrain.MovementCost=new int[Scen.NumberOfTerrainBands];
				for(int M=0;M<Scen.NumberOfTerrainBands;M++)
					tmpTerrain.MovementCost[M]=getBits(12);
				L=getBits(16);
				if(L>0){
					tmpTerrain.AnimationDetails=new int[L*2];
					for(int A=0;A<tmpTerrain.AnimationDetails.length;A++)
						tmpTerrain.AnimationDetails[A]=getBits(16);
				}
				L=getBits(16);
				if(L>0){
					tmpTerrain.TargettingAnimationDetails=new int[L*2];
					for(int A=0;A<tmpTerrain.TargettingAnimationDetails.length;A++)
						tmpTerrain.TargettingAnimationDetails[A]=getBits(16);
				}
				Scen.Terrains[T]=tmpTerrain;
			}
			// One picture number per unit type for each generic item, plus one more column, so
			// ItemCount+1 columns in all.
			Scen.UnitTypePictures=new int[Scen.NumberOfUnitTypes][ItemCount+1];
			for(int I2=0;I2<Scen.NumberOfUnitTypes;I2++){
				for(int I3=0;I3<=ItemCount;I3++){
					Scen.UnitTypePictures[I2][I3]=getBits(16);
				}
			}
			Scen.UnitDeathPictures=new int[Scen.NumberOfUnitTypes][];
			for(int U=0;U<Scen.NumberOfUnitTypes;U++){
				int P=0;
				// Death pictures form a list of at most 100 numbers per unit type, ended by a 0; a
				// full list of 100 has no 0 after it. BaseSpecialPic keeps the largest of its
				// prior value and every number seen, and is then raised by one, so special
				// pictures start just past every death picture.
				for(int P2=0;P2<100;P2++){
					int PicNumber=getBits(16);
					if(PicNumber==0)break;
					if(PicNumber>Scen.BaseSpecialPic)Scen.BaseSpecialPic=PicNumber;
					UnitPics[P++]=PicNumber;
				}
				Scen.UnitDeathPictures[U]=new int[P];
				System.arraycopy(UnitPics,0,Scen.UnitDeathPictures[U],0,P);
			}
			Scen.BaseSpecialPic++;
			// One name line per unit type is stored but not kept; the lines are read only to move
			// the cursor past them.
			for(int UnitType=0;UnitType<Scen.NumberOfUnitTypes;UnitType++)
				readLine();//dummy reads
			if(Scen.NumberOfRegions>0){
				// Each region definition is 5 values of 12 bits, so the 16-bit count is multiplied
				// by 5. The distance table is (regions+1) squared: 4 regions give 25 entries of 16
				// bits.
				I=getBits(16)*5;
				Scen.RegionDefinition=new int[I];
				for(int I2=0;I2<I;I2++)
					Scen.RegionDefinition[I2]=getBits(12);
				Scen.InterRegionDistance=new int[Scen.NumberOfRegions+1][Scen.NumberOfRegions+1];
				for(int RI=0;RI<=Scen.NumberOfRegions;RI++)
					for(int RJ=0;RJ<=Scen.NumberOfRegions;RJ++)
						Scen.InterRegionDistance[RI][RJ]=getBits(16);
				// Node coordinates and connection lists are present only together with regions.
				// Without regions, Nodes keeps its null entries and NodeConnections is not
				// assigned.
				if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++)
					Scen.Nodes[N]=new Point(getBits(12),getBits(12));
				Scen.NodeConnections=new int[Scen.Nodes.length][];
				if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++){
					int C=getBits(16);
					Scen.NodeConnections[N]=new int[C];
					for(int I5=0;C>0;C--){
						Scen.NodeConnections[N][I5++]=getBits(16);
					}
				}
			}
			int CommandByte;
			int maxCaeArrays=-1;
			// Optional sections follow as 8-bit command codes until a 0. A repeated command
			// replaces the earlier value, except 4, 15 and 16, which accumulate. An unknown code
			// reads nothing more, so the next 8 bits are taken as the next command.
			while((CommandByte=getBits(8))!=0){
				switch(CommandByte){
					case 1:
						Scen.PreMoveCauseAndEffects=getCauseAndEffect();
						break;
					case 2:
						Scen.EndOfTurnCauseAndEffects=getCauseAndEffect();
						break;
					case 3:
						Scen.PathNodeLimit=getBits(12);
						break;
					case 4:
						ExtraPlayerOptionsParts.add(readLine());
						ExtraPlayerOptionsParts.add(getCauseAndEffect());
						ExtraPlayerOptionsParts.add(getCauseAndEffect());
						break;
					case 5:
						Scen.SetupEffects=getCauseAndEffect();
						break;
					case 6:
						Scen.PickUpEffects=getCauseAndEffect();
						break;
					case 7:
						Scen.DropEffects=getCauseAndEffect();
						break;
					case 8:
						// The briefing holds two lines per team plus two more, so 3 teams give 8
						// lines.
						Scen.Briefing=new String[TeamCount*2+2];
						for(int B=0;B<Scen.Briefing.length;B++)
							Scen.Briefing[B]=readLine();
						break;
					case 9:
						Scen.ChangeEffects=getCauseAndEffect();
						break;
					case 10:
						Scen.EndOfGameEffects=getCauseAndEffect();
						break;
					case 11:
						Scen.SelectUnitEffects=getCauseAndEffect();
						break;
					case 12:
						Scen.ItemDestroyedEffects=getCauseAndEffect();
						break;
					case 13:
						Scen.TerrainDestroyedEffects=getCauseAndEffect();
						break;
					case 14:
						Scen.ScenarioSystemFlags=getBits(12);
						break;
					case 15:
						// A cae array record holds a 12-bit slot number, a 32-bit count as two
						// 16-bit halves, then that many signed 32-bit values. maxCaeArrays tracks
						// the highest slot so the arrays can be placed by slot number afterwards.
						int CaeArrayIndexNum=getBits(12);
						if(CaeArrayIndexNum>maxCaeArrays)
							maxCaeArrays=CaeArrayIndexNum;
						caeArraysParts.add(new Integer(CaeArrayIndexNum));
						int[] caeArrayVals=new int[I=getBits(16)+(getBits(16)<<16)];
						int I2=0;
						while(I2<caeArrayVals.length)
							caeArrayVals[I2++]=getSignedBits(32);
						caeArraysParts.add(caeArrayVals);
						break;
					case 16:
						caeRoutineParts.add(readLine());
						caeRoutineParts.add(getCauseAndEffect());
						break;
				}
			}
			// Options were gathered as (label, causes, effects) triples, so the part count divided
			// by 3 gives the number of options.
			if(!ExtraPlayerOptionsParts.isEmpty()){
				Scen.ExtraPlayerOptionsStrings=new String[ExtraPlayerOptionsParts.size()/3];
				Scen.ExtraPlayerOptionsCauses=new int[Scen.ExtraPlayerOptionsStrings.length][];
				Scen.ExtraPlayerOptionsEffects=new int[Scen.ExtraPlayerOptionsStrings.length][];
				int c=0;
				for(int epo=0;epo<Scen.ExtraPlayerOptionsStrings.length;epo++){
					Scen.ExtraPlayerOptionsStrings[epo]=(String)ExtraPlayerOptionsParts.elementAt(c++);
					Scen.ExtraPlayerOptionsCauses[epo]=(int[])ExtraPlayerOptionsParts.elementAt(c++);
					Scen.ExtraPlayerOptionsEffects[epo]=(int[])ExtraPlayerOptionsParts.elementAt(c++);
				}	
			}
			// Arrays are placed at their slot numbers. Unused slots stay null, and a slot given
			// twice keeps the later array.
			if(!caeArraysParts.isEmpty()){
				Scen.caeArrays=new int[maxCaeArrays+1][];
				while(!caeArraysParts.isEmpty()){
					int caeArrayNumber=((Integer)caeArraysParts.remove(0)).intValue();
					Scen.caeArrays[caeArrayNumber]=(int[])caeArraysParts.remove(0);
				}
			}
			// Routines were gathered as (name, program) pairs.
			if(!caeRoutineParts.isEmpty()){
				Scen.caeRoutineNames=new String[caeRoutineParts.size()/2];
				Scen.caeRoutines=new int[Scen.caeRoutineNames.length][];
				int c=0;
				for(int r=0;r<Scen.caeRoutineNames.length;r++){
					Scen.caeRoutineNames[r]=(String)caeRoutineParts.elementAt(c++);
					Scen.caeRoutines[r]=(int[])caeRoutineParts.elementAt(c++);
				}
			}
		}catch(LSException e){
			throw e;
		}catch(Exception e){
			throw new LSException("/P0B04CAN'T LOAD SCENARIO FILE/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		// Picture numbers run terrains, then items, then units, then one target picture for each
		// earlier picture. With 20 terrains, 10 items and 6 units, the bases are 20, 30 and 36,
		// the cursor is 72, deploy pictures start at 73 and flash pictures start at 73 plus the
		// team count.
		Scen.BaseItemPic=TerrainCount;
		Scen.BaseUnitPic=ItemCount+Scen.BaseItemPic;
		Scen.BaseTargetPic=UnitCount+Scen.BaseUnitPic;
		Scen.CursorPic=Scen.BaseTargetPic*2;
		Scen.BaseDeployPic=Scen.CursorPic+1;
		Scen.BaseFlashPic=Scen.BaseDeployPic+TeamCount;
		Scen.Sprites=null;
		if(MainComp.getClass().getName().equals("LaserSquad")&&!((LaserSquad)MainComp).RunningInFrame()){
			((LaserSquad)MainComp).showStatus("Loading Graphics......");
		}
		// Both images are read outside the try block, so their errors reach the caller as they
		// are. Each one is redrawn into a new image from createImage(width, height), which gives
		// an off-screen image that can be drawn on.
		Image tmpImage=getImage(MainComp);
		Scen.Sprites=MainComp.createImage(tmpImage.getWidth(MainComp),tmpImage.getHeight(MainComp));
		Scen.Sprites.getGraphics().drawImage(tmpImage,0,0,null);
		// The second image block, read right after the sprite sheet, becomes the scanner image.
		tmpImage=getImage(MainComp);
		Scen.Scanner=MainComp.createImage(tmpImage.getWidth(MainComp),tmpImage.getHeight(MainComp));
		Scen.Scanner.getGraphics().drawImage(tmpImage,0,0,null);
		return Scen;
	}

	/////////////////////////////////OUTPUTING SCENARIO/////////////////////////////

	private ByteArrayOutputStream baosOutputCompare;
	/**
	 * Buffer for the bytes of the current run of differing values. A run's count must go to the
	 * diff stream before its bytes, and the count is known only when the run ends, so the bytes
	 * wait here until then.
	 */
	private DataOutputStream dosOutputCompare;

	/**
	 * Length of the current run: of equal values in same mode, of differing values otherwise.
	 */
	private int OutputSameCount;
	/**
	 * True while the current run is of values equal to the scenario's; a save starts in this mode
	 * with a count of 0.
	 */
	private boolean bSameMode;

	private void OutputCompareInt(DataOutputStream dosOutputCompareMain,int I,int I2) throws IOException{
		if(bSameMode){
			if(I==I2){
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=false;
				baosOutputCompare=new ByteArrayOutputStream();
				dosOutputCompare=new DataOutputStream(baosOutputCompare);
				for(int i=0;i<4;i++){
					dosOutputCompare.writeByte(I&255);
					I>>=8;
				}
			}
		}else{
			if(I!=I2){
				for(int i=0;i<4;i++){
					dosOutputCompare.writeByte(I&255);
					I>>=8;
				}
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=true;
				// Closing the buffer streams ends only this run; its bytes are then copied right
				// after the count just written.
				dosOutputCompare.close();
				baosOutputCompare.close();
				byte[] data=baosOutputCompare.toByteArray();
				dosOutputCompareMain.write(data,0,data.length);
			}
		}
	}

	/**
	 * The same run encoding as OutputCompareInt, but a differing value stores only its low 16 bits
	 * in 2 bytes. The loader must call InputCompareShort at the same point, or the byte counts
	 * stop matching.
	 */
	private void OutputCompareShort(DataOutputStream dosOutputCompareMain,int I,int I2) throws IOException{
		if(bSameMode){
			if(I==I2){
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=false;
				baosOutputCompare=new ByteArrayOutputStream();
				dosOutputCompare=new DataOutputStream(baosOutputCompare);
				for(int i=0;i<2;i++){
					dosOutputCompare.writeByte(I&255);
					I>>=8;
				}
			}
		}else{
			if(I!=I2){
				for(int i=0;i<2;i++){
					dosOutputCompare.writeByte(I&255);
					I>>=8;
				}
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=true;
				dosOutputCompare.close();
				baosOutputCompare.close();
				byte[] data=baosOutputCompare.toByteArray();
				dosOutputCompareMain.write(data,0,data.length);
			}
		}
	}

	/**
	 * The same run encoding for strings: equality is tested with equals, and a differing string is
	 * stored with writeUTF.
	 */
	private void OutputCompareString(DataOutputStream dosOutputCompareMain,String S,String S2) throws IOException{
		if(bSameMode){
			if(S.equals(S2)){
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=false;
				baosOutputCompare=new ByteArrayOutputStream();
				dosOutputCompare=new DataOutputStream(baosOutputCompare);
				dosOutputCompare.writeUTF(S);
			}
		}else{
			if(!S.equals(S2)){
				dosOutputCompare.writeUTF(S);
				OutputSameCount++;
			}else{
				dosOutputCompareMain.writeInt(OutputSameCount);
				OutputSameCount=1;
				bSameMode=true;
				dosOutputCompare.close();
				baosOutputCompare.close();
				byte[] data=baosOutputCompare.toByteArray();
				dosOutputCompareMain.write(data,0,data.length);
			}
		}
	}



	/**
	 * Builds a save string for Scen by reading the stored scenario bits from this instance's
	 * cursor, in step with the live state, so the instance must still be at the start of its
	 * SourceData. Values the scenario also holds pass through the OutputCompare diff stream; state
	 * the scenario lacks, and sections whose sizes changed, go raw into the main stream. Both
	 * streams are deflated, packed six bits to a character with a CR LF every 80 characters, and
	 * joined as: version character, diff text, '=', main text, '='. Returns null if writing fails.
	 */
	public final String GetStringFromScenario(Scenario Scen){
		Item tmpItem=null;
		OutputSameCount=0;
		bSameMode=true;
		ByteArrayOutputStream baosOutputCompareMain=new ByteArrayOutputStream();
		// Both streams are deflated at compression level 8 before being turned into text.
		DeflaterOutputStream dosOutputCompareMainZip=new DeflaterOutputStream(baosOutputCompareMain,new Deflater(8));
		DataOutputStream dosOutputCompareMain=new DataOutputStream(dosOutputCompareMainZip);
		ByteArrayOutputStream baosOutputMain=new ByteArrayOutputStream();
		DeflaterOutputStream dosOutputMainZip=new DeflaterOutputStream(baosOutputMain,new Deflater(8));
		DataOutputStream dosOutputMain=new DataOutputStream(dosOutputMainZip);
		try{
			// The class name comes first so the loader can create the matching scenario-file
			// subclass before reading anything else.
			dosOutputMain.writeUTF(Scen.ScenarioClassName);
			dosOutputMain.writeShort(Scen.CurrentTurn);
			dosOutputMain.writeByte(Scen.DifficultyLevel);
			dosOutputMain.writeShort(Scen.Units.length);
			dosOutputMain.writeShort(Scen.BaseSpecialPic);
			// The name line is read only to move the cursor. Every skip below passes scenario
			// fields that a load reads back from the scenario itself, so each skip's bit count
			// must equal the widths GetScenario uses.
			readLine();
			skipBits(36);//version-height-width
			OutputCompareInt(dosOutputCompareMain,Scen.MaxTurns,getBits(16));
			skipBits(32);//maxlevel-numberOfUnitTypes-numberOfTerrainBands
			// The stored region count is kept for the branches further down, while the game's
			// current count goes raw into the main stream; the loader reads both the same way and
			// picks the same branches.
			int NumOfRegions=getBits(16);
			dosOutputMain.writeInt(Scen.NumberOfRegions);
			// The stored node count decides further down whether the node data can be compared.
			int NumOfNodes=getBits(16);
			skipBits(8);//teams number
			int NumberOfUnits=getBits(16);
			skipBits(32);//genericItems,terrains number
			int MapWordSize=getBits(5);
			for(int W=0;W<Scen.Map.length;W++)
				OutputCompareInt(dosOutputCompareMain,Scen.Map[W],getBits(MapWordSize));
			for(int W=0;W<Scen.deployMap.length;W++)
				OutputCompareInt(dosOutputCompareMain,Scen.deployMap[W],getBits(Scen.Teams.length));
			for(int T=0;T<Scen.Teams.length;T++){
				Team tmpTeam=Scen.Teams[T];
				readLine();
				int Flags=getBits(3);
				// Team flags are compared, but the skips below follow the stored flags, since
				// those decide which fields the stream holds.
				OutputCompareShort(dosOutputCompareMain,tmpTeam.flags,Flags);
				skipBits(16);//color-vpwipeout
				OutputCompareInt(dosOutputCompareMain,tmpTeam.Credits,getBits(16));
				if((Flags&1)==1&&Scen.MaxLevel>0){
					skipBits(16*Scen.MaxLevel);//creditsatlevel
				}
				if((Flags&2)==2){
					skipBits(16*Scen.MaxLevel);//memorylengthatlevel
				}
				// These skips use the lengths of the team's arrays as loaded from the scenario, so
				// they rely on those arrays keeping their stored sizes.
				if(getBits(16)>0){//terrainscandestroy
					skipBits(16*tmpTeam.TerrainsCanDestroy.length);
				}
				if(getBits(16)>0){//terraintargets
					for(int i=0;i<tmpTeam.TargetTerrainClosestNode.length;i++){
						skipBits(24);//location
						OutputCompareInt(dosOutputCompareMain,tmpTeam.TargetTerrainClosestNode[i],getBits(16));
						skipBits(16);//genericvalue
					}
				}
				//mapview-maptl-memorylength-victorypoints
				dosOutputMain.writeShort(tmpTeam.MapView.x);
				dosOutputMain.writeShort(tmpTeam.MapView.y);
				dosOutputMain.writeShort(tmpTeam.MapTL.x);
				dosOutputMain.writeShort(tmpTeam.MapTL.y);
				dosOutputMain.writeShort(tmpTeam.MemoryLength);
				dosOutputMain.writeShort(tmpTeam.VictoryPoints);
			}
			// Generic items are not saved; their bits are skipped. The fixed fields take 216 bits
			// (eight 8-bit, ten 12-bit and two 16-bit values), and cost and threat add 24 bits per
			// team.
			for(int G=0;G<Scen.genericItems.length;G++){
				readLine();
				skipBits(216+24*Scen.Teams.length);//item stats, costs and threat values
				// Called only to move past the hit-effects program.
				LaserSquadScenarioFile.this.getCauseAndEffect();
				int aad=getBits(16);//animationdetailslength
				if(aad>0){
					skipBits(32*aad);
				}
				aad=getBits(16);//targettinganimationdetailslength
				if(aad>0){
					skipBits(32*aad);
				}
			}

			// Slots are written in order, so a load rebuilds the same indexes, which the held-item
			// references rely on.
			dosOutputMain.writeShort(Scen.Items.length);
			for(int I=0;I<Scen.Items.length;I++){
				tmpItem=Scen.Items[I];
				if(tmpItem==null){
					dosOutputMain.writeByte(0);//means null
				}else{
					if(tmpItem.iOrigionalItemNumber!=-1){//from the original scenario, compared further down
						dosOutputMain.writeByte(2);
					}else{//not in the original scenario, so need to save all data
						dosOutputMain.writeByte(1);
						dosOutputMain.writeInt(tmpItem.genericNumber);
						dosOutputMain.writeShort(tmpItem.MapPos.x);
						dosOutputMain.writeShort(tmpItem.MapPos.y);
						dosOutputMain.writeInt(tmpItem.terrainUnder);
						dosOutputMain.writeInt(tmpItem.ammo);
						dosOutputMain.writeInt(tmpItem.owner);
					}
				}

			}

			Unit tmpUnit;
			// Unit slots use the same 0, 1 and 2 markers as items. A marker-1 unit is written
			// field by field in exactly the order the loader reads it back.
			for(int U=0;U<Scen.Units.length;U++){
				tmpUnit=Scen.Units[U];
				if(tmpUnit==null){
					dosOutputMain.writeByte(0);//means null
				}else if(tmpUnit.iOrigionalScenarioPosition!=-1){//from the original scenario, compared further down
					dosOutputMain.writeByte(2);
				}else{//not in the original scenario, so need to save all data
					dosOutputMain.writeByte(1);
					dosOutputMain.writeUTF(tmpUnit.name);
					dosOutputMain.writeByte(tmpUnit.unitType);
					dosOutputMain.writeByte(tmpUnit.headding);

					for(int i=0;i<Scen.Teams.length;i++)
						dosOutputMain.writeShort(tmpUnit.MorraleValues[i]);
					for(int i=0;i<Scen.Teams.length;i++)
						dosOutputMain.writeShort(tmpUnit.VictoryPointValues[i]);

					dosOutputMain.writeInt(tmpUnit.ItemWhenDead);
					dosOutputMain.writeShort(tmpUnit.terrainBand);
					dosOutputMain.writeByte(tmpUnit.team);
					dosOutputMain.writeShort(tmpUnit.strength);
					dosOutputMain.writeShort(tmpUnit.agility);
					dosOutputMain.writeShort(tmpUnit.weaponSkill);
					dosOutputMain.writeShort(tmpUnit.closeCombatDamage);
					dosOutputMain.writeShort(tmpUnit.toughness);
					dosOutputMain.writeShort(tmpUnit.size);
					dosOutputMain.writeShort(tmpUnit.maxSizeCarried);
					dosOutputMain.writeShort(tmpUnit.fatigue);
					dosOutputMain.writeShort(tmpUnit.currentActionPoints);
					dosOutputMain.writeShort(tmpUnit.maxActionPoints);
					dosOutputMain.writeShort(tmpUnit.currentConstitution);
					dosOutputMain.writeShort(tmpUnit.maxConstitution);
					dosOutputMain.writeShort(tmpUnit.currentStamina);
					dosOutputMain.writeShort(tmpUnit.maxStamina);
					dosOutputMain.writeShort(tmpUnit.currentMorrale);
					dosOutputMain.writeShort(tmpUnit.maxMorrale);

					// These two values are written in this save format; the loader reads them only
					// when the save's version number is above 0.
					dosOutputMain.writeShort(tmpUnit.burdonAdjustedActionPoints);
					dosOutputMain.writeShort(tmpUnit.VisibleEnemies);

					for(int A=0;A<4;A++)
						dosOutputMain.writeShort(tmpUnit.armour[A]);

					dosOutputMain.writeShort(tmpUnit.armourWeight);
					dosOutputMain.writeShort(tmpUnit.burdon);
					dosOutputMain.writeShort(tmpUnit.weightCarried);
					dosOutputMain.writeShort(tmpUnit.sizeCarried);

					dosOutputMain.writeInt(tmpUnit.startRound);
					dosOutputMain.writeShort(tmpUnit.startLevels);
					dosOutputMain.writeShort(tmpUnit.startY);
					dosOutputMain.writeShort(tmpUnit.startX);
					dosOutputMain.writeShort(tmpUnit.startDY);
					dosOutputMain.writeShort(tmpUnit.startDX);

					dosOutputMain.writeInt(tmpUnit.flags);
					dosOutputMain.writeInt(tmpUnit.flags2);

					dosOutputMain.writeInt(tmpUnit.TargetPatrolWayPointNumber);
					// A null array is written as length 0, and the loader then leaves it null.
					dosOutputMain.writeInt(tmpUnit.PatrolRouteWayPoints==null?0:tmpUnit.PatrolRouteWayPoints.length);
					if(tmpUnit.PatrolRouteWayPoints!=null)
						for(int PRW=0;PRW<tmpUnit.PatrolRouteWayPoints.length;PRW++)
							dosOutputMain.writeInt(tmpUnit.PatrolRouteWayPoints[PRW]);
					// Region threat values carry a presence byte instead of a length; when it is
					// 1, the loader reads Scen.NumberOfRegions shorts.
					dosOutputMain.writeByte((tmpUnit.RegionThreatValues==null?0:1));
					if(tmpUnit.RegionThreatValues!=null)
						for(int RTV=0;RTV<tmpUnit.RegionThreatValues.length;RTV++)
							dosOutputMain.writeShort(tmpUnit.RegionThreatValues[RTV]);
					dosOutputMain.writeInt(tmpUnit.MinRangeAimedAttempted);
					dosOutputMain.writeInt(tmpUnit.MinRangeSnapAttempted);
					dosOutputMain.writeInt(tmpUnit.TerrainsWantToDestroy==null?0:tmpUnit.TerrainsWantToDestroy.length);
					if(tmpUnit.TerrainsWantToDestroy!=null)
						for(int TWD=0;TWD<tmpUnit.TerrainsWantToDestroy.length;TWD++)
							dosOutputMain.writeInt(tmpUnit.TerrainsWantToDestroy[TWD]);
					if(tmpUnit.DeathEffects==null)
						dosOutputMain.writeInt(0);
					else{
						dosOutputMain.writeInt(tmpUnit.DeathEffects.length);
						for(int DE=0;DE<tmpUnit.DeathEffects.length;DE++)
							dosOutputMain.writeInt(tmpUnit.DeathEffects[DE]);
					}
					for(int i=0;i<Scen.Teams.length;i++)
						dosOutputMain.writeShort(tmpUnit.RoundsUntilForgotten[i]);
					dosOutputMain.writeInt(tmpUnit.UnderneathUnit);
					dosOutputMain.writeShort(tmpUnit.MapPos.x);
					dosOutputMain.writeShort(tmpUnit.MapPos.y);
					// The held item is stored as its index in Scen.Items, found by identity; -1
					// means none.
					if(tmpUnit.itemHeld!=null){
						for(int I=0;I<Scen.Items.length;I++){
							if(tmpUnit.itemHeld==Scen.Items[I]){
								dosOutputMain.writeInt(I);
								break;
							}
						}
					}else{
						dosOutputMain.writeInt(-1);//no item held
					}
				}
			}


			int I=Scen.NumberOfUnitTypes;
			int BitsInUnitType=0;
			while(I>0){I>>=1;BitsInUnitType++;}
			// For each unit of the stored scenario, in stored order, the save writes the slot
			// where it now lives, or -1 if it is gone, and then walks its stored bits. Each lookup
			// is a linear scan, so this loop grows with the square of the unit count.
			for(int U=0;U<NumberOfUnits;U++){
				int scanUnit;
				for(scanUnit=0;scanUnit<Scen.Units.length;scanUnit++)
					if(Scen.Units[scanUnit]!=null)
						if(Scen.Units[scanUnit].iOrigionalScenarioPosition==U)
							break;
				if(scanUnit<Scen.Units.length){//found unit
					dosOutputMain.writeInt(scanUnit);
					tmpUnit=Scen.Units[scanUnit];
					OutputCompareString(dosOutputCompareMain,tmpUnit.name,readLine());
					OutputCompareShort(dosOutputCompareMain,tmpUnit.unitType,getBits(BitsInUnitType));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.headding,getBits(3));
					for(int i=0;i<Scen.Teams.length;i++)
						OutputCompareShort(dosOutputCompareMain,tmpUnit.MorraleValues[i],getSignedBits(12));
					for(int i=0;i<Scen.Teams.length;i++)
						OutputCompareShort(dosOutputCompareMain,tmpUnit.VictoryPointValues[i],getBits(12));
					OutputCompareInt(dosOutputCompareMain,tmpUnit.ItemWhenDead,getBits(16));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.terrainBand,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.team,getBits(8));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.strength,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.agility,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.weaponSkill,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.closeCombatDamage,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.toughness,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.size,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.maxSizeCarried,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.fatigue,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.currentActionPoints,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.maxActionPoints,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.currentConstitution,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.maxConstitution,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.currentStamina,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.maxStamina,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.currentMorrale,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.maxMorrale,getBits(12));
					// These values are not in the scenario, so they go raw into the main stream
					// between the compared fields, at the same point where the loader reads them.
					dosOutputMain.writeShort(tmpUnit.burdonAdjustedActionPoints);
					dosOutputMain.writeShort(tmpUnit.VisibleEnemies);
					for(int A=0;A<4;A++)
						OutputCompareShort(dosOutputCompareMain,tmpUnit.armour[A],getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.armourWeight,getBits(12));
					dosOutputMain.writeShort(tmpUnit.burdon);
					dosOutputMain.writeShort(tmpUnit.weightCarried);
					dosOutputMain.writeShort(tmpUnit.sizeCarried);
					OutputCompareInt(dosOutputCompareMain,tmpUnit.startRound,getBits(16));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.startLevels,getBits(Scen.MaxLevel+1));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.startY,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.startX,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.startDY,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpUnit.startDX,getBits(12));
					OutputCompareInt(dosOutputCompareMain,tmpUnit.flags,getBits(20));
					OutputCompareInt(dosOutputCompareMain,tmpUnit.flags2,getBits(20));
					OutputCompareInt(dosOutputCompareMain,tmpUnit.TargetPatrolWayPointNumber,getBits(16));
					if((I=getBits(16))>0){
						for(int PW=0;PW<tmpUnit.PatrolRouteWayPoints.length;PW++)
							OutputCompareInt(dosOutputCompareMain,tmpUnit.PatrolRouteWayPoints[PW],getBits(16));
					}
					if(Scen.NumberOfRegions>0){
						// With an unchanged region count, the threat values are compared. If the
						// count changed, the game's values are written raw into the main stream
						// and the file's values are skipped. The reader takes the matching path
						// from the same two counts.
						if(NumOfRegions==Scen.NumberOfRegions){
							for(int TV=0;TV<Scen.NumberOfRegions;TV++)
								OutputCompareInt(dosOutputCompareMain,tmpUnit.RegionThreatValues[TV],getBits(12));
						}else{
							for(int TV=0;TV<Scen.NumberOfRegions;TV++)
								dosOutputMain.writeInt(tmpUnit.RegionThreatValues[TV]);
							if(NumOfRegions>0){
								for(int TV=0;TV<NumOfRegions;TV++)
									getBits(12);
							}
						}
					}
					// Not stored in the scenario, so compared against 0: zero values cost no
					// bytes.
					for(int i=0;i<Scen.Teams.length;i++)
						OutputCompareShort(dosOutputCompareMain,tmpUnit.RoundsUntilForgotten[i],0);
					OutputCompareInt(dosOutputCompareMain,tmpUnit.MinRangeAimedAttempted,getBits(16));
					OutputCompareInt(dosOutputCompareMain,tmpUnit.MinRangeSnapAttempted,getBits(16));
					// Terrains to destroy are skipped, not saved; a load takes them from the
					// scenario.
					if((I=getBits(16))>0){
						skipBits(16*I);
					}
					dosOutputMain.writeInt(tmpUnit.UnderneathUnit);
					dosOutputMain.writeShort(tmpUnit.MapPos.x);
					dosOutputMain.writeShort(tmpUnit.MapPos.y);
					// Read only to pass the death-effects program; a load also takes it from the
					// scenario.
					LaserSquadScenarioFile.this.getCauseAndEffect();
					// The unit's stored carried-item list (33 bits per item) is skipped; those
					// items are saved through the item table above.
					if((I=getBits(16))>0){
						skipBits(33*I);
					}
					if(tmpUnit.itemHeld!=null){
						for(int I2=0;I2<Scen.Items.length;I2++){
							if(tmpUnit.itemHeld==Scen.Items[I2]){
								dosOutputMain.writeInt(I2);//in both so item is already written
								break;
							}
						}
					}else{
						dosOutputMain.writeInt(-1);//no item held
					}
				}else{//unit of the original scenario no longer present
					dosOutputMain.writeInt(-1);//removed, not in scenario as saved
					readLine();
					getBits(BitsInUnitType);
					// 412 + MaxLevel + 24 per team covers the fixed unit fields from heading
					// through the patrol target: heading 3, two 12-bit values per team, 36 for the
					// next three fields, sixteen 12-bit stats for 192, armour 60, start round 16,
					// start levels MaxLevel+1, start positions 48, two flag words 40 and the
					// target 16.
					skipBits(412+Scen.MaxLevel+(24*Scen.Teams.length));//unit stats and flags
					if((I=getBits(16))>0){//patrol wps
						skipBits(16*I);
					}
					// The region threats and the two 16-bit minimum ranges sit next to each other
					// in the stream, so one skip of 32 bits plus 12 per stored region passes both.
					skipBits(32+(12*NumOfRegions));//min ranges and region threat values
					if((I=getBits(16))>0){//terrains to destroy
						skipBits(16*I);
					}
					LaserSquadScenarioFile.this.getCauseAndEffect();
					if((I=getBits(16))>0){//item list
						skipBits(33*I);
					}
				}
			}

			// Map items of the scenario, paired with live items through iOrigionalItemNumber. A
			// found item writes its slot, compares position, terrain and ammo, and writes its
			// owner raw.
			int NumberOfItems=getBits(16);

			for(int I2=0;I2<NumberOfItems;I2++){
				int scanItem;
				for(scanItem=0;scanItem<Scen.Items.length;scanItem++){
					tmpItem=Scen.Items[scanItem];
					if(tmpItem!=null)
						if((tmpItem.iOrigionalItemNumber!=-1)&&(tmpItem.iOrigionalItemNumber==I2))
							break;
				}
				if(scanItem<Scen.Items.length){//found item
					dosOutputMain.writeInt(scanItem);
					skipBits(16);//generic number
					OutputCompareShort(dosOutputCompareMain,tmpItem.MapPos.x,getBits(12));
					OutputCompareShort(dosOutputCompareMain,tmpItem.MapPos.y,getBits(12));
					OutputCompareInt(dosOutputCompareMain,tmpItem.terrainUnder,getBits(16));
					OutputCompareInt(dosOutputCompareMain,tmpItem.ammo,getBits(16));
					dosOutputMain.writeInt(tmpItem.owner);
				}else{//not found item, removed since
					dosOutputMain.writeInt(-1);//removed, not in scenario as saved
					// 72 bits: the whole stored item record.
					skipBits(72);
				}
			}

			// From the armour data to the unit type names, everything is skipped: a load reads it
			// straight from the scenario.
			skipBits(60*(6+Scen.Teams.length));//armour data
			for(int T=0;T<Scen.Terrains.length;T++){
				readLine();
				// 120 bits: the fixed terrain fields from strength to lock.
				skipBits(120);//strength-open/lock
				if((I=getBits(16))>0){//keys
					skipBits(16*I);
				}
				skipBits(24*Scen.Teams.length+12*Scen.NumberOfTerrainBands);//vp & move costs
				if((I=getBits(16))>0){//animdetails
					skipBits(32*I);
				}
				if((I=getBits(16))>0){//targetanimdetails
					skipBits(32*I);
				}
			}
			// One 16-bit picture per unit type and column, with ItemCount+1 columns.
			skipBits(16*Scen.NumberOfUnitTypes*(1+Scen.genericItems.length));//unitpics
			// Death picture lists end at a 0 or after 100 entries, as in GetScenario.
			for(int U=0;U<Scen.NumberOfUnitTypes;U++){
				for(int i=0;i<100;i++)//deathpics
					if(getBits(16)==0)break;
			}
			for(int U=0;U<Scen.NumberOfUnitTypes;U++)//unitTypesNames
				readLine();
			// Region data takes one of three shapes: compared when the stored and current region
			// counts are equal, written raw when they differ, and written raw when only the game
			// has regions. The loader picks the same shape from the same two counts.
			if(NumOfRegions!=0){
				if(Scen.NumberOfRegions==NumOfRegions){
					I=getBits(16)*5;
					dosOutputMain.writeInt(Scen.RegionDefinition.length);
					// Definitions are compared only when the stored and current lengths match;
					// otherwise the stored ones are skipped and the current ones written raw. The
					// current length goes first in both cases so the loader can tell which path
					// was taken.
					if(I==Scen.RegionDefinition.length){
						for(int i=0;i<I;i++)
							OutputCompareShort(dosOutputCompareMain,Scen.RegionDefinition[i],getBits(12));
					}else{
						skipBits(12*I);//regiondefinition
						for(int i=0;i<Scen.RegionDefinition.length;i++)
							dosOutputMain.writeShort(Scen.RegionDefinition[i]);
					}
					for(int i=0;i<=Scen.NumberOfRegions;i++)
						for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
							OutputCompareInt(dosOutputCompareMain,Scen.InterRegionDistance[i][ii],getBits(16));
				}else{
					// 60 bits per stored region: 5 values of 12 bits.
					skipBits(60*getBits(16));//regions areas
					skipBits(16*(1+NumOfRegions)*(1+NumOfRegions));//inter region distance
					dosOutputMain.writeInt(Scen.RegionDefinition.length);
					for(int i=0;i<Scen.RegionDefinition.length;i++)
						dosOutputMain.writeShort(Scen.RegionDefinition[i]);
					for(int i=0;i<=Scen.NumberOfRegions;i++)
						for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
							dosOutputMain.writeInt(Scen.InterRegionDistance[i][ii]);
				}
			}else if(Scen.NumberOfRegions>0){
				dosOutputMain.writeInt(Scen.RegionDefinition.length);
				for(int i=0;i<Scen.RegionDefinition.length;i++)
					dosOutputMain.writeShort(Scen.RegionDefinition[i]);
				for(int i=0;i<=Scen.NumberOfRegions;i++)
					for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
						dosOutputMain.writeInt(Scen.InterRegionDistance[i][ii]);
			}
			// The current node count is written unconditionally. Node data then follows the same
			// equal, changed and game-only shapes as the regions, keyed on the stored region
			// count, because the scenario holds nodes only when it has regions.
			dosOutputMain.writeInt(Scen.Nodes.length);
			if(NumOfRegions!=0){
				// Equal node counts let the coordinates be compared; each connection list is then
				// compared or written raw, depending on whether its length changed.
				if(NumOfNodes==Scen.Nodes.length){
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++){
						OutputCompareShort(dosOutputCompareMain,Scen.Nodes[N].x,getBits(12));
						OutputCompareShort(dosOutputCompareMain,Scen.Nodes[N].y,getBits(12));
					}
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++){
						int k=getBits(16);
						OutputCompareInt(dosOutputCompareMain,Scen.NodeConnections[N].length,k);
						// A flag byte tells the loader whether this node's list was compared (1)
						// or written raw (0).
						dosOutputMain.writeByte(Scen.NodeConnections[N].length==k?1:0);
						if(Scen.NodeConnections[N].length==k){
							for(int nc=0;nc<k;nc++)
								OutputCompareInt(dosOutputCompareMain,Scen.NodeConnections[N][nc],getBits(16));
						}else{
							for(int nc=0;nc<Scen.NodeConnections[N].length;nc++)
								dosOutputMain.writeInt(Scen.NodeConnections[N][nc]);
							skipBits(16*k);
						}

					}
				}else{
					// The stored nodes are skipped at 24 bits each and their connection lists by
					// their stored counts; the current nodes and lists go raw into the main
					// stream.
					skipBits(24*(NumOfNodes));//nodes
					if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++){
						dosOutputMain.writeShort(Scen.Nodes[N].x);
						dosOutputMain.writeShort(Scen.Nodes[N].y);
					}
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++)//nodeconnections
						skipBits(16*getBits(16));
					if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++){
						dosOutputMain.writeInt(Scen.NodeConnections[N].length);
						for(int nc=0;nc<Scen.NodeConnections[N].length;nc++)
							dosOutputMain.writeInt(Scen.NodeConnections[N][nc]);
					}
				}
			}else if(Scen.Nodes.length>0){
				for(int N=0;N<Scen.Nodes.length;N++){
					dosOutputMain.writeShort(Scen.Nodes[N].x);
					dosOutputMain.writeShort(Scen.Nodes[N].y);
				}
				for(int N=0;N<Scen.Nodes.length;N++){
					dosOutputMain.writeInt(Scen.NodeConnections[N].length);
					for(int nc=0;nc<Scen.NodeConnections[N].length;nc++)
						dosOutputMain.writeInt(Scen.NodeConnections[N][nc]);
				}
			}
			// The command section is walked to collect the stored cae arrays by slot number; every
			// other command is only skipped, using the bit widths GetScenario reads.
			int CommandByte;
			Vector caeArraysParts=new Vector();
			while((CommandByte=getBits(8))!=0){
				switch(CommandByte){
					case 15:
						caeArraysParts.add(new Integer(getBits(12)));
						int[] caeArrayVals=new int[I=getBits(16)+(getBits(16)<<16)];
						int I2=0;
						while(I2<caeArrayVals.length)
							caeArrayVals[I2++]=getSignedBits(32);
						caeArraysParts.add(caeArrayVals);
						break;
					case 4:
						readLine();
						getCauseAndEffect();
						getCauseAndEffect();
						break;
					case 14:
						skipBits(12);
						break;
					case 3:
						skipBits(12);
						break;
					case 1:
					case 2:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						LaserSquadScenarioFile.this.getCauseAndEffect();
						break;
					case 8:
						for(int B=0;B<Scen.Teams.length*2+2;B++)
							readLine();
						break;
					case 16:
						readLine();
						getCauseAndEffect();
						break;
				}
			}
			// Array slots are marked 0 for empty, 2 for a raw length and values, or 1 for
			// element-by-element comparison against the stored array with the same slot number,
			// which is used only when such an array exists with the same length.
			int maxCaeArrays=Scen.caeArrays==null?0:Scen.caeArrays.length;
			dosOutputMain.writeShort(maxCaeArrays);
			if(Scen.caeArrays!=null)
				for(int caeArrayNumber=0;caeArrayNumber<Scen.caeArrays.length;caeArrayNumber++){
					if(Scen.caeArrays[caeArrayNumber]==null){
						dosOutputMain.writeByte(0);
					}else{
						if(caeArraysParts.isEmpty()){
							dosOutputMain.writeByte(2);
							dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber].length);
							for(int i=0;i<Scen.caeArrays[caeArrayNumber].length;i++)
								dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber][i]);
						}else{
							int a=0;
							for(;a<caeArraysParts.size();a+=2)
								if(caeArrayNumber==((Integer)caeArraysParts.elementAt(a)).intValue())
									break;
							if(a<caeArraysParts.size()){
								// Removes the slot number and then its array, which has moved into
								// position a, so a later slot cannot match it again.
								caeArraysParts.remove(a);
								int[] arr=(int[])caeArraysParts.remove(a);
								if(arr.length!=Scen.caeArrays[caeArrayNumber].length){
									dosOutputMain.writeByte(2);
									dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber].length);
									for(int i=0;i<Scen.caeArrays[caeArrayNumber].length;i++){
										dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber][i]);
									}
								}else{
									dosOutputMain.writeByte(1);
									for(int i=0;i<Scen.caeArrays[caeArrayNumber].length;i++)
										OutputCompareInt(dosOutputCompareMain,Scen.caeArrays[caeArrayNumber][i],arr[i]);
								}
							}else{
								dosOutputMain.writeByte(2);
								dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber].length);
								for(int i=0;i<Scen.caeArrays[caeArrayNumber].length;i++)
									dosOutputMain.writeInt(Scen.caeArrays[caeArrayNumber][i]);
							}
						}
					}
				}
			// The 64 counters are compared against 0, so counters at zero add nothing.
			for(int c=0;c<64;c++)
				OutputCompareShort(dosOutputCompareMain,Scen.Counters[c],0);
			// The 64-bit flag set is split into two ints, low half first.
			dosOutputMain.writeInt((int)(Scen.ScenarioFlags&0xFFFFFFFFL));
			dosOutputMain.writeInt((int)((Scen.ScenarioFlags>>32)&0xFFFFFFFFL));
			// Closes the last run: its count is written, and if it was a run of differing values,
			// the buffered bytes follow.
			dosOutputCompareMain.writeInt(OutputSameCount);
			if(bSameMode==false){
				dosOutputCompare.close();
				baosOutputCompare.close();
				byte[] data=baosOutputCompare.toByteArray();
				dosOutputCompareMain.write(data,0,data.length);
			}
			dosOutputCompareMain.close();
			// finish completes the deflate data so each byte array holds a whole stream.
			dosOutputCompareMainZip.finish();
			baosOutputCompareMain.close();
			dosOutputMain.close();
			dosOutputMainZip.finish();
			baosOutputMain.close();
		}catch(IOException IOE){System.gc();return null;}
		StringBuffer SB=new StringBuffer();
		// 'B', at index 1 in INARRAY, marks save format version 1; GetScenarioFromString rejects
		// any index above 1.
		SB.append(INARRAY.charAt(1));//save format version
		int LineLength=1;
		byte[] data=baosOutputCompareMain.toByteArray();
		int Bits=0;
		int bitCue=0;
		// Bytes are packed six bits to a character, low bits first: byte 0x41 emits 'B' (value 1)
		// and leaves 2 bits waiting for the next byte.
		for(int B=0;B<data.length;B++){
			bitCue+=(data[B]&255)<<Bits;
			Bits+=8;
			while(Bits>=6){
				SB.append(INARRAY.charAt(bitCue&63));
				bitCue>>=6;
				Bits-=6;
				LineLength++;
				// Breaks the text every 80 characters; the decoders skip CR and LF because neither
				// is in INARRAY.
				if(LineLength==80){
					SB.append("\r\n");
					LineLength=0;
				}
			}
		}
		// Leftover bits (2 or 4) are flushed as one more character padded with zeros; the decoder
		// drops bits that do not make up a whole byte.
		if(Bits>0){
			SB.append(INARRAY.charAt(bitCue&63));
			LineLength++;
			if(LineLength==80){SB.append("\r\n");LineLength=0;}
		}
		// '=' is not in INARRAY, so it marks the end of the diff text for the loader.
		SB.append("=");
		LineLength++;
		if(LineLength==80){SB.append("\r\n");LineLength=0;}

		// The main stream follows in the same encoding and is closed by another '='.
		data=baosOutputMain.toByteArray();
		Bits=0;
		bitCue=0;
		for(int B=0;B<data.length;B++){
			bitCue+=(data[B]&255)<<Bits;
			Bits+=8;
			while(Bits>=6){
				SB.append(INARRAY.charAt(bitCue&63));
				bitCue>>=6;
				Bits-=6;
				LineLength++;
				if(LineLength==80){SB.append("\r\n");LineLength=0;}
			}
		}
		if(Bits>0){
			SB.append(INARRAY.charAt(bitCue&63));
			LineLength++;
			if(LineLength==80)SB.append("\r\n");
		}
		SB.append("=");
		LineLength++;
		if(LineLength==80)SB.append("\r\n");
		System.gc();
		return SB.toString();
	}

	/////////////////////////////////INPUTING SCENARIO/////////////////////////////

	private int InputSameCount=0;
	/**
	 * Mode and remaining length of the current run on load. The mode starts false because reading
	 * the first count flips it to true, which matches the save, where the first run is always one
	 * of equal values, possibly of length 0.
	 */
	private boolean bInputSameMode=false;

	private int InputCompareInt(DataInputStream dosInputCompareMain,int I) throws IOException{
		while(InputSameCount==0){
			bInputSameMode=!bInputSameMode;
			InputSameCount=dosInputCompareMain.readInt();
		}
		InputSameCount--;
		if(bInputSameMode){
			return I;
		}else{
			I=0;
			for(int i=0;i<32;i+=8)
				I|=(dosInputCompareMain.readByte()&255)<<i;
			return I;
		}
	}

	private int InputCompareShort(DataInputStream dosInputCompareMain,int I) throws IOException{
		while(InputSameCount==0){
			bInputSameMode=!bInputSameMode;
			InputSameCount=dosInputCompareMain.readInt();
		}
		InputSameCount--;
		if(bInputSameMode){
			return I;
		}else{
			I=0;
			for(int i=0;i<16;i+=8)
				I|=(dosInputCompareMain.readByte()&255)<<i;
			return I;
		}
	}

	//reads length values, growing the array only as the stream actually supplies them
	private static int[] readIntArray(DataInputStream in,int length,boolean shorts) throws IOException{
		// Example: a length of 3000 starts with 1024 slots, then grows to 2048 and then to 3000,
		// so a corrupt length fails at the end of the stream rather than in one huge allocation.
		if(length<0)throw new IOException();
		int[] values=new int[Math.min(length,1024)];
		for(int i=0;i<length;i++){
			if(i==values.length){
				int[] larger=new int[(int)Math.min(length,values.length*2L)];
				System.arraycopy(values,0,larger,0,i);
				values=larger;
			}
			// With shorts set, each value is a signed 16-bit read matching writeShort; otherwise
			// it is a 32-bit int.
			values[i]=shorts?in.readShort():in.readInt();
		}
		return values;
	}

	/**
	 * The string version of the same run reader; a differing string comes from readUTF.
	 */
	private String InputCompareString(DataInputStream dosInputCompareMain,String S) throws IOException{
		while(InputSameCount==0){
			bInputSameMode=!bInputSameMode;
			InputSameCount=dosInputCompareMain.readInt();
		}
		InputSameCount--;
		if(bInputSameMode){
			return S;
		}else{
			return dosInputCompareMain.readUTF();
		}
	}


	/**
	 * Rebuilds a Scenario from a save string. A string without '=' is in the single-stream format
	 * and goes to InputScenario. Otherwise the diff text and the main text are decoded and
	 * inflated, and a fresh instance of the scenario's class is walked field by field, matching
	 * GetStringFromScenario call for call: each compared field takes the stored scenario value or
	 * the diff value, and the rest comes from the main stream or straight from the scenario. Any
	 * IO or runtime failure is reported as a corrupt save.
	 */
	public static final Scenario GetScenarioFromString(String scenarioFullString,Component MainComp) throws LSException{
		if(scenarioFullString.indexOf('=')==-1){
			return InputScenario(MainComp,scenarioFullString);
		}
		Vector ExtraPlayerOptionsParts=new Vector();
		Vector caeArraysParts=new Vector();
		Vector caeRoutineParts=new Vector();
		int s=0;
		// The first character's position in INARRAY is the save format version: 0 and 1 are
		// accepted, and version 1 adds two unit fields.
		s=INARRAY.indexOf(scenarioFullString.charAt(0));//save format version
		if(s>1)
			throw new LSException("/P0B04UNRECOGNISED SAVE FORMAT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		String compareString=scenarioFullString.substring(1,scenarioFullString.indexOf('='));
		String mainString=scenarioFullString.substring(scenarioFullString.indexOf('=')+1);
		// Any text after a second '=' is ignored.
		if(mainString.indexOf('=')!=-1)mainString=mainString.substring(0,mainString.indexOf('='));
		ByteArrayInputStream baisInputCompareMain=null;
		ByteArrayInputStream baisInputMain=null;
		try{
			ByteArrayOutputStream baosInputCompareMain=new ByteArrayOutputStream();
			int bitCue=0;
			int Bits=0;
			// Decoding reverses the six-bit packing: characters outside INARRAY, such as the line
			// breaks, are skipped, a byte is emitted whenever 8 bits are waiting, and leftover
			// padding bits are dropped.
			for(int c=0;c<compareString.length();c++){
				int d;
				if((d=INARRAY.indexOf(compareString.charAt(c)))!=-1){
					bitCue+=d<<Bits;
					Bits+=6;
					if(Bits>=8){
						baosInputCompareMain.write(bitCue&255);
						bitCue>>=8;
						Bits-=8;
					}
				}
			}
			baisInputCompareMain=new ByteArrayInputStream(baosInputCompareMain.toByteArray());
		
			ByteArrayOutputStream baosInputMain=new ByteArrayOutputStream();
			bitCue=0;
			Bits=0;
			for(int c=0;c<mainString.length();c++){
				int d;
				if((d=INARRAY.indexOf(mainString.charAt(c)))!=-1){
					bitCue+=d<<Bits;
					Bits+=6;
					if(Bits>=8){
						baosInputMain.write(bitCue&255);
						bitCue>>=8;
						Bits-=8;
					}
				}
			}
			baisInputMain=new ByteArrayInputStream(baosInputMain.toByteArray());
		
		}catch(StringIndexOutOfBoundsException SIOOBE){
			System.gc();
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		Scenario Scen=new Scenario();
		int NumberOfUnits;
		try{
			// Both streams were deflated on save, so each one is read through an inflater.
			InflaterInputStream iisInputCompareMainUnzip=new InflaterInputStream(baisInputCompareMain,new Inflater());
			DataInputStream disInputCompareMain=new DataInputStream(iisInputCompareMainUnzip);
			InflaterInputStream iisInputMainUnzip=new InflaterInputStream(baisInputMain);
			DataInputStream disInputMain=new DataInputStream(iisInputMainUnzip);

			String CommandString=disInputMain.readUTF();//scenario class name
			// A fresh scenario-file instance starts its cursor at the beginning, which the
			// field-by-field walk needs. The same instance also holds the diff-run state that
			// every InputCompare call uses.
			LaserSquadScenarioFile GenericScenario=GetLaserSquadScenarioFile(CommandString);
			Scen.ScenarioClassName=CommandString;
			Scen.CurrentTurn=disInputMain.readShort();
			Scen.DifficultyLevel=disInputMain.readByte();
			Scen.Units=new Unit[disInputMain.readShort()];
			Scen.BaseSpecialPic=disInputMain.readShort();

			Scen.name=GenericScenario.readLine();
			GenericScenario.getBits(12);//version
			Scen.MapHeight=GenericScenario.getBits(12);
			Scen.MapWidth=GenericScenario.getBits(12);
			// MaxTurns is the first compared value, matching the first OutputCompareInt call of
			// the save.
			Scen.MaxTurns=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
			Scen.MaxLevel=GenericScenario.getBits(8);
			Scen.NumberOfUnitTypes=GenericScenario.getBits(12);
			Scen.NumberOfTerrainBands=GenericScenario.getBits(12);
			// NumOfRegions and NumOfNodes are the stored counts, while Scen.NumberOfRegions comes
			// from the save. Comparing them further down picks the same branches the save took.
			int NumOfRegions=GenericScenario.getBits(16);
			Scen.NumberOfRegions=disInputMain.readInt();
			int NumOfNodes=GenericScenario.getBits(16);
			Scen.Teams=new Team[GenericScenario.getBits(8)];
			NumberOfUnits=GenericScenario.getBits(16);
			Scen.genericItems=new GenericItem[GenericScenario.getBits(16)];
			Scen.Terrains=new Terrain[GenericScenario.getBits(16)];
			Scen.Map=new int[Scen.MapWidth*Scen.MapHeight];
			int MapWordSize=GenericScenario.getBits(5);
			for(int W=0;W<Scen.Map.length;W++)
				Scen.Map[W]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(MapWordSize));
			Scen.deployMap=new int[Scen.MapWidth*Scen.MapHeight];
			for(int W=0;W<Scen.deployMap.length;W++)
				Scen.deployMap[W]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(Scen.Teams.length));

			for(int T=0;T<Scen.Teams.length;T++){
				Team tmpTeam=new Team();
				tmpTeam.teamNumber=T;
				tmpTeam.name=GenericScenario.readLine();
				int Flags=GenericScenario.getBits(3);
				// The reads that follow use the stored Flags, not the compared result, because the
				// stored flags decide what the scenario stream contains.
				tmpTeam.flags=GenericScenario.InputCompareShort(disInputCompareMain,Flags);
				tmpTeam.colour=GenericScenario.getBits(8);
				tmpTeam.VPWipeOut=GenericScenario.getBits(8);
				tmpTeam.Credits=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
				if((Flags&1)==1&&Scen.MaxLevel>0){
					tmpTeam.CreditsAtLevel=new int[Scen.MaxLevel];
					for(int level=0;level<Scen.MaxLevel;level++)
						tmpTeam.CreditsAtLevel[level]=GenericScenario.getBits(16);
				}
				if((Flags&2)==2){
					tmpTeam.MemoryLengthAtLevel=new int[Scen.MaxLevel];
					for(int level=0;level<Scen.MaxLevel;level++)
						tmpTeam.MemoryLengthAtLevel[level]=GenericScenario.getBits(16);
				}
				int L=GenericScenario.getBits(16);
				if(L>0){
					tmpTeam.TerrainsCanDestroy=new int[L];
					for(int C=0;C<tmpTeam.TerrainsCanDestroy.length;C++)
						tmpTeam.TerrainsCanDestroy[C]=GenericScenario.getBits(16);
				}
				L=GenericScenario.getBits(16);
				if(L>0){
					tmpTeam.TargetTerrainLocation=new Point[L];
					tmpTeam.TargetTerrainClosestNode=new int[L];
					tmpTeam.TargetTerrainGenericValue=new int[L];
					for(int TTT=0;TTT<tmpTeam.TargetTerrainClosestNode.length;TTT++){
						tmpTeam.TargetTerrainLocation[TTT]=new Point(GenericScenario.getBits(12),GenericScenario.getBits(12));
						tmpTeam.TargetTerrainClosestNode[TTT]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
						tmpTeam.TargetTerrainGenericValue[TTT]=GenericScenario.getBits(16);
					}
				}
				// View positions come raw from the main stream, in the order they were written for
				// each team.
				tmpTeam.MapView.setLocation(disInputMain.readShort(),disInputMain.readShort());
				tmpTeam.MapTL.setLocation(disInputMain.readShort(),disInputMain.readShort());
				tmpTeam.MemoryLength=disInputMain.readShort();
				tmpTeam.VictoryPoints=disInputMain.readShort();
				Scen.Teams[T]=tmpTeam;
			}
			// Generic items are taken from the scenario unchanged.
			for(int G=0;G<Scen.genericItems.length;G++){
				GenericItem tmpGenericItem=new GenericItem();
				tmpGenericItem.picture=Scen.Terrains.length+G;
				tmpGenericItem.name=GenericScenario.readLine();
				tmpGenericItem.flags=GenericScenario.getBits(8);
				tmpGenericItem.weight=GenericScenario.getBits(12);
				tmpGenericItem.size=GenericScenario.getBits(12);
				tmpGenericItem.strength=GenericScenario.getBits(12);
				tmpGenericItem.APtoGetPast=GenericScenario.getBits(8);
				tmpGenericItem.APHandToHandDivisor=GenericScenario.getBits(8);
				tmpGenericItem.BaseAccuracyHandToHand=GenericScenario.getBits(12);
				tmpGenericItem.BaseDamageHandToHand=GenericScenario.getBits(12);
				tmpGenericItem.ExtraDamageHandToHand=GenericScenario.getBits(8);
				tmpGenericItem.ExtraAccuracyHandToHand=GenericScenario.getBits(8);
				tmpGenericItem.APSnapDivisor=GenericScenario.getBits(8);
				tmpGenericItem.APAimDivisor=GenericScenario.getBits(8);
				tmpGenericItem.APAutoShotDivisor=GenericScenario.getBits(8);
				tmpGenericItem.accuracySnap=GenericScenario.getBits(12);
				tmpGenericItem.accuracyAim=GenericScenario.getBits(12);
				tmpGenericItem.accuracyAutoShot=GenericScenario.getBits(12);
				tmpGenericItem.damageShoot=GenericScenario.getBits(12);
				tmpGenericItem.ammo=GenericScenario.getBits(16);
				tmpGenericItem.range=GenericScenario.getBits(16);
				tmpGenericItem.rangedDifficulty=GenericScenario.getBits(12);
				tmpGenericItem.Cost=new int[Scen.Teams.length];
				for(int C=0;C<Scen.Teams.length;C++)
					tmpGenericItem.Cost[C]=GenericScenario.getBits(12);
				tmpGenericItem.ThreatValue=new int[Scen.Teams.length];
				for(int C=0;C<Scen.Teams.length;C++)
					tmpGenericItem.ThreatValue[C]=GenericScenario.getBits(12);
				tmpGenericItem.HitEffects=GenericScenario.getCauseAndEffect();
				int L=GenericScenario.getBits(16);
				if(L>0){
					tmpGenericItem.AnimationDetails=new int[L*2];
					for(int A=0;A<tmpGenericItem.AnimationDetails.length;A++)
						tmpGenericItem.AnimationDetails[A]=GenericScenario.getBits(16);
				}
				L=GenericScenario.getBits(16);
				if(L>0){
					tmpGenericItem.TargettingAnimationDetails=new int[L*2];
					for(int A=0;A<tmpGenericItem.TargettingAnimationDetails.length;A++)
						tmpGenericItem.TargettingAnimationDetails[A]=GenericScenario.getBits(16);
				}
				Scen.genericItems[G]=tmpGenericItem;
			}
			// Item table: marker 1 reads a full item now. Markers 0 and 2 leave the slot null, and
			// marker-2 slots are filled later from the stored item records.
			Scen.Items=new Item[disInputMain.readShort()];
			for(int I=0;I<Scen.Items.length;I++){
				if(disInputMain.readByte()==1){
					Item tmpItem=new Item(Scen,disInputMain.readInt());
					tmpItem.MapPos.setLocation(disInputMain.readShort(),disInputMain.readShort());
					tmpItem.terrainUnder=disInputMain.readInt();
					tmpItem.ammo=disInputMain.readInt();
					tmpItem.owner=disInputMain.readInt();
					Scen.Items[I]=tmpItem;
				}
			}
			//index in Scen.Items of the item each unit holds
			int[] HeldItems=new int[Scen.Units.length];
			for(int U=0;U<HeldItems.length;U++)
				HeldItems[U]=-1;
			// The base unit picture: unit pictures follow the terrains and items, so a unit in
			// slot U gets picture I3+U.
			int I3=(Scen.Terrains.length+Scen.genericItems.length);
			for(int U=0;U<Scen.Units.length;U++){
				// Units written in full (marker 1) are read here; marker-2 units are rebuilt
				// below, together with the rest of the stored units.
				if(disInputMain.readByte()==1){
					Unit tmpUnit=new Unit(Scen);
					tmpUnit.number=U;
					tmpUnit.picture=U+I3;
					tmpUnit.name=disInputMain.readUTF();
					tmpUnit.unitType=disInputMain.readByte();
					tmpUnit.headding=disInputMain.readByte();
					tmpUnit.MorraleValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.MorraleValues[i]=disInputMain.readShort();
					tmpUnit.VictoryPointValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.VictoryPointValues[i]=disInputMain.readShort();
					tmpUnit.ItemWhenDead=disInputMain.readInt();
					tmpUnit.terrainBand=disInputMain.readShort();
					tmpUnit.team=disInputMain.readByte();
					tmpUnit.strength=disInputMain.readShort();
					tmpUnit.agility=disInputMain.readShort();
					tmpUnit.weaponSkill=disInputMain.readShort();
					tmpUnit.closeCombatDamage=disInputMain.readShort();
					tmpUnit.toughness=disInputMain.readShort();
					tmpUnit.size=disInputMain.readShort();
					tmpUnit.maxSizeCarried=disInputMain.readShort();
					tmpUnit.fatigue=disInputMain.readShort();
					tmpUnit.currentActionPoints=disInputMain.readShort();
					tmpUnit.maxActionPoints=disInputMain.readShort();
					tmpUnit.currentConstitution=disInputMain.readShort();
					tmpUnit.maxConstitution=disInputMain.readShort();
					tmpUnit.currentStamina=disInputMain.readShort();
					tmpUnit.maxStamina=disInputMain.readShort();
					tmpUnit.currentMorrale=disInputMain.readShort();
					tmpUnit.maxMorrale=disInputMain.readShort();
					tmpUnit.burdonAdjustedActionPoints=0;
					tmpUnit.VisibleEnemies=0;
					// Only version 1 saves hold these two values; version 0 saves leave them at 0.
					if(s>0){
						tmpUnit.burdonAdjustedActionPoints=disInputMain.readShort();
						tmpUnit.VisibleEnemies=disInputMain.readShort();
					}
					for(int A=0;A<4;A++)
						tmpUnit.armour[A]=disInputMain.readShort();
					tmpUnit.armourWeight=disInputMain.readShort();
					tmpUnit.burdon=disInputMain.readShort();
					tmpUnit.weightCarried=disInputMain.readShort();
					tmpUnit.sizeCarried=disInputMain.readShort();
					tmpUnit.startRound=disInputMain.readInt();
					tmpUnit.startLevels=disInputMain.readShort();
					tmpUnit.startY=disInputMain.readShort();
					tmpUnit.startX=disInputMain.readShort();
					tmpUnit.startDY=disInputMain.readShort();
					tmpUnit.startDX=disInputMain.readShort();
					tmpUnit.flags=disInputMain.readInt();
					tmpUnit.flags2=disInputMain.readInt();
					tmpUnit.TargetPatrolWayPointNumber=disInputMain.readInt();
					int I=disInputMain.readInt();
					if(I>0){
						tmpUnit.PatrolRouteWayPoints=readIntArray(disInputMain,I,false);
					}
					if(disInputMain.readByte()==1){
						tmpUnit.RegionThreatValues=readIntArray(disInputMain,Scen.NumberOfRegions,true);
					}
					tmpUnit.MinRangeAimedAttempted=disInputMain.readInt();
					tmpUnit.MinRangeSnapAttempted=disInputMain.readInt();
					I=disInputMain.readInt();
					if(I>0){
						tmpUnit.TerrainsWantToDestroy=readIntArray(disInputMain,I,false);
					}
					I=disInputMain.readInt();
					if(I>0){
						tmpUnit.DeathEffects=readIntArray(disInputMain,I,false);
					}
					tmpUnit.RoundsUntilForgotten=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.RoundsUntilForgotten[i]=disInputMain.readShort();
					tmpUnit.UnderneathUnit=disInputMain.readInt();
					tmpUnit.MapPos=new Point(disInputMain.readShort(),disInputMain.readShort());
					// Held items are kept as indexes and resolved once every item exists, because
					// a held item may be a stored item that is filled in later.
					HeldItems[U]=disInputMain.readInt();
					Scen.Units[U]=tmpUnit;
				}
			}

			int I=Scen.NumberOfUnitTypes;
			int BitsInUnitType=0;
			while(I>0){I>>=1;BitsInUnitType++;}
			// For each stored unit the save holds its current slot, or -1 if it was removed; a
			// removed unit's stored bits are skipped with the same counts the save used.
			for(int U=0;U<NumberOfUnits;U++){
				int UnitNumber=disInputMain.readInt();
				if(UnitNumber!=-1){
					Unit tmpUnit=new Unit(Scen);
					// Marks the unit as coming from the scenario, so a later save compares it
					// again instead of writing it in full.
					tmpUnit.iOrigionalScenarioPosition=U;
					tmpUnit.number=UnitNumber;
					tmpUnit.picture=UnitNumber+I3;
					tmpUnit.name=GenericScenario.InputCompareString(disInputCompareMain,GenericScenario.readLine());
					tmpUnit.unitType=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(BitsInUnitType));
					tmpUnit.headding=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(3));
					tmpUnit.MorraleValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.MorraleValues[i]=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getSignedBits(12));
					tmpUnit.VictoryPointValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.VictoryPointValues[i]=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.ItemWhenDead=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					tmpUnit.terrainBand=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.team=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(8));
					tmpUnit.strength=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.agility=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.weaponSkill=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.closeCombatDamage=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.toughness=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.size=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.maxSizeCarried=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.fatigue=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.currentActionPoints=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.maxActionPoints=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.currentConstitution=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.maxConstitution=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.currentStamina=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.maxStamina=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.currentMorrale=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.maxMorrale=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.burdonAdjustedActionPoints=0;
					tmpUnit.VisibleEnemies=0;
					if(s>0){
						tmpUnit.burdonAdjustedActionPoints=disInputMain.readShort();
						tmpUnit.VisibleEnemies=disInputMain.readShort();
					}
					for(int A=0;A<4;A++)
						tmpUnit.armour[A]=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.armourWeight=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					// Raw main-stream values placed between the compared fields, in the save's
					// order.
					tmpUnit.burdon=disInputMain.readShort();
					tmpUnit.weightCarried=disInputMain.readShort();
					tmpUnit.sizeCarried=disInputMain.readShort();
					tmpUnit.startRound=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					tmpUnit.startLevels=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(Scen.MaxLevel+1));
					tmpUnit.startY=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.startX=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.startDY=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.startDX=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					tmpUnit.flags=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(20));
					tmpUnit.flags2=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(20));
					tmpUnit.TargetPatrolWayPointNumber=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					if((I=GenericScenario.getBits(16))>0){
						tmpUnit.PatrolRouteWayPoints=new int[I];
						for(int PW=0;PW<tmpUnit.PatrolRouteWayPoints.length;PW++)
							tmpUnit.PatrolRouteWayPoints[PW]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					}
					if(Scen.NumberOfRegions>0){
						if(NumOfRegions==Scen.NumberOfRegions){
							tmpUnit.RegionThreatValues=new int[Scen.NumberOfRegions];
							for(int TV=0;TV<Scen.NumberOfRegions;TV++)
								tmpUnit.RegionThreatValues[TV]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(12));
						}else{
							// The region count changed, so the threat values come raw from the
							// main stream, where the save code wrote them. The file's values
							// are then skipped.
							tmpUnit.RegionThreatValues=readIntArray(disInputMain,Scen.NumberOfRegions,false);
							if(NumOfRegions>0){
								for(int TV=0;TV<NumOfRegions;TV++)
									GenericScenario.getBits(12);
							}
						}
					}
					tmpUnit.RoundsUntilForgotten=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.RoundsUntilForgotten[i]=GenericScenario.InputCompareShort(disInputCompareMain,0);
					tmpUnit.MinRangeAimedAttempted=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					tmpUnit.MinRangeSnapAttempted=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					// Terrains to destroy are taken from the scenario without comparison, since
					// the save skipped them.
					if((I=GenericScenario.getBits(16))>0){
						tmpUnit.TerrainsWantToDestroy=new int[I];
						for(int T=0;T<tmpUnit.TerrainsWantToDestroy.length;T++)
							tmpUnit.TerrainsWantToDestroy[T]=GenericScenario.getBits(16);
					}
					tmpUnit.UnderneathUnit=disInputMain.readInt();
					tmpUnit.MapPos=new Point(disInputMain.readShort(),disInputMain.readShort());
					tmpUnit.DeathEffects=GenericScenario.getCauseAndEffect();
					// The scenario's carried-item list is skipped; those items were restored
					// through the item table.
					if((I=GenericScenario.getBits(16))>0){//item list
						GenericScenario.skipBits(33*I);
					}
					// Held item index for the slot the unit now occupies.
					HeldItems[UnitNumber]=disInputMain.readInt();
					Scen.Units[UnitNumber]=tmpUnit;
				}else{//removed, not in scenario as saved
					GenericScenario.readLine();
					GenericScenario.getBits(BitsInUnitType);
					GenericScenario.skipBits(412+Scen.MaxLevel+(24*Scen.Teams.length));//unit stats and flags
					if((I=GenericScenario.getBits(16))>0){//patrol wps
						GenericScenario.skipBits(16*I);
					}
					GenericScenario.skipBits(32+(12*NumOfRegions));//min ranges and region threat values
					if((I=GenericScenario.getBits(16))>0){//terrains to destroy
						GenericScenario.skipBits(16*I);
					}
					GenericScenario.getCauseAndEffect();
					if((I=GenericScenario.getBits(16))>0){//item list
						GenericScenario.skipBits(I*33);
					}
				}
			}

			int NumberOfItems=GenericScenario.getBits(16);
			for(int I4=0;I4<NumberOfItems;I4++){
				// Each stored map item: -1 means it was gone when the game was saved, otherwise
				// this is the slot it occupied.
				int ItemNumber=disInputMain.readInt();
				if(ItemNumber==-1){
					GenericScenario.skipBits(72);//item data
				}else{
					Item tmpItem=new Item(Scen,GenericScenario.getBits(16));
					tmpItem.MapPos.setLocation(GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12)),
							GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12)));
					tmpItem.terrainUnder=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					tmpItem.ammo=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
					// The owner was written raw, not compared.
					tmpItem.owner=disInputMain.readInt();
					Scen.Items[ItemNumber]=tmpItem;
				}
			}

			// Links each unit to its held item now that all slots are filled; an index pointing at
			// an empty slot leaves itemHeld null.
			for(int I5=0;I5<HeldItems.length;I5++){
				if(HeldItems[I5]!=-1)
					Scen.Units[I5].itemHeld=Scen.Items[HeldItems[I5]];
			}

			// Everything from the armour data through the unit type names comes straight from the
			// scenario.
			Scen.ArmourData=new int[5][6+Scen.Teams.length];
			for(int W=0;W<5;W++)
				for(int T=0;T<6+Scen.Teams.length;T++)
					Scen.ArmourData[W][T]=GenericScenario.getBits(12);
			for(int T=0;T<Scen.Terrains.length;T++){
				Terrain tmpTerrain=new Terrain();
				tmpTerrain.name=GenericScenario.readLine();
				tmpTerrain.picture=T;
				tmpTerrain.strength=GenericScenario.getBits(12);
				tmpTerrain.becomesWhenDammaged=GenericScenario.getBits(16);
				tmpTerrain.forceAbsorbed=GenericScenario.getBits(12);
				tmpTerrain.protection=GenericScenario.getBits(12);
				tmpTerrain.flags=GenericScenario.getBits(12);
				tmpTerrain.maxHideSize=GenericScenario.getBits(12);
				tmpTerrain.explodeForce=GenericScenario.getBits(12);
				tmpTerrain.open=GenericScenario.getBits(16);
				tmpTerrain.lock=GenericScenario.getBits(16);
				if((I=GenericScenario.getBits(16))>0){
					tmpTerrain.keys=new int[I];
					for(int K=0;K<tmpTerrain.keys.length;K++)
						tmpTerrain.keys[K]=GenericScenario.getBits(16);
				}
				tmpTerrain.VictoryPointValues=new int[Scen.Teams.length];
				for(int C=0;C<Scen.Teams.length;C++)
					tmpTerrain.VictoryPointValues[C]=GenericScenario.getBits(12);
				tmpTerrain.MorraleValues=new int[Scen.Teams.length];
				for(int C=0;C<Scen.Teams.length;C++)
					tmpTerrain.MorraleValues[C]=GenericScenario.getSignedBits(12);
				tmpTerrain.MovementCost=new int[Scen.NumberOfTerrainBands];
				for(int M=0;M<Scen.NumberOfTerrainBands;M++)
					tmpTerrain.MovementCost[M]=GenericScenario.getBits(12);
				if((I=GenericScenario.getBits(16))>0){
					tmpTerrain.AnimationDetails=new int[I*2];
					for(int A=0;A<tmpTerrain.AnimationDetails.length;A++)
						tmpTerrain.AnimationDetails[A]=GenericScenario.getBits(16);
				}
				if((I=GenericScenario.getBits(16))>0){
					tmpTerrain.TargettingAnimationDetails=new int[I*2];
					for(int A=0;A<tmpTerrain.TargettingAnimationDetails.length;A++)
						tmpTerrain.TargettingAnimationDetails[A]=GenericScenario.getBits(16);
				}
				Scen.Terrains[T]=tmpTerrain;
			}
			Scen.UnitTypePictures=new int[Scen.NumberOfUnitTypes][Scen.genericItems.length+1];
			for(int I2=0;I2<Scen.NumberOfUnitTypes;I2++){
				for(int I6=0;I6<=Scen.genericItems.length;I6++){
					Scen.UnitTypePictures[I2][I6]=GenericScenario.getBits(16);
				}
			}
			// Unlike GetScenario, this does not recompute BaseSpecialPic; its value came from the
			// save.
			int UnitPics[]=new int[100];
			Scen.UnitDeathPictures=new int[Scen.NumberOfUnitTypes][];
			for(int U=0;U<Scen.NumberOfUnitTypes;U++){
				int P=0;
				for(int P2=0;P2<100;P2++){
					int PicNumber=GenericScenario.getBits(16);
					if(PicNumber==0)break;
					UnitPics[P++]=PicNumber;
				}
				Scen.UnitDeathPictures[U]=new int[P];
				System.arraycopy(UnitPics,0,Scen.UnitDeathPictures[U],0,P);
			}
			for(int UnitType=0;UnitType<Scen.NumberOfUnitTypes;UnitType++)
				GenericScenario.readLine();
			// Region data follows the shape the save chose from the same two counts.
			if(NumOfRegions!=0){
				if(Scen.NumberOfRegions==NumOfRegions){
					I=GenericScenario.getBits(16)*5;
					int RegionDefinitionLength=disInputMain.readInt();
					// Equal lengths mean the definitions were compared; otherwise the stored ones
					// are skipped and the saved ones are read raw.
					if(I==RegionDefinitionLength){
						Scen.RegionDefinition=new int[I];
						for(int i=0;i<I;i++)
							Scen.RegionDefinition[i]=GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12));
					}else{
						GenericScenario.skipBits(I*12);
						Scen.RegionDefinition=readIntArray(disInputMain,RegionDefinitionLength,true);
					}
					Scen.InterRegionDistance=new int[1+Scen.NumberOfRegions][1+Scen.NumberOfRegions];
					for(int i=0;i<=Scen.NumberOfRegions;i++)
						for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
							Scen.InterRegionDistance[i][ii]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
				}else{
					GenericScenario.skipBits(60*GenericScenario.getBits(16));//regions areas
					GenericScenario.skipBits(16*(1+NumOfRegions)*(1+NumOfRegions));//inter region distance
					Scen.RegionDefinition=readIntArray(disInputMain,disInputMain.readInt(),true);
					// Before the (N+1) by (N+1) distance table is allocated, the count is checked
					// against the scenario bits still unread, at 16 bits per cell: 99 regions need
					// 10000 cells and so at least 160000 remaining bits. A larger count is treated
					// as a corrupt save.
					if((1L+Scen.NumberOfRegions)*(1L+Scen.NumberOfRegions)>GenericScenario.remainingBits()/16)
						throw new IOException();
					Scen.InterRegionDistance=new int[1+Scen.NumberOfRegions][1+Scen.NumberOfRegions];
					for(int i=0;i<=Scen.NumberOfRegions;i++)
						for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
							Scen.InterRegionDistance[i][ii]=disInputMain.readInt();
				}
			}else if(Scen.NumberOfRegions>0){
				Scen.RegionDefinition=readIntArray(disInputMain,disInputMain.readInt(),true);
				if((1L+Scen.NumberOfRegions)*(1L+Scen.NumberOfRegions)>GenericScenario.remainingBits()/16)
					throw new IOException();
				Scen.InterRegionDistance=new int[1+Scen.NumberOfRegions][1+Scen.NumberOfRegions];
				for(int i=0;i<=Scen.NumberOfRegions;i++)
					for(int ii=0;ii<=Scen.NumberOfRegions;ii++)
						Scen.InterRegionDistance[i][ii]=disInputMain.readInt();
			}
			// Node coordinates are read here whenever the save wrote them raw, which it did when
			// the scenario had no regions or when the node counts differ. The diff and main
			// streams are separate from the scenario bits, so reading them before the scenario
			// skips leaves each stream's order intact.
			int NodeCount=disInputMain.readInt();
			int[] NodeCoordinates=null;
			if(NumOfRegions==0||NumOfNodes!=NodeCount){
				// A count above Integer.MAX_VALUE/2 would overflow NodeCount*2.
				if(NodeCount<0||NodeCount>Integer.MAX_VALUE/2)
					throw new IOException();
				NodeCoordinates=readIntArray(disInputMain,NodeCount*2,true);
			}
			Scen.Nodes=new Point[NodeCount];
			if(NumOfRegions!=0){
				if(NumOfNodes==Scen.Nodes.length){
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++)
						Scen.Nodes[N]=new Point(GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12)),
								GenericScenario.InputCompareShort(disInputCompareMain,GenericScenario.getBits(12)));
					Scen.NodeConnections=new int[NumOfNodes][];
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++){
						int k=GenericScenario.getBits(16);
						int ConnectionCount=GenericScenario.InputCompareInt(disInputCompareMain,k);
						// Flag byte 1 means the list was compared, which requires the compared
						// count to equal the stored one.
						if(disInputMain.readByte()==1){
							if(ConnectionCount!=k)
								throw new IOException();
							Scen.NodeConnections[N]=new int[k];
							for(int nc=0;nc<k;nc++)
								Scen.NodeConnections[N][nc]=GenericScenario.InputCompareInt(disInputCompareMain,GenericScenario.getBits(16));
						}else{
							Scen.NodeConnections[N]=readIntArray(disInputMain,ConnectionCount,false);
							GenericScenario.skipBits(16*k);
						}
					}
				}else{
					// Stored nodes are skipped at 24 bits each and their lists by their stored
					// counts; the saved nodes and lists come raw.
					GenericScenario.skipBits(24*NumOfNodes);//nodes
					if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++)
						Scen.Nodes[N]=new Point(NodeCoordinates[2*N],NodeCoordinates[2*N+1]);
					if(NumOfNodes>0)for(int N=0;N<NumOfNodes;N++)//nodeconnections
						GenericScenario.skipBits(16*GenericScenario.getBits(16));
					Scen.NodeConnections=new int[Scen.Nodes.length][];
					if(Scen.Nodes.length>0)for(int N=0;N<Scen.Nodes.length;N++){
						Scen.NodeConnections[N]=readIntArray(disInputMain,disInputMain.readInt(),false);
					}
				}
			}else if(Scen.Nodes.length>0){
				for(int N=0;N<Scen.Nodes.length;N++)
					Scen.Nodes[N]=new Point(NodeCoordinates[2*N],NodeCoordinates[2*N+1]);
				Scen.NodeConnections=new int[Scen.Nodes.length][];
				for(int N=0;N<Scen.Nodes.length;N++){
					Scen.NodeConnections[N]=readIntArray(disInputMain,disInputMain.readInt(),false);
				}
			}
			int CommandByte;
			// The command section is read in full from the scenario, as in GetScenario; only the
			// cae arrays can be replaced by saved values below.
			while((CommandByte=GenericScenario.getBits(8))!=0){
				switch(CommandByte){
					case 1:
						Scen.PreMoveCauseAndEffects=GenericScenario.getCauseAndEffect();
						break;
					case 2:
						Scen.EndOfTurnCauseAndEffects=GenericScenario.getCauseAndEffect();
						break;
					case 3:
						Scen.PathNodeLimit=GenericScenario.getBits(12);
						break;
					case 4:
						ExtraPlayerOptionsParts.add(GenericScenario.readLine());
						ExtraPlayerOptionsParts.add(GenericScenario.getCauseAndEffect());
						ExtraPlayerOptionsParts.add(GenericScenario.getCauseAndEffect());
						break;
					case 5:
						Scen.SetupEffects=GenericScenario.getCauseAndEffect();
						break;
					case 6:
						Scen.PickUpEffects=GenericScenario.getCauseAndEffect();
						break;
					case 7:
						Scen.DropEffects=GenericScenario.getCauseAndEffect();
						break;
					case 8:
						Scen.Briefing=new String[Scen.Teams.length*2+2];
						for(int B=0;B<Scen.Briefing.length;B++)
							Scen.Briefing[B]=GenericScenario.readLine();
						break;
					case 9:
						Scen.ChangeEffects=GenericScenario.getCauseAndEffect();
						break;
					case 10:
						Scen.EndOfGameEffects=GenericScenario.getCauseAndEffect();
						break;
					case 11:
						Scen.SelectUnitEffects=GenericScenario.getCauseAndEffect();
						break;
					case 12:
						Scen.ItemDestroyedEffects=GenericScenario.getCauseAndEffect();
						break;
					case 13:
						Scen.TerrainDestroyedEffects=GenericScenario.getCauseAndEffect();
						break;
					case 14:
						Scen.ScenarioSystemFlags=GenericScenario.getBits(12);
						break;
					case 15:
						caeArraysParts.add(new Integer(GenericScenario.getBits(12)));
						int[] caeArrayVals=new int[GenericScenario.getBits(16)+(GenericScenario.getBits(16)<<16)];
						int I2=0;
						while(I2<caeArrayVals.length)
							caeArrayVals[I2++]=GenericScenario.getSignedBits(32);
						caeArraysParts.add(caeArrayVals);
						break;
					case 16:
						caeRoutineParts.add(GenericScenario.readLine());
						caeRoutineParts.add(GenericScenario.getCauseAndEffect());
						break;
				}
			}
			if(!ExtraPlayerOptionsParts.isEmpty()){
				Scen.ExtraPlayerOptionsStrings=new String[ExtraPlayerOptionsParts.size()/3];
				Scen.ExtraPlayerOptionsCauses=new int[Scen.ExtraPlayerOptionsStrings.length][];
				Scen.ExtraPlayerOptionsEffects=new int[Scen.ExtraPlayerOptionsStrings.length][];
				int c=0;
				for(int epo=0;epo<Scen.ExtraPlayerOptionsStrings.length;epo++){
					Scen.ExtraPlayerOptionsStrings[epo]=(String)ExtraPlayerOptionsParts.elementAt(c++);
					Scen.ExtraPlayerOptionsCauses[epo]=(int[])ExtraPlayerOptionsParts.elementAt(c++);
					Scen.ExtraPlayerOptionsEffects[epo]=(int[])ExtraPlayerOptionsParts.elementAt(c++);
				}
			}
			if(!caeRoutineParts.isEmpty()){
				Scen.caeRoutineNames=new String[caeRoutineParts.size()/2];
				Scen.caeRoutines=new int[Scen.caeRoutineNames.length][];
				int c=0;
				for(int r=0;r<Scen.caeRoutineNames.length;r++){
					Scen.caeRoutineNames[r]=(String)caeRoutineParts.elementAt(c++);
					Scen.caeRoutines[r]=(int[])caeRoutineParts.elementAt(c++);
				}
			}
			// Array slots from the main stream: 0 for empty, 1 for comparison against the stored
			// array with that slot number, 2 for raw. If no stored array has that slot, the remove
			// call fails and the load reports a corrupt save.
			short maxCaeArrays=disInputMain.readShort();
			if(maxCaeArrays!=0){
				Scen.caeArrays=new int[maxCaeArrays][];
				for(int A=0;A<Scen.caeArrays.length;A++){
					byte type=disInputMain.readByte();
					if(type!=0){
						if(type==1){
							int K=0;
							for(;K<caeArraysParts.size();K+=2){
								if(A==((Integer)caeArraysParts.elementAt(K)).intValue())
									break;
							}
							// Removes the slot number and then the array that moved into its
							// position.
							caeArraysParts.remove(K);
							int[] arr=(int[])caeArraysParts.remove(K);
							Scen.caeArrays[A]=new int[arr.length];
							for(int I5=0;I5<Scen.caeArrays[A].length;I5++){
								Scen.caeArrays[A][I5]=GenericScenario.InputCompareInt(disInputCompareMain,arr[I5]);
							}
						}else{
							Scen.caeArrays[A]=readIntArray(disInputMain,disInputMain.readInt(),false);
						}
					}
				}
			}
			// Counters were compared against 0, so unchanged counters come back as 0.
			for(int c=0;c<64;c++)
				Scen.Counters[c]=GenericScenario.InputCompareShort(disInputCompareMain,0);
			// The low 32 bits come first; masking with 0xFFFFFFFFL keeps a set top bit from
			// spreading into the upper half.
			Scen.ScenarioFlags=disInputMain.readInt()&0xFFFFFFFFL;
			Scen.ScenarioFlags+=((disInputMain.readInt()&0xFFFFFFFFL)<<32);
			Scen.Sprites=null;
			// The images follow the command section in the scenario stream, so they are read last.
			Image tmpImage=GenericScenario.getImage(MainComp);
			Scen.Sprites=MainComp.createImage(tmpImage.getWidth(MainComp),tmpImage.getHeight(MainComp));
			Scen.Sprites.getGraphics().drawImage(tmpImage,0,0,null);
			tmpImage=GenericScenario.getImage(MainComp);
			Scen.Scanner=MainComp.createImage(tmpImage.getWidth(MainComp),tmpImage.getHeight(MainComp));
			Scen.Scanner.getGraphics().drawImage(tmpImage,0,0,null);
			disInputCompareMain.close();
			baisInputCompareMain.close();
			disInputMain.close();
			baisInputMain.close();
		}catch(LSException E){
			throw E;
		}catch(IOException E){
			System.gc();
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}catch(RuntimeException E){
			System.gc();
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}

		// The picture bases use the save's unit count, which can differ from the scenario's.
		Scen.BaseItemPic=Scen.Terrains.length;
		Scen.BaseUnitPic=Scen.genericItems.length+Scen.BaseItemPic;
		Scen.BaseTargetPic=Scen.Units.length+Scen.BaseUnitPic;
		Scen.CursorPic=Scen.BaseTargetPic*2;
		Scen.BaseDeployPic=Scen.CursorPic+1;
		Scen.BaseFlashPic=Scen.BaseDeployPic+Scen.Teams.length;
		// With a different unit count the picture layout shifts. Since CursorPic is twice
		// BaseTargetPic, each extra unit moves every picture from the cursor on by two, so 3 more
		// units add 6 to every unit type and death picture number.
		if(NumberOfUnits!=Scen.Units.length){//SpriteSheet has changed as different units were loaded in the saved game than are in the original file!
			int add=(Scen.Units.length-NumberOfUnits);
			Image tmpImage=Scen.Sprites;
			// The sheet stays 512 pixels wide and grows by add*4 pixels; the old sheet is first
			// drawn unchanged at the top.
			Scen.Sprites=MainComp.createImage(512,tmpImage.getHeight(MainComp)+(add<<2));
			Scen.Sprites.getGraphics().drawImage(tmpImage,0,0,null);
			// pic is the y position of picture number terrains+items+stored units, at 16 pictures
			// per 512-pixel row and 32 pixels per row, so picture 80 sits at y = 160. A Graphics
			// clipped to the band starting there redraws the old sheet shifted right by add<<1
			// pixels.
			int pic=((Scen.genericItems.length+Scen.Terrains.length+NumberOfUnits)/16)<<5;
			pic+=add<<1;
			Scen.Sprites.getGraphics().create(0,pic,512,pic).drawImage(tmpImage,add<<1,0,null);
			// The second band starts at the row of twice that picture count, which is the cursor
			// position, plus add<<2, and takes the old sheet shifted right by add<<2 pixels down
			// to the bottom of the new sheet.
			pic=((Scen.genericItems.length+Scen.Terrains.length+NumberOfUnits)<<1)/16;
			pic<<=5;
			pic+=add<<2;
			Scen.Sprites.getGraphics().create(0,pic,512,Scen.Sprites.getHeight(MainComp)-pic).drawImage(tmpImage,add<<2,0,null);
			for(int U=0;U<Scen.UnitTypePictures.length;U++)
				for(int P=0;P<Scen.UnitTypePictures[U].length;P++)
					Scen.UnitTypePictures[U][P]+=(add*2);
			for(int U=0;U<Scen.UnitDeathPictures.length;U++)
				for(int P=0;P<Scen.UnitDeathPictures[U].length;P++)
					Scen.UnitDeathPictures[U][P]+=(add*2);
		}
		// Recomputes each unit's current picture from the final picture tables.
		for(int U=0;U<Scen.Units.length;U++)
			if(Scen.Units[U]!=null)
				Scen.Units[U].CalculateUnitPicture();
		System.gc();
		return Scen;
	}

	/**
	 * Loads the single-stream save format: one deflated stream with no diff part. The scenario is
	 * first loaded in full by class name through Scenario.LoadScenario, and then the saved map,
	 * teams, items, units, counters and flags replace its state. Most fields here are unsigned
	 * 16-bit values, with 65535 marking an absent reference.
	 */
	private static Scenario InputScenario(Component MainComp,String scenarioFullString)throws LSException{
		ByteArrayInputStream baisInputMain=null;
		try{
			ByteArrayOutputStream baosInputMain=new ByteArrayOutputStream();
			int bitCue=0;
			int Bits=0;
			for(int s=0;s<scenarioFullString.length();s++){
				int sss;
				if((sss=INARRAY.indexOf(scenarioFullString.charAt(s)))!=-1){
					bitCue+=sss<<Bits;
					Bits+=6;
					if(Bits>=8){
						baosInputMain.write(bitCue&255);
						bitCue>>=8;
						Bits-=8;
					}
				}
			}
			baisInputMain=new ByteArrayInputStream(baosInputMain.toByteArray());
		}catch(StringIndexOutOfBoundsException SIOOBE){
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		InflaterInputStream iisInputMainUnzip=new InflaterInputStream(baisInputMain);
		DataInputStream disInputMain=new DataInputStream(iisInputMainUnzip);

		Scenario Scen=null;
		try{
			// The format version short is read and not checked.
			disInputMain.readUnsignedShort();//version
			
			Scen=Scenario.LoadScenario(MainComp,disInputMain.readUTF());
			Scen.SetupEffects=null;
			Scen.CurrentTurn=disInputMain.readUnsignedShort();
			Scen.DifficultyLevel=disInputMain.readUnsignedByte();
			Scen.Units=new Unit[disInputMain.readUnsignedShort()];
			int savedBaseSpecialPic=disInputMain.readUnsignedShort();
			if(savedBaseSpecialPic!=Scen.BaseSpecialPic){//SpriteSheet has changed as different units were loaded in the saved game than are in the original file!
				// Each unit adds two to BaseSpecialPic, so half the difference is the change in
				// unit count. Saved 130 against 124 gives add = 3: the cursor, deploy, flash,
				// special, unit type and death pictures move by 6, and the target base by 3.
				int add=(savedBaseSpecialPic-Scen.BaseSpecialPic)>>1;
				Image tmpImage=Scen.Sprites;
				Scen.Sprites=MainComp.createImage(512,tmpImage.getHeight(MainComp)+(add<<2));
				Scen.Sprites.getGraphics().drawImage(tmpImage,0,0,null);
				int pic=(Scen.BaseTargetPic/16)<<5;//row
				pic+=add;
				Scen.Sprites.getGraphics().create(0,pic,512,pic).drawImage(tmpImage,add<<1,0,null);
				Scen.Sprites.getGraphics().create(0,pic*2,512,Scen.Sprites.getHeight(MainComp)-(pic*2)).drawImage(tmpImage,add<<2,0,null);
				Scen.CursorPic+=(add*2);
				Scen.BaseDeployPic+=(add*2);
				Scen.BaseTargetPic+=add;
				Scen.BaseFlashPic+=(add*2);
				Scen.BaseSpecialPic+=(add*2);
				for(int U=0;U<Scen.UnitTypePictures.length;U++)
					for(int P=0;P<Scen.UnitTypePictures[U].length;P++)
						Scen.UnitTypePictures[U][P]+=(add*2);
				for(int U=0;U<Scen.UnitDeathPictures.length;U++)
					for(int P=0;P<Scen.UnitDeathPictures[U].length;P++)
						Scen.UnitDeathPictures[U][P]+=(add*2);
			}

			// The team count byte is read and ignored; the loaded scenario's Teams array decides
			// how many team records follow.
			disInputMain.readUnsignedByte();//get number of teams
			// One unsigned 16-bit value per map cell, stored through SetMapContents.
			for(int x=0;x<Scen.MapWidth*Scen.MapHeight;x++)
					Scen.SetMapContents(x,disInputMain.readUnsignedShort());

			for(int T=0;T<Scen.Teams.length;T++){
				Team tmpTeam=new Team();
				tmpTeam.flags=disInputMain.readUnsignedByte();
				tmpTeam.MemoryLength=disInputMain.readUnsignedShort();
				int I2=disInputMain.readUnsignedShort();
				tmpTeam.TargetTerrainLocation=null;
				tmpTeam.TargetTerrainClosestNode=null;
				tmpTeam.TargetTerrainGenericValue=null;
				if(I2>0){
					tmpTeam.TargetTerrainLocation=new Point[I2];
					tmpTeam.TargetTerrainClosestNode=new int[I2];
					tmpTeam.TargetTerrainGenericValue=new int[I2];
					for(int TTT=0;TTT<tmpTeam.TargetTerrainClosestNode.length;TTT++){
						tmpTeam.TargetTerrainLocation[TTT]=new Point(disInputMain.readUnsignedShort(),disInputMain.readUnsignedShort());
						// An x of 65535 marks a target with no location.
						if(tmpTeam.TargetTerrainLocation[TTT].x==65535)tmpTeam.TargetTerrainLocation[TTT]=null;
						tmpTeam.TargetTerrainClosestNode[TTT]=disInputMain.readShort();
						tmpTeam.TargetTerrainGenericValue[TTT]=disInputMain.readUnsignedShort();
					}
				}
				tmpTeam.MapView.setLocation(disInputMain.readUnsignedShort(),disInputMain.readUnsignedShort());
				tmpTeam.MapTL.setLocation(disInputMain.readUnsignedShort(),disInputMain.readUnsignedShort());
				Scen.Teams[T]=tmpTeam;
			}
			// Item slots: 0 means empty, and any other marker is followed by a full item.
			Scen.Items=new Item[disInputMain.readUnsignedShort()];
			for(int I=0;I<Scen.Items.length;I++)
				if(disInputMain.readUnsignedByte()==0){
					Scen.Items[I]=null;
				}else{
					Item tmpItem=new Item(Scen,disInputMain.readUnsignedShort());
					tmpItem.MapPos.setLocation(disInputMain.readShort(),disInputMain.readShort());
					tmpItem.terrainUnder=disInputMain.readUnsignedShort();
					tmpItem.ammo=disInputMain.readUnsignedShort();
					tmpItem.owner=disInputMain.readShort();
					Scen.Items[I]=tmpItem;
				}
			int I=0;
			int I2=0;
			for(int U=0;U<Scen.Units.length;U++)
				if(disInputMain.readUnsignedByte()==0){
					Scen.Units[U]=null;
				}else{
					Unit tmpUnit=new Unit(Scen);
					tmpUnit.name=disInputMain.readUTF();
					tmpUnit.picture=Scen.genericItems.length+Scen.Terrains.length+U;
					tmpUnit.number=U;
					tmpUnit.unitType=disInputMain.readUnsignedByte();
					tmpUnit.headding=disInputMain.readUnsignedByte();
					tmpUnit.MorraleValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.MorraleValues[i]=disInputMain.readShort();
					tmpUnit.VictoryPointValues=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.VictoryPointValues[i]=disInputMain.readUnsignedShort();
					tmpUnit.ItemWhenDead=disInputMain.readUnsignedShort();
					tmpUnit.terrainBand=disInputMain.readUnsignedShort();
					tmpUnit.team=disInputMain.readUnsignedByte();
					tmpUnit.strength=disInputMain.readUnsignedShort();
					tmpUnit.agility=disInputMain.readUnsignedShort();
					tmpUnit.weaponSkill=disInputMain.readUnsignedShort();
					tmpUnit.closeCombatDamage=disInputMain.readUnsignedShort();
					tmpUnit.toughness=disInputMain.readUnsignedShort();
					tmpUnit.size=disInputMain.readUnsignedShort();
					tmpUnit.maxSizeCarried=disInputMain.readUnsignedShort();
					tmpUnit.fatigue=disInputMain.readUnsignedShort();
					tmpUnit.currentActionPoints=disInputMain.readUnsignedShort();
					tmpUnit.maxActionPoints=disInputMain.readUnsignedShort();
					tmpUnit.currentConstitution=disInputMain.readUnsignedShort();
					tmpUnit.maxConstitution=disInputMain.readUnsignedShort();
					tmpUnit.currentStamina=disInputMain.readUnsignedShort();
					tmpUnit.maxStamina=disInputMain.readUnsignedShort();
					tmpUnit.currentMorrale=disInputMain.readUnsignedShort();
					tmpUnit.maxMorrale=disInputMain.readUnsignedShort();
					for(int A=0;A<4;A++)
						tmpUnit.armour[A]=disInputMain.readUnsignedShort();
					tmpUnit.armourWeight=disInputMain.readUnsignedShort();
					tmpUnit.burdon=disInputMain.readUnsignedShort();
					tmpUnit.weightCarried=disInputMain.readUnsignedShort();
					tmpUnit.sizeCarried=disInputMain.readUnsignedShort();
					tmpUnit.startRound=disInputMain.readUnsignedShort();
					tmpUnit.startLevels=disInputMain.readUnsignedShort();
					tmpUnit.startY=disInputMain.readUnsignedShort();
					tmpUnit.startX=disInputMain.readUnsignedShort();
					tmpUnit.startDY=disInputMain.readUnsignedShort();
					tmpUnit.startDX=disInputMain.readUnsignedShort();
					tmpUnit.flags=disInputMain.readInt();
					tmpUnit.flags2=disInputMain.readInt();
					tmpUnit.TargetPatrolWayPointNumber=disInputMain.readUnsignedShort();
					if((I=disInputMain.readUnsignedShort())>0){
						tmpUnit.PatrolRouteWayPoints=new int[I];
						for(int PW=0;PW<tmpUnit.PatrolRouteWayPoints.length;PW++)
							tmpUnit.PatrolRouteWayPoints[PW]=disInputMain.readUnsignedShort();
					}
					if(disInputMain.readUnsignedByte()==1){
						tmpUnit.RegionThreatValues=new int[Scen.NumberOfRegions];
						for(int TV=0;TV<Scen.NumberOfRegions;TV++)
							tmpUnit.RegionThreatValues[TV]=disInputMain.readUnsignedShort();
					}else{
						tmpUnit.RegionThreatValues=null;
					}
					tmpUnit.MinRangeAimedAttempted=disInputMain.readUnsignedShort();
					tmpUnit.MinRangeSnapAttempted=disInputMain.readUnsignedShort();
					if((I=disInputMain.readUnsignedShort())>0){
						tmpUnit.TerrainsWantToDestroy=new int[I];
						for(int T=0;T<tmpUnit.TerrainsWantToDestroy.length;T++)
							tmpUnit.TerrainsWantToDestroy[T]=disInputMain.readUnsignedShort();
					}
					if((I=disInputMain.readInt())>0){
						tmpUnit.DeathEffects=readIntArray(disInputMain,I,true);
					}
					tmpUnit.RoundsUntilForgotten=new int[Scen.Teams.length];
					for(int i=0;i<Scen.Teams.length;i++)
						tmpUnit.RoundsUntilForgotten[i]=disInputMain.readUnsignedShort();
					tmpUnit.UnderneathUnit=disInputMain.readUnsignedShort();
					tmpUnit.MapPos.setLocation(disInputMain.readShort(),disInputMain.readShort());
					I2=disInputMain.readUnsignedShort();
					// 65535 means no held item; any other value indexes Scen.Items, which is
					// complete by this point.
					tmpUnit.itemHeld=I2==65535?null:Scen.Items[I2];
					tmpUnit.CalculateUnitPicture();
					Scen.Units[U]=tmpUnit;
				}
			for(int i=0;i<64;i++)
				Scen.Counters[i]=disInputMain.readShort();
			Scen.ScenarioFlags=disInputMain.readInt()&0xFFFFFFFFL;
			Scen.ScenarioFlags+=((disInputMain.readInt()&0xFFFFFFFFL)<<32);

			baisInputMain.close();
		}catch(LSException LSE){
			throw LSE;
		}catch(IOException IOE){
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}catch(RuntimeException RE){
			throw new LSException("/P0B06SAVED GAME IS CORRUPT/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		System.gc();
		return Scen;
	}

	/**
	 * Finds the scenario class by name, first through Class.forName and then through
	 * LaserSquadScenarioClassLoader, and returns a new instance of it. The class's direct
	 * superclass must be named LaserSquadScenarioFile. newInstance needs a no-argument
	 * constructor, which this class does not have, so each scenario subclass must declare one that
	 * calls this class's String[] constructor.
	 */
	public static final LaserSquadScenarioFile GetLaserSquadScenarioFile(String ClassName) throws LSException{
		Class ExternalScenarioClass=null;
		try{
			// Lookup failures are swallowed here; a class still not found after both attempts is
			// reported below.
			ExternalScenarioClass=Class.forName(ClassName);
		}catch(Exception E){}
		if(ExternalScenarioClass==null){
			try{
				ExternalScenarioClass=new LaserSquadScenarioClassLoader().findClass(ClassName);
			}catch(Exception E){}
		}
		if(ExternalScenarioClass==null){
			throw new LSException("/P0B04CAN'T FIND SCENARIO FILE/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		if(!ExternalScenarioClass.getSuperclass().getName().equals("LaserSquadScenarioFile")){
			throw new LSException("/P0B04THIS IS NOT A SCENARIO FILE/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		LaserSquadScenarioFile ScenarioFile=null;
		try{
			ScenarioFile=(LaserSquadScenarioFile)ExternalScenarioClass.newInstance();
		}catch(Exception E){
			throw new LSException("/P0B04CAN'T OPEN SCENARIO FILE/Q0D0D>/Q0C0C/P0D0APRESS ANY KEY");
		}
		return ScenarioFile;
	}

}
