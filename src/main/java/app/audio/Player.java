/*
 * Lifecycle contract for a sound player: named controls, repeat, play, stop, close and an integer
 * state.
 */
package app.audio;

public interface Player {

	long mapTime(long time);

	Control getControl(String type);

	void markPending();

	void setRepeat(int repeat);

	void reset();

	void play();

	void stop() throws PlayerException;

	void close();

	int getState();

}
