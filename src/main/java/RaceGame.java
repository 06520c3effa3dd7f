/*
 * Runs a four-seat tile game with money balances, an item shop and its menus as one state machine
 * keyed by screenId, with all state held in static fields that every method shares. Each frame,
 * update calls handleInput, which reads the single key bit that keyPressed left in keyState, and
 * then updateScreen, which drives timed and automatic screens. Then paint draws whatever screenId
 * names and counts frames in tickCounter. Transitions mostly go through changeScreen, which does a
 * screen's setup and stores the new screenId only at the very end, so setup code can still see the
 * screen being left. Balances, item counts, dealer seat and round are written to
 * MainMIDlet.storage by saveProgress and read back by loadProgress, and an exception in update or
 * paint switches to screen 370, which prints where it happened.
 */
import javax.microedition.lcdui.Canvas;

/**
 * This class implements the game state that drives the menus as well as the
 * game itself, in which the player competes to increase his/her balance.
 */
public class RaceGame implements GameState {
	public static int initCount = 0;
	
	public static int spareValue = 0;
	
	public static long frameTime = 0L;
	
	/** Button labels for the main menu. */
	public static int[] menuTextIds = {9, 83, 3, 4, 84, 5, 6, 7};
	
	/** Button labels for the help menu. */
	public static final int[] helpTextIds = {61, 9, 4, 10};
	
	/** Key state bit vector. */
	public static int keyState = 0;
	
	/** Current screen that is being drawn/updated. */
	public static int screenId = 0;
	
	/** Selected item on the current menu screen. */
	public static int cursor = 0;
	
	/** The screen that is shown when a message is confirmed. */
	public static int pendingScreen = 0;
	
	/** The screen that will be returned to when a message is cancelled. */
	public static int returnScreen = 0;
	
	/** Boolean flag set the first time a screen is displayed. */
	public static boolean firstFrame = true;
	
	/** Boolean value indicating whether the screen must be redrawn. */
	public static boolean needsRepaint = true;
	
	/**
	 * Set when screen 340 is entered straight from the message screen 90; screen 340's update then
	 * goes on to the pre-round item board 280 instead of asking its question again.
	 */
	public static boolean resumeAllowed = false;
	/**
	 * Snapshot written by saveScreen and put back by restoreScreen; the in-game menu and the left
	 * soft key during play store the game screen here, so the main menu's first entry can resume
	 * it.
	 */
	public static int savedScreen = 0;
	public static int savedCursor = 0, savedFirstIndex = 0, savedLastIndex = 0;
	
	/** The screen that will be returned to when the item screen ends. */
	public static int backScreen = 0;
	
	/**
	 * Copied from the saved snapshot when the in-round item board 240 is opened from the in-game
	 * menu, so closing the board or finishing an item use can put the game screen back without
	 * changeScreen resetting its cursor.
	 */
	public static int backCursor = 0, backLastIndex = 0;
	/**
	 * Slot of the item waiting for confirmation; screen 290 raises its event flag and takes one
	 * from its count.
	 */
	public static int usedItem = 0;
	/**
	 * When true the in-game menu 220 shows the sound, music and help toggles in place of its own
	 * entries; changeScreen(220) clears it.
	 */
	public static boolean optionsOpened = false;
	
	/** Lowest accepted menu option. */
	public static int firstIndex = 0;
	
	/** Highest accepted menu option. */
	public static int lastIndex = 0;
	
	/** Long-term frame counter. */
	public static int tickCounter = 0;
	
	/** Frame counter at the time the current screen was entered. */
	public static int lastTickAt = 0;
	/**
	 * Last dealing step handled on screen 150; a step spans two frames, so comparing against this
	 * stops one step from running twice. It is reset to -1 when dealing starts.
	 */
	public static int lastStepTick = -1;
	
	/** Time the current screen was loaded; used for timed transitions. */
	public static long lastTimeMillis = 0L;
	
	/** Last time something was scrolled; used for very slow scrolling. */
	public static long lastScrollMillis = 0L;
	
	/** Message for the current notification. */
	public static String message = "";
	
	/**
	 * String ids drawn as the left and right soft-key labels of the message screen 90.
	 */
	public static int messageYesIndex = -1;
	public static int messageNoIndex = -1;
	/**
	 * Item slot chosen for purchase or use; the purchase confirmation 360 draws it and screen 250
	 * buys it.
	 */
	public static int pendingChoice = -1;
	
	/**
	 * Set from the renderer passed to paint and used by every drawing helper and by a few image
	 * releases in input handling and screen changes.
	 */
	public static ImageRenderer graphics = null;
	/**
	 * Three number fonts built in the constructor: index 0 draws balances and prices, while 1 and
	 * 2 draw counts, gains and balances; item screens switch between them to mark unaffordable or
	 * unusable entries.
	 */
	public static BitmapFont[] labelRenderers = new BitmapFont[3];
	
	/**
	 * One entry per seat, seat 0 being the player; new objects are made when a game starts on
	 * screen 100 or is loaded, and dealing only resets them.
	 */
	public static HandSolver[] racers = new HandSolver[4];
	/**
	 * Three best final balances per difficulty, indexed difficulty*3 + rank with rank 0 the
	 * highest; screen 330 inserts into it and stores it under SC keys.
	 */
	public static int[] highScores = new int[9];
	/**
	 * Owned count per item slot: raised on purchase (250) and on the bankrupt-opponent bonus
	 * (350), lowered on use (290), stored as TL keys.
	 */
	public static int[] itemCounts = new int[9];
	
	/**
	 * Cleared whenever a seat draws a tile; screen 160's update then scores that seat's hand once
	 * before play continues.
	 */
	public static boolean roundStarted = false;
	/**
	 * Set when an item is used and cleared when play passes back to seat 0, so the in-game menu
	 * offers its item entry once per player turn.
	 */
	public static boolean itemUsed = false;
	/**
	 * Decided on screen 330 by whether the player's balance reached 1000000; it picks the end
	 * image, popup text and sound.
	 */
	public static boolean wonGame = false;
	/**
	 * True from the start of dealing until the end-of-hand key press; the main menu then offers
	 * resume as its first entry and the settings screen asks before opening.
	 */
	public static boolean roundInProgress = false;
	/**
	 * Stored as CON; it decides whether saveProgress writes the rest of the game and whether the
	 * main menu offers the saved game.
	 */
	public static boolean hasSavedGame = false;
	/**
	 * Seat that won the hand, or -1; it drives the payout on screen 300, which opponent hands are
	 * drawn face up, and whether the dealer seat passes on.
	 */
	public static int winnerIndex = -1;
	/**
	 * Transient message drawn over the shop, item boards and end screen; updateScreen clears it a
	 * set number of frames after popupStartTick, and on the shop and boards any key clears it
	 * sooner.
	 */
	public static String popupText = null;
	public static int popupStartTick = 0;
	public static int scrollOffset;
	/**
	 * Cycled through 0 to 2 in settings; it selects the high-score row and the difficulty label.
	 */
	public static int difficultyIndex = 0;
	/**
	 * Lowest hand score that counts as a win, cycled through 1 to 3 in settings and stored as FAN.
	 */
	public static int minFan = 1;
	/**
	 * Score of the most recently checked or winning hand; screen 300 turns it into the payout
	 * level and prints it.
	 */
	public static int lastResult = 0;
	
	/**
	 * Slots marked true can be used only on the in-round board 240; the others can be used only on
	 * the pre-deal board 280.
	 */
	public static final boolean[] slotIsSpecial = {false,true,false,true,true,
		false,false,false,false};
	
	/**
	 * Base prices per slot; getItemPrice applies the character discount or surcharge on top.
	 */
	public static final int[] itemPrices = {
		10000,10000,30000,10000,50000,99999,10000,10000,10000};
	
	/**
	 * String ids listed one per line on screen 80.
	 */
	public static final int[] menuLabelIds = {19, 20, 21, 22, 96};
	
	/**
	 * How many tiles the player may mark on swap screen 320: the whole hand when slot 2's flag is
	 * set at the deal, one after slot 1's in-round use.
	 */
	public static int maxChoices = 0;
	public static boolean[] selectedFlags = null;
	/**
	 * One flag per item slot, raised when that item is used and cleared on entering board 280; for
	 * example flag 0 shows opponent hands, 6 doubles payouts and 7 lets any score win for the
	 * player.
	 */
	public static boolean[] eventFlags = new boolean[slotIsSpecial.length];
	
    public RaceGame() {
    	char[] glyphs = MainMIDlet.getString(16).toCharArray(); 
        // Font 0 uses the wider width table with size 20; fonts 1 and 2 share the narrower table
        // with size 16 and differ only in their first argument.
        byte[] glyphWidths1 = {15,15,14,10,14,14,14,14,14,14,14,14,14},
        	glyphWidths2 = {11,11,10,6,10,10,10,10,10,10,10,10,10};
        
        // One large digit font and two small ones that share their widths
        labelRenderers[0] = new BitmapFont((short) 13, 
        		glyphWidths1, (byte) 20,glyphs);
        labelRenderers[1] = new BitmapFont((short) 14, 
        		glyphWidths2, (byte) 16, glyphs);
        labelRenderers[2] = new BitmapFont((short) 15, 
        		glyphWidths2, (byte) 16, glyphs);
    }
    
    public void enter() {
    	// Screen 20 centres image 0 and, after two seconds, moves on to screen 30.
    	changeScreen(20);
    }
    
    public void exit() {}
    public void pause() {}
    public void resume() {}
    public void update() {
    	// status tells the error screen which step threw: 0 for input handling, 1 for the screen
    	// update; the message also carries the screenId at that moment.
    	int status = 0;
	    try {
	    	// Input runs first so a key read this frame can change screenId before that screen's
	    	// per-frame logic runs.
	    	handleInput();
	    	status++;
	    	updateScreen();
	    } catch (Exception e) {
	        // Store the failing step in the message before going to the error
	        // reporting screen
	    	message = "update:" + status + "," + screenId;
	        changeScreen(370);
		}
    }
    public void keyReleased(int keyCode) {}
    
    public void keyPressed(int keyCode) {
    	// Only the most recent press is kept; an earlier unconsumed key is dropped rather than
    	// queued.
    	keyState = 0;
        // Each key sets one bit: up 1, down 2, left 4, right 8, fire 0x10, right soft key 0x20,
        // left soft key 0x40; number keys 2, 4, 5, 6 and 8 mirror the directions and fire.
        switch(keyCode) {
	        // Right soft key
	        case -7:
	        	RaceGame.keyState |= 0x20;
	        	break;
	        	
	        // Left soft key
	        case -6:
	        	RaceGame.keyState |= 0x40;
	        	break;
	        	
	        // Fire press
	        case -5:
	        case Canvas.KEY_NUM5:
	            RaceGame.keyState |= 0x10;
	            break;
	            
	        // Right press
	        case -4:
	        case Canvas.KEY_NUM6:
	            RaceGame.keyState |= 8;
	            break;
	            
	        // Left press
	        case -3:
	        case Canvas.KEY_NUM4:
	            RaceGame.keyState |= 4;
	            break;
	            
	        // Down press
	        case -2:
	        case Canvas.KEY_NUM8:
	            RaceGame.keyState |= 2;
	            break;
	            
	        // Up press
	        case -1:
	        case Canvas.KEY_NUM2:
	            RaceGame.keyState |= 1;
	            break;
	        default:
	        	break;
        }
        // Unmapped keys set 0x80, so the "any key" checks made with consumeKey(-1, ...) react to
        // them too.
        if (RaceGame.keyState == 0) {
        	RaceGame.keyState |= 0x80;
        }	
    }
    
