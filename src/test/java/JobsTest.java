import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, numbered as in the list of jobs, played through
 * MicroEmulator's Headless host with the keys that RaceGame.keyPressed maps.
 */
public class JobsTest {
  /** Job 1: splash for 2 s, title with music, any key opens the main menu. */
  @Test
  public void job1Start() throws Exception {
    long started = System.currentTimeMillis();
    Game.start();
    // The splash holds the title back for at least 2 s, so start() cannot return sooner.
    assertTrue(System.currentTimeMillis() - started >= 2000);
    // The title music starts on a thread of its own
    Thread.sleep(300);
    // 0 is the title tune; job 3 reads -1 while music is off.
    assertEquals(0, ((Integer) Game.hidden("SoundManager", "midiIndex")).intValue());
    // 35 is none of the named game keys, so this shows that any key leaves the title. 40 is the
    // main menu.
    Game.key(35);
    assertEquals(40, Game.screen());
  }

  /** Job 2: the main menu cycles its entries, chooses one and hides Resume and Continue. */
  @Test
  public void job2MainMenu() throws Exception {
    Game.start();
    Game.key(Game.FIRE);
    // On a fresh store the cursor starts at 2, past the hidden Resume (0) and Continue (1). LEFT
    // wraps to 7, and five RIGHTs go 2, 3, 4, 5, 6, skipping 0 and 1.
    assertEquals(2, Game.getInt("RaceGame", "cursor"));
    Game.key(Game.LEFT);
    assertEquals(7, Game.getInt("RaceGame", "cursor"));
    for (int i = 0; i < 5; i++) {
      Game.key(Game.RIGHT);
    }
    assertEquals(6, Game.getInt("RaceGame", "cursor"));
    // Entry 6 opens screen 80, the about screen that job 5 also reaches.
    Game.key(Game.LEFT_SOFT);
    assertEquals(80, Game.screen());
  }

  /** Job 3: settings are saved, read back at the next start, and guarded while a game is saved. */
  @Test
  public void job3Settings() throws Exception {
    Game.start();
    Game.key(Game.FIRE);
    // Entry 3 is settings, screen 50.
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(50, Game.screen());
    // Every option but the sound
    for (int option = 1; option < 5; option++) {
      Game.key(Game.RIGHT);
      Game.key(Game.FIRE);
    }
    // The defaults are difficulty 0, minimum fan 1, and help and music on, so one FIRE on each
    // option steps it once.
    assertEquals("1", Game.stored("DIF"));
    assertEquals("2", Game.stored("FAN"));
    assertEquals("false", Game.stored("HLP"));

    // restart keeps the store, so the new MIDlet has to read these values back from it.
    Game.restart();
    assertEquals(1, Game.getInt("RaceGame", "difficultyIndex"));
    assertEquals(2, Game.getInt("RaceGame", "minFan"));
    assertEquals(Boolean.FALSE, Game.get("MainMIDlet", "helpEnabled"));
    assertEquals(Boolean.TRUE, Game.hidden("SoundManager", "soundEnabled"));
    assertEquals(Boolean.FALSE, Game.hidden("SoundManager", "musicEnabled"));
    // No title music while music is off
    Thread.sleep(300);
    assertEquals(-1, ((Integer) Game.hidden("SoundManager", "midiIndex")).intValue());

    // With a game saved (CON, written by newGame), choosing settings shows screen 90 first. The
    // left soft key then goes on to 50.
    Game.newGame(0);
    Game.key(Game.RIGHT_SOFT);
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(90, Game.screen());
    Game.key(Game.LEFT_SOFT);
    assertEquals(50, Game.screen());
  }

  /** Job 4: high scores SC0-SC8 are read at the start, a page for each difficulty. */
  @Test
  public void job4HighScores() throws Exception {
    Game.start();
    Object store = Game.cls("SettingsStore").getMethod("open", String.class)
        .invoke(null, "Mahjong2");
    // Written through the game's own store class before the restart, which is when SC0-SC8 are
    // read.
    store.getClass().getMethod("setValue", String.class, String.class)
        .invoke(store, "SC5", "4200");
    store.getClass().getMethod("save").invoke(store);
    Game.restart();
    Game.key(Game.FIRE);
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(60, Game.screen());
    // The three pages wrap: LEFT from the first page gives 2, and two RIGHTs pass 0 and stop on 1.
    Game.key(Game.LEFT);
    assertEquals(2, Game.getInt("RaceGame", "cursor"));
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    assertEquals(1, Game.getInt("RaceGame", "cursor"));
    // SC5 lands in slot 5 of highScores.
    assertEquals(4200, ((int[]) Game.get("RaceGame", "highScores"))[5]);
  }

