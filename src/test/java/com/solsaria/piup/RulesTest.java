/*
 * Checks game rules without touching the started game: placeholder filling in replaceArg, score
 * grades, eight-digit score addition with carry, and Clock's pause and start.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void aPlaceholderIsFilledEverywhereButNotInWhatFillsIt() throws Exception {
		StringBuffer b = new StringBuffer("{1}|{0}/{0}{}");
		// As the result shows, "{}" with no number is filled as argument 0 too, and the filler's
		// own "{0}" is not filled again; ends guards against a loop.
		assertTrue(ScreenFlowTest.ends(() -> GameCanvas.replaceArg(b, 0, "<{0}>")));
		assertEquals("{1}|<{0}>/<{0}><{0}>", b.toString());
		GameCanvas.replaceArg(b, 1, "A");
		assertEquals("A|<{0}>/<{0}><{0}>", b.toString());
	}

	@Test
	public void theGradeCountsTheLimitsReached() {
		// Grades step up at 50000, reach 4 at 200000 and stay at 4 beyond it.
		assertEquals(0, GameCanvas.gradeFor(49999));
		assertEquals(1, GameCanvas.gradeFor(50000));
		assertEquals(3, GameCanvas.gradeFor(199999));
		assertEquals(4, GameCanvas.gradeFor(200000));
		assertEquals(4, GameCanvas.gradeFor(Integer.MAX_VALUE));
	}

	@Test
	public void pointsAddToTheEightDigitsShownWithCarry() {
		GameCanvas.fillChars(GameCanvas.scoreChars, 8, '0');
		GameCanvas.addScore(250000);
		// 250000 + 750000 carries into the seventh digit: 01000000.
		GameCanvas.addScore(750000);
		assertEquals("01000000", new String(GameCanvas.scoreChars));
	}

	@Test
	public void aPausedClockHoldsItsCountAndRunsOnWithoutThePause() throws Exception {
		Clock clock = new Clock(Clock.now());
		Thread.sleep(30);
		clock.pause();
		int held = clock.elapsedTicks();
		Thread.sleep(100);
		clock.pause(); // a second pause keeps the first one's time
		Thread.sleep(100);
		assertEquals(held, clock.elapsedTicks());
		clock.start();
		// The held count covers at least the 30 ms slept. start drops the 200 ms spent held, so
		// the count moves on by well under 100 ms.
		assertTrue(held >= 30 && clock.elapsedTicks() - held < 100);
	}
}
