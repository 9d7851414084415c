/*
 * Declares no members, so implementers need supply no behaviour.
 */
package app.logging;

public interface LoggerFactory {
}
