/*
 * Keeps the single full-screen canvas and the game's saved state. The constructor reads the stored
 * ints and texts back from the record, loads nine shared frames and opens the main menu. Each pass
 * of run copies the latched key bits into keys under the lock, counts a frame, and then handles
 * the main menu or updates the current screen. With the in-game menu open, the screen's update
 * runs as well. It then clears keys, paints at once and sleeps for what is left of
 * GameUtil.frameMillis. flush writes the ints and texts in the same order the constructor reads
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. Runs a tick every GameUtil.frameMillis ms, latches key presses as bits,
 * keeps the stored ints and texts, and shows the loading view, the main menu, the in-game menu and
 * the current Screen.
 */
public final class GameDevice extends Canvas implements Runnable {
	public static SpriteSheet sharedSprites;
	// No bridge is created in this program; PuzzleScreen only tests it for null.
	public static Object bridge;
	public static byte pendingState, currentState;
	
	private static final String[] MAIN_ITEMS = { "Timed game", "Coin game", "Timed scores", "Coin scores", "Exit" };
	private static final String[] GAME_ITEMS = { "Continue", "Quit" };
	/**
	 * Slots 0 to 394; startGame writes up to 394 in coin mode, so a larger index fails.
	 */
	private static final int[] ints = new int[395];
	private static final String[] texts = new String[10];
	private static GameDevice device;
	static Screen screen;
	private static int latched, keys;
	private static boolean loading;
	private static int progress;
	// 0 none, 1 the main menu, 2 the in-game menu
	static int menu;
	private static int menuPos;
	/**
	 * Holds -1 until the in-game menu picks an item.
	 */
	private static int menuResult = -1;
	
