// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.settings;

/** Start-up switches; each setter returns this settings object for chaining. */
public final class PacketEventsSettings {

    private volatile boolean checkForUpdates = true;
    private volatile boolean bStats = true;

    public PacketEventsSettings checkForUpdates(final boolean enabled) {
        checkForUpdates = enabled;
        return this;
    }

    public PacketEventsSettings bStats(final boolean enabled) {
        bStats = enabled;
        return this;
    }
}
