/*
 * Declares no members, so any class can implement it without adding code.
 */
package app.logging;

public interface ConfigFactory {
}
