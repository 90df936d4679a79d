// Stand-in: a small working replacement of the cc4j client library, which no registry serves,
// written from the agent's calls alone. The Crowd Control service behind it is a plain stand-in
// (ServiceStandIn) that listens on this machine.
package live.crowdcontrol.cc4j;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import live.crowdcontrol.cc4j.websocket.data.ResponseStatus;
import live.crowdcontrol.cc4j.websocket.payload.PublicEffectPayload;

public final class CrowdControl {

    final Path dataDir;
    final Map<UUID, CCPlayer> players = new ConcurrentHashMap<>();
    final Map<String, BiConsumer<PublicEffectPayload, CCPlayer>> effects = new ConcurrentHashMap<>();
    /** Timed requests: {time remaining in ms, when it last started running, or -1 while paused}. */
    private final Map<UUID, long[]> timers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task, "cc4j-pool");
        thread.setDaemon(true);
        return thread;
    });
    final ServiceStandIn service;

    public CrowdControl(String gameId, String gamePackId, String appId, Path dataDir) {
        this(gameId, gamePackId, appId, null, dataDir);
    }

    public CrowdControl(String gameId, String gamePackId, String appId, String appSecret, Path dataDir) {
        this.dataDir = dataDir;
        try {
            service = new ServiceStandIn(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** False for a blank id or one already added. */
    public boolean addEffect(String id, BiConsumer<PublicEffectPayload, CCPlayer> handler) {
        return id != null && !id.isBlank() && effects.putIfAbsent(id, handler) == null;
    }

    public CCPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /** Tracks the player and connects it a moment later on the pool; a tracked one is returned as it is. */
    public synchronized CCPlayer addPlayer(UUID uuid) {
        CCPlayer player = players.get(uuid);
        if (player == null) {
            player = new CCPlayer(this, uuid);
            players.put(uuid, player);
            pool.schedule(player::connect, 200, TimeUnit.MILLISECONDS);
        }
        return player;
    }

    public void removePlayer(UUID uuid) {
        CCPlayer player = players.remove(uuid);
        if (player != null) {
            player.disconnect();
        }
    }

    public synchronized void pauseByRequestId(UUID requestId) {
        long[] timer = timers.get(requestId);
        if (timer != null && timer[1] >= 0) {
            timer[0] = Math.max(0, timer[0] - (System.currentTimeMillis() - timer[1]));
            timer[1] = -1;
            report(requestId, ResponseStatus.TIMED_PAUSE, "", timer[0]);
        }
    }

    public synchronized void resumeByRequestId(UUID requestId) {
        long[] timer = timers.get(requestId);
        if (timer != null && timer[1] < 0) {
            timer[1] = System.currentTimeMillis();
            report(requestId, ResponseStatus.TIMED_RESUME, "", timer[0]);
        }
    }

    synchronized void report(UUID requestId, ResponseStatus status, String message, long timeRemaining) {
        if (status == ResponseStatus.TIMED_BEGIN) {
            timers.put(requestId, new long[] {timeRemaining, System.currentTimeMillis()});
        } else if (status == ResponseStatus.TIMED_END) {
            timers.remove(requestId);
        }
        service.received(requestId, status, message, timeRemaining);
    }

    public ScheduledExecutorService getTimedEffectPool() {
        return pool;
    }

    public void close() {
        players.keySet().forEach(this::removePlayer);
        pool.shutdownNow();
        service.stop();
    }
}
