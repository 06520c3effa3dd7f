/**
 * Runs a four-seat Mahjong table. Static fields hold the shared state: a 136-tile wall, one
 * discard row, the seat to move and the winds. Instance arrays hold each player's hand, exposed
 * melds and concealed kongs, with -1 marking every empty slot. shuffleWall must reset the table
 * before drawTile and discardTile move tiles between wall, hand and discard row. To score a hand,
 * bestFan sorts a copy, lets completeSets group it into pairs, runs and triplets under twelve
 * search orders, and adds the check* bonuses. Claim and kong finders write candidate index rows
 * into HandSolver.tileSets, and two pickers score tiles to choose a discard.
 */
public class MahjongTable {
	//tile codes: suit*10 + rank; 0x-2x: suited tiles (rank 0-8), 3x: winds, 4x: dragons
	//arranged sets use suit*10 + kind, kind 0: pair, 1: run, 2: triplet
	public static int[] wall = new int[136];
	/**
	 * Discards from all seats in the order played; discardCount indexes the latest one and is -1
	 * while the row is empty.
	 */
	public static int[] discards = new int[84];
	/**
	 * drawFront and wallEnd are inclusive bounds of the undrawn wall; front draws raise drawFront,
	 * end draws lower wallEnd, and the wall is exhausted once drawFront passes wallEnd.
	 */
	public static int drawFront=0, wallEnd=135, discardCount=-1;
	/**
	 * The seat wind is not stored; it is derived as (seat-dealerSeat+4)%4 and compared with wind
	 * ranks, as roundWind is.
	 */
	public static int currentSeat = 0, roundWind=0, dealerSeat=0;
	/**
	 * Set for all seats by shuffleWall; bestFan adds 7 fan for a seat whose entry is still true.
	 */
	public static boolean noDiscardYet[] = new boolean[4];
	/**
	 * Slots hold -1 when empty; drawTile writes at ++handSize, so handSize is the index of the
	 * newest tile.
	 */
	public int hand[] = new int[14]; // current held tiles
	/**
	 * Tile codes of exposed melds, read for every seat by countVisible and countFanPoints.
	 */
	public int melds[] = new int[16];
	public int kongs[] = new int[16]; // tiles of concealed kongs
	public int meldSets[] = new int[4]; // set codes of the exposed melds
	public int kongSets[] = new int[4]; // set codes of the concealed kongs
	public int handSize=0;

	/**
	 * Writes -1 into every slot, the empty marker that the sorting, counting and scoring code all
	 * skip.
	 */
	public static void fillEmpty(int tiles[]) {
		for(int i=0; i<tiles.length; i++)
			tiles[i] = -1;
	}
	
	/**
	 * Builds 108 suited tiles, 16 winds and 12 dragons (136 in all), swaps each position with a
	 * random one, then resets the wall bounds, discards, first-discard flags and seat to move.
	 */
	public static void shuffleWall() {
		int i=0;
		for(int s=0; s<3; s++)
			for(int t=0; t<9; t++)
				for(int n=0; n<4; n++)
					wall[i++] = s*10 + t;
		for(int wind=0; wind<4; wind++)
			for(int n=0; n<4; n++)
				wall[i++] = 3*10 + wind;
		for(int dragon=0; dragon<3; dragon++)
			for(int n=0; n<4; n++)
				wall[i++] = 4*10 + dragon;
		for(int pos=0; pos<136; pos++) {
			int other = GameLoop.randomUpTo(136);
			int tmp = wall[pos];
			wall[pos] = wall[other];
			wall[other] = tmp;
		}
		drawFront=0;
		wallEnd=135;
		fillEmpty(discards);
		discardCount = -1;
		noDiscardYet[3] = noDiscardYet[2] = noDiscardYet[1] = noDiscardYet[0] = true;
		currentSeat = 0;
	}
	
