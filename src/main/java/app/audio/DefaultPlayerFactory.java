/*
 * Empty class that implements PlayerFactory and adds no members of its own.
 */
package app.audio;

class DefaultPlayerFactory implements PlayerFactory {

}
