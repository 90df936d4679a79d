// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl). A signed-in streamer.
package live.crowdcontrol.cc4j.websocket;

public final class UserToken {

    private final String name;

    public UserToken(String name) {
        this.name = name;
    }

    /** The streamer's Crowd Control name. */
    public String getName() {
        return name;
    }
}
