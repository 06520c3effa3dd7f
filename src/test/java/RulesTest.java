/*
 * Checks the rules the game's jobs depend on, in two ways. Tests that use no phone API call
 * MahjongTable, HandSolver, RaceGame, GameLoop and MainMIDlet directly, and each one starts from
 * the static table that table() rebuilds. Tests that need the emulator first run Game.start and
 * reach the running game's classes by reflection. They change its state inside synchronized
 * (Game.loop()) so that no tick, paint or key runs halfway through a setup. Those game copies keep
 * static fields of their own, so table() has no effect on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on. Pure rules run on this test's own copy of the classes; those
 * that need the phone (record stores, fonts, screens) run in the game started by Game.
 */
public class RulesTest {
  /**
   * The rule classes keep their table in static fields, so without this reset each test would
   * inherit the previous test's seats, flags and discards.
   */
  @Before
  public void table() {
    for (int seat = 0; seat < 4; seat++) {
      RaceGame.racers[seat] = new HandSolver(seat);
      RaceGame.racers[seat].reset();
      MahjongTable.noDiscardYet[seat] = false;
    }
    for (int i = 0; i < RaceGame.eventFlags.length; i++) {
      RaceGame.eventFlags[i] = false;
    }
    MahjongTable.currentSeat = 0;
    MahjongTable.dealerSeat = 0;
    MahjongTable.roundWind = 0;
    MahjongTable.fillEmpty(MahjongTable.discards);
    // A discardCount of -1 means no discards, so the first ++discardCount writes slot 0.
    MahjongTable.discardCount = -1;
  }

  /**
   * Returns an array of the given length with every slot empty and the given tiles copied to the
   * front. For example, tiles(4, 34) holds 34 and then three empty slots. If more tiles are given
   * than the length, arraycopy throws.
   */
  private static int[] tiles(int length, int... tiles) {
    int[] slots = new int[length];
    MahjongTable.fillEmpty(slots);
    System.arraycopy(tiles, 0, slots, 0, tiles.length);
    return slots;
  }

  /**
   * Scores a hand for a seat with two empty four-slot arrays as the other arguments. The seat's
   * helper arrays are still read, as concealedKongsCountTheirFan shows.
   */
  private static int fan(int seat, int... hand) {
    return MahjongTable.bestFan(tiles(14, hand), seat, tiles(4), tiles(4));
  }

  @Test
  public void bestFanScoresOnlyWinningHands() {
    // Three runs, a triplet and a pair on a self-draw: one fan for drawing it
    assertEquals(1, fan(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10, 20, 20));
    // 41 and 42 make no pair, so this hand forms no win and bestFan returns -1.
    assertEquals(-1, fan(0, 0, 1, 2, 11, 12, 13, 24, 25, 26, 30, 30, 30, 41, 42));
    // One suit, triplets: single suit 3, full flush 4, self-draw 1
    assertEquals(8, fan(0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4));
    // A triplet of the round wind that is also the seat wind: two fan
    assertEquals(3, fan(0, 0, 1, 2, 11, 12, 13, 24, 25, 26, 30, 30, 30, 41, 41));
    // Thirteen orphans (ranks 0 and 8 of each suit, every honor, one pair): six fan, and one
    // for drawing it
    assertEquals(7, fan(0, 0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 40, 41, 42, 42));

    // Another seat's discard completes the hand: no self-draw fan, item 8 adds one, a first
    // turn adds seven
    MahjongTable.currentSeat = 1;
    // With seat 1 as the current seat and tile 20 on top of the discards, the hand's last 20
    // counts as claimed from that discard, not drawn.
    MahjongTable.discards[++MahjongTable.discardCount] = 20;
    assertEquals(0, fan(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10, 20));
    // Item flag 8 raises the fan of the discard win from 0 to 1.
    RaceGame.eventFlags[8] = true;
    assertEquals(1, fan(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10, 20));
    // A win before this seat has discarded adds seven, so the fan goes from 1 to 8.
    MahjongTable.noDiscardYet[0] = true;
    assertEquals(8, fan(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10, 20));
  }