	/**
	 * Returns false without touching the hand when the wall is exhausted; otherwise the new tile
	 * goes one slot past handSize.
	 */
	public boolean drawTile(boolean fromFront) {
		if(drawFront > wallEnd)
			return false;
		if(fromFront)
			hand[++handSize] = wall[drawFront++];
		else
			hand[++handSize] = wall[wallEnd--];
		//seat 0 of kind 2 sometimes gets a tile of its preferred suit swapped in
		if(currentSeat == 0 && RaceGame.racers[0].character == 2 && MainMIDlet.rollBelow(5, 100)) {
			// The preferred suit comes from the first exposed meld, else the first concealed kong,
			// else the suited suit with the most tiles if it has more than three.
			int suit = -1;
			if(RaceGame.racers[0].helper.meldSets[0] != -1)
				suit = RaceGame.racers[0].helper.meldSets[0] / 10;
			else if(RaceGame.racers[0].helper.kongSets[0] != -1)
				suit = RaceGame.racers[0].helper.kongSets[0] / 10;
			else {
				// A suit qualifies only with more than three tiles in racer 0's hand; on equal
				// counts the lower suit stays chosen.
				int most = -1;
				for(int s=0; s<3; s++) {
					int count = countSuitTiles(RaceGame.racers[0].helper.hand, s);
					if(count > 3 && count > most) {
						most = count;
						suit = s;
					}
				}
			}
			
			// The drawn tile is checked once, then the wall is walked from the end toward the
			// front, and each tile of the suit is swapped in whenever rollBelow(1, 2) is true.
			// Later swaps exchange suit tile for suit tile, so the hand ends with the tile from
			// the lowest swapped position, and the replaced tile stays in the wall.
			if(suit != -1 && hand[handSize] / 10 != suit)
				for(int pos=wallEnd; pos>=drawFront; pos--)
					if(wall[pos] / 10 == suit && MainMIDlet.rollBelow(1, 2)) {
						int tmp = wall[pos];
						wall[pos] = hand[handSize];
						hand[handSize] = tmp;
					}
		}
		return true;
	}
	
	/**
	 * The vacated slot becomes -1 and sorting moves it behind the held tiles, which keeps the held
	 * tiles at the front before handSize drops.
	 */
	public void discardTile(int index) {
		discards[++discardCount] = hand[index];
		hand[index] = -1;
		sortTiles(hand);
		handSize--;
	}

	/**
	 * For every gap from length-1 down to 1, each pair is swapped when the later value is
	 * non-empty and either smaller or paired with an empty front slot, so lower codes move forward
	 * and -1 slots move back.
	 */
	public static void sortTiles(int tiles[]) {
		for(int gap = tiles.length-1; gap >= 1; gap--)
			for(int pos = 0; pos <= tiles.length-1-gap; pos++)
				if((tiles[pos] > tiles[pos+gap] || tiles[pos] == -1) && tiles[pos+gap] != -1) {
					int tmp = tiles[pos];
					tiles[pos] = tiles[pos+gap];
					tiles[pos+gap] = tmp;
				}
	}

	//return number of sets of the given kind (0: pair, 1: run, 2: triplet) in an arranged hand
	public static int countSuitSets(int sets[], int kind) {
		int count = 0;
		for(int idx=0; idx<sets.length; idx++)
			if(sets[idx] != -1 && sets[idx] % 10 == kind)
				count++;
		// Each set code fills every slot of its set, so slot counts are divided by set size; three
		// 1-coded slots and two 0-coded slots give one run and one pair.
		return kind == 0 ? count / 2 : count / 3;
	}
	
	//return number of leading non-empty entries; with honorsOnly, only leading entries above suit 2
	public static int countLeadingTiles(int tiles[], boolean honorsOnly) {
		// With honorsOnly the counter advances only past honor tiles and stalls at the first
		// suited one: {31,40,5,33} gives 2, while without honorsOnly it gives 4.
		int i=0;
		for(int step=0; step<tiles.length && tiles[i] != -1; step++)
			if(honorsOnly) {
				if(tiles[i] / 10 > 2)
					i++;
			}
			else i++;
		return i;
	}
	
	/**
	 * Returns -1 when no grouping of the hand scores, else the fan total. singleTile is a sorted
	 * copy of the tiles before the first -1, and freeSlot is the index of that first -1.
	 */
	public static int bestFan(int tiles[], int seat, int meldSets[], int kongSets[]) {
		int fan = -1;
		int singleTile[] = new int[14];
		int freeSlot = -1;
		fillEmpty(singleTile);
		for(int i=0; i<14; i++) {
			if(tiles[i] == -1) {
				freeSlot = i;
				break;
			}
			else singleTile[i] = tiles[i];
		}
		// When the seat scoring is not the seat to move, the latest discard joins the hand in its
		// first empty slot.
		if(seat != currentSeat)
			singleTile[freeSlot] = discards[discardCount];
		sortTiles(singleTile);
		int arrangedHand[] = new int[14];
		// The patterns are tried in order, and the first one that scores (fan >= 0) ends the
		// search.
		for(int pattern=0; pattern<12; pattern++) {
			fillEmpty(arrangedHand);
			completeSets(arrangedHand, singleTile, pattern);
			// Each exposed meld and concealed kong counts as one set toward the four needed.
			int meldCount = countLeadingTiles(meldSets, false)+countLeadingTiles(kongSets, false);
			if(countSuitSets(arrangedHand, 2)+countSuitSets(arrangedHand, 1)+meldCount == 4 && countSuitSets(arrangedHand, 0) == 1) {
				// Only adds the bonus methods; each returns 0 when its condition fails.
				fan = checkNoTriplets(arrangedHand, meldSets, kongSets)+countFanPoints(arrangedHand, meldSets, kongSets, singleTile, seat)+checkDoubleTriplets(arrangedHand, meldSets, kongSets)+checkSingleSuit(arrangedHand, meldSets, kongSets)+checkFullFlush(arrangedHand, meldSets, kongSets)+checkNoRuns(arrangedHand, meldSets)+checkAllHonors(arrangedHand, meldSets, kongSets);
			}
			// fan is still -1 here, so a thirteen-orphans result of 7 yields 6 and a result of 0
			// leaves -1.
			if(fan == -1)
				fan += checkThirteenOrphans(singleTile, arrangedHand);
			// Bonuses apply only to a hand that has already scored: +1 when the seat is the one to
			// move, +7 while the seat has made no discard, and +1 more when eventFlags[8] is set.
			if(fan != -1) {
				if(seat == currentSeat)
					fan++;
				if(noDiscardYet[seat])
					fan += 7;
			}
			if(fan != -1 && RaceGame.eventFlags[8])
				fan++;
			if(fan >= 0)
				break;
		}
		return fan;
	}
	
