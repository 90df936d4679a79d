/*
 * Connects game players to Crowd Control. One CrowdControl client, built only when credentials are
 * configured, tracks a CCPlayer for each username-derived UUID. The cc4j callbacks registered in
 * addAndHook and onEffectTrigger become BridgeEvent objects on a FIFO queue. Lua drains that queue
 * through poll and answers effects through respond, which routes each answer back to the CCPlayer
 * recorded under the request id. Wherever link, reconnect, unlink or the presence hooks remove a
 * player, they clear its hooked and socketConnected entries with it, so a re-added player gets
 * fresh listeners. With no credentials the client is null and most methods return early or report
 * failure.
 */
package live.crowdcontrol.pz;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import live.crowdcontrol.cc4j.CCEventType;
import live.crowdcontrol.cc4j.CCPlayer;
import live.crowdcontrol.cc4j.CrowdControl;
import live.crowdcontrol.cc4j.util.EventManager;
import live.crowdcontrol.cc4j.websocket.UserToken;
import live.crowdcontrol.cc4j.websocket.data.CCInstantEffectResponse;
import live.crowdcontrol.cc4j.websocket.data.CCTimedEffectResponse;
import live.crowdcontrol.cc4j.websocket.data.ResponseStatus;
import live.crowdcontrol.cc4j.websocket.payload.CCUserRecord;
import live.crowdcontrol.cc4j.websocket.payload.PublicEffectPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge orchestrator: owns the CrowdControl client and translates between
 * cc4j callbacks and the in-memory event queue that the Lua side drains.
 */
public final class BridgeCore {

    /**
     * Lua reads this through version(), and the agent entry point stores it in the JVM-wide loaded
     * marker property.
     */
    public static final String VERSION = "2.0.1";

    private static final Logger log = LoggerFactory.getLogger("CCBridge");

    private final BridgeConfig config;
    /**
     * Null when no app id is configured. Each method that uses it checks for null first, except
     * respond. respond only reaches it through a pending request, and only an effect callback from
     * this client can create one.
     */
    private final CrowdControl cc;

    // FIFO of events for the Lua poll.
    private final ConcurrentLinkedQueue<BridgeEvent> events = new ConcurrentLinkedQueue<>();

    // requestId -> source player, so a later respond() can find its way back.
    private final Map<UUID, CCPlayer> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Used as a set, so repeated registerEffects calls hand each id to cc4j only once.
     */
    private final Map<String, Boolean> registeredEffects = new ConcurrentHashMap<>();
    /**
     * Read by status, written only by the CONNECTED and DISCONNECTED listeners, and cleared
     * whenever a player is removed.
     */
    private final Map<UUID, Boolean> socketConnected = new ConcurrentHashMap<>(); // per-player pubsub connection state
    private final Map<UUID, Boolean> hooked = new ConcurrentHashMap<>();          // guards against registering listeners twice

    /**
     * Builds a public client with no secret when config reports one, otherwise a confidential
     * client with the app secret. Both are given dataDir.
     */
    public BridgeCore(BridgeConfig config) {
        this.config = config;
        if (config.hasCredentials()) {
            this.cc = config.isPublicClient()
                    ? new CrowdControl(config.gameId, config.gamePackId, config.appId, config.dataDir)
                    : new CrowdControl(config.gameId, config.gamePackId, config.appId, config.appSecret, config.dataDir);
            log.info("Crowd Control bridge {} ready (game-pack {}, {} client)", VERSION, config.gamePackId,
                    config.isPublicClient() ? "public/PKCE" : "confidential");
        } else {
            // Leaving cc null keeps the bridge idle instead of failing agent startup, and the
            // warning names the properties file to fill in.
            cc = null;
            log.warn("No app-id in {} - bridge is idle until configured.", config.dataDir.resolve("ccbridge.properties"));
        }
    }