  /** Job 5: help has two pages of wrapped text; about follows it in the menu. */
  @Test
  public void job5HelpAndAbout() throws Exception {
    Game.start();
    Game.key(Game.FIRE);
    // Three RIGHTs from 2 reach 5, help (screen 70).
    for (int i = 0; i < 3; i++) {
      Game.key(Game.RIGHT);
    }
    Game.key(Game.FIRE);
    assertEquals(70, Game.screen());
    // The help pages wrap: RIGHT goes to page 1, then back to 0.
    Game.key(Game.RIGHT);
    assertEquals(1, Game.getInt("RaceGame", "cursor"));
    assertTrue(((String[]) Game.get("MainMIDlet", "wrappedLines")).length > 1);
    Game.key(Game.RIGHT);
    assertEquals(0, Game.getInt("RaceGame", "cursor"));
    Game.key(Game.RIGHT_SOFT);
    // Four RIGHTs in the menu land on about, screen 80.
    for (int i = 0; i < 4; i++) {
      Game.key(Game.RIGHT);
    }
    Game.key(Game.FIRE);
    assertEquals(80, Game.screen());
  }

  /** Job 6: a new game over a saved one asks first, then story, character and balances. */
  @Test
  public void job6NewGame() throws Exception {
    Game.start();
    Game.newGame(0);
    // With a game just saved, the new-game entry asks first with screen 90. The left soft key goes
    // on to the story, 310.
    Game.key(Game.RIGHT_SOFT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(90, Game.screen());
    Game.key(Game.LEFT_SOFT);
    assertEquals(310, Game.screen());
    Game.key(Game.FIRE);
    for (int i = 0; i < 3; i++) {
      Game.key(Game.RIGHT);
    }
    Game.key(Game.FIRE);
    assertEquals(110, Game.screen());
    // Character 3 starts on 20000 while computer seat 3 starts on 10000. CON and MO0 are written
    // at once.
    assertEquals(3, Game.racerInt(0, "character"));
    assertEquals(20000, Game.racerInt(0, "balance"));
    assertEquals(10000, Game.racerInt(3, "balance"));
    assertEquals("true", Game.stored("CON"));
    assertEquals("20000", Game.stored("MO0"));
  }

  /** Job 7: buying in the shop takes the character's price and saves; a short balance is told. */
  @Test
  public void job7Shop() throws Exception {
    Game.start();
    Game.newGame(3);
    // RIGHT then FIRE opens the shop, 140. Buying passes screens 145 and 360 and returns to 140.
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(140, Game.screen());
    Game.key(Game.LEFT_SOFT);
    assertEquals(145, Game.screen());
    Game.key(Game.FIRE);
    assertEquals(360, Game.screen());
    Game.key(Game.LEFT_SOFT);
    assertEquals(140, Game.waitFor(140, 1000));
    assertEquals(1, ((int[]) Game.get("RaceGame", "itemCounts"))[0]);
    // 10500 is item 0 at character 3's price, five percent over its base, just as item 2 goes from
    // 30000 to 31500 in pricesFollowTheCharacter.
    assertEquals(20000 - 10500, Game.racerInt(0, "balance"));
    assertEquals("9500", Game.stored("MO0"));
    assertEquals("1", Game.stored("TL0"));

    // Four DOWNs pick an item that the remaining 9500 does not cover. String 69 tells the player
    // so, and the balance stays as it was.
    Game.key(Game.LEFT_SOFT);
    for (int i = 0; i < 4; i++) {
      Game.key(Game.DOWN);
    }
    Game.key(Game.FIRE);
    assertEquals(145, Game.screen());
    assertEquals(Game.invokeStatic("MainMIDlet", "getString", 69), Game.get("RaceGame",
        "popupText"));
    assertEquals(9500, Game.racerInt(0, "balance"));
  }

  /** Job 8: a dealt round of 13 tiles (dealer 14) is played to a win or a draw, no tile lost. */
  @Test
  public void job8PlayRound() throws Exception {
    Game.start();
    Game.newGame(0);
    Game.deal();
    // The dealer moves first with 14 tiles. 13 × 3 + 14 = 53 tiles are dealt, so drawFront stands
    // at 53.
    int dealer = Game.getInt("MahjongTable", "dealerSeat");
    assertEquals(dealer, Game.getInt("MahjongTable", "currentSeat"));
    for (int seat = 0; seat < 4; seat++) {
      assertEquals(seat == dealer ? 14 : 13, Game.count(Game.tiles(seat, "hand")));
    }
    assertEquals(53, Game.getInt("MahjongTable", "drawFront"));

    int end = Game.playRound();
    assertTrue(end == 300 || end == 230);
    // Every tile is counted once across four places, 136 in all. The wall left holds wallEnd -
    // drawFront + 1 tiles. The discards hold discardCount + 1, since discardCount is the last
    // index and -1 means none. The rest are each seat's hand, melds and kongs. The gains of a
    // payout sum to zero, and a drawn round counts as zero.
    int tiles = Game.getInt("MahjongTable", "wallEnd") - Game.getInt("MahjongTable", "drawFront")
        + 1 + Game.getInt("MahjongTable", "discardCount") + 1;
    int sum = 0;
    for (int seat = 0; seat < 4; seat++) {
      tiles += Game.count(Game.tiles(seat, "hand")) + Game.count(Game.tiles(seat, "melds"))
          + Game.count(Game.tiles(seat, "kongs"));
      sum += end == 300 ? Game.racerInt(seat, "lastGain") : 0;
    }
    assertEquals(136, tiles);
    assertEquals(0, sum);
  }

  /**
   * Deals a round, then lets a seat win it on its own draw with the given fan, one seat holding
   * the given balance, and waits for the payout.
   */
  private static void selfDraw(int winner, int fan, int seat, int balance) throws Exception {
    Game.newGame(0);
    Game.deal();
    // Set under the loop's lock so that no tick sees the seat, winner and fan half-changed before
    // 270 opens.
    synchronized (Game.loop()) {
      Game.set("MahjongTable", "currentSeat", winner);
      Game.set("RaceGame", "winnerIndex", winner);
      Game.set("RaceGame", "lastResult", fan);
      // balance is a public field of HandSolver, set on the racer object itself.
      Game.cls("HandSolver").getField("balance").set(Game.racer(seat), balance);
      Game.open(270);
    }
    assertEquals(300, Game.waitFor(300, 2000));
  }

  /** Job 9: the winner, the payout, the dealer and wind passing on, a bankrupt seat refilled. */
  @Test
  public void job9RoundEnd() throws Exception {
    Game.start();
    selfDraw(1, 3, 2, 1000);
    // With dealer 3, passing the deal wraps to seat 0, and the round wind reads 1 afterwards.
    Game.set("MahjongTable", "dealerSeat", 3);
    // On a fan 3 self-draw each of the three other seats pays 2000, and the winner takes 6000.
    // Seat 2 goes from 1000 to -1000.
    assertEquals(6000, Game.racerInt(1, "lastGain"));
    assertEquals(-2000, Game.racerInt(0, "lastGain"));
    assertEquals(8000, Game.racerInt(0, "balance"));
    assertEquals(-1000, Game.racerInt(2, "balance"));

    Game.key(Game.FIRE);
    assertEquals(350, Game.screen());
    assertEquals(0, Game.getInt("MahjongTable", "dealerSeat"));
    assertEquals(1, Game.getInt("MahjongTable", "roundWind"));
    // Seat 2, left below zero, is refilled to 40000.
    assertEquals(40000, Game.racerInt(2, "balance"));
    int[] items = (int[]) Game.get("RaceGame", "itemCounts");
    // Screen 350 gives the item under the cursor, one of it. The test expects that item not to be
    // 2, 4 or 5.
    int item = Game.getInt("RaceGame", "cursor");
    assertEquals(1, items[item]);
    assertTrue(item != 2 && item != 4 && item != 5);

    Game.key(Game.FIRE);
    assertEquals(90, Game.waitFor(90, 1000));
    Game.key(Game.RIGHT_SOFT);
    assertEquals(280, Game.waitFor(280, 1000));
  }

  /** Job 10: a balance of a million ends the game won and enters the high scores. */
  @Test
  public void job10GameEnd() throws Exception {
    Game.start();
    // Seat 0, at 990000, self-draws with fan 7. 32000 from each of three seats brings it to
    // 1086000, past a million.
    selfDraw(0, 7, 0, 990000);
    Game.key(Game.FIRE);
    assertEquals(330, Game.screen());
    assertEquals(Boolean.TRUE, Game.get("RaceGame", "wonGame"));
    assertEquals(1086000, ((int[]) Game.get("RaceGame", "highScores"))[0]);
    assertEquals("1086000", Game.stored("SC0"));
    // Ending the game clears the saved game, CON.
    assertEquals("false", Game.stored("CON"));
    Game.key(Game.FIRE);
    assertEquals(40, Game.screen());
  }

  /** Job 11: items are used from the board before a deal and from the in-game menu. */
  @Test
  public void job11Items() throws Exception {
    Game.start();
    Game.newGame(0);
    int[] items = (int[]) Game.get("RaceGame", "itemCounts");
    // The counts are written straight into the game's array so the board has items to use.
    items[0] = 1;
    items[3] = 1;
    Game.key(Game.FIRE);
    assertEquals(280, Game.waitFor(280, 2000));
    for (int i = 0; i < 3; i++) {
      Game.key(Game.RIGHT);
    }
    // Item 3 is refused on the board with string 67, yet it works from the in-game menu below.
    Game.key(Game.FIRE);
    assertEquals(Game.invokeStatic("MainMIDlet", "getString", 67), Game.get("RaceGame",
        "popupText"));
    for (int i = 0; i < 3; i++) {
      Game.key(Game.LEFT);
    }
    // Item 0 asks first with screen 90. The left soft key confirms it, sets event 0 and uses the
    // item up.
    Game.key(Game.FIRE);
    assertEquals(90, Game.screen());
    Game.key(Game.LEFT_SOFT);
    assertEquals(160, Game.waitFor(160, 5000));
    boolean[] events = (boolean[]) Game.get("RaceGame", "eventFlags");
    assertTrue(events[0]);
    assertEquals(0, items[0]);

    Thread.sleep(150);
    Game.key(Game.RIGHT_SOFT);
    // 220 is the in-game menu and 240 its item list.
    assertEquals(220, Game.screen());
    Game.key(Game.FIRE);
    assertEquals(240, Game.screen());
    for (int i = 0; i < 3; i++) {
      Game.key(Game.RIGHT);
    }
    Game.key(Game.FIRE);
    Game.key(Game.LEFT_SOFT);
    assertEquals(160, Game.screen());
    assertTrue(events[3]);
    assertEquals(0, items[3]);
  }

  /** Job 12: the in-game menu's options, then the main menu and Resume back to the round. */
  @Test
  public void job12InGameMenu() throws Exception {
    Game.start();
    Game.newGame(0);
    Game.deal();
    Thread.sleep(150);
    Game.key(Game.RIGHT_SOFT);
    assertEquals(220, Game.screen());
    // The third entry opens options. Inside, the third entry toggles help and saves HLP at once,
    // and the entry after it returns to the turn.
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(Boolean.TRUE, Game.get("RaceGame", "optionsOpened"));
    Game.key(Game.RIGHT);
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals("false", Game.stored("HLP"));
    Game.key(Game.RIGHT);
    Game.key(Game.FIRE);
    assertEquals(160, Game.screen());

    Game.key(Game.RIGHT_SOFT);
    Game.key(Game.LEFT);
    Game.key(Game.FIRE);
    assertEquals(40, Game.screen());
    // With a round running, Resume is shown and the cursor starts on it.
    assertEquals(0, Game.getInt("RaceGame", "cursor"));
    Game.key(Game.FIRE);
    assertEquals(160, Game.screen());
  }

  /** Job 13: Continue after a restart brings back the saved game. */
  @Test
  public void job13Continue() throws Exception {
    Game.start();
    Game.newGame(5);
    // Set and saved under the lock so that no tick runs between the changes and saveProgress.
    synchronized (Game.loop()) {
      Game.set("MahjongTable", "dealerSeat", 2);
      Game.set("MahjongTable", "roundWind", 1);
      ((int[]) Game.get("RaceGame", "itemCounts"))[4] = 2;
      Game.call("saveProgress");
    }
    Game.restart();
    Game.key(Game.FIRE);
    // After the restart Continue (1) is the first entry, and the cursor starts on it.
    assertEquals(1, Game.getInt("RaceGame", "cursor"));
    Game.key(Game.FIRE);
    assertEquals(110, Game.screen());
    assertEquals(5, Game.racerInt(0, "character"));
    // Character 5 starts on 5000, as startingBalancesFollowTheCharacter shows, and that value
    // comes back from the store.
    assertEquals(5000, Game.racerInt(0, "balance"));
    assertEquals(10000, Game.racerInt(3, "balance"));
    assertEquals(2, Game.getInt("MahjongTable", "dealerSeat"));
    assertEquals(1, Game.getInt("MahjongTable", "roundWind"));
    assertEquals(2, ((int[]) Game.get("RaceGame", "itemCounts"))[4]);
  }

  /** Job 14: the main menu's right soft key and its Exit entry destroy the MIDlet. */
  @Test
  public void job14Exit() throws Exception {
    // Way 0 uses the right soft key. Way 1 uses the Exit entry, 7, reached by LEFT from 2.
    for (int way = 0; way < 2; way++) {
      Game.start();
      Object midlet = MIDletBridge.getCurrentMIDlet();
      Game.key(Game.FIRE);
      if (way == 0) {
        Game.key(Game.RIGHT_SOFT);
      } else {
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
      }
      Thread.sleep(300);
      // Both ways set quit, and the emulator no longer holds the destroyed MIDlet.
      assertEquals(Boolean.TRUE, Game.field(Game.loop(), "quit"));
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
  }
}
