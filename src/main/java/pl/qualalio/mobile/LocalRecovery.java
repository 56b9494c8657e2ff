/*
 * Locates a known controller on the phone's current Wi-Fi network by its expected device id and
 * model, and sends the HTTP requests used to talk to it. find takes the process-wide search lock
 * and derives a Scope from the network's IPv4 address. It then tries mDNS discovery of _http._tcp
 * services for up to 4.5 seconds; if that finds nothing, it probes every address in the scope with
 * eight worker threads for up to 48 seconds, last known host first. Each candidate goes through
 * hit, which checks TCP port 80 and then calls read, which fetches the status over send and
 * accepts it only if model and identity match. Before returning a hit, sameScope confirms the
 * phone still has the same address and mask, so a network switch during the search is reported as
 * NETWORK_CHANGED.
 */
package pl.qualalio.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

final class LocalRecovery {
    /**
     * IPv4 range to search, held as unsigned 32-bit values in longs: the phone's own address, the
     * mask, and the network and broadcast addresses. Both endpoints and the own address are never
     * searched.
     */
    static final class Scope {
        final long own;
        final long mask;
        final long network;
        final long broadcast;
        final int prefix;

        Scope(String local, int routePrefix) throws IOException {
            own = ipv4(local);
            if (routePrefix < 1 || routePrefix > 32) throw new IOException("NETWORK_CHANGED");
            // Never scan more than a /24 around the own address.
            prefix = Math.max(routePrefix, 24);
            mask = 0xffffffffL << (32 - prefix) & 0xffffffffL;
            network = own & mask;
            broadcast = network | (~mask & 0xffffffffL);
        }

