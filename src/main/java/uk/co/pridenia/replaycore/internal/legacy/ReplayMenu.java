package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The clickable chat menu of a replay listing: a header line, one entry per replay and an
 * optional footer that runs a command (the next page).
 */
public final class ReplayMenu {
    private final String header;
    private final List<ReplayMenuEntry> entries;
    private final String footer;
    private final String footerCommand;
    private final boolean empty;

    /**
     * @param footer        the footer text, or null for none
     * @param footerCommand the command the footer runs, or null
     * @param empty         true when the listing had no replays
     */
    public ReplayMenu(final String header, final List<ReplayMenuEntry> entries, final String footer,
                      final String footerCommand, final boolean empty) {
        this.header = header == null ? "" : header;
        this.entries = entries == null ? Collections.<ReplayMenuEntry>emptyList()
                : Collections.unmodifiableList(new ArrayList<ReplayMenuEntry>(entries));
        this.footer = footer;
        this.footerCommand = footerCommand;
        this.empty = empty;
    }

    public String getHeader() {
        return header;
    }

    public List<ReplayMenuEntry> getEntries() {
        return entries;
    }

    public String getFooter() {
        return footer;
    }

    public String getFooterCommand() {
        return footerCommand;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** One replay line: its text, hover text, and the command and web URL that open it (either may be null). */
    public static final class ReplayMenuEntry {
        private final String id;
        private final String text;
        private final String command;
        private final String hover;
        private final String url;

        public ReplayMenuEntry(final String id, final String text, final String command,
                               final String hover, final String url) {
            this.id = id;
            this.text = text == null ? "" : text;
            this.command = command;
            this.hover = hover == null ? "" : hover;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getCommand() {
            return command;
        }

        public String getHover() {
            return hover;
        }

        public String getUrl() {
            return url;
        }
    }
}
