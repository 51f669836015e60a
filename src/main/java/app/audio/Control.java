/*
 * Declares no methods, so it only names a type for implementers to share.
 */
package app.audio;

public interface Control {

}
