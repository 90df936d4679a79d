/*
 * Exposes BridgeCore to the game's kahlua Lua runtime by writing Java function objects into the
 * Lua global table. A daemon thread first resolves the game and kahlua classes and methods by
 * reflection, retrying each second until they load. It then checks each second whether
 * LuaManager.env holds a new environment object and, if so, registers every global into it. Each
 * global is a dynamic proxy of JavaFunction whose call reads Lua arguments from the frame, calls
 * one BridgeCore method and pushes the results back. All table and frame access goes through the
 * reflected fields that tryResolveGameClasses sets.
 */
package live.crowdcontrol.pz;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JVM->Lua seam: registers the Java globals Lua calls.
 *
 * The game and kahlua classes are looked up by name through the system class loader
 * and used only via reflection.
 *
 * The bridge is self-registering: it polls for a fresh Lua environment and
 * re-registers its globals on each one.
 */
public final class LuaBinder {

    private static final Logger log = LoggerFactory.getLogger("CCBridge");

    /**
     * Used both while waiting for the game classes and between environment checks.
     */
    private static final long POLL_INTERVAL_MS = 1000L;

    private final BridgeCore core;

    /**
     * Doubles as the resolved flag: run only gets past resolution once this is non-null.
     */
    private Field envField;
    private Field platformField;
    private Class<?> javaFunctionClass;
    private Method frameGet;
    private Method framePush;
    private Method tableRawsetKV;
    private Method tableRawsetIdx;
    private Method tableRawgetIdx;
    private Method newTable;

    /**
     * Remembers which environment was last registered into. The reference is weak so an abandoned
     * environment can be collected, and a collected one simply reads as different.
     */
    private WeakReference<Object> lastEnv = new WeakReference<>(null);

    public LuaBinder(BridgeCore core) {
        this.core = core;
    }

