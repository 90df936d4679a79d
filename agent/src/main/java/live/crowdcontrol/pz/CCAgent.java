package live.crowdcontrol.pz;

import java.lang.instrument.Instrumentation;

/**
 * JVM entrypoint. The agent jar can be loaded in two ways:
 *
 * - {@link #premain} -> the {@code -javaagent:} argv line.
 * - {@link #agentmain} -> Java's Attach API.
 *
 * The duplicate-prevention system property makes the two entry points
 * idempotent. Whichever fires first wins, the second is a no-op.
 */
public final class CCAgent {

    /** JVM-wide marker, set once the bridge has started. */
    private static final String LOADED_PROPERTY = "ccbridge.loaded";

    private CCAgent() {}

    public static void premain(String agentArgs, Instrumentation inst) {
        start();
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        start();
    }

    /**
     * Synchronized so concurrent premain and agentmain calls check and set the marker one at a
     * time.
     */
    private static synchronized void start() {
        if (System.getProperty(LOADED_PROPERTY) != null) {
            System.out.println("[CCBridge] Already loaded in this JVM; ignoring duplicate agent load.");
            return;
        }
        try {
            BridgeConfig config = BridgeConfig.load();
            BridgeCore core = new BridgeCore(config);
            new LuaBinder(core).start();
            // Set only after startup succeeds, so a failed start leaves the marker unset and a
            // later load can try again.
            System.setProperty(LOADED_PROPERTY, BridgeCore.VERSION);
            Runtime.getRuntime().addShutdownHook(new Thread(core::shutdown, "CCBridge-Shutdown"));
        } catch (Throwable t) {
            System.err.println("[CCBridge] Failed to start: " + t);
            t.printStackTrace();
        }
    }
}
