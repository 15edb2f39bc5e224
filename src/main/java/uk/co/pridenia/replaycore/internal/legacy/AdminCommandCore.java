package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

/**
 * Admin command semantics for {@code /replaycore status|version|reload|forcestop|forceresume}.
 *
 * <p>Every method here reads loader seams the CALLER provides; gathering data
 * and delivering replies to the sender are the caller's job. Admin replies go
 * to the issuer's sink only.
 */
public final class AdminCommandCore {

    /** Umbrella admin permission node. */
    public static final String ADMIN_PERMISSION = "replaycore.admin";

    /** Node for forcestop/forceresume. */
    public static final String FORCESTOP_PERMISSION = "replaycore.admin.forcestop";

    /** Reload backend seam. */
    public interface Reloader {
        /** @return the finished, user-facing reply line for the reload outcome */
        String reload();
    }

    /** Recording lifecycle seam. */
    public interface StopState {
        /** @return true when recording was stopped by this call, false when it was already stopped */
        boolean stop();

        /** @return true when recording resumed, false when it was not stopped */
        boolean resume();
    }

    /** Minimal reply channel; the caller fills in platform delivery. */
    public interface CommandSink {
        /** Normal informational line. */
        void send(String message);

        /** Error/usage line. */
        void sendError(String message);
    }

    private final Supplier<StatusReport> statusSupplier;
    private final Supplier<String> versionSupplier;
    private final Reloader reloader;
    private final StopState stopState;
    private final CommandMessages messages;

    public AdminCommandCore(final Supplier<StatusReport> statusSupplier,
                            final Supplier<String> versionSupplier,
                            final Reloader reloader,
                            final StopState stopState,
                            final CommandMessages messages) {
        // Only messages may be null; it falls back to the default messages.
        if (statusSupplier == null || versionSupplier == null
                || reloader == null || stopState == null) {
            throw new IllegalArgumentException("AdminCommandCore seams must not be null");
        }
        this.statusSupplier = statusSupplier;
        this.versionSupplier = versionSupplier;
        this.reloader = reloader;
        this.stopState = stopState;
        this.messages = messages == null ? CommandMessages.defaults() : messages;
    }

    /**
     * Executes the sub-command named by the first argument and always returns
     * {@code true}; permission denials and usage errors are printed to the sink.
     * forcestop and forceresume are refused HERE without
     * {@code hasForceStopPermission}, before any state is touched.
     */
    public boolean execute(final String[] args, final CommandSink sink,
                           final boolean hasForceStopPermission) {
        // Lower-casing with Locale.ROOT lets "STATUS" or "Reload" match.
        final String sub = args == null || args.length == 0
                ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                // A fresh report is fetched on every call, so the status is never cached here.
                for (final String line : this.statusSupplier.get().describe()) {
                    sink.send(line);
                }
                return true;

            case "version":
                sink.send(this.messages.line("messages.commands.admin.version",
                        singletonMap("version", this.versionSupplier.get())));
                return true;

            case "reload":
                sink.send(this.reloader.reload());
                return true;

            case "forcestop":
                // The permission check comes before reportStop, so stop() is never invoked without
                // the node.
                if (!hasForceStopPermission) {
                    sink.sendError(this.messages.line(
                            "messages.commands.admin.forcestop-no-permission",
                            singletonMap("node", FORCESTOP_PERMISSION)));
                    return true;
                }
                reportStop(sink);
                return true;

            // "forcestart" is an alias for forceresume. It uses the same node but its own
            // no-permission message key.
            case "forcestart":
            case "forceresume":
                if (!hasForceStopPermission) {
                    sink.sendError(this.messages.line(
                            "messages.commands.admin.forcestart-no-permission",
                            singletonMap("node", FORCESTOP_PERMISSION)));
                    return true;
                }
                reportResume(sink);
                return true;

            // An unknown or missing sub-command sends every usage line through sendError, yet
            // execute still returns true.
            default:
                for (final String line : usageLines()) {
                    sink.sendError(line);
                }
                return true;
        }
    }

    private void reportStop(final CommandSink sink) {
        // The stop() result picks only the first line(s). The scope and resume-hint lines are sent
        // in both cases.
        if (this.stopState.stop()) {
            sink.send(this.messages.line("messages.commands.admin.stopped"));
            sink.send(this.messages.line("messages.commands.admin.stopped-finalising"));
        } else {
            sink.send(this.messages.line("messages.commands.admin.already-stopped"));
        }
        sink.send(this.messages.line("messages.commands.admin.stop-scope"));
        sink.send(this.messages.line("messages.commands.admin.stop-resume-hint"));
    }

    private void reportResume(final CommandSink sink) {
        // The hint is sent only when resume() reports that recording was not stopped.
        if (this.stopState.resume()) {
            sink.send(this.messages.line("messages.commands.admin.resumed"));
        } else {
            sink.send(this.messages.line("messages.commands.admin.not-stopped"));
            sink.send(this.messages.line("messages.commands.admin.not-stopped-hint"));
        }
    }

    /** @return the admin usage lines. */
    public List<String> usageLines() {
        return this.messages.lines("messages.commands.admin.usage");
    }

    /** @return the usage lines shown to players. */
    public List<String> playerUsageLines() {
        return this.messages.lines("messages.commands.admin.player-usage");
    }

    /** Immutable one-entry map; a null value becomes an empty string. */
    private static Map<String, String> singletonMap(final String key, final String value) {
        final Map<String, String> map = new LinkedHashMap<>();
        // A null value becomes "", so the placeholder renders empty instead of failing.
        map.put(key, value == null ? "" : value);
        return Collections.unmodifiableMap(map);
    }
}