	/**
	 * Returns a bitmask over all twelve orders: bit 1 when some grouping reaches four sets with no
	 * pair, bit 2 when one reaches three sets plus a pair; exposed melds and concealed kongs count
	 * as sets.
	 */
	public static int collectWinPatterns(int tiles[], int meldSets[], int kongSets[]) {
		int i=0;
		int sorted[] = new int[14];
		fillEmpty(sorted);
		for(int pos=0; pos<14; pos++)
			if(tiles[pos] == -1)
				break;
			else sorted[pos] = tiles[pos];
		sortTiles(sorted);
		int arranged[] = new int[14];
		for(int pattern=0; pattern<12; pattern++) {
			fillEmpty(arranged);
			completeSets(arranged, sorted, pattern);
			int sets = countLeadingTiles(meldSets, false)+countLeadingTiles(kongSets, false)+countSuitSets(arranged, 2)+countSuitSets(arranged, 1);
			if(sets == 4 && countSuitSets(arranged, 0) == 0)
				i |= 1;
			else if(sets == 3 && countSuitSets(arranged, 0) == 1)
				i |= 2;
		}
		return i;
	}
	
	//arrange sets of the tiles; pattern picks the order of set attempts, above 5 scanning backwards
	public static void completeSets(int out[], int in[], int pattern) {
		// Patterns 0-5 scan forward with f0 from 0 to 11 and partners up to index 12; patterns
		// 6-11 scan backward with f0 from 13 down to 1 and partners down to 0. Each free tile at
		// f0 tries up to three set kinds, taking the first free partners that fit, and a tile
		// fitting none stays -1 in out.
		for(int f0=(pattern > 5) ? 13 : 0; (pattern > 5) ? f0 >= 1 : f0 < 12; f0 += (pattern > 5) ? -1 : 1) {
			if(out[f0] != -1 || in[f0] == -1)
				continue;
			int order = (pattern > 5) ? pattern - 6 : pattern;
			for(int f1=(pattern > 5) ? f0 - 1 : f0 + 1; (pattern > 5) ? f1 >= 0 : f1 < 13; ) {
				if(out[f1] != -1 || in[f1] == -1) {
					f1 += (pattern > 5) ? -1 : 1;
					continue;
				}
				// Attempt order by order value: 0 triplet, run, pair; 1 triplet, pair, run; 2 run,
				// triplet, pair; 3 run, pair, triplet; 4 pair, triplet, run; 5 pair, run, triplet.
				switch(order) {
					case 0:
					case 1:
					case 2:
					case 3:
						for(int f2=(pattern > 5) ? f1 - 1 : f1 + 1; (pattern > 5) ? f2 >= 0 : f2 < 13; f2 += (pattern > 5) ? -1 : 1) {
							if(out[f2] != -1 || in[f2] == -1)
								continue;
							if(order < 2)
								makeTriplet(out, in, f0, f1, f2);
							else
								makeRun(out, in, f0, f1, f2);
							// f2 was free before the call, so a non-empty out[f2] means the set
							// was just made.
							if(out[f2] != -1)
								break;
						}
						break;
						
					case 4:
					case 5:
						makePair(out, in, f0, f1);
						break;
				}
				// A failed attempt moves on to the next partner; a success leaves out[f1] filled
				// and ends this attempt.
				if(out[f1] == -1) {
					f1 += (pattern > 5) ? -1 : 1;
					continue;
				}
				break;
			}
			// f0 found a set in the first attempt, so the remaining kinds are skipped.
			if(out[f0] != -1)
				continue;
			for(int f1=(pattern > 5) ? f0 - 1 : f0 + 1; (pattern > 5) ? f1 >= 0: f1 < 13; f1 += (pattern > 5) ? -1 : 1) {
				if(out[f1] != -1 || in[f1] == -1)
					continue;
				switch(order) {
					case 0:
					case 2:
					case 4:
					case 5:
						for(int f2=(pattern > 5) ? f1 - 1 : f1 + 1; (pattern > 5) ? f2 >= 0 : f2 < 13; f2 += (pattern > 5) ? -1 : 1) {
							if(out[f2] != -1 || in[f2] == -1)
								continue;
							if(order == 0 || order == 5)
								makeRun(out, in, f0, f1, f2);
							else
								makeTriplet(out, in, f0, f1, f2);
							if(out[f2] != -1)
								break;
						}
						break;
						
					case 1:
					case 3:
						makePair(out, in, f0, f1);
						break;
				}
				if(out[f1] != -1)
					break;
			}
			if(out[f0] != -1)
				continue;
			for(int f1=(pattern > 5) ? f0 - 1 : f0 + 1; (pattern > 5) ? f1 >= 0 : f1 < 13; f1 += (pattern > 5) ? -1 : 1) {
				if(out[f1] != -1 || in[f1] == -1)
					continue;
				switch(order) {
					case 0:
					case 2:
						makePair(out, in, f0, f1);
						break;
						
					case 1:
					case 3:
					case 4:
					case 5:
						for(int f2=(pattern > 5) ? f1 - 1 : f1 + 1; (pattern > 5) ? f2 >= 0 : f2 < 13; f2 += (pattern > 5) ? -1 : 1) {
							if(out[f2] != -1 || in[f2] == -1)
								continue;
							if(order == 1 || order == 4)
								makeRun(out, in, f0, f1, f2);
							else
								makeTriplet(out, in, f0, f1, f2);
							if(out[f2] != -1)
								break;
						}
						break;
				}
				if(out[f1] != -1)
					break;
			}
		}
	}
	
