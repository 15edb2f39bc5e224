/*
 * Converts replay catalog and watch-ticket HTTP payloads to and from Java objects without building
 * a JSON tree. Outgoing data is built by hand: a catalog query becomes a URL-encoded query string,
 * and a watch-ticket request becomes a one-field JSON body. Incoming JSON is read with one regular
 * expression per field, each taking the first match in the text it is given. findObjectList first
 * cuts out the raw text of each object in a named array, so per-entry fields are matched only
 * within that entry. Entries or segments missing required fields are dropped, and unreadable enum,
 * UUID, instant or number values count as absent.
 */
package uk.co.pridenia.replaycore.internal.modern;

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

public final class ReplayJsonParser {

    /**
     * Static helpers only; no instances.
     */
    private ReplayJsonParser() {
    }

    // ---------------------------------------------------------------------
    // Query string
    // ---------------------------------------------------------------------

    public static String toQueryString(ReplayCatalogQuery query) {
        // Parameters appear in a fixed order, null or empty values are skipped, and the rest are
        // joined with '&'. A null query gives an empty string. Example: category "pvp arena" and
        // limit 25 with everything else null give category=pvp+arena&page_size=25.
        StringBuilder out = new StringBuilder();
        if (query == null) {
            return out.toString();
        }
        appendParam(out, "asset_kind", query.artifactKind() == null ? null : query.artifactKind().name());
        appendParam(out, "viewer_relation", query.viewerRelation() == null ? null : query.viewerRelation().name());
        appendParam(out, "category", query.category());
        appendParam(out, "mode", query.mode());
        appendParam(out, "party_event_id", query.parentEvent());
        // Processing state is sent lower-case, while asset kind and viewer relation use their enum
        // names unchanged.
        appendParam(out, "processing_state", query.processingState() == null ? null : query.processingState().name().toLowerCase(Locale.ROOT));
        appendParam(out, "page_size", query.limit() == null ? null : query.limit().toString());
        appendParam(out, "page_token", query.cursor());
        return out.toString();
    }

