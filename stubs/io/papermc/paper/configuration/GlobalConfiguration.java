// Stand-in of the Paper API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.configuration;

/**
 * A Paper-only class: its presence marks this server as Paper rather than Spigot. A test that
 * hides it from the plug-in's class loader runs the plug-in as on Spigot.
 */
public final class GlobalConfiguration {

    private GlobalConfiguration() {
    }
}