	public static boolean makeTriplet(int out[], int in[], int f0, int f1, int f2) {
		if(isTriplet(in[f0], in[f1], in[f2])) {
			// The code is suit*10+2 taken from the first tile: three 15s give 12, written to all
			// three slots so countSuitSets can divide by 3.
			int code = 2+in[f0] / 10*10;
			out[f2] = code;
			out[f1] = code;
			out[f0] = code;
			return true;
		}
		return false;
	}
	
	public static boolean makeRun(int out[], int in[], int f0, int f1, int f2) {
		if(isRun(in[f0], in[f1], in[f2])) {
			int code = 1+in[f0] / 10*10;
			out[f2] = code;
			out[f1] = code;
			out[f0] = code;
			return true;
		}
		return false;
	}
	
	public static boolean makePair(int out[], int in[], int f0, int f1) {
		if(in[f0] == in[f1]) {
			out[f1] = out[f0] = 0+in[f0] / 10*10;
			return true;
		}
		return false;
	}
	
	public static boolean isTriplet(int t1, int t2, int t3) {
		return t1 == t2 && t2 == t3 && t1 != -1;
	}
	
	public static boolean isKong(int t1, int t2, int t3, int t4) {
		return t1 == t2 && t2 == t3 && t3 == t4 && t1 != -1;
	}

	public static boolean isRun(int t1, int t2, int t3) {
		// Accepts the three tiles in any order, as long as they are three consecutive ranks of one
		// suited suit (0-2); for example 14,12,13 is a run of suit 1.
		return t1 / 10 == t2 / 10 && t2 / 10 == t3 / 10 && t1/10<=2 && t1 != -1 && t2 != -1 && t3 != -1 && (t2 == t1+1 && (t3 == t2+1 || t3 == t1-1) || t2 == t1+2 && t3 == t1+1 || t2 == t1-1 && (t3 == t1+1 || t3 == t2-1) || t2 == t1-2 && t3 == t2+1);
	}
	
	/**
	 * With option bit 2 only triplets with two held tiles are checked and runs are not. With bit 1
	 * alone a run counts only for the seat right after currentSeat: currentSeat 3 allows seat 0.
	 */
	public static boolean hasMeld(int tiles[], int tile, int options, int seat) {
		for(int i=0; i<tiles.length; i++)
			for(int j=i+1; j<tiles.length; j++) {
				if((options & 2) != 0) {
					if(isTriplet(tiles[i], tiles[j], tile))
						return true;
				}
				else if((options & 1) != 0 && (currentSeat+1) % 4 == seat && isRun(tiles[i], tiles[j], tile))
					return true;
			}
		return false;
	}
	
