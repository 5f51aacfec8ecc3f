package GalvaVik;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone for the tests: MicroEmulator set up with no window, as org.microemu.app.Headless does,
 * running GalvaVikMIDlet from target/classes in the test's own JVM, with a record store of its own.
 * Keys go to the current screen, and the screen is read from the image the emulator paints.
 */
final class Phone {
	/**
	 * The emulated screen's size. screen() reads exactly W × H pixels, and every offset here is x
	 * + y * W.
	 */
	static final int W = 176, H = 220;
	/**
	 * Digit keys are sent as their characters, whose codes are MIDP's KEY_NUM0 to KEY_NUM9 (48 to
	 * 57).
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final Font MENU = Font.getDefaultFont();
	static final Font GAME = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * 47616 is 0x00BA00: green 0xBA, with no red or blue.
	 */
	static final int WHITE = 0xFFFFFF, GREEN = 47616;
	private static Common emulator;
	private static EmulatorContext context;

	/** Starts the MIDlet on the phone with its record store emptied; waits for the language list. */
	static void start() throws Exception {
		// One emulator serves every test in the JVM. Later calls only empty the store and restart.
		if (emulator == null) {
			Headless headless = new Headless();
			// Headless keeps these privately, so they are read by reflection.
			emulator = (Common) field(headless, "emulator");
			context = (EmulatorContext) field(headless, "context");
			// With "--rms memory" the records live in memory, which init() below empties for each
			// start.
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
					"GalvaVik.GalvaVikMIDlet", "--propertiesjad", "src/main/midlet/MANIFEST.MF")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		((MemoryRecordStoreManager) emulator.getRecordStoreManager()).init();
		restart();
	}