  @Test
  public void concealedKongsCountTheirFan() {
    int[] hand = tiles(14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 20, 20);
    int[] kong = tiles(4, 34);
    // Only helper.kongs differs between the two calls. A kong of 32 scores otherWind, while a kong
    // of 30, the round and seat wind here, scores two more.
    System.arraycopy(new int[] {32, 32, 32, 32}, 0, RaceGame.racers[0].helper.kongs, 0, 4);
    int otherWind = MahjongTable.bestFan(hand, 0, tiles(4), kong);
    System.arraycopy(new int[] {30, 30, 30, 30}, 0, RaceGame.racers[0].helper.kongs, 0, 4);
    assertEquals(otherWind + 2, MahjongTable.bestFan(hand, 0, tiles(4), kong));

    // A concealed kong of dragons keeps its fan beside an exposed pung of the round wind
    hand = tiles(14, 0, 1, 2, 11, 12, 13, 20, 20);
    kong = tiles(4, 44);
    System.arraycopy(new int[] {40, 40, 40, 40}, 0, RaceGame.racers[0].helper.kongs, 0, 4);
    // The dragon kong of 40 stays the same while the exposed meld changes from 25s to 30s. The
    // assertion expects exactly two fan more, so the dragon kong's fan is not lost.
    System.arraycopy(new int[] {25, 25, 25}, 0, RaceGame.racers[0].helper.melds, 0, 3);
    int otherPung = MahjongTable.bestFan(hand, 0, tiles(4, 22), kong);
    System.arraycopy(new int[] {30, 30, 30}, 0, RaceGame.racers[0].helper.melds, 0, 3);
    assertEquals(otherPung + 2, MahjongTable.bestFan(hand, 0, tiles(4, 32), kong));
  }

  @Test
  public void claimsArePungForAnySeatAndChowForTheNextSeatOnly() {
    MahjongTable.currentSeat = 1;
    // The hand holds two 5s for a pung of 5, and 6 and 7 for a run with 8. The expected result for
    // 8 changes with the seat argument. Tile 32 fails because honors form no runs, as isRun shows.
    int[] hand = tiles(14, 5, 5, 6, 7, 30, 31);
    assertTrue(MahjongTable.hasMeld(hand, 5, 2, 3));
    assertFalse(MahjongTable.hasMeld(hand, 8, 2, 2));
    assertTrue(MahjongTable.hasMeld(hand, 8, 1, 2));
    assertFalse(MahjongTable.hasMeld(hand, 8, 1, 3));
    assertFalse(MahjongTable.hasMeld(hand, 32, 1, 2));
  }

  @Test
  public void meldOptionsAndKongsAreListed() {
    int[] hand = tiles(14, 3, 4, 6, 6);
    assertEquals(0, MahjongTable.countMeldOptions(hand, 5, false));
    // Tile 5 completes 3-4-5 and 4-5-6, and the second run can take either copy of 6, which gives
    // three options. Only rows 0 to 2 of tileSets are filled, so row 3 starts with -1.
    assertEquals(3, MahjongTable.countMeldOptions(hand, 5, true));
    assertArrayEquals(new int[] {0, 1, 1}, HandSolver.tileSets[0]);
    assertEquals(-1, HandSolver.tileSets[3][0]);
    // For tile 6, the pair of 6s makes a pung. No run is possible because the hand holds no 5, so
    // there is one option.
    assertEquals(1, MahjongTable.countMeldOptions(hand, 6, true));
    assertArrayEquals(new int[] {2, 3, 2}, HandSolver.tileSets[0]);
    // Two runs of one rank each, taken with every copy: fifteen ways
    assertEquals(15, MahjongTable.countMeldOptions(tiles(14, 1, 1, 2, 2, 2, 4, 4, 4), 3, true));

    // Four equal tiles in the hand, and one tile that extends an exposed triplet
    assertEquals(2, MahjongTable.findKongs(tiles(14, 7, 7, 7, 7, 9), tiles(16, 9, 9, 9),
        tiles(4, 2)));
    // Row 0 lists the hand slots of the four 7s. Row 1 lists slot 4, where the 9 sits that extends
    // the exposed 9s.
    assertArrayEquals(new int[] {0, 1, 2, 3}, HandSolver.tileSets[0]);
    assertArrayEquals(new int[] {4, -1, -1, -1}, HandSolver.tileSets[1]);
    assertEquals(-1, HandSolver.tileSets[2][0]);
  }

  @Test
  public void runsTakeThreeRanksOfOneSuitInAnyOrder() {
    // Runs accept their ranks in any order. They fail across the 8-to-10 suit boundary, with a
    // repeated rank, or among honors such as 30 to 32.
    assertTrue(MahjongTable.isRun(5, 3, 4));
    assertTrue(MahjongTable.isRun(3, 5, 4));
    assertTrue(MahjongTable.isRun(14, 13, 15));
    assertFalse(MahjongTable.isRun(8, 10, 9));
    assertFalse(MahjongTable.isRun(1, 1, 2));
    assertFalse(MahjongTable.isRun(30, 31, 32));
  }

