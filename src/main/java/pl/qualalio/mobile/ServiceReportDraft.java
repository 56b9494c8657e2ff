/*
 * Imports a device service report given as JSON or text, keeps only whitelisted fields and values,
 * and stores one copy on disk. importText sends JSON with the manual-entry markers to manual() and
 * other JSON to normalizeJson(), which picks series(), prd2() or identity() by report format and
 * model; text goes to textReport(). Every path checks the model through model(), and all but
 * manual() also check the version through version(), so unknown devices are rejected before
 * anything is written. put() wraps the result with metadata and writes it through a temporary
 * file, while load(), info(), report() and delete() read or remove that single file. Instance
 * methods are synchronized, so calls on one draft object do not interleave.
 */
package pl.qualalio.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one stored report, in a fixed file. The static helpers only transform values and
 * never touch that file.
 */
final class ServiceReportDraft {
    /**
     * Size limit in bytes (262144), checked against the UTF-8 encoding of incoming text, so
     * multibyte characters count more than once.
     */
    static final int MAX = 256 * 1024;
    /**
     * model() rejects these names even after they normalize successfully.
     */
    static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList("PRD5", "PT6WIFI", "PT8WIFI"));
    /**
     * Canonical model names that model() accepts after uppercasing and removing spaces.
     */
    static final Set<String> MANUAL_MODELS = new HashSet<>(Arrays.asList(
            "PRD1","PRD2","PRD2U","PRD2WIFI","PRD2RC","PRD2DC","PRD2UHT","PRD2U_OIL","PRD3","PRD3W","PRD4","PRM",
            "PRW","PRW4","PRW5","PT1","PT1WIFI","PT2","PT3","PRT1","PRT2","TERMO4G","TERMO8G","TERMO4T",
            "TERMO4TOUCH","TERMO8GPRO","TERMO8ESP","TERMO8PRO","TERMO4LL","TERMO5V","TERMOXXL","PRS4","KONSERON",
            "ENERGY","QUALALIO_MICRO","KOMUNIKATOR","PZC3","PZCI","PZW2WIFI","PPOWER_S","PPOWER_MD",
            "POWERMAX","HOTCOLD","ZOO_TERM"
    ));
    /**
     * The draft file lives in the no-backup directory, and put() writes a ".tmp" sibling next to
     * it before moving it into place.
     */
    private final File file;
    ServiceReportDraft(Context context) { file = new File(context.getNoBackupFilesDir(), "qualalio-service-report.json"); }
    /**
     * Reads the stream in 4096-byte chunks and fails as soon as the running total would pass max.
     * For example, with max 262144, a 262145-byte stream fails on the chunk that crosses the
     * limit, and nothing partial is returned.
     */
    static byte[] read(InputStream s, int max) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n = s.read(b)) != -1) { if (o.size() + n > max) throw new IOException("REPORT_TOO_LARGE"); o.write(b, 0, n); } return o.toByteArray(); }
    /**
     * The value is uppercased, one leading "QUALALIO " is removed, then inner spaces are removed. For
     * example, "Qualalio Termo 8G Pro WiFi" becomes TERMO8GPROWIFI and is then aliased to TERMO8GPRO.
     * Tabs inside the name are kept, so such names fail the list check.
     */
    static String model(Object value) throws IOException { if (!(value instanceof String)) throw new IOException("REPORT_MODEL"); String m = ((String) value).trim().toUpperCase(Locale.ROOT).replaceFirst("^QUALALIO\\s+", "").replace(" ", ""); if (m.equals("TERMO8GPROWIFI")) m = "TERMO8GPRO"; if (m.equals("MICRO")) m = "QUALALIO_MICRO"; if (!MANUAL_MODELS.contains(m) || EXCLUDED.contains(m)) throw new IOException("REPORT_MODEL"); return m; }
    /**
     * A version must be a string that starts with a digit and has at most 40 characters from the
     * allowed set. For example, "1.4.2-beta" passes and "v1.4" fails.
     */
    static String version(Object value) throws IOException { if (!(value instanceof String) || !((String) value).matches("[0-9][A-Za-z0-9._+\\-]{0,39}")) throw new IOException("REPORT_VERSION"); return (String) value; }
    /**
     * A missing, JSON-null or empty version becomes "" instead of failing. Any other value must
     * pass version().
     */
    static String optionalVersion(Object value) throws IOException { return value == null || value == JSONObject.NULL || "".equals(value) ? "" : version(value); }
    /**
     * Returns an empty object when the key is missing or not an object, so chained lookups in
     * series() and prd2() never see null.
     */
    static JSONObject obj(JSONObject o, String key) { JSONObject r = o.optJSONObject(key); return r == null ? new JSONObject() : r; }
    // Keeps only whitelisted flag/mode words and bounded numbers; anything else is dropped.
    static Object safe(String field, Object value) {
        // A null result tells copy() to leave the field out entirely.
        if (value == null || value == JSONObject.NULL) return null;
        // Flag fields accept a real boolean or a yes/no word. Strings are trimmed and uppercased,
        // so "tak " becomes true. An Integer 1 or 0 maps through its text, while any other number
        // gives null.
        if (Arrays.asList("running", "emergency", "start_allowed", "controller_locked", "first_setup_done",
                "awaiting_next", "local_outputs", "installed", "present", "valid", "enabled", "fault_t",
                "fault_ta", "current_valid_t", "current_valid_ta", "heater_on", "licensed", "ta_required",
                "ta_stop_enabled", "stabilization_enabled", "distillation_stop_enabled").contains(field)) {
            if (value instanceof Boolean) return value;
            if (value instanceof String || value instanceof Integer) {
                String v = value.toString().trim().toUpperCase(Locale.ROOT);
                if (Arrays.asList("YES","TRUE","ON","1","TAK").contains(v)) return true;
                if (Arrays.asList("NO","FALSE","OFF","0","NIE").contains(v)) return false;
            }
            return null;
        }
        // Mode-like fields keep only listed words and return them trimmed and uppercased. For
        // example, " auto pid" is stored as "AUTO PID".
        if (Arrays.asList("mode", "control_mode", "stage", "stage_code", "state", "manual").contains(field)) {
            if (!(value instanceof String)) return null;
            String v = ((String) value).trim().toUpperCase(Locale.ROOT);
            if (Arrays.asList("MANUAL","AUTO","AUTO P","AUTO PI","AUTO PID","AUTO_P","AUTO_PI","AUTO_PID","ZAL","WYL","HISTEREZA","OKNO","OKNO 2","PRZEDGON","POGON","STOP","IDLE","RUNNING","RUN","START","AUTOTUNE","ALARM","DRYING","IGNITION","SMOKING","ROASTING","STABILIZATION","FORESHOTS","DISTILLATION","FINISHED","DONE","END","OSUSZANIE","ROZPALANIE","WEDZENIE","DOPIEKANIE","STABILIZACJA","DESTYLACJA","KONIEC","AWAIT_CONFIRM").contains(v)) return v;
            // Stage fields also allow a numbered smoking step 1 to 5 with a space, underscore or
            // hyphen, such as "smoking_3" giving "SMOKING_3".
            if ((field.equals("stage") || field.equals("stage_code")) && v.matches("(SMOKING|WEDZENIE)[ _-][1-5]")) return v;
            return null;
        }
        // Any field not named in the two lists above is treated as numeric. A Number is kept as
        // given if it is finite and at most 1e9 in size, so 2e9 is dropped.
        if (value instanceof Number) {
            double n = ((Number) value).doubleValue();
            return Double.isFinite(n) && Math.abs(n) <= 1e9 ? value : null;
        }
        // Numeric strings are turned into a Double, and a comma is accepted as the decimal sign.
        // For example, "12,5" becomes 12.5 and "1e3" is dropped because it fails the pattern.
        if (value instanceof String && ((String) value).matches("-?[0-9]{1,9}([.,][0-9]{1,8})?")) {
            try { double n = Double.parseDouble(((String) value).replace(',', '.')); return Double.isFinite(n) && Math.abs(n) <= 1e9 ? n : null; }
            catch (Exception e) { return null; }
        }
        return null;
    }
    /**
     * Only the listed fields present in source are copied. Each value goes through safe(), and any
     * value it rejects is left out instead of failing.
     */
    static JSONObject copy(JSONObject source, String... fields) throws JSONException { JSONObject r = new JSONObject(); for (String f : fields) if (source.has(f)) { Object v = safe(f, source.opt(f)); if (v != null) r.put(f, v); } return r; }
    /**
     * Copies at most the first 8 entries. Entries that are not objects are skipped, so later rows
     * move up to lower indexes.
     */
    static JSONArray rows(JSONArray source, String... fields) throws JSONException { JSONArray r = new JSONArray(); if (source == null) return r; for (int i = 0; i < Math.min(8, source.length()); i++) { JSONObject o = source.optJSONObject(i); if (o != null) r.put(copy(o, fields)); } return r; }
    /**
     * Builds the reduced PRW4/PRD4 report from the "state" snapshot. It copies top-level flags and
     * numbers, stamps the checked model and version into the state, and nests cleaned power,
     * program and process settings under "settings". meat_finish rows appear only when the program
     * has that key.
     */
    static JSONObject series(JSONObject source, String model, String version) throws Exception { JSONObject snapshot = obj(source, "state"), settings = obj(snapshot, "settings"), program = obj(settings, "program"), sensors = obj(snapshot, "sensors"), alarm = obj(snapshot, "alarm"); JSONObject state = copy(snapshot, "running", "power", "stage", "stage_code", "target", "emergency", "start_allowed", "controller_locked", "first_setup_done", "awaiting_next", "profile_max_power", "local_outputs", "fan", "smoke").put("model", model).put("version", version); JSONObject clean = new JSONObject().put("power", copy(obj(settings, "power"), "mode", "control_mode", "min_power", "max_power", "manual_power", "wsp", "kp", "ki", "kd", "p_kp", "pi_kp", "pi_ki", "pid_kp", "pid_ki", "pid_kd", "sensor_role")); JSONObject p = copy(program, "smoking_count", "meat_delay_min"); if (program.has("meat_finish")) p.put("meat_finish", rows(program.optJSONArray("meat_finish"), "role", "enabled", "target")); clean.put("program", p);
    clean.put("process", copy(obj(settings, "process"),
      "stabilization_enabled","stabilization_s","foreshots_s","distillation_stop_enabled","distillation_stop_sensor",
      "stabilization_temp","stabilization_band","foreshots_temp","distillation_temp","distillation_s","distillation_stop_temp"));
    // Valves are included only when the source settings have them, and they are limited to 8 rows
    // like every other rows() call.
    if(settings.has("valves")) clean.put("valves", rows(settings.optJSONArray("valves"),
      "manual","mode","sensor_role","t1","t2","hysteresis","delay_s","time_s"));
    state.put("settings", clean);
    // Sensor rows keep role, status flags, value, target and calibration factors, capped at 8
    // entries.
    if(sensors.has("rows")) state.put("sensors", new JSONObject().put("rows", rows(sensors.optJSONArray("rows"),
      "role","installed","present","valid","value","target","mul","offset")));
    // Alarm codes are reduced to placeholders; only their count is kept.
    JSONObject al = copy(alarm, "level"); if(alarm.optJSONArray("codes")!=null){JSONArray c=new JSONArray(); for(int i=0;i<Math.min(32,alarm.getJSONArray("codes").length());i++)c.put("ACTIVE"); al.put("codes",c);} if(snapshot.has("alarm"))state.put("alarm",al);
    // The outer report object carries only model and version, so any uid in the source is not
    // kept.
    return new JSONObject().put("report", new JSONObject().put("model", model).put("version", version)).put("state", state); }
    /**
     * Builds the reduced PRD2WIFI report in the schema-1 layout. It copies status readings and
     * flags, stamps device and version, and keeps a fixed list of control and calibration
     * settings.
     */
    static JSONObject prd2(JSONObject source, String model, String version) throws Exception {
        JSONObject status = obj(source, "status"), settings = obj(source, "settings");
        JSONObject stateOut = copy(status, "t", "ta", "fault_t", "fault_ta", "current_valid_t", "current_valid_ta",
                "power", "running", "state", "mode", "setpoint_t", "setpoint_ta", "heater_on", "licensed")
                .put("device", model).put("version", version);
        return new JSONObject()
                .put("report_schema", 1).put("manufacturer", "QUALALIO").put("product", model).put("software_version", version)
                .put("status", stateOut)
                .put("settings", copy(settings,
                        "control_mode", "manual_power", "min_power", "max_power", "wsp", "pid_kp", "pid_ki",
                        "pid_kd", "setpoint_t", "setpoint_ta", "safety_temp", "ta_required",
                        "ta_stop_enabled", "cal_t_mul", "cal_t_off", "cal_ta_mul", "cal_ta_off"));
    }
    /**
     * Accepts three JSON layouts: report+state, schema 1 with manufacturer and product, and a
     * plain object with model and settings. Each non-null expected value must match the report, or
     * the call throws REPORT_MISMATCH.
     */
    static JSONObject normalizeJson(JSONObject source, String expectedModel, String expectedVersion,
                                    String expectedDevice) throws Exception {
        JSONObject report = source.optJSONObject("report"), state = source.optJSONObject("state");
        // The report+state layout needs both objects, and model and version in the report. Any
        // model or version repeated inside state must agree with them.
        if (report != null && state != null && report.has("model") && report.has("version")) {
            String model = model(report.opt("model")), version = version(report.opt("version"));
            if ((expectedModel != null && !expectedModel.equals(model)) || (expectedVersion != null && !expectedVersion.equals(version)))
                throw new IOException("REPORT_MISMATCH");
            if ((state.has("model") && !model(state.opt("model")).equals(model))
                    || (state.has("version") && !version(state.opt("version")).equals(version)))
                throw new IOException("REPORT_MISMATCH");
            // The device id is formed as model + ":" + uid. A missing uid becomes an empty string,
            // giving for example "PRD4:", which then has to match.
            if (expectedDevice != null && !expectedDevice.equals(model + ":" + report.optString("uid")))
                throw new IOException("REPORT_MISMATCH");
            // Only PRW4 and PRD4 keep their detailed state. Every other valid model is reduced to
            // identity() with empty settings.
            return model.equals("PRW4") || model.equals("PRD4")
                    ? series(source, model, version) : identity(model, version);
        }
        // The schema-1 layout is recognized by report_schema 1, the fixed manufacturer string and
        // a product field. Here the device id is compared directly against device_id.
        if (source.optInt("report_schema", -1) == 1 && "QUALALIO".equals(source.optString("manufacturer"))
                && source.has("product")) {
            String model = model(source.opt("product")), version = version(source.opt("software_version"));
            if ((expectedModel != null && !expectedModel.equals(model))
                    || (expectedVersion != null && !expectedVersion.equals(version))) throw new IOException("REPORT_MISMATCH");
            if (expectedDevice != null && !expectedDevice.equals(source.optString("device_id")))
                throw new IOException("REPORT_MISMATCH");
            JSONObject status = obj(source, "status");
            if ((status.has("device") && !model(status.opt("device")).equals(model))
                    || (status.has("version") && !version(status.opt("version")).equals(version)))
                throw new IOException("REPORT_MISMATCH");
            // Only PRD2WIFI keeps status and settings in this layout. Other models are reduced to
            // identity().
            return model.equals("PRD2WIFI") ? prd2(source, model, version) : identity(model, version);
        }
        // The plain layout is used only when no model is expected. It still needs both model and
        // settings to be present.
        if (expectedModel != null) throw new IOException("REPORT_UNSUPPORTED");
        if (!source.has("model") || !source.has("settings")) throw new IOException("REPORT_UNSUPPORTED");
        // The firmware field is used when present, otherwise version. The source settings are
        // discarded by identity().
        return identity(model(source.opt("model")), version(source.opt("firmware") == null ? source.opt("version") : source.opt("firmware")));
    }
    /**
     * Gives a minimal result with the canonical model, the version under "firmware" and an empty
     * settings object.
     */
    static JSONObject identity(String m, String v) throws JSONException{return new JSONObject().put("model",m).put("firmware",v).put("settings",new JSONObject());}
    /**
     * Handles manually entered reports. Unlike safe(), any listed setting with a bad value throws
     * REPORT_VALUE instead of being dropped. The mode must exactly match one of five
     * case-sensitive words, and numbers must be finite with a size of at most 1e8. The variant
     * allows up to 48 characters, an unknown symptom falls back to "general", and the version may
     * be empty.
     */
    static JSONObject manual(JSONObject source) throws Exception { String m=model(source.opt("model")),v=optionalVersion(source.opt("version")); JSONObject in=obj(source,"settings"),out=new JSONObject(); for(String f:new String[]{"mode","min_power","max_power","manual_power","power","target","target2","temp","temp2","alarm_low","alarm_high","hysteresis","time1","time2","wsp","kp","ki","kd"}) if(in.has(f)){Object x=in.opt(f); if(f.equals("mode")?!(x instanceof String)||!Arrays.asList("MANUAL","AUTO","AUTO P","AUTO PI","AUTO PID").contains(x):!(x instanceof Number)||!Double.isFinite(((Number)x).doubleValue())||Math.abs(((Number)x).doubleValue())>1e8)throw new IOException("REPORT_VALUE");out.put(f,x);} String variant=source.optString("variant",""); if(!variant.matches("[A-Za-z0-9_\\-]{0,48}"))throw new IOException("REPORT_VALUE"); String s=source.optString("symptom","general"); if(!Arrays.asList("general","power","probes","alarm","process","network","update").contains(s))s="general"; return new JSONObject().put("manual_entry",1).put("manufacturer","QUALALIO").put("model",m).put("firmware",v).put("variant",variant).put("settings",out).put("symptom",s); }
    /**
     * Parses "key: value" lines after a required header, and always writes the fixed APP_IMPORT
     * header first. Keys are lowercased and checked against a whitelist, and a repeated key throws
     * REPORT_MISMATCH. A bad model throws, while other bad values are skipped. Any alarm text
     * other than NONE or the dash becomes ACTIVE, so "Alarms: E12" is written as "alarms: ACTIVE".
     * The call fails if no model line survives.
     */
    static String textReport(String report) throws Exception { if (!report.startsWith("QUALALIO SERVICE REPORT:")) throw new IOException("REPORT_UNSUPPORTED"); StringBuilder out = new StringBuilder("QUALALIO SERVICE REPORT: APP_IMPORT\n"); HashSet<String> seen = new HashSet<>(); String model = null; for (String line : report.split("\\r?\\n")) { int p = line.indexOf(':'); if (p <= 0) continue; String k = line.substring(0, p).trim().toLowerCase(Locale.ROOT), v = line.substring(p + 1).trim(); if (!k.matches("(?:model|fw_version|power_mode|power_pct|work_state|stage|alarms|generated_at|last_contact|temp_count|valve_count|heater|heater_on|smoke_generator|drying_fan|firmware_status|firmware_latest|temp_[1-8])")) continue; if (!seen.add(k)) throw new IOException("REPORT_MISMATCH"); if (k.equals("model")) v = model = model(v); else if (k.equals("alarms")) v = v.equals("NONE") ? "NONE" : (v.equals("—") ? "—" : "ACTIVE"); else if (k.equals("power_mode")) { Object x = safe("mode", v); if (x == null) continue; v = x.toString(); } else if ((k.equals("work_state") || k.equals("stage"))) { Object x = safe(k.equals("work_state") ? "state" : "stage", v); if (x == null) continue; v = x.toString(); } else if (k.equals("fw_version") || k.equals("firmware_latest")) { try { v = version(v); } catch (IOException e) { continue; } } else if (k.equals("firmware_status")) { if (!Arrays.asList("UPDATE_AVAILABLE", "CURRENT", "UNKNOWN").contains(v)) continue; } else if (Arrays.asList("heater","heater_on","smoke_generator","drying_fan").contains(k)) { if (!Arrays.asList("YES","NO","ON","OFF","TRUE","FALSE","TAK","NIE","0","1").contains(v.toUpperCase(Locale.ROOT))) continue; } else if (k.equals("generated_at")||k.equals("last_contact")) { if (!v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}[ T][0-9]{2}:[0-9]{2}(:[0-9]{2})?")) continue; } else if (k.startsWith("temp_") && !k.equals("temp_count")) { if (!v.matches("[-+0-9., %°C—|setunknown]+")) continue; } else if (!v.matches("-?[0-9]{1,9}([.,][0-9]{1,8})? ?%?")) continue; out.append(k).append(": ").append(v).append('\n'); } if (model == null) throw new IOException("REPORT_MODEL"); return out.toString(); }
    // Writes to a temporary file first, then atomically replaces the stored report.
    synchronized JSONObject put(String report, String model, String version, String kind) throws Exception { if (report.getBytes(StandardCharsets.UTF_8).length > MAX) throw new IOException("REPORT_TOO_LARGE"); JSONObject o = new JSONObject().put("schema", 1).put("model", model).put("version", version).put("kind", kind).put("created", System.currentTimeMillis()).put("report", report); File t = new File(file.getParentFile(), file.getName() + ".tmp"); try (FileOutputStream s = new FileOutputStream(t)) { s.write(o.toString().getBytes(StandardCharsets.UTF_8)); s.getFD().sync(); } try { Files.move(t.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { t.delete(); throw e; } return info(); }
    /**
     * A leading byte-order mark is removed, and text starting with "{" is parsed as JSON. Manual
     * entries first copy firmware into version so that manual() reads it. For text reports, model
     * and version are taken back from the output lines by cutting off the 7- and 12-character
     * prefixes. If fw_version was dropped, the version stays "".
     */
    synchronized JSONObject importText(String value) throws Exception { if (value.getBytes(StandardCharsets.UTF_8).length > MAX) throw new IOException("REPORT_TOO_LARGE"); String t = value.replaceFirst("^\\uFEFF", "").trim(); if (t.startsWith("{")) { JSONObject source = new JSONObject(t); if (source.optInt("manual_entry", -1) == 1 && "QUALALIO".equals(source.optString("manufacturer"))) { source.put("version", source.optString("firmware")); source = manual(source); } else source = normalizeJson(source, null, null, null); JSONObject report = source.optJSONObject("report"); String model = report == null ? source.optString("product", source.optString("model")) : report.optString("model"), version = report == null ? source.optString("software_version", source.optString("firmware")) : report.optString("version"); return put(source.toString(), model, version, "file"); } t = textReport(t); String model="", version=""; for (String line : t.split("\n")) { if (line.startsWith("model: ")) model = line.substring(7); if (line.startsWith("fw_version: ")) version = line.substring(12); } return put(t, model, version, "file"); }
    /**
     * A missing file gives an empty object, which info() and report() treat as "no report". The
     * read limit is twice MAX, which leaves room for the wrapper fields and JSON escaping around a
     * report of up to MAX bytes. A file without schema 1 or a report throws REPORT_INVALID.
     */
    synchronized JSONObject load() throws Exception { if (!file.isFile()) return new JSONObject(); try (FileInputStream s = new FileInputStream(file)) { JSONObject o = new JSONObject(new String(read(s, MAX * 2), StandardCharsets.UTF_8)); if (o.optInt("schema") != 1 || !o.has("report")) throw new IOException("REPORT_INVALID"); return o; } }
    /**
     * Returns only the stored metadata, never the report text, with available false when nothing
     * is stored.
     */
    synchronized JSONObject info() throws Exception { JSONObject o = load(); return o.has("report") ? new JSONObject().put("available", true).put("model", o.optString("model")).put("version", o.optString("version")).put("kind", o.optString("kind")).put("created", o.optLong("created")) : new JSONObject().put("available", false); }
    /**
     * Throws REPORT_EMPTY when no report is stored, instead of returning an empty string.
     */
    synchronized String report() throws Exception { JSONObject o = load(); if (!o.has("report")) throw new IOException("REPORT_EMPTY"); return o.getString("report"); }
    /**
     * Deleting when no file exists is not an error. It throws only when an existing file cannot be
     * removed.
     */
    synchronized void delete() throws IOException { if (file.isFile() && !file.delete()) throw new IOException("REPORT_DELETE"); }
}
