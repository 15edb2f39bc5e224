package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.recorder.core.message.CommandMessages;

/**
 * Platform-neutral handler for the {@code /replaycore} command tree.
 *
 * <p>Each platform owns its own command wiring; this core owns the parsing and
 * the output, so the status report, version block and usage listing come from a
 * single place.</p>
 *
 * <p>Every reported value arrives through an injected seam: the core never
 * touches the recorder or the licence internals itself.</p>
 */
public final class AdminCommandCore {

    /** Permission node that gates every admin action. */
    public static final String ADMIN_NODE = "replaycore.admin";

    /** Permission node that gates recording stop / resume. */
    public static final String FORCESTOP_NODE = "replaycore.admin.forcestop";

    private final Supplier<StatusReport> statusSupplier;
    private final Supplier<String> versionSupplier;
    private final ConfigReloader reloader;
    private final RecordingControl stopState;
    private final CommandMessages messages;

    /**
     * Builds a core with the status and version suppliers plus the reload and
     * recording-control seams each platform wires in.
     *
     * @param statusSupplier read-only status of the running plugin
     * @param versionSupplier human-readable version
     * @param reloader the platform seam behind {@code reload}
     * @param stopState the platform seam behind {@code forcestop} / {@code forcestart}
     * @param messages config-backed command copy, or {@code null} for defaults
     */
    public AdminCommandCore(
            Supplier<StatusReport> statusSupplier,
            Supplier<String> versionSupplier,
            ConfigReloader reloader,
            RecordingControl stopState,
            CommandMessages messages) {
        if (statusSupplier == null
                || versionSupplier == null
                || reloader == null
                || stopState == null) {
            throw new IllegalArgumentException("AdminCommandCore seams must not be null");
        }
        this.statusSupplier = statusSupplier;
        this.versionSupplier = versionSupplier;
        this.reloader = reloader;
        this.stopState = stopState;
        this.messages = messages == null ? CommandMessages.defaults() : messages;
    }

    /**
     * Dispatches one command invocation. A missing or unknown sub-command shows
     * the usage. {@code forcestop} and {@code forcestart} are refused with a
     * no-permission line naming {@link #FORCESTOP_NODE} when {@code isPlayer}
     * is {@code false}.
     *
     * @param args after {@code /replaycore}
     * @param path the bus the reply travels on
     * @param isPlayer flag supplied by the platform adapter; {@code false} refuses stop / resume
     * @return {@code true} always
     */
    public boolean execute(String[] args, CommandOutput path, boolean isPlayer) {
        String sub = args == null || args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                for (String line : statusSupplier.get().describe()) {
                    path.send(line);
                }
                return true;
            case "version":
                path.send(messages.line("messages.commands.admin.version", placeholders("version", versionSupplier.get())));
                return true;
            case "reload":
                path.send(reloader.reload());
                return true;
            case "forcestop":
                if (!isPlayer) {
                    path.sendError(messages.line(
                            "messages.commands.admin.forcestop-no-permission",
                            placeholders("node", FORCESTOP_NODE)));
                    return true;
                }
                showStop(path);
                return true;
            case "forcestart":
            case "forceresume":
                if (!isPlayer) {
                    path.sendError(messages.line(
                            "messages.commands.admin.forcestart-no-permission",
                            placeholders("node", FORCESTOP_NODE)));
                    return true;
                }
                showResume(path);
                return true;
            default:
                for (String line : usageLines()) {
                    path.sendError(line);
                }
                return true;
        }
    }

    /**
     * Stops recording for this server and reports the outcome; reports a no-op
     * when already stopped.
     */
    private void showStop(CommandOutput path) {
        if (stopState.stop()) {
            path.send(messages.line("messages.commands.admin.stopped"));
            path.send(messages.line("messages.commands.admin.stopped-finalising"));
        } else {
            path.send(messages.line("messages.commands.admin.already-stopped"));
        }
        path.send(messages.line("messages.commands.admin.stop-scope"));
        path.send(messages.line("messages.commands.admin.stop-resume-hint"));
    }

    /**
     * Resumes recording after a {@code forcestop}; mirror of {@link #showStop}
     * with the matching "not-stopped" no-op.
     */
    private void showResume(CommandOutput path) {
        if (stopState.resume()) {
            path.send(messages.line("messages.commands.admin.resumed"));
        } else {
            path.send(messages.line("messages.commands.admin.not-stopped"));
            path.send(messages.line("messages.commands.admin.not-stopped-hint"));
        }
    }

    /** @return the operator usage listing */
    public List<String> usageLines() {
        return messages.lines("messages.commands.admin.usage");
    }

    /** @return the player usage listing */
    public List<String> playerUsageLines() {
        return messages.lines("messages.commands.admin.player-usage");
    }

    private static Map<String, String> placeholders(String key, String value) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(key, value == null ? "" : value);
        return Collections.unmodifiableMap(map);
    }

    /** Platform seam behind {@code reload}. */
    public interface ConfigReloader {
        /** @return the message relayed to the sender */
        String reload();
    }

    /** Platform seam behind {@code forcestop} / {@code forcestart}. */
    public interface RecordingControl {
        /**
         * Disables recording for this server.
         *
         * @return {@code true} if this call changed state; {@code false} if the
         *     server was already in the stopped state
         */
        boolean stop();

        /**
         * Re-enables recording.
         *
         * @return {@code true} if this call re-enabled recording; {@code false}
         *     if the server was not stopped
         */
        boolean resume();
    }

    /**
     * Minimal reply path for a command sender.
     */
    public interface CommandOutput {

        /**
         * Sends one success (or neutral notice) line.
         *
         * @param message the line to deliver
         */
        void send(String message);

        /**
         * Sends one failure line, for unknown sub-commands and missing permission.
         *
         * @param message the line to deliver
         */
        void sendError(String message);
    }
}
