/**
 * Holds one seat's tiles in a MahjongTable helper: the concealed hand, exposed groups in melds
 * with group codes in meldSets, and kongs with codes in kongSets. A tile's tens digit is its suit,
 * and a code ending in 4 marks a four-tile group. It claims a discard into a three-tile group or
 * forms a kong, using the row of the static tileSets table chosen by selectedIndex, so that row
 * must be selected first, for example by chooseTileSet. drawHand lays the tiles out for each of
 * the four seat positions. The remaining methods are computer-player choices (discard, claimable
 * set, draws biased toward suit, searching the wall for a scoring tile); they read shared static
 * state in MahjongTable and RaceGame, including the first racer's hand.
 */
public class HandSolver {
   /**
    * Candidate rows: entries 0 and 1 are hand indices. A row used for a claim carries its group
    * code in entry 2, while a concealed-kong row holds hand indices in entries 2 and 3. Entry 1 of
    * -1 marks a single-tile kong upgrade, and entry 0 of -1 ends the list.
    */
   public static int[][] tileSets;
   public MahjongTable helper;
   public int character;
   public int seat;
   /**
    * Depending on the action, this is either a hand index (the tile to discard or highlight) or a
    * row of tileSets.
    */
   public int selectedIndex;
   public int balance;
   /**
    * Only handSize and selectedIndex are written by reset; the other fields keep their values
    * between hands.
    */
   public int count;
   public int sortMode;
   public int suit;
   public int lastGain;

   /**
    * The seat number, 0 to 3, picks the screen side drawHand uses.
    */
   public HandSolver(int seat) {
      this.seat = seat;
      this.helper = new MahjongTable();
      this.sortMode = 1;
   }

   public void reset() {
      MahjongTable.fillEmpty(this.helper.hand);
      MahjongTable.fillEmpty(this.helper.melds);
      MahjongTable.fillEmpty(this.helper.kongs);
      MahjongTable.fillEmpty(this.helper.meldSets);
      MahjongTable.fillEmpty(this.helper.kongSets);
      // handSize is the index of the last hand tile, so -1 means an empty hand and hand[handSize]
      // is the newest tile.
      this.helper.handSize = -1;
      this.selectedIndex = -1;
   }

   public void performMeld() {
      System.out.println("melt");
      SoundManager.playSound(5, false);
      int meldIndex = 0;

      int i;
      // Finds the first free group and its start slot in melds. Example: meldSets {12, 24, -1}
      // advances 3 then 4, giving meldIndex 7 and i 2.
      for(i = 0; i < this.helper.meldSets.length && this.helper.meldSets[i] != -1; ++i) {
         // A meldSets code ending in 4 is a four-tile group; any other code takes three slots.
         meldIndex += this.helper.meldSets[i] % 10 == 4?4:3;
      }

      this.helper.melds[meldIndex++] = this.helper.hand[tileSets[this.selectedIndex][0]];
      this.helper.melds[meldIndex++] = this.helper.hand[tileSets[this.selectedIndex][1]];
      // The third tile is the newest discard, at discardCount.
      this.helper.melds[meldIndex] = MahjongTable.discards[MahjongTable.discardCount];
      this.helper.meldSets[i] = tileSets[this.selectedIndex][2];
      // Takes the claimed tile off the discard pile and moves the pile top back one.
      MahjongTable.discards[MahjongTable.discardCount--] = -1;
      this.helper.hand[tileSets[this.selectedIndex][1]] = -1;
      this.helper.hand[tileSets[this.selectedIndex][0]] = -1;
      // Three tiles form the group, but only two came from the hand.
      this.helper.handSize -= 2;
      MahjongTable.sortTiles(this.helper.hand);
   }

