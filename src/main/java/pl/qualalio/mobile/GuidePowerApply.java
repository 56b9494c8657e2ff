/*
 * Guards a single power-setting write to a controller of model PRW4 or PRD4. prepare checks that
 * the live status runs the expected firmware version, is stopped, and still matches the caller's
 * snapshot, then builds the form to send and the full set of values expected afterwards. verify
 * takes the Change from prepare and a status read after the write, and checks identity, stopped
 * state, mode, sensor role and every field against those expectations. Each model's field table
 * gives each setting's wire name, allowed range and comparison tolerance.
 */
package pl.qualalio.mobile;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Checks a single power-setting change before it is written and verifies it afterwards. */
final class GuidePowerApply {
  /**
   * before holds the whole status seen by prepare, not the request's before_power, so verify can
   * compare device identity against it.
   */
  static final class Change {
    final String model;
    final JSONObject before;
    final JSONObject expected;
    final JSONObject form;

    Change(String model, JSONObject before, JSONObject expected, JSONObject form) {
      this.model = model;
      this.before = before;
      this.expected = expected;
      this.form = form;
    }
  }

  static final class Field {
    final String wire;
    final double min;
    final double max;
    /**
     * Largest absolute difference verify accepts between a read-back value and the expected one;
     * prepare's staleness check allows only a quarter of it.
     */
    final double tol;

    Field(String wire, double min, double max, double tol) {
      this.wire = wire;
      this.min = min;
      this.max = max;
      this.tol = tol;
    }
  }

  /**
   * The three power limits are common to both models, and the gain fields depend on the model; any
   * other model throws GUIDE_UNSUPPORTED. Insertion order fixes the order in which prepare and
   * verify check fields.
   */
  static Map<String, Field> fields(String model) {
    Map<String, Field> f = new LinkedHashMap<>();
    f.put("min_power", new Field("pmin", 0, 100, 0.051));
    f.put("max_power", new Field("pmax", 0, 100, 0.051));
    f.put("manual_power", new Field("manual", 0, 100, 0.051));
    if ("PRW4".equals(model)) {
      for (String name : new String[]{"p_kp", "pi_kp", "pid_kp"})
        f.put(name, new Field(name, 0.1, 100, 0.00051));
      for (String name : new String[]{"pi_ki", "pid_ki"})
        f.put(name, new Field(name, 0.001, 10, 0.000051));
      f.put("pid_kd", new Field("pid_kd", 0, 100, 0.00051));
      return f;
    }
    if (!"PRD4".equals(model)) throw new IllegalArgumentException("GUIDE_UNSUPPORTED");
    f.put("wsp", new Field("wsp", 0.1, 50, 0.00051));
    f.put("kp", new Field("kp", 0, 100, 0.00051));
    f.put("ki", new Field("ki", 0, 20, 0.000051));
    f.put("kd", new Field("kd", 0, 100, 0.00051));
    return f;
  }

  static String version(String model) {
    // An empty result marks an unknown model, which prepare rejects before comparing versions.
    return "PRW4".equals(model) ? "0.26" : "PRD4".equals(model) ? "0.18" : "";
  }

