/*
 * A Control whose one method sets a playback volume level and returns an int.
 */
package app.audio.control;

import app.audio.Control;

public interface VolumeControl extends Control {

	int setVolume(int level);

}
