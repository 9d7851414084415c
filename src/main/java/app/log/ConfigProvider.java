/*
 * Exposes a ConfigFactory alongside a string key that implementations supply.
 */
package app.log;

import app.logging.ConfigFactory;

public interface ConfigProvider {

    ConfigFactory getProvider();

    String getKey();
}
