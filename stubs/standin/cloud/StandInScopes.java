// Stand-in of the replay cloud for this project's tests and runs: its match-scope side
// (replay collections, their assets and timeline events, the catalogue and watch tickets).
package standin.cloud;

import static standin.cloud.StandInCloud.error;
import static standin.cloud.StandInCloud.json;
import static standin.cloud.StandInCloud.list;
import static standin.cloud.StandInCloud.number;
import static standin.cloud.StandInCloud.obj;
import static standin.cloud.StandInCloud.object;
import static standin.cloud.StandInCloud.optionalText;
import static standin.cloud.StandInCloud.text;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.StandInCloud.Reply;
import standin.cloud.StandInCloud.Request;

/**
 * The {@code /v1/recorder/...} routes. A collection is kept in {@code collections/<id>.json}
 * with its participants, teams, metadata, segments and timeline events; finalising it makes it
 * ready at once and adds its FULL_MATCH asset. Assets are kept in {@code assets/<id>.json},
 * tickets in {@code tickets/}. Failures carry {@code failure_code} and {@code retryable}.
 */
final class StandInScopes {

    private static final Pattern COLLECTION_ROUTE =
            Pattern.compile("/v1/recorder/replay-collections/([^/]+)(/(finalize|assets|hold|release|revoke))?");
    private static final Pattern TICKET_ROUTE = Pattern.compile("/v1/recorder/replay-assets/([^/]+)/watch-tickets");
    private static final Set<String> ASSET_KINDS = Set.of("FULL_MATCH", "EVENT_CLIP", "CUSTOM_CLIP", "HIGHLIGHT");

    private final StandInCloud cloud;

    StandInScopes(final StandInCloud cloud) {
        this.cloud = cloud;
    }

    /** Runs under the cloud's lock; waiting for a terminal state releases it. */
    Reply route(final Request request) throws IOException, InterruptedException {
        final String call = request.method + " " + request.path;
        switch (call) {
            case "GET /v1/recorder/external-recordings":
                return externalRecording(StandInCloud.query(request.query), 0L);
            case "POST /v1/recorder/external-recordings/await-terminal": {
                final Map<String, Object> body = object(request);
                final Map<String, String> ids = Map.of("integration_key", text(body, "integration_key"),
                        "external_recording_id", text(body, "external_recording_id"));
                return externalRecording(ids, Math.min(30_000L, Math.max(1L, number(body, "timeout_ms"))));
            }
            case "POST /v1/recorder/replay-collections":
                return open(object(request), request.header("Idempotency-Key"));
            case "POST /v1/recorder/timeline-events/batch":
                return batch(object(request), false);
            case "POST /v1/recorder/replay-assets/batch":
                return batch(object(request), true);
            case "GET /v1/recorder/replay-assets":
                return catalog(StandInCloud.query(request.query));
            default:
                break;
        }
        final Matcher ticket = TICKET_ROUTE.matcher(request.path);
        if (request.method.equals("POST") && ticket.matches()) {
            return watchTicket(ticket.group(1), text(object(request), "viewer_player_uuid"));
        }
        final Matcher route = COLLECTION_ROUTE.matcher(request.path);
        if (!request.method.equals("POST") || !route.matches()) {
            return error(404, "NOT_FOUND", "no route " + call);
        }
        final Map<String, Object> collection = cloud.load("collections", route.group(1));
        if (collection == null) {
            return error(404, "COLLECTION_NOT_FOUND", "no collection " + route.group(1));
        }
        final String action = route.group(3) == null ? "update" : route.group(3);
        switch (action) {
            case "update": return update(collection, object(request));
            case "finalize": return finalise(collection, object(request));
            case "assets": return createAsset(collection, object(request), request.header("Idempotency-Key"));
            default: return transition(collection, action);
        }
    }

