/*
 * Turns a device's polled status into notification events. normalize converts each device family's
 * raw status into one shape with state, alarm, stage, running and probes. accept compares that
 * shape with the previous accepted one, which the instance stores, and emits alarm, stage,
 * finished, stopped, waiting, restored and per-probe target events. enabled filters event names by
 * settings group. fail counts consecutive failures, which accept resets, and reports offline once.
 */
package pl.qualalio.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MonitorState {
    /**
     * Consecutive failed polls; each accept resets it, so only failures in a row count toward
     * offline.
     */
    int failures = 0;
    /**
     * Set once offline has been reported; the next accept clears it and reports restored.
     */
    boolean offline = false;
    /**
     * Last accepted status; while it is null, accept skips stage, finished, stopped, waiting and
     * target events.
     */
    JSONObject previous = null;
    /**
     * Cycle keys of probes that already reached their target, so a crossing is reported once per
     * cycle.
     */
    final Set<String> reached = new HashSet<>();

    // Maps an event name to its settings group and checks whether that group is switched on.
    static boolean enabled(JSONObject c, String k) {
        JSONObject e = c.optJSONObject("events");
        // Example: target:2 maps to the target group and stopped maps to completion; unmatched
        // names are used as their own key.
        if (k.startsWith("target:")) k = "target";
        else if (k.equals("finished") || k.equals("stopped")) k = "completion";
        else if (k.equals("waiting")) k = "stage";
        else if (k.equals("offline") || k.equals("restored")) k = "connection";
        // A missing events object or key counts as enabled; only an explicit false switches a
        // group off.
        return e == null || e.optBoolean(k, true);
    }
    // Converts a device-specific status into the common form with state, alarm and probes.
    static JSONObject normalize(JSONObject s) throws Exception {
        // Normalized input is returned unchanged, except that a PRD2WIFI remote stop is rewritten
        // on a copy as RUNNING or STOP with the alarm cleared.
        if(s.optBoolean("normalized")) {
            if(s.optString("device").equals("PRD2WIFI")) {
                String a=s.optString("alarm").toLowerCase(Locale.ROOT), st=s.optString("state").toLowerCase(Locale.ROOT);
                if((a.isEmpty()||a.equals("remote_stop"))&&Arrays.asList("remote_stop","alarm","stop").contains(st)&&(st.equals("remote_stop")||a.equals("remote_stop"))) return new JSONObject(s.toString()).put("state",s.optBoolean("running")?"RUNNING":"STOP").put("alarm","");
            }
            return s;
        }
        String device=s.getString("device"),state=s.optString("state","UNKNOWN"),alarm=s.optString("alarm","");
        boolean running=s.optBoolean("running");
        JSONArray probes=new JSONArray();
        // An alarm object replaces the string: a level above zero takes its codes (default ALARM),
        // and zero clears it.
        JSONObject alarmValue=s.optJSONObject("alarm");
        if(alarmValue!=null) {
            if(alarmValue.optInt("level",0)>0) alarm=alarmValue.optString("codes","ALARM");
            else alarm="";
        }
        if(device.equals("PRD2WIFI")) {
            String raw=state.toLowerCase(Locale.ROOT);
            // A probe fault or invalid reading outranks the reported state and gives ALARM with
            // alarm PROBE.
            boolean alarmPresent=s.optBoolean("fault_t")||s.optBoolean("fault_ta")||!s.optBoolean("current_valid_t",true)||!s.optBoolean("current_valid_ta",true);
            if(alarmPresent){state="ALARM";alarm="PROBE";}
            else if(raw.equals("remote_stop")){state=running?"RUNNING":"STOP";alarm="";}
            else if(Arrays.asList("running","start","stop","idle","").contains(raw)){state=running?"RUNNING":"STOP";}
            else if(raw.equals("autotune")){state="AUTOTUNE";}
            else {state="ALARM";alarm=raw;}
            // Faulty or invalid probes get a JSON null value, which becomes NaN in accept, so no
            // target event fires for them.
            for(String key:new String[]{"t","ta"})probes.put(new JSONObject().put("key",key).put("name",key.equals("t")?"T1":"T2").put("value",s.optBoolean("fault_"+key)||!s.optBoolean("current_valid_"+key,true)?JSONObject.NULL:s.opt(key)).put("target",s.opt("setpoint_"+key)));
        } else if(device.equals("PRD4")||device.equals("PRW4")) {
            JSONArray rows=s.getJSONObject("sensors").getJSONArray("rows");
            for(int i=0;i<rows.length();i++){JSONObject r=rows.getJSONObject(i);probes.put(new JSONObject().put("key",r.optString("role",""+i)).put("name",r.optString("name","T"+(i+1))).put("value",r.optBoolean("valid")?r.opt("value"):JSONObject.NULL).put("target",r.opt("target")));}
            // Emergency or any alarm text wins over awaiting_next.
            if(s.optBoolean("emergency")||!alarm.isEmpty())state="ALARM";
            else if(s.optBoolean("awaiting_next"))state="AWAIT_CONFIRM";
            else state=running?"RUNNING":"STOP";
        } else {
            // Other devices must send a probes array, or normalization throws.
            JSONArray rows=s.optJSONArray("probes"); if(rows==null)throw new Exception("Invalid probes");
            for(int i=0;i<rows.length();i++){
                JSONObject r=rows.getJSONObject(i);boolean ok=device.equals("TERMO8GPRO")?!r.optString("state").equals("bad"):r.optBoolean("present");Object target=JSONObject.NULL;
                // Only PRW5 and PRD5 get targets: PRW5 uses chamber for probe 0 and meat for the
                // rest, and PRD5 sets one only on the control_sensor probe.
                if(device.equals("PRW5")){JSONObject st=s.optJSONObject("effective_stage");if(st!=null)target=st.opt(i==0?"chamber":"meat");}else if(device.equals("PRD5")&&i==s.optInt("control_sensor",-1))target=s.opt("control_target");
                probes.put(new JSONObject().put("key",""+i).put("name",r.optString("name","T"+(i+1))).put("value",ok?r.opt("value"):JSONObject.NULL).put("target",target));
                // Example: a third probe in state hi appends " T3:hi", which later forces ALARM.
                if(device.equals("TERMO8GPRO")&&Arrays.asList("lo","hi","bad").contains(r.optString("state")))alarm+=" T"+(i+1)+":"+r.optString("state");
            }
        }
        if(state.equals("PRACA"))state="RUNNING"; if(state.equals("POTWIERDZ"))state="AWAIT_CONFIRM"; if(state.equals("KONIEC"))state="FINISHED";
        // NONE, 0 and null mean no alarm; any other alarm text overrides the state with ALARM.
        if(Arrays.asList("NONE","0","null").contains(alarm))alarm="";
        if(!alarm.isEmpty())state="ALARM";
        // getString throws if device_id is missing.
        return new JSONObject().put("normalized",true).put("device",device).put("device_id",s.getString("device_id")).put("running",running).put("state",state).put("stage",s.optString("stage","")).put("alarm",alarm).put("probes",probes);
    }
    // Compares the new status with the previous one and returns the events to report.
    List<String> accept(JSONObject current) throws Exception {
        List<String> out = new ArrayList<>();
        failures = 0;
        // After an outage, history and reached targets are dropped, so this status acts as the
        // first one.
        if (offline) { out.add("restored"); offline = false; previous = null; reached.clear(); }
        String state = current.optString("state"), stage = current.optString("stage"), alarm = current.optString("alarm");
        boolean first = previous == null;
        // Fires on the first status or when state or alarm text changes while alarmed, so a steady
        // alarm is reported once.
        if ((state.equals("ALARM") || (!alarm.isEmpty() && !alarm.equals("NONE"))) && (first || !state.equals(previous.optString("state")) || !alarm.equals(previous.optString("alarm")))) out.add("alarm");
        if (!first) {
            if (!stage.isEmpty() && !stage.equals(previous.optString("stage")) && (current.optBoolean("running") || previous.optBoolean("running"))) out.add("stage");
            // finished and stopped exclude each other; a stop into ALARM or AWAIT_CONFIRM is left
            // to those events.
            if (Arrays.asList("FINISHED", "DONE", "PROCESS_DONE", "KONIEC").contains(state) && !state.equals(previous.optString("state"))) out.add("finished");
            else if (previous.optBoolean("running") && !current.optBoolean("running") && !state.equals("ALARM") && !state.equals("AWAIT_CONFIRM")) out.add("stopped");
            if (state.equals("AWAIT_CONFIRM") && !state.equals(previous.optString("state"))) out.add("waiting");
        }
        // No history, a new stage or a run starting resets reached so that targets can fire again.
        if (first || !stage.equals(previous.optString("stage")) || (!previous.optBoolean("running") && current.optBoolean("running"))) reached.clear();
        JSONArray currentRows = current.optJSONArray("probes"), previousRows = previous == null ? null : previous.optJSONArray("probes");
        if (currentRows != null && previousRows != null && current.optBoolean("running")) {
            for (int i = 0; i < currentRows.length() && i < previousRows.length(); i++) {
                JSONObject r = currentRows.getJSONObject(i), old = previousRows.getJSONObject(i);
                double value = r.optDouble("value", Double.NaN), target = r.optDouble("target", Double.NaN), oldValue = old.optDouble("value", Double.NaN);
                // One report per probe, target and stage until the cycle resets.
                String cycle = r.optString("key", "" + i) + ":" + target + ":" + stage;
                // Upward crossing with an unchanged target, e.g. 62.5 then 64.0 against 63.0 gives
                // target:N with N one-based; reached.add returns false for a repeat.
                if (Double.isFinite(value) && Double.isFinite(target) && Double.isFinite(oldValue) && target == old.optDouble("target", Double.NaN) && oldValue < target && value >= target && reached.add(cycle)) out.add("target:" + (i + 1));
            }
        }
        previous = current;
        return out;
    }
    /**
     * The third consecutive failure returns offline; later failures return nothing until accept
     * clears offline.
     */
    List<String> fail() { failures++; if (failures >= 3 && !offline) { offline = true; return Arrays.asList("offline"); } return Collections.emptyList(); }
}
