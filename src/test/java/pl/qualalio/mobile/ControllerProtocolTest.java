package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class ControllerProtocolTest {
    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    static JSONObject prw4() throws Exception {
        return ControllerProtocol.stamp(AppTest.file("stubs/controller/prw4.json"), "PRW4", "PRW4:A1B2C3D4");
    }

    static void refused(String message, ThrowingRunnable call) {
        try { call.run(); fail("expected " + message); } catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void identifyRecognisesEachModelByItsShape() throws Exception {
        assertEquals("PRW4", ControllerProtocol.identify(AppTest.file("stubs/controller/prw4.json")));
        assertEquals("PRD4", ControllerProtocol.identify(AppTest.file("stubs/controller/prw4.json").put("name", "QUALALIO PRD4")));
        assertEquals("PRD2WIFI", ControllerProtocol.identify(json("{model:PRD2WIFI,t:1,ta:2,running:false,device_id:x}")));
        assertEquals("PRW5", ControllerProtocol.identify(json("{model:PRW5,probes:[],regulator:{},state:STOP}")));
        assertEquals("TERMO8GPRO", ControllerProtocol.identify(json("{device_id:'" + "ab".repeat(32) + "',installed_probe_count:1,physical_probe_count:1,probes:[]}")));
        for (String bad : new String[]{"{model:PRD2WIFI,t:1,ta:2,running:'no',device_id:x}", "{model:PRW4,identity:{},sensors:{},settings:{},running:1}",
                "{device_id:'" + "ab".repeat(32) + "',installed_probe_count:1,physical_probe_count:1,probes:[],regulator:{}}", "{model:PRW9}"})
            refused("Nieobsługiwany model lub niepełna odpowiedź sterownika.", () -> ControllerProtocol.identify(json(bad)));
    }

    @Test
    public void stampSetsIdentityVersionAndDerivedRunning() throws Exception {
        JSONObject s = ControllerProtocol.stamp(json("{state:AWAIT_CONFIRM,fw_version:'1.2'}"), "PRD5", "uid");
        assertTrue(s.getBoolean("running"));
        assertEquals("1.2", s.getString("version"));
        assertEquals("PRD5", s.getString("device"));
        assertFalse(ControllerProtocol.stamp(json("{running:true}"), "TERMO8GPRO", "x").getBoolean("running"));
        assertEquals("", ControllerProtocol.stamp(json("{}"), "PRW4", "x").getString("version"));
        refused("Brak stałego identyfikatora urządzenia.", () -> ControllerProtocol.stamp(json("{}"), "PRW4", " "));
    }

    @Test
    public void numbersAreBoundedInclusivelyAndIntegersWhole() throws Exception {
        assertEquals(120, ControllerProtocol.number(json("{v:120}"), "v", 20, 120), 0);
        assertEquals(3, ControllerProtocol.integer(json("{v:3.0}"), "v", 0, 3));
        refused("Nieprawidłowa liczba: v", () -> ControllerProtocol.number(json("{v:'5'}"), "v", 0, 9));
        refused("Wartość poza zakresem: v", () -> ControllerProtocol.number(json("{v:120.01}"), "v", 20, 120));
        refused("Wymagana liczba całkowita: v", () -> ControllerProtocol.integer(json("{v:2.5}"), "v", 0, 3));
    }

    @Test
    public void idleRefusesAnyActivity() throws Exception {
        ControllerProtocol.idle(json("{}"));
        for (String busy : new String[]{"{running:true}", "{io:{test_active:true}}", "{test_output:'O1'}", "{state:AUTOTUNE}", "{autotune:{active:true}}", "{controller_locked:true}", "{emergency:true}"})
            refused("Najpierw zatrzymaj proces, test lub autotuning.", () -> ControllerProtocol.idle(json(busy)));
    }

    @Test
    public void verifyAllowsASmallNumericDriftOnly() throws Exception {
        ControllerProtocol.Request r = new ControllerProtocol.Request("/x").check("a.1.b", 65.0).check("on", true);
        ControllerProtocol.verify(r, json("{a:[0,{b:65.1}],on:true}"));
        refused("Nie potwierdzono zapisu: a.1.b", () -> ControllerProtocol.verify(r, json("{a:[0,{b:65.12}],on:true}")));
        refused("Nie potwierdzono zapisu: on", () -> ControllerProtocol.verify(r, json("{a:[0,{b:65}],on:1}")));
    }

    @Test
    public void buildSendsLegacyCommandsThroughTheActionPath() throws Exception {
        ControllerProtocol.Request start = ControllerProtocol.build("start", json("{}"), prw4());
        assertEquals("/api/action", start.path);
        assertEquals("start", start.fields.getString("cmd"));
        assertEquals(true, start.expect.get("running"));
        assertEquals("/api/start", ControllerProtocol.build("start", json("{}"), json("{device:PRW5}")).path);
        assertEquals("clear_emergency", ControllerProtocol.build("ack", json("{}"), prw4()).fields.getString("cmd"));
        ControllerProtocol.Request target = ControllerProtocol.build("target", json("{role:1,value:100}"), prw4());
        assertEquals("100.0", target.fields.getString("value"));
        assertEquals(100.0, target.expect.get("sensors.rows.1.target"));
        assertEquals("/api/target", ControllerProtocol.build("target", json("{role:0,value:-20}"), json("{device:PRD4}")).path);
        assertEquals(3, ControllerProtocol.build("program", json("{index:3}"), prw4()).expect.get("settings.selected_program"));
    }

    @Test
    public void buildRefusesWhatTheModelOrStateDoesNotAllow() throws Exception {
        refused("Wartość poza zakresem: value", () -> ControllerProtocol.build("target", json("{role:1,value:101}"), prw4()));
        refused("Program fabryczny. Najpierw skopiuj do własnego banku.", () -> ControllerProtocol.build("target", json("{role:0,value:80}"), prw4().put("banks", new org.json.JSONArray())));
        refused("Termometr nie ma START/STOP procesu.", () -> ControllerProtocol.build("start", json("{}"), json("{device:TERMO8GPRO}")));
        refused("Door open", () -> ControllerProtocol.build("start", json("{}"), prw4().put("start_allowed", false).put("start_block_reason", "Door open")));
        refused("Wymagany tryb MANUAL.", () -> ControllerProtocol.build("power", json("{power:50}"), prw4()));
        refused("Proces nie pracuje.", () -> ControllerProtocol.build("next", json("{}"), prw4()));
        refused("Wartość poza zakresem: index", () -> ControllerProtocol.build("program", json("{index:4}"), prw4()));
        refused("Funkcja niedostępna dla tego modelu lub stanu.", () -> ControllerProtocol.build("light", json("{on:1}"), prw4()));
    }
}
