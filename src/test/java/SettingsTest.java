/*
 * Checks the settings rows and what the game keeps in the settings record store. stored reads a
 * byte of record 1 straight from the store, so a match there proves the value was saved, not only
 * set in GameSettings.data. The second test relies on Phone.restart, which rereads the store on
 * the same phone, to show that the language and the next level survive.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 8 and 11: the settings rows, and the settings kept in the record store. */
public class SettingsTest {
	/**
	 * This opens the store without creating it, so it throws if no store exists yet.
	 */
	static byte stored(int index) throws Exception {
		RecordStore store = RecordStore.openRecordStore("settings", false);
		byte value = store.getRecord(1)[index];
		store.closeRecordStore();
		return value;
	}

	@Test
	public void settingsRowsResetTheProgressToggleSoundAndTheOptionChangeTheLanguageAndShowCredits() throws Exception {
		Phone.toMainMenu();
		// A championship started: main menu entry 0 reads Continue.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT_SOFT);
		MenuCanvas menu = (MenuCanvas) Phone.screen();
		assertEquals(0, GameSettings.getInstance().data[10]);
		// Settings is main menu entry 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(menu.settingsOpen);
		Phone.frames(1);

		// Row 0 resets every byte from 2 on to its default. Byte 10 is 1 again in the store, and
		// level returns to 2.
		Phone.press(Phone.SELECT);
		assertTrue(menu.mainMenuOpen);
		for (int j = 2; j < 32; j++)
			assertEquals(GameSettings.getInstance().defaults[j], GameSettings.getInstance().data[j]);
		assertEquals(1, stored(10));
		assertEquals(2, Formula.getInstance().level);

		// Row 1 is sound: Right starts the music Player and Left stops it.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(Player.STARTED, Formula.getInstance().player.getState());
		Phone.press(Phone.LEFT);
		assertNotEquals(Player.STARTED, Formula.getInstance().player.getState());

		// Row 2 steps menuIndex.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Formula.getInstance().menuIndex);
		Phone.press(Phone.LEFT);
		assertEquals(0, Formula.getInstance().menuIndex);

		// On row 3, the language, each step is saved at once to byte 13 and reloads the strings.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Formula.getInstance().languageIndex);
		assertEquals(1, stored(13));
		assertEquals("Чемпионат", menu.strings[0]);
		assertEquals("", menu.strings[117]);
		Phone.press(Phone.LEFT);
		assertEquals(0, stored(13));
		assertEquals("Championship", menu.strings[0]);
		Phone.frames(1);

		// Row 4 opens the credits, where Down, Down, Up leaves creditsIndex at 1; Back returns to
		// settings.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(menu.creditsOpen);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertEquals(1, menu.creditsIndex);
		Phone.frames(1);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(menu.settingsOpen);
		assertFalse(menu.creditsOpen);
	}

	@Test
	public void languageAndChampionshipProgressSurviveARestart() {
		Phone.start();
		Phone.paintUntil(() -> Phone.screen() instanceof MenuCanvas);
		// Four Downs pick language 4, and Down then Select answers no sound. Three Selects reach
		// the stage panel, and the first stage is won.
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		RaceCanvas race = Phone.toRace();
		Phone.finish(race);
		assertTrue(race.playerFirst);

		// The restart rereads the store, giving language 4 and level 1, the stage after the one
		// won.
		Phone.restart();
		assertEquals(4, Formula.getInstance().languageIndex);
		assertEquals(1, Formula.getInstance().level);
		Phone.paintUntil(() -> Phone.screen() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.screen();
		assertEquals("Retour", menu.strings[22]);
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		// The language is asked again and answered the same way. Byte 10 read from the store stays
		// 0, as a championship was started.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameSettings.getInstance().data[10]);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		MenuCanvas2 panel = (MenuCanvas2) Phone.screen();
		assertEquals("Étape", panel.labels[16]);
		// Level 1 is raced on track 0.
		assertEquals(0, Phone.toRace().trackNum);
	}
}
