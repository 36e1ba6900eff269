import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;

public final class BookmarkTransferTask implements Runnable {
    public int exportMode;
    private FileTask device;
    private int action;
    private boolean cancelled;
    private Thread worker;
    private byte retryCount;
    private int section;
    private static int listDepth;
    private String lastStatus;
    private static int bookmarksAdded;
    private static int bookmarksSkipped;
    private static int speedDialsAdded;
    private static int speedDialsSkipped;
    private static int searchersAdded;
    private static int searchersSkipped;
    private boolean inBookmarks;
    private boolean inSpeedDial;
    private boolean inSearchers;
    private static final Integer defaultInteger;
    private static final byte[] emptyBytes;

    static {
        defaultInteger = new Integer(0);
        emptyBytes = new byte[0];
    }

    public BookmarkTransferTask(final FileTask deviceInfo2) {
        this.device = deviceInfo2;
    }

    private static Object valueOrDefault(final Object[] array, final int n, final Object o) {
        return (array != null && array.length > n && array[n] != null && array[n].getClass().equals(o.getClass())) ? array[n] : o;
    }

    private static String sectionHeader(final Vector bookmarks, final Vector speedDials, final Vector searchers) {
        return (bookmarks != null) ? "<H1>Bookmarks</H1>" : ((speedDials != null) ? "<H1>Speeddial</H1>" : ((searchers != null) ? "<H1>Searchers</H1>" : "<HR>"));
    }

