package GalvaVik;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator set up with no window, as org.microemu.app.Headless does,
 * running GalvaVikMIDlet from target/classes in the test's own JVM. Keys go to the current screen,
 * and the screen is read from the image the emulator paints it into.
 */
final class Phone {
	static final int W = 176, H = 220;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static Common emulator;
	private static EmulatorContext context;

	/** Starts the MIDlet (startApp blocks until a language is picked) and waits for the language list. */
	static void start() throws Exception {
		if (emulator == null) {
			Headless headless = new Headless();
			emulator = (Common) field(headless, "emulator");
			context = (EmulatorContext) field(headless, "context");
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
					"GalvaVik.GalvaVikMIDlet", "--propertiesjad", "src/main/midlet/MANIFEST.MF")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		Thread starter = new Thread(() -> emulator.initMIDlet(true));
		starter.setDaemon(true);
		starter.start();
		waitFor("LanguageSelectCanvas");
	}

	/** Starts the MIDlet and picks a language (1 English ... 5 Spanish); returns at the main menu. */
	static void startIn(int language) throws Exception {
		start();
		press('0' + language);
		waitFor("MainMenu");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static String current() {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		Object shown = midlet == null ? null : midlet.getDisplayAccess().getCurrent();
		return shown == null ? "" : shown.getClass().getSimpleName();
	}

	static void waitFor(String screen) throws InterruptedException {
		for (int i = 0; i < 200 && !current().equals(screen); i++) {
			Thread.sleep(50);
		}
		if (!current().equals(screen)) {
			throw new AssertionError("expected " + screen + " but " + current() + " is showing");
		}
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
	}

	static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	static int[] screen() {
		MutableImage image = context.getDisplayComponent().getDisplayImage();
		int[] pixels = new int[W * H];
		image.getRGB(pixels, 0, W, 0, 0, W, H);
		return pixels;
	}

	/** True when text, drawn in that font and colour, stands anywhere on the screen within 2 s. */
	static boolean shows(String text, Font font, int colour) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			if (showsNow(text, font, colour)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static boolean showsNow(String text, Font font, int colour) {
		int w = font.stringWidth(text), h = font.getHeight();
		Image reference = Image.createImage(w, h);
		Graphics g = reference.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		g.setColor(colour);
		g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] glyphs = new int[w * h];
		reference.getRGB(glyphs, 0, w, 0, 0, w, h);
		int lit = glyphs[0];
		for (int p : glyphs) {
			if ((p & 0xFFFFFF) != 0) {
				lit = p;
			}
		}
		int[] shown = screen();
		for (int y = 0; y + h <= H; y++) {
			for (int x = 0; x + w <= W; x++) {
				if (matches(shown, glyphs, lit, x, y, w, h)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matches(int[] shown, int[] glyphs, int lit, int x, int y, int w, int h) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				if ((glyphs[i + j * w] == lit) != (shown[x + i + (y + j) * W] == lit)) {
					return false;
				}
			}
		}
		return true;
	}

	static Object field(Object owner, String name) throws Exception {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
