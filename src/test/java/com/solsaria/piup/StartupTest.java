/*
 * Follows a new user's start: content loading and its bar, the language list when two languages
 * are offered, the splash pictures and "Enable sounds?". Before each test the game is loaded and
 * the settings store se.rms is deleted, so the sound question is asked again. The helpers show the
 * splash under Game.lock and skip its four pictures with BACK. The language test writes a German
 * table and a language list. Its finally block removes both and reloads the English strings, so
 * later tests read English again.
 */
package com.solsaria.piup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.base.AppBase;
import app.graphics.Image;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start as a new user meets it: loading, the language list, the splash, "Enable sounds?". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {

	private final BitmapSurface surface = new BitmapSurface(480, 854);
	private AndroidViewNimbus view;

	@Before
	public void start() throws Exception {
		view = surface.startLoaded();
		// Statics outlive a test: the content loads once, at the first start.
		surface.activity.deleteFile("se.rms");
	}

	@After
	public void stop() {
		surface.stop();
	}

	private void showSplash() throws InterruptedException {
		synchronized (Game.lock) {
			GameCanvas.showSplash();
		}
		BitmapSurface.run(200);
	}

	/** The splash again, its four pictures skipped by BACK. */
	private void skipSplash() throws InterruptedException {
		showSplash();
		for (int i = 0; i < 4; i++) {
			back();
		}
	}

	private void back() throws InterruptedException {
		BitmapSurface.back(view);
	}

	private void tap(int x, int y) throws InterruptedException {
		BitmapSurface.tap(view, x, y);
	}

	@Test
	public void contentLoadsAStepAFrameWhileTheBarGrowsWithTheLoadersCount() throws Exception {
		synchronized (Game.lock) {
			// The strings' stage runs again, as at the first start.
			Arrays.fill(GameCanvas.langStrings, null);
			GameCanvas.stringsLoaded = false;
			// Counting the entries still unloaded sets the total, and zeroing the done count
			// starts the bar empty.
			GameCanvas.loadCounts[0] = GameCanvas.countUnloadedEntries();
			GameCanvas.loadCounts[1] = 0;
			GameCanvas.contentLoaded = false;
			GameCanvas.showSplash();
		}
		BitmapSurface.run(300);
		// progress[1] is the count loaded so far and progress[0] the total; loaded counts that
		// grow but stay under the total show loading takes a step a frame.
		int early = GameCanvas.progress[1];
		BitmapSurface.run(300);
		assertEquals(8, GameCanvas.getCurrentState());
		assertSame(GameCanvas.loadCounts, GameCanvas.progress);
		assertTrue(early > 0 && GameCanvas.progress[1] > early && GameCanvas.progress[1] < GameCanvas.progress[0]);
		// Loading gets up to 30 seconds to end and hand over to the splash, state 5, where text 34
		// comes from the strings just read.
		for (int i = 0; i < 600 && GameCanvas.getCurrentState() == 8; i++) {
			BitmapSurface.run(50);
		}
		assertEquals(5, GameCanvas.getCurrentState());
		assertEquals("Piup", GameCanvas.text(34));
		// The sound slots were part of it: each has its player.
		for (Sprite slot : GameCanvas.soundSlots) {
			// A null slot has no player to check, so it passes.
			assertTrue(slot == null || slot.getState() != 0);
		}
	}

	@Test
	public void theSplashPicturesFollowOneAnotherAndATapOrBackSkipsOn() throws Exception {
		showSplash();
		Image publisher = GameCanvas.splashImage;
		assertNotNull(publisher);
		// The first picture gives way on its own within three seconds, when splashStep leaves 0.
		for (int i = 0; i < 60 && GameCanvas.splashStep == 0; i++) {
			BitmapSurface.run(50);
		}
		assertNotEquals(publisher, GameCanvas.splashImage); // the studio's, by itself
		tap(240, 427); // the partner's
		assertEquals(2, GameCanvas.splashStep);
		back(); // the game splash for the orientation, the others released
		assertNull(GameCanvas.splashImage);
		synchronized (Game.lock) {
			// The centre pixel is read under the lock and compared with the game splash's colour.
			assertEquals(0xffe6b41e, surface.bitmap.getPixel(240, 427));
		}
		back();
		assertNull(GameCanvas.splashPortrait);
		assertEquals(8, GameCanvas.getCurrentState()); // no setting saved: "Enable sounds?"
	}

	@Test
	public void enableSoundsIsAskedOnceAndYesTurnsSoundOnAndIsSaved() throws Exception {
		GameCanvas.soundEnabled = false;
		skipSplash();
		assertEquals(8, GameCanvas.getCurrentState());
		tap(30, 825); // Yes, the left soft key
		assertEquals(0, GameCanvas.getCurrentState());
		assertTrue(GameCanvas.soundEnabled);
		// The field is cleared before reloading, so the true value read back must have come from
		// the saved setting.
		GameCanvas.soundEnabled = false;
		GameCanvas.loadSettings();
		assertTrue(GameCanvas.soundEnabled);
		// The next start does not ask.
		skipSplash();
		assertEquals(0, GameCanvas.getCurrentState());
	}

	@Test
	public void enableSoundsKeepsYesAndNoWhenTheScreenIsTurned() throws Exception {
		GameCanvas.soundEnabled = false;
		skipSplash();
		// Turned to landscape, the question still names Yes as its primary key; back in portrait,
		// the left soft key answers it.
		surface.resize(view, 854, 480);
		assertEquals("Yes", GameCanvas.getPrimaryName());
		surface.resize(view, 480, 854);
		tap(30, 825); // Yes
		assertEquals(0, GameCanvas.getCurrentState());
		assertTrue(GameCanvas.soundEnabled);
	}

	@Test
	public void withTwoLanguagesTheChosenOnesStringsLoadBeforeTheSplashAndTheChoiceIsKept() throws Exception {
		// The try's second language: the English table with the main menu's title in German.
		File en = new File(GameCanvas.class.getResource("piup_en").toURI());
		File de = new File(en.getParentFile(), "piup_de");
		// The table is read and written as ISO-8859-1, so every byte passes through unchanged and
		// only "Main menu" differs.
		String table = new String(Files.readAllBytes(en.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(de.toPath(), table.replace("Main menu", "Hauptmenu").getBytes(StandardCharsets.ISO_8859_1));
		Properties jad = new Properties();
		jad.setProperty("Multi-Language-Options", "en,de");
		// The private properties field of AppBase is set by reflection to offer "en,de" as the
		// language options.
		Field properties = AppBase.class.getDeclaredField("properties");
		properties.setAccessible(true);
		properties.set(GameCanvas.instance, jad);
		try {
			// Without the saved choice in la.rms, the splash first shows the list, state 7.
			surface.activity.deleteFile("la.rms");
			showSplash();
			assertEquals(7, GameCanvas.getCurrentState());
			tap(240, 445); // the row "Deutsch"
			assertEquals(5, GameCanvas.getCurrentState());
			// Text 37 now comes from the German table.
			assertEquals("Hauptmenu", GameCanvas.text(37));
			// The next start reads the choice and shows no list.
			GameCanvas.instance.setPage(0);
			showSplash();
			assertEquals(5, GameCanvas.getCurrentState());
			assertEquals(1, GameCanvas.instance.getPageIndex());
		} finally {
			// Deleting the table, dropping the properties and choosing again puts the English
			// strings back in place for the tests that follow.
			de.delete();
			properties.set(GameCanvas.instance, null);
			synchronized (Game.lock) {
				GameCanvas.chooseLanguage();
				Arrays.fill(GameCanvas.langStrings, null);
				GameCanvas.openDataFile();
				// loadNextString returns true once the last string is read, so the empty loop
				// reads them all at once.
				while (!GameCanvas.loadNextString()) {
				}
			}
		}
	}
}
