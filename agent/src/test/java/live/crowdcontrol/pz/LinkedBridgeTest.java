package live.crowdcontrol.pz;

import static live.crowdcontrol.pz.Game.array;
import static live.crowdcontrol.pz.Game.call;
import static live.crowdcontrol.pz.Game.event;
import static live.crowdcontrol.pz.Game.get;
import static live.crowdcontrol.pz.Game.output;
import static live.crowdcontrol.pz.Game.signIn;
import static live.crowdcontrol.pz.Game.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

/** The agent started with an app-id and no app-secret: the public client, sessions started automatically. */
class LinkedBridgeTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start("game-id=pz", "game-pack-id=pack", "app-id=test-app");
        call("CCBridgeRegisterEffects", array("kill"));
    }

    @Test
    void withAppIdThePublicClientIsBuilt() {
        assertTrue(output().contains("ready (game-pack pack, public/PKCE client)"));
    }

    @Test
    void anEffectIdIsOfferedToTheClientOnlyOnce() {
        call("CCBridgeRegisterEffects", array("", "heal", "heal"));
        call("CCBridgeRegisterEffects", array("heal", ""));
        assertEquals(1, output().split("Effect id rejected by cc4j").length - 1);
    }

    @Test
    void linkGivesACodeThatSignsTheStreamerInAndStartsTheSession() throws Exception {
        assertEquals(List.of(true), call("CCBridgeLink", "Bob"));
        KahluaTable code = event("authCode", "Bob");
        assertEquals(180L, code.rawget("expiresInSec"));
        String url = (String) code.rawget("url");
        assertEquals("403 wrong or spent code", get(url + "&code=nope&name=bobCC"));
        event("authError", "Bob");
        assertEquals("200 signed in as bobCC", get(url + "&code=" + code.rawget("code") + "&name=bobCC"));
        assertEquals("bobCC", event("authRedeemed", "Bob").rawget("ccName"));
        assertEquals("bobCC", event("sessionStarted", "Bob").rawget("ccName"));
    }

    @Test
    void statusTellsLinkSessionAndConnection() throws Exception {
        assertEquals("{linked=false, sessionActive=false, connected=false}", status("dan"));
        signIn("dan", "danCC");
        assertEquals("{linked=true, ccName=danCC, sessionActive=true, connected=true}", status("dan"));
    }

    @Test
    void linkIsRefusedWhileLinkedAndGivesANewCodeOnceAccessIsRevoked() throws Exception {
        String service = signIn("jay", "jayCC");
        assertEquals(List.of(false, "Already linked as jayCC. Use /cc unlink first."), call("CCBridgeLink", "jay"));
        assertEquals("200 revoked jayCC", get(service + "/revoke?name=jayCC"));
        assertTrue(((String) event("authError", "jay").rawget("message")).contains("expired"));
        assertEquals(List.of(true), call("CCBridgeLink", "jay"));
        event("authCode", "jay");
    }

    @Test
    void reconnectResumesAStoredTokenElseStartsAFreshLink() throws Exception {
        signIn("erin", "erinCC");
        assertEquals(List.of(true, "reconnected"), call("CCBridgeReconnect", "erin"));
        assertEquals("erinCC", event("authRedeemed", "erin").rawget("ccName"));
        assertEquals(List.of(true, "code"), call("CCBridgeReconnect", "fay"));
        event("authCode", "fay");
    }

    @Test
    void unlinkStopsTheSessionAndClearsTheStoredToken() throws Exception {
        signIn("gil", "gilCC");
        Path token = Path.of(System.getProperty("user.home"), "ccbridge", BridgeCore.uuidFor("gil") + ".token");
        assertTrue(Files.exists(token));
        call("CCBridgeUnlink", "gil");
        event("sessionStopped", "gil");
        assertFalse(Files.exists(token));
        assertEquals("{linked=false, sessionActive=false, connected=false}", status("gil"));
    }

    @Test
    void offlineDropsThePlayerAndOnlineResumesItsToken() throws Exception {
        signIn("hal", "halCC");
        call("CCBridgePlayerOffline", "hal");
        assertEquals("{linked=false, sessionActive=false, connected=false}", status("hal"));
        call("CCBridgePlayerOnline", "hal");
        assertEquals("halCC", event("authRedeemed", "hal").rawget("ccName"));
    }

    @Test
    void viewersEffectsArePolledOldestFirst() throws Exception {
        String service = signIn("cal", "calCC");
        while (!call("CCBridgePoll").isEmpty()) {
            // drain what earlier steps queued
        }
        String first = get(service + "/effect?name=calCC&effect=kill&viewer=vic&quantity=3&duration=1500").substring(4);
        String second = get(service + "/effect?name=calCC&effect=kill&viewer=vic&anonymous=true&quantity=0").substring(4);
        KahluaTable batch = (KahluaTable) call("CCBridgePoll").get(0);
        assertEquals("{type=effect, requestId=" + first + ", effectId=kill, player=cal, viewer=vic, durationMs=1500, quantity=3}",
                batch.rawget(1).toString());
        assertEquals("{type=effect, requestId=" + second + ", effectId=kill, player=cal, viewer=, durationMs=0, quantity=1}",
                batch.rawget(2).toString());
    }

    @Test
    void respondRoutesEachStatusToTheServiceAndDropsBadOnes() throws Exception {
        String service = signIn("ann", "annCC");
        String timed = effect(service);
        call("CCBridgeRespond", timed, "timedBegin", "go", 5000.0);
        call("CCBridgeRespond", timed, "timedPause");
        call("CCBridgeRespond", timed, "timedResume");
        call("CCBridgeRespond", timed, "bogus");
        call("CCBridgeRespond", timed, "timedEnd");
        call("CCBridgeRespond", timed, "success");
        assertLinesMatch(List.of("TIMED_BEGIN \"go\" 5000ms", "TIMED_PAUSE \"\" \\d+ms", "TIMED_RESUME \"\" \\d+ms",
                "TIMED_END \"\" 0ms"), responses(timed));
        assertTrue(output().contains("unknown response status 'bogus'"));
        call("CCBridgeRespond", "not-a-uuid", "success");
        assertTrue(output().contains("invalid requestId: not-a-uuid"));
        for (String status : List.of("success", "failTemporary", "failPermanent")) {
            String id = effect(service);
            call("CCBridgeRespond", id, status, "done");
            assertEquals(List.of(status.replaceAll("([A-Z])", "_$1").toUpperCase() + " \"done\" 0ms"), responses(id));
        }
    }

    /** A viewer's request for "kill" on ann's channel, once Lua has it. */
    private static String effect(String service) throws Exception {
        String id = get(service + "/effect?name=annCC&effect=kill").substring(4);
        assertEquals(id, event("effect", "ann").rawget("requestId"));
        return id;
    }

    /** What the service stand-in printed of the responses to that request. */
    private static List<String> responses(String requestId) {
        return output().lines().filter(line -> line.contains("response " + requestId))
                .map(line -> line.substring(line.indexOf(requestId) + requestId.length() + 1)).toList();
    }
}