    /**
	 * This method draws the current frame to the given graphics storage.
	 * 
	 * @param renderer
	 *            Graphics storage to which the frame should be drawn
	 */
	public void paint(ImageRenderer renderer) {
		// status records how far drawing got in some screens; the catch reports it on screen 370.
		int status = 0;
		try {
			if (RaceGame.graphics != renderer) {
				RaceGame.graphics = renderer;
			}
			// Incremented once per drawn frame, so every blink and delay that reads tickCounter is
			// measured in frames rather than time.
			RaceGame.tickCounter++;
			// cur and bot are string ids of the left and right soft-key labels, or -1 for none; dx
			// and dy shift both labels, and notify draws a flashing prompt at the top when up is
			// true, otherwise at the bottom.
			int cur = -1, bot = -1;
			int dx = 0, dy = 0;
			boolean notify = false;
			boolean up = true;
			switch (RaceGame.screenId) {
			case 20:
				renderer.setColor(0xffffff);
				renderer.fillRect(0,0,240,240);
				renderer.drawImage(0,MainMIDlet.posX,MainMIDlet.posY);
				break;
			case 30:
				drawImageAligned((short) 1,120,120,18);
				notify = true;
				up = false;
				break;
			case 40:
				status = 9;
				drawImageAligned((short) 1,120,120,18);
				drawMenuOption(menuTextIds);
				cur = 59;
				bot = 7;
				dx = -2;
				dy = 2;
				status = 10;
				break;
			case 50:
				drawImageAligned((short) 1,120,120,18);
				drawSettingsPanel();
				cur = 59;
				bot = 0;
				dx = -2;
				dy = 2;
				break;
			case 60:
				drawImageAligned((short) 10,120,120,18);
				drawOutlinedText(MainMIDlet.getString(84),120,4,0xffffff,0,10);
				renderer.setColor(0);
				drawText(MainMIDlet.getString(73 + RaceGame.cursor),
						120,35,10);
				// Scores for the difficulty under the cursor sit at cursor*3 to cursor*3+2, best
				// first.
				for (int n = 0; n < 3; n++) {
					drawText(""+highScores[RaceGame.cursor*3+n],120,
							35 + (n + 1)*(renderer.getTextHeight() + 3),10);
				}
				renderer.drawImageClip(24, 5, 50, 11, 
		    			renderer.getImageHeight(24), 0, 0);
				// Image 24 is clipped twice, at the left and right edges; the second call shifts
				// the source by -155 so another part of the same image shows.
				renderer.drawImageClip(24, 224, 50, 11,
		    			renderer.getImageHeight(24), -155, 0);
				bot = 1;
				break;
			case 70: {
				drawImageAligned((short) 10,120,120,18);
				drawOutlinedText(MainMIDlet.getString(5),120,4,0xffffff,0,10);
				renderer.setColor(0);
				int y = 35;
				switch(RaceGame.cursor) {
				case 0:
					for (int info = 0; info < 4; info++) {
						MainMIDlet.wrapText(MainMIDlet.getString(98 + info),
								-1,172);
						for (int line = 0; line < MainMIDlet.wrappedLines.
								length; line++) {
							// Wrapped lines after the first are indented by the width of the
							// string "2-".
							drawText(MainMIDlet.wrappedLines[line], (line>0?
									35 + renderer.getTextWidth("2-"):35), y, 9);
							y += renderer.getTextHeight() + 1;
						}
					}
					break;
				case 1:
					for (int info = 0; info < 1; info++) {
						MainMIDlet.wrapText(MainMIDlet.getString(102 + info),
								-1,172);
						for (int line = 0; line < MainMIDlet.wrappedLines.
								length; line++) {
							drawText(MainMIDlet.wrappedLines[line], 35, y, 9);
							y += renderer.getTextHeight() + 1;
						}
					}
					break;
				default:
					break;
				}
				renderer.drawImageClip(24, 5, 50, 11, 
		    			renderer.getImageHeight(24), 0, 0);
				renderer.drawImageClip(24, 224, 50, 11,
		    			renderer.getImageHeight(24), -155, 0);
				bot = 1;
				break;
			}
			case 80:
				drawImageAligned((short) 10,120,120,18);
				drawOutlinedText(MainMIDlet.getString(6),120,4,0xffffff,0,10);
				renderer.setColor(0);
				for (int n = 0; n < RaceGame.menuLabelIds.length; n++) {
					drawText(MainMIDlet.getString(RaceGame.menuLabelIds[n]),120,
							35 + n*(renderer.getTextHeight() + 1),10);
				}
				bot = 1;
				break;
			case 90:
				drawImageAligned((short) 10,120,120,18);
				for (int n = 0; n < MainMIDlet.wrappedLines.length; n++) {
					renderer.drawText(MainMIDlet.wrappedLines[n], 34,
							35+n*(renderer.getTextHeight() + 1));
				}
				cur = messageYesIndex;
				bot = messageNoIndex;
				break;
			case 100:
				drawImageAligned((short) 9,120,120,18);
				drawImageAligned((short) 11,120,239,34);
				// The portrait image 3+cursor is drawn for the highlighted entry; moving left or
				// right releases it in handleInput.
				drawImageAligned((short) (3+RaceGame.cursor),120,120,18);
				drawOutlinedText(MainMIDlet.getString(44 + RaceGame.cursor),
						120,4,0,0xffffff,10);
				drawOutlinedText(MainMIDlet.getString(50),120,239
						-renderer.getTextHeight()-1,0,0xffffff,34);
				drawOutlinedText(MainMIDlet.getString(51 + RaceGame.cursor),
						120,239,0,0xffffff,34);
				cur = 59;
				bot = 1;
				break;
			case 110: {
				drawImageAligned((short) 9,120,120,18);
				drawImageAligned((short) 11,120,239,34);
				drawOutlinedText(MainMIDlet.getString(57 + RaceGame.cursor),
						120,3,0,0xffffff,10);
				int portraitW = 166;
				int portraitH = renderer.getImageHeight(2);
				MainMIDlet.alignPosition(120,120,portraitW,portraitH,18);
				// Image 2 holds two portraits side by side; cursor 0 shows its first 166 pixels,
				// and cursor 1 shows the rest by shifting the source left by 166.
				renderer.drawImageClip(2,MainMIDlet.posX,MainMIDlet.posY,
						RaceGame.cursor==0?portraitW:
							renderer.getImageWidth(2)-portraitW,
						portraitH,-RaceGame.cursor*portraitW,0);
				renderer.setClip(0,0,240,240);
				MainMIDlet.alignPosition(120,236,labelRenderers[0].measureString(
						"$"+RaceGame.racers[0].balance),
						labelRenderers[0].getHeight(),34);
				labelRenderers[0].drawString(renderer,MainMIDlet.posX,
						MainMIDlet.posY,"$"+RaceGame.racers[0].balance);
				cur = 59;
				bot = 1;
				break;
			}
			case 120:
				drawImageAligned((short) 10,120,120,18);
				break;
			case 140:
				drawImageAligned((short) 10,120,120,18);
				drawBoard();
				drawOutlinedText(MainMIDlet.getString(23),120,228,0xffffff,
						0,34);
				cur = 62;
				bot = 7;
				break;
			case 145: {
				drawImageAligned((short) 23,120,120,18);
				// Bit 1 of tickCounter flips every two frames and makes these two small parts of
				// image 22 blink.
				renderer.drawImageClip(22,(tickCounter & 2) != 0 ? 2 : 5,15,5,10,
						-43,-32);
				if ((tickCounter & 2) != 0) {
					renderer.drawImageClip(22,183,147,10,7,-33,-38);
				}
				// Image 12 holds nine equal-width icons side by side, and each one is picked by
				// shifting the source by -slot*iconW.
				int iconW = renderer.getImageWidth(12)/9;
				int iconH = renderer.getImageHeight(12);
				for (int row = 0; row < 2; row++) {
					int item = row + RaceGame.cursor;
					// The list shows two rows starting at the cursor and wraps past the end; with
					// cursor 8 and lastIndex 8 the second row shows slot firstIndex, which is 0.
					if (item > lastIndex) {
						item = firstIndex;
					}
					renderer.setColor(15204261);
					renderer.drawLine(11,12+46*row,11,44+46*row);
					renderer.drawLine(12,11+46*row,40,11+46*row);
					renderer.setColor(11260735);
					renderer.drawRectOutline(12,12+46*row,28,32);
					renderer.setColor(16777215);
					renderer.fillRect(13,13+46*row,27,30);
					renderer.setColor(4216577);
					renderer.drawLine(41,12+46*row,41,44+46*row);
					renderer.drawLine(12,45+46*row,40,45+46*row);
					renderer.drawImageClip(12,11,11+46*row,iconW,iconH,
							-item*iconW,0);
					// Prices the player cannot afford are shown in the
					// second font
					int fontIndex = 0;
					// Uses getItemPrice so the shown price matches what is charged.
					if (racers[0].balance < getItemPrice(item)) {
						// Font 1 marks a price above the player's balance, matching the check that
						// refuses the purchase in handleInput.
						fontIndex = 1;
					}
					labelRenderers[fontIndex].drawString(renderer,55,
							17+46*row,"$"+getItemPrice(item));
					renderer.setClip(0,0,240,240);
				}
				// The highlighted item's icon is drawn again below the list, beside its name and
				// wrapped description.
				renderer.drawImageClip(12,12,120,iconW,iconH,
						-iconW*RaceGame.cursor,0);
				renderer.setClip(0,0,240,240);
				renderer.setColor(0);
				renderer.drawText(MainMIDlet.getString(24 + RaceGame.cursor),
						12+iconW,120+(iconH-renderer.getTextHeight())/2);
				MainMIDlet.wrapText(MainMIDlet.getString(33 + RaceGame.cursor),
						-1,125);
				for (int n = 0; n < MainMIDlet.wrappedLines.length; n++) {
					renderer.drawText(MainMIDlet.wrappedLines[n],12,
							120+iconH+1+n*(renderer.getTextHeight()+1));
				}
				MainMIDlet.alignPosition(120,236,labelRenderers[0].measureString(
						"$"+RaceGame.racers[0].balance),
						labelRenderers[0].getHeight(),34);
				labelRenderers[0].drawString(renderer,MainMIDlet.posX,
						MainMIDlet.posY,"$"+RaceGame.racers[0].balance);
				if (popupText != null) {
					showPopup(popupText,0,false);
				}
				cur = 62;
				bot = 1;
				break;
			}
			case 150:
				drawImageAligned((short) 10,120,120,18);
				racers[2].drawHand(false);
				racers[1].drawHand(false);
				racers[3].drawHand(false);
				racers[0].drawHand(false);
				break;
			case 160:
			case 170:
			case 180:
			case 190:
			case 200:
			case 210:
			case 230:
			case 270:
			// The table screens of a hand share this drawing; only the banner and hint differ per
			// screen.
			case 320: {
				drawImageAligned((short) 10,120,120,18);
				renderer.setColor(1740800);
				status = 1;
				// Opponent hands are drawn face up when flag 0 is raised, and on the win screen
				// 270 the winner's hand is as well.
				racers[2].drawHand(eventFlags[0] || screenId == 270
						&& winnerIndex == 2);
				status = 2;
				racers[1].drawHand(eventFlags[0] || screenId == 270
						&& winnerIndex == 1);
				status = 3;
				racers[3].drawHand(eventFlags[0] || screenId == 270
						&& winnerIndex == 3);
				status = 4;
				racers[0].drawHand(false);
				status = 5;
				MahjongTable.drawDiscards();
				renderer.setClip(0,0,240,240);
				int frame = -1;
				boolean blinking = false;
				// 170 blinks and alternates between bands 12 and 18 every two frames, 180 only
				// alternates, 190 shows band 24, 200 blinks band 6, and 320 shows band 0.
				switch (screenId) {
				case 170:
					blinking = true;
				case 180:
					if ((tickCounter & 2) == 0) {
						frame = 12;
					} else {
						frame = 18;
					}
					break;
				case 190:
					frame = 24;
					break;
				case 200:
					blinking = true;
					frame = 6;
					break;
				case 320:
					frame = 0;
					break;
				default:
					break;
				}
				// Blinking banners are hidden while bit 2 of tickCounter is clear, that is four
				// frames off, four on.
				if (frame != -1 && (!blinking || (tickCounter & 4) != 0)) {
					// frame is a vertical source offset into image 25, choosing a 5-pixel-high
					// band from a column of bands six pixels apart.
					renderer.drawImageClip(25,38,198,47,5,0,-frame);
				}
				// The round's wind tile is drawn at the dealer's seat.
				MahjongTable.drawTileAt(30+MahjongTable.roundWind,
						MahjongTable.dealerSeat,120,
						205-graphics.getImageHeight(18)/4,true);
				renderer.setClip(0,0,240,240);
				// Keep the hint clear of the discard pile once it grows
				if (MahjongTable.discardCount < 26) {
					dy = 54;
				} else {
					dy = -33;
				}
				switch (screenId) {
				case 160:
					// The discard hint appears only on the player's turn; all of these hints are
					// skipped when help is off.
					if (MahjongTable.currentSeat == 0) {
						showPopup(MainMIDlet.getString(92),dy,true);
					}
					break;
				case 170:
					showPopup(MainMIDlet.getString(90),dy,true);
					break;
				case 180:
					showPopup(MainMIDlet.getString(93),dy,true);
					break;
				case 190:
					showPopup(MainMIDlet.getString(94),dy,true);
					break;
				case 200:
					showPopup(MainMIDlet.getString(91),dy,true);
					break;
				case 230:
					showPopup(MainMIDlet.getString(60),0,false);
					break;
				case 270:
					// When the player wins, their portrait and a caption replace the popup.
					if (winnerIndex == 0) {
						drawImageAligned((short) (3+racers[0].character),120,120,18);
						drawOutlinedText(MainMIDlet.getString(65),120,120,
								0xffffff,0,10);
						break;
					}
					showPopup(MainMIDlet.getString(76+winnerIndex)+" "
							+MainMIDlet.getString(65),0,false);
					break;
				case 320:
					showPopup(MainMIDlet.getString(95),dy,true);
					break;
				default:
					break;
				}
				break;
			}
			case 220:
				drawImageAligned((short) 10,120,120,18);
				if (optionsOpened) {
					drawSettingsPanel();
					bot = 0;
				} else {
					drawMenuOption(helpTextIds);
					bot = 1;
				}
				cur = 59;
				break;
			case 240:
			case 280:
				drawImageAligned((short) 10,120,120,18);
				drawBoard();
				if (popupText != null) {
					showPopup(popupText,0,false);
				}
				renderer.setColor(0);
				drawText(MainMIDlet.getString(24 + RaceGame.cursor),120,228,34);
				cur = 59;
				bot = 2;
				break;
			case 300:
				status = 6;
				drawImageAligned((short) 10,120,120,18);
				racers[2].drawHand(eventFlags[0] || winnerIndex == 2);
				racers[1].drawHand(eventFlags[0] || winnerIndex == 1);
				racers[3].drawHand(eventFlags[0] || winnerIndex == 3);
				racers[0].drawHand(false);
				renderer.setClip(0,0,240,240);
				// The results window is 174 pixels high; each seat then gets a 35-pixel row with
				// its name, gain and new balance.
				drawPopupFrame(0,174);
				renderer.setColor(16734737);
				for (int n = 0; n < 4; n++) {
					renderer.drawText(MainMIDlet.getString(76+n),35,37+35*n);
					drawText(""+lastResult+MainMIDlet.getString(82),120,203,34);
					String sign = "-";
					if (racers[n].lastGain > 0) {
						sign = "+";
					}
					String gain = sign+Math.abs(racers[n].lastGain);
					labelRenderers[1].drawString(renderer,96,37+35*n,gain);
					labelRenderers[2].drawString(renderer,96,54+35*n,
							""+racers[n].balance);
					renderer.setClip(0,0,240,240);
				}
				// On a win off a discard, the tile at discards[discardCount] is drawn beside the
				// table.
				if (winnerIndex != MahjongTable.currentSeat) {
					MahjongTable.drawTileAt(MahjongTable.discards[MahjongTable.
							discardCount],0,35,205-graphics.getImageHeight(18)/4,
							true);
				}
				status = 7;
				break;
			case 310:
				drawImageAligned((short) 10,120,120,18);
				renderer.setClip(34,34,172,172);
				for (int n = 0; n < MainMIDlet.wrappedLines.length; n++) {
					int y = scrollOffset+33+1+(n*renderer.getTextHeight()+2);
					if (y > 33-renderer.getTextHeight() && y < 174) {
						renderer.drawText(MainMIDlet.wrappedLines[n],35,y);
					}
				}
				renderer.setClip(0,0,240,240);
				notify = true;
				up = false;
				break;
			case 330:
				status = 8;
				// Image 16 is shown after a win and image 17 after a loss.
				drawImageAligned(wonGame ? (short) 16 : (short) 17,120,120,18);
				if (popupText != null) {
					showPopup(popupText,33,false);
				}
				notify = true;
				status = 9;
				break;
			case 350:
				drawImageAligned((short) 10,120,120,18);
				showPopup(MainMIDlet.getString(15)+MainMIDlet.getString(24 
						+ RaceGame.cursor),0,false);
				break;
			case 360: {
				drawImageAligned((short) 23,120,120,18);
				renderer.drawImageClip(22,(tickCounter & 2) != 0 ? 2 : 5,15,5,10,
						-43,-32);
				if ((tickCounter & 2) != 0) {
					renderer.drawImageClip(22,183,147,10,7,-33,-38);
				}
				int iconW = renderer.getImageWidth(12)/9;
				int iconH = renderer.getImageHeight(12);
				renderer.setColor(15204261);
				renderer.drawLine(11,12,11,28);
				renderer.drawLine(12,11,26,11);
				renderer.setColor(11260735);
				renderer.drawRectOutline(12,12,28,32);
				renderer.setColor(16777215);
				renderer.fillRect(13,13,26,28);
				renderer.setColor(4216577);
				renderer.drawLine(27,12,27,28);
				renderer.drawLine(12,29,26,29);
				// A single-item version of the shop list for the item in pendingChoice, with its
				// price and a confirmation text.
				renderer.drawImageClip(12,11,11,iconW,iconH,-pendingChoice*iconW,0);
				labelRenderers[0].drawString(renderer,55,17,
						"$"+getItemPrice(pendingChoice));
				renderer.drawImageClip(12,5,120,iconW,iconH,-iconW*pendingChoice,0);
				renderer.setClip(0,0,240,240);
				renderer.setColor(1153280);
				renderer.fillRect(70,98,17,10);
				renderer.fillRect(70,6,17,10);
				renderer.setColor(0);
				renderer.drawText(MainMIDlet.getString(24 + pendingChoice),
						12+iconW,120+(iconH-renderer.getTextHeight())/2);
				MainMIDlet.wrapText(MainMIDlet.getString(63),-1,125);
				for (int n = 0; n < MainMIDlet.wrappedLines.length; n++) {
					renderer.drawText(MainMIDlet.wrappedLines[n],12,
							120+iconH+1+n*(renderer.getTextHeight()+1));
				}
				cur = 62;
				bot = 42;
				break;
			}
			case 370:
				renderer.setColor(0);
				renderer.fillRect(0,0,240,240);
				renderer.drawText(message,0,0);
				break;
			default:
				break;
			}
			// Image 22 holds two 58x32 soft-key backgrounds side by side: the left label uses the
			// first and the right label the second, at source offset -58.
			if (cur != -1) {
				MainMIDlet.alignPosition(2+dx,238+dy,58,32,33);
				renderer.drawImageClip(22,MainMIDlet.posX,MainMIDlet.posY,
						58,32,0,0);
				renderer.setClip(0,0,240,240);
				drawOutlinedText(MainMIDlet.getString(cur),3+dx,238+dy,
						15204261,867074,33);
			}
			if (bot != -1) {
				MainMIDlet.alignPosition(238-dx,238+dy,58,32,36);
				renderer.drawImageClip(22,
						MainMIDlet.posX,MainMIDlet.posY,
						58,32,-58,0);
				renderer.setClip(0,0,240,240);
				drawOutlinedText(MainMIDlet.getString(bot),238-dx,238+dy,
						15204261,867074,36);
			}
			// Bit 2 of tickCounter turns the prompt on for four frames and off for the next four.
			if (notify && ((RaceGame.tickCounter >> 2) & 1) != 0) {
				renderer.setColor(0xffffff);
				drawOutlinedText(MainMIDlet.getString(13),120,
						up?3:237,0,0xffffff,2|(up?8:32));
			}
		} catch (Exception e) {
			message = "paint error:"+status;
			changeScreen(370);
		}
		// Cleared even after an error, once the error screen has been set.
		RaceGame.needsRepaint = false;
	}
	