	/**
	 * Starts the MIDlet again on the same phone, after stopping the threads of the one before (its
	 * loops never end by themselves). startApp blocks until a language is picked.
	 */
	@SuppressWarnings("deprecation")
	static void restart() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MIDletThread) {
				// Only the emulator's MIDlet threads are stopped. The test thread keeps running.
				t.stop();
			}
		}
		MIDlet before = midlet();
		// initMIDlet runs on its own daemon thread because startApp blocks until a language is
		// picked. On the test thread it would hang.
		Thread starter = new Thread(() -> emulator.initMIDlet(true));
		starter.setDaemon(true);
		starter.start();
		// The new MIDlet is a different object from the one noted before.
		until(() -> midlet() != before);
		waitFor("LanguageSelectCanvas");
	}

	/** The running MIDlet, as the phone sees it (not from a MIDlet's thread). */
	static MIDlet midlet() {
		MIDletBridge.setThreadMIDletContext(null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and picks a language (1 English ... 5 Spanish); returns at the main menu. */
	static void startIn(int language) throws Exception {
		start();
		choose(language);
	}

	/** Picks a language on the language list and waits until the main menu runs. */
	static void choose(int language) throws Exception {
		// The language number becomes its digit key: 1 gives 49.
		press('0' + language);
		waitForMenu();
	}

	/** Waits until the main menu shows and its loop runs (it places the cursor when it starts). */
	static void waitForMenu() throws Exception {
		waitFor("MainMenu");
		Object menu = display().getCurrent();
		until(() -> (Boolean) field(menu, "running"));
	}

	/** From the main menu: Start Game, then the number of players; returns when the game runs. */
	static Object startGame(int players) throws Exception {
		press(FIRE);
		press('0' + players);
		waitFor("ChuckiePlayCanvas");
		Object game = display().getCurrent();
		until(() -> (Boolean) field(game, "running"));
		return game;
	}

	/**
	 * Pauses the game, once no banner or LIFE LOST holds it, and types the key sequence that moves
	 * on to the next layout; returns once the game has loaded that layout and runs again.
	 */
	static void skipLevel(Object game) throws Exception {
		until(() -> number(game, "playerResetTimer") + number(game, "levelIntroTimer") + number(game, "playerSwitchTimer") == 0);
		// This is a copy because the grid is changed in place (birds eat grain in it). A kept
		// reference would always equal itself.
		int[] layout = ((int[]) field(game, "levelGrid")).clone();
		press(SOFT1);
		type("317964435");
		until(() -> !Arrays.equals(layout, (int[]) field(game, "levelGrid")) && (Boolean) field(game, "running"));
	}

	/** True once the HUD shows this score: six digits 7 px apart after the Score label. */
	static boolean showsScore(String digits) throws Exception {
		// The score starts 1 px after "Score " on the first HUD line. Each digit gets a 7 px cell.
		return until(() -> at(digits, GAME, WHITE, 7, GAME.stringWidth("Score ") + 1, 0));
	}

	/** True once the HUD shows this level number: two digits 7 px apart after the Level label. */
	static boolean showsLevel(int level) throws Exception {
		String digits = String.format("%02d", level);
		// The level shows on the third HUD line, y = 2 * line().
		return until(() -> at(digits, GAME, WHITE, 7, GAME.stringWidth("Level "), 2 * line()));
	}

	/** The height of a line of the game's HUD. */
	static int line() {
		return GAME.getHeight() + 1;
	}

	/** The life icons the game's HUD shows (one for each life besides the one in play). */
	static int lifeIcons() throws Exception {
		int colour = colourOf("specials.png");
		int[] shown = screen();
		int icons = 0;
		// Icons are 8 px apart from x 3 and sampled 4 px into the second HUD line, so the third
		// icon is read at x 19.
		while (shown[8 * icons + 3 + (line() + 4) * W] == colour) {
			icons++;
		}
		return icons;
	}

	/** The pixels of a part of the screen. */
	static int[] region(int x, int y, int w, int h) {
		int[] part = new int[w * h];
		int[] shown = screen();
		for (int j = 0; j < h; j++) {
			// The region must lie within the screen, or arraycopy throws.
			System.arraycopy(shown, x + (y + j) * W, part, j * w, w);
		}
		return part;
	}

	/** The running MIDlet's display, as keys reach it from the phone (not from a MIDlet's thread). */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** The class name of the screen showing now, or "" while none is. */
	static String current() {
		MIDletAccess access = midlet() == null ? null : MIDletBridge.getMIDletAccess(midlet());
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		Object shown = display == null ? null : display.getCurrent();
		return shown == null ? "" : shown.getClass().getSimpleName();
	}

	static void waitFor(String screen) throws Exception {
		if (!until(() -> current().equals(screen))) {
			throw new AssertionError("expected " + screen + " but " + current() + " is showing");
		}
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Polls the check for up to 20 s; true once it holds. */
	static boolean until(Check check) throws Exception {
		return within(20000, check);
	}

	static boolean within(long millis, Check check) throws Exception {
		// Polls every 5 ms and returns false on timeout rather than throwing. Callers that drop
		// the result carry on regardless.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (check.holds()) {
				return true;
			}
		}
		return false;
	}

	/** Presses and releases a key; the emulator hands both to the MIDlet on its own event thread. */
	static void press(int key) {
		DisplayAccess display = display();
		// Press and release go out back to back, with no frame between them.
		display.keyPressed(key);
		display.keyReleased(key);
	}

	static void type(String keys) {
		for (char key : keys.toCharArray()) {
			press(key);
		}
	}

	/** Holds a key down until the check holds (or 20 s pass). */
	static void hold(int key, Check check) throws Exception {
		// The key stays down while polling, so the game sees it held across frames. It is released
		// even if the check never holds.
		display().keyPressed(key);
		until(check);
		display().keyReleased(key);
	}

	/**
	 * Record 1 of a record store, once the MIDlet has written it. The emulator hands every opener
	 * the same store, and the MIDlet's close closes it for all, so this reopens until it reads.
	 */
	static byte[] storedRecord(String name) throws Exception {
		byte[][] record = new byte[1][];
		until(() -> {
			try {
				// With false, a store not yet created throws, and the loop tries again. The store
				// is left open because closing it would close it for the MIDlet too.
				record[0] = RecordStore.openRecordStore(name, false).getRecord(1);
			} catch (RecordStoreException e) {
			}
			return record[0] != null;
		});
		return record[0];
	}

	static int[] screen() {
		int[] pixels = new int[W * H];
		MutableImage image = context.getDisplayComponent().getDisplayImage();
		// Until the first paint there is no image, and the screen reads as all 0.
		if (image != null) {
			image.getRGB(pixels, 0, W, 0, 0, W, H);
		}
		return pixels;
	}

	/** True once text, drawn in that font and colour, stands anywhere on the screen (within 20 s). */
	static boolean shows(String text, Font font, int colour) throws Exception {
		return until(() -> find(text, font, colour, 0) >= 0);
	}

	/** The colour of a placeholder image (each is one flat colour), as the screen shows it. */
	static int colourOf(String image) throws IOException {
		return colourOf(image, 0);
	}

	/** The colour at x in the top row of a placeholder image. */
	static int colourOf(String image, int x) throws IOException {
		int[] colour = new int[1];
		Image.createImage("/GalvaVik/gcol/" + image).getRGB(colour, 0, 1, x, 0, 1, 1);
		return colour[0];
	}

	static boolean onScreen(int colour) {
		for (int p : screen()) {
			if (p == colour) {
				return true;
			}
		}
		return false;
	}

	/** True once that placeholder image is on the screen. */
	static boolean showsImage(String image) throws Exception {
		int colour = colourOf(image);
		return until(() -> onScreen(colour));
	}

	/**
	 * Where text, drawn in that font and colour with each character step pixels after the last (0:
	 * as the font spaces them), stands on the screen now: y * W + x of its top left, or -1.
	 */
	static int find(String text, Font font, int colour, int step) {
		int[] glyphs = reference(text, font, colour, step);
		// The reference is one column wider than the text: a 30 px wide, 12 px high text gives 372
		// values, and 372 / 12 - 1 = 30.
		int w = glyphs.length / font.getHeight() - 1;
		int[] shown = screen();
		// The last row of a match must still fit: at + w + (h - 1) * W ≤ W * H.
		for (int at = 0; at + w + (font.getHeight() - 1) * W <= W * H; at++) {
			// This keeps a match from wrapping past the right edge onto the next row.
			if (at % W + w <= W && matches(shown, glyphs, at, w, font.getHeight())) {
				return at;
			}
		}
		return -1;
	}

	/** True when that text stands on the screen now with its top left at x, y. */
	static boolean at(String text, Font font, int colour, int step, int x, int y) {
		int[] glyphs = reference(text, font, colour, step);
		return matches(screen(), glyphs, x + y * W, glyphs.length / font.getHeight() - 1, font.getHeight());
	}

	/** The text drawn on black, one column wider than the text, whose last column holds the colour. */
	private static int[] reference(String text, Font font, int colour, int step) {
		// With a step, each character gets a fixed cell, so "0000" at step 8 is 32 px wide.
		int w = step > 0 ? step * text.length() : font.stringWidth(text), h = font.getHeight();
		Image reference = Image.createImage(w + 1, h);
		Graphics g = reference.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		g.setColor(colour);
		// The extra column holds the colour as the image stores it, so matches compares against
		// the same value the drawn glyphs got.
		g.fillRect(w, 0, 1, h);
		if (step == 0) {
			g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; step > 0 && i < text.length(); i++) {
			g.drawString(text.substring(i, i + 1), step * i, 0, Graphics.TOP | Graphics.LEFT);
		}
		int[] glyphs = new int[(w + 1) * h];
		reference.getRGB(glyphs, 0, w + 1, 0, 0, w + 1, h);
		return glyphs;
	}

	private static boolean matches(int[] shown, int[] glyphs, int at, int w, int h) {
		int lit = glyphs[w];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Only lit against unlit is compared. Other colours count as background, but any
				// stray pixel in the text colour breaks a match.
				if ((glyphs[i + j * (w + 1)] == lit) != (shown[at + i + j * W] == lit)) {
					return false;
				}
			}
		}
		return true;
	}

	static Object field(Object owner, String name) throws Exception {
		return declared(owner, name).get(owner);
	}

	static int number(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		declared(owner, name).set(owner, value);
	}

	private static Field declared(Object owner, String name) throws Exception {
		// Walks up the superclasses. A name no class declares ends in a NullPointerException once
		// the walk passes Object.
		for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
	}

	static Object call(Object owner, String name) throws Exception {
		// Only methods with no arguments, declared on the object's own class, are found.
		Method m = owner.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(owner);
	}
}