	/**
	 * Lists every pair of held tiles that forms a triplet, or a run when allowRuns is set, with
	 * the given tile. Each row is {first index, second index, set code}, a row whose first entry
	 * is -1 ends the list, and the return value is the row count. Runs are not limited by seat
	 * here.
	 */
	public static int countMeldOptions(int tiles[], int tile, boolean allowRuns) {
		// Room for every pair of hand tiles, as copies of one rank multiply the ways, and the end
		// mark
		HandSolver.tileSets = new int[tiles.length*(tiles.length-1)/2+1][3];
		int count = 0;
		HandSolver.tileSets[count][0] = -1;
		for(int first = 0; first < tiles.length-1; first++) {
			if(tiles[first] == -1)
				continue;
			for(int second = first+1; second < tiles.length; second++) {
				if(tiles[second] == -1)
					continue;
				if(isTriplet(tiles[first], tiles[second], tile)) {
					HandSolver.tileSets[count][0] = first;
					HandSolver.tileSets[count][1] = second;
					HandSolver.tileSets[count++][2] = 2+tiles[first] / 10*10;
					HandSolver.tileSets[count][0] = -1;
				}
				else if(allowRuns && isRun(tiles[first], tiles[second], tile)) {
					HandSolver.tileSets[count][0] = first;
					HandSolver.tileSets[count][1] = second;
					HandSolver.tileSets[count++][2] = 1+tiles[first] / 10*10;
					HandSolver.tileSets[count][0] = -1;
				}
			}
		}
		return count;
	}
	
	//find kongs in the hand, including single tiles that match an exposed triplet
	public static int findKongs(int tiles[], int meldTiles[], int meldTypes[]) {
		// Rows are {hand index, -1, -1, -1} for a tile matching an exposed triplet, or four hand
		// indices for four equal held tiles.
		HandSolver.tileSets = new int[14][4];
		int count = 0, pungCount = 0;
		int pungTiles[] = new int[4];
		System.out.println("finding all kong...");
		fillEmpty(pungTiles); int offset=0;
		// Walks meldTiles set by set: kind 4 advances four tiles, every other kind three, and only
		// the first tile of each triplet is kept.
		for(int m=0; m<meldTypes.length; m++)
			if(meldTypes[m]%10==2) {
				pungTiles[pungCount++]=meldTiles[offset];
				offset+=3;
				System.out.println(""+pungTiles[pungCount-1]);
			} else {
				offset+=(meldTypes[m]%10==4)?4:3;
			}
		HandSolver.tileSets[count][0] = -1;
		
		for(int first=0; first<tiles.length; first++) {
			if(tiles[first] == -1)
				continue;
			boolean found=false;
			// Every held copy that matches an exposed triplet gets its own row.
			for(int p=0; p<pungCount; p++) {
				if(tiles[first]==pungTiles[p]) {
					HandSolver.tileSets[count][0] = first;
					HandSolver.tileSets[count][1] = HandSolver.tileSets[count][2] = HandSolver.tileSets[count++][3] = -1;
					HandSolver.tileSets[count][0] = -1;
					found=true;
					break;
				}
			}
			if(!found)
				for(int second=first+1; second<tiles.length; second++) {
					if(tiles[second] == -1)
						continue;
					for(int third=second+1; third<tiles.length; third++) {
						if(tiles[third] == -1)
							continue;
						for(int fourth=third+1; fourth<tiles.length; fourth++) {
							if(tiles[fourth] == -1)
								continue;
							if(isKong(tiles[first], tiles[second], tiles[third], tiles[fourth])) {
								HandSolver.tileSets[count][0] = first;
								HandSolver.tileSets[count][1] = second;
								HandSolver.tileSets[count][2] = third;
								HandSolver.tileSets[count++][3] = fourth;
								HandSolver.tileSets[count][0] = -1;
								// Pushing the three indices to tiles.length ends the search after
								// the first kong for this first tile; later copies have fewer than
								// three equal tiles after them, so four copies give one row.
								second = tiles.length;
								third = tiles.length;
								fourth = tiles.length;
							}
						}
					}
				}
		}
		return count;
	}

	public static void drawDiscards() {
		// Twelve tiles per row, 14 pixels apart, rows 20 pixels apart: discard 13 is drawn at (47,
		// 53).
		for(int i=0;i<84 && discards[i] != -1; i++)
			drawTileAt(discards[i], 0, 33 + i % 12 * 14, 33 + i / 12 * 20, true);
	}

