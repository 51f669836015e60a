/*
 * An empty package-private interface, visible only within app.audio.
 */
package app.audio;

interface PlayerFactory {

}
