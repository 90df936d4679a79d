package live.crowdcontrol.pz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's JVM started with -javaagent, quitting at once. */
class GameQuitTest {

    @Test
    void theClientIsClosedWhenTheGameQuits(@TempDir Path home) throws Exception {
        // An agent jar that names the agent class; the class itself comes from the class path.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", CCAgent.class.getName());
        Path agent = home.resolve("agent.jar");
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(agent), manifest)) {
            // the manifest is all it holds
        }
        Files.createDirectories(home.resolve("ccbridge"));
        Files.write(home.resolve("ccbridge/ccbridge.properties"), List.of("app-id=test-app"));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agent, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "zombie.Launcher")
                .redirectErrorStream(true).start();
        game.getOutputStream().close();
        assertTrue(game.waitFor(30, TimeUnit.SECONDS));
        String output = new String(game.getInputStream().readAllBytes());
        assertEquals(0, game.exitValue(), output);
        assertTrue(output.contains("Shutting down Crowd Control bridge"), output);
        assertTrue(output.contains("[CC service stand-in] stopped"), output);
    }
}
