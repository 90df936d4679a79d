// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl). A viewer.
package live.crowdcontrol.cc4j.websocket.payload;

public final class CCUserRecord {

    private final String name;

    public CCUserRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
