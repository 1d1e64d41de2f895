/*
 * Checks the start-up screens and the main menu through Phone: the splash timing, the language and
 * sound questions, menu wrap-around, help scrolling and exit. Each test starts a new phone with
 * empty record stores, which is why the language is asked again every time.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1, 2, 3, 9 and 10: the splash, the first screens, the main menu, help and exit. */
public class MenuTest {
	@Test
	public void splashShowsThePromoForFourSecondsThenSlidesTheLogoInAndOpensTheMenu() {
		// The time is taken before Phone.start, so the check only bounds the promo from below at
		// four seconds.
		long started = System.currentTimeMillis();
		Phone.start();
		SplashScreen splash = (SplashScreen) Phone.screen();
		assertTrue(splash.showPromo);
		Phone.paintUntil(() -> !splash.showPromo);
		assertTrue(System.currentTimeMillis() - started >= 4000);
		assertTrue(splash.showLogo);
		// The logo slides right, so x grows from one painted frame to the next.
		int x = splash.x;
		Phone.frames(1);
		assertTrue(splash.x > x);
		assertTrue(Phone.paintUntil(() -> Phone.screen() instanceof MenuCanvas));
	}

	@Test
	public void eachStartAsksTheLanguageAndWhetherToPlaySound() {
		Phone.start();
		Phone.paintUntil(() -> Phone.screen() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.screen();
		assertTrue(Formula.getInstance().ready);
		assertTrue(menu.languageMenuOpen);
		// Up from the first language wraps to index 6, and three Downs from there land on 2, since
		// 6, 0, 1, 2.
		Phone.press(Phone.UP);
		assertEquals(6, menu.languageIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(2, Formula.getInstance().languageIndex);
		assertEquals(2, GameSettings.getInstance().data[13]);
		// The Italian texts: the parser skips the file's first character, splits at '_' and drops
		// the last character.
		assertEquals("Campionato", menu.strings[0]);
		assertEquals("Sì", menu.strings[6]);
		assertEquals("", menu.strings[117]);
		assertFalse(menu.languageMenuOpen);

		// Select takes the sound question's first row, which starts the music Player and clears
		// ready.
		Phone.press(Phone.SELECT);
		assertEquals(Player.STARTED, Formula.getInstance().player.getState());
		assertFalse(Formula.getInstance().ready);
		assertTrue(menu.mainMenuOpen);
		Phone.frames(1);
	}

	@Test
	public void mainMenuHasFiveEntriesAndWrapsAround() {
		MenuCanvas menu = Phone.toMainMenu();
		assertEquals("Main menu", menu.strings[8]);
		assertEquals(0, menu.mainMenuIndex);
		// Up from entry 0 wraps to 4 and Down wraps back; four Downs reach 4, so there are five
		// entries.
		Phone.press(Phone.UP);
		assertEquals(4, menu.mainMenuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.mainMenuIndex);
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		assertEquals(4, menu.mainMenuIndex);
		Phone.frames(1);
	}

	@Test
	public void helpScrollsAndSelectOrBackReturnToTheMainMenu() {
		MenuCanvas menu = Phone.toMainMenu();
		// Help is entry 3.
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(menu.helpOpen);
		assertEquals("Up - accelerate", menu.strings[90]);
		// Forty Downs stop at 35, so the scroll is clamped there, and Up moves back one step.
		for (int i = 0; i < 40; i++)
			Phone.press(Phone.DOWN);
		assertEquals(35, menu.helpScroll);
		Phone.press(Phone.UP);
		assertEquals(34, menu.helpScroll);
		Phone.frames(1);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(menu.mainMenuOpen);
		assertFalse(menu.helpOpen);
		// Two Selects still end on the main menu with help closed.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		assertTrue(menu.mainMenuOpen);
		assertFalse(menu.helpOpen);
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone.toMainMenu();
		// Up from entry 0 wraps to entry 4. Selecting it ends the MIDlet, so Formula's instance
		// becomes null, and Phone.sync waits out its three-second limit on the stopped queue.
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		assertNull(Formula.getInstance());
		assertFalse(Phone.screen() instanceof MenuCanvas);
	}
}
