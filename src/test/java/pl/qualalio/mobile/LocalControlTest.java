/*
 * Drives the local controller actions through the shared ok and error helpers against a controller
 * stub at 127.0.0.7. The actions covered are status reads with identity checks, commands with
 * read-back, the guided power change, finding a moved controller on the LAN and PIN unlock.
 * Address parsing, the /24 scan scope and .local name filtering are tested directly. One test
 * swaps the stub for a raw HTTP server to control status codes, then restores a PIN-less stub in
 * finally.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import stubs.ControllerStub;

public class LocalControlTest extends AppTest {
    /**
     * Snapshot matching the controller's initial settings (max_power 90); it stops matching once a
     * change has been applied.
     */
    private static final String POWER = "\"before_power\":{\"mode\":\"AUTO PID\",\"min_power\":10,\"max_power\":90,\"manual_power\":40,\"p_kp\":5,\"pi_kp\":4,\"pid_kp\":3.5,\"pi_ki\":0.05,\"pid_ki\":0.04,\"pid_kd\":12}";

    @Test
    public void statusReadsAndStampsTheKnownController() throws Exception {
        JSONObject status = ok("status", "{" + PRW4 + "}");
        assertEquals("PRW4:A1B2C3D4", status.getString("device_id"));
        assertEquals("0.26", status.getString("version"));
        // The same host with either a different device id or a different model counts as another
        // device.
        assertEquals("DEVICE_MISMATCH", error("status", "{\"host\":\"127.0.0.7\",\"deviceId\":\"PRW4:OTHER\",\"model\":\"PRW4\"}"));
        assertEquals("DEVICE_MISMATCH", error("status", "{\"host\":\"127.0.0.7\",\"deviceId\":\"PRW4:A1B2C3D4\",\"model\":\"PRD4\"}"));
        assertEquals("Nieprawidłowy adres sterownika.", error("status", "{\"host\":\"127.0.0.300\",\"deviceId\":\"x\",\"model\":\"PRW4\"}"));
    }

    @Test
    public void commandWritesAndVerifiesTheReadBack() throws Exception {
        assertTrue(ok("command", "{" + PRW4 + ",\"action\":\"start\"}").getBoolean("running"));
        JSONObject after = ok("command", "{" + PRW4 + ",\"action\":\"target\",\"params\":{\"role\":0,\"value\":80}}");
        assertEquals(80, after.getJSONObject("sensors").getJSONArray("rows").getJSONObject(0).getDouble("target"), 0);
        assertEquals("Wartość poza zakresem: value", error("command", "{" + PRW4 + ",\"action\":\"target\",\"params\":{\"role\":0,\"value\":500}}"));
        // The refused target of 500 left the earlier target of 80 on the controller.
        assertEquals(80, ok("status", "{" + PRW4 + "}").getJSONObject("sensors").getJSONArray("rows").getJSONObject(0).getDouble("target"), 0);
    }

    @Test
    public void guidePowerChangesOneSettingOnlyFromAFreshSnapshot() throws Exception {
        // The first change moves max_power from 90 to 80, so resending the snapshot with 90 is
        // then stale against the controller.
        assertEquals(80, ok("guidePower", "{" + PRW4 + ",\"field\":\"max_power\",\"value\":80," + POWER + "}").getDouble("max_power"), 0);
        assertEquals("GUIDE_STALE", error("guidePower", "{" + PRW4 + ",\"field\":\"max_power\",\"value\":70," + POWER + "}"));
    }

    @Test
    public void findLocatesAMovedControllerOnTheLan() throws Exception {
        JSONObject found = ok("find", "{" + PRW4.replace("127.0.0.7", "127.0.0.3") + "}");
        assertEquals("127.0.0.7", found.getString("host"));
        assertEquals("lan", found.getString("method"));
        assertEquals("DEVICE_REQUIRED", error("find", "{\"host\":\"127.0.0.3\",\"deviceId\":\"\",\"model\":\"PRW4\"}"));
    }

    @Test
    public void pinUnlocksAProtectedController() throws Exception {
        controller.stop();
        controller = new ControllerStub("127.0.0.7", file("stubs/controller/prw4.json"), "1234");
        assertEquals("PIN_REQUIRED", error("status", "{" + PRW4 + "}"));
        assertEquals("PIN_REQUIRED", error("pin", "{\"host\":\"127.0.0.7\",\"pin\":\"9999\"}"));
        // Surrounding spaces in the host are trimmed, and the session cookie is stored under the
        // trimmed address.
        ok("pin", "{\"host\":\" 127.0.0.7 \",\"pin\":\"1234\"}");
        assertTrue(MonitorService.cookies.get("127.0.0.7").startsWith("session="));
        assertEquals("PRW4:A1B2C3D4", ok("status", "{" + PRW4 + "}").getString("device_id"));
    }

    @Test
    public void hostTakesOnlyADottedQuad() throws Exception {
        assertEquals("10.0.0.255", MainActivity.host(" 10.0.0.255 "));
        // The rejected inputs are an octet over 255, three and five parts, a leading zero,
        // letters, empty and null.
        for (String bad : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "a.b.c.d", "", null}) {
            try { MainActivity.host(bad); fail(bad); } catch (IOException e) { assertEquals("Nieprawidłowy adres sterownika.", e.getMessage()); }
        }
    }

    @Test
    public void scopeStaysWithinTheOwnSlash24() throws Exception {
        LocalRecovery.Scope scope = new LocalRecovery.Scope("192.168.1.10", 16);
        // The requested /16 is narrowed to the own /24.
        assertEquals(24, scope.prefix);
        assertTrue(scope.includes("192.168.1.1") && scope.includes("192.168.1.254"));
        // The network address, broadcast, own address, another subnet and a non-address are all
        // outside the scope.
        for (String out : new String[]{"192.168.1.0", "192.168.1.255", "192.168.1.10", "192.168.2.1", "host"}) assertFalse(out, scope.includes(out));
        List<String> candidates = scope.candidates("192.168.1.77");
        assertEquals("192.168.1.77", candidates.get(0));
        // 253 is the 254 host addresses .1 to .254 minus the own .10; the hint .77 comes first,
        // and a hint outside the subnet adds nothing.
        assertEquals(253, candidates.size());
        assertEquals(253, new LocalRecovery.Scope("192.168.1.10", 24).candidates("10.0.0.1").size());
        try { new LocalRecovery.Scope("192.168.1.10", 0); fail(); } catch (IOException e) { assertEquals("NETWORK_CHANGED", e.getMessage()); }
    }

    @Test
    public void localNamesAndServicesOfInterest() {
        // Names are trimmed, lowercased and lose the trailing dot; multi-label, hyphen-first or
        // non-.local names give an empty string.
        assertEquals("qualalio-01.local", LocalRecovery.localName(" Qualalio-01.local. "));
        for (String bad : new String[]{"a.b.local", "-x.local", "x.lan", null}) assertEquals("", LocalRecovery.localName(bad));
        // A service counts when its name holds the brand word or the model, in any case, or shares
        // the label of the given local name.
        assertTrue(LocalRecovery.interesting("QUALALIO smoker", "PRD4", ""));
        assertTrue(LocalRecovery.interesting("kitchen prw4", "PRW4", ""));
        assertTrue(LocalRecovery.interesting("garden-smoker web", "PRD4", "garden-smoker.local"));
        assertFalse(LocalRecovery.interesting("printer", "PRW4", ""));
        assertFalse(LocalRecovery.interesting(null, "PRW4", ""));
    }

    @Test
    public void readFallsBackToStateButStopsOnPinOrAnotherDevice() throws Exception {
        controller.stop();
        String status = file("stubs/controller/prw4.json").toString();
        List<String> asked = new CopyOnWriteArrayList<>();
        // Status code served for /api/status; every other path gets 200 with the same body.
        int[] statusCode = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.7"), 80), 4);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = status.getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/api/status") ? statusCode[0] : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("PRW4:A1B2C3D4", ok("status", "{" + PRW4 + "}").getString("device_id"));
            // A 500 from /api/status makes the read fall back to /api/state.
            assertEquals(List.of("/api/status", "/api/state"), asked);
            statusCode[0] = 200;
            // The first pass answers 200 with a changed device id, and 401 is set for the second
            // pass; both must stop after /api/status without trying /api/state.
            for (String stop : new String[]{"DEVICE_MISMATCH", "PIN_REQUIRED"}) {
                asked.clear();
                assertEquals(stop, error("status", "{" + (stop.equals("PIN_REQUIRED") ? PRW4 : PRW4.replace("PRW4:A1", "PRW4:B1")) + "}"));
                assertEquals(List.of("/api/status"), asked);
                statusCode[0] = 401;
            }
        } finally {
            server.stop(0);
            controller = new ControllerStub("127.0.0.7", file("stubs/controller/prw4.json"), null);
        }
    }
}
