/*
 * One job with no arguments and no result, run by a worker thread.
 */
package com.solsaria.piup;

/**
 * The job of a worker slot: GameCanvas.run, the body of each worker thread, runs the job of the
 * slot its thread holds.
 */
interface WorkItem {
    void run();
}