  static Change prepare(JSONObject status, JSONObject request) throws Exception {
    String model = status.getString("device");
    if (version(model).isEmpty() || !version(model).equals(status.optString("version")))
      throw new IOException("GUIDE_VERSION");
    stopped(status);
    Map<String, Field> fields = fields(model);
    JSONObject power = power(status);
    JSONObject before = request.getJSONObject("before_power");
    JSONObject expected = new JSONObject();
    JSONObject form = new JSONObject();
    String mode = power.getString("mode");
    // The live mode must be valid for this model and equal the caller's snapshot, or the request
    // was built from stale data.
    if (!modeOK(model, mode) || !mode.equals(before.getString("mode")))
      throw new IOException("GUIDE_STALE");
    expected.put("mode", mode);
    if ("PRD4".equals(model)) {
      int role = sensor(power);
      if (role != sensor(before)) throw new IOException("GUIDE_STALE");
      // On PRD4 the form always carries the current mode and sensor role, even when another field
      // is being changed.
      form.put("mode", mode).put("sensor", String.valueOf(role));
      expected.put("sensor_role", role);
    }
    for (Map.Entry<String, Field> e : fields.entrySet()) {
      String name = e.getKey();
      Field p = e.getValue();
      double live = n(power, name, p);
      double old = n(before, name, p);
      // Example: min_power has tol 0.051, so the limit is 0.01275; live 40.0 against snapshot
      // 40.01 passes, while 40.02 throws GUIDE_STALE.
      if (Math.abs(live - old) > p.tol / 4) throw new IOException("GUIDE_STALE");
      expected.put(name, live);
    }
    String name = request.getString("field");
    if ("mode".equals(name)) {
      String target = request.getString("value");
      if (!modeOK(model, target)) throw new IOException("GUIDE_VALUE");
      expected.put("mode", target);
      form.put("mode", target);
    } else {
      Field p = fields.get(name);
      if (p == null) throw new IOException("GUIDE_FIELD");
      // The target is range-checked with the field's min and max, then sent under its wire name,
      // for example min_power as pmin.
      double target = n(request, "value", p);
      expected.put(name, target);
      form.put(p.wire, String.valueOf(target));
    }
    // Checked after the target is merged in, so raising min_power above the current max_power, or
    // the reverse, is refused.
    if (expected.getDouble("min_power") > expected.getDouble("max_power"))
      throw new IOException("GUIDE_LIMIT_ORDER");
    return new Change(model, status, expected, form);
  }

  static void verify(Change change, JSONObject status) throws Exception {
    sameIdentity(change.before, status);
    stopped(status);
    JSONObject power = power(status);
    if (!power.getString("mode").equals(change.expected.getString("mode")))
      throw new IOException("GUIDE_UNVERIFIED");
    if ("PRD4".equals(change.model) && sensor(power) != sensor(change.expected))
      throw new IOException("GUIDE_UNVERIFIED");
    Iterator<Map.Entry<String, Field>> it = fields(change.model).entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Field> e = it.next();
      String name = e.getKey();
      Field p = e.getValue();
      // Example: expected manual_power 55.0 with read-back 55.05 is within 0.051 and passes; 55.06
      // throws GUIDE_UNVERIFIED_manual_power.
      if (Math.abs(n(power, name, p) - change.expected.getDouble(name)) > p.tol)
        throw new IOException("GUIDE_UNVERIFIED_" + name);
    }
  }

  static void sameIdentity(JSONObject before, JSONObject now) throws Exception {
    for (String key : new String[]{"device", "device_id", "version"})
      if (!before.getString(key).equals(now.getString(key))) throw new IOException("GUIDE_IDENTITY");
  }

  static void stopped(JSONObject status) throws Exception {
    ControllerProtocol.idle(status);
    // running must be present and exactly false; a missing running key also counts as not stopped,
    // as does any alarm with level above zero.
    if (!Boolean.FALSE.equals(status.opt("running")) || status.optBoolean("awaiting_next") ||
        status.optJSONObject("alarm") != null && status.getJSONObject("alarm").optInt("level") > 0)
      throw new IOException("GUIDE_STOP");
  }

  static boolean modeOK(String model, String mode) {
    // AUTO PI is accepted only on PRW4.
    return "MANUAL".equals(mode) || "AUTO P".equals(mode) || "AUTO PID".equals(mode) ||
        "PRW4".equals(model) && "AUTO PI".equals(mode);
  }

  static JSONObject power(JSONObject status) throws Exception {
    return status.getJSONObject("settings").getJSONObject("power");
  }

  static int sensor(JSONObject power) throws Exception {
    return ControllerProtocol.integer(power, "sensor_role", 0, 7);
  }

  static double n(JSONObject o, String key, Field field) throws Exception {
    return ControllerProtocol.number(o, key, field.min, field.max);
  }
}
