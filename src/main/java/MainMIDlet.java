import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Application entry point; holds global settings, loaded strings and the output slots of the
 * layout and text-wrapping helpers.
 */
public class MainMIDlet extends MIDlet {
   public static MainMIDlet instance = null;
   public static SettingsStore storage = null;
   public static boolean helpEnabled = true;
   public static int posX;
   public static int posY;
   private static boolean started = false;
   private static String[] strings;
   public static String[] wrappedLines;

   public MainMIDlet() {
      instance = this;
      storage = SettingsStore.open("Mahjong2");
      String value = storage.getValue("DIF");
      // Missing or empty stored values fall back to defaults: difficulty 0, minimum fan 1, help
      // on. A non-numeric stored value would throw here.
      RaceGame.difficultyIndex = value != null && !value.equals("")?Integer.parseInt(value):0;
      value = storage.getValue("FAN");
      RaceGame.minFan = value != null && !value.equals("")?Integer.parseInt(value):1;
      value = storage.getValue("HLP");
      helpEnabled = value == null || value.equals("true");

      // Nine stored high scores, keys SC0 to SC8; each missing entry reads as 0.
      for(int i = 0; i < 9; ++i) {
         String scoreValue = storage.getValue("SC" + i);
         RaceGame.highScores[i] = scoreValue != null && !scoreValue.equals("")?Integer.parseInt(scoreValue):0;
      }

      loadStrings();
   }

   protected void startApp() {
      // startApp can run again after a pause, so the game screen is created and started only on
      // the first call.
      if(!started) {
         started = true;
         (new GameScreen()).start();
      }

   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * The resource is an int count followed by that many UTF strings. On any read error the table
    * keeps whatever was read or stays null.
    */
   public static void loadStrings() {
      try {
         strings = null;
         DataInputStream dis = RecordStoreHelper.openResource("/t.b");
         strings = new String[dis.readInt()];

         for(int i = 0; i < strings.length; ++i) {
            strings[i] = dis.readUTF();
         }

         dis.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * An out-of-range index or an unloaded table yields an empty string instead of an exception.
    */
   public static String getString(int text) {
      try {
         return strings[text];
      } catch (Exception ex) {
         ex.printStackTrace();
         return "";
      }
   }

   // Anchors a box of the given size at (x, y) and stores its top-left corner in posX/posY.
   public static void alignPosition(int x, int y, int width, int height, int style) {
      // Style 0 means left and top, which is 1 | 8. Horizontal bits 1, 2 and 4 select left, center
      // and right, checked in that order; vertical bits 8, 16 and 32 select top, center and
      // bottom. If no bit of an axis is set, that coordinate keeps its previous value. For
      // example, x 100, width 40 and style 2 give posX 80.
      if(style == 0) {
         style = 9;
      }

      if((style & 1) != 0) {
         posX = x;
      } else if((style & 2) != 0) {
         posX = x - width / 2;
      } else if((style & 4) != 0) {
         posX = x - width;
      }

      if((style & 8) != 0) {
         posY = y;
      } else if((style & 16) != 0) {
         posY = y - height / 2;
      } else if((style & 32) != 0) {
         posY = y - height;
      }

   }

   /**
    * Splits text at spaces and '~' into wrappedLines, growing each line word by word until it
    * reaches maxWidth pixels wide or contains '~'. The wider test also fires whenever limit is not
    * -1.
    */
   public static void wrapText(String text, int limit, int maxWidth) {
      int start = 0;
      int length = text.length();
      String line = null;
      Vector lines = new Vector();

      do {
         int end = start;

         do {
            int previousEnd = end;
            String backupLine = line;
            // The next break is whichever of '~' or ' ' comes first after the current one; with
            // neither left, the line runs to the end of the text.
            int tilde = text.indexOf('~', end + 1);
            int space = text.indexOf(' ', end + 1);
            if(tilde == -1 && space == -1) {
               end = length;
            } else if(tilde == -1 && space != -1) {
               end = space;
            } else if(space == -1 && tilde != -1) {
               end = tilde;
            } else if(tilde < space) {
               end = tilde;
            } else {
               end = space;
            }

            line = text.substring(start, end);
            if(limit != -1 || RaceGame.graphics.getTextWidth(line) >= maxWidth || line.indexOf('~') != -1) {
               // Overflow steps back to the last fitting break. If the first word alone is too
               // wide, it is cut character by character at the widest prefix that fits maxWidth,
               // or after its first character when even that one is wider.
               if(backupLine != null) {
                  end = previousEnd;
                  line = backupLine;
               } else {
                  int tooBigWidth;
                  String tooBig;
                  for(end = start + 2; end < length; ++end) {
                     tooBig = text.substring(start, end);
                     tooBigWidth = RaceGame.graphics.getTextWidth(tooBig);
                     if(tooBigWidth > maxWidth) {
                        break;
                     }
                  }

                  --end;
                  line = text.substring(start, end);
                  --end;
               }
               break;
            }
         } while(end < length);

         lines.addElement(line);
         // Skip the break character. The double decrement above makes end + 1 land on the first
         // character not yet placed.
         start = end + 1;
         line = null;
      } while(start < length);

      wrappedLines = new String[lines.size()];
      lines.copyInto(wrappedLines);
   }

   public static boolean rollBelow(int target, int range) {
      int result = GameLoop.randomUpTo(range);
      return result < target;
   }
}
