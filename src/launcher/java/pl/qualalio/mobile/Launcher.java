package pl.qualalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs MainActivity under Robolectric and plays the page's part. Each line of standard
 * input is `TYPE {json}`, sent through the page's Host bridge; the reply and whatever the app
 * shows meanwhile are printed. A few words play the rest of the host: back, next, prev, zoom,
 * link URL, download URL, signin, camera [FILE], wait N, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.Page.class)
public class Launcher {
    static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /** Every other script the app evaluates in a page. */
    static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
    private static final String END = "\u0000";

    /**
     * The page's side of the WebView: it records each script the app evaluates, and each page it
     * shows, on load and after goBack, loads successfully through the client's callbacks and, on
     * load, joins the back history.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public Page() { performSuccessfulPageLoadClientCallbacks(); }

        @Override @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith("hostReply(")) replies.add(script.substring(10, script.length() - 1));
            else scripts.add(script);
        }

        @Override @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            pushEntryToHistory(url);
            super.loadUrl(url, headers);
        }

        @Override @Implementation
        protected void goBack() {
            String shown = getUrl();
            super.goBack();
            if (!shown.equals(getUrl())) ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this, "performSuccessfulPageLoad", ReflectionHelpers.ClassParameter.from(String.class, getUrl()));
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One Wi-Fi network, 127.0.0.1/24, so that local requests and the LAN scan stay on loopback. */
    static Network wifi(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        Network network = ShadowNetwork.newInstance(1);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 24));
        shadowOf(cm).setLinkProperties(network, link);
        return network;
    }

    /** The bridge object the page calls. */
    static MainActivity.Bridge host(Activity activity) {
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Host");
    }

    private Application app;
    private ServiceController<MonitorService> service;
    private int toasts;
    private final Map<Integer, String> shown = new HashMap<>();
    private String dialog = "";
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = host(activity);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add(END);
        });
        input.setDaemon(true);
        input.start();
        System.out.println("ready: TYPE {json}, or back, next, prev, zoom, link URL, download URL, signin, camera [FILE], wait N, quit");
        int next = 0;
        for (;;) {
            String line = lines.take();
            if (line.equals(END) || (line = line.trim()).equals("quit")) break;
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] word = line.split("\\s+", 2);
            if (word[0].equals("wait")) { tick(word.length > 1 && word[1].matches("[0-9]{1,5}") ? Long.parseLong(word[1]) * 1000 : 1000, null); continue; }
            if (word[0].equals("back")) activity.onBackPressed();
            else if (word[0].equals("next") || word[0].equals("prev")) click(word[0].equals("next") ? "›" : "‹");
            else if (word[0].equals("zoom")) click("＋ / −");
            else if (word[0].equals("link") || word[0].equals("download")) page(word[0], word.length > 1 ? word[1] : "");
            else if (word[0].equals("signin")) { CookieManager.getInstance().setCookie(MonitorService.BASE, "PHPSESSID=" + Long.toHexString(System.nanoTime())); System.out.println("signed in to " + MonitorService.BASE); }
            else if (word[0].equals("camera")) camera(activity, word.length > 1 ? word[1] : null);
            else {
                String id = String.valueOf(++next), type = word[0], payload = word.length > 1 ? word[1] : "{}";
                // The WebView calls the bridge on its own thread, not on the UI thread.
                Thread call = new Thread(() -> bridge.request(id, type, payload));
                call.start();
                call.join();
                if (!type.equals("capture")) tick(120_000, id);
            }
            tick(300, null);
        }
        tick(300, null);
        if (service != null) service.destroy();
        System.out.flush();
        System.exit(0);
    }

    /** Lets time pass on the main looper, printing what the app shows, until the reply to id comes. */
    private void tick(long millis, String id) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            boolean answered = false;
            for (String reply; (reply = replies.poll()) != null; ) {
                JSONArray r = new JSONArray("[" + reply + "]");
                System.out.println("reply " + r.get(0) + ": " + (r.isNull(2) ? r.get(1) : "error " + r.get(2)));
                answered |= r.get(0).equals(id);
            }
            observe();
            if (answered) return;
            Thread.sleep(50);
        }
        if (id != null) System.out.println("no reply to " + id + " yet");
    }

    private void observe() {
        for (String script; (script = scripts.poll()) != null; ) { String line = script.trim().split("\n", 2)[0]; System.out.println("page script: " + (line.length() > 200 ? line.substring(0, 200) + "…" : line)); }
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            StringBuilder text = new StringBuilder("started activity: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
            if (started.getExtras() != null) for (String key : started.getExtras().keySet()) { Object value = started.getExtras().get(key); text.append(" ").append(key).append("=").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value); }
            System.out.println(text);
        }
        service = deliver(service);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : nm.getActiveNotifications())
            now.put(n.getId(), n.getNotification().extras.getCharSequence("android.title") + " — " + n.getNotification().extras.getCharSequence("android.text"));
        for (Map.Entry<Integer, String> n : now.entrySet()) if (!n.getValue().equals(shown.get(n.getKey()))) System.out.println("notification " + n.getKey() + ": " + n.getValue());
        for (Integer gone : shown.keySet()) if (!now.containsKey(gone)) System.out.println("notification " + gone + " removed");
        shown.clear();
        shown.putAll(now);
        String state = describe(ShadowDialog.getLatestDialog());
        if (!state.equals(dialog)) System.out.println(state.isEmpty() ? "dialog closed" : "dialog: " + state);
        dialog = state;
    }

    /** The system's part: one MonitorService instance takes every start; returns that instance. */
    static ServiceController<MonitorService> deliver(ServiceController<MonitorService> service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(MonitorService.class, started).create();
            service.withIntent(started).startCommand(0, 1);
        }
        return service;
    }

    /** The open dialog's title and what it shows: the portal's page or the manual's page and zoom. */
    static String describe(Dialog d) {
        if (d == null || !d.isShowing()) return "";
        ViewGroup root = d.findViewById(android.R.id.content);
        StringBuilder text = new StringBuilder();
        walk(root, text);
        return text.toString().trim();
    }

    private static void walk(View view, StringBuilder text) {
        if (view instanceof WebView) text.append(" ").append(((WebView) view).getUrl());
        else if (view instanceof ImageView) text.append(" zoom ").append(view.getLayoutParams().width / view.getResources().getDisplayMetrics().widthPixels);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), text);
        else if (view instanceof TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE) text.append(" ").append(((TextView) view).getText());
    }

    static void click(String label) {
        View button = find(v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
        if (button == null) System.out.println("no such button"); else button.performClick();
    }

    /** The first view in the open dialog that matches, or null. */
    private static View find(Predicate<View> match) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.findViewById(android.R.id.content), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return found; }
        return null;
    }

    /**
     * The open page's part: a tap on a link, which the client may take over before the WebView
     * loads it, or a download the page starts, which goes to the download listener.
     */
    private static void page(String word, String address) {
        WebView web = (WebView) find(v -> v instanceof WebView);
        if (web == null) { System.out.println("no page"); return; }
        Uri url;
        try { url = Uri.parse(URI.create(web.getUrl()).resolve(address).toString()); }
        catch (IllegalArgumentException e) { System.out.println("not a URL: " + address); return; }
        if (word.equals("download")) { shadowOf(web).getDownloadListener().onDownloadStart(url.toString(), web.getSettings().getUserAgentString(), "", "", 0); return; }
        WebResourceRequest tap = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap)) web.loadUrl(url.toString());
    }

    /** The camera app's part: it writes the photo through the given output URI and returns. */
    private void camera(Activity activity, String file) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent request = started == null ? null : started.intent;
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) { System.out.println("no camera request"); return; }
        if (file != null) try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w")) { out.write(Files.readAllBytes(Paths.get(file))); }
        shadowOf(activity).receiveResult(request, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    }
}
