package z.playw.DragonGuardian;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet suite's Mid in MicroEmulator's headless host, on the 240x320 device of
 * device/dragon, with a record store kept in files under user.home (target/test-home, set by the pom),
 * and presses the device's keys the way the emulator's own keyboard does.
 */
final class Emulator {
	/**
	 * Negative codes for the device's arrow, fire and soft keys; digit keys are pressed by their
	 * character code, as press('0').
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	/**
	 * Starts (or, after the MIDlet has ended, restarts) the emulator with Mid, after the given options (a descriptor's),
	 * and waits for its Engine.
	 */
	static void start(String... descriptor) {
		String[] args = {"-d", "dragon/device.xml", "--rms", "file", "--appclassloader", "system",
				"z.playw.DragonGuardian.Mid"};
		// The descriptor's options go first, so the MIDlet class name stays the last argument.
		String[] all = new String[args.length + descriptor.length];
		System.arraycopy(descriptor, 0, all, 0, descriptor.length);
		System.arraycopy(args, 0, all, descriptor.length, args.length);
		Headless.main(all);
		// Returns only once Mid has built its game and the Engine reports running, or fails after
		// 5 s.
		waitFor("the Engine", () -> Mid.game != null && Engine.isRunning, 5000);
	}

	/** Removes the saved progress of earlier runs. */
	static void clearRecords() {
		// listFiles gives null when the folder does not exist yet, as on a first run; the loop
		// then deletes nothing.
		File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// Each pause lets the game loop see the key down and then up; without them a press can
		// fall between two ticks.
		sleep(120);
		display.keyReleased(keyCode);
		sleep(120);
	}

	static void hold(int keyCode, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(ms);
		display.keyReleased(keyCode);
		sleep(120);
	}

	static void waitFor(String what, Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				// An AssertionError, so a timeout fails the test like any assert rather than
				// erroring it.
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** What the Engine paints now, as 240x320 RGB pixels. */
	static int[] screen() {
		// An off-screen image of the device's size: the pixels are those of one paint call, not
		// whatever the display last showed.
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		Mid.game.paint(g);
		int[] rgb = new int[240 * 320];
		// Scan length 240 means pixel (x, y) is at y * 240 + x, the indexing the tests use.
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers, including lambdas, need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
