// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import java.util.Collection;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Creates, updates or removes a team, or adds or removes its entries. */
public final class WrapperPlayServerTeams {

    public enum TeamMode {
        CREATE,
        REMOVE,
        UPDATE,
        ADD_ENTITIES,
        REMOVE_ENTITIES
    }

    /** The team's look, carried by CREATE and UPDATE. */
    public static final class ScoreBoardTeamInfo {

        private final Component prefix;
        private final Component suffix;
        private final NamedTextColor color;

        /** @param color the team colour, or {@code null} for none */
        public ScoreBoardTeamInfo(final Component prefix, final Component suffix, final NamedTextColor color) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.color = color;
        }

        public Component getPrefix() {
            return prefix;
        }

        public Component getSuffix() {
            return suffix;
        }

        public NamedTextColor getColor() {
            return color;
        }
    }

    private final String teamName;
    private final TeamMode teamMode;
    private final ScoreBoardTeamInfo teamInfo;
    private final Collection<String> players;

    /** @param teamInfo {@code null} for modes that carry none; @param players the listed entries */
    public WrapperPlayServerTeams(final String teamName, final TeamMode teamMode, final ScoreBoardTeamInfo teamInfo,
            final Collection<String> players) {
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = players;
    }

    public WrapperPlayServerTeams(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerTeams.class));
    }

    private WrapperPlayServerTeams(final WrapperPlayServerTeams sent) {
        this(sent.teamName, sent.teamMode, sent.teamInfo, sent.players);
    }

    public String getTeamName() {
        return teamName;
    }

    public TeamMode getTeamMode() {
        return teamMode;
    }

    public Optional<ScoreBoardTeamInfo> getTeamInfo() {
        return Optional.ofNullable(teamInfo);
    }

    public Collection<String> getPlayers() {
        return players;
    }
}
