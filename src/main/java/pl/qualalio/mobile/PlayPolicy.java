/*
 * Decides whether a portal request is blocked and where navigation is redirected. trusted accepts
 * only https on the fixed host, with the default port and no user info. path produces a normalized
 * path that blocked and navigate both match against. Untrusted addresses are always blocked, while
 * navigate returns them unchanged.
 */
package pl.qualalio.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

final class PlayPolicy {
    // Decodes the path up to three times and rejects anything that could hide traversal.
    static String path(String raw) {
        try {
            String p = new URI(raw).getRawPath(); if (p == null || p.isEmpty()) p = "/";
            // Unwraps double encoding, e.g. %252e becomes %2e and then a dot; a pass that changes
            // nothing stops the loop.
            for (int i = 0; i < 3; i++) { String d = URLDecoder.decode(p, "UTF-8"); if (d.equals(p)) break; p = d; }
            String q = p.toLowerCase(Locale.ROOT);
            // A percent sign left after three passes, a dot pair, a backslash or a semicolon
            // yields the sentinel that blocked rejects.
            if (q.contains("..") || q.contains("\\") || q.contains("%") || q.contains(";")) return "/!invalid";
            // The path is lower-cased and repeated slashes are collapsed, so //Strefa/ matches
            // /strefa/.
            return q.replaceAll("/+", "/");
        } catch (Exception e) { return "/!invalid"; }
    }
    static boolean trusted(String raw) {
        try { URI u = new URI(raw); return "https".equals(u.getScheme()) && "portal.acme.example".equals(u.getHost()) && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443); } catch (Exception e) { return false; }
    }
    static boolean blocked(String raw, String method) {
        if (!trusted(raw)) return true;
        String p = path(raw);
        if (p.equals("/!invalid") || p.endsWith(".apk") || p.endsWith(".aab") || p.startsWith("/upgrade_apk/") || p.startsWith("/sklep") || p.startsWith("/apka") || p.startsWith("/aplikacje") || p.equals("/plans.php") || p.equals("/package_request.php")) return true;
        // Inside strefa, only GET requests to assets, uploads or media are allowed.
        if (p.equals("/strefa") || p.startsWith("/strefa/")) return !("GET".equals(method) && (p.startsWith("/strefa/assets/") || p.startsWith("/strefa/uploads/") || p.startsWith("/strefa/media/")));
        if (p.equals("/mobile_recipes.php")) return !"GET".equals(method);
        return false;
    }
    static String navigate(String raw, String lang) {
        if (!trusted(raw)) return raw; String p = path(raw);
        if (p.equals("/") || p.equals("/index.php")) return "https://portal.acme.example/my_devices.php";
        if (p.equals("/strefa") || p.equals("/strefa/") || p.equals("/strefa/index.php")) {
            String id = "";
            // Only the last id=digits pair is carried over; other parameters are dropped.
            try { String q = new URI(raw).getRawQuery(); if (q != null) for (String s : q.split("&")) if (s.matches("id=[0-9]+")) id = "&" + s; } catch (Exception ignored) {}
            // The language must be two lowercase letters, otherwise pl is used.
            return "https://portal.acme.example/mobile_recipes.php?lang=" + (lang.matches("[a-z]{2}") ? lang : "pl") + id;
        }
        return raw;
    }
}
