/*
 * Declares an empty final class with no members.
 */
package app.game.engine.screens;

public final class Marker {
}
