// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.block.sign.Side;

/** A player wrote a sign. */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player thePlayer;
    private final String[] lines;
    private boolean cancelled;

    public SignChangeEvent(final Block theBlock, final Player thePlayer, final String[] lines) {
        super(theBlock);
        this.thePlayer = thePlayer;
        this.lines = lines;
    }

    public Player getPlayer() {
        return thePlayer;
    }

    /** The four lines written. */
    public String[] getLines() {
        return lines;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    private Side side = Side.FRONT;

    public SignChangeEvent(final Block theBlock, final Player thePlayer, final String[] lines, final Side side) {
        this(theBlock, thePlayer, lines);
        this.side = side;
    }

    /** The side of the sign edited. */
    public Side getSide() {
        return side;
    }
}
