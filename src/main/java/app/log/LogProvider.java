/*
 * Exposes a LoggerFactory alongside a string tag that implementations supply.
 */
package app.log;

public interface LogProvider {

    app.logging.LoggerFactory getWriter();

    String getTag();
}
