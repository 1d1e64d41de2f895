import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone the tests play on: MicroEmulator without a window, its record stores in memory, the
 * game's classes on the system class loader so that the tests can read the screens' state. Keys
 * go through MicroEmulator's event queue, and each frame is one repaint of the current screen.
 */
final class Phone {
	/**
	 * The key codes of MicroEmulator's default device, as keyPressed receives them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Common emulator;
	static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
	static final EmulatorContext context = new EmulatorContext() {
		final InputMethod inputMethod = new J2SEInputMethod();
		final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	/** A new phone with empty record stores, and the game started on it, showing the splash. */
	static void start() {
		emulator = new Common(context);
		// With --rms memory, each start begins with no record store. With --appclassloader system,
		// the tests see the same classes as the game.
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Formula")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		restart();
	}

	/**
	 * Starts the game again on the same phone, after stopping the repaint timer the last game left
	 * running. The settings are read from the record store, as Formula's class initialiser does
	 * when a phone loads the MIDlet.
	 */
	static void restart() {
		Formula.timer.cancel();
		// This must come before initMIDlet, since the game reads GameSettings.getInstance.
		new GameSettings();
		emulator.initMIDlet(true);
	}

	/** The colour (RGB) of a pixel of the last painted frame. */
	static int pixel(int x, int y) {
		// Masking drops the alpha byte, so colours compare as plain RGB.
		return ((BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable screen() {
		return display().getCurrent();
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		sync();
	}

	static void hold(int key) {
		display().keyPressed(key);
		sync();
	}

	static void release(int key) {
		display().keyReleased(key);
		sync();
	}

	/**
	 * Waits until the event queue has handled what is in it, and then what that posted (a new
	 * current screen); at most a few seconds, as the queue of an ended MIDlet stops.
	 */
	static void sync() {
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display().getDisplay().callSerially(done::countDown);
			try {
				// The result of await is ignored: after three seconds the test goes on, so a
				// stopped queue costs at most six seconds.
				done.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Paints n frames of whatever screen is current; each waits for its paint to end. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Canvas canvas = (Canvas) screen();
			canvas.repaint();
			// This returns only after the paint has run.
			canvas.serviceRepaints();
			sync();
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Paints frames until the condition holds; false if it still fails after a minute. */
	static boolean paintUntil(Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			frames(1);
		}
		return true;
	}

	/** Starts the game and answers its first screens: English, and no sound. */
	static MenuCanvas toMainMenu() {
		start();
		paintUntil(() -> screen() instanceof MenuCanvas);
		// Select picks the highlighted English, then Down and Select answer no to sound.
		press(SELECT);
		press(DOWN);
		press(SELECT);
		return (MenuCanvas) screen();
	}

	/** From the pre-race panel: OK, then the race screen once its countdown is over. */
	static RaceCanvas toRace() {
		press(SELECT);
		paintUntil(() -> screen() instanceof RaceCanvas);
		RaceCanvas race = (RaceCanvas) screen();
		paintUntil(() -> race.raceRunning);
		return race;
	}

	static int steering;

	/** Holds Left or Right to turn the car toward the heading (degrees), or neither when near it. */
	static void steer(RaceCanvas race, double heading) {
		double error = error(race, heading);
		// A dead band of 4 degrees each side keeps Left and Right from flickering. A positive
		// error means the heading lies to the left.
		int key = error > 4 ? LEFT : error < -4 ? RIGHT : 0;
		// Keys change only when the wanted key changes, since a held key stays down between
		// frames.
		if (key != steering) {
			if (steering != 0)
				release(steering);
			if (key != 0)
				hold(key);
			steering = key;
		}
	}

	/** How far the heading lies left of the car's, in degrees from -180 to 180. */
	static double error(RaceCanvas race, double heading) {
		// Java's % keeps the dividend's sign, hence the +540. For heading 10 and carA 350: (-340 +
		// 540) % 360 - 180 = 20, that is 20 degrees left.
		return ((heading - race.carA) % 360 + 540) % 360 - 180;
	}

	/** The heading from the car to the middle of the road at border k. */
	static double toward(RaceCanvas race, int k) {
		int t = race.trackNum;
		k %= race.trackX[t].length;
		// The middle of the road is the midpoint of the two border points.
		float x = (race.trackX[t][k] + race.trackX2[t][k]) / 2f, y = (race.trackY[t][k] + race.trackY2[t][k]) / 2f;
		return Math.toDegrees(Math.atan2(y - race.carY, x - race.carX));
	}

	/**
	 * One frame of a simple driver: full throttle, steer toward the middle of the road two borders
	 * ahead, brake when the heading is far off.
	 */
	static void drive(RaceCanvas race) {
		double heading = toward(race, race.trkSegment + 2);
		steer(race, heading);
		// One press of Up keeps the car accelerating, so Up is pressed, not held.
		if (!race.accelerating && !race.braking)
			press(UP);
		// Brakes only above speed 3 when the car is more than 25 degrees off the heading.
		if (Math.abs(error(race, heading)) > 25 && race.carSpeed > 3)
			hold(DOWN);
		else if (race.braking)
			release(DOWN);
		frames(1);
	}

	/** Drives until the race has ended, or for 20000 frames. */
	static void finish(RaceCanvas race) {
		for (int i = 0; i < 20000 && !race.raceEnded; i++)
			drive(race);
		// Releases steering, so the next screen or race begins with no key held.
		straight();
	}

	static void straight() {
		if (steering != 0)
			release(steering);
		steering = 0;
	}
}
