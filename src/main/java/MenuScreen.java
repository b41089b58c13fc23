/*
 * Runs a tile-matching solitaire on a board of 8 columns by 5 rows of stacks up to four tiles
 * high, together with an animated tutorial and a pause menu, all kept in static fields. The host
 * calls loadImages before paint, then setKeyCode and updateGame each tick, and paint to draw. The
 * field state chooses the mode: 0 for the menu over the board, 1 for play, and 2 or 3 for the
 * tutorial. startLevel either opens the tutorial, calls loadAccount, or fills the board from a
 * layout resource so that the pairs can be removed again. The same free-pair and nearest-tile
 * searches drive hints, the end of a game and cursor movement, while load and save stream the
 * board and play fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	/**
	 * Top edge of the play board in pixels: 20% of the screen height less 5, computed once when
	 * the class loads. A 208-pixel screen gives 41 - 5 = 36.
	 */
	public static final int boardY = (GameCanvas.screenHeight * 20 / 100) - 5;

	/**
	 * Key waiting for the next updateGame. Integer.MAX_VALUE means no key, and updateGame resets
	 * it to that after every tick.
	 */
	private static int keyCode;

	/**
	 * Board cell under the cursor, column 0..7 and row 0..4. paint reads the stack height there to
	 * lift the cursor with the tile.
	 */
	private static int cursorX, cursorY;

	/**
	 * Tie-break for the direction searches. Repeating a direction while lastMove still holds its
	 * code toggles it, so equally close tiles are visited in turn.
	 */
	private static boolean flipDirection = false;

	/**
	 * Code of the last cursor move: 1 up, 2 down, 3 left, 4 right, 5 key 1, 6 key 3, 7 key 7, 8
	 * key 9. It is 0 when the chain of repeated presses is broken.
	 */
	private static int lastMove = 0;

	/**
	 * The pair found by findPair. hintX and hintY also mark where the next findPair scan starts,
	 * so repeated calls move through the pairs.
	 */
	public static int hintX, hintY, matchX, matchY = 0;

	/**
	 * board[x][y][0] is the stack height, the index of the top layer or -1 when the stack is
	 * empty. board[x][y][1..4] hold the tile value per layer, with -1 for no tile. Values 0..41
	 * are faces, 100 marks a slot during generation and -100 a tile removed in the tutorial demo.
	 */
	public static final byte[][][] board = new byte[8][5][5];

	/**
	 * Cell of the first tile of a pair while selState is 1.
	 */
	private static int selectedX, selectedY = 0;

	/**
	 * 0 pause menu over the board, 1 playing, 2 tutorial before a game, 3 tutorial opened from
	 * screen 7.
	 */
	private static int state;

	/**
	 * Counts drawBoard calls; hint tiles flash on odd values.
	 */
	public static int frame = 0;

	private static Resource faceSprite = null;

	/**
	 * Size of the pause-menu panel, centred into panelX and panelY by loadImages.
	 */
	private static int panelWidth = 108, panelHeight = 110;

	private static int panelX, panelY = 0;

	/**
	 * Tiles still on the board. Each match subtracts 2, and reaching zero finishes the level as
	 * won.
	 */
	public static int remaining;

	/**
	 * Parallel arrays for the five menu entries filled by addMenuItem. Entry 0 is the title and
	 * entries 1..4 can be selected.
	 */
	private static int[] menuTypes = new int[5];

	private static Object[] menuLabels = new Object[5];

	private static int[] menuY = new int[5];

	private static int[] menuX = new int[5];

	private static int[] menuParam = new int[5];

	/**
	 * Entries in use and the next write index, so more than five entries would overrun the arrays.
	 */
	private static int menuCount = 0;

	/**
	 * Highlighted entry. Up and down wrap within 1..menuCount-1, so the title is never selected.
	 */
	private static int menuIndex = 0;

	/**
	 * Tutorial page 0..6; reaching 7 leaves the tutorial.
	 */
	public static int phase;

	/**
	 * Animation counter per page. Some pages count updates, while pages 4 and 6 add milliseconds.
	 */
	public static int tick;

	/**
	 * 0 when no tile is selected, 1 when the tile at selectedX/selectedY waits for its partner.
	 */
	public static int selState;

	/**
	 * Scratch arrays used only while startLevel generates a board, one entry per tile slot. They
	 * hold the column, row and layer, plus the pair number given to the slot, which is -1 until
	 * the slot is picked.
	 */
	private static byte[] pendingX, pendingY, pendingLayer, pendingIndex;

	/**
	 * Distinct faces chosen for the new level; pairs are dealt these in rotation.
	 */
	private static byte[] pairValues;

	/**
	 * Game time at the previous update; the difference from nowTime drives the clocks.
	 */
	private static long lastTick;

	private static long nowTime;

	// the char at start holds the length, the following chars hold the values
	public static int[] decodeInts(int start, String s) {
		// Each char contributes its numeric code (0..65535), so the values sit in escape codes,
		// not digits. start moves past the length char first, so the result covers chars start+1
		// to start+len. The string must reach that far, or charAt throws.
		int len = s.charAt(start);
		int[] result = new int[len];
		start++;
		for (int i = 0; i < len; i++) {
			result[i] = s.charAt(start);
			start++;
		}
		return result;
	}

	/**
	 * Play clock in milliseconds. It counts down in timed mode and up in stopwatch mode, and
	 * finishLevel receives it in whole seconds.
	 */
	public static int timeLeft = 10000;

	/**
	 * Milliseconds that fill the whole timer bar. drawTimer divides by it, so it must be non-zero
	 * before a bar is drawn.
	 */
	private static int timeLimit;

	/**
	 * Cursors for the final dealing loop in startLevel: slot index into the pending arrays, index
	 * into pairValues, and the number of distinct faces.
	 */
	private static int cellSlot, pairSlot, pairCount;

	/**
	 * 1 runs the timed game with bonuses and penalties; any other value runs the stopwatch.
	 */
	private static int mode;

	/**
	 * Left edge of the board, which centres 8 columns that overlap by cellGap.
	 */
	public static int gridX;

	/**
	 * Cell size taken from the tile sprite. cellGap, an eighth of the height, is both the overlap
	 * between neighbours and the shift up and left for each higher layer.
	 */
	public static int cellHeight, cellWidth, cellGap;

	private static Resource tileSprite;

	private static Resource cursorSprite;

	/**
	 * Level to start once the intro tutorial ends.
	 */
	private static int levelIndex;

	/**
	 * Tutorial button with focus: 0 previous, 1 next, 2 skip, which exists only in state 2.
	 */
	public static int option;

	/**
	 * While true, startLevel shows the tutorial first. It is saved with the game and cleared when
	 * the intro is left.
	 */
	public static boolean showIntro = true;

	public static Resource texts;

	// the tutorial script: 7 positions {2, x, y}, then at 21 the 19 step types
	private static final String TUTORIAL = "\2\3\1\2\5\2\2\3\0\2\2\1\2\2\2\2\2\0\2\4\1\23\0\1\0\0\2\0\3\0\1\3\0\0\2\0\1\0\0\0\2";

	/**
	 * Step type for each entry of steps. Type 1 selects the tile at the step cell, type 2 removes
	 * that tile together with the selected one, and type 3 only outlines the cell in red.
	 */
	public static final int[] stepTypes = decodeInts(21, TUTORIAL);

	/**
	 * Cursor cell {x, y} for each tutorial step, indexed by stepIndex. Steps decoded from the same
	 * offset point at the same cell.
	 */
	public static final int[][] steps = { decodeInts(0, TUTORIAL), decodeInts(0, TUTORIAL),
			decodeInts(18, TUTORIAL), decodeInts(18, TUTORIAL), decodeInts(18, TUTORIAL),
			decodeInts(0, TUTORIAL), decodeInts(0, TUTORIAL), decodeInts(15, TUTORIAL),
			decodeInts(15, TUTORIAL), decodeInts(0, TUTORIAL), decodeInts(3, TUTORIAL),
			decodeInts(3, TUTORIAL), decodeInts(3, TUTORIAL), decodeInts(0, TUTORIAL),
			decodeInts(6, TUTORIAL), decodeInts(9, TUTORIAL), decodeInts(12, TUTORIAL),
			decodeInts(12, TUTORIAL), decodeInts(12, TUTORIAL) };

	/**
	 * Demo timer of the tutorial in milliseconds, run down and drawn on pages 4 to 6.
	 */
	public static int countdown;

	/**
	 * Left edge of the 82-pixel timer bar. It leaves 30 + 7 pixels on the left for the label and 7
	 * + 9 on the right for the seconds. A 176-pixel screen gives (176 - 135) / 2 + 37 = 57.
	 */
	public static final int boardX = (GameCanvas.screenWidth - 82 - 7 - 7 - 30 - 9)
			/ 2 + 30 + 7;

	/**
	 * True while the pair at hintX/hintY and matchX/matchY flashes.
	 */
	public static boolean hintShown;

	/**
	 * Set for the automatic idle hint. It suppresses the caption that paint shows for a hint asked
	 * for with key 0.
	 */
	public static boolean hintDone;

	/**
	 * Game time of the last player action or hint; updateGame measures idle time from it.
	 */
	public static long lastEvent;

	/**
	 * When set, startLevel calls loadAccount instead of generating a board.
	 */
	public static boolean loadPending;

	public static void load(DataInputStream input) throws IOException {
		// Reads exactly what save writes, in the same order. First come 200 board bytes, then
		// timeLeft, cursorX, cursorY, selState and showIntro, 217 bytes in all. The two methods
		// must change together.
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board[x].length; y++) {
				for (int z = 0; z < board[x][y].length; z++) {
					board[x][y][z] = input.readByte();
				}
			}
		}
		timeLeft = input.readInt();
		cursorX = input.readInt();
		cursorY = input.readInt();
		selState = input.readInt();
		showIntro = input.readBoolean();
	}

	public static void save(DataOutputStream output) throws IOException {
		// Board values range from -100 to 100, so each fits in one byte.
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board[x].length; y++) {
				for (int z = 0; z < board[x][y].length; z++) {
					output.writeByte(board[x][y][z]);
				}
			}
		}
		output.writeInt(timeLeft);
		output.writeInt(cursorX);
		output.writeInt(cursorY);
		output.writeInt(selState);
		output.writeBoolean(showIntro);
	}

	private static void buildMenu() {
		// Opening the menu is what sets state 0, which is why refreshMenu skips this call during
		// the tutorial.
		state = 0;
		menuCount = 0;
		int fontH = GameMidlet.canvas
				.getResource(12).lineHeight;
		addMenuItem(0, texts.getString(1),
				0, 4, 12);
		// Rows sit one font line plus 3 pixels apart, and the four options are centred vertically
		// in the panel. With a 12-pixel font, spacing is 15 and top is (110 - 75 - 4) / 2 + 15 =
		// 30. That gives rows 30, 45, 60 and 75 under a title at 4.
		int spacing = (fontH + 3);
		int top = (panelHeight - spacing * 5 - 4) / 2 + spacing;
		addMenuItem(2, texts.getString(0), 0, top,
				12);
		addMenuItem(2, texts.getString(4), 0,
				top + spacing, 12);
		// The sound entry shows string 11 while sound is off and 10 while it is on, matching the
		// labels set when updateGame toggles it.
		if (!GameMain.soundEnabled) {
			addMenuItem(
					2,
					texts.getString(11),
					0,
					top
							+ spacing
							+ (fontH + 3), 12);
		} else {
			addMenuItem(2, texts.getString(10),
					0,
					top
							+ spacing
							+ (fontH + 3), 12);
		}
		addMenuItem(2, texts.getString(5), 0,
				top + (fontH + 3) + spacing + (fontH + 3), 12);
		// Start on the first option, not the title.
		menuIndex = 1;
	}

	public static void setKeyCode(int key) {
		keyCode = key;
	}

	public static void setTimeLimit(int limit) {
		timeLimit = limit;
	}

	public static void loadImages() {
		// Only the first call after releaseImages loads the sprites and derives the layout sizes.
		if (null == faceSprite) {
			faceSprite = GameMidlet.canvas
					.getResource(53);
			tileSprite = GameMidlet.canvas
					.getResource(54);
			cursorSprite = GameMidlet.canvas
					.getResource(55);
			// Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2.
			panelX = GameCanvas.screenWidth - panelWidth >> 1;
			panelY = GameCanvas.screenHeight - panelHeight >> 1;
			cellWidth = tileSprite.cellWidth;
			cellHeight = tileSprite.cellHeight;
			cellGap = cellHeight / 8;
			// Centres eight overlapping columns. Cells 20 wide and 16 high give a gap of 2 and a
			// step of 18, so 144 pixels, and a 176-pixel screen gives (176 - 144) >> 1 = 16.
			gridX = GameCanvas.screenWidth - (cellWidth - cellGap) * 8 >> 1;
			texts = GameMidlet.canvas
					.getResource(58);
		}
	}

	public static void setMode(int value) {
		mode = value;
	}

	private static void drawTimer(Graphics g, int time, int y) {
		// time is in milliseconds
		Resource font = GameMidlet.canvas
				.getResource(12);
		// The label is drawn right-aligned left of the bar and the whole seconds to its right, so
		// 45999 ms shows 45.
		font.setAtlasFrame(0);
		font.drawString(g, texts.getString(7),
				boardX - 7, y - 4 + 4, Graphics.BOTTOM
						| Graphics.RIGHT);
		font.drawString(g,
				String.valueOf(time / 1000),
				boardX + 82 + 7, y - 4 + 4, Graphics.BOTTOM
						| Graphics.LEFT);
		g.setColor(0x3d1e5b);
		// Dark backing one pixel wider than the outline on each side.
		g.fillRect(boardX - 2, y - 4 - 5, 84 + 2, 8);
		// In the last 10 seconds the outline colour follows a 768-step cycle of time/2, one cycle
		// per 1536 ms. At 9000 ms, c is 4500 % 768 = 660, which is the third band. So blue and
		// green are 148 and red is 148 * 13 / 256 + 242 = 249.
		if (time < 10000 && 0 < time) {
			// colour cycles white -> yellow -> red -> white
			int m = 256 * 3;
			int c = time / 2 % m;
			int cr;
			int cg;
			int cb;
			// Band one fades blue out (white to yellow), and band two fades green and a little red
			// (yellow to red). Band three raises green and blue again toward white.
			if (c <= 512) {
				if (c <= 256) {
					cr = 255;
					cg = 255;
					cb = c * -255 / 256 + 255;
				} else {
					cb = 0;
					c -= 256;
					cr = c * -13 / 256 + 255;
					cg = c * -255 / 256 + 255;
				}
			} else {
				c -= 512;
				cb = c;
				cg = c;
				cr = c * 13 / 256 + 242;
			}
			g.setColor((cr << 16) + (cg << 8) + cb);
		} else {
			g.setColor(0xb464c6);
		}
		g.drawRect(boardX - 1, y - 4 - 4, 83, 5);
		g.setColor(0xf20000);
		// Red fill scaled to 82 pixels, with negative time drawn as empty; 45000 of 90000 gives 41
		// pixels.
		g.fillRect(boardX, y - 4 - 3,
				82 * (time > 0 ? time : 0) / timeLimit, 4);
	}

	public static void paint(Graphics g) {
		// States 2 and 3 draw a tutorial page. Every other state draws the game board, with the
		// menu panel on top in state 0.
		switch (state) {
		case 2:
		case 3: {
			GameScreen.drawBackground(g, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight, true);
			Resource largeFont = GameMidlet.canvas
					.getResource(6);
			Resource smallFont = GameMidlet.canvas
					.getResource(12);
			smallFont.setAtlasFrame(0);
			Resource arrowSprite = GameMidlet.canvas
					.getResource(56);
			largeFont.drawString(g, GameMain.instance
					.getResource(59).getString(7),
					GameCanvas.screenWidth / 2, 7, Graphics.TOP |
							Graphics.HCENTER);
			// The tutorial board shows 3 rows. The page text is centred in the space between the
			// board and the bottom buttons, with 40 pixels kept for the text.
			int boardH = 3 * cellHeight;
			int titleBottom = 7 + largeFont.lineHeight;
			int y = titleBottom + 10 + 2;
			int textY = y + boardH
					+ (GameCanvas.screenHeight - titleBottom - 10 - 2 - boardH
							- 40 - arrowSprite.cellHeight - 6) / 2 - 2;
			drawBoard(g, true, y);
			String phaseText = GameMain.instance
					.getResource(59).getString(0 + phase);
			String[] phaseLines = smallFont.wrapText(phaseText,
					GameScreen.contentWidth);
			for (int j = 0; j < phaseLines.length; j++) {
				smallFont.drawString(g, phaseLines[j], 10, textY + j * 10, Graphics.LEFT);
			}
			String currentPhase = String.valueOf(phase + 1) + "";
			int arrowWidth = arrowSprite.cellWidth;
			int numberWidth = largeFont.measureWidth(currentPhase);
			// The row of buttons is centred: arrow, page number, arrow and, in state 2, the skip
			// button, each followed by 3 pixels. In state 2 with 10-pixel arrows, an 8-pixel
			// number and a 176-pixel screen, posX = (176 - 47) / 2 = 64.
			int buttons = 2 != state ? 2 : 3;
			int posX = (GameCanvas.screenWidth - ((arrowWidth + 3) * buttons + numberWidth)) / 2;
			// Frame 0 marks the button that has focus: the left arrow for option 0, the right
			// arrow for 1, skip for 2.
			arrowSprite.setFrame(0 != option ? 1 : 0);
			int textX = posX + (arrowWidth + 3);
			arrowSprite.setState(1);
			arrowSprite.draw(g, posX, GameCanvas.screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
			largeFont.drawString(g, currentPhase, textX,
					GameCanvas.screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
			arrowSprite.setFrame(1 != option ? 1 : 0);
			arrowSprite.setState(0);
			int nextX = textX + (numberWidth + 3);
			arrowSprite.draw(g, nextX, GameCanvas.screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
			if (2 == state) {
				Resource skipSprite = GameMidlet.canvas
						.getResource(57);
				skipSprite.setFrame(2 == option ? 0 : 1);
				skipSprite.draw(g, nextX + (arrowWidth + 3),
						GameCanvas.screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
			}
			// Overlays per page: 1 the scripted cursor, 2 a caption, 3 a blinking timer, 4 the
			// timer running out, 5 the match bonus, 6 the timer losing time for a hint.
			if (phase == 1) {
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				// The stack height at the step cell lifts the cursor with the tile. An emptied
				// stack (-1) is drawn like height 0.
				int value = board[steps[stepIndex][0]][steps[stepIndex][1]][0];
				if (value < 0) {
					value = 0;
				}
				if (stepTypes[stepIndex] == 3) {
					g.setColor(0xff0000);
					g.drawRect(gridX + steps[stepIndex][0]
							* (cellWidth - cellGap) - cellGap
							* (value - 1), y + steps[stepIndex][1]
							* (cellHeight - cellGap) - cellGap
							* (value - 1), cellWidth - cellGap,
							cellHeight - cellGap);
				}
				cursorSprite
						.draw(g,
								gridX
										+ steps[stepIndex][0]
										* (cellWidth - cellGap) - cellGap
										* (value - 1) - 9, y
										+ steps[stepIndex][1]
										* (cellHeight - cellGap) - cellGap
										* (value - 1) + 9);
			} else if (phase == 2) {
				smallFont.drawString(g, texts.getString(2) + "", 10, y - 2, Graphics.BOTTOM);
			} else if (phase == 3) {
				// tick cycles 0..16, so the timer shows for ticks 0-3, 8-11 and 16 and is hidden
				// otherwise.
				if ((tick >> 2 & 1) == 0) {
					drawTimer(g, 78000, y - 2);
				}
			} else if (phase == 4) {
				drawTimer(g, countdown, y - 2);
				// updateGame sets stepIndex to 1 once the demo timer has run out, and the time-up
				// box stays until the timer restarts.
				if (0 != stepIndex) {
					GameScreen.drawBackground(g, 47, 143, 63, true);
					Resource timeUpImage = GameMidlet.canvas
							.getResource(7);
					timeUpImage.draw(g, GameCanvas.screenWidth / 2, 58, Graphics.TOP | Graphics.HCENTER);
					GameMidlet.canvas.getResource(6)
							.drawString(g, GameMidlet.canvas
									.getResource(2).getString(5),
									GameCanvas.screenWidth / 2, 58 + timeUpImage.cellHeight
											+ 6, Graphics.TOP | Graphics.HCENTER);
				}
			} else if (phase == 5) {
				// The bar shows 4000 ms less than countdown. During steps 4 and 5, a yellow strip
				// after the fill marks those 4000 ms: 82 * 4000 / 50000 = 6 pixels with the
				// 50-second limit.
				drawTimer(g, countdown - 4000, y - 2);
				if (stepIndex >= 4 && stepIndex < 6) {
					g.setColor(0xffff7b);
					g.fillRect(82 * (countdown - 4000) / timeLimit
							+ boardX, y - 2 - 4 - 3, 82 * 4000 / timeLimit, 4);
				}
				// From step 5 on, the height is read at the step 4 cell.
				int value = board[steps[stepIndex >= 5 ? 4 : stepIndex][0]][steps[stepIndex >= 5 ? 4
						: stepIndex][1]][0];
				if (value < 0) {
					value = 0;
				}
				cursorSprite
						.draw(g,
								gridX
										+ steps[stepIndex][0]
										* (cellWidth - cellGap) - cellGap
										* (value - 1) - 9, y
										+ steps[stepIndex][1]
										* (cellHeight - cellGap) - cellGap
										* (value - 1) + 9);
			} else if (phase == 6) {
				drawTimer(g, countdown, y - 2);
			}
			break;
		}
		default: {
			GameScreen.drawBackground(g, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight,
					true);
			Resource smallFont = GameMidlet.canvas
					.getResource(12);
			// Stopwatch mode prints the elapsed time as [h:]m:ss, so 65000 ms gives 1:05; timed
			// mode draws the bar instead.
			if (1 != mode) {
				int timeSec = timeLeft;
				int sec = 0;
				String str = "";
				sec = timeSec / 1000 / 60 / 60;
				if (sec > 0) {
					str += sec + ":";
				}
				sec = timeSec / 1000 / 60 % 60;
				if (sec < 10) {
					str += "";
				}
				str += sec + ":"; // minutes
				timeSec = timeSec / 1000;
				sec = timeSec % 60;
				if (sec < 10) {
					str += "0";
				}
				str += sec;
				smallFont.drawString(g, texts.getString(2) + str, 8,
						7);
			} else {
				drawTimer(g, timeLeft, 20);
				// The caption shows only for a hint asked for with key 0, not for the idle hint.
				if (hintShown) {
					if (!hintDone) {
						smallFont.drawString(g, texts.getString(3),
								GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight - 20, Graphics.TOP |
										Graphics.HCENTER);
					}
				}
			}
			int yPos = boardY;
			drawBoard(g, false, yPos);
			int w = 0;
			// The cursor sits on the top tile of its stack, shifted like the tile by cellGap for
			// each layer above the first.
			if (cursorX >= 0 && cursorY >= 0) {
				w = board[cursorX][cursorY][0];
				if (w < 0) {
					w = 0;
				}
			}
			cursorSprite.draw(g, gridX + cursorX * (cellWidth - cellGap) - cellGap
					* (w - 1) - 9, yPos + cursorY * (cellHeight - cellGap) - cellGap
					* (w - 1) + 9);

			if (0 == state) { // 0: the in-game menu
				GameScreen.drawBackground(g, panelY, panelWidth, panelHeight, true);
				// Horizontal centre of the panel, where all labels are centred.
				int n = panelX + (panelWidth >> 1);
				Resource largeFont = GameMain.instance
						.getResource(6);
				for (int i = 0; i < menuCount; i++) {
					switch (menuTypes[i]) {
					case 0:
						largeFont.setAtlasFrame(2);
						break;
					case 2:
						// The selected label gets marker sprites just outside its width plus 4,
						// and the highlight atlas frame that the title also uses.
						int frameW = largeFont.measureWidth((String) menuLabels[i]) + 4;
						if (menuIndex == i) {
							Resource marker = GameMain.instance
									.getResource(10);
							marker.draw(g, n - frameW / 2,
									panelY + menuY[i], Graphics.TOP | Graphics.RIGHT);
							marker.draw(g, n + frameW / 2,
									panelY + menuY[i], Graphics.TOP | Graphics.LEFT);
							largeFont.setAtlasFrame(2);
						} else {
							largeFont.setAtlasFrame(0);
						}
						break;
					default:
						// Entries of other types are not drawn.
						continue;
					}
					largeFont.drawString(g, (String) menuLabels[i], n,
							panelY + menuY[i], Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
		}
		}
	}

	private static void goBack() {
		// Leaving through the menu marks a saved game as present before the canvas exits the
		// level.
		GameMain.hasSavedGame = true;
		GameMidlet.canvas.exitLevel();
	}

	private static void endLevel() {
		// Passes the clock in whole seconds with false. handleKey calls finishLevel with true when
		// the board is cleared.
		GameMain.instance.finishLevel(timeLeft / 1000, false);
	}

	private static void markEvent() {
		lastEvent = GameMain.instance.elapsedTime;
	}

	public static void releaseImages() {
		// Nulling faceSprite makes the next loadImages load all four resources again.
		faceSprite = null;
		tileSprite = null;
		cursorSprite = null;
		texts = null;
	}

	public static int getTimeLimit() {
		return timeLimit;
	}

	public static int getMode() {
		return mode;
	}

	public static int getState() {
		return state;
	}

	public static void rebuildMenu() {
		buildMenu();
	}

	public static void refreshMenu() {
		// buildMenu switches state to 0, so the tutorial is left undisturbed.
		if (2 != state && 3 != state) {
			buildMenu();
		}
	}

	private static int wrapRow(int row) {
		// Wraps by one board height only: -5..9 map onto 0..4. Anything further stays out of
		// range, which tileAt reports as empty.
		if (row < 0)
			row += 5;
		if (row < 5)
			return row;
		return row - 5;
	}

	private static int wrapColumn(int col) {
		// Wraps by one board width only: -8..15 map onto 0..7.
		if (col < 0)
			col += 8;
		if (col < 8)
			return col;
		return col - 8;
	}

	private static int tileAt(int x, int y) {
		// Returns the face on top of the stack, or -1 outside the board or for an empty stack.
		// Callers still check for values below 42, since generation uses 100.
		if (x >= 0 && x < 8 && y >= 0 && y < 5) {
			int top = board[x][y][0];
			if (top >= 1) {
				return board[x][y][top];
			}
		}
		return -1;
	}

	private static boolean isFree(int x, int y) {
		// Stacks in the outer columns are always free, even when empty, so callers check the
		// height themselves.
		if (x == 0 || x == 7) {
			return true;
		}
		int top = board[x][y][0];
		// Otherwise the top tile is free when the left or right neighbour has no tile on the same
		// layer. A height-2 stack in column 3 is free when board[2][y][2] or board[4][y][2] is -1.
		if (top > 0 && (board[x - 1][y][top] == -1 || board[x + 1][y][top] == -1)) {
			return true;
		}
		return false;
	}

	private static void resetBoard() {
		// Builds the fixed tutorial board: 4 columns by 3 rows on layer 1, plus second-layer tiles
		// at (3, 1) and (4, 1), using four faces.
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 5; y++) {
				for (int z = 0; z < 5; z++) {
					board[x][y][z] = -1;
				}
			}
		}
		board[2][0][1] = 14;
		board[3][0][1] = 4;
		board[4][0][1] = 0;
		board[5][0][1] = 0;
		board[2][0][0] = 1;
		board[3][0][0] = 1;
		board[4][0][0] = 1;
		board[5][0][0] = 1;
		board[2][1][1] = 0;
		board[3][1][1] = 14;
		board[4][1][1] = 9;
		board[5][1][1] = 9;
		board[2][1][0] = 1;
		board[3][1][0] = 2;
		board[4][1][0] = 2;
		board[5][1][0] = 1;
		board[2][2][1] = 4;
		board[3][2][1] = 0;
		board[4][2][1] = 14;
		board[5][2][1] = 14;
		board[2][2][0] = 1;
		board[3][2][0] = 1;
		board[4][2][0] = 1;
		board[5][2][0] = 1;
		board[3][1][2] = 9;
		board[4][1][2] = 9;
		// Page 0 starts with a pair already highlighted.
		if (0 == phase) {
			findPair();
		}
		stepIndex = 0;
		tick = 0;
		countdown = 0;
		selState = 0;
		// Full-bar time per tutorial page: 90 seconds for pages 0 to 3, 50 for pages 4 to 6.
		switch (phase) {
		case 0:
		case 1:
			timeLimit = 90000;
			break;
		case 2:
			timeLimit = 90000;
			break;
		case 3:
			timeLimit = 90000;
			break;
		case 4:
			timeLimit = 50000;
			break;
		case 5:
			timeLimit = 50000;
			break;
		case 6:
			timeLimit = 50000;
			break;
		}
		lastTick = GameMain.instance.elapsedTime;
		// Pages 5 and 6 start with a partly used timer; page 4 starts 4 seconds before it runs
		// out.
		if (phase == 5 || phase == 6) {
			countdown = 20500;
		} else if (phase == 4) {
			countdown = 4000;
		}
	}

	public static void updateGame() {
		// In play this advances the clock. In the tutorial it drives the animation and buttons,
		// otherwise it handles the pending key for the menu or play. Then it clears keyCode and
		// stores nowTime as lastTick.
		nowTime = GameMain.instance.elapsedTime;
		if (1 == state) {
			if (1 == mode) { // 1: timed mode
				// Real elapsed milliseconds are subtracted. The level ends as lost once one second
				// or less is left.
				timeLeft -= (nowTime - lastTick);
				if (timeLeft <= 1000) {
					endLevel();
				}
			} else { // 0: stopwatch mode
				timeLeft += (nowTime - lastTick);
			}
			// After 10 seconds without an action, the next pair flashes if hints are on. markEvent
			// restarts the idle time whether or not a pair was found.
			if (nowTime - lastEvent > 10000) {
				if (GameMain.hintsEnabled) {
					if (findPair()) {
						selState = 0;
						hintShown = true;
						hintDone = true;
					}
				}
				markEvent();
			}
			// Any hint is cleared 3 seconds after the last action or hint, so the idle hint
			// flashes for about 3 seconds.
			if (nowTime - lastEvent > 3000) {
				hintShown = false;
				hintDone = false;
			}
		}
		if (2 == state || 3 == state) { // the tutorial
			// Right and left move focus within 0..2 in state 2 and within 0..1 in state 3; FIRE
			// activates the button.
			int action = GameMidlet.canvas
					.getGameAction(keyCode);
			if (Canvas.RIGHT == action) {
				int maxOption = 2 != state ? 1 : 2;
				if (maxOption > option) {
					option++;
				}
			} else if (Canvas.LEFT == action) {
				if (0 < option) {
					option--;
				}
			} else if (Canvas.FIRE == action) {
				// Option 1 goes to the next page and option 0 to the previous one, except on page
				// 0. Option 2 leaves the page unchanged.
				if (0 != option) {
					if (1 == option) {
						phase++;
					}
				} else if (0 < phase) {
					phase--; // previous step
				}
				// Still inside the tutorial: rebuild the demo board for the new page and consume
				// the key.
				if (7 != phase && 2 != option) {
					resetBoard();
					keyCode = Integer.MAX_VALUE;
					lastTick = nowTime;
					return;
				}
				// Leaving the tutorial returns to state 7 when it was opened from screen 7. From
				// the intro, showIntro is cleared so that the game started now does not show it
				// again.
				if (2 != state) {
					GameMain.instance.enterState(7);
					keyCode = Integer.MAX_VALUE;
					lastTick = nowTime;
					return;
				}
				showIntro = false;
				state = 1;
				startLevel(levelIndex);
				keyCode = Integer.MAX_VALUE;
				lastTick = nowTime;
				return;
			}
			// The right soft key leaves the tutorial: to state 7 when shown on screen 7, to state
			// 24 otherwise.
			if (GameCanvas.KEY_SOFTKEY2 == keyCode) {
				if (7 != GameScreen.currentScreen) {
					GameMain.instance.enterState(24);
				} else {
					GameMain.instance.enterState(7);
				}
			} else {
				// Game time since the previous tick, used by the pages that count milliseconds.
				long delta = GameMain.instance.elapsedTime
						- lastTick;
				switch (phase) {
				case 0:
					// Page 0 moves the highlight to the next pair every third tick.
					++tick;
					if (2 < tick) {
						tick = 0;
						findPair();
					}
					break;
				case 1:
					++tick;
					// Page 1 plays one script step every sixth tick. A type-2 step marks both
					// tiles -100 and lowers both heights, so drawBoard skips them. After step 18
					// the board resets and the script repeats.
					if (5 < tick) {
						tick = 0;
						if (stepIndex < 18) {
							stepIndex++;
							if (stepTypes[stepIndex] == 1) {
								selState = 1;
								selectedX = steps[stepIndex][0];
								selectedY = steps[stepIndex][1];
							} else if (stepTypes[stepIndex] == 2) {
								selState = 0;
								board[selectedX][selectedY][board[selectedX][selectedY][0]] = -100;
								board[steps[stepIndex][0]][steps[stepIndex][1]][board[steps[stepIndex][0]][steps[stepIndex][1]][0]] = -100;
								board[selectedX][selectedY][0]--;
								board[steps[stepIndex][0]][steps[stepIndex][1]][0]--;
							} else if (stepTypes[stepIndex] == 3) {
							}
						} else {
							phase = 1;
							resetBoard();
						}
					}
					break;
				case 2:
				case 3:
					++tick;
					if (tick > 16) {
						tick = 0;
					}
					break;
				case 4:
					// Page 4 runs the timer down. Once it is out, stepIndex 1 shows the time-up
					// box for 4000 ms, and then the timer restarts at 4000.
					if (0 < countdown) {
						countdown -= delta;
						break;
					}
					stepIndex = 1;
					tick += delta;
					if (tick > 4000) {
						countdown = 4000;
						tick = 0;
						stepIndex = 0;
					}
					break;
				case 5:
					// Page 5 runs the timer only before step 4 and advances one step every seventh
					// tick. It adds the 4000 ms bonus on each type-2 step and resets the board
					// after step 7.
					if (stepIndex < 4) {
						countdown -= delta;
					}
					tick++;
					if (tick > 6) {
						tick = 0;
						stepIndex++;
						if (stepIndex < 5) {
							if (stepTypes[stepIndex] == 1) {
								selState = 1;
								selectedX = steps[stepIndex][0];
								selectedY = steps[stepIndex][1];
							} else if (stepTypes[stepIndex] == 2) {
								selState = 0;
								countdown += 4000;
								board[selectedX][selectedY][board[selectedX][selectedY][0]] = -100;
								board[steps[stepIndex][0]][steps[stepIndex][1]][board[steps[stepIndex][0]][steps[stepIndex][1]][0]] = -100;
								board[selectedX][selectedY][0]--;
								board[steps[stepIndex][0]][steps[stepIndex][1]][0]--;
							}
						} else if (stepIndex > 7) {
							phase = 5;
							resetBoard();
						}
					}
					break;
				case 6:
					// Page 6 advances a step every 300 ms. At step 3 a hint flashes and costs
					// 10000 ms, at step 6 it stops, and at step 9 the loop restarts with 20000 ms.
					tick += delta;
					if (tick > 300) {
						tick = 0;
						stepIndex++;
						if (3 == stepIndex) {
							findPair();
							hintShown = true;
							countdown = countdown - 10000;
						}
						if (6 == stepIndex) {
							hintShown = false;
						}
						if (9 == stepIndex) {
							stepIndex = 0;
							countdown = 20000;
						}
					}
					break;
				default:
					break;
				}
				lastTick = lastTick + delta;
			}
		} else if (Integer.MAX_VALUE != keyCode) {
			if (0 == state) { // the in-game menu
				// Up and down wrap between entries 1 and menuCount - 1, skipping the title, so up
				// from entry 1 goes to entry 4.
				if (GameCanvas.KEY_UP == keyCode || Canvas.KEY_NUM2 == keyCode) {
					menuIndex = 1 == menuIndex ? menuCount - 1
							: menuIndex - 1;
				} else if (GameCanvas.KEY_DOWN == keyCode
						|| Canvas.KEY_NUM8 == keyCode) {
					menuIndex = menuCount - 1 == menuIndex ? 1
							: menuIndex + 1;
				} else {
					// Left or right on the sound entry toggles it like FIRE does. The label is set
					// to the state sound will have after the toggle.
					if (menuIndex == 3) { // sound toggle
						if (keyCode == GameCanvas.KEY_LEFT
								|| keyCode == GameCanvas.KEY_RIGHT || keyCode == Canvas.KEY_NUM4
								|| keyCode == Canvas.KEY_NUM6) {
							menuLabels[3] = (!GameMain.soundEnabled
									? texts.getString(10)
									: texts.getString(11));
							GameMain.toggleSound();
						}
					}
					if (GameCanvas.KEY_FIRE == keyCode || Canvas.KEY_NUM5 == keyCode
							|| GameCanvas.KEY_SOFTKEY1 == keyCode) {
						// Entry 1 resumes and restarts idle timing, and entry 2 restarts the
						// selected level as a new game, dropping any saved game. Entry 3 toggles
						// sound, and entry 4 leaves through goBack.
						switch (menuIndex) {
						case 1:
							state = 1;
							markEvent();
							break;
						case 2:
							state = 1;
							loadPending = false;
							GameMain.hasSavedGame = false;
							startLevel(GameMidlet.canvas.selectedIndex);
							break;
						case 3: // sound on/off
							menuLabels[3] = (GameMain.soundEnabled
									? texts.getString(11)
									: texts.getString(10));
							GameMain.toggleSound();
							break;
						case 4: {
							goBack();
						}
							break;
						default:
							break;
						}
					} else if (GameCanvas.KEY_SOFTKEY2 == keyCode) {
						goBack();
					}
				}
			} else {
				handleKey();
			}
		}
		keyCode = Integer.MAX_VALUE;
		lastTick = nowTime;
	}

	/**
	 * Position in the tutorial script, or a flag on pages 4 and 6.
	 */
	public static int stepIndex = 0;

	private static void handleKey() {
		// Directions come from the key's game action. The keys 1, 3, 7 and 9 reach the diagonal
		// branches only when the canvas maps them to no direction and not to FIRE.
		int action = GameMidlet.canvas.getGameAction(keyCode);
		if (Canvas.LEFT == action) {
			// Repeating a direction flips the tie-break between equal-cost tiles; any other last
			// move starts again with it false.
			if (lastMove == 3) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 3;
			}
			// Searches columns dist to the left across rows rowStart..rowEnd, at cost dy² + dist²,
			// plus 100 when wrapping past the edge. A candidate is taken once its row distance is
			// at most dist. Otherwise the rows narrow to those strictly closer and dist grows,
			// keeping the best so far. Example: cursor (4, 2) with tiles at (3, 0) and (2, 2).
			// Dist 1 finds (3, 0) at cost 5, but 2 > 1, so the rows narrow to 1..3. Dist 2 then
			// takes (2, 2) at cost 4.
			int row = 0;
			int rowStart = 0;
			int dist = 1;
			int bestRow = 0;
			int bestCol = 0;
			int best = -1;
			int rowEnd = 4;
			while (true) {
				if (row > rowEnd) {
					if (best > -1) {
						if (Math.abs(bestRow - cursorY) <= dist) {
							// lastMove stays 3 only after a jump to a lower row, so only then does
							// the next left press flip the tie-break.
							if (bestRow > cursorY) {
								lastMove = 3;
							} else {
								lastMove = 0;
							}
							cursorX = bestCol;
							cursorY = bestRow;
							break;
						}
						rowStart = cursorY - (Math.abs(bestRow - cursorY) - 1);
						if (rowStart < 0) {
							rowStart = 0;
						}
						rowEnd = cursorY + (Math.abs(bestRow - cursorY) - 1);
						if (rowEnd >= 5) {
							rowEnd = 4;
						}
					}
					dist++;
					row = rowStart;
					continue;
				}
				int col = cursorX - dist;
				int penalty = 0;
				if (col < 0) {
					penalty = 100; // wrapping around the edge costs extra
				}
				col = wrapColumn(col);
				int tile = tileAt(col, row);
				if (tile >= 0 && tile < 42) {
					int cost = (row - cursorY) * (row - cursorY) + dist * dist
							+ penalty;
					// With flipDirection the first of equal tiles wins (upper row); otherwise the
					// last one wins (lower row).
					if (best == -1 || (flipDirection ? best > cost : best >= cost)) {
						bestCol = col;
						bestRow = row;
						best = cost;
					}
				}
				row++;
			}
		} else if (Canvas.RIGHT == action) {
			if (lastMove == 4) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 4;
			}
			// Right uses the same search, in seekRight.
			seekRight();
		} else if (Canvas.UP == action) {
			if (lastMove == 1) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 1;
			}
			// Up mirrors the left search with rows and columns swapped. It looks dist rows above
			// across colStart..colEnd and wraps from the top to the bottom at a cost of 100.
			int colStart = 0;
			int best = -1;
			int dist = 1;
			int bestCol = 0;
			int col = 0;
			int bestRow = 0;
			int colEnd = 7;
			while (true) {
				if (col > colEnd) {
					if (best > -1) {
						if (Math.abs(bestCol - cursorX) <= dist) {
							if (bestCol < cursorX) {
								lastMove = 1;
							} else {
								lastMove = 0;
							}
							cursorX = bestCol;
							cursorY = bestRow;
							break;
						}
						colStart = cursorX - (Math.abs(bestCol - cursorX) - 1);
						if (colStart < 0) {
							colStart = 0;
						}
						colEnd = cursorX + (Math.abs(bestCol - cursorX) - 1);
						if (colEnd >= 8) {
							colEnd = 7;
						}
					}
					col = colStart;
					dist++;
					continue;
				}
				int penalty = 0;
				int row = cursorY - dist;
				if (row < 0) {
					penalty = 100;
				}
				row = wrapRow(row);
				int tile = tileAt(col, row);
				if (tile >= 0 && tile < 42) {
					int cost = (col - cursorX) * (col - cursorX) + dist * dist
							+ penalty;
					// The tie rule is reversed here: with flipDirection the last equal tile, the
					// rightmost one, wins.
					if (best == -1 || (flipDirection ? best >= cost : best > cost)) {
						bestCol = col;
						bestRow = row;
						best = cost;
					}
				}
				col++;
			}
		} else if (Canvas.DOWN == action) {
			if (lastMove == 2) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 2;
			}
			// Down is the same search dist rows below, wrapping from the bottom to the top; with
			// flipDirection the leftmost equal tile wins.
			int bestRow = 0;
			int colEnd = 7;
			int bestCol = 0;
			int best = -1;
			int colStart = 0;
			int dist = 1;
			int col = 0;
			while (true) {
				if (col > colEnd) {
					if (best > -1) {
						if (Math.abs(bestCol - cursorX) <= dist) {
							if (bestCol > cursorX) {
								lastMove = 2;
							} else {
								lastMove = 0;
							}
							cursorX = bestCol;
							cursorY = bestRow;
							break;
						}
						colStart = cursorX - (Math.abs(bestCol - cursorX) - 1);
						if (colStart < 0) {
							colStart = 0;
						}
						colEnd = cursorX + (Math.abs(bestCol - cursorX) - 1);
						if (colEnd >= 8) {
							colEnd = 7;
						}
					}
					col = colStart;
					dist++;
					continue;
				}
				int row = cursorY + dist;
				int penalty = 0;
				if (row > 4) {
					penalty = 100;
				}
				row = wrapRow(row);
				int tile = tileAt(col, row);
				if (tile >= 0 && tile < 42) {
					int cost = (col - cursorX) * (col - cursorX) + dist * dist
							+ penalty;
					if (best == -1 || (flipDirection ? best > cost : best >= cost)) {
						bestCol = col;
						bestRow = row;
						best = cost;
					}
				}
				col++;
			}
		} else if (Canvas.FIRE == action) {
			// Any FIRE press counts as activity and clears a flashing hint. Only free tiles can be
			// selected or matched.
			markEvent();
			hintShown = false;
			int x = cursorX;
			int y = cursorY;
			if (!isFree(x, y)) {
				return;
			}
			if (selState != 0) {
				if (selState == 1) {
					// Pressing the selected tile again deselects it.
					if (x == selectedX && y == selectedY) {
						selState = 0;
						return;
					} else if (tileAt(x, y) != tileAt(selectedX, selectedY)) {
						// not a pair: select the new tile instead
						selState = 0;
						// Re-enters handleKey with key 5 so that the tile under the cursor becomes
						// the new selection. This relies on the canvas mapping KEY_NUM5 to FIRE,
						// and keyCode is cleared again afterwards.
						keyCode = Canvas.KEY_NUM5;
						handleKey();
						keyCode = Integer.MAX_VALUE;
						return;
					}
					// Same face and both tiles free: the top tile of each stack is removed, and a
					// stack that empties gets height -1, not 0.
					byte src = board[selectedX][selectedY][0];
					byte dst = board[x][y][0];
					board[selectedX][selectedY][src] = -1;
					board[x][y][dst] = -1;
					if (src > 1) {
						board[selectedX][selectedY][0]--;
					} else {
						board[selectedX][selectedY][0] = -1;
					}
					if (dst > 1) {
						board[x][y][0]--;
					} else {
						board[x][y][0] = -1;
					}
					selState = 0;
					if (1 == mode) { // time bonus for a match
						timeLeft = timeLeft + 4000;
					}
					GameMain.playSound(61);
					// With tiles left and no free pair remaining, the level ends through endLevel;
					// clearing the board finishes it with true.
					remaining -= 2;
					if (remaining != 0) {
						if (findPair()) {
							// If the cursor stack emptied, the cursor moves to the nearest tile.
							// Ring t holds the cells at Manhattan distance t, checked in four
							// quadrants, and the smallest squared distance wins, the first found
							// on ties. With tiles at offsets (-1, -1) and (2, 0), ring 2 holds
							// both and (-1, -1) wins with 2 against 4. There is no wrapping here.
							if (dst <= 1) { // the stack under the cursor is now empty
								for (int t = 1; t <= 16; t++) {
									int bestCol = 0;
									int bestRow = 0;
									int best = -1;
									// check sub-area top left
									for (int k = t; k >= 0; k--) {
										int col = cursorX - (t - k);
										int row = cursorY - k;
										int tile = tileAt(col, row);
										if (tile >= 0 && tile < 42) {
											int dist = k * k + (t - k) * (t - k);
											if (best == -1 || best > dist) {
												bestCol = col;
												bestRow = row;
												best = dist;
											}
										}
									}
									// check sub-area bottom left
									for (int k = t; k >= 0; k--) {
										int col = cursorX - (t - k);
										int row = cursorY + k;
										int tile = tileAt(col, row);
										if (tile >= 0 && tile < 42) {
											int dist = k * k + (t - k) * (t - k);
											if (best == -1 || best > dist) {
												bestCol = col;
												bestRow = row;
												best = dist;
											}
										}
									}
									// check sub-area top right
									for (int k = t; k >= 0; k--) {
										int col = cursorX + (t - k);
										int row = cursorY - k;
										int tile = tileAt(col, row);
										if (tile >= 0 && tile < 42) {
											int dist = k * k + (t - k) * (t - k);
											if (best == -1 || best > dist) {
												bestCol = col;
												bestRow = row;
												best = dist;
											}
										}
									}
									// check sub-area bottom right
									for (int k = t; k >= 0; k--) {
										int col = cursorX + (t - k);
										int row = cursorY + k;
										int tile = tileAt(col, row);
										if (tile >= 0 && tile < 42) {
											int dist = k * k + (t - k) * (t - k);
											if (best == -1 || best > dist) {
												bestCol = col;
												bestRow = row;
												best = dist;
											}
										}
									}
									if (best > -1) {
										cursorX = bestCol;
										cursorY = bestRow;
										break;
									}
								}
							}
						} else {
							endLevel();
						}
					} else {
						GameMain.instance.finishLevel(timeLeft / 1000, true);
					}
				}
			} else {
				// First pick: remember the tile and wait for its partner.
				selectedX = x;
				selectedY = y;
				selState = 1;
			}
		} else if (keyCode == Canvas.KEY_NUM1) { // up-left
			if (lastMove == 5) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 5;
			}
			// A diagonal neighbour with a tile is taken directly. Otherwise square rings t = 2..15
			// are searched, first one edge of the ring at offsets 1..t-1 and then the other at
			// 0..t-1, with flipDirection choosing which edge comes first. A hit on the first edge
			// keeps lastMove, so the next press flips; a hit on the second sets it to 0.
			// Unflipped, t = 2 tries (x-2, y-1), then (x-2, y-2) and (x-1, y-2).
			if (tileAt(cursorX - 1, cursorY - 1) >= 0 && tileAt(cursorX - 1, cursorY - 1) < 42) {
				cursorY -= 1;
				cursorX -= 1;
			} else {
				int t = 2;
				while (t < 16) {
					int bestCol = 0;
					int bestRow = 0;
					int best = -1;
					for (int k = 1; k < t; k++) {
						int col;
						int row;
						if (flipDirection) {
							col = cursorX - (t - k);
							row = cursorY - t;
						} else {
							col = cursorX - t;
							row = cursorY - (t - k);
						}
						// Wrapping lets a ring cross the board edge. Offsets beyond one wrap stay
						// out of range and count as empty.
						col = wrapColumn(col);
						row = wrapRow(row);
						int tile = tileAt(col, row);
						if (tile >= 0 && tile < 42) {
							int dist = k * k + (t - k) * (t - k);
							if (best == -1 || best > dist) { // use this point
								bestCol = col;
								bestRow = row;
								best = dist;
							}
						}
					}
					if (best <= -1) {
						for (int k = 0; k < t; k++) {
							int col;
							int row;
							if (flipDirection) {
								col = cursorX - t;
								row = cursorY - (t - k);
							} else {
								col = cursorX - (t - k);
								row = cursorY - t;
							}
							col = wrapColumn(col);
							row = wrapRow(row);
							int tile = tileAt(col, row);
							if (tile >= 0 && tile < 42) {
								int dist = k * k + (t - k) * (t - k);
								if (best == -1 || best > dist) { // use this point
									bestCol = col;
									bestRow = row;
									best = dist;
								}
							}
						}
						if (best <= -1) {
							t++;
							continue;
						}
						cursorX = bestCol;
						cursorY = bestRow;
						lastMove = 0;
						break;
					}
					cursorX = bestCol;
					cursorY = bestRow;
					lastMove = 5;
					break;
				}
			}
		} else if (keyCode == Canvas.KEY_NUM3) { // up-right
			// Key 3 searches up and to the right in the same way.
			if (lastMove == 6) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 6;
			}
			if (tileAt(cursorX + 1, cursorY - 1) >= 0 && tileAt(cursorX + 1, cursorY - 1) < 42) {
				cursorY -= 1;
				cursorX += 1;
			} else {
				int t = 2;
				while (t < 16) {
					int bestCol = 0;
					int bestRow = 0;
					int best = -1;
					for (int k = 1; k < t; k++) {
						int col;
						int row;
						if (!flipDirection) {
							col = cursorX + (t - k);
							row = cursorY - t;
						} else {
							col = cursorX + t;
							row = cursorY - (t - k);
						}
						col = wrapColumn(col);
						row = wrapRow(row);
						int tile = tileAt(col, row);
						if (tile >= 0 && tile < 42) {
							int dist = k * k + (t - k) * (t - k);
							if (best == -1 || best > dist) { // use this point
								bestCol = col;
								bestRow = row;
								best = dist;
							}
						}
					}
					if (best <= -1) {
						for (int k = 0; k < t; k++) {
							int col;
							int row;
							if (flipDirection) {
								col = cursorX + (t - k);
								row = cursorY - t;
							} else {
								col = cursorX + t;
								row = cursorY - (t - k);
							}
							col = wrapColumn(col);
							row = wrapRow(row);
							int tile = tileAt(col, row);
							if (tile >= 0 && tile < 42) {
								int dist = k * k + (t - k) * (t - k);
								if (best == -1 || best > dist) { // use this point
									bestCol = col;
									bestRow = row;
									best = dist;
								}
							}
						}
						if (best <= -1) {
							t++;
							continue;
						}
						cursorX = bestCol;
						cursorY = bestRow;
						lastMove = 0;
						break;
					}
					cursorX = bestCol;
					cursorY = bestRow;
					lastMove = 6;
					break;
				}
			}
		} else if (keyCode == Canvas.KEY_NUM9) { // down-right
			// Key 9 searches down and to the right in the same way.
			if (lastMove == 8) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 8;
			}
			if (tileAt(cursorX + 1, cursorY + 1) >= 0 && tileAt(cursorX + 1, cursorY + 1) < 42) {
				cursorY += 1;
				cursorX += 1;
			} else {
				int t = 2;
				while (t < 16) {
					int bestCol = 0;
					int bestRow = 0;
					int best = -1;
					for (int k = 1; k < t; k++) {
						int col;
						int row;
						if (!flipDirection) {
							col = cursorX + t;
							row = cursorY + (t - k);
						} else {
							col = cursorX + (t - k);
							row = cursorY + t;
						}
						col = wrapColumn(col);
						row = wrapRow(row);
						int tile = tileAt(col, row);
						if (tile >= 0 && tile < 42) {
							int dist = k * k + (t - k) * (t - k);
							if (best == -1 || best > dist) { // use this point
								bestCol = col;
								bestRow = row;
								best = dist;
							}
						}
					}
					if (best <= -1) {
						for (int k = 0; k < t; k++) {
							int col;
							int row;
							if (!flipDirection) {
								col = cursorX + (t - k);
								row = cursorY + t;
							} else {
								col = cursorX + t;
								row = cursorY + (t - k);
							}
							col = wrapColumn(col);
							row = wrapRow(row);
							int tile = tileAt(col, row);
							if (tile >= 0 && tile < 42) {
								int dist = k * k + (t - k) * (t - k);
								if (best == -1 || best > dist) { // use this point
									bestCol = col;
									bestRow = row;
									best = dist;
								}
							}
						}
						if (best <= -1) {
							t++;
							continue;
						}
						cursorX = bestCol;
						cursorY = bestRow;
						lastMove = 0;
						break;
					}
					cursorX = bestCol;
					cursorY = bestRow;
					lastMove = 8;
					break;
				}
			}
		} else if (keyCode == Canvas.KEY_NUM7) { // down-left
			// Key 7 searches down and to the left in the same way.
			if (lastMove == 7) {
				flipDirection = !flipDirection;
			} else {
				flipDirection = false;
				lastMove = 7;
			}
			if (tileAt(cursorX - 1, cursorY + 1) >= 0 && tileAt(cursorX - 1, cursorY + 1) < 42) {
				cursorY += 1;
				cursorX -= 1;
			} else {
				int t = 2;
				while (t < 16) {
					int bestCol = 0;
					int bestRow = 0;
					int best = -1;
					for (int k = 1; k < t; k++) {
						int col;
						int row;
						if (flipDirection) {
							col = cursorX - t;
							row = cursorY + (t - k);
						} else {
							col = cursorX - (t - k);
							row = cursorY + t;
						}
						col = wrapColumn(col);
						row = wrapRow(row);
						int tile = tileAt(col, row);
						if (tile >= 0 && tile < 42) {
							int dist = k * k + (t - k) * (t - k);
							if (best == -1 || best > dist) { // use this point
								bestCol = col;
								bestRow = row;
								best = dist;
							}
						}
					}
					if (best <= -1) {
						for (int k = 0; k < t; k++) {
							int col;
							int row;
							if (!flipDirection) {
								col = cursorX - t;
								row = cursorY + (t - k);
							} else {
								col = cursorX - (t - k);
								row = cursorY + t;
							}
							col = wrapColumn(col);
							row = wrapRow(row);
							int tile = tileAt(col, row);
							if (tile >= 0 && tile < 42) {
								int dist = k * k + (t - k) * (t - k);
								if (best == -1 || best > dist) { // use this point
									bestCol = col;
									bestRow = row;
									best = dist;
								}
							}
						}
						if (best <= -1) {
							t++;
							continue;
						}
						cursorX = bestCol;
						cursorY = bestRow;
						lastMove = 0;
						break;
					}
					cursorX = bestCol;
					cursorY = bestRow;
					lastMove = 7;
					break;
				}
			}
		} else if (GameCanvas.KEY_SOFTKEY2 == keyCode) { // back
			// In play the right soft key opens the pause menu. Either way the hint-key check below
			// is skipped.
			if (1 == state) {
				buildMenu();
				return;
			}
			return;
		}
		// Key 0 asks for a hint. In timed mode a found pair costs 10 seconds, never taking the
		// clock below 0, and the caption shows because hintDone is false.
		if (Canvas.KEY_NUM0 == keyCode) {
			if (GameMain.hintsEnabled) {
				if (findPair()) {
					selState = 0;
					if (1 == mode) { // a hint costs time
						timeLeft = timeLeft - 10000;
						if (timeLeft < 0) {
							timeLeft = 0;
						}
					}
					hintShown = true;
					hintDone = false;
				}
			}
			markEvent();
		}
	}

	private static void seekRight() {
		// Finds the nearest tile to the right with the same search as the left move, wrapping to
		// the left edge at a cost of 100. startLevel also uses it to place the cursor on a tile.
		int bestRow = 0;
		int row = 0;
		int rowEnd = 4;
		int bestCol = 0;
		int best = -1;
		int rowStart = 0;
		int dist = 1;
		while (true) {
			if (row > rowEnd) {
				if (best > -1) {
					if (Math.abs(bestRow - cursorY) <= dist) {
						// lastMove stays 4 only after a jump to a higher row.
						if (bestRow < cursorY) {
							lastMove = 4;
						} else {
							lastMove = 0;
						}
						cursorX = bestCol;
						cursorY = bestRow;
						return;
					}
					rowStart = cursorY - (Math.abs(bestRow - cursorY) - 1);
					if (rowStart < 0) {
						rowStart = 0;
					}
					rowEnd = cursorY + (Math.abs(bestRow - cursorY) - 1);
					if (rowEnd >= 5) {
						rowEnd = 4;
					}
				}
				row = rowStart;
				dist++;
				continue;
			}
			int col = cursorX + dist;
			int penalty = 0;
			if (col > 7) {
				penalty = 100;
			}
			col = wrapColumn(col);
			int tile = tileAt(col, row);
			if (tile >= 0 && tile < 42) {
				int cost = (row - cursorY) * (row - cursorY) + dist * dist + penalty;
				if (best == -1 || (flipDirection ? best >= cost : best > cost)) {
					bestRow = row;
					bestCol = col;
					best = cost;
				}
			}
			row++;
		}
	}

	private static void addMenuItem(int type, Object label, int x, int y, int val) {
		// Appends at menuCount; the arrays hold five entries.
		menuTypes[menuCount] = type;
		menuY[menuCount] = y;
		menuX[menuCount] = x;
		menuLabels[menuCount] = label;
		menuParam[menuCount] = val;
		++menuCount;
	}

	private static void drawBoard(Graphics g, boolean tutorial, int boardTop) {
		// The face sheet is 7 columns by 6 rows, one cell per value 0..41. Value 16 comes from
		// column 16 % 7 = 2 and row 16 / 7 = 2.
		int faceWidth = (faceSprite.cellWidth / 7);
		int rows = 5;
		int layers = 5;
		int faceHeight = (faceSprite.cellHeight / 6);
		// The tutorial board draws 3 rows and only layers 1 and 2.
		if (tutorial) {
			rows = 5 - 2;
			layers = 5 - 2;
		}
		// Drawn row by row, then column, then layer from the bottom up, so higher and later tiles
		// overdraw earlier ones.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 8; x++) {
				for (int i = 1; i < layers; i++) {
					byte type = board[x][y][i];
					if (0 <= type && 42 > type) {
						tileSprite.setFrame(0);
						if (tutorial) {
							// In the tutorial the hint frame shows always on page 0, and otherwise
							// on odd frames while hintShown. Pages 1 and 5 then mark the selected
							// stack, overriding the hint frame.
							if ((phase == 0 || (hintShown && 0 != (frame & 1)))) {
								if ((hintX == x && hintY == y)
										|| (matchX == x && matchY == y)) {
									tileSprite.setFrame(2);
								}
							}
							if ((phase == 1 || phase == 5)) {
								if (selState > 0 && selectedX == x
										&& selectedY == y) {
									tileSprite.setFrame(1);
								}
							}
						} else {
							// In play the flashing hint takes precedence, and the selection frame
							// goes only on the top layer of the selected stack.
							if (hintShown && 0 != (frame & 1)) {
								if ((hintX == x && hintY == y)
										|| (matchX == x && matchY == y)) {
									tileSprite.setFrame(2);
								}
							} else if (selState > 0 && selectedX == x
									&& selectedY == y && board[x][y][0] == i) {
								tileSprite.setFrame(1);
							}
						}
						int ix = gridX + (cellWidth - cellGap) * x - cellGap
								* (i - 1);
						int iy = boardTop + (cellHeight - cellGap) * y - cellGap
								* (i - 1);
						tileSprite.draw(g, ix, iy);
						// Only the topmost tile of a stack gets its face. The short-circuit keeps
						// i + 1 inside the array for the last layer.
						if (layers - 1 == i || 0 > board[x][y][i + 1]
								|| board[x][y][i + 1] >= 42) {
							faceSprite.drawRegion(g, ix + 1, iy + 1, faceWidth * (type % 7),
									faceHeight * (type / 7), faceWidth, faceHeight);
						}
					}
				}
			}
		}
		frame++;
	}

	private static boolean findPair() {
		// Scans row by row from the cell after the last hint, wrapping to (0, 0), for a free stack
		// with a face. From the cell after it, a second wrapping scan looks for another free stack
		// with the same top face. hintX and hintY follow each candidate tried, and false is
		// returned when the first scan gets back to its start, so the start cell is never a
		// candidate itself.
		int startX = hintX;
		int startY = hintY;
		int x = startX + 1;
		int y = startY;
		while (y < 5) {
			while (true) {
				if (x >= 8) {
					x = 0;
					if (++y == 5) {
						y = 0;
					}
					break;
				}
				if (y == startY && x == startX) {
					return false;
				}
				if (isFree(x, y)) {
					byte freeTop = board[x][y][0];
					if (freeTop > 0 && board[x][y][freeTop] <= 42) {
						int nx = x + 1;
						hintX = x;
						hintY = y;
						int ny = y;
						search: while (ny < 5) {
							while (true) {
								if (nx >= 8) {
									ny++;
									nx = 0;
									if (ny >= 5) {
										ny = 0;
									}
									break;
								}
								if (ny == y && nx == x) {
									break search;
								}
								if (isFree(nx, ny)) {
									byte otherTop = board[nx][ny][0];
									if (otherTop > 0
											&& board[nx][ny][otherTop] == board[hintX][hintY][freeTop]) {
										matchX = nx;
										matchY = ny;
										return true;
									}
								}
								nx++;
							}
						}
					}
				}
				x++;
			}
		}
		return false;
	}

	public static void startLevel(int levelNum) {
		// Every start comes through here. Screen 7 gives tutorial state 3, showIntro gives the
		// intro tutorial, loadPending calls loadAccount, and otherwise a new board is generated.
		markEvent();
		hintShown = false;
		frame = 0;
		levelIndex = levelNum;
		GameMain.instance.setSoftLeftEnabled(GameMain.instance
				.getResource(2).getString(15));
		Resource strings = GameMain.instance.getResource(2);
		GameMain.instance.setSoftRightEnabled(strings.getString(GameScreen.currentScreen != 4 ? 8 : 7));
		if (7 == GameScreen.currentScreen) {
			state = 3;
			phase = 0;
			option = 1;
			resetBoard();
			return;
		}
		if (!showIntro) {
			if (!loadPending) {
				// new game
				state = 1;
				cursorX = 5;
				cursorY = 8;
				// The layout resource gives a stack height per column and row. Each slot up to
				// that height becomes placeholder 100, and the next pass records the height of
				// each stack.
				byte[][] layout = (byte[][]) GameMidlet.canvas
						.getRawResource(13 + levelNum);
				for (int y = 0; y < 5; y++) {
					for (int x = 0; x < 8; x++) {
						for (int z = 1; z < 5; z++) {
							board[x][y][z] = layout[x][y] < z ? (byte) -1
									: (byte) 100;
						}
					}
				}
				for (int z = 1; z < 5; z++) {
					for (int y = 0; y < 5; y++) {
						for (int x = 0; x < 8; x++) {
							if (board[x][y][z] <= 0) {
								board[x][y][z] = -1;
							}
							board[x][y][0] = -1;
							if (board[x][y][1] >= 0) {
								board[x][y][0] = 1;
							}
							if (board[x][y][2] >= 0) {
								board[x][y][0] = 2;
							}
							if (board[x][y][3] >= 0) {
								board[x][y][0] = 3;
							}
							if (board[x][y][4] >= 0) {
								board[x][y][0] = 4;
							}
							if (0 != board[x][y][z]) {
								cursorX = x >= cursorX ? cursorX : x;
								cursorY = y < cursorY ? y : cursorY;
							}
						}
					}
				}
				int count = 0;
				for (int z = 1; z < 5; z++) {
					for (int y = 0; y < 5; y++) {
						for (int x = 0; x < 8; x++) {
							if (board[x][y][z] == 100) {
								count++;
							}
						}
					}
				}
				// remaining counts every placeholder slot, that is, every tile of the level.
				remaining = count;
				pendingX = new byte[count];
				pendingY = new byte[count];
				pendingLayer = new byte[count];
				pendingIndex = new byte[count];
				int k = 0;
				for (int z = 1; z < 5; z++) {
					for (int y = 0; y < 5; y++) {
						for (int x = 0; x < 8; x++) {
							if (board[x][y][z] == 100) {
								pendingX[k] = (byte) x;
								pendingY[k] = (byte) y;
								pendingLayer[k] = (byte) z;
								pendingIndex[k] = -1;
								k++;
							}
						}
					}
				}
				// each tile value is used for up to 4 (or 6 on big layouts) tiles
				int perValue = remaining <= 70 ? 4 : 6;
				// Number of distinct faces, rounded up. 72 tiles use 6 per face, so 12 faces; 68
				// tiles use 4 per face, so 17 faces.
				pairCount = remaining / perValue + (remaining % perValue == 0 ? 0 : 1);
				pairValues = new byte[pairCount];
				for (int j = 0; j < pairCount; j++) {
					boolean unique = false;
					// Draws random faces until one differs from every face chosen so far.
					while (!unique) {
						int value = Math.abs(GameMain.randomBelow(42));
						unique = true;
						for (int z = 0; z < j; z++) {
							if (pairValues[z] == value) {
								unique = false;
							}
						}
						if (unique) {
							pairValues[j] = (byte) value;
							break;
						}
					}
				}
				// pick pairs in an order in which they can be removed again
				int picked = 0;
				// Plays the game backwards. Each pair j takes two random unassigned slots that are
				// on top of their stacks and free, the second in another stack. Both are removed
				// at once, so later picks see the smaller board. The last pair takes the two slots
				// left over.
				int lastI = 0;
				for (int j = 0; j < count >> 1; j++) {
					boolean done = false;
					while (!done) {
						if (j != (count >> 1) - 1) {
							int t = Math.abs(GameMain.randomBelow(count));
							if (pendingIndex[t] <= -1
									&& (picked != 1 || pendingX[t] != pendingX[lastI] || pendingY[t] != pendingY[lastI])
									&& (pendingLayer[t] >= 4 || board[pendingX[t]][pendingY[t]][pendingLayer[t] + 1] == -1)
									&& isFree(pendingX[t], pendingY[t])) {
								if (picked != 0) {
									// found second of pair
									pendingIndex[lastI] = (byte) j;
									board[pendingX[lastI]][pendingY[lastI]][pendingLayer[lastI]] = -1;
									if (board[pendingX[lastI]][pendingY[lastI]][0] > 1) {
										board[pendingX[lastI]][pendingY[lastI]][0]--;
									} else {
										board[pendingX[lastI]][pendingY[lastI]][0] = -1;
									}
									pendingIndex[t] = (byte) j;
									board[pendingX[t]][pendingY[t]][pendingLayer[t]] = -1;
									if (board[pendingX[t]][pendingY[t]][0] > 1) {
										board[pendingX[t]][pendingY[t]][0]--;
									} else {
										board[pendingX[t]][pendingY[t]][0] = -1;
									}
									done = true;
									picked = 0;
									continue;
								}
								// found first of pair
								lastI = t;
								picked++;
								done = false;
							}
							continue;
						}
						for (int i = 0; i < count; i++) {
							if (pendingIndex[i] == -1) {
								pendingIndex[i] = (byte) j;
							}
						}
						done = true;
					}
				}
				// the last pair takes the two tiles left: if they share a stack, it cannot be removed
				for (int i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						if (pendingIndex[i] == (count >> 1) - 1 && pendingIndex[j] == pendingIndex[i]
								&& pendingX[i] == pendingX[j] && pendingY[i] == pendingY[j]) {
							// The last pair would share a stack, so the whole generation restarts
							// with fresh random picks.
							startLevel(levelNum);
							return;
						}
					}
				}
				// Sorts the slots by pair number, highest first, so the two slots of each pair end
				// up adjacent.
				for (int i = 0; i < count; i++) {
					for (int j = i; j < count; j++) {
						if (pendingIndex[j] > pendingIndex[i]) {
							byte t = pendingIndex[j];
							pendingIndex[j] = pendingIndex[i];
							pendingIndex[i] = t;
							t = pendingX[j];
							pendingX[j] = pendingX[i];
							pendingX[i] = t;
							t = pendingY[j];
							pendingY[j] = pendingY[i];
							pendingY[i] = t;
							t = pendingLayer[j];
							pendingLayer[j] = pendingLayer[i];
							pendingLayer[i] = t;
						}
					}
				}
				// Deals faces two slots at a time, cycling through pairValues, and restores the
				// stack heights that the backward play lowered. With 68 tiles, each face goes to 2
				// pairs.
				pairSlot = 0;
				cellSlot = 0;
				do {
					board[pendingX[cellSlot]][pendingY[cellSlot]][pendingLayer[cellSlot]] = pairValues[pairSlot];
					if (board[pendingX[cellSlot]][pendingY[cellSlot]][0] < pendingLayer[cellSlot]) {
						board[pendingX[cellSlot]][pendingY[cellSlot]][0] = pendingLayer[cellSlot];
					}
					cellSlot++;
					board[pendingX[cellSlot]][pendingY[cellSlot]][pendingLayer[cellSlot]] = pairValues[pairSlot];
					if (board[pendingX[cellSlot]][pendingY[cellSlot]][0] < pendingLayer[cellSlot]) {
						board[pendingX[cellSlot]][pendingY[cellSlot]][0] = pendingLayer[cellSlot];
					}
					cellSlot++;
					pairSlot++;
					if (pairSlot >= pairCount) {
						pairSlot = 0;
					}
				} while (cellSlot < remaining);
				// If cell (0, 0) holds no face, seekRight moves the cursor to the nearest tile to
				// its right.
				int first = tileAt(0, 0);
				if (first < 0 || first > 42) {
					seekRight();
				}
				pendingX = null;
				pendingY = null;
				pendingLayer = null;
				pendingIndex = null;
				lastMove = 0;
				// Timed mode gives 1.5 seconds per tile and a bar twice that long, so the bar
				// starts half full; 72 tiles give 108000 ms of 216000.
				if (mode != 0) {
					timeLeft = (remaining * 1000 * 3) / 2;
					timeLimit = timeLeft << 1;
				} else { // 0: stopwatch mode
					timeLeft = 0;
				}
				selState = 0;
				lastTick = GameMain.instance.elapsedTime;
				GameMain.playSound(60);
			} else {
				// loadAccount is called for the current slot instead of generating a board.
				GameMain.instance.loadAccount(GameMain.currentSlot);
				state = 1;
				selState = 0;
				lastTick = GameMain.instance.elapsedTime;
				GameMain.playSound(60);
			}
			return;
		}
		// Intro tutorial on page 0, with focus on the next button.
		state = 2;
		phase = 0;
		option = 1;
		resetBoard();
	}
}
