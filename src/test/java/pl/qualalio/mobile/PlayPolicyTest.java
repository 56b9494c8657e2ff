/*
 * Tests PlayPolicy's URL rules: how a path is normalised, which URLs count as the portal, which
 * requests are blocked for each method, and how navigate rewrites the start and recipe pages. Each
 * check is a static call on a full URL, and the tests share no state.
 */
package pl.qualalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayPolicyTest {
    private static final String SITE = "https://portal.acme.example";

    @Test
    public void pathDecodesUntilStableAndRefusesWhatCouldHideTraversal() {
        // The doubled slash collapses and the path is lower-cased. %2561 decodes to %61 and then
        // to a, so decoding repeats until the text stops changing.
        assertEquals("/strefa/a", PlayPolicy.path(SITE + "//Strefa/%2561"));
        assertEquals("/", PlayPolicy.path(SITE));
        // The failure message is the input itself. Each input must end as /!invalid, because
        // decoding it could yield dot-dot, a semicolon, a backslash, a percent sign or a space.
        for (String bad : new String[]{"/a/%252e%252e/x", "/a;b", "/a%5cb", "/%25252525", "/a b"})
            assertEquals(bad, "/!invalid", PlayPolicy.path(SITE + bad));
    }

    @Test
    public void trustsOnlyThePortalOverHttps() {
        assertTrue(PlayPolicy.trusted(SITE + "/news.php"));
        // The explicit default port 443 is accepted, but 8443 below is not.
        assertTrue(PlayPolicy.trusted(SITE + ":443/"));
        for (String bad : new String[]{"http://portal.acme.example/", SITE + ":8443/", "https://user@portal.acme.example/", "https://app-host.example/", "::"})
            assertFalse(bad, PlayPolicy.trusted(bad));
    }

    @Test
    public void blocksShopDownloadsAndTheRecipeZoneButItsMedia() {
        for (String path : new String[]{"/sklep/x", "/APKA/", "/aplikacje", "/upgrade_apk/a", "/x.apk", "/x.aab", "/plans.php", "/package_request.php", "/strefa", "/strefa/list.php", "/a/%2e%2e/b"})
            assertTrue(path, PlayPolicy.blocked(SITE + path, "GET"));
        // Recipe-zone media and the mobile recipe page are readable only with GET. POST to either
        // is blocked, while POST to an ordinary page passes.
        assertFalse(PlayPolicy.blocked(SITE + "/strefa/media/a.jpg", "GET"));
        assertTrue(PlayPolicy.blocked(SITE + "/strefa/media/a.jpg", "POST"));
        assertFalse(PlayPolicy.blocked(SITE + "/mobile_recipes.php", "GET"));
        assertTrue(PlayPolicy.blocked(SITE + "/mobile_recipes.php", "POST"));
        assertFalse(PlayPolicy.blocked(SITE + "/news.php", "POST"));
        assertTrue(PlayPolicy.blocked("https://other.example/news.php", "GET"));
    }

    @Test
    public void navigateRewritesTheStartAndRecipePages() {
        assertEquals(SITE + "/my_devices.php", PlayPolicy.navigate(SITE + "/index.php", "en"));
        // Of the repeated id the last one wins and x is dropped, giving lang=en&id=7.
        assertEquals(SITE + "/mobile_recipes.php?lang=en&id=7", PlayPolicy.navigate(SITE + "/strefa/?id=5&x=1&id=7", "en"));
        // A non-numeric id is dropped, and the unknown language eng falls back to pl.
        assertEquals(SITE + "/mobile_recipes.php?lang=pl", PlayPolicy.navigate(SITE + "/Strefa/index.php?id=x", "eng"));
        assertEquals(SITE + "/news.php", PlayPolicy.navigate(SITE + "/news.php", "en"));
        assertEquals("https://other.example/", PlayPolicy.navigate("https://other.example/", "en"));
    }
}
