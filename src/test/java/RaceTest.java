/*
 * Plays races through Phone and checks the race screen's fields. The tests cover the quick race
 * setup, three driven laps with their times, the pause menu and the paused clock, the lights, the
 * driving keys, braking into reverse, edge damage up to a wreck, and the bump off the rival.
 * toQuickRacePanel reaches the stage panel, and Phone.drive and Phone.steer do the driving one
 * painted frame at a time.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Jobs 5, 6 and 7: the quick race, a race and its rules, the pause menu. */
public class RaceTest {
	/** Main menu, quick race, the stage panel. */
	static MenuCanvas2 toQuickRacePanel() {
		Phone.toMainMenu();
		// Main menu entry 1 is the quick race.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		return (MenuCanvas2) Phone.screen();
	}

	@Test
	public void quickRaceRunsStageOneWithNoRival() {
		MenuCanvas2 panel = toQuickRacePanel();
		assertFalse(Formula.getInstance().championship);
		assertEquals("Solo race", panel.labels[11]);
		RaceCanvas race = Phone.toRace();
		// A quick race uses level 2 on track 1, with rivalBody left null.
		assertEquals(2, Formula.getInstance().level);
		assertEquals(1, race.trackNum);
		assertNull(race.rivalBody);
	}

	@Test
	public void aRaceIsDrivenThreeLapsToItsEndAndShowsThePlace() {
		toQuickRacePanel();
		RaceCanvas race = Phone.toRace();
		List<Integer> laps = new ArrayList<>();
		boolean left = false, right = false;
		// lastLapTime is recorded each time lap changes or the race ends, so three laps give three
		// entries. turnLeft and turnRight must each be seen at least once.
		for (int i = 0; i < 20000 && !race.raceEnded; i++) {
			int lap = race.lap;
			Phone.drive(race);
			if (race.lap != lap || race.raceEnded)
				laps.add(race.lastLapTime);
			left |= race.turnLeft;
			right |= race.turnRight;
		}
		assertTrue(left && right);
		// The race has already ended here, so finish skips its loop and only releases a held
		// steering key.
		Phone.finish(race);
		assertEquals(3, laps.size());
		assertEquals(3, race.lap);
		assertEquals((int) Collections.min(laps), race.bestLap);
		assertEquals(ChampionshipTest.FIRST, Phone.pixel(50, 55));
		// Up and Down flip resultPage between 1 and 0.
		Phone.press(Phone.UP);
		assertEquals(1, race.resultPage);
		Phone.press(Phone.DOWN);
		assertEquals(0, race.resultPage);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas);
	}

	@Test
	public void pauseContinuesWithoutCountingPausedTimeRestartsQuitsAndTogglesVibration() {
		toQuickRacePanel();
		RaceCanvas race = Phone.toRace();
		// The car is moving before the pause, so an unchanged carX proves that paused frames leave
		// it still.
		Phone.press(Phone.UP);
		Phone.frames(10);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(race.paused);
		assertEquals("Continue", race.texts[12]);
		long pausedAt = System.currentTimeMillis();
		Phone.paintUntil(() -> System.currentTimeMillis() - pausedAt >= 500);
		float x = race.carX;
		Phone.frames(5);
		assertEquals(x, race.carX, 0);
		Phone.press(Phone.SELECT);
		assertFalse(race.paused);
		Phone.frames(1);
		// pausedTime covers those 500 ms, and raceTime lags the wall time since startTime by at
		// least that much.
		assertTrue(race.pausedTime >= 500);
		assertTrue(race.raceTime <= System.currentTimeMillis() - race.startTime - 500);

		Phone.press(Phone.LEFT_SOFT);
		// Three Downs reach the vibration row, where Right and Left set vibrationIndex to 1 and
		// back to 0. Two Ups then reach row 1, whose Select restarts to the stage panel.
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Formula.getInstance().vibrationIndex);
		Phone.press(Phone.LEFT);
		assertEquals(0, Formula.getInstance().vibrationIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(1, race.menuItem);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas2);

		// Paused and resumed during the lights, then paused over the start: the clock starts at 0.
		Phone.press(Phone.SELECT);
		Phone.paintUntil(() -> Phone.screen() instanceof RaceCanvas);
		RaceCanvas lights = (RaceCanvas) Phone.screen();
		Phone.paintUntil(() -> lights.countdown > 40);
		Phone.press(Phone.LEFT_SOFT);
		Phone.frames(1);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(lights.raceRunning);
		// Paused again, the lights still count up to 100, but the race starts only when Select
		// resumes, so raceTime begins under a second.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.paintUntil(() -> lights.countdown == 100));
		assertFalse(lights.raceRunning);
		Phone.press(Phone.SELECT);
		Phone.frames(1);
		assertTrue(lights.raceRunning);
		assertTrue(lights.raceTime >= 0 && lights.raceTime < 1000);
		// Two Downs in the pause menu reach row 2, which quits to the main menu.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas);
	}

	@Test
	public void lightsHoldTheCarWhileUpRevsThenUpDrivesLeftRightSteerAndRightSoftKeyLooksFromTheCar() {
		toQuickRacePanel();
		Phone.press(Phone.SELECT);
		Phone.paintUntil(() -> Phone.screen() instanceof RaceCanvas);
		RaceCanvas race = (RaceCanvas) Phone.screen();
		assertFalse(race.raceRunning);
		// Holding Up during the lights raises startRevs while carSpeed stays 0.
		Phone.hold(Phone.UP);
		Phone.frames(5);
		assertTrue(race.startRevs > 0);
		assertEquals(0, race.carSpeed, 0);
		Phone.release(Phone.UP);
		assertTrue(Phone.paintUntil(() -> race.raceRunning));
		assertEquals(100, race.countdown);

		float x = race.carX, y = race.carY;
		Phone.press(Phone.UP);
		Phone.frames(20);
		assertTrue(race.carSpeed > 1);
		// The car's travel, projected on the direction of 200 degrees, must exceed 10 units.
		assertTrue((race.carX - x) * Math.cos(Math.toRadians(20 + 180)) + (race.carY - y) * Math.sin(Math.toRadians(20 + 180)) > 10);
		float heading = race.carA;
		// Holding Left raises carA and holding Right lowers it.
		Phone.hold(Phone.LEFT);
		Phone.frames(3);
		Phone.release(Phone.LEFT);
		assertTrue(race.carA > heading);
		heading = race.carA;
		Phone.hold(Phone.RIGHT);
		Phone.frames(6);
		Phone.release(Phone.RIGHT);
		assertTrue(race.carA < heading);

		// The right soft key toggles inCarView on and off.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(race.inCarView);
		Phone.frames(1);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(race.inCarView);
	}

	@Test
	public void downBrakesAndAtAStandstillReversesWhichShowsTheWrongWaySign() {
		toQuickRacePanel();
		RaceCanvas race = Phone.toRace();
		Phone.press(Phone.UP);
		Phone.frames(20);
		float speed = race.carSpeed;
		// Holding Down lowers the speed within three frames and then stops the car.
		Phone.hold(Phone.DOWN);
		Phone.frames(3);
		assertTrue(race.carSpeed < speed);
		assertTrue(Phone.paintUntil(() -> race.carSpeed == 0));
		Phone.release(Phone.DOWN);
		assertFalse(race.wrongWay);
		float heading = race.carA;
		// Down at a standstill sets carReverse and turns carA by exactly 180 degrees. wrongWay
		// appears after the next frame.
		Phone.press(Phone.DOWN);
		assertTrue(race.carReverse);
		assertEquals(heading + 180, race.carA, 0.01);
		Phone.frames(1);
		assertTrue(race.wrongWay);

		// The first Up brakes the reversing car to 0, and a second Up leaves reverse.
		Phone.press(Phone.UP);
		assertTrue(Phone.paintUntil(() -> race.carSpeed == 0));
		Phone.press(Phone.UP);
		assertFalse(race.carReverse);
		Phone.frames(1);
		assertFalse(race.wrongWay);
	}

	/**
	 * Sums column 0 over the five damage parts.
	 */
	static int damage(RaceCanvas race) {
		int sum = 0;
		for (int i = 0; i < 5; i++)
			sum += race.damageParts[i][0];
		return sum;
	}

	@Test
	public void edgeHitsSlowAndDamageTheCarUpToAWreck() {
		toQuickRacePanel();
		RaceCanvas race = Phone.toRace();
		// Damage comes at most once a second, counted from when the race screen was built.
		Phone.paintUntil(() -> (int) System.currentTimeMillis() - race.lastHitTime > 1000);
		Phone.press(Phone.UP);
		Phone.frames(25);
		float[] fastest = { 0 };
		// road is taken once, as the heading to the middle of the road one border ahead. Holding
		// 70 degrees off it drives the car into an edge.
		double road = Phone.toward(race, race.trkSegment + 1);
		assertTrue(Phone.paintUntil(() -> {
			Phone.steer(race, road - 70);
			fastest[0] = Math.max(fastest[0], race.carSpeed);
			return damage(race) > 0;
		}));
		// The first hit adds 1 to part 2 and cuts the speed below half the fastest seen.
		assertEquals(1, race.damageParts[2][0]);
		assertTrue(race.carSpeed < fastest[0] / 2);
		// Further hits on the same side bring part 4 to 2 and the sum to 6. Then road + 70 drives
		// into the other side until the sum reaches 10 and the car is wrecked.
		assertTrue(Phone.paintUntil(() -> {
			Phone.steer(race, road - 70);
			return race.damageParts[4][0] == 2;
		}));
		assertEquals(6, damage(race));
		assertTrue(Phone.paintUntil(() -> {
			Phone.steer(race, road + 70);
			return race.carWrecked;
		}));
		// Releases the key that steer left held.
		Phone.straight();
		assertEquals(10, damage(race));
		// A wreck pauses the race and shows texts[37], and Select then leaves for the main menu.
		assertTrue(race.paused);
		assertEquals("wrecked!", race.texts[37]);
		Phone.frames(1);
		Phone.press(Phone.SELECT);
		assertTrue(Phone.screen() instanceof MenuCanvas);
	}

	@Test
	public void touchingTheRivalFromBehindTurnsThePlayerAway() {
		// The championship panel is used because a quick race has no rival.
		ChampionshipTest.toPanel();
		RaceCanvas race = Phone.toRace();
		Phone.press(Phone.UP);
		assertTrue(Phone.paintUntil(() -> {
			// Each frame steers at the rival's position until contact sets bumpAngle, whose size
			// must be 20 degrees.
			Phone.steer(race, Math.toDegrees(Math.atan2(race.rivalPos[1] - race.carY, race.rivalPos[0] - race.carX)));
			return race.bumpAngle != 0;
		}));
		Phone.straight();
		assertEquals(20, Math.abs(race.bumpAngle), 0);
	}
}
