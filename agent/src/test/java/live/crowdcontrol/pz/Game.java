package live.crowdcontrol.pz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;

/** The game as the tests play it: starts the agent, calls the globals as Lua does, plays the streamer. */
final class Game {

    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static final List<KahluaTable> polled = new ArrayList<>();

    private Game() {}

    /** Starts the agent as the game's JVM does, with these settings lines, and waits for the globals. */
    static void start(String... settings) throws Exception {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        Path home = Files.createTempDirectory("ccbridge-home");
        Files.createDirectories(home.resolve("ccbridge"));
        Files.write(home.resolve("ccbridge/ccbridge.properties"), List.of(settings));
        System.setProperty("user.home", home.toString());
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
        CCAgent.premain(null, null);
        await(() -> LuaManager.env.rawget((Object) "CCBridgeVersion"));
    }

    private static PrintStream tee(PrintStream console) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                OUTPUT.write(b);
            }
        }, true);
    }

    static String output() {
        return OUTPUT.toString();
    }

    static List<Object> call(String global, Object... args) {
        LuaCallFrame frame = new LuaCallFrame(args);
        ((JavaFunction) LuaManager.env.rawget((Object) global)).call(frame, args.length);
        return frame.results();
    }

    static KahluaTable array(Object... items) {
        KahluaTable table = LuaManager.platform.newTable();
        for (int i = 0; i < items.length; i++) {
            table.rawset(i + 1, items[i]);
        }
        return table;
    }

    static String status(String player) {
        return call("CCBridgeStatus", player).get(0).toString();
    }

    /** Polls until an event of that type for that player arrives; events it passes over stay for later. */
    static KahluaTable event(String type, String player) throws InterruptedException {
        return await(() -> {
            List<Object> batch = call("CCBridgePoll");
            for (int i = 1; !batch.isEmpty() && ((KahluaTable) batch.get(0)).rawget(i) != null; i++) {
                polled.add((KahluaTable) ((KahluaTable) batch.get(0)).rawget(i));
            }
            KahluaTable found = polled.stream()
                    .filter(e -> type.equals(e.rawget("type")) && player.equals(e.rawget("player"))).findFirst().orElse(null);
            polled.remove(found);
            return found;
        });
    }

    static <T> T await(Supplier<T> check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        for (T value = check.get(); ; value = check.get()) {
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** A GET as a browser or curl makes it: "status body". */
    static String get(String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body().trim();
    }

    /** Links the player and redeems its code as the streamer would; returns the service's address once the session started. */
    static String signIn(String player, String ccName) throws Exception {
        assertEquals(List.of(true), call("CCBridgeLink", player));
        KahluaTable code = event("authCode", player);
        String url = (String) code.rawget("url");
        assertEquals("200 signed in as " + ccName, get(url + "&code=" + code.rawget("code") + "&name=" + ccName));
        event("authRedeemed", player);
        event("sessionStarted", player);
        return url.substring(0, url.indexOf("/auth"));
    }
}
