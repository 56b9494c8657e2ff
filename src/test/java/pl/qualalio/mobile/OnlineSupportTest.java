/*
 * Exercises the activity's online-support actions: keeping the screen on, opening portal pages and
 * news links in the in-app dialog, and fetching news, images and the catalog. It also covers
 * showing a digest-checked, cached PDF manual and starting a support mail. The dialog is read back
 * through Launcher.describe, which gives an empty string once the dialog is closed. Links outside
 * the portal site are refused or answered with a toast, and failed fetches report one
 * content-unavailable text.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OnlineSupportTest extends AppTest {
    /**
     * Digest the manual is checked against; it also names the cached copy under manuals/.
     */
    private static final String SHA = "d8de64e8e5cb2845ec4a36cc9e1d6de8c5f9c8d5f5605477feba931f97c5c1d0";
    private static final String SITE = "https://portal.acme.example";
    private static final String UNAVAILABLE = "Content unavailable. Check internet or downloaded copy.";

    private static String manual(String name, String sha) {
        return "{\"url\":\"" + SITE + "/manual/" + name + "\",\"sha256\":\"" + sha + "\",\"title\":\"PRW4 manual\",\"lang\":\"en\"}";
    }

    private static String dialog() {
        return Launcher.describe(ShadowDialog.getLatestDialog());
    }

    @Test
    public void keepScreenSetsAndClearsTheWindowFlag() throws Exception {
        assertEquals("{}", ok("keepScreen", "{\"enabled\":true}").toString());
        assertTrue((app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ok("keepScreen", "{\"enabled\":false}");
        assertEquals(0, app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void portalOpensListedPagesInTheDialogAndBackClosesIt() throws Exception {
        ok("portal", "{\"path\":\"/news.php\"}");
        assertEquals("ACME · ONLINE " + SITE + "/news.php", dialog());
        app.get().onBackPressed();
        assertEquals("", dialog());
        // Only listed pages open, and an unlisted path or one with a fragment is refused.
        assertEquals("Invalid portal path", error("portal", "{\"path\":\"/sklep\"}"));
        assertEquals("Invalid portal path", error("portal", "{\"path\":\"/news.php#x\"}"));
        // The /strefa/ path opens the recipes page with the requested language.
        ok("portal", "{\"path\":\"/strefa/\",\"lang\":\"en\"}");
        assertEquals("ACME · ONLINE " + SITE + "/mobile_recipes.php?lang=en", dialog());
    }

    @Test
    public void newsLinksOpenOnlyPortalPages() throws Exception {
        ok("newsLink", "{\"url\":\"/news.php?id=3\"}");
        assertEquals("ACME · ONLINE " + SITE + "/news.php?id=3", dialog());
        app.get().onBackPressed();
        // A link outside the portal opens no dialog and shows a toast in the request's language.
        ok("newsLink", "{\"url\":\"https://other.example/\",\"lang\":\"en\"}");
        idle();
        assertEquals("This feature is not available in the app.", ShadowToast.getTextOfLatestToast());
        assertEquals("", dialog());
        // Plain http and a user part in the URL are both refused, even for the portal host.
        assertEquals("Invalid link", error("newsLink", "{\"url\":\"http://portal.acme.example/\"}"));
        assertEquals("Invalid link", error("newsLink", "{\"url\":\"https://me@portal.acme.example/\"}"));
    }

    @Test
    public void newsFeedImagesAndCatalogComeFromThePortal() throws Exception {
        assertEquals(3, ok("newsFeed", "{\"lang\":\"en\"}").getJSONArray("items").getJSONObject(0).getInt("id"));
        assertEquals("PRW4", ok("catalog", "{}").getJSONArray("products").getJSONObject(0).getString("model"));
        // Images come back as a base64 data URL; a path with .. or an image that is not there
        // gives the unavailable text.
        assertTrue(ok("newsImage", "{\"path\":\"/news/img/smoker.png\"}").getString("data").startsWith("data:image/png;base64,iVBORw0KGgo"));
        assertEquals(UNAVAILABLE, error("newsImage", "{\"path\":\"/../x.png\",\"lang\":\"en\"}"));
        assertEquals(UNAVAILABLE, error("newsImage", "{\"path\":\"/news/img/none.png\",\"lang\":\"en\"}"));
    }

    @Test
    public void manualIsCheckedCachedAndPagedThrough() throws Exception {
        // The first request downloads the manual, checks its digest and caches it.
        assertEquals(true, ok("manual", manual("PRW4_MAN_EN.pdf", SHA)).getBoolean("cached"));
        assertEquals("PRW4 manual 1 / 3 zoom 1", dialog());
        Launcher.click("›");
        Launcher.click("›");
        Launcher.click("›");
        // Three forward clicks on a three-page manual stop at the last page.
        assertEquals("PRW4 manual 3 / 3 zoom 1", dialog());
        Launcher.click("‹");
        app.get().onBackPressed();
        ok("manual", manual("PRW4_MAN_EN.pdf", SHA));
        // Reopening after Back resumes at page 2, where the reader was left.
        assertEquals("PRW4 manual 2 / 3 zoom 1", dialog());
        // A changed digest or a file the portal does not serve is refused.
        assertEquals(UNAVAILABLE, error("manual", manual("PRW4_MAN_EN.pdf", SHA.replace('d', 'e'))));
        assertEquals(UNAVAILABLE, error("manual", manual("PRW4_MAN.pdf", SHA)));
    }

    @Test
    public void manualReusesOnlyACopyThatStillMatches() throws Exception {
        File cached = new File(app.get().getFilesDir(), "manuals/" + SHA + ".pdf");
        cached.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/portal/manual/PRW4_MAN_EN.pdf"), cached.toPath());
        // The named file is not served, so success here shows that the cached copy with the
        // matching digest was used.
        assertEquals(true, ok("manual", manual("GONE_MAN_EN.pdf", SHA)).getBoolean("cached"));
        app.get().onBackPressed();
        Files.write(cached.toPath(), "changed".getBytes());
        // Once the copy no longer matches the digest it is not used, and the download fails too.
        assertEquals(UNAVAILABLE, error("manual", manual("GONE_MAN_EN.pdf", SHA)));
        ok("manual", manual("PRW4_MAN_EN.pdf", SHA));
        // A download that passes the check rewrites the cached copy with the served file.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/portal/manual/PRW4_MAN_EN.pdf"))), new String(Files.readAllBytes(cached.toPath())));
    }

    @Test
    public void reportStartsTheMailAppWithinItsSizeCap() throws Exception {
        ok("report", "{\"text\":\"Stops at stage 2\",\"model\":\"PRW4\"}");
        Intent mail = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@acme.example", mail.getDataString());
        assertEquals("ACME Mobile — PRW4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Stops at stage 2", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A text of 10,001 characters is over the report's size cap.
        assertEquals("Report too long", error("report", new JSONObject().put("text", "x".repeat(10001)).toString()));
    }

    @Test
    public void drawablesResolveFromTheLinkedResources() {
        assertEquals("icon", app.get().getResources().getResourceEntryName(R.drawable.icon));
        assertEquals("ic_notify", app.get().getResources().getResourceEntryName(R.drawable.ic_notify));
        assertNotNull(app.get().getDrawable(R.drawable.icon));
    }
}