    public void start() {
        Thread thread = new Thread(this::run, "CCBridge-LuaBinder");
        // A daemon thread, so the binder never keeps the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            try {
                // The resolution loop ends as soon as the classes are found; the sleep below then
                // spaces out the environment checks.
                while (envField == null) {
                    if (tryResolveGameClasses()) {
                        break;
                    }
                    Thread.sleep(POLL_INTERVAL_MS);
                }
                Object env = envField.get(null);
                // Compares by identity: a reloaded Lua environment is a new object, so the globals
                // are registered once per environment rather than on every pass.
                if (env != null && lastEnv.get() != env) {
                    registerAll(env);
                    // lastEnv changes only after registerAll succeeds, so a failed registration is
                    // retried on the next pass.
                    lastEnv = new WeakReference<>(env);
                    log.info("CCBridge globals registered into a fresh Lua environment");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // Any other error is logged and the loop keeps running, so one bad pass does not
                // stop later registrations.
                log.error("LuaBinder loop error", t);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean tryResolveGameClasses() {
        try {
            // Classes are looked up by name through the system class loader, so nothing here links
            // against the game directly.
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class<?> luaManager = Class.forName("zombie.Lua.LuaManager", true, loader);
            Class<?> callFrame = Class.forName("se.krka.kahlua.vm.LuaCallFrame", true, loader);
            Class<?> kahluaTable = Class.forName("se.krka.kahlua.vm.KahluaTable", true, loader);
            Class<?> platform = Class.forName("se.krka.kahlua.vm.Platform", true, loader);
            javaFunctionClass = Class.forName("se.krka.kahlua.vm.JavaFunction", true, loader);
            envField = luaManager.getField("env");
            platformField = luaManager.getField("platform");
            frameGet = callFrame.getMethod("get", int.class);
            framePush = callFrame.getMethod("push", Object.class);
            tableRawsetKV = kahluaTable.getMethod("rawset", Object.class, Object.class);
            tableRawsetIdx = kahluaTable.getMethod("rawset", int.class, Object.class);
            tableRawgetIdx = kahluaTable.getMethod("rawget", int.class);
            newTable = platform.getMethod("newTable");
            log.info("Game classes resolved, waiting for the Lua environment");
            return true;
        } catch (ClassNotFoundException e) {
            // Classes that are not loaded yet are the normal early case and are retried silently.
            return false; // game classes not available yet
        } catch (ReflectiveOperationException e) {
            log.error("Game API changed - CCBridge cannot bind to Lua", e);
            // envField is assigned before the later lookups, so it is reset here; otherwise run
            // would treat a half-resolved state as ready.
            envField = null;
            return false;
        }
    }

    /** Body of a Lua-callable function: gets the call frame and argument count, returns the number of pushed results. */
    @FunctionalInterface
    private interface LuaFn {
        int invoke(Object frame, int n) throws Exception;
    }

    private void registerAll(Object env) throws Exception {
        register(env, "CCBridgeVersion", (frame, n) -> push(frame, core.version()));

        register(env, "CCBridgePoll", (frame, n) -> {
            List<BridgeEvent> drained = core.poll();
            if (drained.isEmpty()) {
                return 0; // nil reads naturally as "nothing pending" in Lua
            }
            // Builds a 1-based Lua array of event tables, each holding its type and every field;
            // two events become list[1] and list[2].
            Object list = newTable();
            for (int i = 0; i < drained.size(); i++) {
                Object evTable = newTable();
                tableRawsetKV.invoke(evTable, "type", drained.get(i).type());
                for (Map.Entry<String, Object> field : drained.get(i).fields().entrySet()) {
                    tableRawsetKV.invoke(evTable, field.getKey(), field.getValue());
                }
                tableRawsetIdx.invoke(list, i + 1, evTable);
            }
            return push(frame, list);
        });

        register(env, "CCBridgeLink", (frame, n) -> {
            Object[] result = core.link(stringArg(frame, 0));
            // Pushes one or two values to match the result array, so Lua gets ok or ok, message.
            // The returned count tells kahlua how many results there are.
            int pushed = push(frame, result[0]);
            if (result.length > 1) {
                pushed += push(frame, result[1]);
            }
            return pushed;
        });

        register(env, "CCBridgeReconnect", (frame, n) -> {
            // Same one-or-two value convention; the second value is "reconnected", "code" or an
            // error message.
            Object[] result = core.reconnect(stringArg(frame, 0));
            int pushed = push(frame, result[0]);
            if (result.length > 1) {
                pushed += push(frame, result[1]);
            }
            return pushed;
        });

        register(env, "CCBridgeUnlink", (frame, n) -> {
            core.unlink(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgeStatus", (frame, n) -> {
            // The status map's keys become string keys of a fresh Lua table.
            Object table = newTable();
            for (Map.Entry<String, Object> e : core.status(stringArg(frame, 0)).entrySet()) {
                tableRawsetKV.invoke(table, e.getKey(), e.getValue());
            }
            return push(frame, table);
        });

        register(env, "CCBridgePlayerOnline", (frame, n) -> {
            core.playerOnline(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgePlayerOffline", (frame, n) -> {
            core.playerOffline(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgeRespond", (frame, n) -> {
            String requestId = stringArg(frame, 0);
            String status = stringArg(frame, 1);
            // n is the Lua argument count, and the message and remaining time are optional.
            // Example: CCBridgeRespond(id, "timedBegin", "", 30000) has n of 4, so remaining is
            // 30000; with only two arguments the message is empty and remaining is 0.
            String message = n > 2 ? stringArg(frame, 2) : "";
            long remaining = n > 3 ? longArg(frame, 3) : 0L;
            core.respond(requestId, status, message, remaining);
            return 0;
        });

        register(env, "CCBridgeOpenUrl", (frame, n) -> push(frame, core.openUrl(stringArg(frame, 0))));

        register(env, "CCBridgeRegisterEffects", (frame, n) -> {
            Object table = frameGet.invoke(frame, 0); // array-style Lua table of effect ids
            List<String> ids = new ArrayList<>();
            if (table != null) {
                for (int i = 1; ; i++) { // stop at the first nil
                    Object v = tableRawgetIdx.invoke(table, i);
                    if (v == null) {
                        break;
                    }
                    // Each entry goes through String.valueOf, so non-string entries are passed on
                    // as their text form.
                    ids.add(String.valueOf(v));
                }
            }
            core.registerEffects(ids);
            return 0;
        });
    }

    private void register(Object env, String name, LuaFn fn) throws Exception {
        // Kahlua invokes call with the frame and the argument count. The Object methods are
        // answered here too, because the proxy routes them through this handler as well.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "call":
                    try {
                        return fn.invoke(args[0], (Integer) args[1]);
                    } catch (Throwable t) {
                        log.error("Error in {}", name, t);
                        return 0; // errors are logged and the call returns no values
                    }
                case "toString":
                    return "CCBridge:" + name;
                case "hashCode":
                    // Identity-based hash and equality let the proxy behave like a plain object
                    // when stored in tables.
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        };
        // The proxy is created in JavaFunction's class loader so it implements the game's
        // interface type, then stored in the environment table under its name.
        Object javaFunction = Proxy.newProxyInstance(javaFunctionClass.getClassLoader(), new Class<?>[] {javaFunctionClass}, handler);
        tableRawsetKV.invoke(env, name, javaFunction);
    }

    private Object newTable() throws Exception {
        // The platform is read from its static field on every call rather than cached.
        return newTable.invoke(platformField.get(null));
    }

    /** Widens non-Double numbers to Double before pushing them to Lua. */
    private int push(Object frame, Object value) throws Exception {
        // Example: an Integer 3 or a Long 180 becomes 3.0 or 180.0; booleans, strings and tables
        // pass unchanged.
        if (value instanceof Number num && !(value instanceof Double)) {
            value = num.doubleValue();
        }
        // The Integer that push returns is what each function hands back as its result count.
        return (Integer) framePush.invoke(frame, value);
    }

    /** Reads an argument as a string; a missing argument reads as "". */
    private String stringArg(Object frame, int index) throws Exception {
        Object v = frameGet.invoke(frame, index);
        return v == null ? "" : String.valueOf(v);
    }

    private long longArg(Object frame, int index) throws Exception {
        // Numbers are truncated toward zero by longValue. Other values are parsed as decimal text,
        // so "1500.7" gives 1500, and nil or unparsable text gives 0.
        Object v = frameGet.invoke(frame, index);
        if (v instanceof Number num) {
            return num.longValue();
        }
        try {
            return (long) Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
