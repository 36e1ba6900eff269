/*
 * Keeps an on-disk page cache in Browser.cacheFolder: each saved page is an "opm" file holding a
 * title, two URLs, a 24-bit length and the page bytes, and the "dcache4.url" index lists every
 * entry with a last-use time and title. The public request methods set state, phase and the
 * pending fields, then start a thread whose run method dispatches on state. storeRecord reuses the
 * file of a URL match or picks a free name, writes it with writeRecord, records view state in
 * journal, saves the index and evicts least recently used entries. The init pass in run checks the
 * index's version tag, rebuilds the index from the cache files when needed, then reloads entries
 * and empties journal and selected. Most methods read entries and journal without null checks, so
 * they depend on that init pass having run first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Runs each cache request on a thread started with Browser.startThread, and state picks the operation.
 * entries holds index records {file name, URL A, URL B, Long last use, title}. journal holds saved
 * view state keyed by the file name in element 0. selected holds positions in entries, not the
 * entries themselves.
 */
public final class CacheManager implements Runnable {
    
    /**
     * Shared instance that savePage and isIdle go through; both treat null as meaning there is no
     * cache.
     */
    public static CacheManager instance;
    /**
     * Set by toggleSelected from whether selected is empty.
     */
    public boolean hasSelection;
    public Vector selected = new Vector(0);
    /**
     * One of the CACHE_ codes while a request is pending; run resets it to 0 when it finishes.
     */
    int state;
    /**
     * Set by readEntry when it opens a stream, and left open because the returned stream reads
     * from it.
     */
    FileConnection2 currentFile;
    Vector entries;
    private Vector journal;
    /**
     * Handed from requestStore to run, which clears it after storing.
     */
    private Page pendingRecord;
    /**
     * Handed from requestRemove to run, which reads elements 0 and 4 as the two URLs and then
     * clears it.
     */
    private Object[] pendingArgs;
    /**
     * Holds the constructor's action or 0 while a request runs; run sets it to -1 when done, which
     * isIdle checks.
     */
    private int phase;

    public CacheManager(int action) {
        this.state = CACHE_NORMAL;
        this.phase = action;
        // state is CACHE_NORMAL here, so the new thread runs only the init pass.
        Browser.startThread(this);
    }
    
    private static String readTag(FileConnection2 file) {
        DataInputStream input = null;
        String tag = null;
        try {
            input = file.openDataInputStream();
            // Only the first UTF string is read, which is where saveIndex puts the version tag. An
            // IOException returns null, which run treats as a stale tag.
            tag = input.readUTF();
        } catch (IOException ignored) {
        } finally {
            Browser.closeQuietly(input);
        }
        return tag;
    }

    private static FileConnection2 openFile(String name, int mode) throws IOException {
        return FileManager.openFile(TextUtils.concat3("file:///", Browser.cacheFolder, name), mode);
    }

