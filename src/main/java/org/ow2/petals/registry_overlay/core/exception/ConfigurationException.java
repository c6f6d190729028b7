package org.ow2.petals.registry_overlay.core.exception;

/**
 * Thrown when the configuration of a registry overlay node is wrong, for example when its local member is
 * missing from it.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what is wrong in the configuration
     */
    public ConfigurationException(final String message) {
        super(message);
    }
}
