import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs MainMIDlet in MicroEmulator's Headless host inside the test JVM, presses
 * keys through the display and reads the game's static state through the MIDlet's class loader.
 */
public class Game {
  /**
   * Device key codes handed to the display's keyPressed, which RaceGame.keyPressed maps to its own
   * key state.
   */
  public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2,
      LEFT = -3, RIGHT = -4;
  /**
   * Loader of the MIDlet now running, null until the emulator has been started once in this JVM.
   * Every read of game state goes through it, because this test's own copies of the classes hold
   * separate statics.
   */
  private static ClassLoader loader;

  /** Starts the game with empty record stores, as on a new phone, and waits for the title. */
  public static void start() throws Exception {
    launch(true);
  }

  /** Exits the running game and starts it again with the record stores it left. */
  public static void restart() throws Exception {
    launch(false);
  }

  private static synchronized void launch(boolean wipe) throws Exception {
    if (loader == null) {
      // Headless.main runs only once. Later launches reuse the emulator and only replace the
      // MIDlet.
      Headless.main(new String[] {"--appclasspath", "target/classes", "MainMIDlet"});
    } else {
      // A game that has already quit, as after job 14's exit, is not stopped again.
      if (!((Boolean) field(loop(), "quit")).booleanValue()) {
        cls("GameLoop").getMethod("stop").invoke(loop());
      }
      // Both game threads call notifyDestroyed once they see quit
      Thread.sleep(300);
      // Deleting the stores before initMIDlet makes the new instance read an empty store, so
      // start() sees the defaults.
      if (wipe) {
        MIDletBridge.getRecordStoreManager().deleteStores();
      }
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    // Taken again after every launch so that reads reach the new MIDlet's classes, not those of
    // the one just destroyed.
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    // 30 is the title screen; the 5000 ms covers the 2 s splash.
    if (waitFor(30, 5000) != 30) {
      throw new IllegalStateException("title not reached: " + screen());
    }
  }

  public static Class<?> cls(String name) throws Exception {
    return loader.loadClass(name);
  }

  public static Object get(String cls, String field) throws Exception {
    return cls(cls).getField(field).get(null);
  }

  public static int getInt(String cls, String field) throws Exception {
    return ((Integer) get(cls, field)).intValue();
  }

  public static void set(String cls, String field, Object value) throws Exception {
    cls(cls).getField(field).set(null, value);
  }

  /** A private static field of a game class. */
  public static Object hidden(String cls, String name) throws Exception {
    Field f = cls(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /**
   * The first public method with that name and argument count wins, so overloads of equal arity
   * are not told apart. Boxed arguments are unboxed by invoke.
   */
  public static Object invokeStatic(String cls, String method, Object... args) throws Exception {
    for (Method m : cls(cls).getMethods()) {
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  public static Object field(Object target, String field) throws Exception {
    Field f = null;
    // Walks up the class chain until the field is found. A name declared nowhere runs off the top
    // of the chain and fails with a NullPointerException.
    for (Class<?> c = target.getClass(); f == null; c = c.getSuperclass()) {
      try {
        f = c.getDeclaredField(field);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    f.setAccessible(true);
    return f.get(target);
  }

  public static int screen() throws Exception {
    return getInt("RaceGame", "screenId");
  }

  /** The GameScreen whose synchronized methods run every tick, paint and key. */
  public static Object loop() throws Exception {
    return get("GameScreen", "instance");
  }

  /** The RaceGame screen object that the game runs. */
  public static Object raceGame() throws Exception {
    Field f = cls("GameLoop").getDeclaredField("screens");
    f.setAccessible(true);
    // Slot 0 of the loop's screens holds the RaceGame.
    return ((Object[]) f.get(loop()))[0];
  }

  /** Calls a RaceGame instance method between two ticks. */
  public static Object call(String method, Object... args) throws Exception {
    Object game = raceGame();
    for (Method m : game.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
        // Holding this lock keeps tick, paint and key handling out until the call returns.
        synchronized (loop()) {
          return m.invoke(game, args);
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** Opens a screen between two ticks, as the game's own changeScreen does. */
  public static void open(int screen) throws Exception {
    call("changeScreen", Integer.valueOf(screen));
  }

  /** Presses and releases a key, then waits until the game has taken it or for 400 ms. */
  public static void key(int code) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    display.keyReleased(code);
    // First waits up to 200 ms for the game to record the key, then up to 400 ms for it to consume
    // it. A key never seen simply falls through both waits.
    long end = System.currentTimeMillis() + 200;
    while (getInt("RaceGame", "keyState") == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    end = System.currentTimeMillis() + 400;
    while (getInt("RaceGame", "keyState") != 0 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    // Gives the screen change caused by the key time to finish before the caller reads state.
    Thread.sleep(100);
  }

  /** Waits for a screen for up to the given time; returns the screen reached. */
  public static int waitFor(int screen, long millis) throws Exception {
    // Never throws on timeout; callers compare the returned screen themselves.
    long end = System.currentTimeMillis() + millis;
    while (screen() != screen && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    return screen();
  }

  public static Object racer(int seat) throws Exception {
    return ((Object[]) get("RaceGame", "racers"))[seat];
  }

  public static int racerInt(int seat, String name) throws Exception {
    return ((Integer) field(racer(seat), name)).intValue();
  }

  /** One of a seat's MahjongTable tile arrays: hand, melds, kongs, meldSets, kongSets. */
  public static int[] tiles(int seat, String name) throws Exception {
    return (int[]) field(field(racer(seat), "helper"), name);
  }

  public static int count(int[] tiles) {
    int n = 0;
    for (int tile : tiles) {
      // -1 marks an empty slot.
      if (tile != -1) {
        n++;
      }
    }
    return n;
  }

  /** A value of the game's record store Mahjong2, read the way the game reads it. */
  public static String stored(String key) throws Exception {
    // Opened through the MIDlet's loader so the emulator's record store is read, as the game
    // itself reads it.
    Object store = cls("SettingsStore").getMethod("open", String.class).invoke(null, "Mahjong2");
    return (String) store.getClass().getMethod("getValue", String.class).invoke(store, key);
  }

  /** From the title: a new game with the given character, up to the play-or-shop screen. */
  public static void newGame(int character) throws Exception {
    // Leaves the title, then takes the menu entry under the cursor, which on a fresh store is the
    // new game. Over a saved game the menu shows screen 90 first, as job 6 does.
    key(FIRE);
    key(FIRE);
    waitFor(310, 1000);
    key(FIRE);
    for (int i = 0; i < character; i++) {
      key(RIGHT);
    }
    key(FIRE);
    if (waitFor(110, 1000) != 110) {
      throw new IllegalStateException("play-or-shop screen not reached: " + screen());
    }
  }

  /** From the play-or-shop screen: skips the item board and waits for the first turn. */
  public static void deal() throws Exception {
    // 280 is the item board, and the right soft key leaves it without using an item. 160 is a
    // turn.
    key(FIRE);
    waitFor(280, 2000);
    key(RIGHT_SOFT);
    if (waitFor(160, 5000) != 160) {
      throw new IllegalStateException("no turn after the deal: " + screen());
    }
  }

  /**
   * Plays the player's seat until the round ends: discards the tile under the cursor, claims
   * every discard it is offered and declares every win. Returns 300 (payout) or 230 (drawn).
   */
  public static int playRound() throws Exception {
    // Allows two minutes of wall time for a whole round. Screen 370 also ends the loop and is
    // returned as it is.
    long end = System.currentTimeMillis() + 120000;
    while (System.currentTimeMillis() < end) {
      int screen = screen();
      if (screen == 300 || screen == 230 || screen == 370) {
        return screen;
      } else if (screen == 160 && getInt("MahjongTable", "currentSeat") == 0) {
        // Rechecks after the pause so that FIRE is not sent once the turn has already moved on.
        Thread.sleep(120);
        if (screen() == 160) {
          key(FIRE);
        }
      } else if (screen == 170 || screen == 200) {
        // UP accepts what screens 170 and 200 offer; 200 is the win offer that
        // extraTurnDrawToWinAndTheEmptyWall reaches.
        key(UP);
      } else if (screen == 180) {
        key(FIRE);
      } else {
        Thread.sleep(10);
      }
    }
    throw new IllegalStateException("round did not end: " + screen());
  }
}
