package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.List;

/**
 * A replay listing ready for chat: a header line, one clickable entry per replay and an optional
 * next-page link. The pagination text and command are null when there is no further page.
 */
public final class ReplayListMessage {
  private final String header;
  private final List<ReplayEntry> entries;
  private final String paginationText;
  private final String paginationCommand;
  /** True for a listing with no replays at all. */
  private final boolean empty;

  public ReplayListMessage(String header, List<ReplayEntry> entries, String paginationText,
      String paginationCommand, boolean empty) {
    this.header = header;
    this.entries = entries == null
        ? Collections.<ReplayEntry>emptyList()
        : Collections.unmodifiableList(entries);
    this.paginationText = paginationText;
    this.paginationCommand = paginationCommand;
    this.empty = empty;
  }

  public String getHeader() {
    return header;
  }

  public List<ReplayEntry> getEntries() {
    return entries;
  }

  public String getPaginationText() {
    return paginationText;
  }

  public String getPaginationCommand() {
    return paginationCommand;
  }

  /** One replay line: its text, hover details, and where a click leads (command or URL). */
  public static final class ReplayEntry {
    private final String id;
    private final String text;
    private final String command;
    private final String hoverText;
    private final String url;

    public ReplayEntry(String id, String text, String command, String hoverText, String url) {
      this.id = id;
      this.text = text;
      this.command = command;
      this.hoverText = hoverText;
      this.url = url;
    }

    public String getText() {
      return text;
    }

    public String getCommand() {
      return command;
    }

    public String getHoverText() {
      return hoverText;
    }

    public String getUrl() {
      return url;
    }
  }
}
