/*
 * Each recognised packet becomes one or more calls to the capture's seven-argument enqueue: an op
 * code, the recipient UUID, an objective or team name, an entry name, two optional strings and an
 * int whose meaning depends on the op. onPacketSend picks a handler by packet type, and each
 * handler reads the wrapper and decides which ops to emit. Components are turned into strings by
 * the same serializer the title and action-bar capture uses. No state is kept between packets
 * beyond the capture reference and the constant colour table, so the order of ops follows the
 * order in which packets are sent.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.BlankScoreFormat;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.FixedScoreFormat;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.ScoreFormat;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.StyledScoreFormat;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerDisplayScoreboard;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerResetScore;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerScoreboardObjective;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerTeams;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerUpdateScore;

/**
 * Forwards each scoreboard packet the server sends (objectives, display slots, scores, teams) to
 * {@link ScoreboardPacketCapture} as ops for the receiving player, at MONITOR priority. Texts are
 * passed in legacy section-sign form, the same form the capture's Bukkit snapshot uses.
 */
final class ScoreboardPacketListener extends PacketListenerAbstract {

    /** Team colours in colour-code order, so a colour's index picks its sidebar slot 3 + index. */
    private static final NamedTextColor[] TEAM_COLOURS = {
            NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN,
            NamedTextColor.DARK_AQUA, NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE,
            NamedTextColor.GOLD, NamedTextColor.GRAY, NamedTextColor.DARK_GRAY, NamedTextColor.BLUE,
            NamedTextColor.GREEN, NamedTextColor.AQUA, NamedTextColor.RED,
            NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE};

    /**
     * The only sink for everything this listener reads; it is never replaced after construction.
     */
    private final ScoreboardPacketCapture capture;

