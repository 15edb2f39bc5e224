// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event;

/** Something that happened on the server, passed to listeners' {@link EventHandler} methods. */
public abstract class Event {

    /** Whether a part of an event's default action happens. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