    /**
     * Returns false if the file cannot be opened or any step throws. When the page is clean and
     * its file exists, the bytes are left as they are, but the journal record is still replaced.
     */
    private synchronized boolean writeRecord(Page page, String fileName) {
        DataOutputStream output = null;
        FileConnection2 file = null;
        try {
            file = openFile(fileName, Connector.READ_WRITE);
        } catch (Exception ignored) {
            return false;
        }
        try {
            boolean exists = file.exists();
            // An existing file is only rewritten when the page reports changes
            if (page.isDirty() || !exists) {
                page.prepareSave();
                // Empty title and URLs are stored as the literal "null", which lookupEntry maps
                // back to empty when matching.
                byte[] encodedTitle = Browser.encodeChars(TextUtils.isEmpty(page.title) ? "null" : page.title);
                String urlA = page.url;
                if (TextUtils.isEmpty(urlA)) urlA = "null";
                String urlB = page.altUrl;
                if (TextUtils.isEmpty(urlB)) urlB = "null";
                
                if (exists) {
                    // Truncating first means a shorter page leaves none of the old file's bytes
                    // behind.
                    file.truncate(0L);
                } else {
                    file.create();
                }
                output = file.openDataOutputStream();
                // Header layout: short title length, title bytes, URL A, URL B, then the data
                // length as one byte and one short. For 70000 bytes (0x11170), writeByte gets
                // 70000 >> 16 = 1 and writeShort keeps the low 16 bits, 0x1170.
                output.writeShort(encodedTitle.length);
                output.write(encodedTitle);
                output.writeUTF(urlA);
                output.writeUTF(urlB);
                output.writeByte(page.data.length >> 16);
                output.writeShort(page.data.length);
                
                if (Browser.memoryMode == MEM_KVM) {
                    // Write in chunks of at most 16384 bytes
                    int offset = 0;
                    // For 40000 bytes this writes 16384, 16384 and then 7232 bytes.
                    while (offset < page.data.length) {
                        int chunkSize = page.data.length - offset;
                        if (chunkSize >= 16384) chunkSize = 16384;
                        output.write(page.data, offset, chunkSize);
                        offset += chunkSize;
                    }
                } else {
                    output.write(page.data);
                }
                output.flush();
            }
            
            // Journal records hold the file name in element 0, followed by the page's saved view
            // state in a fixed order.
            Object[] entry = {
                fileName,
                page.stateTitle,
                page.stateUrl,
                new Integer(page.statePosition),
                page.stateTarget,
                new Boolean(page.stateFlag),
                new Boolean(page.stateOption),
                page.stateExtra
            };
            // Remove duplicate journal entries for same file
            for (int i = 0; i < journal.size(); i++) {
                Object[] existing = (Object[]) journal.elementAt(i);
                // Null records are skipped, and only the first record for this file is removed.
                if (existing == null || !existing[0].equals(fileName)) continue;
                journal.removeElementAt(i);
                break;
            }
            // Enforce journal size limit
            while (journal.size() >= Browser.journalLimit) {
                // Drops from the front, where the oldest records are, until one more fits under
                // Browser.journalLimit.
                journal.removeElement(journal.firstElement());
            }
            // New records go on the end, so journal runs from oldest to newest, which trimPending
            // relies on.
            journal.addElement(entry);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            Browser.closeQuietly(output);
            Browser.closeQuietly(file);
        }
    }

    /** Delete a cache file by filename. */
    private synchronized boolean deleteCacheFile(String fileName) {
        boolean deleted = false;
        try {
            deleted = FileManager.delete(TextUtils.concat2(Browser.cacheFolder, fileName), false, true, true, null, null);
        } catch (IOException ignored) {
        }
        return deleted;
    }

    public static boolean isIdle() {
        // False while a request is pending. requestStore sets phase to -1 but state to
        // CACHE_STORE, so a pending store also reads as busy.
        return instance != null && instance.state == 0 && instance.phase == -1;
    }
    
    private boolean storeRecord(Page record) {
        boolean result = false;
        try {
            String urlA = record.url;
            String urlB = record.altUrl;
            String title = record.title;
            // A match here also stamps that entry's last-use time with now.
            Object[] existing = lookupEntry(urlA, urlB, Browser.normalizeUrls);
            String fileName = existing != null ? (String) existing[0] : null;
            if (fileName == null) {
                // Generate new filename: opmXXXX.omc
                StringBuffer nameBuf = new StringBuffer();
                StringBuffer hexBuf = new StringBuffer();
                // Tries opm0000.omc upward. For i = 26, the hex "1a" becomes "0001a", and deleting
                // all but the last four characters gives "001a", so the name is opm001a.omc.
                for (int i = 0; i < 65535; i++) {
                    hexBuf.setLength(0);
                    hexBuf.append("000").append(Integer.toHexString(i).toLowerCase());
                    hexBuf = hexBuf.delete(0, hexBuf.length() - 4);
                    nameBuf.setLength(0);
                    nameBuf.append("opm").append(hexBuf).append(".omc");
                    // Check if filename already exists
                    Object[] match = findEntry(nameBuf.toString());
                    // The first name not held by any index entry ends the search.
                    if (match == null) break;
                }
                fileName = nameBuf.toString();
                // The index row is added only after the file is written, and the index is saved at
                // once so the new name is listed on disk.
                if (writeRecord(record, fileName)) {
                    Object[] entry = {
                        TextUtils.nullToEmpty(fileName),
                        Url.clean(urlA),
                        Url.clean(urlB),
                        new Long(System.currentTimeMillis()),
                        TextUtils.nullToEmpty(title)
                    };
                    entries.addElement(entry);
                    result = saveIndex();
                } else {
                    result = false;
                }
            } else {
                // An existing entry keeps its index row; only its file and journal record are
                // rewritten.
                result = writeRecord(record, fileName);
            }
            // Evict old entries if over limits
            while ((Browser.cachePurgeMode == 0 && cacheSizeKb() > Browser.cacheSizeLimit)
                    || (Browser.cachePurgeMode == 1 && (entries != null ? entries.size() : -1) > Browser.cacheEntryLimit)) {
                if (!evictOldest()) break;
            }
        } catch (Exception ignored) {
            result = false;
        }
        return result;
    }

