import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The screens are held in static fields, and one shared Timer drives their
 * repaint loops at a fixed period.
 */
public class Formula extends MIDlet {
	static Formula instance;
	static SplashScreen splashScreen;
	static RaceCanvas raceScreen;
	static MenuCanvas menuScreen;
	static MenuCanvas2 panelScreen;
	static CarSelectScreen carScreen;
	public VolumeControl volumeControl;
	public Player player;
	boolean raceLoaded;
	static Timer timer;
	static {
		new GameSettings();
		timer = new Timer();
	}
	int vibrationIndex;
	public boolean soundEnabled = true;
	String[] cars = { "renualt", "ferrari" };
	String[] languageCodes = { "eng", "rus", "it", "grm", "fr", "cz", "esp" };

	boolean ready;
	boolean gameStarted = false;

	int languageIndex = 1;
	int currentcar = 0;
	String[] carTextures = { "Renault-sm", "Bimm", "Ferr" };
	int level = 3;
	int volume = 60;
	int numCarsselScr = 0;

	boolean resumefromback;
	boolean paused;
	boolean showIntro;
	boolean musicLoaded;
	boolean soundLoaded;

	boolean exitfromMusic;
	boolean exitmusic;

	public Formula() {
		// Screens reach this MIDlet through getInstance(), so the field must be set before any
		// screen is created.
		instance = this;
		ready = true;

		// This value indexes languageCodes, so it must fall in 0 to 6, or the text file name in
		// CarSelectScreen goes out of range.
		languageIndex = GameSettings.getInstance().data[13];
		level = GameSettings.getInstance().data[8];
	}

	public static Formula getInstance() {
		return instance;
	}

	/**
	 * Each show method cancels the timer that repaints the earlier screen, so no task is left to
	 * repaint a screen field it nulls, and schedules a new 40 ms repaint task on a fresh timer.
	 */
	public void showCarSelect() {
		timer.cancel();
		timer = new Timer();
		raceScreen = null;
		menuScreen = null;
		carScreen = new CarSelectScreen();
		Display.getDisplay(this).setCurrent(carScreen);
		timer.schedule(new TimerTask() {

			public void run() {

				carScreen.repaint();
			}
		}, 0, 40);

	}

	public void showMenu() {
		timer.cancel();
		timer = new Timer();
		raceScreen = null;
		carScreen = null;
		menuScreen = new MenuCanvas();
		Display.getDisplay(this).setCurrent(menuScreen);
		timer.schedule(new TimerTask() {

			public void run() {

				menuScreen.repaint();
			}
		}, 0, 40);
		vibrationIndex = 0;
	}

	public void showPanel() {

		// A fresh Timer is created here, and the old one with the earlier screen's task is
		// cancelled.
		timer.cancel();
		carScreen = null;
		menuScreen = null;
		panelScreen = new MenuCanvas2();
		Display.getDisplay(this).setCurrent(panelScreen);
		timer = new Timer();
		
		timer.schedule(new TimerTask() {

			public void run() {

				panelScreen.repaint();
			}
		}, 0, 40);
	}

	public void loadRace() {
		menuScreen = null;
		carScreen = null;
		raceScreen = null;

		// No Display.setCurrent call is made here. The canvas is only shown later by showRace.
		raceScreen = new RaceCanvas();
		raceLoaded = true;
	}

	/**
	 * This assumes player was created by loadMenuMusic. If it is null, the exception is caught and
	 * only printed.
	 */
	public void stopMusic() {
		try {

			player.stop();
			player.deallocate();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public void playMusic() {

		try {

			player.realize();
			player.prefetch();

			volumeControl = (VolumeControl) player
					.getControl("VolumeControl");

			volumeControl.setLevel(volume);
			// A loop count of -1 makes the player repeat without end until stopMusic is called.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void pauseApp() {

	}

	public void startApp() {
		// The splash screen comes first so something is visible while the MIDI players are
		// created.
		showSplash();
		loadMenuMusic();
		loadIngameMusic();
	}

	public void destroyApp(boolean unconditional) {

	}

	public static void exitApp() {
		raceScreen = null;
		System.gc();
		// instance is cleared only after notifyDestroyed, because it is still needed to reach this
		// MIDlet in that call.
		Formula.getInstance().notifyDestroyed();
		instance = null;
	}

	/**
	 * If the resource is missing or unsupported, the exception is swallowed and player stays as it
	 * was. playMusic then fails inside its own catch.
	 */
	final void loadMenuMusic() {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/res/menu.mid"), "audio/midi");
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	final void loadIngameMusic() {
		try {
			// The returned Player is not stored, so it cannot be used later.
			Manager.createPlayer(
					getClass().getResourceAsStream("/res/ingame.mid"),
					"audio/midi");
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	public void showSplash() {
		splashScreen = new SplashScreen();
		Display.getDisplay(this).setCurrent(splashScreen);
		// This cancels and replaces the Timer built in the static block.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				splashScreen.repaint();
			}
		}, 0, 40);
	}

	public void showRace() {
		raceLoaded = false;
		timer.cancel();
		timer = new Timer();
		panelScreen = null;
		Display.getDisplay(this).setCurrent(raceScreen);
		// This screen repaints every 10 ms, faster than the 40 ms used by the other screens.
		timer.schedule(new TimerTask() {
			public void run() {
				raceScreen.repaint();
			}
		}, 0, 10);

		vibrationIndex = 0;
		if (musicOn) {
			Formula.getInstance().stopMusic();
		}
	}

	boolean musicOn;
	boolean championship;
	boolean retryEnabled;
	boolean debugMode;
	int loadProgress;
	int menuIndex;
	boolean unlockedAll;
}
