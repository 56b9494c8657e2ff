/*
 * Covers background monitoring, starting and stopping MonitorService through the monitor action,
 * the notifications it posts, how it merges UPDATE intents and holds network callbacks. It also
 * covers the MonitorState logic that normalizes each model's status into a common reading and
 * turns successive readings into events. Service tests read the static MonitorService fields
 * directly. Event tests feed hand-built readings to a single MonitorState, so each assertion
 * depends on the readings accepted before it.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.qualalio.mobile.ControllerProtocolTest.json;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MonitoringTest extends AppTest {
    private static final String CONFIG = "{\"transport\":\"local\"," + PRW4 + ",\"name\":\"Smoker\",\"lang\":\"en\"}";

    /**
     * Returns the text of the active notification with this id, or null when none is shown.
     */
    private static String notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) if (n.getId() == id) return String.valueOf(n.getNotification().extras.getCharSequence("android.text"));
        return null;
    }

    private static Intent intent(String action, String config) {
        return new Intent(RuntimeEnvironment.getApplication(), MonitorService.class).setAction(action).putExtra("config", config);
    }

    private void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 50 ms for up to 25 seconds, running the shared idle step between checks, and
        // fails naming what never arrived.
        for (long end = System.currentTimeMillis() + 25_000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            idle();
        }
    }

    @Test
    public void localMonitoringAlertsOnAStageChangeAndStops() throws Exception {
        ok("command", "{" + PRW4 + ",\"action\":\"start\"}");
        ok("monitor", "{\"action\":\"start\",\"config\":" + CONFIG + "}");
        deliver();
        waitFor("reading", () -> MonitorService.latest != null);
        // Notification 100 is the ongoing monitoring notice; alerts arrive as notification 200.
        assertTrue(notification(100).startsWith("Controller monitoring · "));
        // Advancing the process changes its stage, which the running monitor must report.
        ok("command", "{" + PRW4 + ",\"action\":\"next\"}");
        waitFor("alert", () -> "Process stage changed".equals(notification(200)));
        JSONObject state = ok("monitor", "{\"action\":\"state\"}");
        assertTrue(state.getBoolean("active"));
        assertEquals("IGNITION", state.getJSONObject("latest").getString("stage"));
        assertEquals("Smoker", state.getJSONObject("configuration").getString("name"));
        ok("monitor", "{\"action\":\"stop\"}");
        deliver();
        // Stop makes the service stop itself; destroying it then removes the ongoing notification
        // and clears the reported state.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertNull(notification(100));
        assertEquals("{\"active\":false,\"configuration\":null,\"latest\":null}", ok("monitor", "{\"action\":\"state\"}").toString());
    }

    @Test
    public void activityReleasesItsNetworkAtOnceOrLeavesItToTheRunningMonitor() throws Exception {
        // The callback set is read once and checked after each step, so the test relies on it
        // reflecting later registrations and releases.
        java.util.Set<?> held = shadowOf((ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
        app.destroy();
        assertEquals(0, held.size());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(MonitorService.class, intent(null, CONFIG.replace("127.0.0.7", "127.0.0.9"))).create().startCommand(0, 1);
        // The monitor's own callback brings the count to two.
        assertEquals(2, held.size());
        app.destroy();
        // With a monitor running, closing the activity leaves the count at two; it drops to zero
        // only when the service is destroyed.
        assertEquals(2, held.size());
        service.destroy();
        service = null;
        assertEquals(0, held.size());
        // A fresh activity replaces the destroyed one, so app again refers to a live activity.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void cloudBadgesNeedThePortalSignIn() throws Exception {
        assertEquals("LOGIN_REQUIRED", error("badges", "{}"));
        // A portal session cookie on BASE is what the badges action needs.
        CookieManager.getInstance().setCookie(MonitorService.BASE, "PHPSESSID=abc");
        assertEquals(2, ok("badges", "{}").getInt("news"));
    }

    @Test
    public void updateMergesEventsLanguageAndTheSameDevicesNameOnly() throws Exception {
        String config = CONFIG.replace("127.0.0.7", "127.0.0.9");
        service = Robolectric.buildService(MonitorService.class, intent(null, config)).create().startCommand(0, 1);
        // The update replaces events, language and name, but its host is ignored, so monitoring
        // stays on 127.0.0.9.
        service.withIntent(intent("UPDATE", "{\"events\":{\"stage\":false},\"lang\":\"cs\",\"name\":\"Kitchen\",\"deviceId\":\"PRW4:A1B2C3D4\",\"host\":\"1.1.1.1\"}")).startCommand(0, 2);
        JSONObject merged = MonitorService.configuration;
        assertEquals("{\"stage\":false}", merged.getJSONObject("events").toString());
        assertEquals("cs", merged.getString("lang"));
        assertEquals("Kitchen", merged.getString("name"));
        assertEquals("127.0.0.9", merged.getString("host"));
        // An update naming another device id leaves the name unchanged.
        service.withIntent(intent("UPDATE", "{\"name\":\"Other\",\"deviceId\":\"PRW4:OTHER\"}")).startCommand(0, 3);
        assertEquals("Kitchen", MonitorService.configuration.getString("name"));
        // The same config again leaves the loop and its last reading; another one starts afresh.
        MonitorService.latest = new JSONObject();
        service.withIntent(intent(null, merged.toString())).startCommand(0, 4);
        assertEquals("{}", String.valueOf(MonitorService.latest));
        service.withIntent(intent(null, config)).startCommand(0, 5);
        assertNull(MonitorService.latest);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.withIntent(intent("STOP", null)).startCommand(0, 6);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void updateWithoutARunningMonitorOrAConfigStopsTheService() {
        // UPDATE with no monitor running stops the service at once, and so does a config that is
        // not JSON.
        service = Robolectric.buildService(MonitorService.class, intent("UPDATE", CONFIG)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = Robolectric.buildService(MonitorService.class, intent(null, "not json")).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(MonitorService.active);
    }

    @Test
    public void textFallsBackToPolishAndTheTargetText() {
        // An unknown language gets the Polish text, and an unknown key gets the target-reached
        // text.
        assertEquals("Zmiana etapu procesu", MonitorService.text("de", "stage"));
        assertEquals("Target temperature reached — probe ", MonitorService.text("en", "unknown"));
        assertEquals("A kapcsolat helyreállt", MonitorService.text("hu", "restored"));
    }

    @Test
    public void eventsMapToTheirSettingsGroups() throws Exception {
        JSONObject c = json("{events:{target:false,completion:false,stage:false,connection:false,alarm:true}}");
        // All seven of these events are off once their groups are false, while alarm stays on;
        // groups or events missing from the config count as enabled.
        for (String off : new String[]{"target:2", "finished", "stopped", "waiting", "stage", "offline", "restored"}) assertFalse(off, MonitorState.enabled(c, off));
        assertTrue(MonitorState.enabled(c, "alarm"));
        assertTrue(MonitorState.enabled(json("{events:{}}"), "stage"));
        assertTrue(MonitorState.enabled(json("{}"), "target:1"));
    }

    @Test
    public void normalizeGivesEachModelTheCommonForm() throws Exception {
        // normalize maps the PRW4 status to STOP and builds probes with key, name, value and
        // target, using null for a missing value.
        JSONObject prw4 = MonitorState.normalize(ControllerProtocolTest.prw4());
        assertEquals("STOP", prw4.getString("state"));
        assertEquals("{\"key\":\"0\",\"name\":\"Chamber\",\"value\":24.5,\"target\":60}", prw4.getJSONArray("probes").get(0).toString());
        assertTrue(prw4.getJSONArray("probes").getJSONObject(2).isNull("value"));
        assertEquals("ALARM", MonitorState.normalize(ControllerProtocolTest.prw4().put("emergency", true)).getString("state"));
        assertEquals("AWAIT_CONFIRM", MonitorState.normalize(ControllerProtocolTest.prw4().put("awaiting_next", true)).getString("state"));
        assertEquals("E7", MonitorState.normalize(ControllerProtocolTest.prw4().put("alarm", json("{level:1,codes:E7}"))).getString("alarm"));
        // A lowercase remote_stop with running true reads as RUNNING, and an invalid current
        // reading raises a PROBE alarm.
        JSONObject prd2 = json("{device:PRD2WIFI,device_id:x,state:remote_stop,running:true,t:70,ta:20,fault_ta:false}");
        assertEquals("RUNNING", MonitorState.normalize(prd2).getString("state"));
        assertEquals("PROBE", MonitorState.normalize(prd2.put("current_valid_t", false)).getString("alarm"));
        // Input already marked normalized still maps REMOTE_STOP with running false to STOP.
        assertEquals("STOP", MonitorState.normalize(json("{normalized:true,device:PRD2WIFI,state:REMOTE_STOP,alarm:'',running:false}")).getString("state"));
        JSONObject termo = MonitorState.normalize(json("{device:TERMO8GPRO,device_id:x,probes:[{value:1,state:ok},{value:99,state:hi}]}"));
        assertEquals("ALARM", termo.getString("state"));
        // A probe in state hi turns the whole reading into ALARM; its alarm text is a space, T and
        // the one-based probe number.
        assertEquals(" T2:hi", termo.getString("alarm"));
        // The stage value KONIEC reads as FINISHED, and the stage's meat target of 65 goes to the
        // second probe.
        JSONObject prw5 = MonitorState.normalize(json("{device:PRW5,device_id:x,state:KONIEC,probes:[{present:true,value:1},{present:true,value:2}],effective_stage:{chamber:80,meat:65}}"));
        assertEquals("FINISHED", prw5.getString("state"));
        assertEquals(65, prw5.getJSONArray("probes").getJSONObject(1).getInt("target"));
        // The control target of 78 lands on the probe picked by control_sensor, even though that
        // probe is marked not present.
        assertTrue(MonitorState.normalize(json("{device:PRD5,device_id:x,control_sensor:1,control_target:78,probes:[{present:true},{present:false}]}")).getJSONArray("probes").getJSONObject(1).getInt("target") == 78);
    }

    /**
     * Builds an already normalized reading with one probe, key 0 and target 80.
     */
    private static JSONObject reading(String state, String stage, boolean running, double value, String alarm) throws Exception {
        return new JSONObject().put("state", state).put("stage", stage).put("running", running).put("alarm", alarm)
                .put("probes", new org.json.JSONArray().put(new JSONObject().put("key", "0").put("value", value).put("target", 80)));
    }

    @Test
    public void acceptReportsEachChangeOnce() throws Exception {
        MonitorState m = new MonitorState();
        // The first reading only sets the baseline, and 79.5 is still below the target.
        assertEquals(Collections.emptyList(), m.accept(reading("STOP", "A", false, 20, "")));
        assertEquals(Collections.emptyList(), m.accept(reading("RUNNING", "A", true, 79.5, "")));
        // Reaching 80 reports probe key 0 as target:1; dropping to 79 and climbing to 81 does not
        // report it again.
        assertEquals(Arrays.asList("target:1"), m.accept(reading("RUNNING", "A", true, 80, "")));
        m.accept(reading("RUNNING", "A", true, 79, ""));
        assertEquals(Collections.emptyList(), m.accept(reading("RUNNING", "A", true, 81, "")));
        assertEquals(Arrays.asList("stage"), m.accept(reading("RUNNING", "B", true, 81, "")));
        // An alarm is reported once and stays silent while it persists.
        assertEquals(Arrays.asList("alarm"), m.accept(reading("ALARM", "B", true, 81, "E1")));
        assertEquals(Collections.emptyList(), m.accept(reading("ALARM", "B", true, 81, "E1")));
        assertEquals(Arrays.asList("waiting"), m.accept(reading("AWAIT_CONFIRM", "B", true, 81, "")));
        assertEquals(Arrays.asList("finished"), m.accept(reading("FINISHED", "B", false, 81, "")));
        m.accept(reading("RUNNING", "B", true, 81, ""));
        // Going from RUNNING to STOP reports stopped, which is a separate event from finished.
        assertEquals(Arrays.asList("stopped"), m.accept(reading("STOP", "B", false, 81, "")));
    }

    @Test
    public void threeFailuresGoOfflineOnceUntilAReadingRestores() throws Exception {
        MonitorState m = new MonitorState();
        m.accept(reading("RUNNING", "A", true, 20, ""));
        assertEquals(Collections.emptyList(), m.fail());
        assertEquals(Collections.emptyList(), m.fail());
        // Only the third failure in a row reports offline, and further failures stay silent.
        assertEquals(Arrays.asList("offline"), m.fail());
        assertEquals(Collections.emptyList(), m.fail());
        // The reading after going offline reports only restored, though the stage moved from A to
        // B, and resets the failure count.
        List<String> back = m.accept(reading("RUNNING", "B", true, 20, ""));
        assertEquals(Arrays.asList("restored"), back);
        assertEquals(0, m.failures);
    }
}