    /** Find an entry by filename. */
    private Object[] findEntry(String fileName) {
        // An empty or missing index means no name is taken.
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String name = (String) entry[0];
            if (name != null && name.equals(fileName)) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * Returns {stream or null, journal record or null, file name}, or null for a null entry. An
     * opened stream is left just past the two URLs, at the three-byte data length that writeRecord
     * puts there.
     */
    private synchronized Object[] readEntry(Object[] entry, boolean openStream) throws IOException {
        DataInputStream input = null;
        if (entry == null) {
            return null;
        }
        currentFile = null;
        String fileName = (String) entry[0];
        if (openStream) {
            currentFile = openFile(fileName, Connector.READ);
            input = currentFile.openDataInputStream();
            // Skip the encoded title
            int titleLen = input.readShort();
            if (Browser.fileApi == 2 || Browser.memoryMode == 2) {
                while (--titleLen >= 0) {
                    input.read();
                }
            } else {
                input.skip(titleLen);
            }
            input.readUTF(); // url A
            input.readUTF(); // url B
        }
        // Find journal entry for this filename
        int count = journal.size();
        int idx = -1;
        Object[] journalEntry = null;
        for (int i = 0; i < count; i++) {
            journalEntry = (Object[]) journal.elementAt(i);
            if (journalEntry[0].equals(fileName)) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            journalEntry = null;
        }
        return new Object[]{input, journalEntry, fileName};
    }

    private Object[] lookupEntry(String query, String urlB, boolean normalize) {
        // Null and the literal "null" both count as no URL, matching how writeRecord stores empty
        // URLs. With an empty query, only the URL B rule below can match.
        String key1 = (query == null || "null".equals(query)) ? "" : query;
        String key2 = (urlB == null || "null".equals(urlB)) ? "" : urlB;
        String normalized1 = Url.clean(key1);
        String normalized2 = Url.clean(key2);
        if (normalize) {
            normalized1 = Browser.normalizeUrl(normalized1);
            normalized2 = Browser.normalizeUrl(normalized2);
        }
        Object[] result = null;
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String rawA = TextUtils.nullToEmpty((String) entry[1]);
            String rawB = TextUtils.nullToEmpty((String) entry[2]);
            String cmpA = rawA;
            String cmpB = rawB;
            if (normalize) {
                cmpA = Browser.normalizeUrl(rawA);
                cmpB = Browser.normalizeUrl(rawB);
            }
            // A match on URL A, when the query has one, returns at once. A match on URL B only
            // counts for entries stored without URL A, and only the first one found. Either way the
            // timestamp is set to now, so lookups count as use for eviction. The new time reaches
            // the file only at the next saveIndex.
            if (normalized1.length() > 0 && cmpA.equals(normalized1)) {
                // Exact URL match
                entry[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(entry, i);
                return entry;
            }
            if (result == null && cmpA.length() == 0 && cmpB.equals(normalized2)) {
                // First entry without URL A whose URL B matches
                result = entry;
                result[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(result, i);
            }
        }
        return result;
    }

    private static FileConnection2 openIndexFile() throws IOException {
        // The same read-write connection serves both loadIndex and saveIndex.
        return FileManager.openFile(TextUtils.concat3("file:///", Browser.cacheFolder, "dcache4.url"), Connector.READ_WRITE);
    }

    private static FileConnection2 openRootDir() throws IOException {
        return FileManager.openFile(TextUtils.concat2("file:///", Browser.cacheFolder), Connector.READ);
    }

    private static long cacheSizeKb() {
        FileConnection2 dir = null;
        long size = -1L;
        try {
            dir = openRootDir();
            // Shifting by 10 divides by 1024 and rounds down, so 5000 bytes gives 4 KB. Any
            // failure leaves -1.
            size = dir.directorySize(true) >> 10;
        } catch (Exception ignored) {
        }
        Browser.closeQuietly(dir);
        return size;
    }

    private synchronized boolean evictOldest() {
        boolean removed = false;
        // Starting from now, only an entry stamped strictly earlier can be picked. On equal times
        // the earlier position wins.
        long oldest = System.currentTimeMillis();
        int count = entries.size();
        Object[] candidate = null;
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry != null) {
                long timestamp = ((Long) entry[3]).longValue();
                if (oldest > timestamp) {
                    oldest = timestamp;
                    candidate = entry;
                }
            }
        }
        if (candidate != null) {
            // Removal goes through removeEntry using the candidate's URLs. That deletes the file,
            // saves the index and drops the entry's journal records.
            removed = removeEntry((String) candidate[1], (String) candidate[2], true);
        }
        return removed;
    }

