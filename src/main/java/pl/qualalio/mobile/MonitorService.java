/*
 * Keeps a controller under watch as a foreground service. It polls the controller's status every
 * 10 seconds, either from the cloud device list using the WebView session cookie or directly over
 * a Wi-Fi network, and turns status changes into notifications. onStartCommand installs a config,
 * resets the polling state and schedules poll on a single-thread executor. poll fetches the
 * status, normalizes it through MonitorState, publishes it in latest and raises an alert for each
 * event that accept or fail returns. After repeated local failures, a rediscovery path that runs
 * at most once a minute can rewrite the config's host. Static fields expose the running session to
 * the rest of the package, and onDestroy clears them.
 */
package pl.qualalio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MonitorService extends Service {
    /**
     * The ongoing status uses a low-importance channel, while alerts use a high-importance channel
     * with vibration.
     */
    private static final String CHANNEL = "qualalio_monitor", ALERTS = "qualalio_alerts";
    /**
     * Serves both as the cookie lookup key and as the prefix of both cloud endpoints.
     */
    static final String BASE = "https://portal.acme.example/";
    /**
     * Replaced with a fresh instance for every new config, so failure counts and previous readings
     * never carry over between sessions.
     */
    private MonitorState state = new MonitorState();
    /**
     * Checked after every fetch, so results that arrive after a stop or a config swap are dropped.
     */
    static volatile boolean active = false;
    static volatile Network apNetwork;
    /**
     * configuration mirrors cfg for readers outside the service, and latest holds the last
     * normalized status, which is null while offline or stopped.
     */
    static volatile JSONObject configuration, latest;
    /**
     * Run and cleared in onDestroy so that the network request held elsewhere ends with the
     * service.
     */
    static volatile Runnable releaseActivityNetwork;
    /**
     * Keyed by host and passed to LocalRecovery.read for local polling.
     */
    static final Map<String, String> cookies = new ConcurrentHashMap<>();
    /**
     * A single-thread executor, so two polls never run at once.
     */
    private ScheduledExecutorService worker; private PowerManager.WakeLock wake; private NotificationManager notifications;
    /**
     * cfg is volatile and poll reads a snapshot of it. Alert ids run from 200 to 220 so that they
     * never collide with the ongoing notification's id 100. nextRecovery is an elapsedRealtime
     * deadline in milliseconds; before it, no rediscovery is tried.
     */
    private ConnectivityManager cm; private ConnectivityManager.NetworkCallback networkCallback; private volatile JSONObject cfg; private int eventId=200; private long nextRecovery=0;
    @Override public IBinder onBind(Intent intent){return null;}
    @Override public void onCreate(){ super.onCreate(); notifications=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); notifications.createNotificationChannel(new NotificationChannel(CHANNEL,"ACME · Monitoring",NotificationManager.IMPORTANCE_LOW)); NotificationChannel a=new NotificationChannel(ALERTS,"ACME · Alerts",NotificationManager.IMPORTANCE_HIGH); a.enableVibration(true); notifications.createNotificationChannel(a); worker=Executors.newSingleThreadScheduledExecutor(); }
    /**
     * A null intent after a system restart carries no config, so the service stops. Every path
     * returns START_NOT_STICKY, so the system never restarts it without one.
     */
    @Override public int onStartCommand(Intent intent,int flags,int startId){ if(intent==null || "STOP".equals(intent.getAction())){ stopSelf(); return START_NOT_STICKY; }
        // A config extra that is missing or not valid JSON throws, which the final catch turns
        // into active=false and a stop.
        try{ JSONObject c=new JSONObject(intent.getStringExtra("config"));
            // An update only merges event settings, language and (for the same device) the name into the running config
            if("UPDATE".equals(intent.getAction())){ if(!active||cfg==null){stopSelf();return START_NOT_STICKY;} JSONObject m=new JSONObject(cfg.toString()); if(c.has("events")) m.put("events",c.getJSONObject("events")); if(c.has("lang")) m.put("lang",c.getString("lang")); boolean sameLocal=m.optString("transport").equals("local")&&m.optString("deviceId").equals(c.optString("deviceId")); boolean sameCloud=m.optString("transport").equals("cloud")&&m.optString("key").equals(c.optString("key")); if((sameLocal||sameCloud)&&c.has("name")&&!c.optString("name").isEmpty()) m.put("name",c.getString("name")); synchronized(this){cfg=m;configuration=m;} notifications.notify(100,ongoing(text(m.optString("lang","pl"),"monitor"))); return START_NOT_STICKY; }
            // A config identical to the running one (compared as JSON text) is ignored, so a
            // repeated start does not reset the polling state. Otherwise the state, the recovery
            // deadline and latest are reset.
            if(active&&cfg!=null&&cfg.toString().equals(c.toString())) return START_NOT_STICKY; synchronized(this){cfg=c;configuration=c;} state=new MonitorState(); nextRecovery=0; latest=null; active=true;
        // Id 100 is reused by every later status update, so those updates replace this
        // notification.
        startForeground(100,ongoing(text(cfg.optString("lang","pl"),"monitor")),ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // Acquired only once, without a timeout, and held until onDestroy.
        if(wake==null){wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ACME:monitor");wake.acquire();}
        // Keep a Wi-Fi network without internet (the controller's access point) available for local polling
        if(networkCallback==null&&cfg.optString("transport").equals("local"))networkCallback=keepAccessPoint(cm);
        // shutdownNow cancels the old schedule, and a poll still in flight finds this.cfg changed
        // and discards its result. With a fixed delay, the next poll starts 10 s after the
        // previous one ends, so slow timeouts stretch the interval.
        worker.shutdownNow(); worker=Executors.newSingleThreadScheduledExecutor(); worker.scheduleWithFixedDelay(this::poll,0,10,TimeUnit.SECONDS);
        }catch(Exception e){active=false;stopSelf();} return START_NOT_STICKY; }
    /**
     * Asks for the Wi-Fi network without internet (the controller's access point) and keeps it in
     * apNetwork while it is there. The service and the activity each hold one such request.
     */
    static ConnectivityManager.NetworkCallback keepAccessPoint(ConnectivityManager cm){ConnectivityManager.NetworkCallback callback=new ConnectivityManager.NetworkCallback(){@Override public void onAvailable(Network network){if(apNetwork==null)apNetwork=network;}@Override public void onLost(Network network){if(network.equals(apNetwork))apNetwork=null;}}; cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback); return callback;}
    /**
     * The two PendingIntents use different request codes (0 and 1) to stay distinct. The stop
     * action sends STOP back to this service, which reaches the stop branch of onStartCommand.
     */
    private Notification ongoing(String s){ String lang=cfg!=null?cfg.optString("lang","pl"):"pl"; PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,MonitorService.class).setAction("STOP"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); return new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_notify).setContentTitle("ACME · "+(cfg==null?"":cfg.optString("name"))).setContentText(s).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(new Notification.Action.Builder(null,text(lang,"stop"),stop).build()).build(); }
    /**
     * Events look like "key" or "key:suffix" and only enabled ones notify. For "target:2", base is
     * "target" and the text becomes the target sentence followed by "2". Each alert takes a new id
     * so alerts stack, and after id 220 the counter wraps to 200.
     */
    private void alert(String e){ if(!active||!MonitorState.enabled(cfg,e))return; String base=e.split(":")[0],lang=cfg.optString("lang","pl"),t=text(lang,base); if(base.equals("target"))t+=e.substring(e.indexOf(':')+1); PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); notifications.notify(eventId++,new Notification.Builder(this,ALERTS).setSmallIcon(R.drawable.ic_notify).setContentTitle("ACME · "+cfg.optString("name")).setContentText(t).setStyle(new Notification.BigTextStyle().bigText(t)).setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build()); if(eventId>220)eventId=200; }
    /**
     * The snapshot lets the later this.cfg==cfg test detect a config swapped in during the network
     * call.
     */
    private void poll(){ JSONObject cfg=this.cfg;try{
        JSONObject s;
        // In the cloud list the device must be allowed and online; a missing device means the session is no longer valid
        if(cfg.optString("transport").equals("cloud")){ JSONArray devices=cloud().getJSONArray("devices"); s=null; for(int i=0;i<devices.length();i++){ JSONObject d=devices.getJSONObject(i); if(!d.getString("key").equals(cfg.getString("key")))continue; if(!d.optBoolean("allowed"))throw new SecurityException("LOGIN_REQUIRED"); if(!d.optBoolean("online"))throw new IOException("OFFLINE"); s=d.getJSONObject("status"); } if(s==null)throw new SecurityException("LOGIN_REQUIRED"); } else s=local(cfg);
        // A result is applied only if the config is unchanged and the service is still active. The
        // ongoing text gains the local time of the last successful poll.
        if(this.cfg==cfg&&active){JSONObject n=latest=MonitorState.normalize(s); for(String e:state.accept(n))alert(e); notifications.notify(100,ongoing(text(this.cfg.optString("lang","pl"),"monitor")+" · "+new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date())));}
        }catch(SecurityException e){alert("login");stopSelf();}catch(Exception e){
        // Any other failure, including an OFFLINE from the cloud path, goes to state.fail. Once
        // the state reports offline, latest is cleared and the ongoing notification shows the
        // offline text.
        if(this.cfg==cfg&&active){for(String x:state.fail())alert(x);if(state.offline){latest=null;notifications.notify(100,ongoing(text(this.cfg.optString("lang","pl"),"offline")));}}
        }}
    /**
     * With no session cookie, this throws the same SecurityException that poll handles by asking
     * the user to sign in again.
     */
    static JSONObject badges()throws Exception{ String cookie=CookieManager.getInstance().getCookie(BASE); if(cookie==null)throw new SecurityException("LOGIN_REQUIRED"); return get(BASE+"mobile_badges.php",null,cookie); }
    /**
     * Follows the same cookie rule as badges, and its result must contain a devices array.
     */
    static JSONObject cloud()throws Exception{ String cookie=CookieManager.getInstance().getCookie(BASE); if(cookie==null)throw new SecurityException("LOGIN_REQUIRED"); return get(BASE+"mobile_monitor.php",null,cookie); }
    /**
     * Redirects are not followed, so a redirect counts as a non-200 IOException. A 401 or 403
     * becomes a login failure. The body is checked after each 4 KB chunk and aborts once it
     * exceeds 512000 bytes. The connection is disconnected in every case.
     */
    static JSONObject get(String url,Network network,String cookie)throws Exception{ HttpURLConnection c=(HttpURLConnection)(network==null?new URL(url).openConnection():network.openConnection(new URL(url))); c.setConnectTimeout(4500);c.setReadTimeout(4500);c.setInstanceFollowRedirects(false);c.setUseCaches(false); if(cookie!=null)c.setRequestProperty("Cookie",cookie); try{ int code=c.getResponseCode(); if(code==401||code==403)throw new SecurityException("LOGIN_REQUIRED"); if(code!=200)throw new IOException("HTTP "+code); ByteArrayOutputStream b=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){byte[]d=new byte[4096];int n;while((n=in.read(d))!=-1){b.write(d,0,n);if(b.size()>512000)throw new IOException("Size limit");}} return new JSONObject(b.toString("UTF-8")); }finally{c.disconnect();}}
    /**
     * The network kept by keepAccessPoint is preferred while it still reports Wi-Fi. Otherwise the
     * first Wi-Fi network found is used, and with none an OFFLINE IOException is thrown that poll
     * counts as a failure.
     */
    static Network localNetwork(ConnectivityManager cm)throws IOException{Network ap=apNetwork;if(ap!=null){NetworkCapabilities c=cm.getNetworkCapabilities(ap);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return ap;}for(Network n:cm.getAllNetworks()){NetworkCapabilities c=cm.getNetworkCapabilities(n);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return n;}throw new IOException("OFFLINE");}
    /**
     * Rediscovery is skipped for PIN_REQUIRED, for the first two failures and before the deadline.
     * The deadline is moved 60 s ahead before find, so a failing search is not retried for a
     * minute. The result is accepted only if the service, config and network are unchanged and the
     * found status matches the id and model. The config check is repeated under the lock before
     * the moved host is installed.
     */
    private JSONObject local(JSONObject c)throws Exception{ String host=MainActivity.host(c.getString("host")); Network n=localNetwork(cm); String id=c.getString("deviceId"),model=c.getString("model"); try{JSONObject out=LocalRecovery.read(n,host,4500,cookies.get(host),id,model);nextRecovery=0;return out;}catch(Exception e){ if("PIN_REQUIRED".equals(e.getMessage())||state.failures<2||SystemClock.elapsedRealtime()<nextRecovery)throw e; nextRecovery=SystemClock.elapsedRealtime()+60000; JSONObject found=LocalRecovery.find(this,cm,n,c); if(!active||cfg!=c||!n.equals(localNetwork(cm)))throw new IOException("NETWORK_CHANGED"); JSONObject out=found.getJSONObject("status"); if(!LocalRecovery.matches(out,id,model))throw new IOException("DEVICE_MISMATCH"); JSONObject moved=new JSONObject(c.toString()).put("host",MainActivity.host(found.getString("host"))); synchronized(this){if(!active||cfg!=c)throw new IOException("NETWORK_CHANGED");cfg=moved;configuration=moved;} nextRecovery=0; return out; }}
    /**
     * active is cleared first so that an in-flight poll discards its result, and then the shared
     * statics, executor, wake lock, network request and notification are released.
     */
    @Override public void onDestroy(){active=false;if(releaseActivityNetwork!=null){releaseActivityNetwork.run();releaseActivityNetwork=null;}apNetwork=null;configuration=null;latest=null;if(worker!=null)worker.shutdownNow();if(wake!=null&&wake.isHeld())wake.release();if(networkCallback!=null){try{cm.unregisterNetworkCallback(networkCallback);}catch(Exception e){}}stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}
    /**
     * The language picks a column by its position among six codes, and an unknown code gives -1,
     * which clamps to the first column. An unknown key falls back to the first row, so
     * text("en","stop") returns row 9, column 1.
     */
    static String text(String lang,String key){String[][] v={{"Osiągnięto temperaturę zadaną — sonda ","Target temperature reached — probe ","Cílová teplota dosažena — sonda ","Cieľová teplota dosiahnutá — sonda ","Задану температуру досягнуто — датчик ","Célhőmérséklet elérve — szonda "},{"Alarm sterownika. Sprawdź panel.","Controller alarm. Check the panel.","Alarm regulátoru. Zkontrolujte panel.","Alarm regulátora. Skontrolujte panel.","Тривога контролера. Перевірте панель.","Vezérlőriasztás. Ellenőrizze a panelt."},{"Zmiana etapu procesu","Process stage changed","Změna fáze procesu","Zmena fázy procesu","Зміна етапу процесу","A folyamat szakasza megváltozott"},{"Sterownik czeka na potwierdzenie","Controller awaits confirmation","Regulátor čeká na potvrzení","Regulátor čaká na potvrdenie","Контролер очікує підтвердження","A vezérlő megerősítésre vár"},{"Monitorowanie zakończone. Zaloguj się ponownie do Cloud.","Monitoring ended. Sign in to Cloud again.","Sledování ukončeno. Přihlaste se znovu do Cloudu.","Sledovanie ukončené. Prihláste sa znova do Cloudu.","Моніторинг завершено. Увійдіть у Cloud знову.","A felügyelet leállt. Jelentkezzen be újra a Cloudba."},{"Proces zakończony","Process finished","Proces dokončen","Proces dokončený","Процес завершено","A folyamat befejeződött"},{"Proces zatrzymany","Process stopped","Proces zastaven","Proces zastavený","Процес зупинено","A folyamat leállt"},{"Utracono połączenie. Brak aktualnych odczytów.","Connection lost. No current readings.","Spojení ztraceno. Bez aktuálních údajů.","Spojenie stratené. Bez aktuálnych údajov.","Зв’язок втрачено. Немає поточних показників.","A kapcsolat megszakadt. Nincsenek friss adatok."},{"Połączenie przywrócone","Connection restored","Spojení obnoveno","Spojenie obnovené","Зв’язок відновлено","A kapcsolat helyreállt"},{"Wyłącz monitorowanie","Stop monitoring","Vypnout sledování","Vypnúť sledovanie","Вимкнути моніторинг","Felügyelet leállítása"},{"Monitorowanie sterownika","Controller monitoring","Sledování regulátoru","Sledovanie regulátora","Моніторинг контролера","Vezérlő felügyelete"}};int i=Math.max(0,Arrays.asList("pl","en","cs","sk","uk","hu").indexOf(lang));switch(key){case"target":return v[0][i];case"alarm":return v[1][i];case"stage":return v[2][i];case"waiting":return v[3][i];case"login":return v[4][i];case"finished":return v[5][i];case"stopped":return v[6][i];case"offline":return v[7][i];case"restored":return v[8][i];case"stop":return v[9][i];case"monitor":return v[10][i];default:return v[0][i];}}
}