	/**
	 * Each tile sheet is treated as 9 columns by 4 rows, so a cell is a ninth of the image width
	 * and a quarter of its height.
	 */
	public static void drawTileAt(int tile, int side, int x, int y, boolean faceUp) {
		int offX=0, offY=0;
		int w=0, h=0;
		switch(side) {
			case 0:
			case 2:
				w = RaceGame.graphics.getImageWidth(18)/9;
				h = RaceGame.graphics.getImageHeight(18)/4;
				offX = 0;
				offY = 32;
				break;
			case 1:
			case 3:
				w = RaceGame.graphics.getImageWidth(19)/9;
				h = RaceGame.graphics.getImageHeight(19)/4;
				offX = 14;
				offY = 32;
				break;
		}
		// Face-down tiles on sides 1-3 show only the back from image 22, drawn 4 pixels taller, or
		// 6 on side 2.
		if(!faceUp && side!=0) {
			h+=4;
			if(side==0 || side==2)
				h+=2;
			RaceGame.graphics.drawImageClip(22, x, y, w, h, -offX, -offY);
		} else {
			// A face-up tile on side 0 uses layout 5; a face-down tile on side 0 still reaches
			// case 0, which draws a strip from image 22 and the face 4 pixels lower.
			if(side==0 && faceUp)
				side=5;
			int srcX = tile%10*w;
			int srcY = tile/10*h;
			// Dragons sit on row 3 after the four winds: tile 41 takes column 5, row 3.
			if(tile/10==4) {
				srcX+=4*w;
				srcY=3*h;
			}
			switch(side) {
				case 0:
					RaceGame.graphics.drawImageClip(22, x, y, w, 6, -14, -55);
					RaceGame.graphics.drawImageClip(18, x, y+4, w, h, -srcX, -srcY);
					break;
				case 1:
					RaceGame.graphics.drawImageClip(19, x, y, w, h, -srcX, -srcY);
					RaceGame.graphics.drawImageClip(22, x, y+h-1, w, 5, -14, -50);
					break;
				case 2:
					RaceGame.graphics.drawImageClip(20, x, y, w, h, -srcX, -srcY);
					RaceGame.graphics.drawImageClip(22, x, y+h, w, 6, 0, -56);
					break;
				case 3:
					RaceGame.graphics.drawImageClip(21, x, y, w, h, -srcX, -srcY);
					RaceGame.graphics.drawImageClip(22, x, y+h-1, w, 5, -14, -50);
					break;
				case 5:
					RaceGame.graphics.drawImageClip(18, x, y, w, h, -srcX, -srcY);
					RaceGame.graphics.drawImageClip(22, x, y+h-1, w, 6, 0, -56);
			}
		}
	}
	
	/**
	 * Returns the index of the tile with the lowest keep score, with the earlier index winning
	 * ties. The score is +1 for rank 1-7 and +1 more for rank 2-6, plus 3, 4 or 5 for each
	 * same-suit tile two apart, one apart or equal. Tile 3 alone scores 2; with a 4 in hand it
	 * scores 6.
	 */
	public static int pickDiscard(int tiles[]) {
		int pick=0; int lowest=-1;
		for(int idx=0; idx<tiles.length; idx++) {
			int score=0;
			if(tiles[idx]%10>0 && tiles[idx]%10<8) {
				score++;
				if(tiles[idx]%10>1 && tiles[idx]%10<7)
					score++;
			}
			for(int other=0; other<tiles.length; other++)
				if(other!=idx && tiles[other]/10==tiles[idx]/10) {
					if(Math.abs(tiles[other]-tiles[idx])==2)
						score+=3;
					else if(Math.abs(tiles[other]-tiles[idx])==1)
						score+=4;
					else if(tiles[other]==tiles[idx])
						score+=5;
				}
			// Above the lowest difficulty, a score-0 tile with three copies already visible is
			// taken at once, and a later such tile replaces it.
			if(score==0 && RaceGame.difficultyIndex>0) {
				if(countVisible(tiles[idx])==3) {
					lowest=score;
					pick=idx;
				} else if(score<lowest || lowest==-1) {
					pick=idx;
					lowest=score;
				}
			}
			else if(score<lowest || lowest==-1) {
				lowest=score;
				pick=idx;
			}
		}
		return pick;
	}
	
	/**
	 * Scores +1 for a dragon and +2 for each other copy held. It returns -1 without force when
	 * more than two tiles are given and every tile has a copy, as the lowest score is then at
	 * least 2.
	 */
	public static int pickTileToDiscard(int tiles[], boolean force) {
		int pick = 0, lowest = -1;
		for(int idx=0; idx<tiles.length; idx++) {
			int score = 0;
			if(tiles[idx]/10==4)
				score++;
			for(int other=0; other<tiles.length; other++) {
				if(other==idx)
					continue;
				if(tiles[other]==tiles[idx])
					score+=2;
			}
			
			if((score==0 || score==1) && RaceGame.difficultyIndex>0) {
				// A lone tile with three copies already visible is taken with score 0, so only an
				// earlier or later equal case can displace it.
				if(countVisible(tiles[idx])==3) {
					lowest=0;
					pick=idx;
				} else if(score<lowest || lowest==-1) {
					pick=idx;
					lowest=score;
				}
			} else if(score<lowest || lowest==-1) {
				pick=idx;
				lowest=score;
			}
		}
		if(tiles.length>2 && lowest>1 && !force)
			return -1;
		return pick;
	}
	
	/**
	 * Counts copies in every seat's exposed melds and in the discard row; hands and concealed
	 * kongs are not searched.
	 */
	public static int countVisible(int tile) {
		int count = 0;
		for(int seat=0; seat<4; seat++) {
			for(int idx=0; idx<RaceGame.racers[seat].helper.melds.length; idx++)
				if(RaceGame.racers[seat].helper.melds[idx]==tile)
					count++;
		}
		for(int idx=0; idx<=discardCount; idx++)
			if(discards[idx]==tile)
				count++;
		return count;
	}