	public GameDevice() {
		device = this;
		setFullScreenMode(true);
		// Every text starts as "" so that flush never hands writeUTF a null, which would throw.
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "";
		}
		// The arrays are static, so building the canvas again overwrites them from the record. If
		// a read fails partway, the values not yet read keep what they held.
		byte[] data = GameUtil.loadRecord();
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < ints.length; i++) {
					ints[i] = in.readInt();
				}
				for (int i = 0; i < texts.length; i++) {
					texts[i] = in.readUTF();
				}
			} catch (IOException ioexception) {
			}
		}
		sharedSprites = new SpriteSheet();
		for (int i = 0; i <= 8; i++) {
			sharedSprites.addFrame(GameUtil.loadImage("/shared" + i + ".png"));
		}
		// Starts on the main menu with no screen.
		runCommand(2);
	}
	
	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			// keyPressed locks the same object, so no press can fall between the copy and the
			// clear.
			synchronized (this) {
				keys = latched;
				latched = 0;
			}
			GameUtil.frameCounter++;
			if (menu == 1) {
				mainMenuKeys();
			} else {
				if (menu == 2) {
					gameMenuKeys();
				}
				screen.update();
			}
			// Cleared so that a press counts for a single tick only.
			keys = 0;
			repaint();
			serviceRepaints();
			// A tick that runs over frameMillis still sleeps 1 ms before the next one.
			long wait = GameUtil.frameMillis - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException interruptedexception) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}
	
	/**
	 * Bits 0-9 number keys, 12-15 up, down, left, right, 16 and 17 the left and right soft keys, 18
	 * fire.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			latched |= 1 << (keyCode - KEY_NUM0);
		} else if (keyCode == -6 || keyCode == -7) {
			// -6 sets bit 16 and -7 sets bit 17.
			latched |= 1 << (keyCode == -6 ? 16 : 17);
		} else {
			int action = getGameAction(keyCode);
			// A key with no mapped action adds nothing.
			latched |= action == UP ? 1 << 12 : action == DOWN ? 1 << 13 : action == LEFT ? 1 << 14 : action == RIGHT ? 1 << 15 : action == FIRE ? 1 << 18 : 0;
		}
	}
	
	public static boolean isHeld(int mask) {
		// keys holds only the presses latched since the last tick, so this is true only on the
		// tick after a press.
		return (keys & mask) != 0;
	}
	
	public static boolean isKeyPressed(int mask) {
		return isHeld(mask);
	}
	
	public static void resetInput() {
		latched = 0;
		keys = 0;
	}
	
	public static int getInt(int key) {
		return ints[key];
	}
	
	public static void putInt(int key, int value) {
		ints[key] = value;
	}
	
	public static int getValue(int key) {
		return getInt(key);
	}
	
	public static void setValue(int key, int value) {
		putInt(key, value);
	}
	
	public static String getText(int key) {
		return texts[key];
	}
	
	public static void setText(int key, String text) {
		texts[key] = text;
	}
	
	public static void flush() {
		// Each int takes 4 bytes, so the ints alone make 1580 bytes, followed by the texts.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < ints.length; i++) {
				out.writeInt(ints[i]);
			}
			for (int i = 0; i < texts.length; i++) {
				out.writeUTF(texts[i]);
			}
		} catch (IOException ioexception) {
		}
		GameUtil.saveRecord(bytes.toByteArray());
	}
	
	public static void saveData() {
		flush();
	}
	
	public static void showLoadingScreen() {
		loading = true;
		setLoadingProgress(0);
	}
	
	// Loading runs inside a tick, so the view is painted at once.
	public static void setLoadingProgress(int p) {
		// A percentage: paint fills (screenWidth - 40) * p / 100 pixels, so 100 px for 50 on a
		// 240-wide screen.
		progress = p;
		device.repaint();
		device.serviceRepaints();
	}
	
	public static void setProgress(int p) {
		setLoadingProgress(p);
	}
	
	public static void fillScreen(Graphics g, int color) {
		GameUtil.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, color);
	}
	
	/**
	 * 2 shows the main menu; 4 makes a NameEntryCanvas current, set up by findSlot before.
	 */
	public static void runCommand(int command) {
		if (command == 2) {
			screen = null;
			menu = 1;
			menuPos = 0;
		} else if (command == 4) {
			setScreen(new NameEntryCanvas());
		}
	}
	
	public static void showScreen(int state) {
		// Needs a current screen, since screen is not checked for null.
		screen.setState(state);
		if (screen instanceof NameEntryCanvas) {
			((NameEntryCanvas) screen).drawScreen();
		}
	}
	
	// Opens the in-game menu over the current screen.
	public static void openGameMenu() {
		// run still calls screen.update while this menu is open, so the screen itself has to hold
		// still and poll menuChoice.
		menu = 2;
		menuPos = 0;
		menuResult = -1;
	}
	
	/**
	 * -2 for Continue, 17 for Quit, -1 while nothing is chosen.
	 */
	public static int menuChoice() {
		return menuResult;
	}
	
	public static void closeMenu() {
		// menuResult goes back to -1, so a stale choice is not read again.
		menuResult = -1;
		menu = 0;
	}
	
	public static void flushBridge() {
	}
	
	public static void drawMenu(Graphics g) {
		drawItems(g, GAME_ITEMS);
	}
	
	private static void drawItems(Graphics g, String[] items) {
		// Centres the 30-pixel rows: 2 items on a 320-high screen start at 130.
		int top = (GameUtil.screenHeight - items.length * 30) >> 1;
		for (int i = 0; i < items.length; i++) {
			GameUtil.drawAlignedText(g, items[i], i == menuPos ? 0xFFFFFF00 : 0xFFFFFFFF, 0, 0, top + i * 30, GameUtil.screenWidth, 30, 0, 0);
		}
	}
	
	private static void setScreen(Screen s) {
		screen = s;
		// Clears the menu and loading flags so paint falls through to the new screen.
		menu = 0;
		loading = false;
	}
	
	private static int moveCursor(int count) {
		if (isKeyPressed(4100)) {
			// Bit 12 or key 2 (4096 + 4) moves up and wraps: from 0 of 5 it goes to 4.
			return (menuPos + count - 1) % count;
		}
		// Bit 13 or key 8 (8192 + 256) moves down and wraps.
		if (isKeyPressed(8448)) {
			return (menuPos + 1) % count;
		}
		return menuPos;
	}
	
	private static void gameMenuKeys() {
		menuPos = moveCursor(GAME_ITEMS.length);
		// Bit 17 is the right soft key, and 262176 is fire or key 5. Because && binds first, the
		// right soft key always continues, and fire continues only on the first item.
		if (isKeyPressed(131072) || isKeyPressed(262176) && menuPos == 0) {
			menuResult = -2;
		} else if (isKeyPressed(262176)) {
			menuResult = 17;
		}
	}
	
	private static void mainMenuKeys() {
		menuPos = moveCursor(MAIN_ITEMS.length);
		if (!isKeyPressed(262176)) {
			return;
		}
		switch (menuPos) {
		case 0:
		case 1:
			startGame(menuPos + 1);
			break;
		case 2:
			NameEntryCanvas.findSlot(true, 2, 5, 8, 0, -1, false, false);
			runCommand(4);
			break;
		case 3:
			NameEntryCanvas.findSlot(true, 2, 5, 13, 5, -1, false, false);
			runCommand(4);
			break;
		default:
			GameUtil.midlet.notifyDestroyed();
			break;
		}
	}
	
	/**
	 * Mode 1 timed, 2 coin. With no saved level a new game is written first: level 1, every cell
	 * empty, and the timed start values of PuzzleScreen.nextLevel, or 10 coins and a supply of 10.
	 */
	private static void startGame(int mode) {
		putInt(4, mode);
		// Slot 2 holds the timed level and slot 388 the coin level; a non-zero value means there
		// is a game to resume.
		if (getInt(mode == 1 ? 2 : 388) == 0) {
			int[] base = mode == 1 ? new int[] { 28, 48, 158, 268, 378, 388 } : new int[] { 38, 103, 213, 323, 388, 395 };
			// i % 9 zeroes the same nine slots again and again, while the other three ranges each
			// take all 54 cells.
			for (int i = 0; i < 54; i++) {
				ints[base[0] + i % 9] = 0;
				ints[base[1] + i] = -1;
				ints[base[2] + i] = -1;
				ints[base[3] + i] = -1;
			}
			// Clears 378..387 for timed, or 388..394 for coin.
			for (int i = base[4]; i < base[5]; i++) {
				ints[i] = 0;
			}
			if (mode == 1) {
				ints[2] = 1;
				// One tick less than two minutes' worth of ticks.
				ints[379] = 120000 / GameUtil.frameMillis - 1;
				ints[382] = 9 + 1;
			} else {
				ints[388] = 1;
				ints[391] = 10;
				ints[392] = 10;
			}
		}
		showLoadingScreen();
		setScreen(new PuzzleScreen());
	}
	
	protected final void paint(Graphics g) {
		// The loading view wins over the menu and the screen until setScreen clears it.
		if (loading) {
			fillScreen(g, 0xFF000000);
			GameUtil.fillColorRect(g, 20, GameUtil.screenHeight >> 1, (GameUtil.screenWidth - 40) * progress / 100, 8, 0xFFFFFFFF);
		} else if (menu == 1) {
			fillScreen(g, 0xFF000000);
			drawItems(g, MAIN_ITEMS);
		} else if (screen != null) {
			screen.paint(g);
		}
	}
	
	protected final void showNotify() {
		// Forwarded only when a screen exists, since the main menu has none.
		if (screen != null) {
			screen.showNotify();
		}
	}
	
	protected final void hideNotify() {
		if (screen != null) {
			screen.hideNotify();
		}
	}
}
