/*
 * High-score screen that lets a player type a name for a new score and then shows the table.
 * findSlot stores the table layout and the new score's position in static fields and returns the
 * row the score earns. Building the canvas then renders the background and, when a row was earned,
 * shifts the table down and inserts the score. update moves a cursor over a 7 by 4 letter grid and
 * edits the name, or waits for a key on the table; paint copies the prerendered image and draws
 * the animated parts over it. Scores and names live in GameDevice slots addressed by listStart and
 * valueStart.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryCanvas implements Screen {
	private static final int	GRID_Y				= 107;
	private static final int	CELL_SIZE			= 26;
	private static final int	HEADER_W			= GameUtil.screenWidth;
	private static final int	VALUE_W				= GameUtil.screenWidth;
	/**
	 * Centres the 7-cell grid: with the default 240-pixel screen, (240 - 182) >> 1 = 29.
	 */
	private static final int	GRID_X				= (GameUtil.screenWidth - 7 * CELL_SIZE) >> 1;
	/**
	 * Alternated by (col + row) % 2 to give a checkerboard.
	 */
	private static final int[]	GRID_COLORS			= { 0xFF45070D, 0xFF602000 };
	private static final int	STATUS_Y			= GameUtil.screenHeight - 71;
	private static final int	HELP_LEFT_W			= GameUtil.screenWidth - 18;
	private static final int	HELP_LEFT_H			= GameUtil.screenHeight - 6;
	private static final int	HELP_RIGHT_W		= GameUtil.screenWidth - 18;
	private static final int	HELP_RIGHT_H		= GameUtil.screenHeight - 6;
	private static final int	LIST_HEADER_W		= GameUtil.screenWidth;
	private static final int	ROW_X				= 6;
	private static final int	ROW_Y				= 91;
	private static final int	ROW_H				= 32;
	private static final int	ROW_W				= GameUtil.screenWidth - 12;
	/**
	 * There is one colour per table row, so the table may hold at most five entries.
	 */
	private static final int[]	ROW_COLORS			= { 0xFF45070D, 0xFF150505, 0xFF45070D, 0xFF150505, 0xFF45070D };
	private static final int	NAME_W				= ROW_W - 2;
	private static final int	SCORE_W				= ROW_W - 2;
	private static final int	BORDER_W			= GameUtil.screenWidth;
	private static final int	BORDER_H			= GameUtil.screenHeight;
	
	private static final int	STATE_SHOW_TABLE	= 0;
	private static final int	STATE_TYPE_NAME		= 1;
	
	/**
	 * This configuration is static and set by findSlot, so findSlot must run before a canvas is
	 * built, and its values apply to every instance.
	 */
	private static boolean callerIsMenu;
	private static int selectedRow = -1;
	private static int confirmCommand;
	private static int listSize;
	private static int listStart;
	private static int valueStart;
	private static int selectedPos;
	private static boolean commitOnSelect;
	private static boolean digitOutput;
	/**
	 * Starts in name entry; drawScreen falls back to the table when no row was earned.
	 */
	private static int curState = STATE_TYPE_NAME;
	private int curCell;
	private int curRow;
	private Image screen;
	private Graphics	offscreen;
	private StringBuffer playerName;
	private String[] hints;
	private SpriteSheet barBorderSheet;
	private SpriteSheet cursorSheet;
	private SpriteSheet bigFontSheet;
	private SpriteSheet blankFontSheet;
	private SpriteSheet smallFontSheet;
	private SpriteSheet hudBorderSheet;
	private SpriteSheet frameCornerSheet;
	
	// Returns the table row that the value at selPos would take, or -1 if it does not rank.
	public static int findSlot(boolean isMenu, int confirmCmd, int count, int startIdx, int valueIdx, int selPos, boolean commit, boolean digitOut) {
		curState = STATE_TYPE_NAME;
		callerIsMenu = isMenu;
		confirmCommand = confirmCmd;
		listSize = count;
		listStart = startIdx;
		valueStart = valueIdx;
		selectedPos = selPos;
		commitOnSelect = commit;
		digitOutput = digitOut;
		selectedRow = -1;
		// A negative selPos means there is no new score to rank, so the row stays -1.
		if (selPos >= 0) {
			for (int i = 0; i < count; i++) {
				// The strict comparison places ties below existing entries. With values 500, 300
				// and 100, a new 300 takes row 2, and a score below every entry returns -1.
				if (GameDevice.getValue(selPos) > GameDevice.getValue(startIdx + i)) {
					selectedRow = i;
					break;
				}
			}
		}
		return selectedRow;
	}
	
	private void loadAssets() {
		// Assets load once per instance; the constructor clears screen first, so each new canvas
		// loads them again.
		if (screen != null) {
			return;
		}
		GameDevice.showLoadingScreen();
		GameDevice.setLoadingProgress(10);
		// Every getChunkImage and copyChunk call below reads this pack, so clearChunks must stay
		// after all of them.
		GameUtil.loadChunks("/main.pak");
		GameDevice.setLoadingProgress(40);
		barBorderSheet = new SpriteSheet();
		barBorderSheet.addFrame(GameUtil.getChunkImage(48));
		barBorderSheet.addFrame(GameUtil.getChunkImage(44));
		cursorSheet = new SpriteSheet();
		int i = 37;
		while (i <= 43) {
			cursorSheet.addFrame(GameUtil.getChunkImage(i));
			i++;
		}
		GameDevice.setLoadingProgress(60);
		bigFontSheet = new SpriteSheet();
		i = 11;
		// These are twenty-six frames, one per letter, indexed from 'A'; smallFontSheet below
		// holds ten frames drawn from '0'.
		while (i <= 36) {
			bigFontSheet.addFrame(GameUtil.getChunkImage(i));
			i++;
		}
		blankFontSheet = new SpriteSheet();
		blankFontSheet.addFrame(GameUtil.getChunkImage(171));
		GameDevice.setLoadingProgress(70);
		smallFontSheet = new SpriteSheet();
		i = 100;
		while (i <= 109) {
			smallFontSheet.addFrame(GameUtil.getChunkImage(i));
			i++;
		}
		GameDevice.setLoadingProgress(80);
		hudBorderSheet = new SpriteSheet();
		hudBorderSheet.addFrame(GameDevice.sharedSprites.getFrame(3));
		GameDevice.setLoadingProgress(90);
		frameCornerSheet = new SpriteSheet();
		frameCornerSheet.addFrame(GameUtil.getChunkImage(45));
		frameCornerSheet.addFrame(GameUtil.getChunkImage(46));
		frameCornerSheet.addFrame(GameUtil.getChunkImage(47));
		frameCornerSheet.addFrame(GameUtil.getChunkImage(1));
		hints = GameUtil.splitString(GameUtil.bytesToString(GameUtil.copyChunk(173)), '\n');
		GameUtil.clearChunks();
		// The offscreen image is created last, and its non-null value is what marks the assets as
		// loaded.
		screen = GameUtil.createBlankImage(GameUtil.screenWidth, GameUtil.screenHeight);
		offscreen = screen.getGraphics();
		GameDevice.setLoadingProgress(100);
	}
	
	public NameEntryCanvas() {
		curCell = 0;
		curRow = 0;
		screen = null;
		offscreen = null;
		drawScreen();
	}
	
	public final void setState(int state) {
		curState = state;
	}
	
	public final void drawScreen() {
		loadAssets();
		offscreen.setColor(0xFF150505);
		offscreen.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		frameCornerSheet.drawFrameAligned(offscreen, 0, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0, Graphics.TOP | Graphics.LEFT);
		frameCornerSheet.drawFrameAligned(offscreen, 0, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 2, Graphics.TOP | Graphics.RIGHT);
		frameCornerSheet.drawFrameTransformed(offscreen, 3, 0, GameUtil.screenHeight - frameCornerSheet.getFrameHeight(3), 0);
		frameCornerSheet.drawFrameAligned(offscreen, 1, 0, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		frameCornerSheet.drawFrameAligned(offscreen, 1, 0, GameUtil.screenHeight, 0, 0, 1, Graphics.BOTTOM | Graphics.LEFT);
		frameCornerSheet.drawFrameAligned(offscreen, 1, GameUtil.screenWidth, 0, 0, 0, 2, Graphics.TOP | Graphics.RIGHT);
		frameCornerSheet.drawFrameAligned(offscreen, 1, GameUtil.screenWidth, GameUtil.screenHeight, 0, 0, 3, Graphics.BOTTOM | Graphics.RIGHT);
		frameCornerSheet.drawFrameTransformed(offscreen, 2, 30, 57, 0);
		frameCornerSheet.drawFrameTransformed(offscreen, 2, 168, 57, 2);
		switch (curState) {
		case STATE_TYPE_NAME:
			if (selectedRow >= 0) {
				// shift the lower entries down to make room for the new one
				for (int i = listSize - 1; i > selectedRow; i--) {
					GameDevice.setValue(listStart + i, GameDevice.getValue(listStart + i - 1));
					GameDevice.setText(valueStart + i, GameDevice.getText(valueStart + i - 1));
				}
				GameDevice.setValue(listStart + selectedRow, GameDevice.getValue(selectedPos));
				playerName = new StringBuffer("");
				barBorderSheet.drawFrameAligned(offscreen, 0, 0, 30, HEADER_W, 41, 0, Graphics.HCENTER | Graphics.VCENTER);
				String scoreStr = digitOutput ? GameUtil.formatTime(GameDevice.getValue(selectedPos)) : String.valueOf(GameDevice.getValue(selectedPos));
				GameUtil.drawAlignedSpriteText(offscreen, smallFontSheet, '0', 1, scoreStr, 0, 81, VALUE_W, 16, Graphics.HCENTER | Graphics.VCENTER);
				int col = 0;
				// The letter index row * 7 + col matches curCell + curRow * 7 in update.
				while (col < 7) {
					int row = 0;
					while (row < 4) {
						offscreen.setColor(GRID_COLORS[(col + row) % 2]);
						offscreen.fillRect(GRID_X + col * CELL_SIZE, GRID_Y + row * CELL_SIZE, CELL_SIZE, CELL_SIZE);
						int charIdx = (row * 7) + col;
						// The grid has 28 cells but only as many letters as bigFontSheet has
						// frames, so the last two cells stay empty.
						if (charIdx < bigFontSheet.getFrameCount()) {
							bigFontSheet.drawFrameAligned(offscreen, charIdx, GRID_X + col * CELL_SIZE, GRID_Y + row * CELL_SIZE, CELL_SIZE, CELL_SIZE, 0, Graphics.HCENTER | Graphics.VCENTER);
						}
						row++;
					}
					col++;
				}
				GameUtil.setFontSize(Font.SIZE_SMALL);
				GameUtil.drawAlignedText(offscreen, hints[1], 0xFF00FF00, 0xFFFFFFFF, 9, 0, HELP_LEFT_W, HELP_LEFT_H, 0, Graphics.BOTTOM | Graphics.LEFT);
				GameUtil.setFontSize(Font.SIZE_SMALL);
				GameUtil.drawAlignedText(offscreen, hints[2], 0xFF00FF00, 0xFFFFFFFF, 9, 0, HELP_RIGHT_W, HELP_RIGHT_H, 0, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			// No row was earned, so the state switches to the table and execution falls through
			// into that case without a break.
			curState = STATE_SHOW_TABLE;
		case STATE_SHOW_TABLE:
			// With commitOnSelect, the new score's slot is cleared once the table is shown.
			if (commitOnSelect) {
				GameDevice.setValue(selectedPos, 0);
			}
			barBorderSheet.drawFrameAligned(offscreen, 1, 0, 30, LIST_HEADER_W, 41, 0, Graphics.HCENTER | Graphics.VCENTER);
			int i = 0;
			while (i < listSize) {
				offscreen.setColor(ROW_COLORS[i]);
				offscreen.fillRect(ROW_X, ROW_Y + ROW_H * i, ROW_W, ROW_H);
				GameUtil.drawAlignedSpriteText(offscreen, bigFontSheet, 'A', 1, GameDevice.getText(valueStart + i), 4, ROW_Y + 1 + ROW_H * i, NAME_W, 30, Graphics.VCENTER | Graphics.LEFT);
				String scoreStr = digitOutput ? GameUtil.formatTime(GameDevice.getValue(listStart + i)) : String.valueOf(GameDevice.getValue(listStart + i));
				GameUtil.drawAlignedSpriteText(offscreen, smallFontSheet, '0', 1, scoreStr, 7, ROW_Y + 1 + ROW_H * i, SCORE_W, 30, Graphics.VCENTER | Graphics.RIGHT);
				i++;
			}
			hudBorderSheet.drawFrameAligned(offscreen, 0, 0, 0, BORDER_W, BORDER_H, 0, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles one key per call, checked in a fixed priority order. The table's key and a confirmed
	 * name from a menu caller both end in runCommand(confirmCommand).
	 */
	public final void update() {
		switch (curState) {
		case STATE_SHOW_TABLE:
			if (!GameDevice.isKeyPressed(131072)) {
				return;
			}
			break;
		case STATE_TYPE_NAME:
			if (GameDevice.isKeyPressed(16400)) {
				// Cursor moves wrap around the 7 by 4 grid in both directions.
				curCell--;
				if (curCell < 0) {
					curCell = 6;
				}
			} else if (GameDevice.isKeyPressed(32832)) {
				curCell++;
				if (curCell >= 7) {
					curCell = 0;
				}
			} else if (GameDevice.isKeyPressed(4100)) {
				curRow--;
				if (curRow < 0) {
					curRow = 3;
				}
			} else if (GameDevice.isKeyPressed(8448)) {
				curRow++;
				if (curRow >= 4) {
					curRow = 0;
				}
			} else if (GameDevice.isKeyPressed(4456480)) {
				int charIndex = curCell + curRow * 7;
				// Names are capped at six letters, and the two cells past the 26 letters add
				// nothing.
				if (playerName.length() < 6 && charIndex < 26) {
					playerName.append((char) ('A' + charIndex));
				}
			} else if (GameDevice.isKeyPressed(2228224)) {
				// An empty name is replaced by a fixed default name instead of being shortened.
				if (playerName.length() == 0) {
					playerName.append("SOTODO");
				} else {
					playerName.setLength(playerName.length() - 1);
				}
			} else if (GameDevice.isKeyPressed(65536)) {
				if (playerName.length() == 0) {
					playerName.append("SOTODO");
				} else {
					// The name goes into the earned row and is saved. A menu caller then breaks
					// out to run confirmCommand; any other caller goes to screen 0.
					GameDevice.setText(valueStart + selectedRow, playerName.toString());
					GameDevice.saveData();
					if (callerIsMenu) {
						break;
					}
					GameDevice.showScreen(0);
				}
			}
			return;
		default:
			return;
		}
		GameDevice.runCommand(confirmCommand);
	}
	
	public final void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (curState) {
		case STATE_SHOW_TABLE:
			if (selectedRow >= 0 && selectedRow < listSize) {
				// pulse the highlighted row back and forth over four steps
				int step = (GameUtil.frameCounter / 4) % 2 == 0 ? GameUtil.frameCounter % 4 : 3 - (GameUtil.frameCounter % 4);
				// Integer division truncates toward zero: step 0 gives (163, 50, 0), step 1 (123,
				// 36, 2), step 2 (83, 22, 5) and step 3 (42, 8, 8).
				g.setColor(163 + -121 * step / 3, 50 + -42 * step / 3, 0 + 8 * step / 3);
				g.fillRect(ROW_X, ROW_Y + ROW_H * selectedRow, ROW_W, ROW_H);
				// The row's text is drawn again over the pulsing fill, because the fill hides the
				// prerendered copy.
				GameUtil.drawAlignedSpriteText(g, bigFontSheet, 'A', 1, GameDevice.getText(valueStart + selectedRow), 4, ROW_Y + 1 + ROW_H * selectedRow, NAME_W, 30, Graphics.VCENTER | Graphics.LEFT);
				String scoreStr = digitOutput ? GameUtil.formatTime(GameDevice.getValue(listStart + selectedRow)) : String.valueOf(GameDevice.getValue(listStart + selectedRow));
				GameUtil.drawAlignedSpriteText(g, smallFontSheet, '0', 1, scoreStr, 7, ROW_Y + 1 + ROW_H * selectedRow, SCORE_W, 30, Graphics.VCENTER | Graphics.RIGHT);
			}
			break;
		case STATE_TYPE_NAME:
			// An empty name shows the placeholder frame from blankFontSheet instead of letters.
			if (playerName.length() <= 0) {
				blankFontSheet.drawFrameAligned(g, 0, 0, STATUS_Y, VALUE_W, 16, 0, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameUtil.drawAlignedSpriteText(g, bigFontSheet, 'A', 1, playerName.toString(), 0, STATUS_Y, VALUE_W, 16, Graphics.HCENTER | Graphics.VCENTER);
			}
			// The cursor advances one animation frame per frameCounter tick, cycling through every
			// cursorSheet frame.
			cursorSheet.drawFrameAligned(g, GameUtil.frameCounter % cursorSheet.getFrameCount(), GRID_X + curCell * CELL_SIZE, GRID_Y + curRow * CELL_SIZE, CELL_SIZE, CELL_SIZE, 0, Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			break;
		}
	}
	
	public final void hideNotify() {
	}
	
	public final void showNotify() {
	}
}
