/*
 * Recognises which smoker, distiller or thermometer controller produced a JSON status, normalises
 * that status, and turns a user action into a checked HTTP request. `identify` infers the model
 * from the response's shape, and `stamp` writes the normalised `device`, `device_id`, `version`
 * and `running` fields. `build` then reads `device` from that stamped status, validates the
 * parameters against model-specific ranges and state guards, and returns a `Request` holding form
 * fields plus expected read-back values. After the request is sent, `verify` walks a fresh status
 * with `at` and compares it against those expectations. Every rejection surfaces as an exception,
 * mostly `IOException` with a user-facing message.
 */
package pl.qualalio.mobile;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControllerProtocol {
  /**
   * The six model strings that `identify` can return.
   */
  static final Set<String> MODELS = new HashSet<>(Arrays.asList("PRD2WIFI", "PRD4", "PRD5", "PRW4", "PRW5", "TERMO8GPRO"));

  static String identify(JSONObject response) throws Exception {
    // Prefers `model` and falls back to `device`, yielding "" when neither key is present.
    String model = response.optString("model", response.optString("device", ""));
    // A PRD2WIFI response is accepted only when every listed field is present; otherwise it drops
    // into the checks below, none of which accept PRD2WIFI, so it ends in the exception.
    if (!model.equals("PRD2WIFI") || !response.has("t") || !response.has("ta") || !(response.opt("running") instanceof Boolean) || response.optString("device_id").isEmpty()) {
      if ((model.equals("PRW5") || model.equals("PRD5")) && response.has("probes") && response.has("regulator") && response.has("state")) return model;
      // A response named "QUALALIO PRD4" is treated as PRD4 whatever its model field says, but it
      // must still pass the PRW4/PRD4 field check.
      if (response.optString("name").equals("QUALALIO PRD4")) model = "PRD4";
      if ((model.equals("PRW4") || model.equals("PRD4")) && response.has("identity") && response.has("sensors") && response.has("settings") && response.opt("running") instanceof Boolean) return model;
      // An unnamed device is accepted as TERMO8GPRO when its `device_id` is exactly 64 hex digits
      // and it has a probe array but no regulator, which separates it from the 5-series shape.
      if ((model.isEmpty() || model.equals("TERMO8GPRO")) && response.optString("device_id").matches("[a-fA-F0-9]{64}") && response.has("installed_probe_count") && response.has("physical_probe_count") && response.optJSONArray("probes") != null && !response.has("regulator")) return "TERMO8GPRO";
      throw new IOException("Nieobsługiwany model lub niepełna odpowiedź sterownika.");
    }
    return model;
  }

  static JSONObject stamp(JSONObject response, String model, String deviceId) throws Exception {
    if (deviceId == null || deviceId.trim().isEmpty()) throw new IOException("Brak stałego identyfikatora urządzenia.");
    // For the 5-series, `running` is derived from `state`; for example "AWAIT_CONFIRM" gives true
    // and any state outside the list gives false.
    if (model.equals("PRW5") || model.equals("PRD5")) response.put("running", Arrays.asList("RUNNING", "PRACA", "AWAIT_CONFIRM", "POTWIERDZ").contains(response.optString("state")));
    // The thermometer has no process, so `running` is forced to false, which lets `idle` pass for
    // it.
    if (model.equals("TERMO8GPRO")) response.put("running", false);
    // Mutates and returns the same object; `version` falls back to `fw_version` and then to "".
    return response.put("device", model).put("device_id", deviceId).put("version", response.optString("version", response.optString("fw_version")));
  }

  /**
   * Reads a required numeric field within [min, max]; a missing key throws from `get`, and a
   * numeric string such as "5" is rejected because only `Number` instances pass.
   */
  static double number(JSONObject json, String name, double min, double max) throws Exception {
    Object value = json.get(name);
    if (!(value instanceof Number)) throw new IOException("Nieprawidłowa liczba: " + name);
    double result = ((Number) value).doubleValue();
    // NaN and infinities are rejected before the range test; NaN would otherwise slip through
    // because comparisons with NaN are false.
    if (!Double.isFinite(result) || result < min || result > max) throw new IOException("Wartość poza zakresem: " + name);
    return result;
  }

  static int integer(JSONObject json, String name, int min, int max) throws Exception {
    double value = number(json, name, min, max);
    // Accepts 3.0 as 3 but rejects 2.5; the cast cannot overflow because `number` already bounded
    // the value to the int range given.
    if (value != Math.floor(value)) throw new IOException("Wymagana liczba całkowita: " + name);
    return (int) value;
  }

  /**
   * Throws if anything active is reported; `optBoolean` yields false for absent keys, so a status
   * lacking these flags counts as idle.
   */
  static void idle(JSONObject status) throws Exception {
    if (status.optBoolean("controller_locked") || status.optBoolean("emergency") || (status.optJSONObject("io") != null && status.getJSONObject("io").optBoolean("test_active")) || status.optBoolean("running") || !status.optString("test_output").isEmpty() || status.optString("state").equals("AUTOTUNE") || (status.optJSONObject("autotune") != null && status.getJSONObject("autotune").optBoolean("active"))) {
      throw new IOException("Najpierw zatrzymaj proces, test lub autotuning.");
    }
  }

  static Object at(JSONObject json, String path) throws Exception {
    Object value = json;
    // Walks a dotted path where numeric parts index arrays; for example "banks.3.occupied" reads
    // `banks[3].occupied`. A missing key or index throws, and a path continuing past a scalar
    // fails on the cast.
    for (String part : path.split("\\.")) value = value instanceof JSONArray ? ((JSONArray) value).get(Integer.parseInt(part)) : ((JSONObject) value).get(part);
    return value;
  }

  static void verify(Request request, JSONObject status) throws Exception {
    for (Iterator<String> keys = request.expect.keys(); keys.hasNext(); ) {
      String path = keys.next();
      Object expected = request.expect.get(path), actual = at(status, path);
      // Numbers match within 0.11 regardless of their boxed type, so expected 20 matches 20.1 but
      // not 20.2; all other values, including Booleans, must be equal.
      boolean matches = expected instanceof Number && actual instanceof Number
        ? Math.abs(((Number) expected).doubleValue() - ((Number) actual).doubleValue()) < .11
        : expected.equals(actual);
      if (!matches) throw new IOException("Nie potwierdzono zapisu: " + path);
    }
  }

  /**
   * Branches are tried in order and the first one whose action, model and state fit returns; an
   * action with no fitting branch ends in the final exception. The status must already carry the
   * `device` field set by `stamp`.
   */
  static Request build(String action, JSONObject params, JSONObject status) throws Exception {
    String model = status.getString("device");
    // `legacy` covers PRW4/PRD4, which use the older endpoint layout; `separate` covers PRW5/PRD5.
    boolean legacy = model.equals("PRW4") || model.equals("PRD4"), separate = model.equals("PRW5") || model.equals("PRD5");
    if (action.equals("liveAdjust") && model.equals("PRW4")) {
      JSONObject live = status.optJSONObject("live");
      if (live == null || !live.optBoolean("allowed") || !status.optBoolean("running")) throw new IOException("Regulacja dostępna podczas aktywnego etapu.");
      String field = params.getString("field");
      // Per-field step limits: power allows ±1 or ±10, fan ±1 or ±2, smoke ±1 or ±5; an unknown
      // field gets max 0 and is rejected on the next line.
      int max = field.equals("power") ? 10 : field.equals("fan") ? 2 : field.equals("smoke") ? 5 : 0, step = integer(params, "step", -10, 10);
      if (max == 0 || (Math.abs(step) != 1 && Math.abs(step) != max)) throw new IOException("Nieprawidłowy krok regulacji.");
      if (field.equals("power") && !live.optBoolean("manual_mode")) throw new IOException("Wymagany tryb MANUAL.");
      // Predicts the clamped value for verification, e.g. power 95 with step 10 gives min(100,
      // 105) = 100; fan is clamped to 0–10 and smoke to 0–20.
      double next = Math.max(0, Math.min(field.equals("power") ? 100 : field.equals("fan") ? 10 : 20, live.getDouble(field) + step));
      return new Request("/api/live/adjust").put("field", field).put("step", step).check("live." + field, next);
    }
    if (action.equals("copyBank") && model.equals("PRW4") && status.optJSONArray("banks") != null) {
      // `overwrite` is a 0/1 flag; 1 is required when the target bank is already occupied.
      idle(status); int bank = integer(params, "bank", 0, 9), overwrite = integer(params, "overwrite", 0, 1);
      String name = params.getString("name").trim(); if (name.isEmpty() || name.length() > 24) throw new IOException("Nazwa banku: 1–24 znaki.");
      JSONObject target = status.getJSONArray("banks").getJSONObject(bank);
      if (target.optBoolean("occupied") && overwrite != 1) throw new IOException("Potwierdź nadpisanie banku.");
      // Bank n becomes selected program 26+n, so copying to bank 3 expects program 29, an occupied
      // flag and the bank revision raised by one.
      return new Request("/api/banks/copy").put("bank", bank).put("name", name).put("overwrite", overwrite).check("banks." + bank + ".occupied", true).check("settings.selected_program", 26 + bank).check("banks." + bank + ".revision", target.getInt("revision") + 1);
    }
    if (action.equals("start") || action.equals("stop")) {
      if (model.equals("TERMO8GPRO")) throw new IOException("Termometr nie ma START/STOP procesu.");
      // Start is blocked by a controller lock, or by `hardware_enabled` or `start_allowed` being
      // present and false; the controller's own reason is shown when it supplies one.
      if (action.equals("start") && (status.optBoolean("controller_locked") || (status.has("hardware_enabled") && !status.getBoolean("hardware_enabled")) || (status.has("start_allowed") && !status.getBoolean("start_allowed")))) throw new IOException(status.optString("start_block_reason", "Uruchomienie zablokowane przez sterownik."));
      // Legacy models share one action endpoint with the command in `cmd`; the others use a path
      // per action.
      Request request = new Request(legacy ? "/api/action" : "/api/" + action); if (legacy) request.put("cmd", action);
      return request.check("running", action.equals("start"));
    }
    // The light is only offered to 5-series models whose status advertises light control; `on`
    // must be 0 or 1 and is read back as a Boolean.
    if (action.equals("light") && separate && status.optBoolean("light_control")) { int on = integer(params, "on", 0, 1); return new Request("/api/light").put("on", on).check("light_on", on == 1); }
    if (action.equals("next") && (legacy || model.equals("PRW5"))) {
      if (!status.getBoolean("running")) throw new IOException("Proces nie pracuje.");
      Request request = new Request(legacy ? "/api/action" : "/api/next"); if (legacy) request.put("cmd", "next"); return request;
    }
    if (action.equals("confirm") && separate) {
      if (!Arrays.asList("AWAIT_CONFIRM", "POTWIERDZ").contains(status.optString("state"))) throw new IOException("Brak etapu do potwierdzenia.");
      return new Request("/api/confirm");
    }
    if (action.equals("skipStab") && model.equals("PRD5") && status.optString("stage").equals("STABILIZACJA")) return new Request("/api/skip_stab");
    if (action.equals("finish") && model.equals("PRW5") && status.optString("pending_action").equals("FINISHING_CHOICE")) {
      String decision = params.getString("decision"); if (!decision.equals("yes") && !decision.equals("no")) throw new IOException("Błędna decyzja.");
      // Minutes (10–5000) and chamber temperature (10–120) are validated and sent only for a "yes"
      // decision.
      Request request = new Request("/api/finish").put("decision", decision); if (decision.equals("yes")) request.put("minutes", integer(params, "minutes", 10, 5000)).put("chamber", number(params, "chamber", 10, 120)); return request;
    }
    if (action.equals("ack") && (legacy || separate)) { Request request = new Request(legacy ? "/api/action" : "/api/ack"); if (legacy) request.put("cmd", "clear_emergency"); return request; }
    if (action.equals("target") && legacy) {
      // On PRW4 with banks, selected programs below 26 are the ones this code treats as not
      // editable.
      if (model.equals("PRW4") && status.has("banks") && status.getJSONObject("settings").getInt("selected_program") < 26) throw new IOException("Program fabryczny. Najpierw skopiuj do własnego banku.");
      // The role is read first because the PRW4 upper bound depends on it: 120 for role 0, 100 for
      // roles 1–3, always from 20. PRD4 allows −20 to 150 for every role.
      int role = integer(params, "role", 0, 3); double value = number(params, "value", model.equals("PRW4") ? 20 : -20, model.equals("PRW4") ? (role == 0 ? 120 : 100) : 150);
      return new Request("/api/target").put("role", role).put("value", value).check("sensors.rows." + role + ".target", value);
    }
    if (action.equals("power") && (legacy || separate)) {
      double manual = number(params, "power", 0, 100);
      // Legacy power requires the stored power mode to be MANUAL and sends that mode back
      // unchanged; PRD4 also sends its configured sensor role.
      if (legacy) { JSONObject power = status.getJSONObject("settings").getJSONObject("power"); if (!power.getString("mode").equals("MANUAL")) throw new IOException("Wymagany tryb MANUAL."); Request request = new Request("/api/power").put("manual", manual).put("mode", power.getString("mode")); if (model.equals("PRD4")) request.put("sensor", power.getInt("sensor_role")); return request.check("settings.power.manual_power", manual); }
      // On the 5-series, regulator mode 0 is the mode this code requires before accepting manual
      // power.
      JSONObject regulator = status.getJSONObject("regulator"); if (regulator.getInt("mode") != 0) throw new IOException("Wymagany tryb MANUAL.");
      if (model.equals("PRW5")) return new Request("/api/manual_power").put("percent", manual).check("regulator.manual", manual);
      // PRD5 re-sends the whole regulator block copied from the status with only `manual`
      // replaced, so the other parameters stay as they were; only this path requires the process
      // to be idle.
      idle(status); Request request = new Request("/api/reg"); for (String name : new String[]{"mode", "manual", "pmin", "pmax", "kp", "ki", "kd"}) request.put(name, name.equals("manual") ? manual : regulator.get(name)); return request.check("regulator.manual", manual);
    }
    if (action.equals("program")) {
      idle(status);
      if (model.equals("PRD4")) { int index = integer(params, "index", 0, 4); return new Request("/api/program/load").put("index", index); }
      // The upper bound is the last program index; an empty program list gives max −1, so every
      // index is rejected.
      if (model.equals("PRW4")) { int index = integer(params, "index", 0, status.getJSONObject("settings").getJSONArray("programs").length() - 1); return new Request("/api/program").put("index", index).check("settings.selected_program", index); }
      if (model.equals("PRD5")) { int id = integer(params, "index", 0, 7); return new Request("/api/preset").put("id", id).check("program.id", id); }
      if (model.equals("PRW5")) {
        String kind = params.getString("kind"); if (!Arrays.asList("recipe", "custom", "cascade", "last").contains(kind)) throw new IOException("Błędny program.");
        Request request = new Request("/api/catalog/select").put("kind", kind); if (kind.equals("recipe")) { int id = integer(params, "index", 0, 25); request.put("recipe", id).check("recipe_id", id); } return request;
      }
    }
    if (action.equals("stage") && model.equals("PRW5")) {
      idle(status); int stage = integer(params, "index", 0, 7); Request request = new Request("/api/stage").put("stage", stage);
      // Ranges: duration 60–300000, chamber 20–120, meat 0–95, fan and smoke 0–20; duration, fan
      // and smoke must also be whole numbers.
      for (String key : new String[]{"chamber", "meat", "duration", "fan", "smoke"}) { double value = number(params, key, key.equals("duration") ? 60 : key.equals("chamber") ? 20 : 0, key.equals("duration") ? 300000 : key.equals("fan") || key.equals("smoke") ? 20 : key.equals("meat") ? 95 : 120); if (!key.equals("chamber") && !key.equals("meat") && value != Math.floor(value)) throw new IOException("Wymagana liczba całkowita."); request.put(key, value).check("stage_settings." + stage + "." + key, value); }
      int enabled = integer(params, "enabled", 0, 1); return request.put("enabled", enabled).check("stage_settings." + stage + ".enabled", enabled == 1);
    }
    if (action.equals("stage") && model.equals("PRW4")) {
      idle(status); if (status.has("banks") && status.getJSONObject("settings").getInt("selected_program") < 26) throw new IOException("Program fabryczny. Najpierw skopiuj do własnego banku.");
      String stage = params.getString("stage"); if (!Arrays.asList("drying", "ignition", "smoking", "roasting").contains(stage)) throw new IOException("Błędny etap."); int index = integer(params, "index", 0, 4);
      // Smoking has indexed sub-stages, giving paths like "settings.program.smoking.2.temp"; the
      // other stages use "settings.program.drying.temp", though `index` is still sent.
      String base = "settings.program." + stage + (stage.equals("smoking") ? "." + index : "") + ".";
      Request request = new Request("/api/stage").put("stage", stage).put("index", index);
      // Ranges: temp 0–150, duration_s 1–300000, fan 0–10, smoke 0–20; fractions are not rejected
      // here.
      for (String key : new String[]{"temp", "duration_s", "fan", "smoke"}) { double value = number(params, key, key.equals("duration_s") ? 1 : 0, key.equals("duration_s") ? 300000 : key.equals("fan") ? 10 : key.equals("smoke") ? 20 : 150); request.put(key, value).check(base + key, value); }
      int enabled = integer(params, "enabled", 0, 1); return request.put("enabled", enabled).check(base + "enabled", enabled == 1);
    }
    if (action.equals("distillConfig") && model.equals("PRD5")) {
      idle(status); JSONObject current = status.getJSONObject("config"); JSONObject stab = current.getJSONObject("stabilization"), dist = current.getJSONObject("distillation");
      double stabTemp = number(params, "stab_temp", 0, 125), distTemp = number(params, "dist_temp", 0, 125);
      int stabDuration = integer(params, "stab_duration", 60, 86400), foreshots = integer(params, "foreshots", 0, 14400);
      // Fields not being edited are copied from the current config, with Booleans converted to
      // 1/0, so the write leaves them unchanged; only the four edited values are verified.
      return new Request("/api/config").put("stab_on", stab.getBoolean("enabled") ? 1 : 0).put("stab_sensor", stab.getInt("sensor")).put("stab_temp", stabTemp).put("stab_range", stab.get("range")).put("stab_duration", stabDuration).put("from_start", stab.getBoolean("from_start") ? 1 : 0).put("foreshots", foreshots).put("dist_sensor", dist.getInt("sensor")).put("dist_temp", distTemp).check("config.stabilization.temp", stabTemp).check("config.stabilization.duration", stabDuration).check("config.foreshots_duration", foreshots).check("config.distillation.temp", distTemp);
    }
    if (action.equals("distillConfig") && model.equals("PRD4")) {
      idle(status); JSONObject process = status.getJSONObject("settings").getJSONObject("process");
      Request request = new Request("/api/process").put("st_en", process.getBoolean("stabilization_enabled") ? 1 : 0);
      // `keys` and `paths` are parallel arrays: each form key pairs with the status field at the
      // same position.
      String[] keys = {"st_t", "st_s", "fo_t", "fo_s", "di_t", "di_s"}, paths = {"stabilization_temp", "stabilization_s", "foreshots_temp", "foreshots_s", "distillation_temp", "distillation_s"};
      // Keys ending in "_s" are durations capped at 300000; the rest are temperatures capped at
      // 150.
      for (int i = 0; i < keys.length; i++) { double value = number(params, keys[i], 0, keys[i].endsWith("_s") ? 300000 : 150); request.put(keys[i], value).check("settings.process." + paths[i], value); }
      return request;
    }
    if (action.equals("probeAlarm") && model.equals("TERMO8GPRO")) {
      String rom = params.getString("rom"); JSONObject probe = null; int index = -1; JSONArray probes = status.getJSONArray("probes");
      // The loop does not stop at a match, so if ROM codes repeat, the last matching probe and its
      // index are used.
      for (int i = 0; i < probes.length(); i++) if (probes.getJSONObject(i).getString("rom").equals(rom)) { probe = probes.getJSONObject(i); index = i; }
      if (probe == null) throw new IOException("Nie znaleziono sondy.");
      double low = number(params, "low", -55, 125), high = number(params, "high", -55, 125); if (low >= high) throw new IOException("Próg dolny musi być niższy od górnego.");
      int lowEnabled = integer(params, "low_enabled", 0, 1), highEnabled = integer(params, "high_enabled", 0, 1);
      // Firmware 1.12 and newer takes the multi-probe endpoint; unparsable versions fall back to the single-probe one.
      boolean separateChannels = false; try { String[] version = status.optString("version").split("\\."); separateChannels = Integer.parseInt(version[0]) > 1 || (Integer.parseInt(version[0]) == 1 && Integer.parseInt(version[1]) >= 12); } catch (Exception ignored) {}
      // The multi-probe form sends a one-entry list with explicit 0/1 flags, while the
      // single-probe form adds `le`/`he` only when that alarm is enabled. A version "1" without a
      // minor part throws on `version[1]` and so stays on the single-probe form.
      Request request = separateChannels ? new Request("/api/probes").put("count", 1).put("p0_rom", rom).put("p0_low", low).put("p0_high", high).put("p0_le", lowEnabled).put("p0_he", highEnabled) : new Request("/api/probe").put("rom", rom).put("low", low).put("high", high); if (!separateChannels) { if (lowEnabled == 1) request.put("le", 1); if (highEnabled == 1) request.put("he", 1); }
      // Expectations use the probe's position in the current status array, so the verifying status
      // must list probes in the same order.
      return request.check("probes." + index + ".low", low).check("probes." + index + ".high", high).check("probes." + index + ".low_enabled", lowEnabled == 1).check("probes." + index + ".high_enabled", highEnabled == 1);
    }
    if (action.equals("saveWifi") && !model.equals("PRD2WIFI")) {
      // SSID is 1–32 UTF-8 bytes; the password is at most 63 UTF-8 bytes and either empty or at
      // least 8 characters. The length check counts UTF-16 chars, not bytes.
      idle(status); String ssid = params.getString("ssid"), password = params.getString("password"); if (ssid.trim().isEmpty() || ssid.getBytes("UTF-8").length > 32 || password.getBytes("UTF-8").length > 63 || (!password.isEmpty() && password.length() < 8)) throw new IOException("Błędne dane Wi-Fi.");
      return new Request(legacy ? "/api/wifi/set" : "/api/wifi").put("ssid", ssid).put("password", password);
    }
    throw new IOException("Funkcja niedostępna dla tego modelu lub stanu.");
  }

  /**
   * Every request is a POST. `put` stores each value as a string, so 20.5 is sent as "20.5", while
   * `check` keeps the typed value for `verify`; repeating a key in either map replaces the earlier
   * entry.
   */
  static final class Request { String method = "POST", path; JSONObject fields = new JSONObject(), expect = new JSONObject(); Request(String path) { this.path = path; } Request put(String key, Object value) throws Exception { fields.put(key, String.valueOf(value)); return this; } Request check(String path, Object value) throws Exception { expect.put(path, value); return this; } }
}