    private Reply open(final Map<String, Object> body, final String idempotencyKey) throws IOException {
        for (final String field : new String[] {"external_match_id", "category", "mode", "policy_id"}) {
            text(body, field);
        }
        if (number(body, "start_tick") < 0) {
            throw new IllegalArgumentException("start_tick must not be negative");
        }
        if (cloud.load("servers", text(body, "server_id")) == null) {
            return error(404, "SERVER_NOT_FOUND", "no server " + body.get("server_id"));
        }
        final Map<String, Object> earlier = cloud.findBy("collections", "idempotency_key", idempotencyKey);
        if (earlier != null) {
            return json(200, obj("id", earlier.get("id"), "processing_state", earlier.get("processing_state")));
        }
        final String id = UUID.randomUUID().toString();
        final Map<String, Object> collection = new LinkedHashMap<>(body);
        collection.put("id", id);
        collection.put("idempotency_key", idempotencyKey);
        collection.put("processing_state", "recording");
        collection.put("release_state", "released");
        collection.put("created_at", Instant.now().toString());
        cloud.save("collections", id, collection);
        return json(201, obj("id", id, "processing_state", "recording"));
    }

    private Reply update(final Map<String, Object> collection, final Map<String, Object> body) throws IOException {
        if (!"recording".equals(collection.get("processing_state"))) {
            return error(422, "COLLECTION_FINALIZED", "the collection is already finalised");
        }
        merge(collection, body.get("participants_joined"), body.get("teams"), body.get("metadata"));
        final List<Object> participants = new ArrayList<>(list(collection.get("participants")));
        for (final Object left : list(body.get("participants_left"))) {
            for (final Object entry : participants) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> participant = (Map<String, Object>) entry;
                if (left.equals(participant.get("player_uuid"))) {
                    participant.put("left_at", Instant.now().toString());
                }
            }
        }
        collection.put("participants", participants);
        cloud.save("collections", (String) collection.get("id"), collection);
        return new Reply(204, "", null);
    }

    /** Participants replace by UUID and teams by key; metadata keys are merged in. */
    @SuppressWarnings("unchecked")
    private static void merge(final Map<String, Object> collection, final Object participants, final Object teams,
            final Object metadata) {
        collection.put("participants", replaceBy(collection.get("participants"), participants, "player_uuid"));
        collection.put("teams", replaceBy(collection.get("teams"), teams, "key"));
        final Map<String, Object> merged = new LinkedHashMap<>();
        if (collection.get("metadata") instanceof Map) {
            merged.putAll((Map<String, Object>) collection.get("metadata"));
        }
        if (metadata instanceof Map) {
            merged.putAll((Map<String, Object>) metadata);
        }
        collection.put("metadata", merged);
    }

    private static List<Object> replaceBy(final Object current, final Object incoming, final String key) {
        final Map<Object, Object> byKey = new LinkedHashMap<>();
        for (final Object entry : list(current)) {
            byKey.put(((Map<?, ?>) entry).get(key), entry);
        }
        for (final Object entry : list(incoming)) {
            if (!(entry instanceof Map) || ((Map<?, ?>) entry).get(key) == null) {
                throw new IllegalArgumentException("each entry needs " + key);
            }
            byKey.put(((Map<?, ?>) entry).get(key), entry);
        }
        return new ArrayList<>(byKey.values());
    }

    /** Closes the collection: it is ready at once, with one FULL_MATCH asset for its participants. */
    private Reply finalise(final Map<String, Object> collection, final Map<String, Object> body) throws IOException {
        if (collection.get("asset_id") == null) {
            final long end = number(body, "end_tick");
            if (end < (Long) collection.get("start_tick")) {
                throw new IllegalArgumentException("end_tick is before the collection's start_tick");
            }
            merge(collection, body.get("participants"), body.get("teams"), body.get("metadata"));
            if (body.get("segments") != null) {
                collection.put("segments", replaceBy(collection.get("segments"), body.get("segments"), "sequence_index"));
            }
            collection.put("end_tick", end);
            collection.put("processing_state", "ready");
            collection.put("playable_at", Instant.now().toString());
            final Map<String, Object> relationships = new LinkedHashMap<>();
            for (final Object participant : list(collection.get("participants"))) {
                relationships.put((String) ((Map<?, ?>) participant).get("player_uuid"), "PARTICIPANT");
            }
            final Map<String, Object> asset = newAsset(collection, "FULL_MATCH", null,
                    (Long) collection.get("start_tick"), end, relationships);
            collection.put("asset_id", asset.get("id"));
            cloud.save("collections", (String) collection.get("id"), collection);
            cloud.notifyAll();
        }
        return json(200, record(collection, cloud.load("assets", (String) collection.get("asset_id"))));
    }

    private Reply createAsset(final Map<String, Object> collection, final Map<String, Object> body,
            final String idempotencyKey) throws IOException {
        final Map<String, Object> earlier = cloud.findBy("assets", "idempotency_key", idempotencyKey);
        if (earlier != null) {
            return json(200, record(collection, earlier));
        }
        final Map<String, Object> relationships = new LinkedHashMap<>();
        for (final Object entry : list(body.get("relationships"))) {
            relationships.put((String) ((Map<?, ?>) entry).get("player_uuid"), ((Map<?, ?>) entry).get("relation"));
        }
        text(body, "segment_id");
        final Map<String, Object> asset = newAsset(collection, text(body, "kind"), optionalText(body, "event_kind"),
                number(body, "start_tick"), number(body, "end_tick"), relationships);
        asset.put("segment_id", body.get("segment_id"));
        asset.put("idempotency_key", idempotencyKey);
        cloud.save("assets", (String) asset.get("id"), asset);
        return json(201, record(collection, asset));
    }

    private Map<String, Object> newAsset(final Map<String, Object> collection, final String kind, final String eventKind,
            final long start, final long end, final Map<String, Object> relationships) throws IOException {
        if (!ASSET_KINDS.contains(kind) || start < 0 || end < start) {
            throw new IllegalArgumentException("the asset's kind or tick range is invalid");
        }
        final String now = Instant.now().toString();
        final Map<String, Object> asset = obj("id", UUID.randomUUID().toString(), "collection_id", collection.get("id"),
                "kind", kind, "event_kind", eventKind, "start_tick", start, "end_tick", end,
                "processing_state", "ready", "relationships", relationships, "created_at", now, "updated_at", now);
        cloud.save("assets", (String) asset.get("id"), asset);
        return asset;
    }

    /** The collection and asset record the finalize and asset calls answer with. */
    private Map<String, Object> record(final Map<String, Object> collection, final Map<String, Object> asset) {
        final String assetId = asset == null ? null : (String) asset.get("id");
        return obj("id", assetId == null ? collection.get("id") : assetId, "collection_id", collection.get("id"),
                "asset_id", assetId, "processing_state", asset == null ? collection.get("processing_state")
                        : asset.get("processing_state"),
                "release_state", collection.get("release_state"), "playable_at", collection.get("playable_at"),
                "resource_url", assetId == null ? null : cloud.baseUri() + "/v1/recorder/replay-assets/" + assetId,
                "watch_url", assetId == null ? null : cloud.baseUri() + "/watch/" + assetId,
                "watch_ticket_eligible", assetId != null && "released".equals(collection.get("release_state")));
    }

    /** hold, release or revoke; a revoked collection stays revoked. */
    private Reply transition(final Map<String, Object> collection, final String action) throws IOException {
        if ("revoked".equals(collection.get("release_state")) && !action.equals("revoke")) {
            return error(422, "COLLECTION_REVOKED", "a revoked collection cannot be " + action + "ed");
        }
        collection.put("release_state", action.equals("hold") ? "held" : action + "d");
        cloud.save("collections", (String) collection.get("id"), collection);
        return json(200, obj("processing_state", collection.get("processing_state"),
                "release_state", collection.get("release_state")));
    }

    /** One result per entry: accepted when its collection is known and the entry is whole. */
    @SuppressWarnings("unchecked")
    private Reply batch(final Map<String, Object> body, final boolean clips) throws IOException {
        final List<?> entries = list(body.get("entries"));
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("entries must not be empty");
        }
        final List<Object> results = new ArrayList<>();
        boolean allAccepted = true;
        for (final Object item : entries) {
            String status = "rejected";
            final Object eventId = item instanceof Map ? ((Map<?, ?>) item).get("client_event_id") : null;
            try {
                final Map<String, Object> entry = (Map<String, Object>) item;
                final Map<String, Object> collection = cloud.load("collections", text(entry, "collection_id"));
                text(entry, "client_event_id");
                if (collection != null && clips) {
                    status = "accepted";
                    if (findClip(collection, eventId) == null) {
                        final Map<String, Object> relationships = new LinkedHashMap<>();
                        for (final Object relation : list(entry.get("relationships"))) {
                            relationships.put((String) ((Map<?, ?>) relation).get("player_uuid"),
                                    ((Map<?, ?>) relation).get("relation"));
                        }
                        final Map<String, Object> asset = newAsset(collection, text(entry, "kind"),
                                text(entry, "event_kind"), number(entry, "start_tick"), number(entry, "end_tick"),
                                relationships);
                        asset.put("client_event_id", eventId);
                        asset.put("archive_id", entry.get("archive_id"));
                        cloud.save("assets", (String) asset.get("id"), asset);
                    }
                } else if (collection != null) {
                    number(entry, "tick");
                    text(entry, "label");
                    final List<Object> events = new ArrayList<>(list(collection.get("timeline_events")));
                    if (events.stream().noneMatch(event -> eventId.equals(((Map<?, ?>) event).get("client_event_id")))) {
                        events.add(entry);
                    }
                    collection.put("timeline_events", events);
                    cloud.save("collections", (String) collection.get("id"), collection);
                    status = "accepted";
                }
            } catch (final IllegalArgumentException | ClassCastException malformed) {
                status = "rejected";
            }
            allAccepted &= status.equals("accepted");
            results.add(obj("client_event_id", eventId, "status", status));
        }
        return json(allAccepted ? 200 : 207, obj("results", results));
    }

    private Map<String, Object> findClip(final Map<String, Object> collection, final Object eventId) throws IOException {
        for (final Map<String, Object> asset : cloud.all("assets")) {
            if (collection.get("id").equals(asset.get("collection_id")) && eventId.equals(asset.get("client_event_id"))) {
                return asset;
            }
        }
        return null;
    }

    /** The viewer's relation to an asset: its own relationship, else PARTICIPANT of the collection, else null. */
    private static Object relation(final Map<String, Object> asset, final Map<String, Object> collection, final String viewer) {
        final Object own = asset.get("relationships") instanceof Map ? ((Map<?, ?>) asset.get("relationships")).get(viewer) : null;
        if (own != null) {
            return own;
        }
        for (final Object participant : list(collection.get("participants"))) {
            if (viewer.equalsIgnoreCase(String.valueOf(((Map<?, ?>) participant).get("player_uuid")))) {
                return "PARTICIPANT";
            }
        }
        return null;
    }

    private Reply catalog(final Map<String, String> query) throws IOException {
        final String viewer = UUID.fromString(String.valueOf(query.get("viewer_player_uuid"))).toString();
        final List<Object> matches = new ArrayList<>();
        for (final Map<String, Object> asset : cloud.all("assets")) {
            final Map<String, Object> collection = cloud.load("collections", (String) asset.get("collection_id"));
            final Object relation = collection == null ? null : relation(asset, collection, viewer);
            if (relation == null || !matches(query, "asset_kind", asset.get("kind"))
                    || !matches(query, "viewer_relation", relation) || !matches(query, "category", collection.get("category"))
                    || !matches(query, "mode", collection.get("mode"))
                    || !matches(query, "party_event_id", collection.get("party_event_id"))
                    || !matches(query, "processing_state", asset.get("processing_state"))) {
                continue;
            }
            final List<Object> participants = new ArrayList<>();
            ((Map<?, ?>) asset.get("relationships")).forEach((uuid, kind) ->
                    participants.add(obj("player_uuid", uuid, "relation", kind)));
            final boolean released = "released".equals(collection.get("release_state"));
            matches.add(obj("id", asset.get("id"), "collection_id", asset.get("collection_id"), "kind", asset.get("kind"),
                    "event_kind", asset.get("event_kind"), "processing_state", asset.get("processing_state"),
                    "release_state", collection.get("release_state"), "visibility", "PARTICIPANTS",
                    "created_at", asset.get("created_at"), "updated_at", asset.get("updated_at"),
                    "viewer_relation", relation, "duration_ticks", (Long) asset.get("end_tick") - (Long) asset.get("start_tick"),
                    "watch_url", cloud.baseUri() + "/watch/" + asset.get("id"), "thumbnail_ready", false,
                    "playback_eligible", released && "ready".equals(asset.get("processing_state")), "expired", false,
                    "participants", participants));
        }
        final int size = StandInCloud.pageSize(query);
        final int from = Math.min(StandInCloud.pageStart(query), matches.size());
        final int to = Math.min(from + size, matches.size());
        return json(200, obj("results", new ArrayList<>(matches.subList(from, to)),
                "next_page_token", to < matches.size() ? Integer.toString(to) : null));
    }

    private static boolean matches(final Map<String, String> query, final String key, final Object value) {
        final String wanted = query.get(key);
        return wanted == null || wanted.equalsIgnoreCase(String.valueOf(value));
    }

    /** A five-minute single-use ticket over the collection's segments that cover the asset. */
    private Reply watchTicket(final String assetId, final String viewer) throws IOException {
        final Map<String, Object> asset = cloud.load("assets", assetId);
        final Map<String, Object> collection = asset == null ? null
                : cloud.load("collections", (String) asset.get("collection_id"));
        if (collection == null) {
            return error(404, "ASSET_NOT_FOUND", "no asset " + assetId);
        }
        if (relation(asset, collection, viewer) == null || !"released".equals(collection.get("release_state"))) {
            return error(403, "NOT_ALLOWED", "this viewer may not watch the asset");
        }
        if (!"ready".equals(asset.get("processing_state"))) {
            return json(202, obj("asset_id", assetId, "processing_state", asset.get("processing_state"),
                    "retry_after_seconds", 5));
        }
        final long start = (Long) asset.get("start_tick");
        final long end = (Long) asset.get("end_tick");
        final List<Object> playback = new ArrayList<>();
        for (final Object item : list(collection.get("segments"))) {
            final Map<?, ?> segment = (Map<?, ?>) item;
            final long segmentEnd = segment.get("end_tick") instanceof Long ? (Long) segment.get("end_tick") : end;
            if ((Long) segment.get("start_tick") <= end && segmentEnd >= start) {
                playback.add(obj("replay_id", segment.get("archive_id"), "sequence_index", segment.get("sequence_index"),
                        "start_tick", Math.max(start, (Long) segment.get("start_tick")), "end_tick", Math.min(end, segmentEnd)));
            }
        }
        final String ticket = StandInCloud.token();
        final Instant expires = Instant.now().plusSeconds(300);
        cloud.save("tickets", ticket, obj("ticket", ticket, "asset_id", assetId, "viewer_player_uuid", viewer,
                "expires_at", expires.toString()));
        return json(201, obj("asset_id", assetId, "ticket", ticket, "expires_at", expires.toString(), "expires_in", 300,
                "redemption_url", cloud.baseUri() + "/watch?ticket=" + ticket, "single_use", true, "playback", playback));
    }

    /**
     * The collection opened for an external recording, as a flat object of strings and booleans;
     * with {@code waitMillis} it first waits that long for the collection to be finalised.
     */
    private Reply externalRecording(final Map<String, String> ids, final long waitMillis)
            throws IOException, InterruptedException {
        final long deadline = System.currentTimeMillis() + waitMillis;
        Map<String, Object> found;
        while (true) {
            found = null;
            for (final Map<String, Object> collection : cloud.all("collections")) {
                if (ids.get("integration_key") != null
                        && ids.get("integration_key").equals(collection.get("external_recording_integration_key"))
                        && ids.get("external_recording_id") != null
                        && ids.get("external_recording_id").equals(collection.get("external_recording_id"))) {
                    found = collection;
                }
            }
            final long left = deadline - System.currentTimeMillis();
            if ((found != null && found.get("asset_id") != null) || left <= 0) {
                break;
            }
            cloud.wait(left);
        }
        if (found == null) {
            return error(404, "EXTERNAL_RECORDING_NOT_FOUND", "no collection records this external recording");
        }
        final boolean ready = found.get("asset_id") != null;
        final Map<String, Object> reply = obj("integration_key", ids.get("integration_key"),
                "external_recording_id", ids.get("external_recording_id"), "state", ready ? "READY" : "RECORDING",
                "local_collection_id", found.get("external_recording_local_collection_id"),
                "cloud_collection_id", found.get("id"));
        if (ready) {
            reply.putAll(record(found, cloud.load("assets", (String) found.get("asset_id"))));
            reply.keySet().retainAll(Set.of("integration_key", "external_recording_id", "state", "local_collection_id",
                    "cloud_collection_id", "asset_id", "processing_state", "playable_at", "resource_url", "watch_url",
                    "watch_ticket_eligible"));
        }
        return json(200, reply);
    }
}