  @Test
  public void sortTilesPutsEmptySlotsLast() {
    int[] hand = {5, -1, 3, 41, -1, 1};
    // Tiles sort in ascending order and -1 slots go to the end.
    MahjongTable.sortTiles(hand);
    assertArrayEquals(new int[] {1, 3, 5, 41, -1, -1}, hand);
  }

  @Test
  public void pricesFollowTheCharacter() {
    RaceGame game = new RaceGame();
    // The base price of item 2 is 30000. Character 3 pays 5% more (31500) and character 5 pays 5%
    // less (28500).
    assertEquals(30000, game.getItemPrice(2));
    RaceGame.racers[0].character = 3;
    assertEquals(31500, game.getItemPrice(2));
    RaceGame.racers[0].character = 5;
    assertEquals(28500, game.getItemPrice(2));
  }

  @Test
  public void randomUpToStaysBelowItsMaximum() {
    boolean[] seen = new boolean[3];
    for (int i = 0; i < 1000; i++) {
      // A result of 3 or more, or below 0, would throw here. After 1000 draws every value from 0
      // to 2 must have come up.
      seen[GameLoop.randomUpTo(3)] = true;
    }
    assertArrayEquals(new boolean[] {true, true, true}, seen);
  }

  @Test
  public void startingBalancesFollowTheCharacter() throws Exception {
    Game.start();
    Game.newGame(0);
    int[] balances = {10000, 6666, 5000};
    int[] characters = {0, 2, 5};
    for (int i = 0; i < characters.length; i++) {
      // Holding the lock makes the screen change, cursor and key state all reach handleInput
      // within the same pause between ticks.
      synchronized (Game.loop()) {
        Game.open(100);
        Game.set("RaceGame", "cursor", characters[i]);
        Game.set("RaceGame", "keyState", 0x10);
        Game.call("handleInput");
      }
      assertEquals(balances[i], Game.racerInt(0, "balance"));
    }
  }

  /** Sets up a win and opens the payout; returns the four gains. */
  private static int[] payout(int winner, int discarder, int level, boolean doubled)
      throws Exception {
    synchronized (Game.loop()) {
      ((boolean[]) Game.get("RaceGame", "eventFlags"))[6] = doubled;
      Game.set("RaceGame", "winnerIndex", winner);
      Game.set("MahjongTable", "currentSeat", discarder);
      Game.set("RaceGame", "lastResult", level);
      Game.open(300);
    }
    int[] gains = new int[4];
    for (int seat = 0; seat < 4; seat++) {
      gains[seat] = Game.racerInt(seat, "lastGain");
    }
    return gains;
  }

  @Test
  public void payoutDoublesPerFanUpToSeven() throws Exception {
    Game.start();
    Game.newGame(0);
    Game.deal();
    // A self-draw at fan 3: each of the three losers pays 2000 and the winner gains 6000, so the
    // gains sum to zero.
    assertArrayEquals(new int[] {-2000, -2000, 6000, -2000}, payout(2, 2, 3, false));
    // A discard win at fan 9: only seat 3 pays, and seat 1 gains the same 64000.
    assertArrayEquals(new int[] {0, 64000, 0, -64000}, payout(1, 3, 9, false));
    // Fan 5 with the double flag: only the discarder, seat 0, pays 16000.
    assertArrayEquals(new int[] {-16000, 0, 16000, 0}, payout(2, 0, 5, true));
  }

  @Test
  public void gameEndEntersTheScoreOnce() throws Exception {
    Game.start();
    Game.newGame(0);
    int[] scores = (int[]) Game.get("RaceGame", "highScores");
    synchronized (Game.loop()) {
      // With the top three scores at 5000, 3000 and 1000, a final balance of 4000 is inserted at
      // index 1 and shifts 3000 down to index 2.
      System.arraycopy(new int[] {5000, 3000, 1000}, 0, scores, 0, 3);
      Game.cls("HandSolver").getField("balance").set(Game.racer(0), 4000);
      Game.open(330);
    }
    assertArrayEquals(new int[] {5000, 4000, 3000}, new int[] {scores[0], scores[1], scores[2]});
    assertEquals("4000", Game.stored("SC1"));
    assertEquals("3000", Game.stored("SC2"));
    assertEquals(Boolean.FALSE, Game.get("RaceGame", "wonGame"));
  }

