/*
 * Shows the game full screen and draws the current screen inside a fixed 240x240 area. That area
 * is either centered on the canvas or pinned to the top-left, and the margins are filled with
 * optional images or a solid colour. run() drives repainting on its own thread: while the GameLoop
 * is not paused, it repaints and waits for the paint each frameDelay milliseconds. When quit is
 * set, it destroys the MIDlet. Visibility changes pause and resume the GameLoop's current screen,
 * and key events are passed straight to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   private GameLoop gameLoop;
   /**
    * Milliseconds slept between repaints; the default of 40 gives at most 25 repaints per second.
    */
   private int frameDelay = 40;
   protected static final Font font;
   private int offsetX;
   private int offsetY;
   /**
    * Packed 0xRRGGBB colour for the margins; 16777215 is 0xFFFFFF, white.
    */
   private int backColor = 16777215;
   private boolean centered = true;
   private Image backgroundImage = null;
   private Image borderImage = null;

   static {
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   protected GameCanvas(GameLoop gameLoop) {
      this.gameLoop = gameLoop;
      this.setFullScreenMode(true);
      this.loadImages();
   }

   /**
    * Both images are optional: a failed load leaves the field null, and paint then fills that
    * margin with backColor instead.
    */
   private void loadImages() {
      try {
         this.backgroundImage = Image.createImage("/t.png");
      } catch (Exception ex) {
         ;
      }

      try {
         this.borderImage = Image.createImage("/b.png");
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * paused is set before the screen is suspended, so both run loops skip their work from their
    * next pass onward.
    */
   protected void hideNotify() {
      this.gameLoop.paused = true;
      this.gameLoop.suspendScreen();
   }

   protected void showNotify() {
      if(this.gameLoop.paused) {
         this.gameLoop.paused = false;
         this.gameLoop.resumeScreen();
      } else {
         // Only reached when no hide preceded the show, for example on first display; it
         // recomputes the offsets from the current canvas size.
         this.layout(this.centered, this.backColor);
      }

   }

   protected void paint(Graphics graphics) {
      // The screen is updated here as well as in GameLoop.run, so it advances once per paint plus
      // once per logic tick.
      this.gameLoop.tickScreen();
      graphics.setFont(font);
      ImageRenderer renderer = this.gameLoop.getRenderer();
      renderer.setGraphics(graphics);
      renderer.translate(this.offsetX, this.offsetY);
      this.gameLoop.paintScreen();
      // Fill the margins around the centered 240x240 play area.
      if(this.offsetY > 0 || this.offsetX > 0) {
         // Undo the play-area shift and widen the clip to the whole canvas, so the margin fills
         // below are not clipped by whatever clip the screen left.
         renderer.translate(-this.offsetX, -this.offsetY);
         renderer.setClip(0, 0, this.getWidth(), this.getHeight());
         renderer.setColor(this.backColor);
      }

      if(this.offsetY > 0) {
         if(this.backgroundImage != null) {
            // Anchored bottom-left, so the image ends at the top edge of the play area.
            graphics.drawImage(this.backgroundImage, 0, this.offsetY, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            renderer.fillRect(0, 0, this.gameLoop.getCanvas().getWidth(), this.offsetY);
         }

         if(this.borderImage != null) {
            graphics.drawImage(this.borderImage, 0, 240 + this.offsetY, Graphics.TOP | Graphics.LEFT);
         } else {
            // Height offsetY + 1 covers the odd pixel: for a height of 321, offsetY is (321 - 240)
            // / 2 = 40, the area ends at y 280, and 41 rows remain.
            renderer.fillRect(0, 240 + this.offsetY, this.gameLoop.getCanvas().getWidth(), this.offsetY + 1);
         }
      }

      if(this.offsetX > 0) {
         renderer.fillRect(0, this.offsetY, this.offsetX, 240);
         // The right strip is one pixel wider for the same odd-width rounding as the bottom strip.
         renderer.fillRect(this.offsetX + 240, this.offsetY, this.offsetX + 1, 240);
      }

   }

   protected void keyReleased(int keyCode) {
      this.gameLoop.releaseKey(keyCode);
   }

   protected void keyPressed(int keyCode) {
      this.gameLoop.pressKey(keyCode);
   }

   /**
    * Example: a 240x320 canvas gives offsetX 0 and offsetY 40. A dimension below 240 gives a
    * negative offset, and paint then skips that margin. backColor changes only when centered.
    */
   public void layout(boolean centered, int backColor) {
      this.centered = centered;
      if(centered) {
         this.offsetX = (this.getWidth() - 240) / 2;
         this.offsetY = (this.getHeight() - 240) / 2;
         this.backColor = backColor;
      } else {
         this.offsetX = 0;
         this.offsetY = 0;
      }

   }

   public void setFrameDelay(int delay) {
      this.frameDelay = delay;
   }

   public void run() {
      while(!this.gameLoop.quit) {
         if(!this.gameLoop.paused) {
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(this.frameDelay);
         } catch (Exception ex) {
            ;
         }
      }

      this.gameLoop.getMidlet().notifyDestroyed();
   }
}
