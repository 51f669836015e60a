/*
 * A checked exception that holds only a message; PlayerManager.create throws it, for example for a
 * source name with no dot.
 */
package app.audio;

public class PlayerException extends Exception {

	public PlayerException(String message) {
		super(message);
	}

}
