/*
 * Measures elapsed milliseconds from a base time. While paused it holds the count by remembering
 * when it was held, and on start it shifts the base forward by the held span. It also wraps one
 * shared Random for random ints.
 */
package com.solsaria.piup;

import java.util.Random;

/**
 * A clock that counts milliseconds from its base while it runs. pause and stop hold the count,
 * start and resume let it run on from where it was held, and reset starts it again from 0.
 */
final class Clock {
    private static final Random random = new Random();
    private long base;
    // The time at which the count was held, or -1 while the clock runs.
    private long heldAt = -1L;

    Clock(long base) {
        this.base = base;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static int randomValue() {
        return random.nextInt();
    }

    void start() {
        if (heldAt != -1L) {
            // Example: base 200, held at 1000 (a count of 800), started at 1500. The base becomes
            // 700, so the count goes on from 800.
            base += now() - heldAt;
            heldAt = -1L;
        }
    }

    void resume() {
        start();
    }

    void pause() {
        if (heldAt == -1L) {
            heldAt = now();
        }
    }

    void stop() {
        pause();
    }

    void reset() {
        base = now();
        if (heldAt != -1L) {
            // While the clock is held, moving heldAt along with the base keeps the count at 0
            // until start.
            heldAt = base;
        }
    }

    int elapsedTicks() {
        return (int) ((heldAt != -1L ? heldAt : now()) - base);
    }
}