    /** Stable player uuid derived from the username, ignoring case. */
    static UUID uuidFor(String username) {
        // The fixed prefix and lowercasing make the id depend only on the name, so "Bob" and "bob"
        // give the same name-based UUID on every run. That UUID is also the base name of the
        // player's stored .token file.
        return UUID.nameUUIDFromBytes(("pz-cc:" + username.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    public String version() {
        return VERSION;
    }

    // ---- Lua poll buffer ----

    public List<BridgeEvent> poll() {
        // Returns the shared empty list without allocating when nothing is queued.
        if (events.isEmpty()) {
            return List.of();
        }
        List<BridgeEvent> drained = new ArrayList<>();
        BridgeEvent ev;
        // Drains until the queue reports empty. Events added by callbacks during the drain are
        // either included here or left for the next poll.
        while ((ev = events.poll()) != null) {
            drained.add(ev);
        }
        return drained;
    }

    public void registerEffects(List<String> effectIds) {
        if (cc == null) {
            return;
        }
        for (String id : effectIds) {
            // putIfAbsent returns null only for a new id, so addEffect runs once per id. An id
            // that cc4j rejects stays recorded and is not retried on later calls.
            if (registeredEffects.putIfAbsent(id, Boolean.TRUE) == null && !cc.addEffect(id, this::onEffectTrigger)) {
                log.warn("Effect id rejected by cc4j: {}", id);
            }
        }
        // The logged count is every id recorded so far, not just this call's ids.
        log.info("Registered {} effects", registeredEffects.size());
    }

    // ---- Linking ----

    public Object[] link(String username) {
        // Results are arrays that LuaBinder pushes as multiple Lua return values: {true} on
        // success, {false, message} on failure.
        if (cc == null) {
            return new Object[] {false, "The bridge has no Crowd Control app credentials configured."};
        }
        UUID uuid = uuidFor(username);
        CCPlayer player = cc.getPlayer(uuid);

        // With no CCPlayer yet, addAndHook creates one and attaches the listener that will report
        // the auth code.
        if (player == null) {
            addAndHook(username, uuid);
            return new Object[] {true}; // code arrives later via the GENERATED_AUTH_CODE event
        }
        // A player that already has a token is refused. One without a token gets a new code
        // through the listener it already has.
        UserToken token = player.getUserToken();
        if (token != null) {
            return new Object[] {false, "Already linked as " + token.getName() + ". Use /cc unlink first."};
        }
        player.regenerateAuthCode();
        return new Object[] {true};
    }

    /**
     * Re-attach the player's CC session, resuming from a stored token when one exists
     * and otherwise starting a fresh link.
     */
    public Object[] reconnect(String username) {
        if (cc == null) {
            return new Object[] {false, "The bridge has no Crowd Control app credentials configured."};
        }
        UUID uuid = uuidFor(username);
        // Removing the old player also clears hooked, so addAndHook below registers listeners on
        // the replacement instead of returning early. It also clears socketConnected, so status
        // stops reporting the old connection.
        if (cc.getPlayer(uuid) != null) {
            cc.removePlayer(uuid); // drop the stale CCPlayer
            hooked.remove(uuid);
            socketConnected.remove(uuid);
        }
        // Checks the same token file name that playerOnline checks; its presence decides between
        // resuming and a fresh link.
        if (Files.exists(config.dataDir.resolve(uuid + ".token"))) {
            log.info("Reconnecting {} with their stored token", username);
            addAndHook(username, uuid); // AUTHENTICATED arrives asynchronously
            return new Object[] {true, "reconnected"};
        }
        Object[] result = link(username); // no stored token: fresh link flow
        // Turns link's {true} into {true, "code"} so Lua can tell a new code flow from a resume;
        // failures pass through unchanged.
        return Boolean.TRUE.equals(result[0]) ? new Object[] {true, "code"} : result;
    }

    public void unlink(String username) {
        if (cc == null) {
            return;
        }
        UUID uuid = uuidFor(username);
        CCPlayer player = cc.getPlayer(uuid);
        if (player == null) {
            return;
        }
        // The finally block drops the local state even if stopping the session or clearing the
        // token throws.
        try {
            player.stopSession();
            player.clearToken();
        } finally {
            cc.removePlayer(uuid);
            hooked.remove(uuid);
            socketConnected.remove(uuid);
        }
    }

    /** Open an http(s) URL in the OS default browser. */
    public boolean openUrl(String url) {
        // Only http and https URLs are accepted, so other schemes never reach the OS launcher.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return false;
        }
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            // Picks the launcher by a substring of the OS name. A true result means the process
            // started, not that a page was shown.
            if (os.contains("win")) {
                // rundll32 hands the URL to the default browser without cmd.exe's metacharacter parsing
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
            log.info("Opened {} in the default browser", url);
            return true;
        } catch (Exception e) {
            // Any launch failure, such as a missing xdg-open, is logged and reported as false.
            log.warn("Could not open a browser for {}", url, e);
            return false;
        }
    }

    /**
     * Also works without credentials, then reporting linked, sessionActive and connected all as
     * false. LinkedHashMap keeps the keys in insertion order.
     */
    public Map<String, Object> status(String username) {
        Map<String, Object> out = new LinkedHashMap<>();
        UUID uuid = uuidFor(username);
        CCPlayer player = cc != null ? cc.getPlayer(uuid) : null;
        UserToken token = player != null ? player.getUserToken() : null;
        out.put("linked", token != null);
        if (token != null) {
            out.put("ccName", token.getName());
        }
        // A session counts as active when cc4j reports a game session id.
        out.put("sessionActive", player != null && player.getGameSessionId() != null);
        // A missing entry, as after a removal, reads as not connected.
        out.put("connected", Boolean.TRUE.equals(socketConnected.get(uuid)));
        return out;
    }

    // ---- Presence hooks ----

    public void playerOnline(String username) {
        if (cc == null) {
            return;
        }
        UUID uuid = uuidFor(username);
        // A player who is already tracked is left alone, so repeated online calls never replace a
        // live CCPlayer.
        if (cc.getPlayer(uuid) != null) {
            return;
        }
        // Only players with a stored token are resumed automatically; others stay untracked until
        // they link.
        if (Files.exists(config.dataDir.resolve(uuid + ".token"))) {
            log.info("{} has a stored Crowd Control token, resuming", username);
            addAndHook(username, uuid);
        }
    }

    public void playerOffline(String username) {
        if (cc == null) {
            return;
        }
        UUID uuid = uuidFor(username);
        // Keeps the token file, so a later playerOnline resumes without a new link. It clears
        // hooked for the same reason reconnect does.
        if (cc.getPlayer(uuid) != null) {
            cc.removePlayer(uuid);
            hooked.remove(uuid);
            socketConnected.remove(uuid);
        }
    }

    // ---- Effect responses from Lua ----

    public void respond(String requestIdStr, String status, String message, long timeRemainingMs) {
        UUID requestId;
        try {
            // Lua passes ids as strings. A malformed one cannot match any pending request, so it
            // is logged and dropped.
            requestId = UUID.fromString(requestIdStr);
        } catch (IllegalArgumentException e) {
            log.warn("Lua sent an invalid requestId: {}", requestIdStr);
            return;
        }
        CCPlayer source = pendingRequests.get(requestId);
        // Unknown ids, such as answers after a terminal status already removed the entry, get only
        // a debug log.
        if (source == null) {
            log.debug("Response for unknown/expired request {} ({})", requestId, status);
            return;
        }
        // A null message is sent as an empty string.
        String msg = message == null ? "" : message;
        // Instant results and timedEnd are terminal and remove the entry. timedBegin, timedPause
        // and timedResume keep it, so later answers for the same timed effect still find their
        // player. Pause and resume act through the client by request id and send no response.
        // Example: timedBegin with 30000 sends TIMED_BEGIN with 30000 ms remaining, and a later
        // timedEnd sends TIMED_END with 0.
        switch (status) {
            case "success" -> { source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.SUCCESS, msg)); pendingRequests.remove(requestId); }
            case "failTemporary" -> { source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_TEMPORARY, msg)); pendingRequests.remove(requestId); }
            case "failPermanent" -> { source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_PERMANENT, msg)); pendingRequests.remove(requestId); }
            case "timedBegin" -> source.sendResponse(new CCTimedEffectResponse(requestId, ResponseStatus.TIMED_BEGIN, msg, timeRemainingMs));
            case "timedPause" -> cc.pauseByRequestId(requestId);
            case "timedResume" -> cc.resumeByRequestId(requestId);
            case "timedEnd" -> { source.sendResponse(new CCTimedEffectResponse(requestId, ResponseStatus.TIMED_END, msg, 0L)); pendingRequests.remove(requestId); }
            default -> log.warn("Lua sent unknown response status '{}' for {}", status, requestId);
        }
    }

    /**
     * The agent registers this as a JVM shutdown hook.
     */
    public void shutdown() {
        if (cc != null) {
            log.info("Shutting down Crowd Control bridge");
            cc.close();
        }
    }

    // ---- cc4j -> event queue ----

    private void onEffectTrigger(PublicEffectPayload payload, CCPlayer source) {
        UUID requestId = payload.getRequestId();
        // uuidToUsername only knows players added through addAndHook. A request for any other
        // source is refused with a temporary failure and never queued.
        String username = uuidToUsername.get(source.getUuid());
        if (username == null) {
            source.sendResponse(new CCInstantEffectResponse(requestId, ResponseStatus.FAIL_TEMPORARY, "Streamer is not on the server."));
            return;
        }
        // Recorded before queueing, so a respond for this id finds its source player however
        // quickly Lua answers.
        pendingRequests.put(requestId, source);

        CCUserRecord requester = payload.getRequester();
        // Anonymous requests carry no viewer name.
        String viewer = (payload.isAnonymous() || requester == null) ? "" : requester.getName();

        // Quantity is clamped to at least 1, so a payload quantity of 0 arrives in Lua as 1;
        // durationMs comes straight from the effect.
        events.add(BridgeEvent.builder("effect")
                .put("requestId", requestId.toString())
                .put("effectId", payload.getEffect().getEffectId())
                .put("player", username)
                .put("viewer", viewer)
                .put("durationMs", payload.getEffect().getDurationMillis())
                .put("quantity", Math.max(1, payload.getQuantity()))
                .build());
    }

    /**
     * Reverse of uuidFor, filled by addAndHook. Effect callbacks only see the player's UUID, and
     * this map lets them name the game player.
     */
    private final Map<UUID, String> uuidToUsername = new ConcurrentHashMap<>();

    /**
     * The username map and addPlayer are updated on every call, but listeners are attached only
     * the first time for a UUID, until hooked is cleared. The listeners capture this CCPlayer
     * instance. After a removal the hooked entry must go too, or the new instance would get no
     * listeners.
     */
    private void addAndHook(String username, UUID uuid) {
        uuidToUsername.put(uuid, username);
        CCPlayer player = cc.addPlayer(uuid);
        if (hooked.putIfAbsent(uuid, Boolean.TRUE) != null) {
            return; // listeners already registered for this uuid
        }
        EventManager em = player.getEventManager();

        // The auth code event carries the code, the player's auth URL and a fixed expiresInSec of
        // 180.
        em.registerEventConsumer(CCEventType.GENERATED_AUTH_CODE, payload -> events.add(BridgeEvent.builder("authCode")
                .put("player", username).put("code", payload.code()).put("url", player.getAuthUrl()).put("expiresInSec", 180L).build()));

        em.registerEventRunnable(CCEventType.AUTHENTICATED, () -> {
            UserToken token = player.getUserToken();
            events.add(BridgeEvent.builder("authRedeemed").put("player", username).put("ccName", token != null ? token.getName() : "").build());
            // Auto-start is skipped when a session already exists. The delayed call runs on the
            // client's timed effect pool after 3 seconds.
            if (config.autoStartSession && player.getGameSessionId() == null) {
                // start the session after a short delay
                cc.getTimedEffectPool().schedule(() -> startSession(username, player), 3, TimeUnit.SECONDS);
            }
        });

        // Both kinds of auth failure use the authError type, so Lua has a single path for
        // prompting a relink.
        em.registerEventConsumer(CCEventType.ERRORED_AUTH_CODE, payload -> events.add(BridgeEvent.builder("authError")
                .put("player", username).put("message", "Auth code failed or expired - use /cc link to get a new one.").build()));

        em.registerEventRunnable(CCEventType.AUTH_EXPIRED, () -> events.add(BridgeEvent.builder("authError")
                .put("player", username).put("message", "Your Crowd Control login expired - use /cc link to sign in again.").build()));

        // A missing token gives an empty ccName rather than null.
        em.registerEventConsumer(CCEventType.SESSION_STARTED, payload -> {
            UserToken token = player.getUserToken();
            events.add(BridgeEvent.builder("sessionStarted").put("player", username).put("ccName", token != null ? token.getName() : "").build());
        });

        em.registerEventConsumer(CCEventType.SESSION_STOPPED, payload -> events.add(BridgeEvent.builder("sessionStopped")
                .put("player", username).build()));

        // The connection listeners also keep socketConnected current for status.
        em.registerEventRunnable(CCEventType.CONNECTED, () -> {
            socketConnected.put(uuid, Boolean.TRUE);
            events.add(BridgeEvent.builder("status").put("connected", true).put("message", "pubsub connected for " + username).build());
        });

        em.registerEventConsumer(CCEventType.DISCONNECTED, closeData -> {
            socketConnected.put(uuid, Boolean.FALSE);
            events.add(BridgeEvent.builder("status").put("connected", false).put("message", "pubsub disconnected for " + username).build());
        });
    }

    /**
     * Success is reported only through the SESSION_STARTED listener, so this callback queues an
     * event only on failure.
     */
    private void startSession(String username, CCPlayer player) {
        player.startSession().whenComplete((result, err) -> {
            if (err != null) {
                // Surface the failure to Lua.
                log.warn("Failed to start session for {}", username, err);
                events.add(BridgeEvent.builder("authError").put("player", username)
                        .put("message", "Could not start the Crowd Control session - try /cc unlink and /cc link.").build());
            }
        });
    }
}