    private synchronized boolean saveIndex() {
        DataOutputStream output = null;
        FileConnection2 file = null;
        try {
            file = openIndexFile();
            output = file.openDataOutputStream();
            // Index layout: the "db420.1" tag, an int count, then per entry the name, URL A, URL
            // B, a long time and the title. Null strings are written as empty. run compares this
            // same tag to decide whether to rebuild.
            output.writeUTF("db420.1");
            int count = entries.size();
            output.writeInt(count);
            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                output.writeUTF(TextUtils.nullToEmpty((String) entry[0]));
                output.writeUTF(TextUtils.nullToEmpty((String) entry[1]));
                output.writeUTF(TextUtils.nullToEmpty((String) entry[2]));
                output.writeLong(((Long) entry[3]).longValue());
                output.writeUTF(TextUtils.nullToEmpty((String) entry[4]));
            }
            return true;
        } catch (Throwable ignored) {
            // Catching Throwable means any failure, not only I/O, yields false.
            return false;
        } finally {
            Browser.closeQuietly(output);
            Browser.closeQuietly(file);
        }
    }

    private synchronized void loadIndex() {
        DataInputStream input = null;
        FileConnection2 file = null;
        try {
            file = openIndexFile();
            input = file.openDataInputStream();
            if (input == null) return;
            input.readUTF(); // version tag
            // The tag is not checked here, because run checks it before calling. Rows are appended
            // to entries, so the caller resets entries first. A failure partway keeps the rows
            // read so far.
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                Object[] entry = new Object[]{
                    input.readUTF(),
                    input.readUTF(),
                    input.readUTF(),
                    new Long(input.readLong()),
                    input.readUTF()
                };
                entries.addElement(entry);
            }
        } catch (Throwable ignored) {
        } finally {
            Browser.closeQuietly(input);
            Browser.closeQuietly(file);
        }
    }

    public final boolean hasEntry(Object[] lookup, boolean normalize) {
        // Element 0 is URL A and element 4 is URL B. String.valueOf turns a null element 4 into
        // "null", which lookupEntry treats as empty. A match also refreshes that entry's last-use
        // time.
        return lookup != null && lookupEntry((String) lookup[0], lookup.length > 4 ? String.valueOf(lookup[4]) : null, normalize) != null;
    }

    /** Get the cache entries vector. */
    public final Vector getEntries() {
        return entries;
    }

    /** Index of a cache entry in the selected list, or -1 if not selected. */
    public final int indexOfSelected(int entryIndex) {
        int count = selected.size();
        // Returns a position within selected, not an entry index.
        for (int i = count - 1; i >= 0; i--) {
            if (((Integer) selected.elementAt(i)).intValue() == entryIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Look up and optionally read a cache entry by URL. */
    public final Object[] fetchEntry(String query, String secondary, boolean openStream) {
        Object[] result = null;
        try {
            // Any exception, such as a cache file that fails to open, gives null. A null lookup
            // also gives null.
            result = readEntry(lookupEntry(query, secondary, Browser.normalizeUrls), openStream);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Puts the entries in the saved pages' sort order: 0 by title, 1 by address, 2 by date, 3 by
     * the size of the saved file. The marks stay on their entries.
     */
    public final synchronized void sortEntries(int order) {
        // Marked entries are captured by reference before reordering, then mapped back to their
        // new positions with indexOf.
        Vector marked = new Vector();
        for (int i = 0; i < selected.size(); i++) {
            marked.addElement(entries.elementAt(((Integer) selected.elementAt(i)).intValue()));
        }
        if (order < 2) {
            // Key 4 is the title and key 1 is URL A.
            TextUtils.sortByKey(entries, order == 0 ? 4 : 1);
        } else {
            // each key is read once: the date, or the length of the saved file
            long[] keys = new long[entries.size()];
            for (int i = 0; i < keys.length; i++) {
                Object[] entry = (Object[]) entries.elementAt(i);
                keys[i] = order == 2 ? ((Long) entry[3]).longValue() : savedSize((String) entry[0]);
            }
            // Insertion sort on the keys, moving entries in step. The strict > keeps equal keys in
            // their old order. Keys [30, 10, 20] end as [10, 20, 30], and unreadable files (-1)
            // sort first.
            for (int i = 1; i < keys.length; i++) {
                long key = keys[i];
                Object entry = entries.elementAt(i);
                int j = i;
                for (; j > 0 && keys[j - 1] > key; j--) {
                    keys[j] = keys[j - 1];
                    entries.setElementAt(entries.elementAt(j - 1), j);
                }
                keys[j] = key;
                entries.setElementAt(entry, j);
            }
        }
        selected.removeAllElements();
        for (int i = 0; i < marked.size(); i++) {
            selected.addElement(new Integer(entries.indexOf(marked.elementAt(i))));
        }
    }

    /** The length of a saved file, or -1 when it cannot be read. */
    private static long savedSize(String name) {
        FileConnection2 file = null;
        try {
            file = openFile(name, Connector.READ);
            return file.fileSize();
        } catch (Exception e) {
            return -1L;
        } finally {
            Browser.closeQuietly(file);
        }
    }

    /** Toggle selection for every cache entry. */
    public final void selectAll() {
        // Each entry is toggled, so entries already marked become unmarked; this inverts the marks
        // rather than marking all.
        for (int i = 0; i < entries.size(); i++) {
            toggleSelected(i);
        }
    }

    /** Toggle selection for a cache entry. */
    public final void toggleSelected(int entryIndex) {
        int pos = indexOfSelected(entryIndex);
        if (pos != -1) {
            selected.removeElementAt(pos);
        } else {
            selected.addElement(new Integer(entryIndex));
        }
        // Kept in step with selected after every toggle.
        hasSelection = !selected.isEmpty();
    }

    /** Drop the oldest journal entries until at most count remain. */
    public final void trimPending(int count) {
        if (journal == null) return;
        // A zero or negative count empties the journal.
        while (count < journal.size()) {
            journal.removeElementAt(0);
        }
    }

    /** Request a purge operation. */
    public final void requestPurge(int level) {
        // The purge acts on the positions held in selected.
        state = CACHE_PURGE;
        phase = 0;
        Browser.startThread(this);
    }

    /** Request removal of a specific entry. */
    public final void requestRemove(int entryIndex, Object[] lookupKey) {
        state = CACHE_REMOVE;
        phase = 0;
        // The key must have at least five elements, because run reads elements 0 and 4.
        pendingArgs = lookupKey;
        Browser.startThread(this);
    }

    /** Request storage of a page record. */
    public final void requestStore(Page record) {
        // The record is set before the thread starts, so run sees it.
        pendingRecord = record;
        state = CACHE_STORE;
        phase = -1;
        Browser.startThread(this);
    }
    
    /** Remove an entry by URL. Returns true if removed. */
    public final boolean removeEntry(String query, String secondary, boolean normalize) {
        boolean result = false;
        // Gives true when the index row is removed and the index is saved, or when any journal
        // record is dropped. The file delete's result does not affect it.
        Object[] entry = lookupEntry(query, secondary, normalize);
        if (entry != null) {
            if (entries.removeElement(entry)) {
                deleteCacheFile((String) entry[0]);
                result = saveIndex();
            } else {
                result = false;
            }
            // Remove associated journal entries
            int count = journal.size();
            for (int i = 0; i < count; i++) {
                Object[] journalEntry = (Object[]) journal.elementAt(i);
                String fileName = (String) journalEntry[0];
                if (fileName.equals(entry[0])) {
                    // Setting slots to null keeps the loop's indexes valid, and removeNulls
                    // compacts journal afterwards.
                    journal.setElementAt(null, i);
                    result = true;
                }
            }
            Browser.removeNulls(journal);
        }
        return result;
    }

    /**
     * Command 53338 "Save page" (menu 41231): stores the page of window (a menu or popup stands for
     * the page window under it) in the page cache. False when there is no cache or no page address.
     */
    public static boolean savePage(BrowserWindow window) {
        // Flags 2 and 16 mark windows that are passed over for the page window from WindowStack.
        BrowserWindow w = window != null && !window.hasFlag(2) && !window.hasFlag(16) ? window : WindowStack.findWindowInCurrent(1);
        if (instance == null || w == null || w.page == null || TextUtils.isEmpty(w.page.url)) {
            return false;
        }
        // True means the store was queued on the cache thread, not that the page was written.
        instance.requestStore(w.page);
        return true;
    }

    /** Thread run method — handles all cache operations. */
    @Override
    public final void run() {
        // Set only when a CACHE_NORMAL init pass completes.
        boolean notify = false;
        boolean init = false;
        switch (state) {
        case CACHE_NORMAL:
            init = true;
            break;

        case CACHE_PURGE: {
            int count = selected.size();
            for (int i = 0; i < count; i++) {
                // Positions outside entries are skipped.
                int idx = ((Integer) selected.elementAt(i)).intValue();
                Object[] match = null;
                if (idx >= 0 && idx < entries.size()) {
                    match = (Object[]) entries.elementAt(idx);
                }
                if (match != null) {
                    String fileName = (String) match[0];
                    // The journal record goes even if the file delete below fails.
                    for (int j = 0; j < journal.size(); j++) {
                        Object[] journalEntry = (Object[]) journal.elementAt(j);
                        String journalFile = (String) journalEntry[0];
                        if (fileName.equals(journalFile)) {
                            journal.removeElementAt(j);
                            break;
                        }
                    }
                    if (deleteCacheFile(fileName)) {
                        // Nulls keep later positions in entries and selected valid until
                        // removeNulls compacts both lists, after which the index is saved.
                        entries.setElementAt(null, idx);
                        selected.setElementAt(null, i);
                    }
                }
            }
            Browser.removeNulls(entries);
            Browser.removeNulls(selected);
            saveIndex();
            break;
        }

        case CACHE_REMOVE:
            // Both URLs are matched with normalizing on, whatever Browser.normalizeUrls is.
            removeEntry((String) pendingArgs[0], (String) pendingArgs[4], true);
            pendingArgs = null;
            break;

        case CACHE_STORE:
            storeRecord(pendingRecord);
            pendingRecord = null;
            break;

        case CACHE_CLEANUP:
            // Saves the in-memory rows first, so the init pass below finds a current index and
            // reloads it.
            saveIndex();
            init = true;
            break;

        default:
            break;
        }

        if (init) {
            // Validate or rebuild the index file, then reload it
            FileConnection2 dirFile = null;
            try {
                dirFile = openIndexFile();
                boolean needsWipe = false;
                boolean upToDate = false;
                // The index is rebuilt when its tag is not "db420.1" or when exists reports
                // false.
                if (dirFile.exists()) {
                    String tag = readTag(dirFile);
                    if (!"db420.1".equals(tag)) {
                        needsWipe = true;
                    } else {
                        upToDate = true;
                    }
                }
                // Reached when the index is missing or has the wrong tag; the wipe applies only to
                // an existing file with a wrong tag.
                if (!upToDate) {
                    if (needsWipe) {
                        dirFile.delete();
                    }
                    // When the folder is not lazy, its directories are made and the index is
                    // reopened before being created.
                    if (!Browser.lazyCacheFolder) {
                        Browser.closeQuietly(dirFile);
                        FileManager.makeDirs(Browser.cacheFolder);
                        dirFile = openIndexFile();
                    }
                    dirFile.create();
                    Browser.closeQuietly(dirFile);
                    // the rebuild lists every cache file, so it starts from an empty list
                    entries = new Vector(0);
                    DataInputStream input = null;
                    FileConnection2 dir = null;
                    FileConnection2 entryFile = null;
                    try {
                        dir = openRootDir();
                        Enumeration files = dir.list();
                        Browser.closeQuietly(dir);
                        while (files.hasMoreElements()) {
                            String name = (String) files.nextElement();
                            // Accepts only regular files whose names start with "opm" and end with
                            // ".omc", the names storeRecord generates.
                            if (!(!FileManager.isFile(name) || !name.endsWith(".omc") || !name.startsWith("opm"))) {
                                entryFile = openFile(name, Connector.READ);
                                input = entryFile.openDataInputStream();
                                // Reads the header writeRecord wrote. The files hold no use time,
                                // so each rebuilt row is stamped with now. A failure on one file
                                // ends the scan and keeps the rows found before it.
                                String title = Browser.readUtfString(input);
                                String urlA = input.readUTF();
                                String urlB = input.readUTF();
                                Browser.closeQuietly(input);
                                Browser.closeQuietly(entryFile);
                                Object[] indexEntry = new Object[5];
                                indexEntry[0] = name;
                                indexEntry[1] = urlA;
                                indexEntry[2] = urlB;
                                indexEntry[3] = new Long(System.currentTimeMillis());
                                indexEntry[4] = title;
                                entries.addElement(indexEntry);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        Browser.closeQuietly(input);
                        Browser.closeQuietly(dir);
                        Browser.closeQuietly(entryFile);
                    }
                    saveIndex();
                }
                Browser.closeQuietly(dirFile);
                // Whether or not a rebuild ran, entries is reloaded from the index file, and
                // journal and selected start empty, so view state and marks do not survive an
                // init.
                entries = new Vector(0);
                journal = new Vector(0);
                selected = new Vector(0);
                loadIndex();
                notify = state == CACHE_NORMAL;
            } catch (Throwable t) {
                // Any failure in the init pass turns the cache off and saves that in the options.
                Browser.cacheEnabled = false;
                Browser.saveOptions();
            }
        }
        // Marks the manager idle for isIdle.
        state = 0;
        phase = -1;
        // Only after a CACHE_NORMAL init: the three commands are disabled, the browser refreshed
        // and the options saved.
        if (notify) {
            Browser.setEnabled(45056, false);
            Browser.setEnabled(45057, false);
            Browser.setEnabled(12358, false);
            Browser.instance.refresh();
            Browser.saveOptions();
        }
    }

    /**
     * The request codes differ from 0, which run uses for idle. MEM_KVM is compared with
     * Browser.memoryMode, not with state.
     */
    static final int CACHE_NORMAL  = 1;
    static final int CACHE_PURGE   = 5;
    static final int CACHE_REMOVE  = 9;
    static final int CACHE_STORE   = 8;
    static final int CACHE_CLEANUP = 7;
    static final int MEM_KVM       = 6;
}
