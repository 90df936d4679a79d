package live.crowdcontrol.pz;

import static live.crowdcontrol.pz.Game.call;
import static live.crowdcontrol.pz.Game.event;
import static live.crowdcontrol.pz.Game.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

/** The agent started with an app-secret and auto-start-session=false. */
class ConfidentialClientTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start("game-id=pz", "game-pack-id=pack", "app-id=test-app", "app-secret=secret", "auto-start-session=false");
    }

    @Test
    void appSecretBuildsTheConfidentialClientAndNoSessionStartsUnasked() throws Exception {
        assertTrue(Game.output().contains("ready (game-pack pack, confidential client)"));
        call("CCBridgeLink", "bob");
        KahluaTable code = event("authCode", "bob");
        get(code.rawget("url") + "&code=" + code.rawget("code") + "&name=bobCC");
        event("authRedeemed", "bob");
        Thread.sleep(4000); // past the 3 s after which a session would start
        assertEquals("{linked=true, ccName=bobCC, sessionActive=false, connected=true}", Game.status("bob"));
        assertEquals(List.of(), call("CCBridgePoll"));
    }
}