    ScoreboardPacketListener(final ScoreboardPacketCapture capture) {
        // The listener only reads packets and never cancels or changes them, so it registers at
        // the observing priority.
        super(PacketListenerPriority.MONITOR);
        // Failing here keeps a missing capture from turning every later packet into a logged
        // NullPointerException inside onPacketSend.
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(final PacketSendEvent event) {
        // Failures are logged and swallowed so the packet is still sent.
        try {
            // Packet types not matched below pass through without any op being enqueued.
            final PacketTypeCommon type = event.getPacketType();
            if (type == PacketType.Play.Server.SCOREBOARD_OBJECTIVE) {
                objective(recipientOf(event), new WrapperPlayServerScoreboardObjective(event));
            } else if (type == PacketType.Play.Server.DISPLAY_SCOREBOARD) {
                display(recipientOf(event), new WrapperPlayServerDisplayScoreboard(event));
            } else if (type == PacketType.Play.Server.UPDATE_SCORE) {
                score(recipientOf(event), new WrapperPlayServerUpdateScore(event));
            } else if (type == PacketType.Play.Server.RESET_SCORE) {
                final WrapperPlayServerResetScore packet = new WrapperPlayServerResetScore(event);
                // A null objective removes the entry from every objective.
                capture.enqueue(ScoreboardPacketCapture.OP_SCORE_REMOVE, recipientOf(event),
                        packet.getObjective(), packet.getTargetName(), null, null, 0);
            } else if (type == PacketType.Play.Server.TEAMS) {
                team(recipientOf(event), new WrapperPlayServerTeams(event));
            }
        } catch (final Throwable t) {
            // Throwable rather than Exception is caught, so even an Error from a malformed wrapper
            // is logged and does not interrupt the send.
            CaptureErrorLog.logError("ModernScoreboardPacketListener#onPacketSend", t);
        }
    }

    private void objective(final UUID recipient, final WrapperPlayServerScoreboardObjective packet) {
        final WrapperPlayServerScoreboardObjective.ObjectiveMode mode = packet.getMode();
        // A packet without a name or mode cannot be tied to an objective, so it is ignored rather
        // than enqueued with a null key.
        if (packet.getName() == null || mode == null) {
            return;
        }
        if (mode == WrapperPlayServerScoreboardObjective.ObjectiveMode.REMOVE) {
            capture.enqueue(ScoreboardPacketCapture.OP_OBJECTIVE_REMOVE, recipient, packet.getName(),
                    null, null, null, 0);
            return;
        }
        // The fifth argument carries the objective's number format, the last its render type.
        final int op = mode == WrapperPlayServerScoreboardObjective.ObjectiveMode.CREATE
                ? ScoreboardPacketCapture.OP_OBJECTIVE_ADD : ScoreboardPacketCapture.OP_OBJECTIVE_UPDATE;
        // Any render type other than HEARTS, including a missing one, is recorded as an integer
        // display.
        final int renderType = packet.getRenderType() == WrapperPlayServerScoreboardObjective.RenderType.HEARTS
                ? ScoreboardPacketCapture.RENDER_TYPE_HEARTS : ScoreboardPacketCapture.RENDER_TYPE_INTEGER;
        // The display name is always serialized here, so the capture receives the text the packet
        // carried for both CREATE and the update mode.
        capture.enqueue(op, recipient, packet.getName(), text(packet.getDisplayName()),
                numberFormat(packet.getScoreFormat()), null, renderType);
    }

    /**
     * Only the sidebar (1) and the per-team-colour sidebars (3..18) are recorded; an empty
     * objective name clears the slot.
     */
    private void display(final UUID recipient, final WrapperPlayServerDisplayScoreboard packet) {
        final int slot = packet.getPosition();
        // For example, slot 0 (the player list) and slot 2 (below the name) are dropped, slot 1 is
        // kept, and a RED team sidebar is slot 3 + 12 = 15.
        if (slot != 1 && (slot < 3 || slot > 18)) {
            return;
        }
        // The slot goes in the int argument and the objective name in the name argument.
        capture.enqueue(ScoreboardPacketCapture.OP_DISPLAY_SLOT, recipient, packet.getScoreName(),
                null, null, null, slot);
    }

    private void score(final UUID recipient, final WrapperPlayServerUpdateScore packet) {
        // Both names are needed to key the score, so a packet missing either adds nothing.
        if (packet.getEntityName() == null || packet.getObjectiveName() == null) {
            return;
        }
        // Unlike RESET_SCORE, which may pass a null objective, this removal is always scoped to
        // the named objective.
        if (packet.getAction() == WrapperPlayServerUpdateScore.Action.REMOVE_ITEM) {
            capture.enqueue(ScoreboardPacketCapture.OP_SCORE_REMOVE, recipient,
                    packet.getObjectiveName(), packet.getEntityName(), null, null, 0);
            return;
        }
        // The line's own text and number format go in the fifth and sixth arguments; both stay
        // null when the packet carries none.
        final Component customText = packet.getEntityDisplayName();
        // The score value travels in the int argument.
        capture.enqueue(ScoreboardPacketCapture.OP_SCORE_SET, recipient, packet.getObjectiveName(),
                packet.getEntityName(), customText == null ? null : text(customText),
                numberFormat(packet.getScoreFormat()), packet.getValue());
    }

    private void team(final UUID recipient, final WrapperPlayServerTeams packet) {
        final String team = packet.getTeamName();
        final WrapperPlayServerTeams.TeamMode mode = packet.getTeamMode();
        if (team == null || mode == null) {
            return;
        }
        // REMOVE, REMOVE_ENTITIES and ADD_ENTITIES return from inside the switch; CREATE and
        // UPDATE fall through to the code after it.
        switch (mode) {
            case REMOVE:
                capture.enqueue(ScoreboardPacketCapture.OP_TEAM_REMOVE, recipient, team,
                        null, null, null, 0);
                return;
            case REMOVE_ENTITIES:
                // One op is enqueued per listed entry, so a packet with no players enqueues
                // nothing.
                for (final String entry : entries(packet)) {
                    capture.enqueue(ScoreboardPacketCapture.OP_TEAM_REMOVE_ENTRY, recipient, team,
                            entry, null, null, 0);
                }
                return;
            case ADD_ENTITIES:
                addEntries(recipient, team, packet);
                return;
            default:
                break;
        }
        // CREATE and UPDATE carry the team's look; CREATE also lists its first entries.
        final WrapperPlayServerTeams.ScoreBoardTeamInfo info = packet.getTeamInfo().orElse(null);
        // Without team info, no create or update op is sent, but a CREATE packet still has its
        // entries added below.
        if (info != null) {
            // The colour index goes in the int argument, with prefix and suffix in the two string
            // arguments.
            capture.enqueue(mode == WrapperPlayServerTeams.TeamMode.CREATE
                            ? ScoreboardPacketCapture.OP_TEAM_CREATE : ScoreboardPacketCapture.OP_TEAM_UPDATE,
                    recipient, team, null, text(info.getPrefix()), text(info.getSuffix()),
                    colourIndex(info.getColor()));
        }
        // Entries are enqueued after the create op, so the capture sees the team before its
        // members.
        if (mode == WrapperPlayServerTeams.TeamMode.CREATE) {
            addEntries(recipient, team, packet);
        }
    }

    private void addEntries(final UUID recipient, final String team, final WrapperPlayServerTeams packet) {
        for (final String entry : entries(packet)) {
            capture.enqueue(ScoreboardPacketCapture.OP_TEAM_ADD_ENTRY, recipient, team, entry,
                    null, null, 0);
        }
    }

    /**
     * A null player collection is treated as empty, so the loops above never need their own null
     * check.
     */
    private static Collection<String> entries(final WrapperPlayServerTeams packet) {
        final Collection<String> players = packet.getPlayers();
        return players == null ? Collections.<String>emptyList() : players;
    }

    /** Returns 0..15 for a team colour, or NO_TEAM_COLOR when the team has none. */
    private static int colourIndex(final NamedTextColor colour) {
        // Colours are compared by identity against the fixed table; for example GOLD gives 6,
        // while a null colour matches no entry and falls through to NO_TEAM_COLOR.
        for (int i = 0; i < TEAM_COLOURS.length; i++) {
            if (TEAM_COLOURS[i] == colour) {
                return i;
            }
        }
        return ScoreboardPacketCapture.NO_TEAM_COLOR;
    }

    /**
     * Encodes a number format the way the capture renders it: "b" blank, "f" + fixed text, "s" +
     * the score placeholder in the format's style. Null stays null (no format).
     */
    private static String numberFormat(final ScoreFormat format) {
        // A null format matches none of the instanceof checks and so reaches the final null
        // return.
        if (format instanceof BlankScoreFormat) {
            return "b";
        }
        if (format instanceof FixedScoreFormat) {
            // For example, a fixed format showing "5" gives "f" followed by the serialized text of
            // that component.
            return "f" + text(((FixedScoreFormat) format).getValue());
        }
        if (format instanceof StyledScoreFormat) {
            // A missing style is replaced with an empty one, so the placeholder is still
            // serialized, just unstyled.
            final Style style = ((StyledScoreFormat) format).getStyle();
            return "s" + text(Component.text(ScoreboardPacketCapture.SCORE_PLACEHOLDER,
                    style == null ? Style.empty() : style));
        }
        return null;
    }

    private static String text(final Component component) {
        // The shared serializer keeps scoreboard texts in the same string form as title and
        // action-bar captures.
        return TitleActionBarCapture.serializeComponent(component);
    }

    /** The receiving player; null makes the capture drop the op. */
    private static UUID recipientOf(final PacketSendEvent event) {
        // A packet without a resolved user yields null here, and the handlers pass that null on
        // unchanged.
        final User user = event.getUser();
        return user == null ? null : user.getUUID();
    }
}