  @Test
  public void settingsStoreKeepsItsValues() throws Exception {
    Game.start();
    // Record stores need the emulator, so Game.start runs first even though this is the test's own
    // copy of SettingsStore. The store is named RulesTest so the game's Mahjong2 is left alone.
    SettingsStore store = SettingsStore.open("RulesTest");
    assertEquals(null, store.getValue("A"));
    store.setValue("A", "1");
    store.setValue("B", "two");
    store.save();
    // Reopening reads back only what save wrote. It also shows that overwriting A leaves B
    // unchanged.
    store = SettingsStore.open("RulesTest");
    assertEquals("1", store.getValue("A"));
    store.setValue("A", "3");
    store.save();
    store = SettingsStore.open("RulesTest");
    assertEquals("3", store.getValue("A"));
    assertEquals("two", store.getValue("B"));
  }

  @Test
  public void missingOrEmptySettingsFallBackToDefaults() throws Exception {
    Game.start();
    assertEquals(0, Game.getInt("RaceGame", "difficultyIndex"));
    assertEquals(1, Game.getInt("RaceGame", "minFan"));
    assertEquals(Boolean.TRUE, Game.get("MainMIDlet", "helpEnabled"));
    assertEquals(Boolean.TRUE, Game.hidden("SoundManager", "musicEnabled"));
    assertEquals(0, ((int[]) Game.get("RaceGame", "highScores"))[8]);
    SettingsStore store = SettingsStore.open("Mahjong2");
    // After a restart, empty strings must load as the defaults checked above, just as missing keys
    // do.
    store.setValue("DIF", "");
    store.setValue("FAN", "");
    store.setValue("SC8", "");
    store.save();
    Game.restart();
    assertEquals(0, Game.getInt("RaceGame", "difficultyIndex"));
    assertEquals(1, Game.getInt("RaceGame", "minFan"));
    assertEquals(0, ((int[]) Game.get("RaceGame", "highScores"))[8]);
  }

  /**
   * The timeout stops the test if wrapping keeps running, for example on a one-pixel width.
   */
  @Test(timeout = 60000)
  public void textWrapsAtTheWidthAndAtTilde() throws Exception {
    Game.start();
    // The width of 200 fits the whole text, so only the tilde forces the break.
    Game.invokeStatic("MainMIDlet", "wrapText", "aaa bbb~ccc", -1, 200);
    assertArrayEquals(new String[] {"aaa bbb", "ccc"},
        (String[]) Game.get("MainMIDlet", "wrappedLines"));
    Object renderer = Game.get("RaceGame", "graphics");
    int width = ((Integer) renderer.getClass().getMethod("getTextWidth", String.class)
        .invoke(renderer, "aa bb")).intValue();
    // The width is one pixel more than "aa bb", so "aa bb" fits on a line and " cc" does not.
    Game.invokeStatic("MainMIDlet", "wrapText", "aa bb cc", -1, width + 1);
    assertArrayEquals(new String[] {"aa bb", "cc"},
        (String[]) Game.get("MainMIDlet", "wrappedLines"));
    // A character wider than the line still takes a line of its own
    Game.invokeStatic("MainMIDlet", "wrapText", "ab", -1, 1);
    assertArrayEquals(new String[] {"a", "b"}, (String[]) Game.get("MainMIDlet", "wrappedLines"));
  }

