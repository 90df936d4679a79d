// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl). The payload of GENERATED_AUTH_CODE.
package live.crowdcontrol.cc4j.websocket.payload;

public record AuthCodePayload(String code) {
}
