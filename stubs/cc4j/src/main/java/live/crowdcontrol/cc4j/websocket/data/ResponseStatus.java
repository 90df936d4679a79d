// Stand-in: part of the cc4j replacement (see live.crowdcontrol.cc4j.CrowdControl).
package live.crowdcontrol.cc4j.websocket.data;

public enum ResponseStatus {
    SUCCESS, FAIL_TEMPORARY, FAIL_PERMANENT, TIMED_BEGIN, TIMED_PAUSE, TIMED_RESUME, TIMED_END
}
