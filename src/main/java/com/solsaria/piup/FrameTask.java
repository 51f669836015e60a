/*
 * Runs one game frame under GameCanvas.lock: it initializes the game if that is not yet done, then
 * advances the tick, updates the state and redraws, in that order.
 */
package com.solsaria.piup;

import java.util.TimerTask;

/**
 * One frame for the Timer that Game starts: the data is loaded on the first run, then the game
 * ticks and draws. The whole frame holds the lock, so keys and touches come between frames.
 */
final class FrameTask extends TimerTask {
    public void run() {
        synchronized (GameCanvas.lock) {
            // initialized is checked on every frame, so initGame runs again on the next frame
            // until initialized is set.
            if (!GameCanvas.initialized) {
                GameCanvas.instance.initGame();
            }
            GameScreen.advanceTick();
            GameScreen.updateStateTick();
            GameScreen.flushAndRedraw();
        }
    }
}
