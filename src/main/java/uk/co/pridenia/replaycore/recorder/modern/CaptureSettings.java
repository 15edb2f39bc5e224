/*
 * Holds five immutable flags that say whether chat, commands and system chat are captured and
 * whether chat text and command arguments are redacted. The flags are built from a Bukkit
 * configuration section, and each missing key, or a missing section, counts as true.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.configuration.ConfigurationSection;

final class CaptureSettings {

    private final boolean captureChat;
    private final boolean redactChat;
    private final boolean captureCommands;
    private final boolean redactCommandArgs;
    private final boolean captureSystemChat;

    /**
     * This four-flag form is for callers that don't choose system-chat capture, which it always
     * switches on.
     */
    CaptureSettings(boolean captureChat, boolean redactChat, boolean captureCommands, boolean redactCommandArgs) {
        this(captureChat, redactChat, captureCommands, redactCommandArgs, true);
    }

    CaptureSettings(
            boolean captureChat,
            boolean redactChat,
            boolean captureCommands,
            boolean redactCommandArgs,
            boolean captureSystemChat) {
        this.captureChat = captureChat;
        this.redactChat = redactChat;
        this.captureCommands = captureCommands;
        this.redactCommandArgs = redactCommandArgs;
        this.captureSystemChat = captureSystemChat;
    }

    static CaptureSettings defaults() {
        return new CaptureSettings(true, true, true, true, true);
    }

    /**
     * Reads capture-chat, redact-chat-content, capture-commands, redact-command-args and
     * capture-system-chat. A null section gives the same result as a section with every key
     * absent.
     */
    static CaptureSettings fromSection(ConfigurationSection section) {
        if (section == null) {
            return defaults();
        }
        return new CaptureSettings(
                section.getBoolean("capture-chat", true),
                section.getBoolean("redact-chat-content", true),
                section.getBoolean("capture-commands", true),
                section.getBoolean("redact-command-args", true),
                section.getBoolean("capture-system-chat", true));
    }

    boolean getCaptureChat() {
        return captureChat;
    }

    boolean getRedactChat() {
        return redactChat;
    }

    boolean getCaptureCommands() {
        return captureCommands;
    }

    boolean getRedactCommandArgs() {
        return redactCommandArgs;
    }

    boolean getCaptureSystemChat() {
        return captureSystemChat;
    }
}
