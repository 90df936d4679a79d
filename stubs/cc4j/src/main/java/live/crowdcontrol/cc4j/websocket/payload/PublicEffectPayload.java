// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl). A viewer's effect request.
package live.crowdcontrol.cc4j.websocket.payload;

import java.util.UUID;

public final class PublicEffectPayload {

    private final UUID requestId;
    private final CCUserRecord requester;
    private final boolean anonymous;
    private final Effect effect;
    private final int quantity;

    public PublicEffectPayload(UUID requestId, CCUserRecord requester, boolean anonymous, Effect effect, int quantity) {
        this.requestId = requestId;
        this.requester = requester;
        this.anonymous = anonymous;
        this.effect = effect;
        this.quantity = quantity;
    }

    public UUID getRequestId() {
        return requestId;
    }

    /** Null when the request names no viewer. */
    public CCUserRecord getRequester() {
        return requester;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Effect getEffect() {
        return effect;
    }

    public int getQuantity() {
        return quantity;
    }

    /** The effect asked for. */
    public static final class Effect {

        private final String effectId;
        private final long durationMillis;

        public Effect(String effectId, long durationMillis) {
            this.effectId = effectId;
            this.durationMillis = durationMillis;
        }

        public String getEffectId() {
            return effectId;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }
}
