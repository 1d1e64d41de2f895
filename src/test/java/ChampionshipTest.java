/*
 * Plays the championship on the emulated phone and checks the screens' fields, the GameSettings
 * bytes and the painted pixels. Each test starts a fresh phone through Phone, so the record store
 * begins at its defaults. toPanel is the shared route to the stage panel. Phone.toRace and
 * Phone.finish take a race from its lights to its end. The bytes checked are 8, the level to race
 * next, and 10, which drops to 0 once car select is reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4, the championship: car select, the stage panel, races against the rival, progress. */
public class ChampionshipTest {
	/**
	 * These are pixel colours at (50, 55) on the result screen, as Phone.pixel returns them with
	 * alpha masked off. FIRST shows after a win, SECOND when the rival finished first, and WINNER
	 * after the last stage is won.
	 */
	static final int FIRST = 0xD0B000, SECOND = 0xB0B0B0, WINNER = 0xF0D000;

	/** Waits, without painting, until the game's own repaint timer has finished the car's slide. */
	static void slide(CarSelectScreen cars) throws InterruptedException {
		// This fails at once if no slide began, so the key that starts one must be pressed just
		// before the call.
		assertTrue(cars.animating);
		// It polls for at most 500 × 20 ms, about ten seconds, while the game's own timer moves
		// the car.
		for (int i = 0; i < 500 && cars.animating; i++)
			Thread.sleep(20);
		assertFalse(cars.animating);
	}

	/** Main menu, the championship screen, car select with car 0, the stage panel. */
	static MenuCanvas2 toPanel() {
		// Answers English and no sound, leaving main menu entry 0 highlighted.
		Phone.toMainMenu();
		// The first Select opens the championship screen, the second opens car select, and the
		// third takes car 0 to the stage panel.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		return (MenuCanvas2) Phone.screen();
	}

	@Test
	public void carSelectLeadsToTheStagePanelAndARaceWithARival() throws InterruptedException {
		MenuCanvas menu = Phone.toMainMenu();
		// A fresh store holds byte 10 at its default of 1.
		assertEquals(1, GameSettings.getInstance().data[10]);
		Phone.press(Phone.SELECT);
		assertTrue(menu.optionsOpen);
		assertEquals("Championship", menu.strings[0]);
		Phone.frames(1);
		Phone.press(Phone.SELECT);
		CarSelectScreen cars = (CarSelectScreen) Phone.screen();
		// Reaching car select clears byte 10.
		assertEquals(0, GameSettings.getInstance().data[10]);
		// Each of car 0's four detail meshes must carry its own Appearance object rather than a
		// shared one.
		for (int i = 1; i < 4; i++)
			assertNotSame(cars.detailMeshes[0][0].getAppearance(0), cars.detailMeshes[0][i].getAppearance(0));
		assertEquals("Back", cars.strings[22]);

		// Back opens the main menu, which the game's own timer repaints: Down moves the highlight
		// to row 1 with no frame painted here. Then car select again.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 500 && Phone.pixel(120, 70) != 0x828282; i++)
			Thread.sleep(20);
		assertEquals(0x828282, Phone.pixel(120, 70));
		// Up returns the highlight to entry 0 before the two Selects reopen car select.
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		cars = (CarSelectScreen) Phone.screen();

		// currentcar changes as soon as Right is pressed, before the slide has ended.
		Phone.press(Phone.RIGHT);
		assertEquals(1, Formula.getInstance().currentcar);
		slide(cars);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Formula.getInstance().currentcar);
		slide(cars);
		// With the defaults, bytes 2 and 3 are 1 and byte 4 is 0. Select on car 2 leaves car
		// select showing, so Left goes back to car 1 and selects it.
		Phone.press(Phone.SELECT);
		assertSame(cars, Phone.screen());
		Phone.press(Phone.LEFT);
		slide(cars);
		Phone.press(Phone.SELECT);

		MenuCanvas2 panel = (MenuCanvas2) Phone.screen();
		// Level 2 comes from byte 8's default and is raced on track 1.
		assertEquals(2, Formula.getInstance().level);
		assertEquals("Stage", panel.labels[16]);
		assertEquals("Harbour", panel.labels[17]);
		RaceCanvas race = Phone.toRace();
		assertEquals(1, race.trackNum);
		assertNotNull(race.rivalBody);
		// The rival's group moves along x within one painted frame.
		float[] before = new float[3], after = new float[3];
		race.rivalGroup.getTranslation(before);
		Phone.frames(1);
		race.rivalGroup.getTranslation(after);
		assertNotEquals(before[0], after[0], 0.01f);
	}

	@Test
	public void winningEachStageSavesTheNextInTheOrder213AndTheLastShowsTheWinner() {
		// Stages run in the order level 2, 1, 3 on tracks 1, 0, 2, and each win stores the next
		// level in byte 8.
		toPanel();
		RaceCanvas race = Phone.toRace();
		Phone.finish(race);
		assertTrue(race.playerFirst);
		assertEquals(FIRST, Phone.pixel(50, 55));
		assertEquals(1, GameSettings.getInstance().data[8]);
		Phone.press(Phone.SELECT);
		assertEquals(1, Formula.getInstance().level);

		race = Phone.toRace();
		assertEquals(0, race.trackNum);
		Phone.finish(race);
		assertEquals(3, GameSettings.getInstance().data[8]);
		assertEquals(1, GameSettings.getInstance().data[5]);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas2);

		race = Phone.toRace();
		assertEquals(2, race.trackNum);
		Phone.finish(race);
		assertTrue(race.playerFirst);
		assertEquals(WINNER, Phone.pixel(50, 55));
		// After the last stage, Select leads to the main menu instead of the stage panel.
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas);
	}

	@Test
	public void theRivalFinishingFirstLeavesThePlayerSecondOnTheSameStage() {
		toPanel();
		RaceCanvas race = Phone.toRace();
		// No key is pressed while these frames paint, so the rival completes its three laps first.
		assertTrue(Phone.paintUntil(() -> race.rivalFinished));
		assertEquals(3, race.rivalLap);
		assertFalse(race.playerFirst);
		Phone.finish(race);
		assertEquals(SECOND, Phone.pixel(50, 55));
		// A loss leaves byte 8 at 2, so the same stage comes next.
		assertEquals(2, GameSettings.getInstance().data[8]);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas);
	}
}