	/**
	 * This method draws the selected item of a menu.
	 * 
	 * @param labels List of string ids
	 */
	public void drawMenuOption(int[] labels) {
		// Only the highlighted entry's label is drawn, centred on the panel; left and right in
		// handleInput step through the entries.
		drawImageAligned((short) 24,120,120,18);
		graphics.setClip(0,0,240,240);
		graphics.setColor(4499968);
		drawText(MainMIDlet.getString(labels[RaceGame.cursor]),
				120,120,18);
	}
	
	/**
	 * This method draws the settings panel of the Settings and in-game
	 * options menus.
	 */
	public void drawSettingsPanel() {
		drawImageAligned((short) 24,120,120,18);
		graphics.setClip(0,0,240,240);
		String remark = "";
		
		// Different menus use the same panel but offer different options
		if (RaceGame.screenId == 50) {
			switch(RaceGame.cursor) {
			case 0:
				// Strings 17 and 18 are the two states appended to each on/off setting.
				remark = MainMIDlet.getString(11)
					+ MainMIDlet.getString(SoundManager.getSoundEnabled()?17:18);
				break;
			case 1:
				remark = MainMIDlet.getString(12)
					+ MainMIDlet.getString(SoundManager.getMusicEnabled()?17:18);
				break;
			case 2:
				remark = MainMIDlet.getString(85)
					+ MainMIDlet.getString(MainMIDlet.helpEnabled?17:18);
				break;
			case 3:
				remark = MainMIDlet.getString(71)
					+ MainMIDlet.getString(73 + difficultyIndex);
				break;
			case 4:
				remark = MainMIDlet.getString(72) + minFan;
				break;
			case 5:
				remark = MainMIDlet.getString(1);
				break;
			default:
				break;
			}
		} else {
			switch(RaceGame.cursor) {
			case 0:
				remark = MainMIDlet.getString(11)
					+ MainMIDlet.getString(SoundManager.getSoundEnabled()?17:18);
				break;
			case 1:
				remark = MainMIDlet.getString(12)
					+ MainMIDlet.getString(SoundManager.getMusicEnabled()?17:18);
				break;
			case 2:
				remark = MainMIDlet.getString(85)
					+ MainMIDlet.getString(MainMIDlet.helpEnabled?17:18);
				break;
			case 3:
				remark = MainMIDlet.getString(1);
				break;
			default:
				break;
			}
		}
		
		graphics.setColor(4499968);
		drawText(remark,120,120,18);
	}
	