   public void performKong() {
      System.out.println("kong");
      SoundManager.playSound(5, false);
      int tileIndex = 0;
      int i;
      // A row whose entry 1 is -1 holds one hand tile matching an exposed group with a code ending
      // in 2.
      if(tileSets[this.selectedIndex][1] == -1) {
         // Upgrade an exposed pung to a kong.
         for(i = 0; i < this.helper.meldSets.length; ++i) {
            if(this.helper.meldSets[i] % 10 == 2 && this.helper.melds[tileIndex] == this.helper.hand[tileSets[this.selectedIndex][0]]) {
               // Shifts everything after the group one slot right to open its fourth slot, copying
               // 16 - tileIndex - 4 entries so the copy stays inside the 16-slot array. For
               // tileIndex 3, melds[6..14] moves to melds[7..15] and the last entry is dropped.
               System.arraycopy(this.helper.melds, tileIndex + 3, this.helper.melds, tileIndex + 4, 16 - tileIndex - 3 - 1);
               // The new code keeps the suit's tens digit and ends in 4: a tile 27 gives 24.
               this.helper.meldSets[i] = 4 + this.helper.melds[tileIndex] / 10 * 10;
               this.helper.melds[tileIndex + 3] = this.helper.melds[tileIndex];
               this.helper.hand[tileSets[this.selectedIndex][0]] = -1;
               System.out.println("" + this.helper.melds[tileIndex] + "," + this.helper.melds[tileIndex + 1] + "," + this.helper.melds[tileIndex + 2] + "," + this.helper.melds[tileIndex + 3]);
               break;
            }

            tileIndex += this.helper.meldSets[i] % 10 == 4?4:3;
         }

         // Only one hand tile moved into the upgraded group.
         --this.helper.handSize;
      } else {
         // Concealed kong: the first free kongSets entry receives all four hand tiles named by the
         // row.
         for(i = 0; i < this.helper.kongSets.length; ++i) {
            if(this.helper.kongSets[i] == -1) {
               for(int j = 0; j < 4; ++j) {
                  this.helper.kongs[tileIndex++] = this.helper.hand[tileSets[this.selectedIndex][j]];
                  this.helper.hand[tileSets[this.selectedIndex][j]] = -1;
               }

               // Concealed kongs are always four slots apart, matching the stride tileIndex += 4
               // used to find the first free group.
               this.helper.kongSets[i] = 4 + this.helper.kongs[tileIndex - 1] / 10 * 10;
               break;
            }

            tileIndex += 4;
         }

         // Four tiles left the hand, so the index of its last tile drops by four.
         this.helper.handSize -= 4;
      }

      MahjongTable.sortTiles(this.helper.hand);
   }