    private static String bytesToHex(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            sb.append(TextUtils.hexByte(array[i]));
        }
        return sb.toString();
    }

    private static StringBuffer appendDataField(final StringBuffer sb, final int i, final String s) {
        return sb.append("<DATA NAME=\"dat").append(i).append("\" VALUE=\"").append(s).append("\">");
    }

    private static StringBuffer appendNesting(final StringBuffer sb, final int listDepth, final boolean b) {
        final String indent = indent(listDepth);
        if (BookmarkTransferTask.listDepth < listDepth) {
            sb.append(indent(BookmarkTransferTask.listDepth)).append("<DL><P>").append("\n").append(indent);
        } else if (BookmarkTransferTask.listDepth > listDepth) {
            while (BookmarkTransferTask.listDepth > listDepth) {
                sb.append(indent(--BookmarkTransferTask.listDepth)).append("</DL><P>").append("\n");
            }
            if (!b) {
                sb.append(indent(listDepth));
            }
        }
        else {
        	sb.append(indent);
        }
        BookmarkTransferTask.listDepth = listDepth;
        return sb;
    }

    private static StringBuffer appendIcon(final StringBuffer sb, final int n, final byte[] array) {
        sb.append("<img src=\"");
        if (n != -1) {
            sb.append(pngName(n));
        } else if (array != null) {
            final byte[] unwrapBytes = UiPainter.unwrapBytes(array);
            sb.append("data:image/png;base64,").append(new String(TextUtils.base64Encode(unwrapBytes, 0, unwrapBytes.length)));
        }
        return sb.append("\" alt=\"\" width=\"12\" height=\"12\"/>");
    }

    private void writeLine(final DataOutputStream dataOutputStream, final String s) throws IOException {
        if (this.cancelled) {
            throw new IOException();
        }
        dataOutputStream.write(Browser.encodeChars(s));
    }

    private void setStatus(final String lastStatus) {
        if (!lastStatus.equals(this.lastStatus)) {
            this.lastStatus = lastStatus;
            Browser.instance.showProgress(true, null);
            Browser.instance.showProgress(lastStatus, TextUtils.concat2(Browser.text(389), "..."), 0L, 0L, 0, 0);
        }
    }

    private void importFile(final String path, final boolean withBookmarks, final boolean withSpeedDials, final boolean withSearchers) throws Exception {
        if (path.toLowerCase().endsWith(".htm")) {
            Browser.currentList.clearSelection(true);
            Browser.currentList.sorted = false;
            Browser.releaseMemory(0, null);
            this.setStatus(Browser.text(388));
            final Vector[] sections = { new Vector(0), new Vector(0), new Vector(0) };
            Request request = null;
            FileConnection2 fc = null;
            try {
                fc = (FileConnection2)FileManager.openPath(this.device.getBasePath(), path, Connector.READ);
                if (!fc.exists()) {
                    return;
                }
                final long fileSize = fc.fileSize();
                int n = 0;
                request = new Request(fc.openInputStream());
                this.inBookmarks = false;
                this.inSpeedDial = false;
                this.inSearchers = false;
                this.section = 0;
                this.setStatus(Browser.text(388));
                while (true) {
                    final String trim = FileTask.readLine(this.device, request, 0, (int)fileSize, true).trim();
                    n += this.device.lastReadCount;
                    // only complete tags are parsed
                    if (TextUtils.endsWithChar(trim, '>')) {
                        final char[] charArray = TextUtils.concat2(trim, "\n").toCharArray();
                        if (this.cancelled) {
                            throw new Exception();
                        }
                        this.setStatus(TextUtils.concat3(Browser.text(385), "\n", (this.section == 0) ? Browser.text(7) : ((this.section == 1) ? Browser.text(33) : Browser.text(918))));
                        this.parseHtml(charArray, sections, withBookmarks, withSpeedDials, withSearchers);
                    }
                    if (n >= fileSize || this.device.lastReadCount <= 0) {
                        break;
                    }
                }
            }
            finally {
                Browser.closeQuietly(request);
                Browser.closeQuietly(fc);
            }
            if (sections[0].isEmpty() && sections[1].isEmpty() && sections[2].isEmpty()) {
                return;
            }
            commitImported(sections, false);
            Browser.currentList.modified = false;
            Browser.requestRepaint();
        }
    }

    private static void commitImported(final Vector[] array, final boolean b) {
        Browser.currentList.clearSelection(true);
        Browser.currentList.sorted = false;
        Browser.currentList.reset();
        final StringBuffer sb = new StringBuffer(0);
        if (Browser.currentList.mergeMode) {
            // merge: only bookmarks not yet present are added
            for (int i = 0; i < array[0].size(); ++i) {
            	final Object[] array2 = (Object[])array[0].elementAt(i);
                if (array2 != null && array2.length == 10) {
                    boolean folder;
                    if (Browser.recordType(array2) == 12 || Browser.recordType(array2) == 10) {
                        folder = true;
                    }
                    else {
                        folder = false;
                    }
                    if (!folder && PathTree.findDuplicates(Browser.currentList.records, array2, -1).isEmpty()
                            || folder && !PathTree.hasRecord(Browser.currentList.records, (String)array2[1], (String)array2[9], -1)) {
                    	if (Browser.currentList.mergeMode) {
                            sb.setLength(0);
                            final StringBuffer append = sb.append(Browser.currentList.getPath(Browser.instance.activeWindow.groupId));
                            String substring;
                            if (array2[9] != null && ((String)array2[9]).length() > 1) {
                                substring = ((String)array2[9]).substring(1);
                            }
                            else {
                                substring = "";
                            }
                            array2[9] = append.append(substring).toString();
                        }
                        Browser.currentList.addRecord(array2);
                        ++BookmarkTransferTask.bookmarksAdded;
                    }
                    else {
                        ++BookmarkTransferTask.bookmarksSkipped;
                    }
                }
                else {
                    ++BookmarkTransferTask.bookmarksSkipped;
                }
            }
            BookmarkTransferTask.speedDialsSkipped = array[1].size();
            BookmarkTransferTask.searchersSkipped = array[2].size();
            PathTree.normalizeRecords(Browser.currentList.records, false, false);
            Browser.refreshListFor(Browser.currentList.records, true);
        }
        else {
            if (Browser.bookmarksShown) {
                final PathTree pathTree = Browser.currentList;
                pathTree.records.removeAllElements();
                pathTree.clearSelection(true);
            }
            if (Browser.speedDialShown) {
                Browser.speedDials.removeAllElements();
            }
            if (Browser.searchShown) {
                Browser.searchEngines.removeAllElements();
            }
            Browser.fillSpeedDials(9);
            if (Browser.bookmarksShown) {
                for (int j = 0; j < array[0].size(); ++j) {
                    final Object[] array4 = (Object[])array[0].elementAt(j);
                    if (array4 != null && array4.length == 10) {
                        Browser.currentList.addRecord(array4);
                        ++BookmarkTransferTask.bookmarksAdded;
                    }
                    else {
                        ++BookmarkTransferTask.bookmarksSkipped;
                    }
                }
                array[0] = null;
                PathTree.normalizeRecords(Browser.currentList.records, false, false);
                Browser.refreshListFor(Browser.currentList.records, true);
            }
            else {
                BookmarkTransferTask.bookmarksSkipped = array[0].size();
            }
            if (Browser.speedDialShown) {
                int n2 = 0;
            	for (int k = 0; k < array[1].size(); ++k) {
                    final Object[] array5 = (Object[])array[1].elementAt(k);
                    if (array5 != null && array5.length == 9) {
                        Browser.currentList.setRecord(Browser.speedDials, array5, n2, false, false);
                        ++BookmarkTransferTask.speedDialsAdded;
                        ++n2;
                    }
                    else {
                        ++BookmarkTransferTask.speedDialsSkipped;
                    }
                }
                array[1] = null;
                Browser.refreshListFor(Browser.speedDials, true);
            }
            else {
                BookmarkTransferTask.speedDialsSkipped = array[1].size();
            }
            if (Browser.searchShown) {
                for (int l = 0; l < array[2].size(); ++l) {
                    final Object[] array6 = (Object[])array[2].elementAt(l);
                    if (array6 != null && array6.length == 9) {
                        Browser.searchEngines.addElement(array6);
                        ++BookmarkTransferTask.searchersAdded;
                    }
                    else {
                        ++BookmarkTransferTask.searchersSkipped;
                    }
                }
                array[2] = null;
                if (Browser.searchEngines.isEmpty()) {
                    Browser.searchEngines = Browser.loadRecords("se");
                }
                Browser.refreshListFor(Browser.searchEngines, true);
            }
            else {
                BookmarkTransferTask.searchersSkipped = array[2].size();
            }
            Browser.currentList.putCached("/", true, -1);
        }
        // the imported lists are kept at once, as an edit keeps them
        Browser.saveBookmarks();
        if (Browser.loggedIn) {
            Browser.openLink(Browser.command(49), null);
        }
        WindowStack.closeMatching(45056, false);
    }

    private boolean saveIcons(final Vector vector, final String[] array) throws IOException {
        final StringBuffer sb = new StringBuffer();
        for (int size = vector.size(), i = 0; i < size; ++i) {
            if (this.cancelled) {
                throw new IOException();
            }
            final String iconName = array[i];
            if (iconName != null) {
                final byte[] array2 = (byte[])valueOrDefault((Object[])vector.elementAt(i), 2, BookmarkTransferTask.emptyBytes);
                if (array2 != null && array2.length > 0) {
                    sb.setLength(0);
                    this.setStatus(sb.append(Browser.text(387)).append('\n').append(i + 1).append('/').append(size).toString());
                    final byte[] unwrapBytes = UiPainter.unwrapBytes(array2);
                    FileTask.writeFile(TextUtils.concat2(this.device.getBasePath(), iconName), unwrapBytes);
                }
            }
        }
        return true;
    }

    private static boolean matchesAt(final char[] array, final String s, final int n) {
        final int length = s.length();
        if (length + n <= array.length) {
            int n2 = 0;
            for (int i = n; i < length + n; ++i) {
                if (TextUtils.toUpperChar(array[i]) != TextUtils.toUpperChar(s.charAt(n2))) {
                    return false;
                }
                ++n2;
            }
            return true;
        }
        return false;
    }

    private String[] writeEntries(final DataOutputStream dataOutputStream, final Vector vector, final int iconMode, final int iconBase, final int section) throws IOException {
        String[] array = null;
        if (vector != null) {
            final int size = vector.size();
            array = new String[size];
            for (int i = 0; i < size; ++i) {
                final Object[] array2 = (Object[])vector.elementAt(i);
                int depth;
                if (array2 != null && array2.length > 9) {
                    final String[] splitOn = TextUtils.splitOn((String)array2[9], 0, '/');
                    depth = ((splitOn != null) ? splitOn.length : 0);
                }
                else {
                    depth = ((array2 != null && array2.length == 9) ? 1 : 0);
                }
                this.setStatus(TextUtils.concat7(Browser.text(386), "\n", (section == 0) ? Browser.text(7) : ((section == 1) ? Browser.text(33) : Browser.text(918)), "\n", String.valueOf(i), "/", String.valueOf(size)));
                final int n5 = ((Integer)valueOrDefault(array2, 3, BookmarkTransferTask.defaultInteger)).intValue();
                final byte[] array3 = (byte[])valueOrDefault(array2, 2, BookmarkTransferTask.emptyBytes);
                final boolean folder = n5 == 12 || n5 == 10;
                final StringBuffer appendNesting = appendNesting(new StringBuffer(1024), depth, false);
                appendNesting.append("<DT>");
                if (folder) {
                    appendNesting.append("<H3>");
                }
                if (folder) {
                    array[i] = null;
                }
                else {
                    if (iconMode == 1 && array3 != null && array3.length > 0) {
                        appendIcon(appendNesting, iconBase + i + 1, null);
                        array[i] = pngName(iconBase + i + 1);
                    }
                    else if (iconMode == 2 && array3 != null && array3.length > 0) {
                        appendIcon(appendNesting, -1, array3);
                        array[i] = null;
                    }
                    else {
                        appendIcon(appendNesting, -1, null);
                        array[i] = null;
                    }
                }
                final String url = TextUtils.stripControlChars((String)valueOrDefault(array2, 0, ""));
                final String title = TextUtils.stripControlChars((String)valueOrDefault(array2, 1, ""));
                final int n6 = ((Integer)valueOrDefault(array2, 3, BookmarkTransferTask.defaultInteger)).intValue();
                String href;
                if (n6 == 12 || n6 == 10) {
                    href = "op:bkmfolder";
                }
                else {
                    href = url;
                }
                final String path = TextUtils.stripControlChars((String)valueOrDefault(array2, 9, ""));
                appendNesting.append("<A HREF=\"").append(href).append("\"").append(">").append(title).append("</A>");
                appendNesting.append("<PARAM NAME=\"fav\" VALUE=\"");
                if (n6 >= 8) {
                    appendNesting.append(n6 - 8);
                }
                else {
                    appendNesting.append(n6);
                }
                appendNesting.append(':').append(path).append("\">");
                appendDataField(appendDataField(appendDataField(appendDataField(appendDataField(appendNesting, 4, String.valueOf(((Integer)valueOrDefault(array2, 4, BookmarkTransferTask.defaultInteger)).intValue())), 5, String.valueOf(((Integer)valueOrDefault(array2, 5, BookmarkTransferTask.defaultInteger)).intValue())), 6, String.valueOf(((Integer)valueOrDefault(array2, 6, BookmarkTransferTask.defaultInteger)).intValue())), 7, bytesToHex((byte[])valueOrDefault(array2, 7, BookmarkTransferTask.emptyBytes))), 8, bytesToHex((byte[])valueOrDefault(array2, 8, BookmarkTransferTask.emptyBytes)));
                if (folder) {
                    appendNesting.append("</H3>");
                }
                appendNesting.append("\n");
                this.writeLine(dataOutputStream, appendNesting.toString());
            }
            if (BookmarkTransferTask.listDepth > 1) {
                this.writeLine(dataOutputStream, appendNesting(new StringBuffer(), 1, true).toString());
            }
        }
        return array;
    }

    private Vector[] parseHtml(final char[] array, final Vector[] array2, final boolean withBookmarks, final boolean withSpeedDials, final boolean withSearchers) throws Exception {
        if (array == null || array.length == 0) {
            return null;
        }
        final int length = array.length;
        final Object[] array3 = Browser.newEntryArray(this.section == 0, true);
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        int n = 0;
        // set when the parsed anchor is a folder
        int n2 = 0;
        while (!this.cancelled) {
            final char c = array[n];
            if (c == '\n' && (sb.length() != 0 || sb2.length() != 0)) {
                if ((withBookmarks || this.section != 0) && (withSpeedDials || this.section != 1) && (withSearchers || this.section != 2)) {
                    if (this.section == 0 && n2 != 0 && Browser.recordType(array3) != 4) {
                        array3[3] = new Integer(12);
                    }
                    else if (this.section == 0 && n2 == 0 && Browser.recordType(array3) != 0) {
                        array3[3] = new Integer(8);
                    }
                    Object[] array4;
                    if (array3.length == 10 && this.section > 0) {
                        array4 = new Object[9];
                        System.arraycopy(array3, 0, array4, 0, 9);
                    }
                    else {
                        array4 = array3;
                    }
                    if (array4.length == 10 && ((String)array4[9]).length() == 0) {
                        array4[9] = "/";
                    }
                    array2[this.section].addElement(array4);
                }
                else {
                    array2[this.section].addElement(null);
                }
                return array2;
            }
            if (c == '<') {
                if (!this.inBookmarks && TextUtils.isEmpty((String)array3[1]) && matchesAt(array, "<H1>Bookmarks</H1>", n)) {
                    this.inBookmarks = true;
                    this.section = 0;
                }
                else if (!this.inSpeedDial && TextUtils.isEmpty((String)array3[1]) && matchesAt(array, "<H1>Speeddial</H1>", n)) {
                    this.inSpeedDial = true;
                    this.section = 1;
                }
                else if (!this.inSearchers && TextUtils.isEmpty((String)array3[1]) && matchesAt(array, "<H1>Searchers</H1>", n)) {
                    this.inSearchers = true;
                    this.section = 2;
                }
                switch (array[n + 1]) {
                case 'A':
                case 'a':
                    if (array[n + 2] == ' ' && array[n + 3] != '\n') {
                        while (array[n] != '\"' && array[n] != '\n') {
                            ++n;
                        }
                        while (true) {
                            ++n;
                            if (array[n] == '\"' || array[n] == '\n') {
                                break;
                            }
                            sb.append(array[n]);
                        }
                        final String string2 = sb.toString();
                        if ("op:bkmfolder".equals(string2)) {
                            array3[0] = Browser.command(903);
                            n2 = 1;
                        }
                        else {
                            array3[0] = string2;
                            n2 = 0;
                        }
                        while (array[n] != '>') {
                            ++n;
                        }
                        while (true) {
                            ++n;
                            if (array[n] == '<') {
                                break;
                            }
                            sb2.append(array[n]);
                        }
                        array3[1] = sb2.toString();
                    }
                    break;
                case 'D':
                case 'd':
                    if (matchesAt(array, "ata", n + 2)) {
                        while (!matchesAt(array, "nam", n) && array[n + 3] != '\n') {
                            ++n;
                        }
                        n += 4;
                        while (array[n] != '\"' && array[n] != '\n') {
                            ++n;
                        }
                        ++n;
                        final StringBuffer name = new StringBuffer();
                        while (array[n] != '\"' && array[n] != '\n') {
                            name.append(array[n]);
                            ++n;
                        }
                        while (!matchesAt(array, "val", n) && array[n + 3] != '\n') {
                            ++n;
                        }
                        n += 4;
                        while (array[n] != '\"' && array[n] != '\n') {
                            ++n;
                        }
                        ++n;
                        final StringBuffer value = new StringBuffer();
                        while (array[n] != '\"' && array[n] != '\n') {
                            value.append(array[n]);
                            ++n;
                        }
                        final int index = TextUtils.parseIntOrMinusOne(name.toString().substring("dat".length()));
                        switch (index) {
                        case 4:
                        case 5:
                        case 6:
                            array3[index] = new Integer(TextUtils.parseIntOrMinusOne(value.toString()));
                            break;
                        case 7:
                        case 8:
                            array3[index] = TextUtils.hexToBytesString(value.toString());
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 'I':
                case 'i':
                    if (matchesAt(array, "mg", n + 2)) {
                        while (!matchesAt(array, "src", n) && array[n + 3] != '\n') {
                            ++n;
                        }
                        while (array[n] != '\"' && array[n] != '\n') {
                            ++n;
                        }
                        ++n;
                        final StringBuffer source = new StringBuffer();
                        while (array[n] != '\"' && array[n] != '\n') {
                            source.append(array[n]);
                            ++n;
                        }
                        final String string = source.toString();
                        if (string != null && string.length() >= 5) {
                            if (string.toLowerCase().startsWith("data:image/png;base64,")) {
                                this.setStatus(Browser.text(528));
                                try {
                                    array3[2] = (byte[]) TextUtils.base64Decode(string.substring("data:image/png;base64,".length()).getBytes());
                                }
                                catch (Throwable t) {
                                    // an undecodable icon is skipped
                                }
                            }
                            else if (isWithinBase(string)) {
                                source.setLength(0);
                                this.setStatus(source.append(Browser.text(528)).append('\n').append(string).toString());
                                source.setLength(0);
                                array3[2] = (byte[]) FileTask.readFile(source.append(this.device.getBasePath()).append(string).toString());
                            }
                            else {
                                array3[2] = null;
                            }
                        }
                        else {
                            array3[2] = null;
                        }
                    }
                    break;
                case 'P':
                case 'p':
                    if (matchesAt(array, "ar", n + 2)) {
                        n += 15;
                        while (!matchesAt(array, "val", n) && array[n + 3] != '\n') {
                            ++n;
                        }
                        n += 4;
                        while (array[n] != '\"' && array[n] != '\n') {
                            ++n;
                        }
                        ++n;
                        final StringBuffer type = new StringBuffer();
                        while (array[n] != ':' && array[n] != '\n') {
                            type.append(array[n]);
                            ++n;
                        }
                        int recordType = TextUtils.parseIntOrMinusOne(type.toString());
                        if (!this.inSpeedDial && !this.inSearchers && recordType < 8) {
                            recordType |= 0x8;
                        }
                        array3[3] = new Integer(recordType);
                        --n;
                        if (array[n + 1] == ':') {
                            n += 2;
                            final StringBuffer path = new StringBuffer();
                            while (array[n] != '\"' && array[n] != '\n') {
                                path.append(array[n]);
                                ++n;
                            }
                            if (this.inSpeedDial || this.inSearchers) {
                                break;
                            }
                            array3[9] = path.toString();
                        }
                        else if (array3.length > 9) {
                            array3[9] = "/";
                        }
                        if (PathTree.isSpecialEntry(array3)) {
                            array3[3] = new Integer(12);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            if (++n >= length) {
                return array2;
            }
        }
        throw new Exception();
    }

    private static boolean isWithinBase(final String s) {
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.charAt(i + 1) == '2' && (s.charAt(i + 2) == 'e' || s.charAt(i + 2) == 'E')) {
                sb.append('.');
                i += 2;
            }
            else {
                sb.append(c == '\\' ? '/' : c);
            }
        }
        final String p = sb.toString();
        int start = 0;
        while (true) {
            final int end = p.indexOf('/', start);
            final String segment = (end < 0) ? p.substring(start) : p.substring(start, end);
            if ("..".equals(segment)) {
                return false;
            }
            if (end < 0) {
                return true;
            }
            start = end + 1;
        }
    }

    private static String indent(final int n) {
        final StringBuffer sb = new StringBuffer();
        int i = n;
        while (--i >= 0) {
            sb.append("    ");
        }
        return sb.toString();
    }

    public static boolean isRunning() {
        return Browser.bookmarkTask != null && Browser.bookmarkTask.worker != null;
    }

    private static String pngName(final int i) {
        return TextUtils.concat2(String.valueOf(i), ".png");
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final void start(final int action) {
        if (this.worker == null) {
            this.action = action;
            this.worker = Browser.startThread(this);
        }
    }

    public final void run() {
        this.cancelled = false;
        int n;
        try {
            // 27 exports to a file, 28 imports from one
            if (this.action == 27) {
                Vector bookmarkEntries = null;
                if (Browser.bookmarksShown) {
                    if (Browser.currentList.hasSelection) {
                        bookmarkEntries = Browser.currentList.getSelectedRecords();
                    }
                    else {
                        bookmarkEntries = Browser.currentList.records;
                    }
                }
                final Vector speedDials = Browser.speedDialShown ? Browser.speedDials : null;
                final Vector searchers = Browser.searchShown ? Browser.searchEngines : null;
                final String path = this.device.exportPath;
                final int exportMode = this.exportMode;
                Browser.releaseMemory(0, null);
                this.setStatus(TextUtils.concat3(Browser.text(385), "\n", Browser.text(261)));
                if (bookmarkEntries != null && !bookmarkEntries.isEmpty()) {
                    PathTree.normalizeRecords(bookmarkEntries, false, true);
                    bookmarkEntries = PathTree.collectChildren(bookmarkEntries, new Vector(), "/");
                }
                if (((bookmarkEntries != null) ? bookmarkEntries.size() : 0) + ((speedDials != null) ? speedDials.size() : 0) + ((searchers != null) ? searchers.size() : 0) != 0) {
                    DataOutputStream dataOutputStream = null;
                    FileConnection2 fc = null;
                    try {
                        fc = (FileConnection2)FileManager.openPath(this.device.getBasePath(), path);
                        if (fc.exists()) {
                            fc.truncate(0L);
                        }
                        else {
                            fc.create();
                        }
                        dataOutputStream = fc.openDataOutputStream();
                        this.writeLine(dataOutputStream, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.21.33.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>");
                        this.writeLine(dataOutputStream, "\n");
                        BookmarkTransferTask.listDepth = 1;
                        int n2 = 0;
                        if (bookmarkEntries != null) {
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<HR>");
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, sectionHeader(bookmarkEntries, null, null));
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                            final String[] entries = this.writeEntries(dataOutputStream, bookmarkEntries, exportMode, 0, 0);
                            if (entries != null) {
                                this.saveIcons(bookmarkEntries, entries);
                                n2 = entries.length;
                            }
                            this.writeLine(dataOutputStream, "</DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                            Browser.currentList.modified = false;
                        }
                        if (speedDials != null) {
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<HR>");
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, sectionHeader(null, speedDials, null));
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                            final String[] entries2 = this.writeEntries(dataOutputStream, speedDials, exportMode, n2, 1);
                            if (entries2 != null) {
                                this.saveIcons(speedDials, entries2);
                                n2 += entries2.length;
                            }
                            this.writeLine(dataOutputStream, "</DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                        }
                        if (searchers != null) {
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<HR>");
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, sectionHeader(null, null, searchers));
                            this.writeLine(dataOutputStream, "\n");
                            this.writeLine(dataOutputStream, "<DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                            final String[] entries3 = this.writeEntries(dataOutputStream, searchers, exportMode, n2, 2);
                            if (entries3 != null) {
                                this.saveIcons(searchers, entries3);
                            }
                            this.writeLine(dataOutputStream, "</DL><P>");
                            this.writeLine(dataOutputStream, "\n");
                        }
                    }
                    finally {
                        Browser.instance.endProgress(false, null);
                        Browser.requestRepaint();
                        Browser.closeQuietly(dataOutputStream);
                        Browser.closeQuietly(fc);
                        this.device.finish();
                    }
                }
                else {
                    Browser.requestRepaint();
                    this.device.finish();
                }
                n = 0;
                Browser.currentList.reset();
                // the sort moved the bookmarks: the pages that list them are laid out again
                Browser.refreshListFor(Browser.currentList.records, true);
            }
            else if (this.action == 28) {
                BookmarkTransferTask.bookmarksAdded = 0;
                BookmarkTransferTask.bookmarksSkipped = 0;
                BookmarkTransferTask.speedDialsAdded = 0;
                BookmarkTransferTask.speedDialsSkipped = 0;
                BookmarkTransferTask.searchersAdded = 0;
                BookmarkTransferTask.searchersSkipped = 0;
                this.importFile(this.device.importPath, Browser.bookmarksShown, Browser.speedDialShown, Browser.searchShown);
                n = 0;
            }
            else {
                n = 0;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            Browser.releaseMemory(0, null);
            // retry a few times after freeing memory
            if (++this.retryCount < 3 && (this.action == 27 || this.action == 28 && !Browser.currentList.mergeMode)) {
                this.run();
                n = 0;
            }
            else {
            	Browser.showMessage(null, Browser.text(53), 1);
                n = 1;
            }
        }
        catch (SecurityException ex) {
            n = 1;
            Browser.showMessage(null, Browser.text(150), 1);
        }
        catch (Throwable t) {
            n = 1;
            Browser.showMessage(null, this.cancelled ? Browser.text(639) : t.toString(), 1);
        }
        Browser.requestRepaint();
        Browser.instance.endProgress(true, null);
        Browser.currentList.mergeMode = false;
        this.worker = null;
        if (n == 0 && this.action == 28) {
            final String bookmarksLine = TextUtils.concat7(Browser.text(7), ":\n ", Browser.text(932), String.valueOf(BookmarkTransferTask.bookmarksAdded), "\n ", Browser.text(933), String.valueOf(BookmarkTransferTask.bookmarksSkipped));
            final String speedDialsLine = TextUtils.concat7(Browser.text(33), ":\n ", Browser.text(932), String.valueOf(BookmarkTransferTask.speedDialsAdded), "\n ", Browser.text(933), String.valueOf(BookmarkTransferTask.speedDialsSkipped));
            final String searchersLine = TextUtils.concat7(Browser.text(918), ":\n ", Browser.text(932), String.valueOf(BookmarkTransferTask.searchersAdded), "\n ", Browser.text(933), String.valueOf(BookmarkTransferTask.searchersSkipped));
            Browser.showMessage(Browser.text(260), TextUtils.concat5(bookmarksLine, "\n", speedDialsLine, "\n", searchersLine), 0);
        }
        this.action = 0;
    }
}
