// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl).
package live.crowdcontrol.cc4j.websocket.data;

import java.util.UUID;

public record CCInstantEffectResponse(UUID requestId, ResponseStatus status, String message) {
}