  /** Starts a SoundManager call on a thread of its own. */
  private static Thread soundCall(final String method, final Object... args) {
    // Runs the call on its own thread so that it can block without stalling the test. Any failure
    // ends that thread as a RuntimeException, and the test then detects it through isAlive.
    Thread call = new Thread() {
      public void run() {
        try {
          Game.invokeStatic("SoundManager", method, args);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    call.start();
    return call;
  }

  @Test
  public void soundCallsGoOnWhileAQueuedSoundWaits() throws Exception {
    Game.start();
    // Waits for the busy flag to clear, such as while the title music starts, so the sounds below
    // start from an idle manager.
    while (((Boolean) Game.hidden("SoundManager", "busy")).booleanValue()) {
      Thread.sleep(10);
    }
    Thread queued;
    // Holding the sound thread's lock keeps a first sound from starting, as a slow player would
    synchronized (Game.hidden("SoundManager", "instance")) {
      // While the test holds this lock, sound 4 cannot start and sound 5 waits behind it.
      // stopSound must still return within 2 s.
      Game.invokeStatic("SoundManager", "playSound", 4, false);
      queued = soundCall("playSound", 5, false);
      Thread.sleep(300);
      Thread stop = soundCall("stopSound", 5);
      stop.join(2000);
      assertFalse(stop.isAlive());
    }
    // Once the lock is released, the queued playSound must finish within 5 s.
    queued.join(5000);
    assertFalse(queued.isAlive());
  }

  @Test
  public void alignPositionAnchorsEachAxis() {
    // Flags 2 and 4 subtract half of the width or all of it from x, and flags 16 and 32 do the
    // same with the height on y. For example, 100 - 40/2 = 80 and 50 - 20/2 = 40, while 4 | 32
    // gives 60 and 30.
    MainMIDlet.alignPosition(100, 50, 40, 20, 2 | 16);
    assertEquals(80, MainMIDlet.posX);
    assertEquals(40, MainMIDlet.posY);
    MainMIDlet.alignPosition(100, 50, 40, 20, 0);
    assertEquals(100, MainMIDlet.posX);
    assertEquals(50, MainMIDlet.posY);
    MainMIDlet.alignPosition(100, 50, 40, 20, 4 | 32);
    assertEquals(60, MainMIDlet.posX);
    assertEquals(30, MainMIDlet.posY);
  }

  @Test
  public void swapBeforePlayWorksWhenAComputerSeatDeals() throws Exception {
    Game.start();
    Game.newGame(0);
    Game.set("MahjongTable", "dealerSeat", 1);
    ((int[]) Game.get("RaceGame", "itemCounts"))[2] = 1;
    Game.key(Game.FIRE);
    Game.waitFor(280, 2000);
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    Game.key(Game.LEFT_SOFT);
    assertEquals(320, Game.waitFor(320, 5000));
    // The swap screen opens while seat 1, a computer seat, holds the turn.
    assertEquals(1, Game.getInt("MahjongTable", "currentSeat"));
    Game.key(Game.UP);
    assertTrue(((boolean[]) Game.get("RaceGame", "selectedFlags"))[0]);
    Game.key(Game.FIRE);
    assertTrue(Game.screen() != 320);
    // The player is not the dealer, so after the swap the hand keeps 13 tiles.
    assertEquals(13, Game.count(Game.tiles(0, "hand")));
  }

  /** Discards the player's first tile, then opens the turn change (screen 260). */
  private static void nextTurn(int discarder) throws Exception {
    // Callers hold the loop lock, so the discard, the seat change and screen 260 all take effect
    // between two ticks.
    Object table = Game.field(Game.racer(0), "helper");
    table.getClass().getMethod("discardTile", int.class).invoke(table, 0);
    Game.set("MahjongTable", "currentSeat", discarder);
    Game.open(260);
  }

  @Test
  public void extraTurnDrawToWinAndTheEmptyWall() throws Exception {
    Game.start();
    Game.newGame(0);
    Game.deal();
    boolean[] events = (boolean[]) Game.get("RaceGame", "eventFlags");
    synchronized (Game.loop()) {
      // Flag 3 gives an extra turn: after seat 0 discards, the turn must come back to seat 0 and
      // the flag must be used up.
      events[3] = true;
      nextTurn(0);
    }
    assertEquals(160, Game.waitFor(160, 1000));
    assertEquals(0, Game.getInt("MahjongTable", "currentSeat"));
    assertFalse(events[3]);
    assertEquals(14, Game.count(Game.tiles(0, "hand")));

    synchronized (Game.loop()) {
      nextTurn(3);
      // The hand is one 20 short of a win and a 20 is placed in the wall. With flag 4 set, the
      // round must reach screen 200.
      System.arraycopy(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10, 20}, 0,
          Game.tiles(0, "hand"), 0, 13);
      ((int[]) Game.get("MahjongTable", "wall"))[Game.getInt("MahjongTable", "drawFront") + 5] =
          20;
      events[4] = true;
    }
    assertEquals(200, Game.waitFor(200, 1000));

    synchronized (Game.loop()) {
      events[4] = false;
      // Moving drawFront past wallEnd empties the wall, so the next turn ends the round as a draw
      // on screen 230.
      Game.set("MahjongTable", "drawFront", Game.getInt("MahjongTable", "wallEnd") + 1);
      nextTurn(1);
    }
    assertEquals(230, Game.waitFor(230, 1000));
  }
}
