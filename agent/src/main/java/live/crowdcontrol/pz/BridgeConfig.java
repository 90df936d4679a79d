package live.crowdcontrol.pz;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The bridge's settings, read from {@code ccbridge.properties} in its data folder
 * ({@code ~/ccbridge}). A missing file or key leaves the value unset.
 */
public final class BridgeConfig {

    final String gameId;
    final String gamePackId;
    final String appId;
    final String appSecret;
    /** Holds the settings file and the players' {@code <uuid>.token} files. */
    final Path dataDir;
    /** The only thing that ever starts a session; true unless the file says false. */
    final boolean autoStartSession;

    private BridgeConfig(Path dataDir, Properties props) {
        this.dataDir = dataDir;
        gameId = props.getProperty("game-id");
        gamePackId = props.getProperty("game-pack-id");
        appId = props.getProperty("app-id");
        appSecret = props.getProperty("app-secret");
        autoStartSession = !"false".equalsIgnoreCase(props.getProperty("auto-start-session"));
    }

    public static BridgeConfig load() throws IOException {
        Path dataDir = Path.of(System.getProperty("user.home"), "ccbridge");
        Path file = dataDir.resolve("ccbridge.properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            }
        }
        return new BridgeConfig(dataDir, props);
    }

    /** Without an app-id the bridge stays idle. */
    boolean hasCredentials() {
        return appId != null && !appId.isBlank();
    }

    /** Without an app-secret the client is the public (PKCE) one. */
    boolean isPublicClient() {
        return appSecret == null || appSecret.isBlank();
    }
}
