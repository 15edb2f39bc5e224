/*
 * Parses and authorizes the arguments of a command that lists a player's replays. parseArgs and
 * parseArgsWithDefault return an immutable ListArgs that is either valid, with a username and
 * page, or invalid, with only an error message; they never throw on bad input. hasListPermission
 * accepts the general list permission, or else the self or others permission that isSelf selects.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class ListCommand {
  public static final String LIST_PERMISSION = "replaycore.command.list";
  public static final String LIST_SELF_PERMISSION = "replaycore.command.list.self";
  public static final String LIST_OTHERS_PERMISSION = "replaycore.command.list.others";

  /**
   * Letters, digits and underscore, 1 to 16 characters; the anchored pattern with matches() also
   * rejects surrounding whitespace.
   */
  private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
  public static final int MAX_PAGE = 1000;

  private ListCommand() {}

  public static final class ListArgs {
    private final boolean valid;
    private final String username;
    private final int page;
    private final String error;

    private ListArgs(boolean valid, String username, int page, String error) {
      this.valid = valid;
      this.username = username;
      this.page = page;
      this.error = error;
    }

    public boolean isValid() {
      return valid;
    }

    public String getUsername() {
      return username;
    }

    public int getPage() {
      return page;
    }

    public String getError() {
      return error;
    }
  }

  public static ListArgs parseArgs(String[] args) {
    // Exactly one or two arguments are accepted: the username, then an optional page.
    if (args == null || args.length < 1 || args.length > 2) {
      return invalidArgs(usage());
    }
    String username = args[0];
    if (username == null || !USERNAME_PATTERN.matcher(username).matches()) {
      return invalidArgs("Invalid username. Use 1-16 letters, digits or underscores.");
    }
    // The page defaults to 1 when omitted; a given page must parse as an int within 1..1000, so
    // '0', '1001' and '2.5' are each rejected.
    int page = 1;
    if (args.length == 2) {
      try {
        page = Integer.parseInt(args[1]);
      } catch (NumberFormatException ex) {
        return invalidArgs("Page must be a whole number.");
      }
      if (page < 1 || page > MAX_PAGE) {
        return invalidArgs("Page must be between 1 and " + MAX_PAGE + ".");
      }
    }
    return new ListArgs(true, username, page, null);
  }

  public static ListArgs parseArgsWithDefault(String[] args, String defaultUsername) {
    // With no arguments, the default name is used at page 1, but only if it passes the same
    // username pattern; otherwise the usage text becomes the error.
    if (args == null || args.length == 0) {
      if (defaultUsername != null && USERNAME_PATTERN.matcher(defaultUsername).matches()) {
        return new ListArgs(true, defaultUsername, 1, null);
      }
      return invalidArgs(usage());
    }
    return parseArgs(args);
  }

  public static String permissionFor(String username, String senderName) {
    return isSelf(username, senderName) ? LIST_SELF_PERMISSION : LIST_OTHERS_PERMISSION;
  }

  public static boolean isSelf(String username, String senderName) {
    // A missing or blank target counts as the sender's own replays; names compare
    // case-insensitively, and a null sender with a named target counts as others.
    if (username == null || username.trim().isEmpty()) {
      return true;
    }
    return senderName != null && username.equalsIgnoreCase(senderName);
  }

  public static boolean hasListPermission(Predicate<String> hasPermission, String username, String senderName) {
    if (hasPermission.test(LIST_PERMISSION)) {
      return true;
    }
    // Without the general permission, the specific one depends on the target; for example, 'Steve'
    // listing 'steve' needs the self permission.
    return hasPermission.test(permissionFor(username, senderName));
  }

  public static String usage() {
    return "Usage: /replaycore replays [username] [page]";
  }

  private static ListArgs invalidArgs(String error) {
    // Invalid results carry a null username and page 0, so callers must check isValid before
    // reading them.
    return new ListArgs(false, null, 0, error);
  }
}