   /**
    * showTiles only affects the hand and kongs; melds are always drawn face up, except that seat 0
    * also draws its kongs' fourth tiles face up.
    */
   public void drawHand(boolean showTiles) {
      int slot = 0;
      int tileIndex;
      int i;
      int k;
      int lift;
      int columnHeight;
      switch(this.seat) {
      case 0:
         for(i = 0; i < this.helper.hand.length && this.helper.hand[i] != -1; ++i) {
            // Screen 180 raises the two hand tiles of the chosen tileSets row, screen 190 all
            // four, and screen 320 raises flagged tiles by 4 and the cursor tile by 2.
            if(RaceGame.screenId == 180) {
               lift = i == tileSets[this.selectedIndex][0] || i == tileSets[this.selectedIndex][1]?2:0;
               MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 19 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215 - lift, showTiles);
            } else if(RaceGame.screenId == 190) {
               lift = i == tileSets[this.selectedIndex][0] || i == tileSets[this.selectedIndex][1] || i == tileSets[this.selectedIndex][2] || i == tileSets[this.selectedIndex][3]?2:0;
               MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 19 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215 - lift, showTiles);
            } else if(RaceGame.screenId == 320) {
               lift = !RaceGame.selectedFlags[i]?(this.selectedIndex == i?2:0):4;
               MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 19 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215 - lift, showTiles);
            } else {
               MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 19 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215 - (this.selectedIndex == i?2:0), showTiles);
            }

            ++slot;
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.kongSets.length && this.helper.kongSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex + k], this.seat, 25 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215, showTiles);
               ++slot;
            }

            if(this.helper.kongSets[i] % 10 == 4) {
               // After three tiles, slot - 2 is the middle one, so a four-tile group's extra tile
               // is drawn over the middle tile with the next seat's orientation, two pixels
               // higher.
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex], this.seat + 1, 25 + (slot - 2) * RaceGame.graphics.getImageWidth(18) / 9, 213, true);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.meldSets.length && this.helper.meldSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex + k], this.seat, 25 + slot * RaceGame.graphics.getImageWidth(18) / 9, 215, true);
               ++slot;
            }

            if(this.helper.meldSets[i] % 10 == 4) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex], this.seat + 1, 25 + (slot - 2) * RaceGame.graphics.getImageWidth(18) / 9, 213, true);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }
         break;
      case 1:
         // Counts filled meld slots and steps back to the last one, so seat 1 draws its groups
         // from last to first up the column.
         for(tileIndex = 0; tileIndex < 16 && this.helper.melds[tileIndex] != -1; ++tileIndex) {
            ;
         }

         --tileIndex;

         for(i = this.helper.meldSets.length - 1; i >= 0; --i) {
            if(this.helper.meldSets[i] != -1) {
               for(k = 0; k < 3; ++k) {
                  MahjongTable.drawTileAt(this.helper.melds[tileIndex - k], this.seat, 220, 5 + slot * RaceGame.graphics.getImageHeight(19) / 4, true);
                  ++slot;
               }

               if(this.helper.meldSets[i] % 10 == 4) {
                  MahjongTable.drawTileAt(this.helper.melds[tileIndex], this.seat + 1, 218, 5 + (slot - 2) * RaceGame.graphics.getImageHeight(19) / 4, true);
                  tileIndex -= 4;
               } else {
                  tileIndex -= 3;
               }
            }
         }

         for(tileIndex = 0; tileIndex < 16 && this.helper.kongs[tileIndex] != -1; ++tileIndex) {
            ;
         }

         --tileIndex;

         for(i = this.helper.kongSets.length - 1; i >= 0; --i) {
            if(this.helper.kongSets[i] != -1) {
               for(k = 0; k < 3; ++k) {
                  MahjongTable.drawTileAt(this.helper.kongs[tileIndex - k], this.seat, 220, 8 + slot * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
                  ++slot;
               }

               if(this.helper.kongSets[i] % 10 == 4) {
                  MahjongTable.drawTileAt(this.helper.kongs[tileIndex], this.seat + 1, 218, 8 + (slot - 2) * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
                  tileIndex -= 4;
               } else {
                  tileIndex -= 3;
               }
            }
         }

         for(tileIndex = 0; tileIndex < 14 && this.helper.hand[tileIndex] != -1; ++tileIndex) {
            ;
         }

         --tileIndex;
         // Anchors the column at the bottom edge: tile i is drawn at 238 - columnHeight +
         // (tileIndex - i) * step, so tile 0 lands at y 219 whatever the hand size, and later
         // tiles stack upward.
         columnHeight = tileIndex * RaceGame.graphics.getImageHeight(19) / 4 + 19;

         for(i = this.helper.hand.length - 1; i >= 0; --i) {
            if(this.helper.hand[i] != -1) {
               MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 220 - (this.selectedIndex == i?2:0), 238 - columnHeight + (tileIndex - i) * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
               ++slot;
            }
         }
         break;
      case 2:
         for(i = 0; i < this.helper.hand.length && this.helper.hand[i] != -1; ++i) {
            // Seat 2 fills right to left from x 221, and the selected tile moves 2 pixels down
            // rather than up.
            MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 221 - (slot + 1) * RaceGame.graphics.getImageWidth(18) / 9, 3 + (this.selectedIndex == i?2:0), showTiles);
            ++slot;
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.kongSets.length && this.helper.kongSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex + k], this.seat, 218 - (slot + 1) * RaceGame.graphics.getImageWidth(18) / 9, 3, showTiles);
               ++slot;
            }

            if(this.helper.kongSets[i] % 10 == 4) {
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex], this.seat + 1, 218 - (slot + 1 - 2) * RaceGame.graphics.getImageWidth(18) / 9, 5, showTiles);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.meldSets.length && this.helper.meldSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex + k], this.seat, 215 - (slot + 1) * RaceGame.graphics.getImageWidth(18) / 9, 3, true);
               ++slot;
            }

            if(this.helper.meldSets[i] % 10 == 4) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex], this.seat + 1, 215 - (slot + 1 - 2) * RaceGame.graphics.getImageWidth(18) / 9, 5, true);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }
         break;
      case 3:
         for(i = 0; i < this.helper.hand.length && this.helper.hand[i] != -1; ++i) {
            // Seat 3 fills downward, and the selected tile shifts 2 pixels to the right.
            MahjongTable.drawTileAt(this.helper.hand[i], this.seat, 3 + (this.selectedIndex == i?2:0), 19 + slot * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
            ++slot;
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.kongSets.length && this.helper.kongSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex + k], this.seat, 3, 22 + slot * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
               ++slot;
            }

            if(this.helper.kongSets[i] % 10 == 4) {
               // Seat 3 draws a kong's extra tile with the previous seat's orientation, but its
               // melds' extra tiles with the next seat's.
               MahjongTable.drawTileAt(this.helper.kongs[tileIndex], this.seat - 1, 5, 22 + (slot - 2) * RaceGame.graphics.getImageHeight(19) / 4, showTiles);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }

         tileIndex = 0;

         for(i = 0; i < this.helper.meldSets.length && this.helper.meldSets[i] != -1; ++i) {
            for(k = 0; k < 3; ++k) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex + k], this.seat, 3, 25 + slot * RaceGame.graphics.getImageHeight(19) / 4, true);
               ++slot;
            }

            if(this.helper.meldSets[i] % 10 == 4) {
               MahjongTable.drawTileAt(this.helper.melds[tileIndex], this.seat + 1, 5, 25 + (slot - 2) * RaceGame.graphics.getImageHeight(19) / 4, true);
               tileIndex += 4;
            } else {
               tileIndex += 3;
            }
         }
         break;
      default:
         break;
      }

   }

   public void swapWithPool() {
      // Acts only when the newest tile is outside the seat's target suit, and then only on 7 of
      // the 10 outcomes of rollBelow.
      if(this.helper.hand[this.helper.handSize] / 10 != this.suit) {
         if(MainMIDlet.rollBelow(7, 10)) {
            // Scans the undrawn wall from its far end, swapping at a 1 in 2 chance each time a
            // suit tile is met. After the first swap the hand tile is in suit, so later swaps only
            // trade suit tiles.
            for(int pos = MahjongTable.wallEnd; pos >= MahjongTable.drawFront; --pos) {
               if(MahjongTable.wall[pos] / 10 == this.suit && MainMIDlet.rollBelow(1, 2)) {
                  int tile = MahjongTable.wall[pos];
                  MahjongTable.wall[pos] = this.helper.hand[this.helper.handSize];
                  this.helper.hand[this.helper.handSize] = tile;
               }
            }
         }
      }

   }

   public boolean tryPick() {
      int result;
      int drawPos;
      // Keeps replacing the drawn tile with successive wall tiles until the hand scores at least
      // minFan or the wall runs out.
      for(drawPos = MahjongTable.drawFront; (result = MahjongTable.bestFan(this.helper.hand, this.seat, this.helper.meldSets, this.helper.kongSets)) < RaceGame.minFan && drawPos <= MahjongTable.wallEnd; this.helper.hand[this.helper.handSize] = MahjongTable.wall[drawPos++]) {
         ;
      }

      if(result < RaceGame.minFan) {
         return false;
      } else {
         return true;
      }
   }

   public void chooseDiscard() {
      boolean blocking = false;
      // Group codes carry the suit in their tens digit, so the seat's exposed groups give the suit
      // it is collecting, or -1.
      int targetSuit = findSuit(this.helper.meldSets, this.helper.kongSets);
      // At difficulty 2, when seat 0 has few concealed tiles and one of the hand-size or
      // discard-count conditions holds, this seat keeps seat 0's exposed suit whenever it holds
      // any tile of that suit.
      if(RaceGame.difficultyIndex == 2 && RaceGame.racers[0].helper.handSize < 7 && (RaceGame.racers[0].helper.handSize < 4 || this.helper.handSize > 9 || this.helper.handSize > 6 && MahjongTable.discardCount > 39)) {
         int opponentSuit = findSuit(RaceGame.racers[0].helper.meldSets, null);
         if(opponentSuit != -1 && MahjongTable.countSuitTiles(this.helper.hand, opponentSuit) > 0) {
            blocking = true;
            targetSuit = opponentSuit;
         }
      }

      int voidSuit = MahjongTable.chooseVoidSuit(this.helper.hand, targetSuit, false);
      int discard;
      if(voidSuit != -1) {
         // When chooseVoidSuit names a suit, the discard comes from the hand's tiles of that suit,
         // with pickDiscard choosing among them.
         int[] candidates = new int[MahjongTable.countSuitTiles(this.helper.hand, voidSuit)];
         int n = 0;

         for(int k = 0; k < this.helper.hand.length; ++k) {
            if(this.helper.hand[k] != -1 && this.helper.hand[k] / 10 == voidSuit) {
               candidates[n++] = this.helper.hand[k];
            }
         }

         discard = candidates[MahjongTable.pickDiscard(candidates)];
      } else {
         // Otherwise the candidates are the tiles of suits 3 and 4, the codes above 2.
         int[] candidates = new int[MahjongTable.countSuitTiles(this.helper.hand, 3) + MahjongTable.countSuitTiles(this.helper.hand, 4)];
         if(candidates.length > 0) {
            int n = 0;

            for(int k = 0; k < this.helper.hand.length; ++k) {
               if(this.helper.hand[k] != -1 && this.helper.hand[k] / 10 > 2) {
                  candidates[n++] = this.helper.hand[k];
               }
            }

            // The flag is true when every hand tile is of suit 3 or 4, or when blocking.
            int pick = MahjongTable.pickTileToDiscard(candidates, candidates.length == this.helper.handSize + 1 || blocking);
            if(pick == -1) {
               candidates = new int[this.helper.handSize + 1 - candidates.length];
               // With no target suit, the first hand tile of a suit below 3 supplies one.
               if(targetSuit == -1) {
                  for(int k = 0; k < this.helper.hand.length; ++k) {
                     if(this.helper.hand[k] != -1 && this.helper.hand[k] / 10 < 3) {
                        targetSuit = this.helper.hand[k] / 10;
                        break;
                     }
                  }
               }

               n = 0;

               for(int k = 0; k < this.helper.hand.length; ++k) {
                  if(this.helper.hand[k] != -1 && this.helper.hand[k] / 10 == targetSuit) {
                     candidates[n++] = this.helper.hand[k];
                  }
               }

               pick = MahjongTable.pickDiscard(candidates);
            }

            discard = candidates[pick];
         } else {
            // With no tiles of suits 3 or 4, pickDiscard chooses from the whole hand.
            discard = this.helper.hand[MahjongTable.pickDiscard(this.helper.hand)];
         }
      }

      // Turns the chosen tile value into the index of its first occurrence in the hand.
      this.selectedIndex = 0;

      while(this.selectedIndex < this.helper.hand.length && this.helper.hand[this.selectedIndex] != discard) {
         ++this.selectedIndex;
      }

      // Occasional random deviations for seat 0's characters 1 and 4, each at a 1 in 100 chance.
      if(RaceGame.racers[0].character == 1 && MainMIDlet.rollBelow(1, 100)) {
         int opponentSuit = findSuit(RaceGame.racers[0].helper.meldSets, null);
         if(opponentSuit != -1) {
            for(int k = 0; k < this.helper.hand.length && this.helper.hand[k] != -1; ++k) {
               if(this.helper.hand[k] / 10 == opponentSuit) {
                  this.selectedIndex = k;
                  break;
               }
            }
         }
      } else if(RaceGame.racers[0].character == 4 && MainMIDlet.rollBelow(1, 100)) {
         // randomUpTo(handSize + 1) yields 0..handSize, any occupied hand index.
         this.selectedIndex = GameLoop.randomUpTo(this.helper.handSize + 1);
      }

   }

   public boolean chooseTileSet() {
      int targetSuit = findSuit(this.helper.meldSets, this.helper.kongSets);
      if(targetSuit == -1) {
         // With no exposed suit, chooseVoidSuit is asked with -1 and its last argument true to
         // pick one.
         targetSuit = MahjongTable.chooseVoidSuit(this.helper.hand, -1, true);
      }

      // Declines any claim when bit 2 of collectWinPatterns is set and the hand has fewer than 8
      // tiles.
      if(this.helper.handSize < 7 && (MahjongTable.collectWinPatterns(this.helper.hand, this.helper.meldSets, this.helper.kongSets) & 2) != 0) {
         return false;
      } else {
         int setIndex;
         // Takes the first row whose first tile is in the target suit or in suit 3 or 4. An end
         // marker or running past the table yields -1, and selectedIndex stays as it was.
         for(setIndex = 0; setIndex < tileSets.length; ++setIndex) {
            if(tileSets[setIndex][0] == -1) {
               setIndex = -1;
               break;
            }

            if(this.helper.hand[tileSets[setIndex][0]] / 10 == targetSuit || this.helper.hand[tileSets[setIndex][0]] / 10 > 2) {
               break;
            }
         }

         if(setIndex == tileSets.length) {
            setIndex = -1;
         }

         if(setIndex == -1) {
            return false;
         } else {
            this.selectedIndex = setIndex;
            return true;
         }
      }
   }

   // Returns the single suit (below 3) used by the tiles, or -1 if none or mixed.
   public static int findSuit(int[] tiles1, int[] tiles2) {
      int suitFound = -1;

      int i;
      // Reading stops at the first -1. Example: {12, 14, 33, -1} gives 1, since 33 has suit 3 and
      // is ignored, while {12, 24} gives -2, returned as -1. A mixed first array skips the second.
      for(i = 0; i < tiles1.length && tiles1[i] != -1; ++i) {
         if(tiles1[i] / 10 < 3) {
            if(suitFound == -1) {
               suitFound = tiles1[i] / 10;
            } else if(suitFound != tiles1[i] / 10) {
               suitFound = -2;
            }
         }
      }

      if(suitFound == -2) {
         suitFound = -1;
      } else if(tiles2 != null) {
         for(i = 0; i < tiles2.length && tiles2[i] != -1; ++i) {
            if(tiles2[i] / 10 < 3) {
               if(suitFound == -1) {
                  suitFound = tiles2[i] / 10;
               } else if(suitFound != tiles2[i] / 10) {
                  suitFound = -2;
               }
            }
         }

         if(suitFound == -2) {
            suitFound = -1;
         }
      }

      return suitFound;
   }

   /**
    * Accepts every tile; the argument is not examined.
    */
   public boolean accepts(int tile) {
      return true;
   }

   public boolean canKong() {
      // chooseTileSet, and with it any change to selectedIndex, runs only when findKongs reports
      // at least one kong.
      return MahjongTable.findKongs(this.helper.hand, this.helper.melds, this.helper.meldSets) > 0?this.chooseTileSet():false;
   }
}