    /**
     * The '&' is written before every parameter except the first, judged by whether anything is
     * already in the builder.
     */
    private static void appendParam(StringBuilder out, String key, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append('&');
        }
        out.append(key).append('=').append(urlEncode(value));
    }

    private static String urlEncode(String value) {
        try {
            // Form encoding turns spaces into '+' and percent-encodes reserved characters such as
            // '&' and '=', so a value cannot split the query.
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException error) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException("UTF-8 must be supported", error);
        }
    }

    // ---------------------------------------------------------------------
    // Catalog response
    // ---------------------------------------------------------------------

    private static final Pattern ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * String-field patterns need a non-empty quoted value and capture up to the next double quote.
     * Keys must match exactly including the quotes, so "kind" does not match inside "event_kind".
     */
    private static final Pattern COLLECTION_ID_PATTERN = Pattern.compile("\"collection_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern KIND_PATTERN = Pattern.compile("\"kind\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EVENT_KIND_PATTERN = Pattern.compile("\"event_kind\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VIEWER_RELATION_PATTERN = Pattern.compile("\"viewer_relation\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROCESSING_STATE_PATTERN = Pattern.compile("\"processing_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RELEASE_STATE_PATTERN = Pattern.compile("\"release_state\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VISIBILITY_PATTERN = Pattern.compile("\"visibility\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern CREATED_AT_PATTERN = Pattern.compile("\"created_at\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern UPDATED_AT_PATTERN = Pattern.compile("\"updated_at\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Boolean patterns accept only bare lower-case true or false.
     */
    private static final Pattern THUMBNAIL_READY_PATTERN = Pattern.compile("\"thumbnail_ready\"\\s*:\\s*(true|false)");
    private static final Pattern PLAYBACK_ELIGIBLE_PATTERN = Pattern.compile("\"playback_eligible\"\\s*:\\s*(true|false)");
    /**
     * Integer patterns accept an optional minus sign and digits, so fractions and exponents do not
     * match.
     */
    private static final Pattern DURATION_TICKS_PATTERN = Pattern.compile("\"duration_ticks\"\\s*:\\s*(-?\\d+)");
    /**
     * Unlike most string fields, watch_url and next_page_token also match an empty value.
     */
    private static final Pattern WATCH_URL_PATTERN = Pattern.compile("\"watch_url\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EXPIRED_PATTERN = Pattern.compile("\"expired\"\\s*:\\s*(true|false)");
    private static final Pattern NEXT_PAGE_TOKEN_PATTERN = Pattern.compile("\"next_page_token\"\\s*:\\s*\"([^\"]*)\"");
    /**
     * Array patterns end at the opening bracket, which findObjectList uses as its starting point.
     */
    private static final Pattern RESULTS_PATTERN = Pattern.compile("\"results\"\\s*:\\s*\\[");
    private static final Pattern PARTICIPANTS_PATTERN = Pattern.compile("\"participants\"\\s*:\\s*\\[");
    private static final Pattern PLAYER_UUID_PATTERN = Pattern.compile("\"player_uuid\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RELATION_PATTERN = Pattern.compile("\"relation\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * A null body gives an empty page with no token. Invalid entries are dropped silently, so a
     * page can hold fewer entries than the server sent. The next-page token is searched in the
     * whole body, not only outside results.
     */
    public static ReplayCatalogPage parseCatalogPage(String json) {
        if (json == null) {
            return new ReplayCatalogPage(Collections.emptyList(), null);
        }
        List<String> resultObjects = findObjectList(json, RESULTS_PATTERN);
        List<ReplayCatalogEntry> results = new ArrayList<ReplayCatalogEntry>(resultObjects.size());
        for (String resultObject : resultObjects) {
            ReplayCatalogEntry entry = parseCatalogEntry(resultObject);
            if (entry != null) {
                results.add(entry);
            }
        }
        String nextPageToken = findFirstGroup(json, NEXT_PAGE_TOKEN_PATTERN);
        return new ReplayCatalogPage(results, nextPageToken);
    }

    /**
     * Returns null unless id, collection_id, a known kind, valid processing, release and
     * visibility states, and both timestamps are all present. The whole entry text is searched, so
     * a matching key inside a nested object can be picked up if it comes first.
     */
    private static ReplayCatalogEntry parseCatalogEntry(String json) {
        String id = findFirstGroup(json, ID_PATTERN);
        String collectionId = findFirstGroup(json, COLLECTION_ID_PATTERN);
        AssetKind kind = parseAssetKind(findFirstGroup(json, KIND_PATTERN));
        if (id == null || collectionId == null || kind == null) {
            return null;
        }

        ProcessingState processingState = parseProcessingState(findFirstGroup(json, PROCESSING_STATE_PATTERN));
        ReleaseState releaseState = parseReleaseState(findFirstGroup(json, RELEASE_STATE_PATTERN));
        ReplayVisibility visibility = parseReplayVisibility(findFirstGroup(json, VISIBILITY_PATTERN));
        Instant createdAt = parseInstant(findFirstGroup(json, CREATED_AT_PATTERN));
        Instant updatedAt = parseInstant(findFirstGroup(json, UPDATED_AT_PATTERN));
        if (processingState == null || releaseState == null || visibility == null || createdAt == null || updatedAt == null) {
            return null;
        }

        // The three flags default to false when absent. Optional fields below are set on the
        // builder only when present and valid.
        ReplayCatalogEntry.Builder builder = ReplayCatalogEntry.builder(id, collectionId, kind)
            .processingState(processingState)
            .releaseState(releaseState)
            .visibility(visibility)
            .createdAt(createdAt)
            .updatedAt(updatedAt)
            .thumbnailReady(findBoolean(json, THUMBNAIL_READY_PATTERN))
            .playbackEligible(findBoolean(json, PLAYBACK_ELIGIBLE_PATTERN))
            .expired(findBoolean(json, EXPIRED_PATTERN));

        EventKind eventKind = parseEventKind(findFirstGroup(json, EVENT_KIND_PATTERN));
        if (eventKind != null) {
            builder.eventKind(eventKind);
        }
        AssetRelationship viewerRelation = parseAssetRelationship(findFirstGroup(json, VIEWER_RELATION_PATTERN));
        if (viewerRelation != null) {
            builder.viewerRelation(viewerRelation);
        }

        Long durationTicks = findLong(json, DURATION_TICKS_PATTERN);
        if (durationTicks != null) {
            builder.durationTicks(durationTicks);
        }

        String watchUrl = findFirstGroup(json, WATCH_URL_PATTERN);
        if (watchUrl != null && !watchUrl.isEmpty()) {
            builder.watchUrl(watchUrl);
        }

        List<AssetParticipant> participants = parseParticipants(json);
        if (!participants.isEmpty()) {
            builder.participants(participants);
        }

        return builder.build();
    }

    /**
     * Participants lacking a valid UUID or a known relation are skipped. An absent or empty array
     * gives an empty list, which leaves the builder's participants unset.
     */
    private static List<AssetParticipant> parseParticipants(String json) {
        List<String> participantObjects = findObjectList(json, PARTICIPANTS_PATTERN);
        if (participantObjects.isEmpty()) {
            return Collections.emptyList();
        }
        List<AssetParticipant> participants = new ArrayList<AssetParticipant>(participantObjects.size());
        for (String participantObject : participantObjects) {
            UUID playerUuid = parseUuid(findFirstGroup(participantObject, PLAYER_UUID_PATTERN));
            AssetRelationship relation = parseAssetRelationship(findFirstGroup(participantObject, RELATION_PATTERN));
            if (playerUuid != null && relation != null) {
                participants.add(new AssetParticipant(playerUuid, relation));
            }
        }
        return participants;
    }

    // ---------------------------------------------------------------------
    // Watch ticket
    // ---------------------------------------------------------------------

    public static byte[] buildWatchTicketBody(WatchTicketRequest request) {
        // With no viewer UUID the body is zero bytes, not an empty JSON object. UUID text holds
        // only hex digits and hyphens, so it needs no escaping inside the quotes.
        if (request == null || !request.viewerPlayerUuid().isPresent()) {
            return new byte[0];
        }
        String body = "{\"viewer_player_uuid\":\"" + request.viewerPlayerUuid().get().toString() + "\"}";
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private static final Pattern ASSET_ID_PATTERN = Pattern.compile("\"asset_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern TICKET_PATTERN = Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern REDEMPTION_URL_PATTERN = Pattern.compile("\"redemption_url\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EXPIRES_AT_PATTERN = Pattern.compile("\"expires_at\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EXPIRES_IN_PATTERN = Pattern.compile("\"expires_in\"\\s*:\\s*(-?\\d+)");
    private static final Pattern SINGLE_USE_PATTERN = Pattern.compile("\"single_use\"\\s*:\\s*(true|false)");
    private static final Pattern RETRY_AFTER_SECONDS_PATTERN = Pattern.compile("\"retry_after_seconds\"\\s*:\\s*(-?\\d+)");
    private static final Pattern PLAYBACK_PATTERN = Pattern.compile("\"playback\"\\s*:\\s*\\[");
    private static final Pattern REPLAY_ID_PATTERN = Pattern.compile("\"replay_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SEQUENCE_INDEX_PATTERN = Pattern.compile("\"sequence_index\"\\s*:\\s*(-?\\d+)");
    private static final Pattern START_TICK_PATTERN = Pattern.compile("\"start_tick\"\\s*:\\s*(-?\\d+)");
    private static final Pattern END_TICK_PATTERN = Pattern.compile("\"end_tick\"\\s*:\\s*(-?\\d+)");

    /**
     * Returns null for a null body, a missing asset_id or any missing required field. Status 202
     * yields a preparing result, and every other status code is read as a ready ticket.
     */
    public static WatchTicketResult parseWatchTicketResult(int statusCode, String json) {
        if (json == null) {
            return null;
        }
        String assetId = findFirstGroup(json, ASSET_ID_PATTERN);
        if (assetId == null) {
            return null;
        }

        // 202 Accepted: the asset is still being prepared.
        if (statusCode == 202) {
            // A preparing result needs a known processing state. A missing retry_after_seconds
            // becomes 0, and intValue keeps only the low 32 bits of a larger number.
            ProcessingState processingState = parseProcessingState(findFirstGroup(json, PROCESSING_STATE_PATTERN));
            if (processingState == null) {
                return null;
            }
            Long retryAfterSeconds = findLong(json, RETRY_AFTER_SECONDS_PATTERN);
            return WatchTicketResult.preparing(assetId, processingState, retryAfterSeconds == null ? 0 : retryAfterSeconds.intValue());
        }

        // A ready ticket requires the ticket text and a parseable expires_at.
        String ticket = findFirstGroup(json, TICKET_PATTERN);
        Instant expiresAt = parseInstant(findFirstGroup(json, EXPIRES_AT_PATTERN));
        if (ticket == null || expiresAt == null) {
            return null;
        }

        // A missing expires_in is passed on as 0.
        Long expiresIn = findLong(json, EXPIRES_IN_PATTERN);
        String redemptionUrlText = findFirstGroup(json, REDEMPTION_URL_PATTERN);
        URI redemptionUrl = null;
        // An absent redemption_url stays null, but one that URI.create rejects makes the whole
        // result null.
        if (redemptionUrlText != null) {
            try {
                redemptionUrl = URI.create(redemptionUrlText);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        String singleUseText = findFirstGroup(json, SINGLE_USE_PATTERN);
        // Unlike the catalog flags, single_use defaults to true when absent; only an explicit
        // false turns it off.
        boolean singleUse = singleUseText == null || Boolean.parseBoolean(singleUseText);

        return WatchTicketResult.ready(
            assetId,
            ticket,
            redemptionUrl,
            parsePlaybackSegments(json),
            expiresAt,
            expiresIn == null ? 0L : expiresIn.longValue(),
            singleUse
        );
    }

    /**
     * Segments lacking any of replay_id, sequence_index, start_tick or end_tick are dropped, and
     * the rest keep array order. sequence_index is narrowed to int.
     */
    private static List<WatchTicketResult.PlaybackSegment> parsePlaybackSegments(String json) {
        List<String> segmentObjects = findObjectList(json, PLAYBACK_PATTERN);
        List<WatchTicketResult.PlaybackSegment> segments = new ArrayList<WatchTicketResult.PlaybackSegment>(segmentObjects.size());
        for (String segmentObject : segmentObjects) {
            String replayId = findFirstGroup(segmentObject, REPLAY_ID_PATTERN);
            Long sequenceIndex = findLong(segmentObject, SEQUENCE_INDEX_PATTERN);
            Long startTick = findLong(segmentObject, START_TICK_PATTERN);
            Long endTick = findLong(segmentObject, END_TICK_PATTERN);
            if (replayId != null && sequenceIndex != null && startTick != null && endTick != null) {
                segments.add(new WatchTicketResult.PlaybackSegment(replayId, sequenceIndex.intValue(), startTick.longValue(), endTick.longValue()));
            }
        }
        return segments;
    }

    // ---------------------------------------------------------------------
    // Enum and value helpers
    // ---------------------------------------------------------------------

    private static AssetKind parseAssetKind(String value) {
        // For asset kind, event kind and relation, the text must equal the constant name apart
        // from surrounding whitespace; unknown names return null.
        if (value == null) {
            return null;
        }
        try {
            return AssetKind.valueOf(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static EventKind parseEventKind(String value) {
        if (value == null) {
            return null;
        }
        try {
            return EventKind.valueOf(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static AssetRelationship parseAssetRelationship(String value) {
        if (value == null) {
            return null;
        }
        try {
            return AssetRelationship.valueOf(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts standard hyphenated UUID text; anything UUID.fromString rejects returns null.
     */
    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ProcessingState parseProcessingState(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Upper-casing with the root locale lets lower-case text resolve to the constant name
            // under the same rules whatever the default locale.
            return ProcessingState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ReleaseState parseReleaseState(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ReleaseState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ReplayVisibility parseReplayVisibility(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ReplayVisibility.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Empty or unparseable text returns null, which invalidates a catalog entry or a ready ticket.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Returns the first match anywhere in the given text after JSON unescaping, or null when the
     * key is absent.
     */
    private static String findFirstGroup(String json, Pattern pattern) {
        if (json == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(json);
        return matcher.find() ? unescapeJson(matcher.group(1)) : null;
    }

    /**
     * Re-quotes the captured text and parses it as a JSON string literal, so escape sequences such
     * as \n become real characters. If the codec rejects it, the raw captured text is returned.
     */
    private static String unescapeJson(String value) {
        try {
            return (String) JsonCodec.parse('"' + value + '"');
        } catch (IOException malformed) {
            return value;
        }
    }

    /**
     * Returns false for null text or an absent key.
     */
    private static boolean findBoolean(String json, Pattern pattern) {
        if (json == null) {
            return false;
        }
        Matcher matcher = pattern.matcher(json);
        return matcher.find() && Boolean.parseBoolean(matcher.group(1));
    }

    /**
     * A number too large for a long makes parseLong throw, and that is returned as null, the same
     * as a missing field.
     */
    private static Long findLong(String json, Pattern pattern) {
        String value = findFirstGroup(json, pattern);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Returns the raw text of each top-level object inside the array that follows the match.
    private static List<String> findObjectList(String json, Pattern arrayOpenPattern) {
        // Scanning starts at the array's '[', so that bracket sets depth to 1, and a top-level
        // object is one that opens and closes at that depth. Example: [{"a":{"b":1}},{"c":2}]
        // keeps objectStart on the outer first object while the nested one is open, and returns
        // two substrings.
        List<String> objects = new ArrayList<String>();
        Matcher matcher = arrayOpenPattern.matcher(json);
        if (!matcher.find()) {
            return objects;
        }

        int length = json.length();
        int depth = 0;
        // Brackets inside string values are ignored. A backslash skips the next character, so an
        // escaped quote does not end the string.
        boolean inString = false;
        int objectStart = -1;
        for (int i = matcher.end() - 1; i < length; i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
                continue;
            }

            if (c == '{' || c == '[') {
                if (c == '{' && objectStart < 0) {
                    objectStart = i;
                }
                depth++;
                continue;
            }

            if (c == '}' || c == ']') {
                depth--;
                // Depth back at 1 means a top-level object just closed. Nested objects close at
                // higher depths and stay part of their outer object.
                if (c == '}' && objectStart >= 0 && depth == 1) {
                    objects.add(json.substring(objectStart, i + 1));
                    objectStart = -1;
                } else if (c == ']' && depth == 0) {
                    // The array's own closing bracket ends the scan. An unterminated array returns
                    // the objects found up to the end of the text.
                    return objects;
                }
            }
        }

        return objects;
    }
}
