/*
 * Runs the game's logic thread and routes every call into the current screen,
 * screens[screenIndex]. The calls go through methods synchronized on this object, so the logic
 * thread, the canvas repaint thread and the event callbacks never run a screen method at the same
 * time. A subclass must fill screens and screenIndex before start(). start() launches the canvas
 * repaint thread and this tick thread, then shows the canvas. Both loops end when stop() sets
 * quit.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable {
   protected byte screenIndex;
   protected GameState[] screens;
   private GameCanvas canvas;
   private ImageRenderer renderer;
   private static Random random;
   private int frameDelay = 40;
   private MIDlet midlet;
   protected boolean quit;
   protected boolean paused;

   public GameLoop(MIDlet midlet, short imageSetId, short soundSetId) {
      this.midlet = midlet;
      this.renderer = new ImageRenderer(imageSetId);
      this.canvas = new GameCanvas(this);
      new SoundManager(soundSetId, Display.getDisplay(midlet));
   }

   public void start() {
      (new Thread(this.canvas)).start();
      (new Thread(this)).start();
      // The canvas is made current only after both threads are running, so showNotify's layout and
      // the first repaints happen with the loops live.
      Display.getDisplay(this.midlet).setCurrent(this.canvas);
   }

   protected synchronized void suspendScreen() {
      this.screens[this.screenIndex].pause();
   }

   protected synchronized void resumeScreen() {
      this.screens[this.screenIndex].resume();
   }

   protected synchronized void paintScreen() {
      this.screens[this.screenIndex].paint(this.renderer);
   }

   protected synchronized void releaseKey(int key) {
      this.screens[this.screenIndex].keyReleased(key);
   }

   protected synchronized void pressKey(int key) {
      this.screens[this.screenIndex].keyPressed(key);
   }

   protected synchronized void tickScreen() {
      this.screens[this.screenIndex].update();
   }

   public void run() {
      while(!this.quit) {
         // Despite its name, this holds the time at which this frame's work began.
         long complete = System.currentTimeMillis();
         if(!this.paused) {
            this.tickScreen();
            SoundManager.flashBacklight();
         }

         long delta = System.currentTimeMillis() - complete;

         try {
            // Sleeps only for what remains of the frame: with frameDelay 40 and a 15 ms tick it
            // sleeps 25 ms, and after a 50 ms tick it does not sleep.
            if(delta < this.frameDelay) {
               Thread.sleep(this.frameDelay - delta);
            }
         } catch (Exception ex) {
            ;
         }
      }

      // GameCanvas.run also calls notifyDestroyed when it sees quit, so each thread makes this
      // call once it exits.
      this.midlet.notifyDestroyed();
   }

   public GameCanvas getCanvas() {
      return this.canvas;
   }

   public ImageRenderer getRenderer() {
      return this.renderer;
   }

   // Returns a random value from 0 to max - 1.
   public static int randomUpTo(int max) {
      // Seeded lazily from the clock on first use and shared by all callers.
      if(random == null) {
         random = new Random(System.currentTimeMillis());
      }

      int value;
      do {
         // The remainder lies in 0..max. Rejecting 0 leaves 1..max, and subtracting one gives
         // 0..max-1: for max 10, a remainder of 7 returns 6. max must be at least 1, since with
         // max 0 every remainder is 0 and the loop does not end.
         value = Math.abs(random.nextInt()) % (max + 1);
      } while(value == 0);

      return value - 1;
   }

   public MIDlet getMidlet() {
      return this.midlet;
   }

   public void stop() {
      // Only sets the flag; each loop notices it at its next check.
      this.quit = true;
   }
}
