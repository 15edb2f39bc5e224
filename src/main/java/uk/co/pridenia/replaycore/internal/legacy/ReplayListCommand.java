package uk.co.pridenia.replaycore.internal.legacy;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Parsing, validation and permission logic for the {@code /replaycore replays} command, which
 * lists a single player's replays page by page.
 *
 * <p>Common forms:
 * <ul>
 *   <li>{@code /replaycore replays Steve} - first page of Steve's replays</li>
 *   <li>{@code /replaycore replays Steve 2} - the second page of Steve's replays</li>
 *   <li>{@code /replaycore replays} - your own replays (the sender's username)</li>
 * </ul>
 *
 * <p>The command is gated by the {@code replaycore.command.list} permission, split into a self
 * (own replays) and an others (another player's replays) tier.
 */
public final class ReplayListCommand {

    /** Base permission for all replay-list lookups. Leaf nodes append {@code .self} or {@code .others}. */
    public static final String PERMISSION_LIST = "replaycore.command.list";
    /** Leaf permission for listing the sender's own replays. */
    public static final String PERMISSION_LIST_SELF = "replaycore.command.list.self";
    /** Leaf permission for listing another player's replays. */
    public static final String PERMISSION_LIST_OTHERS = "replaycore.command.list.others";

    /** Valid player names: 1-16 letters, digits or underscores. */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    /** Inclusive upper bound on the 1-based page index. */
    public static final int MAX_PAGE = 1000;

    private ReplayListCommand() {
    }

    /**
     * Result of parsing a command line. Either {@code valid} with the parsed {@link #getUsername()}
     * and {@link #getPage()}, or {@code !valid} with a user-facing {@link #getError()} explaining
     * the problem.
     */
    public static final class ListRequest {
        private final boolean valid;
        private final String username;
        private final int page;
        private final String error;

        private ListRequest(final boolean valid, final String username, final int page, final String error) {
            this.valid = valid;
            this.username = username;
            this.page = page;
            this.error = error;
        }

        public boolean isValid() {
            return valid;
        }

        /** Parsed player username, or {@code null} when invalid. */
        public String getUsername() {
            return username;
        }

        /** 1-based page, or {@code 0} when invalid. */
        public int getPage() {
            return page;
        }

        /** Human-readable error, or {@code null} when valid. */
        public String getError() {
            return error;
        }
    }

    /**
     * Parses the arguments that follow {@code /replaycore replays}.
     *
     * <p>Accepted shapes:
     * <ul>
     *   <li>{@code []} - invalid here; callers that have a sender name use
     *       {@link #parseWithSender(String[], String)} to default the username to the sender</li>
     *   <li>{@code [username]} - first page</li>
     *   <li>{@code [username, page]} - the requested (1-based) page</li>
     * </ul>
     */
    public static ListRequest parse(final String[] rawArguments) {
        // No arguments is an error here; only parseWithSender supplies a default. More than two
        // arguments is rejected rather than ignored.
        if (rawArguments == null || rawArguments.length < 1 || rawArguments.length > 2) {
            return error(usage());
        }

        String username = rawArguments[0];
        // The whole argument must match, so names with spaces, hyphens or more than 16 characters
        // fail.
        if (username == null || !USERNAME_PATTERN.matcher(username).matches()) {
            return error("Invalid username. Use 1-16 letters, digits or underscores.");
        }

        int page = 1;
        if (rawArguments.length == 2) {
            int parsed;
            try {
                // Integer.parseInt accepts a leading sign and leading zeros, so "+2" and "02" both
                // give page 2. Values outside int range fail as not a whole number.
                parsed = Integer.parseInt(rawArguments[1]);
            } catch (NumberFormatException e) {
                return error("Page must be a whole number.");
            }
            // Page 0 and negative pages are rejected here, not clamped.
            if (parsed < 1 || parsed > MAX_PAGE) {
                return error("Page must be between 1 and " + MAX_PAGE + ".");
            }
            page = parsed;
        }
        return new ListRequest(true, username, page, null);
    }

    /**
     * Like {@link #parse(String[])}, but defaults an absent username to {@code senderName} so
     * {@code /replaycore replays} alone lists the sender's own replays.
     */
    public static ListRequest parseWithSender(final String[] rawArguments, final String senderName) {
        if (rawArguments == null || rawArguments.length == 0) {
            // The sender name must pass the same pattern as a typed name; otherwise the usage text
            // is returned.
            if (senderName == null || !USERNAME_PATTERN.matcher(senderName).matches()) {
                return error(usage());
            }
            return new ListRequest(true, senderName, 1, null);
        }
        return parse(rawArguments);
    }

    /**
     * The most specific permission node that governs listing {@code targetUsername}'s replays for
     * {@code senderName}: the self node when listing your own, the others node otherwise.
     */
    public static String permissionFor(final String targetUsername, final String senderName) {
        return isSelf(targetUsername, senderName) ? PERMISSION_LIST_SELF : PERMISSION_LIST_OTHERS;
    }

    /**
     * True when {@code targetUsername} refers to the sender's own replays. A {@code null} or blank
     * target is treated as the sender's own username (the {@code /replaycore replays} default).
     */
    public static boolean isSelf(final String targetUsername, final String senderName) {
        // A blank target counts as self, matching the no-argument default of parseWithSender.
        if (targetUsername == null || targetUsername.trim().isEmpty()) {
            return true;
        }
        // The match is case-insensitive, so "steve" and "Steve" are the same player. A null sender
        // is never self unless the target is blank.
        return senderName != null && targetUsername.equalsIgnoreCase(senderName);
    }

    /**
     * True when the permission view grants the base node or the node that governs this lookup.
     */
    public static boolean canList(final Predicate<String> permitted,
                                  final String targetUsername,
                                  final String senderName) {
        // Holding the base node grants both self and others lookups without checking the leaf
        // nodes.
        if (permitted.test(PERMISSION_LIST)) {
            return true;
        }
        return permitted.test(permissionFor(targetUsername, senderName));
    }

    public static String usage() {
        return "Usage: /replaycore replays [username] [page]";
    }

    private static ListRequest error(final String message) {
        return new ListRequest(false, null, 0, message);
    }
}
