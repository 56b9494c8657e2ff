/*
 * Tests the service-report feature: bridge calls that import, show, open and delete a report
 * draft, camera capture through the app's own content provider, and the static checks in
 * ServiceReportDraft for models, versions, values, text reports and JSON reports. The bridge tests
 * use the inherited helpers ok, error, send and await against the activity held in app, while the
 * later tests call ServiceReportDraft directly. In the first test the order of calls matters: the
 * imported draft is what reportInfo reports and what reportOpen fills in, and after reportDelete
 * there is nothing left to open.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.qualalio.mobile.ControllerProtocolTest.json;
import static pl.qualalio.mobile.ControllerProtocolTest.refused;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ServiceReportTest extends AppTest {
    /**
     * textReport is expected to turn this into model PRW4, alarms ACTIVE and power_mode AUTO PID,
     * and to drop the secret line.
     */
    private static final String TEXT = "QUALALIO SERVICE REPORT: X\nmodel: Qualalio PRW4\nfw_version: 0.26\nalarms: E1 E2\npower_mode: auto pid\nsecret: 5\ntemp_1: 20.5 °C\n";

    private static String text(String report) throws Exception {
        return new JSONObject().put("text", report).toString();
    }

    @Test
    public void reportDraftIsImportedShownOpenedAndDeleted() throws Exception {
        // Import answers with a summary holding available plus the normalised model and version,
        // so Qualalio PRW4 becomes PRW4.
        JSONObject info = ok("reportImport", text(TEXT));
        assertTrue(info.getBoolean("available"));
        assertEquals("PRW4", info.getString("model"));
        assertEquals("0.26", info.getString("version"));
        // reportInfo must return exactly the summary that the import gave.
        assertEquals(info.toString(), ok("reportInfo", "{}").toString());
        ok("reportOpen", "{\"lang\":\"en\"}");
        assertEquals("ACME · ONLINE https://portal.acme.example/support/report.php?lang=en", Launcher.describe(ShadowDialog.getLatestDialog()));
        // The page is filled by a script that assigns the JSON-quoted output of textReport, not
        // the raw pasted text.
        String fill = "el.value=" + JSONObject.quote(ServiceReportDraft.textReport(TEXT)) + ";";
        assertTrue(Launcher.scripts.stream().anyMatch(script -> script.contains(fill)));
        app.get().onBackPressed();
        // A JSON report with report and state objects is accepted through the same call.
        assertEquals("PRW4", ok("reportImport", text("{\"report\":{\"model\":\"PRW4\",\"version\":\"0.26\"},\"state\":{}}")).getString("model"));
        assertEquals("REPORT_MODEL", error("reportImport", text("QUALALIO SERVICE REPORT: X\nfw_version: 0.26\n")));
        // Deleting answers available false, and opening afterwards fails with REPORT_EMPTY.
        assertEquals("{\"available\":false}", ok("reportDelete", "{}").toString());
        assertEquals("REPORT_EMPTY", error("reportOpen", "{\"lang\":\"en\"}"));
    }

    @Test
    public void captureReadsThePhotoBackThroughTheProvider() throws Exception {
        // Only the round trip of these bytes is checked, not what they mean.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        String id = send("capture", "{}");
        idle();
        Intent camera = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Without the write grant the camera app could not store the photo at the provider URI.
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://pl.qualalio.mobile.scene/capture.jpg", output.toString());
        // Writing the photo through the resolver plays the part of the camera app before the
        // result is reported.
        try (OutputStream out = app.get().getContentResolver().openOutputStream(output, "w")) { out.write(photo); }
        shadowOf(app.get()).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is read back through the provider and returned in element 1 of the reply as a
        // base64 data URL without line breaks.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP), await(id).getJSONObject(1).getString("data"));
        id = send("capture", "{}");
        idle();
        // On cancel, element 2 of the reply carries the error code.
        shadowOf(app.get()).receiveResult(shadowOf(app.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("CAPTURE_CANCELLED", await(id).getString(2));
    }

    @Test
    public void sceneProviderServesOnlyItsOneFileInKnownModes() throws Exception {
        ContentResolver resolver = app.get().getContentResolver();
        Uri scene = MainActivity.SCENE;
        try (OutputStream out = resolver.openOutputStream(scene, "w")) { out.write("abc".getBytes()); }
        // Mode rw overwrites from the start without truncating, so abc becomes Xbc.
        try (OutputStream out = resolver.openOutputStream(scene, "rw")) { out.write("X".getBytes()); }
        try (InputStream in = resolver.openInputStream(scene)) { assertEquals("Xbc", new String(ServiceReportDraft.read(in, 10))); }
        // Mode rwt truncates first, so only Y remains.
        try (OutputStream out = resolver.openOutputStream(scene, "rwt")) { out.write("Y".getBytes()); }
        try (InputStream in = resolver.openInputStream(scene)) { assertEquals("Y", new String(ServiceReportDraft.read(in, 10))); }
        // Each case must fail with FileNotFoundException: append mode, another file name, and a
        // path that climbs out of the file. The AssertionError is reached only if the open
        // succeeded.
        for (String[] bad : new String[][]{{"/capture.jpg", "wa"}, {"/other.jpg", "r"}, {"/capture.jpg/..", "r"}}) {
            try { resolver.openFileDescriptor(scene.buildUpon().path(bad[0]).build(), bad[1]); throw new AssertionError(bad[0] + " " + bad[1]); } catch (FileNotFoundException refused) {}
        }
        assertEquals("image/jpeg", resolver.getType(scene));
        assertNull(resolver.query(scene, null, null, null, null));
        // Insert, update and delete must all throw UnsupportedOperationException.
        for (Runnable write : new Runnable[]{() -> resolver.insert(scene, null), () -> resolver.update(scene, null, null, null), () -> resolver.delete(scene, null, null)}) {
            try { write.run(); throw new AssertionError("write"); } catch (UnsupportedOperationException refused) {}
        }
    }

    @Test
    public void modelsAndVersionsAreNormalizedOrRefused() throws Exception {
        // Here the brand, spaces and WiFi are removed and the rest is upper-cased, and micro maps
        // to QUALALIO_MICRO.
        assertEquals("TERMO8GPRO", ServiceReportDraft.model(" Qualalio Termo 8G Pro WiFi"));
        assertEquals("QUALALIO_MICRO", ServiceReportDraft.model("micro"));
        // Rejected inputs are an unknown model, a tab inside the name, a number and null.
        for (Object bad : new Object[]{"PRD5", "PRX", "PRW\t4", 4, null}) refused("REPORT_MODEL", () -> ServiceReportDraft.model(bad));
        assertEquals("1.2-b+3", ServiceReportDraft.version("1.2-b+3"));
        // Rejected versions are a leading space, a v prefix, a 41-character string and a double
        // instead of a string.
        for (Object bad : new Object[]{" 1.0", "v1", "1" + "0".repeat(40), 1.0}) refused("REPORT_VERSION", () -> ServiceReportDraft.version(bad));
        assertEquals("", ServiceReportDraft.optionalVersion(JSONObject.NULL));
    }

    @Test
    public void safeKeepsOnlyWhitelistedWordsAndBoundedNumbers() {
        // tak with spaces around it reads as true and 0 as false, but 1L and 2 give null.
        assertEquals(true, ServiceReportDraft.safe("running", " tak "));
        assertEquals(false, ServiceReportDraft.safe("valid", 0));
        assertNull(ServiceReportDraft.safe("running", 1L));
        assertNull(ServiceReportDraft.safe("running", 2));
        // Words are kept only from the key's own list and come back upper-cased. smoking-3 is a
        // valid stage but not a valid mode.
        assertEquals("AUTO PID", ServiceReportDraft.safe("mode", "auto pid"));
        assertEquals("SMOKING-3", ServiceReportDraft.safe("stage", "smoking-3"));
        assertNull(ServiceReportDraft.safe("mode", "smoking-3"));
        assertNull(ServiceReportDraft.safe("mode", "rm -rf"));
        // A comma decimal becomes a double, so 12,5 gives 12.5.
        assertEquals(12.5, ServiceReportDraft.safe("t", "12,5"));
        assertEquals(5, ServiceReportDraft.safe("t", 5));
        // Null is expected for exponent notation, an explicit plus sign, an out-of-range number,
        // JSON null and a boolean.
        for (Object bad : new Object[]{"1e3", "+5", 1e10, JSONObject.NULL, true}) assertNull(String.valueOf(bad), ServiceReportDraft.safe("t", bad));
    }

    @Test
    public void textReportKeepsWhitelistedLinesOnce() throws Exception {
        // The header becomes APP_IMPORT, the secret line is dropped and the alarm codes become
        // ACTIVE.
        assertEquals("QUALALIO SERVICE REPORT: APP_IMPORT\nmodel: PRW4\nfw_version: 0.26\nalarms: ACTIVE\npower_mode: AUTO PID\ntemp_1: 20.5 °C\n", ServiceReportDraft.textReport(TEXT));
        // Lines with invalid values such as fw_version v1 or heater maybe are dropped without
        // refusing the whole report.
        assertEquals("QUALALIO SERVICE REPORT: APP_IMPORT\nmodel: PRD4\nalarms: NONE\n", ServiceReportDraft.textReport("QUALALIO SERVICE REPORT:\nmodel: PRD4\nfw_version: v1\nalarms: NONE\nheater: maybe\n"));
        // A second model line that disagrees refuses the report even when its key is spelled
        // Model.
        refused("REPORT_MISMATCH", () -> ServiceReportDraft.textReport(TEXT + "Model: PRD4\n"));
        refused("REPORT_UNSUPPORTED", () -> ServiceReportDraft.textReport("model: PRW4"));
    }

    @Test
    public void normalizeJsonTakesThreeShapesAndRefusesMismatches() throws Exception {
        // In the series shape, keys outside the known fields, such as secret and name, are
        // expected to disappear.
        String series = "{report:{model:PRW4,version:'0.26',uid:U1},state:{running:'yes',settings:{power:{mode:'auto pid',max_power:90,secret:1}},alarm:{level:1,codes:[E1,E2]},sensors:{rows:[{role:0,value:'21,5',name:x}]}}}";
        // The expected model, version and id are given as model:uid, here PRW4:U1, and must match
        // the report.
        JSONObject state = ServiceReportDraft.normalizeJson(json(series), "PRW4", "0.26", "PRW4:U1").getJSONObject("state");
        assertEquals(true, state.get("running"));
        assertEquals("{\"mode\":\"AUTO PID\",\"max_power\":90}", state.getJSONObject("settings").getJSONObject("power").toString());
        // Each alarm code is masked to ACTIVE, so the count of codes survives but their values do
        // not.
        assertEquals("{\"level\":1,\"codes\":[\"ACTIVE\",\"ACTIVE\"]}", state.getJSONObject("alarm").toString());
        assertEquals("[{\"role\":0,\"value\":21.5}]", state.getJSONObject("sensors").getJSONArray("rows").toString());
        refused("REPORT_MISMATCH", () -> ServiceReportDraft.normalizeJson(json(series), "PRD4", null, null));
        refused("REPORT_MISMATCH", () -> ServiceReportDraft.normalizeJson(json(series), null, null, "PRW4:U2"));
        // A model inside state that disagrees with report.model is a mismatch.
        refused("REPORT_MISMATCH", () -> ServiceReportDraft.normalizeJson(json(series.replace("running:'yes'", "model:PRD4")), null, null, null));
        assertEquals("{\"model\":\"PRW5\",\"firmware\":\"1.5\",\"settings\":{}}", ServiceReportDraft.normalizeJson(json("{report:{model:PRW5,version:'1.5'},state:{}}"), null, null, null).toString());
        // In the flat schema, status keeps its known keys and gains device and version taken from
        // product and software_version, while settings keep only known keys.
        JSONObject prd2 = ServiceReportDraft.normalizeJson(json("{report_schema:1,manufacturer:QUALALIO,product:PRD2WIFI,software_version:'2.1',device_id:D,status:{t:70,running:true,junk:1},settings:{pid_kp:5,x:1}}"), "PRD2WIFI", null, "D");
        assertEquals("{\"t\":70,\"running\":true,\"device\":\"PRD2WIFI\",\"version\":\"2.1\"}", prd2.getJSONObject("status").toString());
        assertEquals("{\"pid_kp\":5}", prd2.getJSONObject("settings").toString());
        refused("REPORT_MISMATCH", () -> ServiceReportDraft.normalizeJson(json("{report_schema:1,manufacturer:QUALALIO,product:PRM,software_version:'1',status:{device:PRW}}"), null, null, null));
        // A third shape has model, settings and firmware at the top level. The unknown setting a
        // and the extra version are dropped.
        assertEquals("{\"model\":\"PRW\",\"firmware\":\"1.0\",\"settings\":{}}", ServiceReportDraft.normalizeJson(json("{model:PRW,settings:{a:1},firmware:'1.0',version:'9'}"), null, null, null).toString());
        // Expected to be refused: this shape with empty settings, no version and an expected
        // model, and below, the same shape with no settings at all.
        refused("REPORT_UNSUPPORTED", () -> ServiceReportDraft.normalizeJson(json("{model:PRW,settings:{},firmware:'1.0'}"), "PRW", null, null));
        refused("REPORT_UNSUPPORTED", () -> ServiceReportDraft.normalizeJson(json("{model:PRW,firmware:'1.0'}"), null, null, null));
    }

    @Test
    public void importTakesManualEntriesABomAndNothingOverTheCap() throws Exception {
        ServiceReportDraft draft = new ServiceReportDraft(app.get());
        String entry = "{manual_entry:1,manufacturer:QUALALIO,model:prw4,firmware:'0.26',variant:'EU-1',symptom:noise,settings:{mode:MANUAL,max_power:90}}";
        assertEquals("PRW4", draft.importText(entry).getString("model"));
        JSONObject stored = new JSONObject(draft.report());
        // The unknown symptom noise is stored as general.
        assertEquals("general", stored.getString("symptom"));
        assertEquals("{\"mode\":\"MANUAL\",\"max_power\":90}", stored.getJSONObject("settings").toString());
        // Each substitution must fail with REPORT_VALUE: a mode that is not listed, an
        // out-of-range power and a number written as a string.
        for (String bad : new String[]{"mode:auto", "max_power:1e9", "max_power:'9'"}) refused("REPORT_VALUE", () -> draft.importText(entry.replace("mode:MANUAL,max_power:90", bad)));
        refused("REPORT_VALUE", () -> draft.importText(entry.replace("EU-1", "EU 1")));
        // A leading byte-order mark and a space are skipped before parsing.
        assertEquals("PRW", draft.importText("\uFEFF {\"model\":\"PRW\",\"settings\":{},\"firmware\":\"2.0\"}").getString("model"));
        refused("REPORT_TOO_LARGE", () -> draft.importText("x".repeat(ServiceReportDraft.MAX + 1)));
        // The cap is inclusive, so 3 bytes pass a cap of 3 and 4 bytes are refused.
        assertEquals(3, ServiceReportDraft.read(new ByteArrayInputStream(new byte[3]), 3).length);
        refused("REPORT_TOO_LARGE", () -> ServiceReportDraft.read(new ByteArrayInputStream(new byte[4]), 3));
    }
}
