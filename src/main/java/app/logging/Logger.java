/*
 * Declares no members, so it works only as a type to pass around.
 */
package app.logging;

public interface Logger {
}
