package live.crowdcontrol.pz;

import static live.crowdcontrol.pz.Game.await;
import static live.crowdcontrol.pz.Game.call;
import static live.crowdcontrol.pz.Game.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zombie.Lua.LuaManager;

/** The agent started with a settings file that has no app-id. */
class IdleBridgeTest {

    private static final String NOT_CONFIGURED = "The bridge has no Crowd Control app credentials configured.";

    @BeforeAll
    static void start() throws Exception {
        Game.start("game-id=pz");
    }

    @Test
    void withoutAppIdTheBridgeIsIdleAndAnswersNotConfigured() {
        assertTrue(output().contains("bridge is idle until configured"));
        assertEquals(List.of(false, NOT_CONFIGURED), call("CCBridgeLink", "bob"));
        assertEquals(List.of(false, NOT_CONFIGURED), call("CCBridgeReconnect", "bob"));
        assertEquals("{linked=false, sessionActive=false, connected=false}", Game.status("bob"));
        assertEquals(List.of(), call("CCBridgePoll"));
    }

    @Test
    void aSecondAgentLoadIsIgnored() {
        CCAgent.agentmain(null, null);
        assertTrue(output().contains("Already loaded in this JVM"));
        assertEquals(1, output().split("bridge is idle").length - 1);
    }

    @Test
    void theGlobalsAreRegisteredAgainIntoAFreshEnv() throws Exception {
        LuaManager.env = LuaManager.platform.newTable();
        await(() -> LuaManager.env.rawget((Object) "CCBridgeVersion"));
        for (String name : List.of("Version", "Poll", "Link", "Reconnect", "Unlink", "Status", "PlayerOnline",
                "PlayerOffline", "Respond", "OpenUrl", "RegisterEffects")) {
            assertNotNull(LuaManager.env.rawget((Object) ("CCBridge" + name)), name);
        }
        assertEquals(List.of("2.0.1"), call("CCBridgeVersion"));
    }

    @Test
    void openUrlRefusesAnythingButHttp() {
        assertEquals(List.of(false), call("CCBridgeOpenUrl", "file:///etc/passwd"));
    }
}
