/**
 * Parses a URL string, optionally against a base Url, into scheme, authority (user, password,
 * host, port), path, query and fragment, and adds static helpers for percent-encoding, decoding
 * and trimming URL text. The constructor trims the input, picks out a socket, http or ftp scheme,
 * copies the base's fields when it inherits, and cuts off the fragment. parse then splits the
 * rest, merges relative paths and writes every field back at once. buildString turns the fields
 * back into text, and normalize runs a string through the constructor, host conversion and path
 * escaping before rebuilding it.
 */
public final class Url {
    private String scheme;
    private String authority;
    public String user;
    public String password;
    public String host;
    public int port = -1;
    public String spec;
    private String path;
    private String query;
    private String fragment;

    Url(Url base, String url) {
        // trim surrounding whitespace and control characters
        int end = url.length();
        // Only the index end moves; url itself is never cut, so every later index still points
        // into the original string.
        while (end > 0 && url.charAt(end - 1) <= ' ') {
            --end;
        }

        int start = 0;
        while (start < end && url.charAt(start) <= ' ') {
            ++start;
        }

        // A reference that starts with '#' skips the scheme scan entirely.
        boolean fragmentOnly = start < url.length() && url.charAt(start) == '#';

        // only the socket, http and ftp schemes are recognised
        int pos = start;
        String scheme;
        while (true) {
            if (!fragmentOnly && pos < end) {
                char c = url.charAt(pos);
                if (c != '/') {
                    if (c != ':') {
                        ++pos;
                        continue;
                    }

                    scheme = url.substring(start, pos).toLowerCase();
                    if ("socket".equals(scheme) || "http".equals(scheme) || "ftp".equals(scheme)) {
                        start = pos + 1;
                        break;
                    }
                }
            }

            scheme = null;
            break;
        }

        this.scheme = scheme;
        boolean inherit;
        // The base is copied when the reference has no scheme, or has the base's scheme while the
        // base path passes TextUtils.startsWithSlash. So "http:x" against an http base with path
        // "/a/b" inherits, but "ftp:x" against that base does not.
        if (base != null && (scheme == null || scheme.equals(base.scheme))
                && ((base.path != null && TextUtils.startsWithSlash(base.path)) || scheme == null)) {
            this.scheme = base.scheme;
            this.authority = base.authority;
            this.user = base.user;
            this.password = base.password;
            this.host = base.host;
            this.port = base.port;
            this.spec = base.spec;
            this.path = base.path;
            inherit = true;
        } else {
            inherit = false;
        }

        // The fragment runs from after '#' to the trimmed end, and end is pulled back to the '#',
        // so parse never sees it.
        int hashIndex = url.indexOf('#', start);
        if (hashIndex >= 0) {
            this.fragment = url.substring(hashIndex + 1, end);
            end = hashIndex;
        }

        // An empty reference such as "" or "#x" keeps the base's query, and also the base's
        // fragment when it gave none.
        if (inherit && start == end) {
            this.query = base.query;
            if (this.fragment == null) {
                this.fragment = base.fragment;
            }
        }

        parse(this, url, start, end);
    }

    public Url(String url) {
        this((Url) null, url);
    }

    /**
     * With useAuthority the stored authority text is written as is, including any user info and
     * port. Without it, only host and a port above 0 are written, so host "h" with port 8080 gives
     * "//h:8080", and user and password are dropped.
     */
    static String buildString(Url url, boolean useAuthority) {
        StringBuffer buffer = new StringBuffer();
        if (url.scheme != null) {
            buffer.append(url.scheme);
            buffer.append(':');
        }

        if (url.authority != null && url.authority.length() > 0 && useAuthority) {
            buffer.append("//");
            buffer.append(url.authority);
        } else if (url.host != null && url.host.length() > 0 && !useAuthority) {
            buffer.append("//");
            buffer.append(url.host);
            if (url.port > 0) {
                buffer.append(':');
                buffer.append(url.port);
            }
        }

        if (url.path != null) {
            buffer.append(url.path);
        }

        if (url.query != null) {
            buffer.append('?');
            buffer.append(url.query);
        }

        if (url.fragment != null) {
            buffer.append('#');
            buffer.append(url.fragment);
        }

        return buffer.toString();
    }

    public static String stripProtocol(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        } else if (url.startsWith("socket://")) {
            url = url.substring(9);
        }

        if (url.startsWith("www.")) {
            url = url.substring(4);
        }

