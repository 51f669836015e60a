/*
 * Creates players; each create call builds a new MidiPlayer from the given resource name.
 */
package app.audio;

public class PlayerManager {

	private static final PlayerFactory factory = new DefaultPlayerFactory();

	public static Player create(String source) throws PlayerException {
		return new MidiPlayer(source);
	}

}