        /**
         * True only for an address strictly between network and broadcast that is not the phone's
         * own; anything ipv4 cannot parse counts as outside.
         */
        boolean includes(String host) {
            try {
                long address = ipv4(host);
                return address > network && address < broadcast && address != own;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * The last known address, when inside the scope, is probed first, followed by every other
         * interior address in ascending order; the contains check stops it appearing twice. The
         * list is empty when the prefix leaves no interior addresses.
         */
        List<String> candidates(String firstHost) {
            ArrayList<String> result = new ArrayList<>();
            if (includes(firstHost)) result.add(firstHost);
            for (long address = network + 1; address < broadcast; address++) {
                if (address == own) continue;
                String value = address(address);
                if (!result.contains(value)) result.add(value);
            }
            return result;
        }
    }

    /**
     * Total time budget for the address scan, counted from when the scan starts after mDNS.
     */
    private static final long SCAN_MS = 48_000;
    /**
     * Shared budget for mDNS discovery and resolution together.
     */
    private static final long MDNS_MS = 4_500;
    /**
     * Number of worker threads, and so of probes in flight at once during the scan.
     */
    private static final int PARALLELISM = 8;
    /**
     * Process-wide lock; find only tries it, so a second concurrent search fails at once instead
     * of waiting.
     */
    static final ReentrantLock searchLock = new ReentrantLock();

    /**
     * A null status never matches; missing fields read as empty strings through optString.
     */
    static boolean matches(JSONObject status, String expectedId, String expectedModel) {
        return status != null && expectedId.equals(status.optString("device_id"))
                && expectedModel.equals(status.optString("device"));
    }

    static String localName(String value) {
        if (value == null) return "";
        String clean = value.trim().toLowerCase(Locale.ROOT);
        // Only a single label of 1 to 63 characters followed by .local is accepted. A trailing dot
        // is removed. Example: " Qualalio-01.local. " becomes "qualalio-01.local". Anything else yields
        // "".
        return clean.matches("[a-z0-9][a-z0-9-]{0,62}\\.local\\.?")
                ? clean.replaceFirst("\\.$", "") : "";
    }

    static long ipv4(String value) throws IOException {
        String[] parts = MainActivity.host(value).split("\\.");
        long result = 0;
        for (String part : parts) result = result << 8 | Integer.parseInt(part);
        return result;
    }

    static String address(long value) {
        return (value >>> 24 & 255) + "." + (value >>> 16 & 255) + "."
                + (value >>> 8 & 255) + "." + (value & 255);
    }

    /**
     * The network must be Wi-Fi and have link properties, otherwise NETWORK_CHANGED. The Scope
     * comes from the first IPv4 link address whose prefix is valid; IPv6 entries and bad prefixes
     * are skipped, and OFFLINE is thrown when none qualifies.
     */
    static Scope scope(ConnectivityManager connectivity, Network network) throws IOException {
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        LinkProperties properties = connectivity.getLinkProperties(network);
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || properties == null) throw new IOException("NETWORK_CHANGED");
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                try {
                    return new Scope(address.getAddress().getHostAddress(), address.getPrefixLength());
                } catch (IOException ignored) {
                }
            }
        }
        throw new IOException("OFFLINE");
    }

    /**
     * Any failure to rebuild the scope, such as the network losing Wi-Fi, counts as a change. Only
     * own address and mask are compared, since network and broadcast follow from them.
     */
    static boolean sameScope(ConnectivityManager connectivity, Network network, Scope expected) {
        try {
            Scope current = scope(connectivity, network);
            return current.own == expected.own && current.mask == expected.mask;
        } catch (Exception error) {
            return false;
        }
    }

    private static JSONObject get(Network network, String host, String path, int timeout, String cookie)
            throws Exception {
        ControllerProtocol.Request request = new ControllerProtocol.Request(path);
        request.method = "GET";
        return send(network, host, request, timeout, cookie);
    }

    /**
     * A POST carries the request's fields form-encoded. A session cookie that the controller sets
     * (after a PIN login) is kept in MonitorService.cookies for its host.
     */
    static JSONObject send(Network network, String host, ControllerProtocol.Request request, int timeout,
            String cookie) throws Exception {
        // Opening through the given Network with no proxy keeps the request on that network even
        // when another network is the default.
        URL url = new URL("http://" + MainActivity.host(host) + request.path);
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(url, Proxy.NO_PROXY);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Redirects are not followed, so a 3xx response reaches the status check below and fails
        // as "HTTP 3xx".
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.method);
        connection.setRequestProperty("Cache-Control", "no-store");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try {
            if (request.method.equals("POST")) {
                StringBuilder form = new StringBuilder();
                for (Iterator<String> keys = request.fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Fields become key=value pairs joined by &, with both sides URL-encoded as
                    // UTF-8; e.g. a value "12 34" is sent as "12+34".
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(request.fields.getString(key), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int response = connection.getResponseCode();
            // read rethrows PIN_REQUIRED at once rather than trying its fallback path.
            if (response == 401 || response == 403) throw new IOException("PIN_REQUIRED");
            if (response != 200) throw new IOException("HTTP " + response);
            String session = connection.getHeaderField("Set-Cookie");
            // Only the name=value part before the first semicolon is stored, keyed by the
            // normalised host; attributes such as Path or Max-Age are dropped.
            if (session != null) MonitorService.cookies.put(MainActivity.host(host), session.split(";", 2)[0]);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                for (int count; (count = input.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, count);
                    // Bodies are capped at 131072 bytes (128 KiB); the check runs after each 2 KiB
                    // chunk, so reading stops within one chunk past the limit.
                    if (buffer.size() > 131_072) throw new IOException("Size limit");
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Tries /api/status, then /api/state when the first path fails for any other reason. The reply
     * must identify as the expected model. The identity is then taken by model: PRW5 from the uid
     * of /api/cloud, PRD5 from device_uid, PRD4 and PRW4 as model:identity.uid, others from
     * device_id. It is stamped into the status and checked with matches. PIN_REQUIRED and
     * DEVICE_MISMATCH end the attempt at once; otherwise the last path's error is thrown.
     */
    static JSONObject read(
            Network network,
            String host,
            int readTimeout,
            String cookie,
            String expectedId,
            String expectedModel
    ) throws Exception {
        Exception failure = null;
        for (String path : new String[]{"/api/status", "/api/state"}) {
            try {
                JSONObject status = get(network, host, path, readTimeout, cookie);
                String model = ControllerProtocol.identify(status);
                if (!model.equals(expectedModel)) throw new IOException("DEVICE_MISMATCH");
                String identity;
                if (model.equals("PRW5")) identity = get(network, host, "/api/cloud", readTimeout, cookie)
                        .getString("uid");
                else if (model.equals("PRD5")) identity = status.getString("device_uid");
                else if (model.equals("PRD4") || model.equals("PRW4")) {
                    identity = model + ":" + status.getJSONObject("identity").getString("uid");
                } else identity = status.getString("device_id");
                status = ControllerProtocol.stamp(status, model, identity);
                if (!matches(status, expectedId, expectedModel))
                    throw new IOException("DEVICE_MISMATCH");
                // PRW5 firmware versioned 1.N with N of at least 5 also gets its autotune status
                // attached: "1.7" and "1.12" pass (7 and 12), while "1.4" fails the number test
                // and "2.0" fails the pattern.
                if (model.equals("PRW5") && status.optString("version").matches("1\\.[0-9]+")
                        && Integer.parseInt(status.getString("version").substring(2)) >= 5) {
                    status.put("autotune", get(network, host, "/api/autotune/status", readTimeout, cookie));
                }
                return status;
            } catch (Exception error) {
                failure = error;
                if ("PIN_REQUIRED".equals(failure.getMessage())
                        || "DEVICE_MISMATCH".equals(failure.getMessage())) throw failure;
            }
        }
        throw failure == null ? new IOException("OFFLINE") : failure;
    }

    /**
     * A discovered service qualifies if its lowercased name contains "qualalio", the lowercased
     * expected model, or the label of the configured .local name; e.g. "qualalio-01.local" is
     * matched as "qualalio-01". The empty check matters because every name contains the empty
     * string.
     */
    static boolean interesting(String serviceName, String model, String localHost) {
        String service = serviceName == null ? "" : serviceName.toLowerCase(Locale.ROOT);
        String host = localHost.endsWith(".local") ? localHost.substring(0, localHost.length() - 6)
                : localHost;
        return service.contains("qualalio") || service.contains(model.toLowerCase(Locale.ROOT))
                || (!host.isEmpty() && service.contains(host));
    }

    /**
     * Returns host, status and route method, or null when the host is out of scope, port 80 does
     * not accept within 350 ms, or identification fails. Because read's errors are swallowed here,
     * a controller that demands a PIN counts as not found.
     */
    private static JSONObject hit(
            Network network,
            Scope scope,
            String host,
            String expectedId,
            String expectedModel,
            String routeMethod
    ) throws Exception {
        if (!scope.includes(host)) return null;
        // Quick port probe before the slower HTTP identification.
        try (Socket socket = network.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), 80), 350);
        } catch (Exception ignored) {
            return null;
        }
        try {
            JSONObject status = read(network, host, 850, null, expectedId, expectedModel);
            return new JSONObject().put("host", host).put("status", status).put("method", routeMethod);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Browses _http._tcp services and resolves each distinct qualifying name one at a time,
     * probing it with hit. It stops at a match, at the 4.5 s deadline or when discovery stops.
     * Returns null on timeout, error or no match; once discovery has started, it is stopped in
     * finally.
     */
    private static JSONObject mdns(
            Context context,
            Network network,
            Scope scope,
            String expectedId,
            String expectedModel,
            String localHost
    ) {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) return null;
        // Discovery callbacks fill this bounded queue; offer drops services while 64 are already
        // waiting.
        final BlockingQueue<NsdServiceInfo> queue = new LinkedBlockingQueue<>(64);
        final AtomicBoolean active = new AtomicBoolean(true);
        // Released by a discovery start, a start failure or a stop, so the wait below lasts at
        // most one second.
        final CountDownLatch started = new CountDownLatch(1);
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                active.set(false); started.countDown();
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                active.set(false);
            }
            @Override public void onDiscoveryStarted(String serviceType) { started.countDown(); }
            @Override public void onDiscoveryStopped(String serviceType) {
                active.set(false); started.countDown();
            }
            @Override public void onServiceFound(NsdServiceInfo service) {
                if (active.get() && interesting(service.getServiceName(), expectedModel, localHost)) {
                    queue.offer(service);
                }
            }
            @Override public void onServiceLost(NsdServiceInfo service) {}
        };
        long deadline = SystemClock.elapsedRealtime() + MDNS_MS;
        Set<String> attempted = new HashSet<>();
        boolean discovering = false;
        try {
            // From API 33 discovery is bound to the scanned network, and callbacks run directly on
            // the thread that delivers them.
            if (Build.VERSION.SDK_INT >= 33) {
                nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD,
                        network, Runnable::run, listener);
            } else nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
            discovering = true;
            started.await(1000, TimeUnit.MILLISECONDS);
            while (active.get() && SystemClock.elapsedRealtime() < deadline) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                NsdServiceInfo service = queue.poll(Math.max(1, remaining), TimeUnit.MILLISECONDS);
                // A null poll means the deadline passed with nothing queued, which ends the mDNS
                // phase.
                if (service == null) break;
                // Each service name is resolved once, even if discovery reports it again.
                if (!attempted.add(service.getServiceName())) continue;
                BlockingQueue<NsdServiceInfo> resolved = new LinkedBlockingQueue<>(1);
                CountDownLatch completed = new CountDownLatch(1);
                try {
                    nsd.resolveService(service, new NsdManager.ResolveListener() {
                        @Override public void onResolveFailed(NsdServiceInfo failed, int errorCode) {
                            completed.countDown();
                        }
                        @Override public void onServiceResolved(NsdServiceInfo resolvedService) {
                            resolved.offer(resolvedService);
                            completed.countDown();
                        }
                    });
                } catch (Exception ignored) {
                    continue;
                }
                long resolveMs = Math.min(1400, deadline - SystemClock.elapsedRealtime());
                // A resolve that does not finish within 1.4 s, or within the time left, abandons
                // mDNS entirely instead of moving to the next service.
                if (!completed.await(Math.max(1, resolveMs), TimeUnit.MILLISECONDS)) break;
                NsdServiceInfo info = resolved.poll();
                // Only IPv4 services on port 80 are probed, the same port hit checks.
                if (info == null || info.getPort() != 80) continue;
                InetAddress address = info.getHost();
                if (!(address instanceof Inet4Address)) continue;
                JSONObject result = hit(network, scope, address.getHostAddress(), expectedId,
                        expectedModel, "mdns");
                if (result != null) return result;
            }
        } catch (Exception ignored) {
        } finally {
            // Clearing active makes any late onServiceFound callback drop its service.
            active.set(false);
            if (discovering) {
                try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Validates the request, then searches under searchLock. The lock is taken before try, so the
     * finally block releases it on every path, including errors from scope or mdns. A missing
     * deviceId, model or host key makes getString throw before any check.
     */
    static JSONObject find(
            Context context,
            ConnectivityManager connectivity,
            Network network,
            JSONObject request
    ) throws Exception {
        String expectedId = request.getString("deviceId");
        String expectedModel = request.getString("model");
        String lastHost = MainActivity.host(request.getString("host"));
        if (expectedId.isEmpty() || expectedId.length() > 200
                || !ControllerProtocol.MODELS.contains(expectedModel))
            throw new IOException("DEVICE_REQUIRED");
        String localHost = localName(request.optString("localHost"));
        // A concurrent search fails immediately with this IOException.
        if (!searchLock.tryLock()) throw new IOException("Wyszukiwanie już trwa.");
        ExecutorService executor = null;
        try {
            Scope scope = scope(connectivity, network);
            JSONObject mdnsFound = mdns(context, network, scope, expectedId,
                    expectedModel, localHost);
            if (mdnsFound != null) {
                // An mDNS hit becomes NETWORK_CHANGED if the phone's address or mask changed while
                // discovery ran.
                if (!sameScope(connectivity, network, scope)) throw new IOException("NETWORK_CHANGED");
                return mdnsFound;
            }
            executor = Executors.newFixedThreadPool(PARALLELISM);
            CompletionService<JSONObject> completion = new ExecutorCompletionService<>(executor);
            List<String> candidates = scope.candidates(lastHost);
            long deadline = SystemClock.elapsedRealtime() + SCAN_MS;
            int next = 0;
            int active = 0;
            // Fills the pool with up to eight probes; e.g. with 253 candidates, indices 0 to 7 are
            // submitted here and the rest one at a time as probes finish.
            while (next < candidates.size() && active < PARALLELISM) {
                String candidate = candidates.get(next++);
                completion.submit(() -> hit(network, scope, candidate, expectedId, expectedModel, "lan"));
                active++;
            }
            // The scope is rechecked on each pass, and a poll waits at most one second, so a
            // network change stops the scan within about a second.
            while (active > 0 && sameScope(connectivity, network, scope)) {
                long waitMs = deadline - SystemClock.elapsedRealtime();
                if (waitMs <= 0) break;
                Future<JSONObject> future = completion.poll(
                        Math.min(waitMs, 1000), TimeUnit.MILLISECONDS);
                // A timed-out poll frees no slot, so no new probe is submitted.
                if (future == null) continue;
                active--;
                try {
                    JSONObject result = future.get();
                    if (result != null) {
                        if (!sameScope(connectivity, network, scope))
                            throw new IOException("NETWORK_CHANGED");
                        return result;
                    }
                } catch (ExecutionException ignored) {
                }
                // Keep the pool busy with the next candidate address.
                if (next < candidates.size()) {
                    String candidate = candidates.get(next++);
                    completion.submit(() -> hit(network, scope, candidate, expectedId, expectedModel, "lan"));
                    active++;
                }
            }
            // Reached when candidates run out, the 48 s deadline passes or the scope changes. A
            // changed scope is reported as NETWORK_CHANGED, and the other cases get the not-found
            // message.
            if (!sameScope(connectivity, network, scope)) throw new IOException("NETWORK_CHANGED");
            throw new IOException("Nie znaleziono tego sterownika. Sprawdź Wi-Fi lub wpisz adres ręcznie.");
        } finally {
            // shutdownNow interrupts probes still running when the search ends.
            if (executor != null) executor.shutdownNow();
            searchLock.unlock();
        }
    }
}
