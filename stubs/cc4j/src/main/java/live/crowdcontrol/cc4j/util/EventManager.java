// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl). Listeners run in the order registered.
package live.crowdcontrol.cc4j.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import live.crowdcontrol.cc4j.CCEventType;

public final class EventManager {

    private final Map<CCEventType<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEventConsumer(CCEventType<T> type, Consumer<T> consumer) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) consumer);
    }

    public void registerEventRunnable(CCEventType<?> type, Runnable runnable) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(payload -> runnable.run());
    }

    public <T> void dispatch(CCEventType<T> type, T payload) {
        for (Consumer<Object> listener : listeners.getOrDefault(type, List.of())) {
            try {
                listener.accept(payload);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
