/*
 * Checks the guided single-setting power change, where prepare turns a request and a current
 * status into a wire form plus the settings expected afterwards, and verify compares a later
 * status with that expectation. Requests take their before_power snapshot from the status they are
 * applied to, so the snapshot matches unless a test edits it. Refusals are matched by their error
 * text through the shared refused helper.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static pl.qualalio.mobile.ControllerProtocolTest.refused;

import org.json.JSONObject;
import org.junit.Test;

public class GuidePowerApplyTest {
    /**
     * Each call loads and stamps a new status, so a test can edit one without affecting the
     * others.
     */
    static JSONObject prd4() throws Exception {
        return ControllerProtocol.stamp(AppTest.file("stubs/controller/prd4.json"), "PRD4", "PRD4:D4E5F6A7");
    }

    static JSONObject request(JSONObject status, String field, Object value) throws Exception {
        // The snapshot is rebuilt from its text, so editing before_power leaves the status it was
        // taken from untouched.
        return new JSONObject().put("field", field).put("value", value).put("before_power", new JSONObject(GuidePowerApply.power(status).toString()));
    }

    @Test
    public void prepareFormsTheWireFieldsAndTheExpectedSettings() throws Exception {
        JSONObject status = prd4();
        GuidePowerApply.Change change = GuidePowerApply.prepare(status, request(status, "max_power", 80));
        // Only max_power changed, yet the form also carries the current mode and sensor, all as
        // strings, with 80 sent as "80.0".
        assertEquals("{\"mode\":\"AUTO PID\",\"sensor\":\"0\",\"pmax\":\"80.0\"}", change.form.toString());
        assertEquals(80, change.expected.getDouble("max_power"), 0);
        assertEquals(0, change.expected.getInt("sensor_role"));
        assertEquals("MANUAL", GuidePowerApply.prepare(status, request(status, "mode", "MANUAL")).form.getString("mode"));
    }

    @Test
    public void prepareRefusesWrongFirmwareStaleSnapshotsAndBadValues() throws Exception {
        JSONObject status = prd4();
        refused("GUIDE_VERSION", () -> GuidePowerApply.prepare(prd4().put("version", "0.19"), request(status, "kp", 1)));
        refused("GUIDE_VERSION", () -> GuidePowerApply.prepare(prd4().put("device", "PRW5"), request(status, "kp", 1)));
        JSONObject drifted = request(status, "kp", 1);
        // A ki drift of 0.000013 is refused as stale; the next snapshot keeps the drift at
        // 0.000012 and differs in sensor_role instead, so that field is what makes it stale.
        drifted.getJSONObject("before_power").put("ki", 0.5 + 0.000013);
        refused("GUIDE_STALE", () -> GuidePowerApply.prepare(status, drifted));
        drifted.getJSONObject("before_power").put("ki", 0.5 + 0.000012).put("sensor_role", 1);
        refused("GUIDE_STALE", () -> GuidePowerApply.prepare(status, drifted));
        JSONObject raised = prd4();
        // power returns the live section, so this raises the current minimum to 30, and a maximum
        // of 20 would then fall below it.
        GuidePowerApply.power(raised).put("min_power", 30);
        refused("GUIDE_LIMIT_ORDER", () -> GuidePowerApply.prepare(raised, request(raised, "max_power", 20)));
        refused("GUIDE_VALUE", () -> GuidePowerApply.prepare(status, request(status, "mode", "AUTO PI")));
        refused("GUIDE_FIELD", () -> GuidePowerApply.prepare(status, request(status, "pid_kp", 1)));
        refused("Wartość poza zakresem: value", () -> GuidePowerApply.prepare(status, request(status, "ki", 21)));
        refused("GUIDE_STOP", () -> GuidePowerApply.prepare(prd4().put("awaiting_next", true), request(status, "kp", 1)));
        refused("GUIDE_STOP", () -> GuidePowerApply.prepare(prd4().put("alarm", new JSONObject().put("level", 2)), request(status, "kp", 1)));
    }

    @Test
    public void modesDependOnTheModel() {
        assertEquals(true, GuidePowerApply.modeOK("PRW4", "AUTO PI"));
        assertEquals(false, GuidePowerApply.modeOK("PRD4", "AUTO PI"));
        assertEquals(false, GuidePowerApply.modeOK("PRW4", "AUTO"));
        assertEquals("", GuidePowerApply.version("PRW5"));
    }

    @Test
    public void verifyAcceptsTheToleranceAndRefusesAnythingElse() throws Exception {
        JSONObject status = prd4();
        GuidePowerApply.Change change = GuidePowerApply.prepare(status, request(status, "max_power", 80));
        JSONObject after = prd4();
        // 80.05 is within the read-back tolerance for an expected 80 and passes, while 80.06 is
        // refused for that field.
        GuidePowerApply.power(after).put("max_power", 80.05);
        GuidePowerApply.verify(change, after);
        GuidePowerApply.power(after).put("max_power", 80.06);
        refused("GUIDE_UNVERIFIED_max_power", () -> GuidePowerApply.verify(change, after));
        // after was edited in place, so max_power is back at 80 and only the changed mode fails
        // the check.
        GuidePowerApply.power(after).put("max_power", 80).put("mode", "MANUAL");
        refused("GUIDE_UNVERIFIED", () -> GuidePowerApply.verify(change, after));
        refused("GUIDE_IDENTITY", () -> GuidePowerApply.verify(change, prd4().put("device_id", "PRD4:OTHER")));
    }
}
