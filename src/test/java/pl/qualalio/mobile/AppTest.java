package pl.qualalio.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.ControllerStub;
import stubs.PortalStub;

/** The app as the start runs it: MainActivity on the Wi-Fi network 127.0.0.1/24, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.Page.class)
public abstract class AppTest {
    static final String PRW4 = "\"host\":\"127.0.0.7\",\"deviceId\":\"PRW4:A1B2C3D4\",\"model\":\"PRW4\"";
    private static PortalStub portal;
    ActivityController<MainActivity> app;
    ControllerStub controller;
    ServiceController<MonitorService> service;
    private MainActivity.Bridge bridge;
    private int next;

    static JSONObject file(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(name)), "UTF-8"));
    }

    @Before
    public void start() throws Exception {
        MonitorService.active = false; MonitorService.apNetwork = null; MonitorService.cookies.clear();
        CookieManager.getInstance().removeAllCookies(null);
        Launcher.replies.clear();
        try { if (portal == null) portal = new PortalStub("stubs/portal", "target/portal.p12", "changeit"); } catch (BindException running) {}
        controller = new ControllerStub("127.0.0.7", file("stubs/controller/prw4.json"), null);
        Launcher.wifi(RuntimeEnvironment.getApplication());
        app = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = Launcher.host(app.get());
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        app.destroy();
        controller.stop();
    }

    /** Sends one request as the page does and waits for its [id, result, error]. */
    JSONArray call(String type, String payload) throws Exception {
        return await(send(type, payload));
    }

    String send(String type, String payload) throws Exception {
        String id = String.valueOf(++next);
        Thread page = new Thread(() -> bridge.request(id, type, payload));
        page.start();
        page.join();
        return id;
    }

    JSONArray await(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (String reply; (reply = Launcher.replies.poll()) != null; ) {
                JSONArray answer = new JSONArray("[" + reply + "]");
                if (answer.getString(0).equals(id)) return answer;
            }
        }
        throw new AssertionError("no reply to " + id);
    }

    JSONObject ok(String type, String payload) throws Exception {
        JSONArray answer = call(type, payload);
        assertTrue(answer.toString(), answer.isNull(2));
        return answer.getJSONObject(1);
    }

    String error(String type, String payload) throws Exception {
        JSONArray answer = call(type, payload);
        assertFalse(answer.toString(), answer.isNull(2));
        return answer.getString(2);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void deliver() {
        service = Launcher.deliver(service);
    }
}
