/*
 * Checks Url parsing, resolution of references against a base, percent encoding and decoding,
 * normalizing, and the address helpers. The helper resolve parses a base, resolves a reference
 * against it through the two-argument constructor and prints the result, so each resolution case
 * is a single expected string.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlTest {

    private static String resolve(String base, String ref) {
        return Url.buildString(new Url(new Url(base), ref), true);
    }

    @Test
    public void relativeReferencesResolveAgainstTheBase() {
        assertEquals("http://h/a/c.html", resolve("http://h/a/b.html", "c.html"));
        // The base folder is /a/b/, and two '..' steps climb to the root.
        assertEquals("http://h/c", resolve("http://h/a/b/x", "../../c"));
        // '.' stays in /a/b/, '..' goes to /a/ and the next '.' stays there, giving /a/c.
        assertEquals("http://h/a/c", resolve("http://h/a/b/x", "./.././c"));
        assertEquals("http://h/top", resolve("http://h/a/b", "/top"));
        // A reference that starts with // replaces the host but keeps the scheme.
        assertEquals("http://other/x", resolve("http://h/a/b", "//other/x"));
        assertEquals("http://h/a/b?q#f", resolve("http://h/a/b?q", "#f"));
        // a reference of only a query keeps the base directory (documented)
        assertEquals("http://h/a/?n=1", resolve("http://h/a/b.html", "?n=1"));
    }

    @Test
    public void theAuthorityGivesUserPasswordHostAndPort() {
        Url u = new Url("http://me:pw@example.org:8080/p/q?x=1#top");
        assertEquals("me", u.user);
        assertEquals("pw", u.password);
        assertEquals("example.org", u.host);
        assertEquals(8080, u.port);
        // The fragment is not part of spec, and buildString with false leaves out the user and
        // password.
        assertEquals("/p/q?x=1", u.spec);
        assertEquals("http://example.org:8080/p/q?x=1#top", Url.buildString(u, false));
    }

    @Test
    public void aFragmentWithSlashOrQueryStaysOutOfTheHost() {
        // The host stops at '#', so the '/' and '?' inside the fragment do not split the address;
        // with no path, spec is empty.
        Url u = new Url("http://host#!/x?y");
        assertEquals("host", u.host);
        assertEquals("", u.spec);
        assertEquals("http://host#!/x?y", Url.buildString(u, true));
        assertEquals("host", new Url("http://host?q#a/b").host);
    }

    @Test
    public void encodeEscapesPercentSpacesAndNonAscii() {
        assertEquals("a%20b%25c/d?e", Url.encode("a b%c/d?e", false));
        // Form encoding writes a space as '+', escapes & = ? # :, and writes é and € as their
        // UTF-8 bytes in lower-case hex.
        assertEquals("a+b%26c%3dd%3f%23%3a%c3%a9%e2%82%ac", Url.encode("a b&c=d?#:\u00e9\u20ac", true));
        assertEquals("a%3db%26c%25", appendEscaped("a=b&c%"));
    }

    private static String appendEscaped(String s) {
        StringBuffer sb = new StringBuffer();
        Url.appendEscaped(sb, s);
        return sb.toString();
    }

    @Test
    public void decodeReadsUtf8EscapesAndGivesBackBadInputUnchanged() {
        assertEquals("a b\u00e9\u20ac", Url.decode("a%20b%C3%A9%E2%82%AC", false, false));
        // An escaped control character, a lone '%', a cut-off UTF-8 sequence and non-hex digits
        // are all kept as written.
        assertEquals("%0A", Url.decode("%0A", false, false));
        assertEquals("100%", Url.decode("100%", false, false));
        assertEquals("x%C3", Url.decode("x%C3", false, false));
        assertEquals("%zz", Url.decode("%zz", false, false));
        // A four-byte UTF-8 sequence becomes a surrogate pair.
        assertEquals("a\ud83d\ude00b", Url.decode("a%F0%9F%98%80b", false, false));
    }

    @Test
    public void decodeFormTurnsPlusIntoSpaceAndRunsOfEscapesIntoText() {
        assertEquals("a b\u00e9", Url.decodeForm("a+b%C3%A9"));
        assertEquals("AB c", Url.decodeForm("%41%42+c"));
        assertEquals("50%", Url.decodeForm("50%"));
    }

    @Test
    public void normalizeEscapesThePathAndEncodesAnInternationalHost() {
        // The ü makes the host punycode, and the space and é in the path are escaped, but the
        // space in the query is kept.
        assertEquals("http://xn--bcher-kva.de/a%20b/%c3%a9?q=a b", Url.normalize("http://b\u00fccher.de/a b/\u00e9?q=a b"));
        // a '%' is escaped only in a path with a character above U+07FF (documented)
        assertEquals("http://h/%5bx%5d%25%e2%82%ac", Url.normalize("http://h/[x]%\u20ac"));
        // é is U+00E9, below U+07FF, so the trailing '%' stays unescaped.
        assertEquals("http://h/%c3%a9%", Url.normalize("http://h/\u00e9%"));
    }

    @Test
    public void addressHelpersAddOrStripTheScheme() {
        assertEquals("http://a.b/", Url.addHttpPrefix("a.b/"));
        assertEquals("file:///r/x", Url.addHttpPrefix("file:///r/x"));
        assertEquals("a.b/c", Url.stripProtocol("https://www.a.b/c"));
        assertEquals("http://a.b", Url.getOrigin("http://a.b/c/d"));
        assertEquals("http://a.b/c", Url.clean("http://a.b/c#x"));
    }
}