	/**
	 * Considers only suits 0-2 that are present, returning the fewest-tile suit, or the most-tile
	 * one with preferMost; ties keep the lower suit. It returns -1 when none is present, or when,
	 * with no exclusion and no preferMost, only one suit is present.
	 */
	public static int chooseVoidSuit(int tiles[], int excluded, boolean preferMost) {
		int counts[] = new int[5];
		fillEmpty(counts);
		int suit = -1, suitCount=0;
		for(int s=0; s<5; s++) {
			if(s==excluded)
				continue;
			counts[s] = countSuitTiles(tiles, s);
			if(counts[s] > 0 && s < 3) {
				suitCount++;
				if(suit == -1 || ((preferMost != true) ? counts[s] < counts[suit] : counts[s] > counts[suit]))
					suit = s;
			}
		}
		if(suit == -1 || (preferMost != true && excluded == -1 && suitCount == 1)) {
			System.out.println("f:" +suit+","+suitCount);
			suit = -1;
		}
		return suit;
	}
	
	public static int countSuitTiles(int tiles[], int suit){
		int i = 0;
		if(suit != -1)
			for(int j = 0; j < tiles.length; j++)
				if(tiles[j] != -1 && tiles[j] / 10 == suit)
					i++;
		return i;
	}
	
	/**
	 * Scores 3 when no exposed meld and no grouped set is a run.
	 */
	public static int checkNoRuns(int sets[], int meldSets[]) {
		for(int i=0; i<meldSets.length && meldSets[i] != -1; i++)
			if(meldSets[i] % 10 == 1)
				return 0;
		for(int j=0; j<sets.length; j++)
			if(sets[j] != -1 && sets[j] % 10 == 1)
				return 0;
		return 3;
	}

	/**
	 * Scores 1 when there is no triplet among exposed melds and grouped sets and no concealed
	 * kong.
	 */
	public static int checkNoTriplets(int sets[], int meldSets[], int kongSets[]) {
		for(int i=0; i<meldSets.length && meldSets[i] != -1; i++)
			if(meldSets[i] % 10 == 2)
				return 0;
		if(kongSets[0] != -1)
			return 0;
		for(int j=0; j<sets.length; j++)
			if(sets[j] != -1 && sets[j] % 10 == 2)
				return 0;
		return 1;
	}
	
	/**
	 * All thirteen codes listed must appear in the hand; the 7 is given only if the grouping also
	 * found a pair.
	 */
	public static int checkThirteenOrphans(int tiles[], int sets[]) {
		int orphans[]={ 0,8, 10,18, 20,28, 30,31,32,33, 40,41,42 };
		for(int i=0; i<orphans.length; i++) {
			int j;
			for(j=0; j<tiles.length && tiles[j]!=orphans[i]; j++);
			if(j==tiles.length)
				return 0;
		}
		for(int k=0; k<sets.length; k++)
			if(sets[k]!=-1 && sets[k]%10==0)
				return 7;
		return 0;
	}

	/**
	 * Scores 3 when every suited set lies in one suit; honor sets are ignored, so an all-honor
	 * hand also scores 3.
	 */
	public static int checkSingleSuit(int sets[], int meldSets[], int kongSets[]) {
		int suit = -1;
		for(int i=0; i<meldSets.length && meldSets[i]!=-1; i++)
			if(meldSets[i]/10<3) {
				if(suit == -1)
					suit = meldSets[i]/10;
				else if(suit != meldSets[i]/10)
					return 0;
			}
		for(int i=0; i<kongSets.length && kongSets[i]!=-1; i++)
			if(kongSets[i]/10<3) {
				if(suit == -1)
					suit = kongSets[i]/10;
				else if(suit != kongSets[i]/10)
					return 0;
			}
		for(int i=0; i<sets.length; i++)
			if(sets[i]!=-1 && sets[i]/10<3) {
				if(suit == -1)
					suit = sets[i]/10;
				else if(suit != sets[i]/10)
					return 0;
			}
		return 3;
	}
	
	/**
	 * Scores 4 only when every set, honors included, shares one suit code; winds (3) and dragons
	 * (4) count as different suits.
	 */
	public static int checkFullFlush(int sets[], int meldSets[], int kongSets[]) {
		int suit = -1;
		for(int i=0; i<meldSets.length && meldSets[i]!=-1; i++) {
			if(suit == -1)
				suit = meldSets[i]/10;
			else if(suit != meldSets[i]/10)
				return 0;
		}
		for(int i=0; i<kongSets.length && kongSets[i]!=-1; i++) {
			if(suit == -1)
				suit = kongSets[i]/10;
			else if(suit != kongSets[i]/10)
				return 0;
		}
		for(int i=0; i<sets.length; i++)
			if(sets[i]!=-1) {
				if(suit == -1)
					suit = sets[i]/10;
				else if(suit != sets[i]/10)
					return 0;
			}
		return 4;
	}
	
