/*
 * The concrete game screen. onStart creates a Timer that fires FrameTask every FRAME_MS
 * milliseconds, and onStop cancels it. onInit sets up the strings, the ticker pager, the language,
 * the audio and the first content-set pass. paint records the surface size and then draws. timer
 * and frameTask are not declared here; onStart and onStop share them.
 */
package com.solsaria.piup;

import app.graphics.Graphics;
import java.util.Timer;

/**
 * The running game, created by AndroidActivityNimbus. start() (GameCanvas) calls onStart, which
 * starts the frame Timer; stop() calls onStop, which cancels it.
 */
public class Game extends GameScreen {
    /** Milliseconds between frames. */
    static final int FRAME_MS = 50;

    Game() {
        initialize(this);
    }

    /**
     * The engine is kept across a configuration change and started again, so the Timer starts
     * only when none runs.
     */
    protected void onStart() {
        if (timer == null) {
            timer = new Timer();
            frameTask = new FrameTask();
            // With a delay of 0 the first frame, and so initGame, runs at once.
            timer.schedule(frameTask, 0, FRAME_MS);
        }
    }

    /**
     * Runs once fonts, settings and storage are in: sets the built-in labels, picks the language,
     * and readies the loading of content set 1 (every string, image and sound), which the loading
     * screen runs a step a frame (tickStart).
     */
    protected void onInit() {
        initStrings();
        // The ticker, entry 2, is the pager the menus write their labels to.
        setupPager(new TextPager(0), 2, ScreenLayout.layout110, 0, 1, 3);
        // It is the active pager from the start, so a resize lays it out anew.
        showTicker("");
        setCurrentScreen(getPager(2));
        chooseLanguage();
        // The sound slots are read first, so that their players count among what loads.
        loadAudio();
        // The first call only primes the loader; the second counts what the content set needs.
        stepContentLoad(1, null, false, false);
        stepContentLoad(1, null, false, false);
    }

    protected void onStop() {
        // A cancelled Timer cannot be scheduled again, so it is dropped and onStart builds a new
        // one.
        timer.cancel();
        timer = null;
    }

    /** Draws the current screen on g, which covers w by h pixels; GameRenderer calls it. */
    static void paint(Graphics g, int w, int h) {
        // The size is stored before painting, so paintScreen lays out for this surface.
        screenWidth = w;
        screenHeight = h;
        paintScreen(g);
        instance.finishPaint();
    }
}
