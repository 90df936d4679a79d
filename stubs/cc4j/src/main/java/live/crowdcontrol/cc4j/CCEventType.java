// Stand-in: part of the cc4j replacement (see CrowdControl). The events a player fires, with their payload types.
package live.crowdcontrol.cc4j;

import live.crowdcontrol.cc4j.websocket.payload.AuthCodePayload;

public final class CCEventType<T> {

    public static final CCEventType<AuthCodePayload> GENERATED_AUTH_CODE = new CCEventType<>("GENERATED_AUTH_CODE");
    public static final CCEventType<Void> AUTHENTICATED = new CCEventType<>("AUTHENTICATED");
    /** Payload: why the code failed. */
    public static final CCEventType<String> ERRORED_AUTH_CODE = new CCEventType<>("ERRORED_AUTH_CODE");
    public static final CCEventType<Void> AUTH_EXPIRED = new CCEventType<>("AUTH_EXPIRED");
    /** Payload: the game session id. */
    public static final CCEventType<String> SESSION_STARTED = new CCEventType<>("SESSION_STARTED");
    public static final CCEventType<String> SESSION_STOPPED = new CCEventType<>("SESSION_STOPPED");
    public static final CCEventType<Void> CONNECTED = new CCEventType<>("CONNECTED");
    /** Payload: why the connection closed. */
    public static final CCEventType<String> DISCONNECTED = new CCEventType<>("DISCONNECTED");

    private final String name;

    private CCEventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