	public static int checkAllHonors(int sets[], int meldSets[], int kongSets[]) {
		for(int i=0; i<meldSets.length && meldSets[i]!=-1; i++)
			if(meldSets[i]/10<3)
				return 0;
		for(int i=0; i<kongSets.length && kongSets[i]!=-1; i++)
			if(kongSets[i]/10<3)
				return 0;
		for(int i=0; i<sets.length; i++)
			if(sets[i]!=-1 && sets[i]/10<3)
				return 0;
		return 7;
	}
	
	//count dragon and wind points
	public static int countFanPoints(int sets[], int meldSets[], int kongSets[], int tiles[], int seat) {
		int fan = 0;
		for(int i=0; i<meldSets.length && meldSets[i]!=-1; i++)
			if(meldSets[i]/10==4)
				fan++;
		int roundWindDone=0;
		int seatWindDone=0;
		for(int i=0; i<RaceGame.racers[seat].helper.melds.length; i++) {
			if(RaceGame.racers[seat].helper.melds[i]/10==3 && RaceGame.racers[seat].helper.melds[i]%10==roundWind && roundWindDone==0) {
				roundWindDone=1; fan++;
			}
			if(RaceGame.racers[seat].helper.melds[i]/10==3 && RaceGame.racers[seat].helper.melds[i]%10==(seat-dealerSeat+4)%4 && seatWindDone==0) {
				seatWindDone=1; fan++;
			}
		}
		for(int i=0; i<kongSets.length && kongSets[i]!=-1; i++)
			if(kongSets[i]/10==4)
				fan++;
		for(int i=0; i<RaceGame.racers[seat].helper.kongs.length; i++) {
			if(RaceGame.racers[seat].helper.kongs[i]/10==3 && RaceGame.racers[seat].helper.kongs[i]%10==roundWind && roundWindDone==0) {
				roundWindDone=1; fan++;
			}
			if(RaceGame.racers[seat].helper.kongs[i]/10==3 && RaceGame.racers[seat].helper.kongs[i]%10==(seat-dealerSeat+4)%4 && seatWindDone==0) {
				seatWindDone=1; fan++;
			}
		}
		int honorTiles=0;
		for(int i=0; i<sets.length; i++)
			if(sets[i]!=-1 && sets[i]%10==2 && sets[i]/10==4)
				honorTiles++;
		for(int i=0; i<tiles.length; i++) {
			if(tiles[i]==-1)
				continue;
			if(tiles[i]/10==3 && tiles[i]%10==roundWind)
				honorTiles++;
			if(tiles[i]/10==3 && tiles[i]%10==(seat-dealerSeat+4)%4)
				honorTiles++;
		}
		 System.out.println("Fan:"+fan+","+honorTiles/3);
		return fan+honorTiles/3;
	}
	
	/**
	 * Index 0 counts wind sets and index 1 dragon sets, from exposed melds, concealed kongs and
	 * grouped triplets. The dragon result is checked last and replaces the wind result when it
	 * also matches.
	 */
	public static int checkDoubleTriplets(int sets[], int meldSets[], int kongSets[]) {
		int points = 0;
		int honorSets[] = new int[2];
		boolean hasPair[] = new boolean[2];
		hasPair[1] = (hasPair[0] = false);
		honorSets[1] = (honorSets[0] = 0);
		for(int i=0; i<meldSets.length; i++)
			if(meldSets[i]!=-1 && meldSets[i]/10>=3)
				honorSets[meldSets[i]/10-3]++;
		for(int i=0; i<kongSets.length; i++)
			if(kongSets[i]!=-1 && kongSets[i]/10>=3)
				honorSets[kongSets[i]/10-3]++;
		int tripletTiles[] = new int[2];
		tripletTiles[1] = (tripletTiles[0] = 0);
		for(int i=0; i<sets.length; i++) {
			if(sets[i]==-1)
				continue;
			if(sets[i]%10==2 && sets[i]/10>2)
				tripletTiles[sets[i]/10-3]++;
			if(sets[i]%10==0 && sets[i]/10>2)
				hasPair[sets[i]/10-3] = true;
		}
		for(int i=0; i<2; i++) {
			honorSets[i]+=tripletTiles[i]/3;
			// Winds need three sets plus a wind pair for 4, or four sets for 7; dragons need two
			// sets plus a dragon pair, or three sets.
			if(hasPair[i] && honorSets[i]==3-i)
				points = 4;
			else if(honorSets[i]==4-i)
				points = 7;
		}
		return points;
	}
}
