// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.configuration;

/** Thrown when configuration text is not valid YAML or not a mapping at its top level. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(final String message) {
        super(message);
    }

    public InvalidConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
