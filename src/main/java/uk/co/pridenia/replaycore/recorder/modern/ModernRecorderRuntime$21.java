package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import uk.co.pridenia.replaycore.internal.modern.OperatorTask;

/**
 * Relays operator-task output to a command sender, prefixing each message with a gray or yellow
 * colour code.
 */
class ModernRecorderRuntime$21 implements OperatorTask.CommandOutput {
    final CommandSender sender;
    final ModernRecorderRuntime runtime;

    ModernRecorderRuntime$21( ModernRecorderRuntime runtime, CommandSender sender) {
        this.runtime = runtime;
        this.sender = sender;
    }

    @Override
    public void grayMessage( final String message) {
        this.sender.sendMessage(ChatColor.GRAY + message);
    }

    @Override
    public void yellowMessage( final String message) {
        this.sender.sendMessage(ChatColor.YELLOW + message);
    }
}
