/*
 * Builds the catalog query string and watch-ticket request bodies by hand, and parses catalog
 * pages and watch-ticket responses by searching the raw JSON text with regular expressions instead
 * of building a tree. A page is parsed by slicing each object out of the `results` array with a
 * brace-depth scanner (findArray) and then searching each slice on its own with findGroup,
 * findLong and findBoolean. Values are turned into enums, UUIDs and instants by small parsers that
 * return null on bad input. A null from any required field drops that entry, participant or
 * segment, or makes a ticket parse return null. All patterns are shared immutable statics, and no
 * method keeps state between calls.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.pridenia.replaycore.api.plugin.AssetKind;
import uk.co.pridenia.replaycore.api.plugin.AssetParticipant;
import uk.co.pridenia.replaycore.api.plugin.AssetRelationship;
import uk.co.pridenia.replaycore.api.plugin.EventKind;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReleaseState;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogEntry;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogPage;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogQuery;
import uk.co.pridenia.replaycore.api.plugin.ReplayVisibility;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketRequest;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

/**
 * Builds the query string for the replay catalog and parses its page response into a
 * {@link ReplayCatalogPage}; also builds watch-ticket request bodies and parses their
 * responses.
 * <p>
 * The codec is free of any JSON library dependency: it emits the query string by hand
 * and finds fields with targeted regular expressions.
 * <p>
 * The response parse is lenient: unknown members are ignored, and an individual catalog
 * entry that does not carry its required fields ({@code id}, {@code collection_id},
 * {@code kind}, a parseable state set and timestamps) is skipped rather than failing the
 * whole page. A missing {@code next_page_token} simply means there is no further page.
 * <p>
 * This class holds no state and has no side effects; every response is derived
 * from the JSON passed in.
 */
public final class ReplayCatalogCodec {

    /**
     * Private so the class is used only through its static methods.
     */
    private ReplayCatalogCodec() {
    }

    /**
     * Builds the query-string portion (without the leading {@code ?}) for a catalog query.
     * Only fields the caller actually set to a non-empty value are written. The processing
     * state is emitted in lowercase.
     */
    public static String buildQueryString(ReplayCatalogQuery query) {
        StringBuilder out = new StringBuilder();
        // A null query gives an empty string, so callers can always append it without a null
        // check.
        if (query == null) {
            return out.toString();
        }
        // Enum parameters are sent with their constant name unchanged; only processing_state is
        // lowercased below. Parameters always appear in this fixed order, whatever order the query
        // was built in.
        appendParam(out, "asset_kind", query.artifactKind() == null ? null : query.artifactKind().name());
        appendParam(out, "viewer_relation",
                query.viewerRelation() == null ? null : query.viewerRelation().name());
        appendParam(out, "category", query.category());
        appendParam(out, "mode", query.mode());
        appendParam(out, "party_event_id", query.parentEvent());
        appendParam(out, "processing_state",
                query.processingState() == null ? null : query.processingState().name().toLowerCase(Locale.ROOT));
        // The limit is boxed, so null means "not set" and the parameter is left out.
        appendParam(out, "page_size", query.limit() == null ? null : query.limit().toString());
        appendParam(out, "page_token", query.cursor());
        return out.toString();
    }