	/**
	 * This method draws the board of items with their counts.
	 */
	public void drawBoard() {
		ImageRenderer r = graphics;
		
		r.setColor(15204261);
		r.fillRect(16,10,194,218);
		
		r.setColor(867074);
		r.fillRect(17,11,192,236);
		
		r.setColor(6736896);
		r.fillRect(17,11,190,214);
		
		r.setColor(11260735);
		r.fillRect(18,12,186,210);
		
		int w = r.getImageWidth(12)/9;
		// Nine slots in a 3x3 grid, 62 pixels apart across and 60 down; slot i*3 + j uses the same
		// numbering as cursor and itemCounts.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				r.setColor(15199865);
				r.fillRect(19+62*j,14+60*i,58,54);
				r.fillRect(20+62*j,13+60*i,54,58);
				
				r.setColor(15204261);
				r.drawLine(20+62*j,15+60*i,20+62*j,45+60*i);
				r.drawLine(21+62*j,14+60*i,51+62*j,14+60*i);
				
				r.setColor(4216577);
				r.fillRect(21+62*j,15+60*i,34,34);
				
				r.setColor(11260735);
				r.fillRect(21+62*j,15+60*i,32,32);
				
				r.setColor(16777215);
				r.fillRect(22+62*j,16+60*i,28,28);
				
				r.drawImageClip(12,20+62*j,14+60*i,w,
						r.getImageHeight(12),-(i*3+j)*w,0);
				
				r.drawImageClip(22,48+62*j,42+60*i,6,6,-33,-32);
				
				// Items usable on the current screen keep a different font
				// than the others
				int fontIndex = 0;
				// On board 240 slots usable there get font 2 and the rest font 1; board 280
				// reverses this, so usable counts look the same on both.
				switch(screenId) {
				case 240:
					if (slotIsSpecial[i*3+j]) {
						fontIndex = 2;
						break;
					}
					fontIndex = 1;
					break;
				case 280:
					if (slotIsSpecial[i*3+j]) {
						fontIndex = 1;
						break;
					}
					fontIndex = 2;
					break;
				default:
					break;
				}
				labelRenderers[fontIndex].drawString(r,55+62*j,39+60*i,
						""+itemCounts[i*3+j]);
				r.setClip(0,0,240,240);
			}
		}
		
		// Draw a blinking red rectangle as cursor on the item screens only
		if ((RaceGame.screenId == 240 || RaceGame.screenId == 280)
				&& (tickCounter & 2) != 0) {
			r.setColor(16711680);
			r.drawRectOutline(19+62*(cursor%3),13+60*(cursor/3),32,32);
		}
	}
	
	/**
	 * This method makes a popup window and displays a message.
	 * 
	 * @param message
	 *            Message to displayed
	 * @param y
	 *            Vertical offset of the window
	 * @param assistOnly
	 *            Whether the message is a hint that is only shown when help
	 *            is enabled
	 */
	public void showPopup(String message, int y, boolean assistOnly) {
		if (screenId == 330) System.out.println("mb1");
		
		// Hints marked assistOnly are dropped when help is off.
		if (!MainMIDlet.helpEnabled && assistOnly) return;
		
		MainMIDlet.wrapText(message,-1,168);
		if (screenId == 330) System.out.println("mb2");
		
		// Height is five pixels plus one line height and a gap per wrapped line; three lines of
		// 12-pixel text give 5 + 3*13 = 44.
		int h = 5 + MainMIDlet.wrappedLines.length*(graphics.getTextHeight() 
				+ 1);
		if (screenId == 330) System.out.println("mb3");
		drawPopupFrame(y,h);
		graphics.setColor(0);
		if (screenId == 330) System.out.println("mb4");
		for (int n = 0; n < MainMIDlet.wrappedLines.length; n++) {
			graphics.drawText(MainMIDlet.wrappedLines[n], 36,
					36+y+n*(graphics.getTextHeight()+1));
		}
	}
	
	/**
	 * Draws three outlines each one pixel further in and then fills the inside; the window is 174
	 * wide at x 33, starting at y 33 + y, with h its height.
	 */
	public void drawPopupFrame(int y, int h) {
		graphics.setColor(16770217);
		graphics.drawRectOutline(33,33+y,174,h);
		graphics.setColor(16021281);
		graphics.drawRectOutline(34,34+y,173,h-1);
		graphics.setColor(16364314);
		graphics.drawRectOutline(34,34+y,172,h-2);
		graphics.setColor(16050076);
		graphics.fillRect(35,35+y,171,h-3);
	}
	
	/**
	 * This method performs the necessary updating associated with a given
	 * screen before the screen is rendered.
	 * 
	 * @param screen
	 *            Screen ID
	 */
	public void changeScreen(int screen) {
		// Clearing keyState drops any bit left by the key that caused the change, so it cannot
		// also act on the new screen.
		System.gc();
		RaceGame.keyState = 0;
		// firstIndex is reset before the per-screen setup, and cursor is set from it once that
		// setup has chosen the range.
		RaceGame.firstIndex = 0;
		RaceGame.firstFrame = true;
		RaceGame.needsRepaint = true;
		ImageRenderer r = GameScreen.instance.getRenderer();
		// screenId still names the screen being left throughout this switch.
		switch (screen) {
		case 20:
			MainMIDlet.alignPosition(120,120,r.getImageWidth(0),
					r.getImageHeight(0),18);
			break;
		case 30:
			r.loadImage(1);
			SoundManager.playSound(0,true);
			break;
		case 40:
			// Arriving from screen 30, the saved game is read once; other arrivals restart the
			// menu music and reload the menu image.
			if (screenId == 30) {
				r.loadImage(0);
				loadProgress();
			} else {
				SoundManager.playSound(0,true);
				r.releaseAll();
				r.loadImage(1);
			}
			// Entries below firstIndex cannot be reached: from 0 with a round running, where entry
			// 1 shows string 97, from 1 with a saved game, where entry 1 shows string 83, and from
			// 2 otherwise.
			RaceGame.firstIndex = 2;
			if (roundInProgress) {
				RaceGame.firstIndex = 0;
				menuTextIds[1] = 97;
			} else if (hasSavedGame) {
				RaceGame.firstIndex = 1;
				menuTextIds[1] = 83;
			}
			RaceGame.lastIndex = menuTextIds.length-1;
			break;
		case 50:
			RaceGame.firstIndex = 0;
			RaceGame.lastIndex = 5;
			break;
		case 60:
			RaceGame.firstIndex = 0;
			RaceGame.lastIndex = 2;
			break;
		case 70:
			RaceGame.firstIndex = 0;
			RaceGame.lastIndex = 1;
			break;
		case 90:
			// Remembers the screen that raised the message so that cancelling returns there.
			RaceGame.returnScreen = RaceGame.screenId;
			MainMIDlet.wrapText(RaceGame.message, -1, 170);
			break;
		case 100:
			// A new game discards the running round and saved state, resets dealer seat and round
			// to 0, and empties every item count.
			roundInProgress = false;
			hasSavedGame = false;
			r.releaseAll();
			r.loadImage(9);
			r.loadImage(11);
			lastIndex = 5;
			MahjongTable.dealerSeat = 0;
			MahjongTable.roundWind = 0;
			for (int n = 0; n < itemCounts.length; n++) {
				itemCounts[n] = 0;
			}
			break;
		case 110:
			r.releaseAll();
			r.loadImage(9);
			r.loadImage(2);
			RaceGame.lastIndex = 1;
			break;
		case 120:
			r.releaseAll();
			r.loadImage(10);
			r.loadImage(22);
			r.loadImage(3 + racers[0].character);
			break;
		case 140:
			r.releaseAll();
			break;
		case 145:
			lastIndex = 8;
			break;
		case 150:
			RaceGame.roundInProgress = true;
			for (int n = 0; n < 4; n++) {
				RaceGame.racers[n].reset();
			}
			lastStepTick = -1;
			itemUsed = false;
			break;
		case 160:
			for (int n = 0; n < 4; n++) {
				r.loadImage(18 + n);
			}
			// lastIndex equals handSize, and the cursor is set to it below, so the player's
			// selection starts on the last hand position.
			RaceGame.lastIndex = RaceGame.racers[MahjongTable.currentSeat]
				.helper.handSize;
			break;
		case 180:
			// Number of meld choices for the last discard minus one, so -1 means none, which
			// updateScreen turns into a return to 160; the flag tells whether the player sits
			// right after seat 3, the discarder.
			RaceGame.lastIndex = MahjongTable.countMeldOptions(RaceGame.
					racers[0].helper.hand,MahjongTable.discards[MahjongTable.
					                discardCount],MahjongTable.currentSeat==3)-1;
			break;
		case 190:
			RaceGame.lastIndex = MahjongTable.findKongs(RaceGame.racers[0].
					helper.hand,RaceGame.racers[0].helper.melds,RaceGame.
					racers[0].helper.meldSets)-1;
			break;
		case 220:
			optionsOpened = false;
			saveScreen();
			// The item entry, index 0, is offered only on the player's own turn on screen 160 and
			// before an item has been used that turn.
			RaceGame.firstIndex = !itemUsed && MahjongTable.currentSeat==0
					&& RaceGame.screenId==160?0:1;
			RaceGame.lastIndex = helpTextIds.length-1;
			break;
		case 230:
			// Screen 230 clears the winner and then shares the vibration with screen 270.
			winnerIndex = -1;
		case 270:
			SoundManager.vibrate();
			break;
		case 240:
			switch(screenId) {
			case 220:
				// Opened from the in-game menu, the board copies the saved game screen so that
				// leaving it or using an item can go back there.
				RaceGame.backScreen = RaceGame.savedScreen;
				RaceGame.backCursor = RaceGame.savedCursor;
				RaceGame.backLastIndex = RaceGame.savedLastIndex;
				break;
			default:
				break;
			}
			lastIndex = 8;
			break;
		case 280:
			// Entering the pre-deal board saves the game, clears every item effect and points
			// backScreen here so item use leads on to dealing.
			saveProgress();
			for (int n = 0; n < eventFlags.length; n++) {
				eventFlags[n] = false;
			}
			RaceGame.backScreen = 280;
			popupText = MainMIDlet.getString(89);
			popupStartTick = tickCounter;
			lastIndex = 8;
			break;
		case 300: {
			// The payout doubles per level, with levels 5 and 6 paying as 4
			// and everything above 7 capped at 7
			int level = lastResult;
			// For example, lastResult 6 plays as level 4, giving a unit of 1 << 3 = 8.
			if (lastResult != 5 && lastResult != 6) {
				if (lastResult > 7) {
					level = 7;
				}
			} else {
				level = 4;
			}
			for (int n = 0; n < 4; n++) {
				if (n == winnerIndex) {
					if (MahjongTable.currentSeat == winnerIndex) {
						// 1 << level - 1 parses as 1 << (level - 1). On a self-draw the winner
						// gets 1500 units and each other seat pays 500, so unit 8 gives +12000 and
						// -4000 three times; on a discard win the winner gets 1000 units and only
						// the discarder pays 1000.
						racers[n].lastGain = 1500 * (1 << level - 1);
					} else {
						racers[n].lastGain = 1000 * (1 << level - 1);
					}
				} else if (MahjongTable.currentSeat == winnerIndex) {
					racers[n].lastGain = -500 * (1 << level - 1);
				} else if (n == MahjongTable.currentSeat) {
					racers[n].lastGain = -1000 * (1 << level - 1);
				} else {
					racers[n].lastGain = 0;
				}
				// Flag 6 doubles every seat's gain or loss, so the unit-8 self-draw becomes +24000
				// and -8000 each.
				if (eventFlags[6]) {
					racers[n].lastGain <<= 1;
				}
				// balance may go negative here; the next-round check in handleInput treats that
				// as bankruptcy.
				racers[n].balance += racers[n].lastGain;
			}
			saveProgress();
			break;
		}
		case 310:
			// The intro text starts 87 pixels down and scrolls up in updateScreen.
			scrollOffset = 87;
			MainMIDlet.wrapText(MainMIDlet.getString(70),-1,170);
			break;
		case 320:
			// One flag per hand position, all clear; the count allowed is set in maxChoices before
			// this screen is entered.
			RaceGame.selectedFlags = new boolean[RaceGame.racers[0].helper.hand.
						length];
			for (int n = 0; n < RaceGame.selectedFlags.length; n++) {
				RaceGame.selectedFlags[n] = false;
			}
			RaceGame.lastIndex = RaceGame.racers[0].helper.handSize;
			break;
		case 330:
			System.out.println("end1");
			graphics.releaseAll();
			hasSavedGame = false;
			for (int n = 0; n < 3; n++) {
				// Insertion into this difficulty's three scores: with [500, 300, 100] and a
				// balance of 400, rank 1 is the first lower score, 300 moves to rank 2 and 400
				// takes rank 1; all three are then stored.
				if (highScores[difficultyIndex*3+n] < racers[0].balance) {
					for (int m = 2; m > n; m--) {
						highScores[difficultyIndex*3+m] = highScores[difficultyIndex*3+m-1];
					}
					highScores[difficultyIndex*3+n] = racers[0].balance;
					for (int m = 0; m < 3; m++) {
						MainMIDlet.storage.setValue("SC"+(difficultyIndex*3+m),
								""+highScores[difficultyIndex*3+m]);
					}
					break;
				}
			}
			saveProgress();
			if (racers[0].balance >= 1000000) { // Won
				wonGame = true;
			} else { // Lost
				wonGame = false;
			}
			SoundManager.playSound(wonGame?1:2,false);
			popupText = MainMIDlet.getString(wonGame?80:81);
			popupStartTick = tickCounter;
			roundInProgress = false;
			System.out.println("end2");
			break;
		case 340:
			// Arriving from the message screen means its question was answered with the cancel
			// key, so the next update goes straight to board 280.
			if (RaceGame.screenId==90) {
				RaceGame.resumeAllowed = true;
				break;
			}
			RaceGame.resumeAllowed = false;
			break;
		case 350:
			System.out.println("here1");
			// The drawn item slot also becomes the cursor of the new screen
			do {
				firstIndex = GameLoop.randomUpTo(9);
			} while (firstIndex==2||firstIndex==4||firstIndex==5);
			itemCounts[firstIndex]++;
			for (int n=1; n<4; n++) {
				// Opponents restart at 10000 plus 30000 per completed round, e.g. 70000 in round
				// 2.
				racers[n].balance = 10000+MahjongTable.roundWind*30000;
			}
			saveProgress();
			break;
		default:
			break;
		}
		switch (screen) {
		case 160:
			// On the play screen the cursor starts at lastIndex, the last hand position, instead
			// of firstIndex.
			RaceGame.cursor = RaceGame.lastIndex;
			break;
		default:
			RaceGame.cursor = RaceGame.firstIndex;
			break;
		}
		// Stored last so the setup above could read the previous screen; the time and frame marks
		// start this screen's delays.
		RaceGame.screenId = screen;
		RaceGame.lastTimeMillis = System.currentTimeMillis();
		RaceGame.lastTickAt = RaceGame.tickCounter;
	}
	
	/**
	 * This method records data about the current screen so that it can be
	 * restored when some subscreen is exited.
	 */
	public void saveScreen() {
		// Records screen and cursor range without any setup, so restoreScreen can bring the screen
		// back exactly as it was.
		savedScreen = screenId;
		savedCursor = cursor;
		savedFirstIndex = firstIndex;
		savedLastIndex = lastIndex;
	}
	
	/**
	 * This method restores the last screen that was saved so that the user can
	 * continue playing.
	 */
	public void restoreScreen() {
		// Sets state directly instead of calling changeScreen, so no images are loaded, keyState
		// is kept and firstFrame is left as it was.
		screenId = savedScreen;
		cursor = savedCursor;
		firstIndex = savedFirstIndex;
		lastIndex = savedLastIndex;
	}
	
	/**
	 * This method handles user input for the various states of the game.
	 */
	public void handleInput() {
		switch (RaceGame.screenId) {
		case 30:
			if (this.consumeKey(-1,true)) {
				changeScreen(40);
			}
			break;
		case 40:
		case 50:
		case 60:
		case 70:
		case 80:
		case 100:
		case 110:
		case 220:
			// Before the cursor moves, image 3+cursor is released; on screen 100 that is the
			// portrait drawn for the current entry.
			if (this.consumeKey(4,true)) { // Left
				graphics.releaseImage(3+RaceGame.cursor);
				if (--RaceGame.cursor < RaceGame.firstIndex) {
					RaceGame.cursor = RaceGame.lastIndex;
				}
				break;
			}
			if (this.consumeKey(8,true)) { // Right
				graphics.releaseImage(3+RaceGame.cursor);
				if (++RaceGame.cursor > RaceGame.lastIndex) {
					RaceGame.cursor = RaceGame.firstIndex;
				}
				break;
			}
			// The right soft key backs out: it quits from the main menu, returns to it from its
			// sub-screens and resumes the game from the in-game menu.
			if (this.consumeKey(0x20, true)) {
				switch(RaceGame.screenId) {
				case 40:
					SoundManager.stopSound(0);
					
					// Quit
					GameScreen.instance.stop();
					return;
				case 50:
				case 60:
				case 70:
				case 80:
				case 100:
				case 110:
					// Return to main menu
					changeScreen(40);
					break;
				case 220:
					restoreScreen();
					break;
				default:
					break;
				}
				break;
			}
			// 0x50 matches either the left soft key or fire, and both bits are cleared.
			if (this.consumeKey(0x50, true)) {
				SoundManager.stopSound(0); 
				SoundManager.playSound(3,false);
				
				// Process option chosen from main menu or help menu
				switch (RaceGame.screenId) {
				case 40:
					switch (RaceGame.cursor) {
					case 0:
						// Entry 0, resume, is reachable only while a round runs, and brings back
						// the screen that saveScreen stored.
						restoreScreen();
						break;
					case 1:
						changeScreen(110);
						break;
					case 2:
						// With a saved game, starting anew first asks for confirmation on screen
						// 90, and confirming leads to the intro on screen 310.
						if (hasSavedGame) {
							pendingScreen = 310;
							message = MainMIDlet.getString(43);
							messageYesIndex = 0;
							messageNoIndex = 42;
							changeScreen(90);
							break;
						}
						changeScreen(310);
						break;
					case 3:
						if (roundInProgress) {
							pendingScreen = 50;
							message = MainMIDlet.getString(14);
							messageYesIndex = 0;
							messageNoIndex = 42;
							changeScreen(90);
							break;
						}
						if (hasSavedGame) {
							pendingScreen = 50;
							message = MainMIDlet.getString(103);
							messageYesIndex = 0;
							messageNoIndex = 42;
							changeScreen(90);
							break;
						}
						changeScreen(50);
						break;
					case 4:
						changeScreen(60);
						break;
					case 5:
						changeScreen(70);
						break;
					case 6:
						changeScreen(80);
						break;
					case 7:
						GameScreen.instance.stop();
						return;
					default:
						break;
					}
					break;
				case 50:
					switch (RaceGame.cursor) {
					case 0:
						SoundManager.setSoundEnabled(!SoundManager.
								getSoundEnabled());
						break;
					case 1:
						SoundManager.setMusicEnabled(!SoundManager.
								getMusicEnabled());
						break;
					case 2:
						MainMIDlet.helpEnabled = !MainMIDlet.helpEnabled;
						break;
					case 3:
						// Difficulty wraps from 2 back to 0; changing it also drops the running
						// round and the saved game.
						difficultyIndex++;
						difficultyIndex %= 3;
						roundInProgress = false;
						hasSavedGame = false;
						break;
					case 4:
						minFan++;
						if (minFan>3) minFan=1;
						roundInProgress = false;
						break;
					case 5:
						changeScreen(40);
						break;
					default:
						break;
					}
					// Settings are stored after any choice, including the entry that leaves.
					MainMIDlet.storage.setValue("HLP",""+MainMIDlet.helpEnabled);
					MainMIDlet.storage.setValue("DIF",""+difficultyIndex);
					MainMIDlet.storage.setValue("FAN",""+minFan);
					MainMIDlet.storage.save();
					break;
				case 100:
					// Each seat starts with 10000; the chosen character changes the player's
					// share, so entries 1 and 2 give 6666, 3 gives 20000 and 5 gives 5000.
					for (int n = 0; n < 4; n++) {
						racers[n] = new HandSolver(n);
						racers[n].balance = 10000;
					}
					racers[0].character = cursor;
					switch (cursor) {
					case 1:
					case 2:
						racers[0].balance = racers[0].balance*2/3;
						break;
					case 3:
						racers[0].balance <<= 1;
						break;
					case 5:
						racers[0].balance >>= 1;
						break;
					default:
						break;
					}
					// Marked as saved before saveProgress so that the new game's state is written
					// in full.
					hasSavedGame = true;
					saveProgress();
					changeScreen(110);
					break;
				case 110:
					switch(cursor) {
					case 0:
						changeScreen(120);
						break;
					case 1:
						changeScreen(140);
						break;
					default:
						break;
					}
					break;
				case 220:
					if (optionsOpened) {
						switch(cursor) {
						case 0:
							SoundManager.setSoundEnabled(!SoundManager.
									getSoundEnabled());
							break;
						case 1:
							SoundManager.setMusicEnabled(!SoundManager.
									getMusicEnabled());
							break;
						case 2:
							MainMIDlet.helpEnabled = !MainMIDlet.helpEnabled;
							MainMIDlet.storage.setValue("HLP",""+MainMIDlet.
									helpEnabled);
							MainMIDlet.storage.save();
							break;
						case 3:
							restoreScreen();
							break;
						default:
							break;
						}
						break;
					}
					// Entry 0 opens the in-round item board, 1 and 3 without options resume the
					// game, 2 switches the panel to the settings toggles, and 3 re-stores the game
					// screen and goes to the main menu.
					switch(cursor) {
					case 0:
						changeScreen(240);
						break;
					case 1:
						restoreScreen();
						break;
					case 2:
						optionsOpened = true;
						RaceGame.lastIndex=3;
						RaceGame.cursor=0;
						break;
					case 3:
						restoreScreen();
						saveScreen();
						changeScreen(40);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 90:
			// Confirming leads to pendingScreen; cancelling goes back to returnScreen, which
			// changeScreen(90) captured.
			if (this.consumeKey(0x40,true)) {
				SoundManager.playSound(3,false);
				changeScreen(pendingScreen);
				break;
			}
			if (this.consumeKey(0x20, true)) {
				changeScreen(returnScreen);
			}
			break;
		case 140:
		case 360:
			if (this.consumeKey(0x40,true)) {
				switch(RaceGame.screenId) {
				case 140:
					SoundManager.playSound(3,false);
					changeScreen(145);
					break;
				case 360:
					changeScreen(250);
					break;
				default:
					break;
				}
				break;
			}
			if (this.consumeKey(0x20,true)) {
				switch(RaceGame.screenId) {
				case 140:
					changeScreen(110);
					break;
				case 360:
					changeScreen(145);
					break;
				default:
					break;
				}
			}
			break;
		case 145:
			// The popup is dismissed without consuming the key, so the same press also moves or
			// selects.
			if (RaceGame.popupText != null && this.consumeKey(-1, false)) {
				RaceGame.popupText = null;
			}
			if (this.consumeKey(0x1, true)) {
				if (--cursor < RaceGame.firstIndex) {
					cursor = RaceGame.lastIndex;
				}
				break;
			}
			if (this.consumeKey(0x2, true)) {
				if (++cursor > RaceGame.lastIndex) {
					cursor = RaceGame.firstIndex;
				}
				break;
			}
			if (this.consumeKey(0x20, true)) {
				switch(RaceGame.screenId) {
				case 145:
					changeScreen(140);
					break;
				default:
					break;
				}
				break;
			}
			if (this.consumeKey(0x50, true)) {
				SoundManager.playSound(3,false);
				// Uses the same adjusted price as the list; if it is too high a popup explains,
				// otherwise screen 360 asks for confirmation.
				if (racers[0].balance < this.getItemPrice(cursor)) {
					popupText = MainMIDlet.getString(69);
					popupStartTick = tickCounter;
					break;
				}
				pendingChoice = cursor;
				changeScreen(360);
			}
			break;
		case 160:
		case 320:
			// Hand keys work only on the player's turn or on the swap screen; the soft keys below
			// work in both cases.
			if (MahjongTable.currentSeat == 0 || screenId == 320) {
				if (this.consumeKey(4,true)) {
					if (--cursor < RaceGame.firstIndex) {
						cursor = RaceGame.lastIndex;
					}
				} else if (this.consumeKey(8,true)) {
					if (++cursor > RaceGame.lastIndex) {
						cursor = RaceGame.firstIndex;
					}
				} else if (this.consumeKey(0x1, true)) {
					// On 160 up opens the kong choice; on 320 it marks the tile under the cursor
					// while fewer than maxChoices are marked.
					switch(screenId) {
					case 160:
						changeScreen(190);
						break;
					case 320: {
						int count = 0;
						for (int n = 0; n < selectedFlags.length; n++) {
							if (selectedFlags[n]) {
								count++;
							}
						}
						if (count < RaceGame.maxChoices) {
							selectedFlags[cursor] = true;
						}
						break;
					}
					default:
						break;
					}
				} else if (this.consumeKey(0x2, true)) {
					switch(screenId) {
					case 320:
						selectedFlags[cursor] = false;
						break;
					default:
						break;
					}
				} else if (this.consumeKey(0x10, true)) {
					switch(RaceGame.screenId) {
					case 160:
						changeScreen(210);
						break;
					case 320:
						// Swap selected tiles with random tiles from the
						// remaining wall
						for (int n = 0; n < selectedFlags.length; n++) {
							if (selectedFlags[n]) {
								// Each marked tile is exchanged with a wall tile at drawFront plus
								// a random offset, so the swapped-out tiles go back into the wall.
								int pos = GameLoop.randomUpTo(MahjongTable.
										wallEnd-MahjongTable.drawFront+1);
								int temp = racers[0].helper.hand[n];
								racers[0].helper.hand[n] = MahjongTable.
										wall[MahjongTable.drawFront+pos];
								MahjongTable.wall[MahjongTable.drawFront+pos] = 
										temp;
							}
						}
						MahjongTable.sortTiles(racers[0].helper.hand);
						changeScreen(160);
						break;
					default:
						break;
					}
				}
			}
			// The left soft key snapshots the game screen and opens the main menu; the right soft
			// key opens the in-game menu.
			if (this.consumeKey(0x40, true)) {
				saveScreen();
				changeScreen(40);
				break;
			}
			if (this.consumeKey(0x20, true)) {
				changeScreen(220);
			}
			break;
		case 170:
		case 200:
			// Up accepts: on 170 it opens the claim choice and on 200 the player declares the win.
			if (this.consumeKey(0x1, true)) {
				switch(RaceGame.screenId) {
				case 170:
					changeScreen(180);
					break;
				case 200:
					winnerIndex = 0;
					changeScreen(270);
					break;
				default:
					break;
				}
				break;
			}
			// Down declines: on the player's own turn play goes on at 160; a declined win after a
			// discard resumes resolveDiscard without the player's check, and a declined claim
			// passes the turn on.
			if (this.consumeKey(0x2, true)) {
				if (MahjongTable.currentSeat == 0) {
					changeScreen(160);
					break;
				}
				if (RaceGame.screenId == 200) {
					resolveDiscard(false);
					break;
				}
				changeScreen(260);
				break;
			}
			if (this.consumeKey(0x40, true)) {
				saveScreen();
				changeScreen(40);
				break;
			}
			if (this.consumeKey(0x20, true)) {
				changeScreen(220);
			}
			break;
		case 180:
		case 190:
			if (this.consumeKey(0x4,true)) {
				if (--cursor < RaceGame.firstIndex) {
					cursor = RaceGame.lastIndex;
				}
				break;
			}
			if (this.consumeKey(0x8,true)) {
				if (++cursor > RaceGame.lastIndex) {
					cursor = RaceGame.firstIndex;
				}
				break;
			}
			// Down cancels the choice: a claim passes the turn through 260, a kong returns to
			// play.
			if (this.consumeKey(0x2,true)) {
				racers[0].selectedIndex = -1;
				switch (RaceGame.screenId) {
				case 180:
					changeScreen(260);
					break;
				case 190:
					changeScreen(160);
					break;
				default:
					break;
				}
				break;
			}
			// A claim gives the turn to the player; a kong is followed by a replacement draw, and
			// if that draw fails the hand ends on screen 230.
			if (this.consumeKey(0x10,true)) {
				switch(RaceGame.screenId) {
				case 180:
					racers[0].performMeld();
					MahjongTable.currentSeat = 0;
					changeScreen(160);
					break;
				case 190:
					racers[0].performKong();
					if (racers[0].helper.drawTile(false)) {
						roundStarted = false;
						racers[0].selectedIndex = racers[0].helper.handSize;
						changeScreen(160);
						break;
					}
					changeScreen(230);
					break;
				default:
					break;
				}
				break;
			}
			if (this.consumeKey(0x40,true)) {
				saveScreen();
				changeScreen(40);
				break;
			}
			if (this.consumeKey(0x20,true)) {
				changeScreen(220);
			}
			break;
		case 230:
		case 300:
		case 310:
			if (this.consumeKey(-1,true)) {
				switch(RaceGame.screenId) {
				case 310:
					changeScreen(100);
					break;
				default:
					roundInProgress = false;
					// The dealer seat passes on unless the dealer won
					if (winnerIndex!=MahjongTable.dealerSeat) {
						MahjongTable.dealerSeat++;
						MahjongTable.dealerSeat %= 4;
						if (MahjongTable.dealerSeat == 0) {
							MahjongTable.roundWind++;
						}
					}
					// The game goes on while fewer than four rounds are complete and the player's
					// balance is between 0 and 999999; an opponent below 0 first triggers the
					// bonus screen 350.
					if (MahjongTable.roundWind != 4
							&& racers[0].balance < 1000000
							&& racers[0].balance >= 0) {
						boolean hasBankrupt = false;
						for (int n = 1; n < 4; n++) {
							if (racers[n].balance<0) {
								hasBankrupt = true;
							}
						}
						if (hasBankrupt) {
							changeScreen(350);
							break;
						}
						changeScreen(340);
						break;
					}
					changeScreen(330);
					break;
				}
			}
			break;
		case 240:
		case 280:
			if (RaceGame.popupText!=null
					&&this.consumeKey(-1,false)) {
				RaceGame.popupText = null;
				RaceGame.popupStartTick = 0;
			}
			// The board is a 3x3 grid numbered like drawBoard, so up and down move by three and
			// left and right by one.
			if (consumeKey(0x1, true)) {
				cursor -= 3;
			} else if (consumeKey(0x2, true)) {
				cursor += 3;
			} else if (consumeKey(0x4, true)) {
				cursor--;
			} else if (consumeKey(0x8, true)) {
				cursor++;
			}
			// Out-of-range values wrap by nine slots: cursor 1 moved up gives -2, which becomes 7,
			// and right from 2 goes to 3 at the start of the next row.
			if (RaceGame.cursor < RaceGame.firstIndex) {
				RaceGame.cursor += RaceGame.lastIndex+1;
			} else if (RaceGame.cursor > RaceGame.lastIndex) {
				RaceGame.cursor -= RaceGame.lastIndex+1;
			}
			if (this.consumeKey(0x50, true)) {
				// Empty slots do nothing; a slot used on the wrong board only shows a popup,
				// otherwise screen 90 asks before screen 290 applies it.
				if (itemCounts[cursor] > 0) {
					SoundManager.playSound(3,false);
					switch (RaceGame.screenId) {
					case 240:
						if (slotIsSpecial[cursor]) {
							usedItem = cursor;
							RaceGame.pendingScreen = 290;
							RaceGame.message = MainMIDlet.getString(68)+" "+
								MainMIDlet.getString(24+cursor)+"?";
							RaceGame.messageYesIndex = 0;
							RaceGame.messageNoIndex = 42;
							RaceGame.pendingChoice = cursor;
							changeScreen(90);
							break;
						}
						popupText = MainMIDlet.getString(66);
						popupStartTick = tickCounter;
						break;
					case 280:
						if (slotIsSpecial[cursor]) {
							popupText = MainMIDlet.getString(67);
							popupStartTick = tickCounter;
							break;
						}
						usedItem = cursor;
						RaceGame.pendingScreen = 290;
						RaceGame.message = MainMIDlet.getString(68)+" "+
							MainMIDlet.getString(24+cursor)+"?";
						RaceGame.messageYesIndex = 0;
						RaceGame.messageNoIndex = 42;
						RaceGame.pendingChoice = cursor;
						changeScreen(90);
						break;
					default:
						break;
					}
				}
				break;
			}
			if (this.consumeKey(0x20,true)) {
				switch(RaceGame.screenId) {
				case 240:
					// Leaving the in-round board restores the game screen directly, without
					// changeScreen.
					screenId = backScreen;
					cursor = backCursor;
					lastIndex = backLastIndex;
					break;
				case 280:
					changeScreen(150);
					break;
				default:
					break;
				}
			}
			break;
		case 270:
		case 330:
		case 350:
			if (this.consumeKey(-1,true)) {
				switch (RaceGame.screenId) {
				case 270:
					changeScreen(300);
					break;
				case 330:
					SoundManager.stopSound(wonGame?1:2);
					changeScreen(40);
					break;
				case 350:
					changeScreen(340);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}

    /**
     * This method determines if the given key is pressed, and may consume the
     * key in the process.
     * 
     * @param keyVal
     *            Bit value for one or more of the 8 possible keys
     * @param consume
     *            Boolean value indicating whether the key should be consumed
     * @return Boolean value indicating whether the key was pressed
     */
    public boolean consumeKey(int keyVal, boolean consume) {
        // Any overlap counts as a press: passing -1 matches every bit, so "any key" checks succeed
        // on whatever was pressed last.
        if ((RaceGame.keyState & keyVal) != 0) {
            // Masking with 0xffffffff ^ keyVal clears exactly the tested bits, and -1 clears them
            // all.
            if (consume) {
            	RaceGame.keyState &= 0xffffffff ^ keyVal;
            }
            return true;
        }
        return false;
    }
    
    /**
     * This method updates the state of the current screen before the frame is
     * drawn.
     */
    public void updateScreen() {
    	switch (RaceGame.screenId) {
    	// The splash screen gives way to the title after more than 2000 milliseconds.
    	case 20:
    		if (System.currentTimeMillis() - RaceGame.lastTimeMillis
                    > 2000L) { 
                changeScreen(30);
            }
    		break;
    	case 120:
    		// Images for the table were loaded when screen 120 was entered, and the game moves
    		// straight on to the pre-deal board.
    		changeScreen(280);
    		break;
    	case 145:
    	case 240:
    	case 280:
    		// Popups on the shop and boards disappear after more than 10 frames.
    		if (RaceGame.popupText != null && tickCounter - popupStartTick > 10) {
    			popupText = null;
    			popupStartTick = 0;
    		}
    		break;
    	case 150: {
    		// The wall is shuffled once per deal, and flag 5 also picks a random value for the
    		// player's suit.
    		if (firstFrame) {
    			MahjongTable.shuffleWall();
    			if (eventFlags[5]) {
    				racers[0].suit = GameLoop.randomUpTo(3);
    			}
    			firstFrame = false;
    		}
    		
    		// Deal one step every second frame, starting with the dealer
    		int p = (tickCounter-lastTickAt)/2,
    				q = (MahjongTable.dealerSeat + p) % 4;
    		if (p != lastStepTick) {
    			lastStepTick = p;
    			if (p <= 11) {
					racers[q].helper.drawTile(true);
					// With flag 5 raised, each tile the player receives is followed by
					// swapWithPool.
					if (q == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					racers[q].helper.drawTile(true);
					if (q == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					racers[q].helper.drawTile(true);
					if (q == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					racers[q].helper.drawTile(true);
					if (q == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					break;
    			}
    			if (p == 12) {
					racers[MahjongTable.dealerSeat].helper.drawTile(true);
					if (MahjongTable.dealerSeat == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					racers[MahjongTable.dealerSeat].helper.drawTile(true);
					if (MahjongTable.dealerSeat == 0 && eventFlags[5]) {
						racers[0].swapWithPool();
					}
					break;
    			}
    			if (p == 16) {
					// Step 16 sorts all four hands; step 17 gives the turn to the dealer and, with
					// flag 2 raised, lets the player swap any number of tiles first.
					MahjongTable.sortTiles(racers[0].helper.hand);
					MahjongTable.sortTiles(racers[1].helper.hand);
					MahjongTable.sortTiles(racers[2].helper.hand);
					MahjongTable.sortTiles(racers[3].helper.hand);
					break;
    			}
    			if (p == 17) {
    				MahjongTable.currentSeat = MahjongTable.dealerSeat;
    				if (eventFlags[2]) {
    					maxChoices = racers[0].helper.hand.length;
    					changeScreen(320);
    					break;
    				}
    				changeScreen(160);
    				break;
    			}
    			// Steps 13 to 15 reach this single draw for the seat after the dealer and the next
    			// two.
    			racers[q].helper.drawTile(true);
    		}
    		break;
    	}
    	case 160: {
    		// The seat's hand is scored once per draw; at or above minFan the player is asked on
    		// screen 200, while an opponent wins at once if it accepts.
    		if (!roundStarted) {
    			roundStarted = true;
    			// Checked once per turn when roundStarted is clear; a result at or above
    			// minFan is a win.
    			lastResult = MahjongTable.bestFan(racers[MahjongTable.
					currentSeat].helper.hand,MahjongTable.currentSeat,racers[
					MahjongTable.currentSeat].helper.meldSets,racers[
					MahjongTable.currentSeat].helper.kongSets);
    			if (lastResult>=minFan) {
    				if (MahjongTable.currentSeat==0) {
    					changeScreen(200);
    					break;
    				}
    				if (racers[MahjongTable.currentSeat].accepts(-1)) {
    					System.out.println("self woo");
    					winnerIndex = MahjongTable.currentSeat;
						changeScreen(270);
    				}
    			}
    			break;
    		}
    		// On the player's turn the selected tile follows the cursor until fire discards it.
    		if (MahjongTable.currentSeat == 0) {
    			racers[0].selectedIndex = cursor;
    			break;
    		}
    		// An opponent acts once its turn is more than two frames old: it declares kongs with
    		// replacement draws as long as it can, chooses a discard, and after more than four
    		// frames the discard is made on screen 210.
    		if (RaceGame.firstFrame && RaceGame.tickCounter -
    				RaceGame.lastTickAt > 2) {
    			while (RaceGame.racers[MahjongTable.currentSeat].canKong()) {
					RaceGame.racers[MahjongTable.currentSeat].performKong();
					if (!RaceGame.racers[MahjongTable.currentSeat].
							helper.drawTile(false)) {
						changeScreen(230);
						break;
					}
					RaceGame.racers[MahjongTable.currentSeat].selectedIndex = 
						RaceGame.racers[MahjongTable.currentSeat].helper.
						handSize;
    			}
    			RaceGame.racers[MahjongTable.currentSeat].chooseDiscard();
    			RaceGame.firstFrame = false;
    		}
    		if (RaceGame.tickCounter - RaceGame.lastTickAt > 4) {
    			changeScreen(210);
    		}
    		break;
    	}
    	case 180:
    	case 190:
    		// lastIndex of -1 means changeScreen found no choice, so play returns to 160.
    		if (RaceGame.lastIndex == -1) {
    			changeScreen(160);
    			break;
    		}
    		RaceGame.racers[0].selectedIndex = cursor;
    		break;
    	case 210:
    		// The discard happens once on entry; selectedIndex then points past the hand so no
    		// tile shows as selected.
    		if (RaceGame.firstFrame) {
    			SoundManager.playSound(4,false);
    			MahjongTable.noDiscardYet[MahjongTable.currentSeat] = false;
    			RaceGame.racers[MahjongTable.currentSeat].helper.discardTile(
    					RaceGame.racers[MahjongTable.currentSeat].selectedIndex);
    			RaceGame.racers[MahjongTable.currentSeat].selectedIndex = 
    				RaceGame.racers[MahjongTable.currentSeat].helper.handSize+1;
    			RaceGame.firstFrame = false;
    		}
    		// The other seats' reactions are resolved two frames after the discard.
    		if (RaceGame.tickCounter - RaceGame.lastTickAt > 1) {
    			this.resolveDiscard(true);
    		}
    		break;
    	case 250:
    		// Completes a purchase: one more item, the adjusted price taken from the balance,
    		// progress saved, back to the shop menu.
    		itemCounts[pendingChoice]++;
    		racers[0].balance -= getItemPrice(pendingChoice);
    		saveProgress();
    		changeScreen(140);
    		break;
    	case 260:
			// Flag 5 of slot 3 gives the player one extra turn: the seat stays at 0 once and the
			// flag is spent.
			if (MahjongTable.currentSeat == 0 && eventFlags[3]) {
				eventFlags[3] = false;
			} else {
				MahjongTable.currentSeat++;
				MahjongTable.currentSeat %= 4;
				if (MahjongTable.currentSeat == 0) {
					itemUsed = false;
				}
			}
			// A successful draw starts a new turn with the cursor on the drawn position; a failed
			// draw ends the hand on screen 230. On the player's turn flag 4 calls tryPick, and if
			// it fails the hand also ends.
			if (racers[MahjongTable.currentSeat].helper.drawTile(true)) {
				roundStarted = false;
				racers[MahjongTable.currentSeat].selectedIndex = 
						racers[MahjongTable.currentSeat].helper.handSize;
				if (MahjongTable.currentSeat == 0 && eventFlags[4]) {
					if (racers[0].tryPick()) {
						changeScreen(160);
						break;
					}
					changeScreen(230);
					break;
				}
				changeScreen(160);
				break;
			}
			changeScreen(230);
			break;
    	case 270:
    		// The win screen moves on to the results after more than 10 frames unless a key does
    		// so sooner.
    		if (tickCounter - lastTickAt > 10) {
    			changeScreen(300);
    		}
    		break;
    	case 290:
			// Applies the confirmed item; before the deal it goes on to dealing, otherwise the
			// game screen is restored directly and slot 1's effect opens a one-tile swap.
			eventFlags[usedItem] = true;
			itemCounts[usedItem]--;
			itemUsed = true;
			switch (backScreen) {
			case 280:
				changeScreen(150);
				return;
			default:
				screenId = backScreen;
				cursor = backCursor;
				lastIndex = backLastIndex;
				if (eventFlags[1]) {
					eventFlags[1] = false;
					maxChoices = 1;
					changeScreen(320);
				}
				return;
			}
    	case 310:
    		// Scrolls one pixel up on odd frames, or after more than 200 ms since the last step,
    		// until the text bottom passes 120; 20 lines of 12-pixel text stop at -160, 247 steps
    		// from the start of 87.
    		if (scrollOffset > 120 - MainMIDlet.wrappedLines.length
    				* (graphics.getTextHeight() + 2)
    				&& ((tickCounter & 1) != 0 || lastScrollMillis != 0L
    				&& System.currentTimeMillis() - lastScrollMillis > 200L)) {
    			scrollOffset--;
    			lastScrollMillis = System.currentTimeMillis();
    		}
    		break;
    	case 320:
    		racers[0].selectedIndex = cursor;
    		break;
    	case 330:
    		// The end popup stays for more than 30 frames.
    		if (RaceGame.popupText!=null
    				&&RaceGame.tickCounter-RaceGame.popupStartTick>30) {
    			popupText = null;
    			popupStartTick = 0;
    		}
    		break;
    	case 340:
    		// First arrival from a finished hand asks whether to continue: confirming leads to the
    		// character screen 110, and cancelling returns to 340 from screen 90, which then
    		// proceeds to board 280.
    		if (resumeAllowed) {
    			changeScreen(280);
    			break;
    		}
    		pendingScreen = 110;
    		message = MainMIDlet.getString(86);
    		messageYesIndex = 87;
    		messageNoIndex = 88;
    		changeScreen(90);
    		break;
    	default:
    		break;
    	}
    }
    
    public void resolveDiscard(boolean discarded) {
    	int seat = -1;
    	// After a discard, the player's own hand is scored first, with flag 7 lowering the
    	// threshold to 0; a win goes to screen 200.
    	if (discarded) {
	    	// Check if player can win
	    	lastResult = MahjongTable.bestFan(racers[0].helper.
				hand,0,racers[0].helper.meldSets,racers[0].helper.
				kongSets);
			if (lastResult >= (eventFlags[7]?0:minFan)) {
				changeScreen(200);
				return;
			}
    	}
		
		// Check who can win
		seat = findDiscardWinner(false);
		if (seat != -1) {
			lastResult = MahjongTable.bestFan(racers[seat].
					helper.hand,seat,racers[seat].helper.
					meldSets,racers[seat].helper.kongSets);
			
			System.out.println("check woo 2:"+lastResult);
			
			winnerIndex = seat;
			changeScreen(270);
			return;
		}
		
		// Check whether the discard can be claimed, the stronger claim first
		if (MahjongTable.currentSeat != 0 && 
				MahjongTable.hasMeld(racers[0].helper.
				hand,MahjongTable.discards[MahjongTable.
				discardCount],2,0)) {
			changeScreen(170);
			return;
		} else if ((seat = pickClaimer(2)) != -1) {
			racers[seat].performMeld();
			MahjongTable.currentSeat = seat;
			changeScreen(160);
			return;
		} else if (MahjongTable.currentSeat != 0 && 
				MahjongTable.hasMeld(racers[0].helper.
				hand,MahjongTable.discards[MahjongTable.
				discardCount],1,0)) {
			changeScreen(170);
			return;
		} else if ((seat = pickClaimer(1)) != -1) {
			racers[seat].performMeld();
			MahjongTable.currentSeat = seat;
			changeScreen(160);
			return;
		}
		changeScreen(260);
    }
    
    public int findDiscardWinner(boolean seat0Allowed) {
    	int winners = 0, winner = -1, n = 0;
    	int[] wins = new int[4];
    	MahjongTable.fillEmpty(wins);
    	// Seats are scanned in reverse order from the current seat, so winner ends on the nearest
    	// seat after the discarder.
    	for (n = 3; n >= 0; n--) {
    		// With currentSeat 2 the scan order is 2, 1, 0, 3, so if seats 1 and 3 both qualify
    		// the winner ends as 3.
    		int playerIndex = (MahjongTable.currentSeat+1+n)%4;
    		if (MahjongTable.bestFan(racers[playerIndex].helper.
    				hand,playerIndex,racers[playerIndex].helper.
    				meldSets,racers[playerIndex].helper.kongSets) >=
    				minFan) {
    			++winners;
    			wins[playerIndex] = 1;
    			winner = playerIndex;
    		}
    	}
    	// A lone win by seat 0 is ignored when seat0Allowed is false; with more candidates seats 1
    	// to 3 are searched through the wins array.
    	if (winner==0&&!seat0Allowed) {
    		if (winners!=1) {
    			for (n=1; n<4; n++) {
    				if (wins[n]!=-1) {
    					return n;
    				}
    			}
    			return winner;
    		}
    		winner = -1;
    	}
    	return winner;
    }

    public int pickClaimer(int type) {
    	int n = 0, claimer = -1;
    	// Only the first seat able to claim is considered; if it declines, no other seat may
    	// claim.
    	for (n = 0; n < 3; n++) {
			int index = (MahjongTable.currentSeat+1+n)%4;
			if (MahjongTable.hasMeld(racers[index].helper.
					hand,MahjongTable.discards[MahjongTable.
					discardCount],type,index)) {
				// The flag is true for the seat right after the discarder, matching the player's
				// flag in changeScreen(180).
				MahjongTable.countMeldOptions(racers[index].helper.hand,
						MahjongTable.discards[MahjongTable.discardCount],
						n==0);
				if (racers[index].chooseTileSet()) {
					claimer = index;
				}
				break;
			}
		}
    	return claimer;
    }
    
    public void saveProgress() {
    	// CON is written even when false so that loadProgress can tell there is nothing to
    	// continue.
    	MainMIDlet.storage.setValue("CON",""+hasSavedGame);
    	if (hasSavedGame) {
        	MainMIDlet.storage.setValue("PLY",""+racers[0].character);
        	MainMIDlet.storage.setValue("SPO",""+MahjongTable.dealerSeat);
        	MainMIDlet.storage.setValue("WND",""+MahjongTable.roundWind);
        	for (int n = 0; n < 9; n++) {
        		MainMIDlet.storage.setValue("TL"+n,""+itemCounts[n]);
        	}
        	for (int n = 0; n < 4; n++) {
        		MainMIDlet.storage.setValue("MO"+n,""+racers[n].balance);
        	}
    	}
    	MainMIDlet.storage.save();
    }
    
    public void loadProgress() {
    	String status = MainMIDlet.storage.getValue("CON");
    	// Only a missing or "false" CON skips loading; otherwise every PLY, SPO, WND, TL and MO
    	// value is parsed with Integer.parseInt.
    	hasSavedGame = status!=null&&!status.equals("false");
    	if (hasSavedGame) {
    		for (int n = 0; n < 4; n++) {
    			racers[n] = new HandSolver(n);
    		}
    		racers[0].character = Integer.parseInt(MainMIDlet.storage.
    				getValue("PLY"));
        	MahjongTable.dealerSeat = Integer.parseInt(MainMIDlet.storage.getValue("SPO"));
        	MahjongTable.roundWind = Integer.parseInt(MainMIDlet.storage.getValue("WND"));
        	for (int n = 0; n < 9; n++) {
        		itemCounts[n] = Integer.parseInt(MainMIDlet.storage.getValue(
        					"TL"+n));
        	}
        	for (int n = 0; n < 4; n++) {
        		racers[n].balance = Integer.parseInt(MainMIDlet.storage.getValue(
					"MO"+n));
        	}
    	}
    }
    
    public int getItemPrice(int slotIndex) {
    	// Character 3 pays 5% more and character 5 pays 5% less, with integer division: 30000
    	// becomes 31500 or 28500.
    	if (racers[0].character==3) {
    		return itemPrices[slotIndex]*105/100;
    	}
    	if (racers[0].character==5) {
   			return itemPrices[slotIndex]*95/100;
    	}
    	return itemPrices[slotIndex];
    }
    
    public void drawImageAligned(short id, int x, int y, int anchor) {
    	// Positions image id by its own size and the anchor through alignPosition, then draws it
    	// at the computed corner.
    	MainMIDlet.alignPosition(x,y,graphics.getImageWidth(id),
    			graphics.getImageHeight(id),anchor);
		graphics.drawImage(id,MainMIDlet.posX,MainMIDlet.posY);
    }
    
    public void drawText(String s, int x, int y, int anchor) {
		// Same as drawImageAligned but sized by the measured text width and line height.
		MainMIDlet.alignPosition(x,y,graphics.getTextWidth(s),
				graphics.getTextHeight(),anchor);
		graphics.drawText(s,MainMIDlet.posX,MainMIDlet.posY);
    }
    
    public void drawOutlinedText(String s, int x, int y, int outlineColor,
    		int textColor, int anchor) {
    	MainMIDlet.alignPosition(x,y,graphics.getTextWidth(s),
    			graphics.getTextHeight(),anchor);
    	// The text is drawn eight times in the outline colour, offset by one pixel in every
    	// direction, then once on top in the text colour.
    	int setx = MainMIDlet.posX, sety = MainMIDlet.posY;
    	graphics.setColor(outlineColor);
    	graphics.drawText(s,setx-1,sety-1);
    	graphics.drawText(s,setx,sety-1);
    	graphics.drawText(s,setx+1,sety-1);
    	graphics.drawText(s,setx-1,sety);
    	graphics.drawText(s,setx+1,sety);
    	graphics.drawText(s,setx-1,sety+1);
    	graphics.drawText(s,setx,sety+1);
    	graphics.drawText(s,setx+1,sety+1);
    	graphics.setColor(textColor);
    	graphics.drawText(s,setx,sety);
    }
}
