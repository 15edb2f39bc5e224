// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.plugin.configuration;

/** What a plug-in declares about itself (name, version) in its plugin.yml. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