    /**
     * Null and empty values are both skipped, and '&' is written only before the second and later
     * parameters, so the result never has a leading or trailing separator. For example, category
     * "pvp" with page size 20 gives "category=pvp&page_size=20".
     */
    private static void appendParam(StringBuilder out, String name, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append('&');
        }
        out.append(name).append('=').append(urlEncode(value));
    }

    private static String urlEncode(String value) {
        try {
            // URLEncoder does HTML form encoding, so a space becomes '+' rather than %20; "a b&c"
            // is sent as "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is mandated by the Java platform; this cannot occur in practice.
            throw new IllegalStateException("UTF-8 must be supported", ex);
        }
    }

    /**
     * Each string pattern captures the first occurrence of the key anywhere in the text it is
     * given. The capture runs up to the next double quote. The quote is required right before the
     * key name, so "event_kind" does not match KIND and "viewer_relation" does not match RELATION.
     */
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern COLLECTION_ID = Pattern.compile("\"collection_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern KIND = Pattern.compile("\"kind\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EVENT_KIND = Pattern.compile("\"event_kind\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VIEWER_RELATION = Pattern.compile("\"viewer_relation\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROCESSING_STATE = Pattern.compile("\"processing_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RELEASE_STATE = Pattern.compile("\"release_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VISIBILITY = Pattern.compile("\"visibility\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern CREATED_AT = Pattern.compile("\"created_at\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern UPDATED_AT = Pattern.compile("\"updated_at\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Numeric patterns take only an optional minus sign and digits, so a value written as 12.5 is
     * read as 12.
     */
    private static final Pattern DURATION_TICKS = Pattern.compile("\"duration_ticks\"\\s*:\\s*(-?\\d+)");
    /**
     * Boolean patterns only match the bare literals true and false; a quoted "true" is treated as
     * absent.
     */
    private static final Pattern THUMBNAIL_READY = Pattern.compile("\"thumbnail_ready\"\\s*:\\s*(true|false)");
    private static final Pattern PLAYBACK_ELIGIBLE = Pattern.compile("\"playback_eligible\"\\s*:\\s*(true|false)");
    private static final Pattern EXPIRED = Pattern.compile("\"expired\"\\s*:\\s*(true|false)");
    /**
     * Unlike the other string patterns, these two accept an empty value. parseEntry drops an empty
     * watch URL itself.
     */
    private static final Pattern WATCH_URL = Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern NEXT_PAGE_TOKEN = Pattern.compile("\"next_page_token\"\\s*:\\s*\"([^\"]*)\"");
    /**
     * Array patterns end at the opening '[', which findArray relies on to locate where the array
     * starts.
     */
    private static final Pattern RESULTS = Pattern.compile("\"results\"\\s*:\\s*\\[");
    private static final Pattern PARTICIPANTS = Pattern.compile("\"participants\"\\s*:\\s*\\[");
    private static final Pattern PLAYER_UUID = Pattern.compile("\"player_uuid\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RELATION = Pattern.compile("\"relation\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Parses a replay catalog page response. A {@code null} body yields an empty page
     * with no next cursor; an entry that does not carry its required fields is skipped.
     */
    public static ReplayCatalogPage parsePage(String response) {
        if (response == null) {
            return new ReplayCatalogPage(Collections.emptyList(), null);
        }
        // The next-page token is searched across the whole response, not only outside the results
        // array, so its first occurrence anywhere in the body is used.
        List<String> resultObjects = findArray(response, RESULTS);
        List<ReplayCatalogEntry> entries = new ArrayList<>(resultObjects.size());
        for (String entryJson : resultObjects) {
            ReplayCatalogEntry entry = parseEntry(entryJson);
            if (entry != null) {
                entries.add(entry);
            }
        }
        String nextPageToken = findGroup(response, NEXT_PAGE_TOKEN);
        return new ReplayCatalogPage(entries, nextPageToken);
    }

    /** Parses one catalog entry, or returns {@code null} when a required field is absent. */
    private static ReplayCatalogEntry parseEntry(String entryJson) {
        // These three are checked before anything else is parsed, so an entry missing one is
        // rejected cheaply.
        String replayId = findGroup(entryJson, ID);
        String collectionId = findGroup(entryJson, COLLECTION_ID);
        AssetKind kind = parseAssetKind(findGroup(entryJson, KIND));
        if (replayId == null || collectionId == null || kind == null) {
            return null;
        }
        // States and visibility are matched case-insensitively, while kind must equal a constant
        // name exactly after trimming.
        ProcessingState processingState = parseProcessingState(findGroup(entryJson, PROCESSING_STATE));
        ReleaseState releaseState = parseReleaseState(findGroup(entryJson, RELEASE_STATE));
        ReplayVisibility visibility = parseVisibility(findGroup(entryJson, VISIBILITY));
        Instant createdAt = parseInstant(findGroup(entryJson, CREATED_AT));
        Instant updatedAt = parseInstant(findGroup(entryJson, UPDATED_AT));
        // An unknown enum value or an unparseable timestamp counts as missing, so the entry is
        // skipped rather than the page failing.
        if (processingState == null || releaseState == null || visibility == null
                || createdAt == null || updatedAt == null) {
            return null;
        }
        // An absent flag is read as false by findBoolean, so each boolean field is always set.
        ReplayCatalogEntry.Builder builder = ReplayCatalogEntry.builder(replayId, collectionId, kind)
                .processingState(processingState)
                .releaseState(releaseState)
                .visibility(visibility)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .thumbnailReady(findBoolean(entryJson, THUMBNAIL_READY))
                .playbackEligible(findBoolean(entryJson, PLAYBACK_ELIGIBLE))
                .expired(findBoolean(entryJson, EXPIRED));
        // Optional fields are set only when present and parseable, which leaves the builder's own
        // defaults in place otherwise.
        EventKind eventKind = parseEventKind(findGroup(entryJson, EVENT_KIND));
        if (eventKind != null) {
            builder.eventKind(eventKind);
        }
        AssetRelationship relation = parseRelationship(findGroup(entryJson, VIEWER_RELATION));
        if (relation != null) {
            builder.viewerRelation(relation);
        }
        // findLong also yields null for a number outside the long range, so an overflowing
        // duration is simply not set.
        Long durationTicks = findLong(entryJson, DURATION_TICKS);
        if (durationTicks != null) {
            builder.durationTicks(durationTicks);
        }
        String watchUrl = findGroup(entryJson, WATCH_URL);
        if (watchUrl != null && !watchUrl.isEmpty()) {
            builder.watchUrl(watchUrl);
        }
        // The participant search runs on the entry slice, so only this entry's participants are
        // read.
        List<AssetParticipant> participants = parseParticipants(entryJson);
        if (!participants.isEmpty()) {
            builder.participants(participants);
        }
        return builder.build();
    }

    /** Parses the {@code participants} array; participants missing a field are dropped. */
    private static List<AssetParticipant> parseParticipants(String entryJson) {
        List<String> objects = findArray(entryJson, PARTICIPANTS);
        if (objects.isEmpty()) {
            return Collections.emptyList();
        }
        List<AssetParticipant> participants = new ArrayList<>(objects.size());
        for (String object : objects) {
            // A participant is kept only when both its UUID parses and its relation is a known
            // constant.
            UUID playerUuid = parseUuid(findGroup(object, PLAYER_UUID));
            AssetRelationship relation = parseRelationship(findGroup(object, RELATION));
            if (playerUuid != null && relation != null) {
                participants.add(new AssetParticipant(playerUuid, relation));
            }
        }
        return participants;
    }

    /**
     * Builds the watch-ticket request body carrying the viewer's player UUID. Returns an
     * empty (zero-length) body when no request or no viewer is set.
     */
    public static byte[] buildWatchTicketBody(WatchTicketRequest request) {
        // A request without a viewer gives a zero-length body, not an empty JSON object.
        if (request == null || !request.viewerPlayerUuid().isPresent()) {
            return new byte[0];
        }
        // A UUID's string form holds only hex digits and hyphens, so it can be concatenated into
        // the JSON without escaping.
        String json = "{\"viewer_player_uuid\":\""
                + request.viewerPlayerUuid().get().toString() + "\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static final Pattern ASSET_ID = Pattern.compile("\"asset_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern TICKET = Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern REDEMPTION_URL = Pattern.compile("\"redemption_url\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SINGLE_USE = Pattern.compile("\"single_use\"\\s*:\\s*(true|false)");
    private static final Pattern EXPIRES_AT = Pattern.compile("\"expires_at\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EXPIRES_IN = Pattern.compile("\"expires_in\"\\s*:\\s*(-?\\d+)");
    private static final Pattern RETRY_AFTER_SECONDS = Pattern.compile("\"retry_after_seconds\"\\s*:\\s*(-?\\d+)");
    private static final Pattern PLAYBACK = Pattern.compile("\"playback\"\\s*:\\s*\\[");
    private static final Pattern REPLAY_ID = Pattern.compile("\"replay_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SEQUENCE_INDEX = Pattern.compile("\"sequence_index\"\\s*:\\s*(-?\\d+)");
    private static final Pattern START_TICK = Pattern.compile("\"start_tick\"\\s*:\\s*(-?\\d+)");
    private static final Pattern END_TICK = Pattern.compile("\"end_tick\"\\s*:\\s*(-?\\d+)");

    /**
     * Parses a watch-ticket response into a preparing result (status 202) or otherwise a
     * ready ticket. Returns {@code null} when the body or a mandatory field is absent, or
     * when the redemption URL is malformed.
     */
    public static WatchTicketResult parseWatchTicketResponse(int httpStatus, String response) {
        // A null body or a missing asset_id gives null, whatever the HTTP status.
        if (response == null) {
            return null;
        }
        String assetId = findGroup(response, ASSET_ID);
        if (assetId == null) {
            return null;
        }
        // Only status 202 is read as "still preparing"; it needs a known processing_state, and a
        // missing retry hint becomes 0 seconds.
        if (httpStatus == 202) {
            ProcessingState state = parseProcessingState(findGroup(response, PROCESSING_STATE));
            if (state == null) {
                return null;
            }
            Long retry = findLong(response, RETRY_AFTER_SECONDS);
            return WatchTicketResult.preparing(assetId, state, retry == null ? 0 : retry.intValue());
        }
        // Every status other than 202 takes the ready-ticket path, which needs both a ticket and a
        // parseable expiry.
        String ticket = findGroup(response, TICKET);
        Instant expiresAt = parseInstant(findGroup(response, EXPIRES_AT));
        if (ticket == null || expiresAt == null) {
            return null;
        }
        Long expiresIn = findLong(response, EXPIRES_IN);
        String redemptionUrl = findGroup(response, REDEMPTION_URL);
        URI redemptionUri = null;
        // The redemption URL is optional, but when present and malformed the whole result is
        // rejected rather than the URL being dropped.
        if (redemptionUrl != null) {
            try {
                redemptionUri = URI.create(redemptionUrl);
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        }
        String singleUseText = findGroup(response, SINGLE_USE);
        // Single use defaults to true: an absent field gives true, and only a literal false turns
        // it off.
        boolean singleUse = singleUseText == null || Boolean.parseBoolean(singleUseText);
        // Playback segments are searched in the full response body, and a missing expires_in
        // becomes 0.
        return WatchTicketResult.ready(assetId, ticket, redemptionUri, parsePlaybackSegments(response),
                expiresAt, expiresIn == null ? 0L : expiresIn.longValue(), singleUse);
    }

    /** Parses the ticket's {@code playback} array; segments missing a field are dropped. */
    private static List<WatchTicketResult.PlaybackSegment> parsePlaybackSegments(String response) {
        List<String> objects = findArray(response, PLAYBACK);
        List<WatchTicketResult.PlaybackSegment> segments = new ArrayList<>(objects.size());
        for (String object : objects) {
            String replayId = findGroup(object, REPLAY_ID);
            Long sequenceIndex = findLong(object, SEQUENCE_INDEX);
            Long startTick = findLong(object, START_TICK);
            Long endTick = findLong(object, END_TICK);
            // Each segment needs all four fields; one that lacks any of them is skipped without
            // failing the ticket.
            if (replayId == null || sequenceIndex == null || startTick == null || endTick == null) {
                continue;
            }
            segments.add(new WatchTicketResult.PlaybackSegment(
                    replayId, sequenceIndex.intValue(), startTick.longValue(), endTick.longValue()));
        }
        return segments;
    }

    /**
     * Trimmed but case-sensitive: " PLAYER " would match a constant named PLAYER, while "player"
     * would not.
     */
    private static AssetKind parseAssetKind(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return AssetKind.valueOf(raw.trim());
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static EventKind parseEventKind(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return EventKind.valueOf(raw.trim());
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static AssetRelationship parseRelationship(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return AssetRelationship.valueOf(raw.trim());
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static UUID parseUuid(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the default locale, where some languages map
     * letters such as 'i' differently.
     */
    private static ProcessingState parseProcessingState(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return ProcessingState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static ReleaseState parseReleaseState(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return ReleaseState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static ReplayVisibility parseVisibility(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return ReplayVisibility.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Instant.parse accepts only ISO-8601 instant text, such as a UTC time ending in Z; anything
     * else gives null.
     */
    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (DateTimeParseException malformed) {
            return null;
        }
    }

    private static String findGroup(String text, Pattern pattern) {
        if (text == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        // Only the first match is used, and its captured text goes through unescapeJson before it
        // is returned.
        return matcher.find() ? unescapeJson(matcher.group(1)) : null;
    }

    private static String unescapeJson(String value) {
        try {
            // The capture is wrapped back in quotes and handed to JsonCodec.parse as a JSON string
            // literal; if that throws IOException, the raw captured text is returned instead.
            return (String) JsonCodec.parse('"' + value + '"');
        } catch (IOException malformed) {
            return value;
        }
    }

    private static boolean findBoolean(String text, Pattern pattern) {
        if (text == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(text);
        // A missing key gives false rather than null, so callers cannot tell absent from false.
        return matcher.find() && Boolean.parseBoolean(matcher.group(1));
    }

    private static Long findLong(String text, Pattern pattern) {
        // Going through findGroup means the digits are also passed through unescapeJson before
        // parsing.
        String group = findGroup(text, pattern);
        if (group == null) {
            return null;
        }
        try {
            // Long.parseLong throws for values outside the long range, such as a twenty-digit
            // number, and that case returns null.
            return Long.parseLong(group);
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /**
     * Returns the top-level object elements of the array that begins right after the given
     * array-opening pattern, or an empty list if the array is absent. Brace depth is tracked so
     * nested objects stay intact, and strings are skipped so a brace inside a value does not
     * break the balance.
     */
    private static List<String> findArray(String response, Pattern openPattern) {
        // Tracing `"results":[{"a":{"b":1}},{"c":2}]`: the '[' sets depth 1, the first '{' records
        // start at depth 2, the inner braces go to 3 and back to 2, and the next '}' returns to
        // depth 1, which emits `{"a":{"b":1}}`. The second object is emitted the same way, and the
        // closing ']' at depth 0 ends the scan.
        List<String> elements = new ArrayList<>();
        Matcher matcher = openPattern.matcher(response);
        if (!matcher.find()) {
            return elements;
        }
        int length = response.length();
        int objectDepth = 0;
        int start = -1;
        // matcher.end() is one past the '[' the pattern ends with, so this index is that bracket
        // and the first step raises depth to 1.
        int index = matcher.end() - 1; // The opening '['.
        while (index < length) {
            char ch = response.charAt(index);
            if (ch == '"') {
                // Quoted text is jumped over so that braces or brackets inside a value never
                // change the depth count.
                index = skipString(response, index);
                continue;
            }
            // Braces and brackets share one depth counter, so a nested array inside an element
            // keeps that element open.
            if (ch == '{' || ch == '[') {
                // start is set only when no element is open, so nested objects do not move the
                // element's start.
                if (ch == '{' && start < 0) {
                    start = index;
                }
                objectDepth++;
            } else if (ch == '}' || ch == ']') {
                objectDepth--;
                // Depth 1 means this '}' closed a direct element of the array; deeper closes
                // belong to nested values.
                if (ch == '}' && objectDepth == 1 && start >= 0) {
                    elements.add(response.substring(start, index + 1));
                    start = -1;
                } else if (ch == ']' && objectDepth == 0) {
                    return elements;
                }
            }
            index++;
        }
        // If the text ends before the array closes, the elements completed so far are returned.
        return elements;
    }

    /** Returns the index just past the closing quote of the string starting at {@code start}. */
    private static int skipString(String text, int start) {
        int length = text.length();
        int index = start + 1;
        while (index < length) {
            char ch = text.charAt(index);
            // A backslash skips itself and the next character, so an escaped quote does not end
            // the string.
            if (ch == '\\') {
                index += 2;
                continue;
            }
            if (ch == '"') {
                return index + 1;
            }
            index++;
        }
        // An unterminated string runs to the end of the text, which also ends the caller's scan
        // loop.
        return length;
    }
}