        return url;
    }

    /**
     * ASCII above ' ' is copied except '%', which is escaped. In form mode a space becomes '+' and
     * any of &=?#: is escaped. Other control characters and spaces become %XX, and non-ASCII
     * becomes escaped UTF-8, so encode("a b&é", true) gives "a+b%26%c3%a9".
     */
    public static String encode(String input, boolean form) {
        if (input == null) {
            return input;
        }

        StringBuffer buffer = new StringBuffer(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (c <= 127) {
                if (form && c == ' ') {
                    buffer.append('+');
                    ++i;
                    continue;
                }

                if (c != '%' && c > ' ') {
                    if (form && "&=?#:".indexOf(c) >= 0) {
                        appendHexByte(buffer, c);
                        ++i;
                        continue;
                    }

                    buffer.append(c);
                    ++i;
                    continue;
                }

                appendHexByte(buffer, c);
                ++i;
                continue;
            }

            appendUtf8Char(buffer, c);
            ++i;
        }

        return buffer.toString();
    }

    // both options are currently ignored
    public static String decode(String input, boolean plusAsSpace, boolean toCp1251) {
        if (input == null) {
            return input;
        }

        StringBuffer buffer = new StringBuffer(input.length());
        int i = 0;
        try {
            while (i < input.length()) {
                char c = input.charAt(i);
                if (c == '%') {
                    // The first escaped byte decides how many escapes are read: up to 127 one, up
                    // to 223 two, up to 239 three. For "%C3%A9", 195 gives (195 & 31) << 6 = 192,
                    // and 0xA9 & 63 = 41 is added for 233 ('é'). Then i += 5 and the later ++i
                    // step past all six characters.
                    int first = Integer.parseInt(input.substring(i + 1, i + 3), 16);
                    // Below 32 only the '%' is consumed, so "%0A" stays as the literal text "%0A".
                    if (first < 32) {
                        buffer.append(c);
                    } else if (first <= 127) {
                        buffer.append((char) first);
                        i += 2;
                    } else if (first <= 223) {
                        // The second byte is read from i+4..i+6; the character at i+3 is skipped
                        // without a check that it is '%'.
                        buffer.append((char) (Integer.parseInt(input.substring(i + 4, i + 6), 16) & 63
                                | (first & 31) << 6));
                        i += 5;
                    } else if (first <= 239) {
                        buffer.append((char) ((Integer.parseInt(input.substring(i + 4, i + 6), 16) & 63) << 6
                                | (first & 15) << 12 | Integer.parseInt(input.substring(i + 7, i + 9), 16) & 63));
                        i += 8;
                    } else if (first <= 247) {
                        // A lead byte from 240 to 247 needs the %XX%YY%ZZ%WW layout and gives a
                        // surrogate pair: "%F0%9F%98%80" gives U+1F600.
                        int code = ((first & 7) << 18 | (Integer.parseInt(input.substring(i + 4, i + 6), 16) & 63) << 12
                                | (Integer.parseInt(input.substring(i + 7, i + 9), 16) & 63) << 6
                                | Integer.parseInt(input.substring(i + 10, i + 12), 16) & 63) - 0x10000;
                        buffer.append((char) (0xD800 | code >> 10)).append((char) (0xDC00 | code & 1023));
                        i += 11;
                    }

                    // This is the shared step past the '%' itself, after each branch has skipped
                    // the hex digits it read.
                    ++i;
                    continue;
                }

                buffer.append(c);
                ++i;
            }
        } catch (RuntimeException e) {
            // Any escape that is not hex, or is cut short as in "100%", makes the whole input
            // come back undecoded.
            return input;
        }

        return buffer.toString();
    }

    private static void parse(Url target, String url, int start, int end) {
        // The locals start from target, which may already hold base values, so any part the
        // reference leaves out keeps the inherited value.
        String authority = target.authority;
        String user = target.user;
        String password = target.password;
        String host = target.host;
        int port = target.port;
        String path = target.path;
        String query = target.query;
        String fragment = target.fragment;
        String source;
        boolean queryOnly;
        if (start < end) {
            // The search covers the whole string from index 0. A '?' is used only when it lies
            // before end, and queryOnly marks a reference that starts with '?'.
            int queryIndex = url.indexOf('?');
            queryOnly = queryIndex == start;
            if (queryIndex != -1 && queryIndex < end) {
                query = url.substring(queryIndex + 1, end);
                // end is moved back to the '?', so the path that follows stops before the query.
                end = end > queryIndex ? queryIndex : end;
                source = url.substring(0, queryIndex);
            } else {
                source = url;
            }
        } else {
            source = url;
            queryOnly = false;
        }

        // authority part: //user:password@host:port
        if (start <= end - 2 && source.charAt(start) == '/' && source.charAt(start + 1) == '/') {
            int authorityStart = start + 2;
            // The authority runs to the first '/' after "//", else to '?', else to end (the
            // fragment was cut off at end, so a '/' or '?' in it does not count).
            start = source.indexOf('/', authorityStart);
            if (start < 0 || start > end) {
                start = source.indexOf('?', authorityStart);
                if (start < 0 || start > end) {
                    start = end;
                }
            }

            // For "//bob:pw@h:81/x" this gives authority "bob:pw@h:81", user "bob", password "pw",
            // host "h", port 81, and start on "/x".
            authority = source.substring(authorityStart, start);
            int atIndex = authority.indexOf('@');
            if (atIndex != -1) {
                user = authority.substring(0, atIndex);
                int colonIndex = user.indexOf(':');
                if (colonIndex != -1) {
                    password = user.substring(colonIndex + 1, user.length());
                    user = user.substring(0, colonIndex);
                }

                host = authority.substring(atIndex + 1);
            } else {
                // Without '@' both user and password are cleared, even when they were inherited
                // from the base.
                password = null;
                user = null;
                host = authority;
            }

            if (host != null) {
                int colonIndex = host.indexOf(':');
                // The port is -1 unless digits follow the ':'. "h:" gives host "h" and port -1.
                // When TextUtils.parseNumberOrHex gives 0, host keeps its ':' suffix and the port
                // is 0.
                port = -1;
                if (colonIndex >= 0) {
                    if (host.length() > colonIndex + 1) {
                        port = TextUtils.parseNumberOrHex(host.substring(colonIndex + 1), 0);
                    }

                    if (port != 0) {
                        host = host.substring(0, colonIndex);
                    }
                }
            } else {
                host = "";
            }

            // Any port below -1 makes the whole constructor throw IllegalArgumentException.
            if (port < -1) {
                throw new IllegalArgumentException();
            }

            // A non-empty authority clears the inherited path, so a base path never carries over
            // to a new host.
            if (authority != null && authority.length() > 0) {
                path = "";
            }
        }

        if (host == null) {
            host = "";
        }

        boolean relative;
        // A path starting with '/' replaces the current one. A relative one is merged onto the
        // base path's directory, so "/a/b.html" with "c/d" gives "/a/c/d". With no path to merge
        // onto, "/" is put in front when there is an authority.
        if (start < end) {
            if (source.charAt(start) == '/') {
                path = source.substring(start, end);
                relative = false;
            } else if (path != null && path.length() > 0) {
                relative = true;
                int slashIndex = path.lastIndexOf('/');
                // A base path with no '/' but an authority gets a '/' inserted: base "x" with "c"
                // gives "/c".
                String separator = slashIndex == -1 && authority != null ? "/" : "";
                path = TextUtils.concat3(path.substring(0, slashIndex + 1), separator, source.substring(start, end));
            } else {
                path = TextUtils.concat2(authority == null ? "" : "/", source.substring(start, end));
                relative = false;
            }
        } else if (queryOnly && path != null) {
            int slashIndex = path.lastIndexOf('/');
            path = TextUtils.concat2(path.substring(0, slashIndex < 0 ? 0 : slashIndex), "/");
            relative = false;
        } else {
            relative = false;
        }

        if (path == null) {
            path = "";
        }

        // Dot segments are removed only from merged relative paths; absolute paths are kept as
        // written.
        if (relative) {
            // drop "/./" segments
            while (true) {
                int index = path.indexOf("/./");
                if (index < 0) {
                    break;
                }

                // "/a/./b" has "/./" at index 2 and becomes "/a" plus "/b", that is "/a/b".
                path = TextUtils.concat2(path.substring(0, index), path.substring(index + 2));
            }

            // collapse "segment/../" pairs
            int index = 0;
            // "/a/b/../c" has "/../" at index 4, the '/' before it is at 2, and it becomes "/a"
            // plus "/c". The scan restarts from 0 after each change, and a "/../" at index 0 ends
            // the loop.
            while ((index = path.indexOf("/../", index)) > 0) {
                int slashIndex = path.lastIndexOf('/', index - 1);
                if (slashIndex >= 0) {
                    path = TextUtils.concat2(path.substring(0, slashIndex), path.substring(index + 3));
                    index = 0;
                } else {
                    index += 3;
                }
            }

            // "/a/b/.." becomes "/a/". The loop stops when no '/' comes before the "/..".
            while (path.endsWith("/..")) {
                int slashIndex = path.lastIndexOf('/', path.indexOf("/..") - 1);
                if (slashIndex < 0) {
                    break;
                }

                path = path.substring(0, slashIndex + 1);
            }

            if (path.startsWith("./") && path.length() > 2) {
                path = path.substring(2);
            }

            if (path.endsWith("/.")) {
                path = path.substring(0, path.length() - 1);
            }
        }

        // A single leading "/../" is cut to "/", so "/../x" becomes "/x".
        if (path.startsWith("/../")) {
            path = path.substring(3, path.length());
        }

        target.host = host;
        target.authority = authority;
        target.user = user;
        target.password = password;
        target.path = path;
        target.query = query;
        // spec is the path with "?query" added when a query exists.
        target.spec = query != null ? TextUtils.concat3(path, "?", query) : path;
        target.fragment = fragment;
        target.port = port;
    }

    /**
     * Writes two escaped bytes up to U+07FF and three above it. The shown callers pass only
     * characters above 127, so for '€' (U+20AC) this writes %e2%82%ac.
     */
    private static void appendUtf8Char(StringBuffer buffer, char c) {
        if (c > 2047) {
            appendHexByte(buffer, c >> 12 & 15 | 224);
            appendHexByte(buffer, c >> 6 & 63 | 128);
        } else {
            appendHexByte(buffer, c >> 6 & 31 | 192);
        }

        appendHexByte(buffer, c & 63 | 128);
    }

    /**
     * The hex is lowercase and padded to two digits below 16, so 10 gives "%0a".
     */
    private static void appendHexByte(StringBuffer buffer, int value) {
        buffer.append('%');
        if (value < 16) {
            buffer.append('0');
        }

        buffer.append(Integer.toHexString(value));
    }

    /**
     * Appends to the caller's buffer in place. Only NUL, '%', '&' and '=' are escaped, and each of
     * these is at least 16, so Integer.toString gives two digits ("25", "26", "3d").
     */
    public static void appendEscaped(StringBuffer buffer, String value) {
        buffer.ensureCapacity(buffer.length() + value.length());
        int i = 0;

        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == 0) {
                buffer.append("%00");
                ++i;
            } else if ("%&=".indexOf(c) >= 0) {
                buffer.append('%').append(Integer.toString(c, 16));
                ++i;
            } else {
                buffer.append(c);
                ++i;
            }
        }
    }

    public static String stripScheme(String url) {
        // Everything up to and including the first "://" is removed, wherever it occurs.
        int index = url.indexOf("://");
        if (index != -1) {
            url = url.substring(index + 3);
        }

        return url;
    }

    public static String getOrigin(String url) {
        if (url != null) {
            // With no "://", indexOf gives -1 and the search starts at index 2, so "h.org/a" gives
            // "h.org". A URL with no later '/' comes back whole.
            int slashIndex = url.indexOf("/", url.indexOf("://") + 3);
            if (slashIndex != -1) {
                return url.substring(0, slashIndex);
            }
        }

        return url;
    }

    public static String stripQuery(String url) {
        // Cutting at the first '?' also drops any fragment that follows it.
        int index = url.indexOf('?');
        if (index != -1) {
            url = url.substring(0, index);
        }

        return url;
    }

    /** The authority with an internationalized host name in its ASCII (punycode) form. */
    static String encodeHost(String authority) {
        return authority == null ? null : java.net.IDN.toASCII(authority);
    }

    public static String normalize(String input) {
        Url url = new Url(input);

        try {
            // When IDN conversion throws, the catch below leaves the parsed authority as it was.
            url.authority = encodeHost(url.authority);
        } catch (Exception e) {
            // keep the authority unchanged
        }

        String path = url.path;
        if (path != null) {
            // a literal '%' is only escaped when the path holds characters above U+07FF
            boolean hasWideChars = false;
            for (int i = 0; i < path.length(); ++i) {
                if (path.charAt(i) > 2047) {
                    hasWideChars = true;
                    break;
                }
            }

            StringBuffer buffer = new StringBuffer(path.length());
            for (int i = 0; i < path.length(); ++i) {
                char c = path.charAt(i);
                if (c <= 127) {
                    // Controls, space, '[' and ']' are always escaped, and non-ASCII becomes
                    // escaped UTF-8, so "/a b" becomes "/a%20b".
                    if (hasWideChars && c == '%' || c <= ' ' || "[]".indexOf(c) != -1) {
                        appendHexByte(buffer, c);
                    } else {
                        buffer.append(c);
                    }
                } else {
                    appendUtf8Char(buffer, c);
                }
            }

            path = buffer.toString();
        }

        url.path = path;
        // useAuthority true rebuilds from the authority as converted, keeping any user info and
        // port.
        return buildString(url, true);
    }

    public static String addHttpPrefix(String url) {
        String result = url;
        if (!TextUtils.startsWithPrefix(url, "http://")) {
            if (TextUtils.startsWithPrefix(url, "https://")) {
                result = url;
            } else if (TextUtils.startsWithPrefix(url, "file:///")) {
                result = url;
            } else {
                result = TextUtils.concat2("http://", url);
            }
        }

        return result;
    }

    /** The address a page is kept under: without its fragment. */
    public static String clean(String url) {
        // The input goes through TextUtils.nullToEmpty before the '#' search.
        url = TextUtils.nullToEmpty(url);
        int index = url.indexOf('#');
        if (index != -1) {
            url = url.substring(0, index);
        }

        return url;
    }

    public static String decodeForm(String input) {
        byte[] bytes = null;
        int length = input.length();
        // Input longer than 500 characters starts with half its length as capacity.
        StringBuffer buffer = new StringBuffer(length > 500 ? length / 2 : length);
        char[] chars = null;
        int i = 0;
        boolean changed = false;

        while (i < length) {
            char c = input.charAt(i);
            switch (c) {
                case '%':
                    try {
                        if (bytes == null) {
                            // (length - i) / 3 is the largest number of three-character escapes
                            // left from here on, so the run below fits in this array.
                            bytes = new byte[(length - i) / 3];
                        }

                        if (chars == null) {
                            chars = new char[bytes.length];
                        }

                        // collect a run of consecutive %XX escapes
                        int count = 0;
                        // Collects a run of escapes as raw bytes so that multi-byte UTF-8
                        // sequences decode together. Each escape needs two characters after its
                        // '%'.
                        while (i + 2 < length && c == '%') {
                            bytes[count++] = (byte) Integer.parseInt(input.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < length) {
                                c = input.charAt(i);
                            }
                        }

                        // A '%' left with fewer than two characters after it leads to the catch,
                        // so the whole input comes back unchanged.
                        if (i < length && c == '%') {
                            throw new IllegalArgumentException();
                        }

                        int decoded = Browser.decodeUtf8(bytes, 0, count, chars, false);
                        // The decoded text is kept only when it gives at least half as many chars
                        // as bytes; two bytes need one char. Otherwise the raw bytes become a
                        // String, through cp1251Decode when Browser.useCp1251 is set.
                        if (decoded >= count / 2) {
                            buffer.append(new String(chars, 0, decoded));
                        } else if (Browser.useCp1251) {
                            buffer.append(TextUtils.cp1251Decode(new String(bytes, 0, count)));
                        } else {
                            buffer.append(new String(bytes, 0, count));
                        }

                        // This flag lets the method return the very same input object when nothing
                        // was decoded.
                        changed = true;
                        continue;
                    } catch (NumberFormatException e) {
                        return input;
                    } catch (Exception e) {
                        return input;
                    }
                case '+':
                    // A '+' decodes to a space, as in form data.
                    buffer.append(' ');
                    ++i;
                    changed = true;
                    continue;
                default:
                    buffer.append(c);
                    ++i;
                    continue;
            }
        }

        return changed ? buffer.toString() : input;
    }

    public static String decodeUtf8(String input) {
        StringBuffer buffer = new StringBuffer(input.length());

        try {
            byte[] bytes = new byte[2];
            char[] chars = new char[1];

            for (int i = 0; i < input.length(); ++i) {
                // Each character is treated as one byte. A character of 192 or more is paired with
                // the next one and decoded as two UTF-8 bytes, so "Ã©" (0xC3, 0xA9) gives "é". All
                // others keep only their low 8 bits.
                if (input.charAt(i) >= 192 && i + 1 < input.length()) {
                    // Printing in radix 16 and parsing back gives the same value, and the byte
                    // cast keeps its low 8 bits.
                    bytes[0] = (byte) Integer.parseInt(Integer.toString(input.charAt(i), 16), 16);
                    ++i;
                    bytes[1] = (byte) Integer.parseInt(Integer.toString(input.charAt(i), 16), 16);
                    if (Browser.decodeUtf8(bytes, 0, 2, chars, false) > 0) {
                        // The one-character array is appended whole, and only when
                        // Browser.decodeUtf8 reports a character.
                        buffer.append(chars);
                    }
                } else {
                    buffer.append((char) (input.charAt(i) & 255));
                }
            }
        } catch (NumberFormatException e) {
            return input;
        }

        return buffer.toString();
    }
}
