// Stand-in: part of the cc4j replacement (see CrowdControl). One streamer's connection.
package live.crowdcontrol.cc4j;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import live.crowdcontrol.cc4j.util.EventManager;
import live.crowdcontrol.cc4j.websocket.UserToken;
import live.crowdcontrol.cc4j.websocket.data.CCInstantEffectResponse;
import live.crowdcontrol.cc4j.websocket.data.CCTimedEffectResponse;
import live.crowdcontrol.cc4j.websocket.payload.AuthCodePayload;

public final class CCPlayer {

    private final CrowdControl cc;
    private final UUID uuid;
    private final EventManager eventManager = new EventManager();
    private volatile UserToken userToken;
    private volatile String authCode;
    private volatile String gameSessionId;

    CCPlayer(CrowdControl cc, UUID uuid) {
        this.cc = cc;
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public String getAuthUrl() {
        return cc.service.url + "/auth?player=" + uuid;
    }

    public String getGameSessionId() {
        return gameSessionId;
    }

    private Path tokenFile() {
        return cc.dataDir.resolve(uuid + ".token");
    }

    /** Signs in with the stored token when there is one, else issues a fresh auth code. */
    void connect() {
        if (cc.players.get(uuid) != this) {
            return; // removed before it connected
        }
        eventManager.dispatch(CCEventType.CONNECTED, null);
        try {
            if (Files.exists(tokenFile())) {
                userToken = new UserToken(Files.readString(tokenFile()).trim());
                eventManager.dispatch(CCEventType.AUTHENTICATED, null);
            } else {
                regenerateAuthCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void disconnect() {
        eventManager.dispatch(CCEventType.DISCONNECTED, "closed");
    }

    public void regenerateAuthCode() {
        authCode = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        eventManager.dispatch(CCEventType.GENERATED_AUTH_CODE, new AuthCodePayload(authCode));
    }

    /** The streamer redeemed a code at the auth url; a code is spent once it is right. */
    synchronized boolean redeem(String code, String name) throws IOException {
        if (authCode == null || !authCode.equals(code)) {
            eventManager.dispatch(CCEventType.ERRORED_AUTH_CODE, "wrong or spent code");
            return false;
        }
        authCode = null;
        Files.createDirectories(cc.dataDir);
        Files.writeString(tokenFile(), name);
        userToken = new UserToken(name);
        eventManager.dispatch(CCEventType.AUTHENTICATED, null);
        return true;
    }

    /** The streamer withdrew the app's access. */
    void revoke() {
        clearToken();
        eventManager.dispatch(CCEventType.AUTH_EXPIRED, null);
    }

    public CompletableFuture<String> startSession() {
        if (userToken == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("not signed in"));
        }
        gameSessionId = UUID.randomUUID().toString();
        eventManager.dispatch(CCEventType.SESSION_STARTED, gameSessionId);
        return CompletableFuture.completedFuture(gameSessionId);
    }

    public void stopSession() {
        String id = gameSessionId;
        gameSessionId = null;
        if (id != null) {
            eventManager.dispatch(CCEventType.SESSION_STOPPED, id);
        }
    }

    public void clearToken() {
        try {
            Files.deleteIfExists(tokenFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        userToken = null;
    }

    public void sendResponse(CCInstantEffectResponse response) {
        cc.report(response.requestId(), response.status(), response.message(), 0L);
    }

    public void sendResponse(CCTimedEffectResponse response) {
        cc.report(response.requestId(), response.status(), response.message(), response.timeRemaining());
    }
}
