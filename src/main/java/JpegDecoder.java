/*
 * Decodes baseline JPEG data into a row-major array of packed 0xRRGGBB ints. decodeData takes the
 * data in chunks and runs a state machine whose state, bit buffer, Huffman and quantization tables
 * and scan counters live in instance fields, so a chunk may end anywhere and the next call carries
 * on. When it stops for more input, it returns how many bytes at the end of the chunk it did not
 * consume. Each block goes from the bit reader through decodeHuffman and idctBlock into
 * per-component planes, and outputMcuRow turns finished rows or single MCUs into RGB, optionally
 * shrunk by a power of two. The static decodeImage separately reads the image size and an embedded
 * EXIF thumbnail from a stream.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Incremental baseline JPEG decoder: call decodeData() with chunks of data as they
 * become available. Also reads the header dimensions and EXIF thumbnail from a stream.
 */
public final class JpegDecoder {

    /**
     * Set by decodeImage from EXIF tags 0x0202 and 0x0201, as a byte count and an offset into the
     * TIFF data; -1 until found. Static, so every call shares them.
     */
    private static int thumbLength = -1;
    private static int thumbOffset = -1;
    /**
     * Static results of decodeImage, taken from the first SOF0 to SOF3 segment; they stay -1 if
     * none is reached before EOI or an error.
     */
    public static int imageHeight = -1;
    public static int imageWidth = -1;

    // JPEG decoder state
    private int state;
    /**
     * Bytes of the current marker segment not yet consumed, counted from its two-byte length field
     * and lowered as each part is read.
     */
    private int segmentLeft;
    /**
     * Bytes to discard before the state machine goes on. The count may exceed the current chunk;
     * decodeData then lowers it by the chunk size and carries the rest into the next call.
     */
    private int skipBytes;
    /**
     * data, dataPos and dataLeft are the unread window of the chunk passed to decodeData. Every
     * step moves dataPos up and dataLeft down by the same amount.
     */
    private byte[] data;
    private int dataPos;
    private int dataLeft;

    /**
     * Image size in pixels, read from the SOF segment.
     */
    int width;
    int height;
    /**
     * Number of frame components, checked to be 1 to 3; the three-slot arrays below are indexed by
     * component.
     */
    private int componentCount;
    private int[] componentIds = new int[3];
    /**
     * Sampling factors of 1 to 4 per component. maxH and maxV are the largest factors, and they
     * make an MCU maxH*8 pixels wide and maxV*8 lines tall.
     */
    private int[] hSampling = new int[3];
    private int[] vSampling = new int[3];
    private int maxH;
    private int maxV;
    /**
     * Width of each component's plane in 8x8 blocks, counting a partial block as whole.
     */
    private int[] blocksPerLine = new int[3];
    /**
     * Image size rounded up to whole MCUs; set only when there is more than one component.
     */
    private int paddedWidth;
    private int paddedHeight;

    /**
     * Per-component sample bytes after the IDCT. Unscaled, a plane holds one MCU row; scaled, it
     * holds one MCU.
     */
    private byte[][] planes = new byte[3][];

    /**
     * DC table ids 0 to 3 sit at even slots and AC ids 4 to 7 at odd slots, matching the ids DHT
     * stores.
     */
    private int[] huffSelectors = new int[6]; // [dc_table, ac_table] per component
    /**
     * Indexed by table id and then by code length minus one. minCodes and maxCodes hold the first
     * and last code of that length, with maxCodes -1 when there is none. valueOffsets gives the
     * huffValues index of that length's first symbol.
     */
    private int[][] minCodes = new int[16][];
    private int[][] maxCodes = new int[16][];
    private short[][] valueOffsets = new short[16][];
    private byte[][] huffValues = new byte[16][];
    /**
     * 512 bytes per table. Entries 0 to 255, indexed by the next 8 input bits, hold the code
     * length, or 9 when the code is longer. Entries 256 to 511 hold the decoded symbol.
     */
    private byte[][] fastLookup = new byte[16][];
    /**
     * Left-aligned: the next unread bit is bit 31, bitCount valid bits follow it, and the bits
     * below are zero.
     */
    private int bitBuffer;
    private int bitCount;

    /**
     * bigEndian and bytePos are the byte order and read cursor for readEndianInt while decodeImage
     * walks EXIF data. They are static and shared by every call.
     */
    private static boolean bigEndian;

    /**
     * Last DC value of each component; each block's DC difference is added to it. resetBits clears
     * it.
     */
    private short[] dcPredictor = new short[3];
    private int scanComponentCount;
    /**
     * Maps a position in the SOS component list to a frame component index.
     */
    private int[] scanOrder = new int[3];
    /**
     * Blocks of each component decoded in the current MCU row; computeMcuCount resets them at the
     * start of each row.
     */
    private int[] blocksDecoded = new int[3];
    /**
     * MCUs between restart markers, taken from DRI; 0 or less decodes without stopping for
     * markers. restartCount counts MCUs since the last restart.
     */
    private int restartInterval;
    private int restartCount;
    /**
     * scanIndex picks the scan component being decoded within the MCU, and blockInRow counts that
     * component's blocks so far in the MCU.
     */
    private int scanIndex;
    private int blockInRow;
    /**
     * MCU rows finished in the current scan.
     */
    private int mcuRowCount;
    /**
     * Blocks still to decode in the current MCU row. Since it counts down in units of
     * blocksPerMcu, blocksLeftInRow % blocksPerMcu == 0 marks the end of an MCU.
     */
    private int blocksLeftInRow;
    private int blocksPerMcu;

    /**
     * quantSelectors picks one of four quantTables per component. Tables are stored in natural
     * order and already multiplied by quantScales.
     */
    private int[] quantSelectors = new int[3];
    private int[][] quantTables = new int[4][];
    /**
     * Static lookup tables filled once by initTables; clampTable is always indexed with an offset
     * of 256.
     */
    private static int[] quantScales;
    private static short[] clampTable;
    private static short[] crTable;
    private static short[] cbTable;
    private static int[] zigzag;

    /**
     * Output is width >> scaleShift by height >> scaleShift. scaleBuffer holds one MCU of RGB
     * before it is subsampled into pixels.
     */
    private int scaleShift;
    private int[] scaleBuffer;
    /**
     * Pixels per line converted by the last outputMcuRow call.
     */
    private int scanWidth;

    private static int bytePos;

    /**
     * Decoder results: dimensions after scaling and the row-major 0xRRGGBB pixels, allocated when
     * SOF is parsed.
     */
    public int scaledWidth;
    public int scaledHeight;
    public int[] pixels;

    /**
     * Full-size pixel offset of the current MCU's top-left corner in scaled mode; -1 while no MCU
     * is pending.
     */
    private int pendingPos = -1;

    public JpegDecoder() {
        // The static tables are shared, so only the first instance loads them; later calls return
        // at once.
        initTables();
        for (int i = 0; i < 3; i++) {
            planes[i] = null;
            maxCodes[i] = null;
            minCodes[i] = null;
            valueOffsets[i] = null;
            huffValues[i] = null;
            fastLookup[i] = null;
        }
    }

    // ---- Bit reading ----

    private int readBits(int n) {
        // Size category 0 means no extra bits, so it returns 0 without touching the buffer.
        if (n == 0) return 0;
        // Refills only on demand. If the chunk ends or a marker is reached first, it returns -2
        // with the buffer unchanged, which callers read as a request for more data.
        if (bitCount < n) {
            fillBitBuffer();
            if (bitCount < n) return -2;
        }
        // Takes the top n bits. Example: bitBuffer 0xB0000000 and n = 3 give 5 (binary 101), and
        // the buffer shifts left by 3.
        int val = bitBuffer >>> (32 - n);
        bitBuffer <<= n;
        bitCount -= n;
        return val;
    }

    /**
     * Turns magnitude bits into a signed value. Example: magnitude 3 and bits 2 give 2 < 4, so 2 -
     * 8 + 1 = -5; bits 5 give 5.
     */
    private static int receiveExtend(int magnitude, int bits) {
        if (bits < (1 << (magnitude - 1))) {
            return bits + (-1 << magnitude) + 1;
        }
        return bits;
    }

    /**
     * Reads `bytes` bytes at bytePos and advances it. Example: 0x12 0x34 gives 0x1234 big-endian
     * and 0x3412 little-endian.
     */
    private static int readEndianInt(byte[] data, int bytes) {
        int result = 0;
        for (int i = 0; i < bytes; i++) {
            if (bigEndian) {
                result = (result << 8) | (data[bytePos++] & 0xFF);
            } else {
                result |= (data[bytePos++] & 0xFF) << (i << 3);
            }
        }
        return result;
    }

    // ---- High-level JPEG extraction (EXIF thumbnails) ----

    private static final int[] tiffTypeSizes = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    /**
     * Opens a JPEG from an InputStream. Parses header for dimensions
     * and EXIF for embedded thumbnails.
     */
    public static Image decodeImage(DataInputStream stream) {
        // Cleared first so that a parse stopping early leaves -1 rather than values from an
        // earlier stream.
        imageWidth = -1;
        imageHeight = -1;
        thumbLength = -1;
        thumbOffset = -1;
        Image result = null;

        try {
            // The stream must open with 0xFFD8, or nothing is read further.
            if (stream.readUnsignedShort() != 0xFFD8) {
                Browser.closeQuietly(stream);
                return null; // SOI must be first
            }

            boolean done = false;
            while (!done) {
                // Markers are read as two-byte words; a word whose high byte is not 0xFF is
                // dropped whole.
                int marker = stream.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00) {
                    continue;
                }

                // 0xFF00 and 0xFFFF carry no segment and are passed over.
                switch (marker & 0xFF) {
                    case 0x00:
                    case 0xFF:
                        continue;

                    case 0xD9: // EOI
                        done = true;
                        break;

                    // Height comes before width in SOF. Reaching any of these four markers ends
                    // the parse, so an APP1 after it is never read.
                    case 0xC0: // SOF0
                    case 0xC1: // SOF1
                    case 0xC2: // SOF2
                    case 0xC3: // SOF3
                        stream.readUnsignedShort(); // seg length
                        stream.readByte(); // precision
                        imageHeight = stream.readUnsignedShort();
                        imageWidth = stream.readUnsignedShort();
                        done = true;
                        break;

                    case 0xE1: { // APP1 - EXIF
                        // The length counts its own two bytes.
                        int segLen = stream.readUnsignedShort();
                        StringBuffer ident = new StringBuffer();
                        char ch;
                        // The identifier is read up to and including its NUL byte.
                        while ((ch = (char) stream.readUnsignedByte()) != '\0') {
                            ident.append(ch);
                        }
                        if ("Exif".equals(ident.toString())) {
                            // The length bytes (2), "Exif" with its NUL (5) and this byte (1) make
                            // 8, hence the segLen - 8 below. exifData starts at the TIFF header,
                            // so every EXIF offset is relative to exifData[0].
                            stream.readByte(); // exif header padding
                            byte[] exifData = new byte[segLen - 8];
                            stream.readFully(exifData);
                            bytePos = 0;
                            // "MM" selects big-endian; anything else is read as little-endian.
                            bigEndian = ((char) exifData[0] == 'M') && ((char) exifData[1] == 'M');
                            // Skips the two byte-order bytes and the two-byte magic, then reads
                            // the offset of the first directory.
                            bytePos += 4;
                            bytePos = readEndianInt(exifData, 4);
                            while (true) {
                                // Kept to compare against the next-directory offset when the
                                // entries are done.
                                int dirPos = bytePos;
                                // Each directory is a two-byte entry count followed by 12-byte
                                // entries: tag, type, value count and a four-byte value or offset.
                                int tagCount = readEndianInt(exifData, 2);
                                for (int t = 0; t < tagCount; t++) {
                                    int tag = readEndianInt(exifData, 2);
                                    int type = readEndianInt(exifData, 2);
                                    // TIFF types 1 to 12 map to element sizes in bytes. A type
                                    // outside that range throws, and the outer catch returns
                                    // whatever result exists so far.
                                    int size = tiffTypeSizes[type - 1];
                                    int count = readEndianInt(exifData, 4);
                                    int value = readEndianInt(exifData, 4);
                                    int length = size * count;
                                    int savedPos = bytePos;
                                    // Data longer than four bytes lives at the offset in the value
                                    // field; shorter data sits inline in that same field.
                                    if (length > 4) {
                                        bytePos = value;
                                    } else {
                                        // Inline case: rewinds over the value field to read it in
                                        // place. Example: one SHORT (size 2) rewinds 4, reads 2,
                                        // and the step after the loop advances 2, ending at the
                                        // next entry.
                                        bytePos -= 4;
                                    }
                                    // Reads every value; for the two thumbnail tags, the last
                                    // value read is the one kept.
                                    for (int j = 0; j < count; j++) {
                                        int read = readEndianInt(exifData, size);
                                        if (tag == 0x0103) {
                                            // Compression - skip
                                        } else if (tag == 0x0201) {
                                            thumbOffset = read;
                                        } else if (tag == 0x0202) {
                                            thumbLength = read;
                                        }
                                    }
                                    if (length > 4) {
                                        // Out-of-line data: returns to the entry that follows.
                                        bytePos = savedPos;
                                    } else {
                                        bytePos += 4 - length;
                                    }
                                }
                                // An offset of 0 ends the chain, and so does one back to this or an earlier
                                // directory, which would walk the chain round again.
                                if ((bytePos = readEndianInt(exifData, 4)) <= dirPos) {
                                    break;
                                }
                            }
                            // Written as offset <= length - thumbLength so that offset +
                            // thumbLength cannot overflow; the thumbnail must lie wholly inside
                            // exifData.
                            if (thumbOffset >= 0 && thumbLength > 0
                                    && thumbOffset <= exifData.length - thumbLength) {
                                result = UiPainter.createImageFromBytes(exifData, thumbOffset, thumbLength);
                            }
                        } else {
                            // Not Exif, skip the rest of this segment
                            if (Browser.fileApi != 2 && Browser.memoryMode != 2) {
                                // The rest is segLen less its 2 length bytes, the identifier and
                                // its NUL byte. Depending on Browser.fileApi and
                                // Browser.memoryMode it is skipped with FileManager.skipFully or
                                // read one byte at a time.
                                int skipAmount = segLen - (ident.length() + 2 + 1);
                                FileManager.skipFully(stream, skipAmount);
                            } else {
                                int remaining = segLen - (ident.length() + 2 + 1);
                                while (--remaining >= 0) {
                                    stream.read();
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        // Skip unknown segments
                        int skipLen = stream.readUnsignedShort();
                        // skipLen includes its own two bytes, which have already been read.
                        if (Browser.fileApi != 2 && Browser.memoryMode != 2) {
                            FileManager.skipFully(stream, skipLen - 2);
                        } else {
                            int remaining = skipLen - 2;
                            while (--remaining >= 0) {
                                stream.read();
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any error, including the stream ending before EOI or SOF, ends the parse; the stream
            // is closed and any thumbnail already built is returned.
            Browser.closeQuietly(stream);
            return result;
        }

        Browser.closeQuietly(stream);
        return result;
    }

    // ---- Init static tables (clamping, color conversion, zigzag order, quantization scales) ----

    private static synchronized void initTables() {
        // A non-null clampTable marks the tables as loaded. If reading throws partway, the arrays
        // stay with the entries read so far and are not reloaded.
        if (clampTable != null) return;
        DataInputStream dis = null;
        try {
            dis = Browser.openResource(1);
            clampTable = new short[768];
            crTable = new short[256];
            cbTable = new short[256];
            zigzag = new int[64];
            quantScales = new int[64];

            // Read delta-encoded tables
            short accum = 0;
            // Each table is stored as differences; accum keeps a 16-bit running sum. Example:
            // deltas 5, 3, -2 give entries 5, 8, 6.
            for (int i = 0; i < 768; i++) {
                accum += dis.readShort();
                clampTable[i] = accum;
            }
            accum = 0;
            for (int i = 0; i < 256; i++) {
                accum += dis.readShort();
                crTable[i] = accum;
            }
            accum = 0;
            for (int i = 0; i < 256; i++) {
                accum += dis.readShort();
                cbTable[i] = accum;
            }
            accum = 0;
            for (int i = 0; i < 64; i++) {
                accum += dis.readShort();
                zigzag[i] = accum;
            }
            accum = 0;
            for (int i = 0; i < 64; i++) {
                accum += dis.readShort();
                quantScales[i] = accum;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Resource stream closed on success and failure alike.
            Browser.closeQuietly(dis);
        }
    }

    // ---- IDCT (Inverse Discrete Cosine Transform) ----

    private void idctBlock(int comp, short[] coeffs, byte[] output, int outPos, int stride) {
        // Natural-order 8x8 work area holding the column pass results.
        int[] tmp = new int[64];

        // 1D IDCT on columns (8 values each)
        for (int col = 0; col < 8; col++) {
            // coeffs is in stream order, so zigzag maps each natural position to its index there.
            // A column whose seven lower entries are zero needs no transform.
            boolean acZero = coeffs[zigzag[col + 8]] == 0 && coeffs[zigzag[col + 16]] == 0
                          && coeffs[zigzag[col + 24]] == 0 && coeffs[zigzag[col + 32]] == 0
                          && coeffs[zigzag[col + 40]] == 0 && coeffs[zigzag[col + 48]] == 0
                          && coeffs[zigzag[col + 56]] == 0;

            if (acZero) {
                // Only DC component is non-zero
                int dc = coeffs[zigzag[col]] * quantTables[quantSelectors[comp]][col];
                tmp[col] = dc;
                tmp[col + 8] = dc;
                tmp[col + 16] = dc;
                tmp[col + 24] = dc;
                tmp[col + 32] = dc;
                tmp[col + 40] = dc;
                tmp[col + 48] = dc;
                tmp[col + 56] = dc;
            } else {
                // Dequantizes the column; each quantTables entry already includes its quantScales
                // factor.
                tmp[col] = coeffs[zigzag[col]] * quantTables[quantSelectors[comp]][col];
                tmp[col + 8] = coeffs[zigzag[col + 8]] * quantTables[quantSelectors[comp]][col + 8];
                tmp[col + 16] = coeffs[zigzag[col + 16]] * quantTables[quantSelectors[comp]][col + 16];
                tmp[col + 24] = coeffs[zigzag[col + 24]] * quantTables[quantSelectors[comp]][col + 24];
                tmp[col + 32] = coeffs[zigzag[col + 32]] * quantTables[quantSelectors[comp]][col + 32];
                tmp[col + 40] = coeffs[zigzag[col + 40]] * quantTables[quantSelectors[comp]][col + 40];
                tmp[col + 48] = coeffs[zigzag[col + 48]] * quantTables[quantSelectors[comp]][col + 48];
                tmp[col + 56] = coeffs[zigzag[col + 56]] * quantTables[quantSelectors[comp]][col + 56];

                // Even rows 0, 2, 4 and 6 combine into ac5 to ac9 and odd rows 1, 3, 5 and 7 into
                // ac13 and ac16 to ac18. Each output is a sum or difference of one even and one
                // odd result, mirrored about the column's middle.
                int dc = tmp[col];
                int ac0 = tmp[col + 32];
                int ac1 = tmp[col + 16] - tmp[col + 48];
                int ac2 = tmp[col + 16] + tmp[col + 48];
                int ac3 = dc - ac0;
                int ac4 = (ac1 >> 8) * 362 - ac2;
                int ac5 = ac3 - ac4;
                int ac6 = ac4 + ac3;
                int ac7 = dc + ac0;
                int ac8 = ac7 - ac2;
                int ac9 = ac7 + ac2;
                int ac10 = tmp[col + 40] - tmp[col + 24];
                int ac11 = tmp[col + 8] + tmp[col + 56];
                int ac12 = tmp[col + 24] + tmp[col + 40];
                int ac13 = ac11 + ac12;
                int ac14 = tmp[col + 8] - tmp[col + 56];
                int ac15 = (ac10 + ac14 >> 8) * 196;
                int ac16 = (ac14 >> 8) * 669 - ac15 - ac13;
                int ac17 = ac16 - ((ac11 - ac12) >> 8) * 362;
                int ac18 = (-ac10 >> 8) * 277 - ac15 - ac17;

                tmp[col] = ac9 + ac13;
                tmp[col + 8] = ac6 + ac16;
                tmp[col + 16] = ac5 - ac17;
                tmp[col + 24] = ac8 - ac18;
                tmp[col + 32] = ac8 + ac18;
                tmp[col + 40] = ac5 + ac17;
                tmp[col + 48] = ac6 - ac16;
                tmp[col + 56] = ac9 - ac13;
            }
        }

        // 1D IDCT on rows (8 values each)
        for (int row = 0; row < 64; row += 8) {
            // Same shortcut for rows: if entries 1 to 7 are zero, all 8 pixels equal the row's
            // first value.
            if (tmp[row + 1] == 0 && tmp[row + 2] == 0 && tmp[row + 3] == 0
                && tmp[row + 4] == 0 && tmp[row + 5] == 0 && tmp[row + 6] == 0
                && tmp[row + 7] == 0) {
                // Adding 1024 then shifting by 11 divides by 2048 with rounding, +128 recentres
                // the sample, and +256 is clampTable's offset. Example: 4096 gives (5120 >> 11) =
                // 2, then 130, so index 386.
                byte pixel = (byte) clampTable[((tmp[row] + 1024 >> 11) + 128) + 256];
                for (int i = 0; i < 8; i++) {
                    output[outPos + i] = pixel;
                }
            } else {
                // Same even/odd scheme as the column pass, now across one row.
                int b0 = tmp[row];
                int b1 = tmp[row + 4];
                int b2 = tmp[row + 2] - tmp[row + 6];
                int b3 = tmp[row + 2] + tmp[row + 6];
                int b4 = b0 - b1;
                int b5 = (b2 >> 8) * 362 - b3;
                int b6 = b4 - b5;
                int b7 = b5 + b4;
                int b8 = b0 + b1;
                int b9 = b8 - b3;
                int b10 = b8 + b3;
                int b11 = tmp[row + 5] - tmp[row + 3];
                int b12 = tmp[row + 1] + tmp[row + 7];
                int b13 = tmp[row + 3] + tmp[row + 5];
                int b14 = b12 + b13;
                int b15 = tmp[row + 1] - tmp[row + 7];
                int b16 = (b11 + b15 >> 8) * 196;
                int b17 = (b15 >> 8) * 669 - b16 - b14;
                int b18 = b17 - ((b12 - b13) >> 8) * 362;
                int b19 = (-b11 >> 8) * 277 - b16 - b18;

                // Eight outputs written in order, each rounded and looked up as in the shortcut.
                output[outPos]     = (byte) clampTable[((b10 + b14 + 1024 >> 11) + 128) + 256];
                output[outPos + 1] = (byte) clampTable[((b7 + b17 + 1024 >> 11) + 128) + 256];
                output[outPos + 2] = (byte) clampTable[((b6 - b18 + 1024 >> 11) + 128) + 256];
                output[outPos + 3] = (byte) clampTable[((b9 - b19 + 1024 >> 11) + 128) + 256];
                output[outPos + 4] = (byte) clampTable[((b9 + b19 + 1024 >> 11) + 128) + 256];
                output[outPos + 5] = (byte) clampTable[((b18 + b6 + 1024 >> 11) + 128) + 256];
                output[outPos + 6] = (byte) clampTable[((b7 - b17 + 1024 >> 11) + 128) + 256];
                output[outPos + 7] = (byte) clampTable[((b10 - b14 + 1024 >> 11) + 128) + 256];
            }
            // stride is the destination row width, so each row lands one plane line lower.
            outPos += stride;
        }
    }

    // ---- Output one MCU row to pixel array (YCbCr->RGB) ----

    private void outputMcuRow(boolean scaled) {
        // One MCU row is maxV*8 lines tall, and currentY is its first image line.
        int rowHeight = maxV << 3;
        int currentY = mcuRowCount * rowHeight;
        int[] rowPos = new int[3];
        int[] rowStep = new int[3];
        int[] blockX = new int[3];
        int[] blockXStep = new int[3];

        // Steps are 11-bit fixed point. Example: vSampling 1 and maxV 2 give 1024, so rowPos >> 11
        // moves to the next plane line every second image line. With two components the steps stay
        // 0.
        if (componentCount != 2) {
            rowPos[0] = 0;
            rowStep[0] = (vSampling[0] << 11) / maxV;
            blockXStep[0] = (hSampling[0] << 11) / maxH;
            rowPos[1] = 0;
            rowStep[1] = (vSampling[1] << 11) / maxV;
            blockXStep[1] = (hSampling[1] << 11) / maxH;
            rowPos[2] = 0;
            rowStep[2] = (vSampling[2] << 11) / maxV;
            blockXStep[2] = (hSampling[2] << 11) / maxH;
        }

        // Scaled mode converts one MCU, whose width is full except at the row end. Example: width
        // 100 and maxH 2 give 100 % 16 = 4 for the last MCU; a remainder of 0 means the last MCU
        // is full.
        if (!scaled) {
            scanWidth = width;
        } else {
            scanWidth = blocksLeftInRow != 0 ? maxH << 3 : width % (maxH << 3);
            if (scanWidth == 0) {
                scanWidth = maxH << 3;
            }
        }

        // Scaled output goes to the one-MCU scaleBuffer and unscaled output straight into pixels.
        int[] output = scaled ? scaleBuffer : pixels;

        for (int lineNum = 0; lineNum < rowHeight; lineNum++) {
            // Lines of the last MCU row that fall below the image are dropped.
            if (currentY + lineNum >= height) continue;
            // With two components no line is written.
            if (componentCount == 2) continue;

            int outputOffset = (currentY + lineNum) * width;
            if (scaled) {
                // Adds the MCU's x position in full-size pixels: padded row width less the MCUs
                // still left, counting this one. Example: blocksPerLine[0] 13, maxH 2 and 7 MCUs
                // per row give 112; after the first MCU 6 remain, so 112 - 7*16 = 0.
                outputOffset += ((blocksPerLine[0] + maxH - 1) / maxH * maxH << 3) -
                    ((blocksLeftInRow / blocksPerMcu + 1) * maxH << 3);
                // Only the first written line sets pendingPos; the subsampling step uses it as the
                // MCU's corner.
                if (pendingPos == -1) {
                    pendingPos = outputOffset;
                }
                // Inside scaleBuffer, each line is one MCU width.
                outputOffset = lineNum * (maxH << 3);
            }

            // Start of this line's plane row. The row width is one MCU's blocks when scaled and
            // the whole plane when not.
            int yBase = (rowPos[0] >> 11) * (scaled ? hSampling[0] << 3 : blocksPerLine[0] << 3);
            rowPos[0] += rowStep[0];
            blockX[0] = 0;

            int cbBase = (rowPos[1] >> 11) * (scaled ? hSampling[1] << 3 : blocksPerLine[1] << 3);
            rowPos[1] += rowStep[1];
            blockX[1] = 0;

            int crBase = (rowPos[2] >> 11) * (scaled ? hSampling[2] << 3 : blocksPerLine[2] << 3);
            rowPos[2] += rowStep[2];
            blockX[2] = 0;

            // Fast path for two luma samples per chroma sample horizontally: each Cb/Cr pair
            // serves two pixels.
            if (hSampling[0] == 2 && hSampling[1] == 1 && hSampling[2] == 1) {
                for (int px = 0; px < scanWidth >> 1; px++) {
                    int y0  = planes[0][yBase + (px << 1)]     & 0xFF;
                    int cb  = planes[1][cbBase + px]            & 0xFF;
                    int cr  = planes[2][crBase + px]            & 0xFF;

                    short crF = crTable[cr];
                    short cbF = cbTable[cb];
                    // Green's chroma term is shared by both pixels of the pair.
                    int crCbF = (cb - 128) * 705 + (cr - 128) * 1463 + 1024 >> 11;

                    short r0 = clampTable[((256 + y0) + crF)];
                    short g0 = clampTable[((256 + y0) - crCbF)];
                    short b0 = clampTable[((256 + y0) + cbF)];
                    // Packs as 0xRRGGBB.
                    output[outputOffset++] = (g0 << 8 | r0 << 16 | b0);

                    int y1  = planes[0][yBase + (px << 1) + 1] & 0xFF;
                    short r1 = clampTable[((256 + y1) + crF)];
                    short g1 = clampTable[((256 + y1) - crCbF)];
                    short b1 = clampTable[((256 + y1) + cbF)];
                    output[outputOffset++] = (g1 << 8 | r1 << 16 | b1);
                }
                // Odd widths leave one pixel after the pairs. Example: width 101 converts 50 pairs
                // (100 pixels), and this adds pixel 100 from chroma sample 50.
                if ((width & 1) != 0 && blocksLeftInRow == 0) {
                    int xEnd = scaled ? maxH << 3 : width;
                    int y  = planes[0][yBase + xEnd - 1]                     & 0xFF;
                    int cb = planes[1][cbBase + ((xEnd - 1) >> 1)]             & 0xFF;
                    int cr = planes[2][crBase + ((xEnd - 1) >> 1)]             & 0xFF;
                    short b = clampTable[(cbTable[cb] + y + 256)];
                    short g = clampTable[((256 + y) - (((cb - 128) * 705 + (cr - 128) * 1463 + 1024) >> 11))];
                    short r = clampTable[(crTable[cr] + y + 256)];
                    output[outputOffset++] = (r << 16 | g << 8 | b);
                }
            } else {
                // Other sampling factors, and grayscale as Cb = Cr = 128: each component's sample under the pixel.
                for (int px = 0; px < scanWidth; px++) {
                    // blockX steps in 11-bit fixed point, so a chroma plane with half the luma
                    // sampling advances one sample every two pixels. A single component uses
                    // neutral chroma 128.
                    int y = planes[0][yBase + (blockX[0] >> 11)] & 0xFF;
                    int cb = componentCount == 1 ? 128 : planes[1][cbBase + (blockX[1] >> 11)] & 0xFF;
                    int cr = componentCount == 1 ? 128 : planes[2][crBase + (blockX[2] >> 11)] & 0xFF;
                    blockX[0] += blockXStep[0];
                    blockX[1] += blockXStep[1];
                    blockX[2] += blockXStep[2];
                    int g = (cb - 128) * 705 + (cr - 128) * 1463 + 1024 >> 11;
                    output[outputOffset++] = clampTable[256 + y + crTable[cr]] << 16 | clampTable[256 + y - g] << 8 | clampTable[256 + y + cbTable[cb]];
                }
            }
        }
    }

    // ---- Huffman decoding ----

    private int decodeHuffman(int tableIdx) {
        // The fast table needs 8 bits. With fewer available, decoding starts bit by bit from a
        // 1-bit code.
        if (bitCount < 8) {
            fillBitBuffer();
            if (bitCount < 8) {
                return decodeHuffmanSlow(tableIdx, 1);
            }
        }
        // The next 8 bits index the table directly.
        int lookupIdx = bitBuffer >>> 24;
        byte lookupVal = fastLookup[tableIdx][lookupIdx];
        // A length of 8 or less is a complete code; the value 9 means the code is longer and goes
        // to the slow path.
        if (lookupVal <= 8) {
            bitBuffer <<= lookupVal;
            bitCount -= lookupVal;
            return fastLookup[tableIdx][lookupIdx + 256] & 0xFF;
        }
        return decodeHuffmanSlow(tableIdx, 9);
    }

    private int decodeHuffmanSlow(int tableIdx, int startCode) {
        // length indexes the tables by code length minus one, so reading startCode bits starts at
        // index startCode - 1.
        int length = startCode - 1;
        int code = readBits(startCode);
        if (code >= 0) {
            // A code longer than every code of its length needs another bit; a maxCodes of -1 for
            // an unused length always forces one.
            while (length < 16 && code > maxCodes[tableIdx][length]) {
                length++;
                int bit = readBits(1);
                if (bit < 0) return bit;
                code = code << 1 | bit;
            }
            // No code of 16 bits or fewer matches: the data is corrupt.
            if (length == 16) return -1;
            // Symbol index = first index for this length + distance from the length's first code.
            // Example: minCodes 4, valueOffsets 2 and code 5 give index 3.
            short minCode = valueOffsets[tableIdx][length];
            int index = (code - minCodes[tableIdx][length]) + minCode;
            return huffValues[tableIdx][index] & 0xFF;
        }
        // A negative result from readBits (-2) is passed up unchanged.
        return code;
    }

    private void resetBits() {
        // Clears DC predictors and drops any buffered bits, ready to read after a scan start or
        // restart marker.
        for (int i = 0; i < 3; i++) {
            dcPredictor[i] = 0;
        }
        bitCount = 0;
        bitBuffer = 0;
    }

    private void computeMcuCount() {
        // A one-component scan is not interleaved: each block counts as its own MCU, and a row is
        // that component's width in blocks.
        if (scanComponentCount == 1) {
            int comp = scanOrder[scanIndex];
            // Example: width 100, hSampling 1, maxH 2 give (100 + 1) / 2 = 50 pixels, which is 7
            // blocks.
            blocksLeftInRow = (((hSampling[comp] * width + maxH - 1) / maxH) + 7) >> 3;
            blocksPerMcu = 1;
            blocksDecoded[scanOrder[scanIndex]] = 0;
        } else {
            // Interleaved: blocks per MCU times MCUs per row. Example: sampling 2x2, 1x1 and 1x1
            // give 6 blocks per MCU; with paddedWidth 112 and maxH 2 that is 7 MCUs, so 42 blocks.
            blocksLeftInRow = 0;
            for (int i = 0; i < scanComponentCount; i++) {
                blocksLeftInRow += vSampling[scanOrder[i]] * hSampling[scanOrder[i]];
                blocksDecoded[scanOrder[i]] = 0;
            }
            blocksPerMcu = blocksLeftInRow;
            blocksLeftInRow *= paddedWidth / (maxH * 8);
        }
    }

    private void fillBitBuffer() {
        // Loads whole bytes only while at most 24 bits are held, so each new byte fits below the
        // existing bits.
        while (bitCount <= 24 && dataLeft > 0) {
            int b = data[dataPos] & 0xFF;
            if (b == 0xFF) {
                // 0xFF followed by 0x00 is a data byte of 0xFF, and the 0x00 is dropped. 0xFF
                // followed by anything else, or at the chunk end, stops the fill and is left in
                // the data.
                if (dataLeft < 2 || data[dataPos + 1] != 0) {
                    break;
                }
                dataPos++;
                dataLeft--;
            }
            dataPos++;
            dataLeft--;
            // Places the byte just below the held bits. Example: bitCount 10 shifts it by 14, into
            // bits 21 down to 14.
            bitBuffer |= b << (24 - bitCount);
            bitCount += 8;
        }
    }

    // ---- Main decode entry point ----

    public final int decodeData(byte[] inputData, int offset, int length, int shift, boolean headerOnly) {
        // The chunk is new on every call, but all parser state carries over from the previous
        // call.
        data = inputData;
        dataPos = offset;
        dataLeft = length;
        scaleShift = shift;

        int status = 0;
        decodeLoop:
        while (status == 0) {
            // A pending skip longer than the chunk uses up the whole chunk and returns 0, meaning
            // nothing is left to resubmit.
            while (skipBytes > 0) {
                if (skipBytes >= dataLeft) {
                    skipBytes -= dataLeft;
                    return 0;
                }
                dataPos += skipBytes;
                dataLeft -= skipBytes;
                skipBytes = 0;
            }

            switch (state) {
                // Consumes the first two bytes unchecked and starts looking for markers.
                case 0: // STATE_IDLE
                    if (dataLeft < 2) return dataLeft;
                    dataPos += 2;
                    dataLeft -= 2;
                    state = 1;
                    break;

                case 1: // STATE_SCANNING
                case 2: // STATE_SKIPPING
                    if (dataLeft < 2) return dataLeft;
                    // Runs until the state changes or a skip is set, so the outer loop can act on
                    // either.
                    while (dataLeft >= 2 && status == 0 && skipBytes == 0
                           && (state == 1 || state == 2)) {
                        if ((data[dataPos] & 0xFF) != 0xFF) {
                            dataPos++;
                            dataLeft--;
                            continue;
                        }
                        // Any byte other than 0xFF is passed over one at a time; this switch
                        // handles a marker found at dataPos.
                        switch (data[dataPos + 1] & 0xFF) {
                            case 0x00:
                            case 0xFF:
                                dataPos++;
                                dataLeft--;
                                break;

                            case 0xC0: // SOF0
                            case 0xC1: // SOF1
                                // A full SOF header up to the component count takes 10 bytes:
                                // marker (2), length (2), precision (1), height (2), width (2),
                                // count (1).
                                if (dataLeft < 4) return dataLeft;
                                segmentLeft = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                if (dataLeft < 10) return dataLeft;

                                // After moving past marker and length: +0 is precision, +1..+2
                                // height, +3..+4 width and +5 the component count.
                                dataPos += 4;
                                dataLeft -= 4;
                                segmentLeft -= 2;
                                width = ((data[dataPos + 3] & 0xFF) << 8) | (data[dataPos + 4] & 0xFF);
                                height = ((data[dataPos + 1] & 0xFF) << 8) | (data[dataPos + 2] & 0xFF);

                                // Header-only mode returns width << 16 | height and resets to the
                                // idle state.
                                if (headerOnly) {
                                    state = 0;
                                    return (width << 16) | height;
                                }

                                scaledWidth = width >> scaleShift;
                                scaledHeight = height >> scaleShift;
                                // Checked in long arithmetic, since two 16-bit sizes can multiply
                                // past the int range.
                                if ((long) scaledWidth * scaledHeight > Integer.MAX_VALUE) {
                                    state = 6;
                                    return 0;
                                }
                                pixels = new int[scaledWidth * scaledHeight];

                                componentCount = data[dataPos + 5] & 0xFF;
                                if (componentCount < 1 || componentCount > 3) {
                                    state = 6;
                                    return 0;
                                }
                                // Default tables for every component (DC 0, AC 4) until an SOS
                                // chooses others.
                                for (int i = 0; i < 3; i++) {
                                    huffSelectors[i << 1] = 0;
                                    huffSelectors[(i << 1) + 1] = 4;
                                }
                                resetBits();
                                dataPos += 6;
                                dataLeft -= 6;
                                segmentLeft -= 6;
                                // Precision, size and count are consumed; the component specs are
                                // parsed in state 3.
                                state = 3;
                                break;

                            case 0xC4: // DHT
                                // The whole DHT segment must be in this chunk. Status -2 leaves
                                // dataPos at the marker, and the final return hands back dataLeft
                                // so the segment can be resubmitted whole.
                                if (dataLeft < 4) { status = -2; break; }
                                int len2 = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                if (dataLeft < len2 + 2) { status = -2; break; }
                                len2 -= 2;
                                dataPos += 4;
                                dataLeft -= 4;

                                while (len2 > 0) {
                                    // AC tables are stored at index + 4
                                    int tableId = data[dataPos] & 0xF | (data[dataPos] & 0x10) >> 2;
                                    dataPos++;
                                    dataLeft--;
                                    len2--;

                                    // counts[i] is the number of codes that are i + 1 bits long.
                                    short[] counts = new short[16];
                                    int codeCount = 0;
                                    for (int i = 0; i < 16; i++) {
                                        counts[i] = (short) (data[dataPos + i] & 0xFF);
                                        codeCount += counts[i];
                                    }

                                    // One size entry per code in length order, ended by a 0
                                    // sentinel for the loop below.
                                    int[] huffsize = new int[codeCount + 1];
                                    int[] huffcode = new int[codeCount];
                                    int si = 0;
                                    for (int j = 0; j < 16; j++) {
                                        for (int k = 1; k <= counts[j]; k++) {
                                            huffsize[si++] = j + 1;
                                        }
                                    }
                                    huffsize[si] = 0;

                                    // Codes of one length run upward; moving to a longer length
                                    // shifts the next code left. Example: counts 0, 2, 1 give
                                    // sizes 2, 2, 3 and codes 00, 01, 100.
                                    int code = 0;
                                    si = huffsize[0];
                                    int ci = 0;
                                    while (huffsize[ci] != 0) {
                                        while (huffsize[ci] == si) {
                                            huffcode[ci++] = code;
                                            code++;
                                        }
                                        if (huffsize[ci] != 0) {
                                            while (huffsize[ci] != si) {
                                                code <<= 1;
                                                si++;
                                            }
                                        }
                                    }

                                    // For each length with codes, records the first and last code
                                    // and the index of its first symbol.
                                    minCodes[tableId] = new int[16];
                                    maxCodes[tableId] = new int[16];
                                    valueOffsets[tableId] = new short[16];
                                    int idx = 0;
                                    for (int ll = 0; ll < 16; ll++) {
                                        if (counts[ll] == 0) {
                                            maxCodes[tableId][ll] = -1;
                                        } else {
                                            valueOffsets[tableId][ll] = (short) idx;
                                            minCodes[tableId][ll] = huffcode[idx];
                                            idx += counts[ll] - 1;
                                            maxCodes[tableId][ll] = huffcode[idx];
                                            idx++;
                                        }
                                    }

                                    dataPos += 16;
                                    dataLeft -= 16;
                                    len2 -= 16;

                                    // Symbols follow the 16 counts in code order.
                                    huffValues[tableId] = new byte[codeCount];
                                    for (int ii = 0; ii < codeCount; ii++) {
                                        huffValues[tableId][ii] = data[dataPos + ii];
                                    }
                                    dataPos += codeCount;
                                    dataLeft -= codeCount;
                                    len2 -= codeCount;

                                    // Every code of 8 bits or fewer fills all 2^(8 - size) entries
                                    // that begin with it. Example: code 01 of size 2 gives p = 64,
                                    // so entries 64 to 127 get length 2 and its symbol.
                                    fastLookup[tableId] = new byte[512];
                                    for (int ii = 0; ii < 256; ii++) {
                                        fastLookup[tableId][ii] = 9;
                                    }
                                    int fillIdx = 0;
                                    for (int size = 1; size <= 8; size++) {
                                        for (int ci2 = 0; ci2 < counts[size - 1]; ci2++) {
                                            int p = huffcode[fillIdx] << (8 - size);
                                            for (int k = 0; k < 1 << (8 - size); k++) {
                                                fastLookup[tableId][p | k] = (byte) size;
                                                fastLookup[tableId][(p | k) + 256] = huffValues[tableId][fillIdx];
                                            }
                                            fillIdx++;
                                        }
                                    }
                                }
                                status = 0;
                                break;

                            case 0xD9: // EOI
                                // End of image: stops for good, and later calls return 0.
                                dataPos += 2;
                                dataLeft -= 2;
                                state = 6;
                                return 0;

                            case 0xDA: // SOS
                                // The whole SOS header must be present before anything is
                                // consumed.
                                if (dataLeft < 4) return dataLeft;
                                segmentLeft = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                if (dataLeft < segmentLeft + 2) return dataLeft;
                                scanComponentCount = data[dataPos + 4] & 0xFF;
                                if (scanComponentCount < 1 || scanComponentCount > 3) {
                                    state = 6;
                                    return 0;
                                }
                                // Marker, length and count consumed; segmentLeft already lacks the
                                // length bytes, so it drops by 3.
                                dataPos += 5;
                                dataLeft -= 5;
                                segmentLeft -= 3;

                                // Finds the frame component whose id matches. With no match, the
                                // scan position itself is used as the index.
                                for (int i = 0; i < scanComponentCount; i++) {
                                    int compId = data[dataPos] & 0xFF;
                                    scanOrder[i] = i;
                                    for (int j = 0; j < componentCount; j++) {
                                        if (compId == componentIds[j]) {
                                            scanOrder[i] = j;
                                            j = componentCount;
                                        }
                                    }
                                    // High nibble picks the DC table and low nibble the AC table,
                                    // both 0 to 3; AC ids are stored at +4.
                                    int huffTable = data[dataPos + 1] & 0xFF;
                                    if ((huffTable >> 4) > 3 || (huffTable & 0xF) > 3) {
                                        state = 6;
                                        return 0;
                                    }
                                    huffSelectors[scanOrder[i] << 1] = huffTable >> 4;
                                    huffSelectors[(scanOrder[i] << 1) + 1] = (huffTable & 0xF) + 4;
                                    dataPos += 2;
                                    dataLeft -= 2;
                                    segmentLeft -= 2;
                                }

                                // A scan starts with clear predictors and bit buffer and with all
                                // MCU counters at zero.
                                resetBits();
                                scanIndex = 0;
                                blockInRow = 0;
                                restartCount = 0;
                                mcuRowCount = 0;
                                computeMcuCount();
                                // Passes over the segment's remaining bytes, the three after the
                                // component list in a well-formed header.
                                dataPos += segmentLeft;
                                dataLeft -= segmentLeft;
                                state = 4;
                                break;

                            case 0xDB: // DQT
                                // As with DHT, the whole segment must be in this chunk or it is
                                // resubmitted.
                                if (dataLeft < 4) { status = -2; break; }
                                int len = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                if (dataLeft < len + 2) { status = -2; break; }
                                dataPos += 4;
                                dataLeft -= 4;
                                len -= 2;

                                while (len > 0) {
                                    // High nibble nonzero means 16-bit entries, low nibble the
                                    // table id.
                                    int prec = data[dataPos] & 0xF0;
                                    int qTableId = data[dataPos] & 0xF;
                                    if (qTableId > 3) {
                                        state = 6;
                                        return 0;
                                    }
                                    dataPos++;
                                    dataLeft--;
                                    len--;
                                    quantTables[qTableId] = new int[64];

                                    // Entries arrive in stream order; zigzag[k] fetches natural
                                    // position k, which is then multiplied by quantScales[k].
                                    if (prec != 0) {
                                        // 16-bit quantization
                                        for (int k = 0; k < 64; k++) {
                                            int zigIdx = zigzag[k];
                                            quantTables[qTableId][k] = ((((data[dataPos + (zigIdx << 1)] & 0xFF) << 8) | (data[dataPos + (zigIdx << 1) + 1] & 0xFF)) * quantScales[k]);
                                        }
                                        dataPos += 128;
                                        dataLeft -= 128;
                                        len -= 128;
                                    } else {
                                        // 8-bit quantization
                                        for (int k = 0; k < 64; k++) {
                                            int zigIdx = zigzag[k];
                                            quantTables[qTableId][k] = (data[zigIdx + dataPos] & 0xFF) * quantScales[k];
                                        }
                                        dataPos += 64;
                                        dataLeft -= 64;
                                        len -= 64;
                                    }
                                }
                                status = 0;
                                break;

                            case 0xDD: // DRI
                                // skipBytes takes the segment length; after the 4 bytes read here
                                // the remainder is skipped.
                                if (dataLeft < 4) return dataLeft;
                                skipBytes = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                if (dataLeft < 6) return dataLeft;
                                restartInterval = ((data[dataPos + 4] & 0xFF) << 8) | (data[dataPos + 5] & 0xFF);
                                restartCount = 0;
                                dataPos += 6;
                                dataLeft -= 6;
                                skipBytes -= 4;
                                break;

                            default:
                                // Skip unknown marker segment
                                if (dataLeft < 4) return dataLeft;
                                // The segment body is skipped through skipBytes, which may span
                                // chunks.
                                skipBytes = ((data[dataPos + 2] & 0xFF) << 8) | (data[dataPos + 3] & 0xFF);
                                dataPos += 4;
                                dataLeft -= 4;
                                skipBytes -= 2;
                                break;
                        }
                    }
                    break;

                case 3: { // STATE_SOF_PARSED
                    // Three bytes per component: id, sampling byte and quantization table id.
                    if (dataLeft < componentCount * 3) return dataLeft;
                    for (int i = 0; i < componentCount; i++) {
                        componentIds[i] = data[dataPos] & 0xFF;
                        int sampling = data[dataPos + 1] & 0xFF;
                        int vS = sampling & 0xF;
                        int hS = sampling >>> 4;
                        int qSel = data[dataPos + 2] & 0xFF;
                        // Sampling factors outside 1 to 4 or a table id above 3 end decoding.
                        if (hS < 1 || hS > 4 || vS < 1 || vS > 4 || qSel > 3) {
                            state = 6;
                            return 0;
                        }
                        if (hS > maxH) maxH = hS;
                        if (vS > maxV) maxV = vS;
                        hSampling[i] = hS;
                        vSampling[i] = vS;
                        quantSelectors[i] = qSel;
                        dataPos += 3;
                        dataLeft -= 3;
                        segmentLeft -= 3;
                    }

                    // Any unread part of the SOF segment is skipped before marker scanning
                    // resumes.
                    if (segmentLeft > 0) {
                        skipBytes = segmentLeft;
                    }

                    for (int i = 0; i < componentCount; i++) {
                        // Example: width 100, hSampling 1, maxH 2 give 50 pixels, which is 7
                        // blocks.
                        blocksPerLine[i] = ((hSampling[i] * width + maxH - 1) / maxH + 7) >> 3;
                        if (scaleShift == 0) {
                            // Unscaled, a plane holds one MCU row of this component; scaled, it
                            // holds one MCU.
                            planes[i] = new byte[blocksPerLine[i] * 64 * vSampling[i]];
                        } else {
                            planes[i] = new byte[64 * vSampling[i] * hSampling[i]];
                        }
                    }

                    mcuRowCount = 0;
                    if (componentCount > 1) {
                        // Example: width 100 with maxH 2 rounds up to 112, which is 7 MCUs.
                        paddedWidth = (maxH << 3) * ((width + maxH * 8 - 1) / (maxH << 3));
                        paddedHeight = (maxV << 3) * ((height + maxV * 8 - 1) / (maxV << 3));
                    }
                    // Back to marker scanning to find DHT, DQT and SOS.
                    state = 2;
                    break;
                }

                case 4: { // STATE_SCANNING_DATA
                    short[] coeffs = new short[64];
                    // One MCU of RGB, allocated once and reused.
                    if (scaleShift != 0 && scaleBuffer == null) {
                        scaleBuffer = new int[(maxV * maxH) << 6];
                    }

                    do {
                        int comp = scanOrder[scanIndex];
                        for (int i = 0; i < 64; i++) {
                            coeffs[i] = 0;
                        }

                        // Input position and bit state are saved so that a block cut off by the
                        // chunk end can be rolled back and decoded again from its start next call.
                        int savedLeft = dataLeft;
                        int savedBuf = bitBuffer;
                        int savedBits = bitCount;

                        // DC coefficient
                        int code = decodeHuffman(huffSelectors[comp << 1]);
                        // A negative code is either -2 (more data) or -1 (bad code). Rollback
                        // restores the block start, and the loop ends with that status.
                        if (code < 0) {
                            dataPos -= (savedLeft - dataLeft);
                            dataLeft = savedLeft;
                            bitBuffer = savedBuf;
                            bitCount = savedBits;
                            status = code;
                            continue decodeLoop;
                        }

                        // The DC code is the count of difference bits that follow.
                        int magnitude = readBits(code);
                        if (magnitude < 0) {
                            dataPos -= (savedLeft - dataLeft);
                            dataLeft = savedLeft;
                            bitBuffer = savedBuf;
                            bitCount = savedBits;
                            status = magnitude;
                            continue decodeLoop;
                        }

                        // The difference plus the component's predictor gives the absolute DC.
                        coeffs[0] = (short) (receiveExtend(code, magnitude) + dcPredictor[comp]);

                        // AC coefficients
                        int acTable = huffSelectors[(comp << 1) + 1];
                        // AC coefficients are stored in stream order; idctBlock maps them through
                        // zigzag.
                        for (int coeffIdx = 1; coeffIdx < 64; coeffIdx++) {
                            code = decodeHuffman(acTable);
                            if (code < 0) {
                                dataPos -= (savedLeft - dataLeft);
                                dataLeft = savedLeft;
                                bitBuffer = savedBuf;
                                bitCount = savedBits;
                                status = code;
                                continue decodeLoop;
                            }

                            // High nibble is the run of zeros, low nibble the size in bits.
                            int numZeros = code >> 4;
                            code = code & 0xF;
                            // Size 0 with run 15 skips 16 positions (15 here plus the loop step);
                            // size 0 with any other run ends the block.
                            if (code == 0) {
                                if (numZeros != 15) break;
                                coeffIdx += numZeros;
                            } else {
                                magnitude = readBits(code);
                                if (magnitude < 0) {
                                    dataPos -= (savedLeft - dataLeft);
                                    dataLeft = savedLeft;
                                    bitBuffer = savedBuf;
                                    bitCount = savedBits;
                                    status = magnitude;
                                    continue decodeLoop;
                                }
                                coeffIdx += numZeros;
                                // A run past the end is clamped so the value lands in the last
                                // slot.
                                if (coeffIdx >= 64) {
                                    coeffIdx = 63;
                                }
                                coeffs[coeffIdx] = (short) receiveExtend(code, magnitude);
                            }
                        }
                        // Only commit the DC predictor once the whole block decoded
                        dcPredictor[comp] = coeffs[0];

                        // Compute output position
                        int mcuX = blocksDecoded[comp] / (vSampling[comp] * hSampling[comp]);
                        // Within this MCU row: mcuX is the MCU, blockInMcu the block within it
                        // (row-major, hSampling wide) and totalX the block column. Example: 2x2
                        // sampling, blocksDecoded 6 gives mcuX 1, blockInMcu 2, totalX 2.
                        int blockInMcu = blocksDecoded[comp] % (vSampling[comp] * hSampling[comp]);
                        int totalX = mcuX * hSampling[comp] + (blockInMcu % hSampling[comp]);

                        // Blocks past the plane's width are still decoded, keeping the bit stream
                        // in step, but are not stored.
                        if (totalX < blocksPerLine[comp]) {
                            if (scaleShift == 0) {
                                // Column times 8 plus block row times 8 lines of the plane.
                                // Example: totalX 2, block row 1, blocksPerLine 14 give 16 + 896 =
                                // 912.
                                int outPos = (totalX * 8 + ((blockInMcu / hSampling[comp]) * blocksPerLine[comp] * 8) * 8);
                                idctBlock(comp, coeffs, planes[comp], outPos, blocksPerLine[comp] * 8);
                            } else {
                                // Same layout inside a one-MCU plane whose lines are hSampling*8
                                // wide.
                                int outPos = ((blockInMcu / hSampling[comp]) * (hSampling[comp] << 6)) + ((blockInMcu % hSampling[comp]) << 3);
                                idctBlock(comp, coeffs, planes[comp], outPos, hSampling[comp] << 3);
                            }
                        }
                        blocksDecoded[comp]++;
                        blocksLeftInRow--;

                        // In scaled mode each finished MCU is converted and then subsampled
                        // straight into pixels.
                        if (blocksLeftInRow % blocksPerMcu == 0 && scaleShift != 0) {
                            outputMcuRow(true);
                            // pendingPos is a full-size offset; dividing by width gives the MCU's
                            // corner, which is then shifted into output coordinates.
                            int pixelX = pendingPos % width;
                            int pixelY = pendingPos / width;
                            int scaledX = pixelX >> scaleShift;
                            int scaledY = pixelY >> scaleShift;
                            int outOff = scaledX + scaledWidth * scaledY;
                            int srcOff = 0;

                            // Takes every 2^scaleShift-th pixel of every 2^scaleShift-th line.
                            // Example: shift 1 turns a 16x16 MCU into 8x8. Lines below
                            // scaledHeight are dropped.
                            for (int oy = 0; oy < (maxV << 3) >> scaleShift; oy++) {
                                if (oy + scaledY >= scaledHeight) break;
                                for (int ox = 0; ox < scanWidth >> scaleShift; ox++) {
                                    pixels[outOff + ox] = scaleBuffer[srcOff + (ox << scaleShift)];
                                }
                                outOff += scaledWidth;
                                // Moves the source down by 2^scaleShift lines of MCU width.
                                srcOff += (maxH << 3) << scaleShift;
                            }
                            pendingPos = -1;
                        }

                        // A whole MCU row is done; unscaled mode converts it now.
                        if (blocksLeftInRow == 0) {
                            if (scaleShift == 0) {
                                outputMcuRow(false);
                            }
                            mcuRowCount++;
                            if (scanComponentCount > 1) {
                                // An interleaved scan ends after paddedHeight / (maxV*8) MCU rows
                                // and goes back to marker scanning.
                                if (mcuRowCount >= paddedHeight / (maxV * 8)) {
                                    state = 2;
                                    status = 0;
                                    continue decodeLoop;
                                }
                            } else if (scanComponentCount == 1
                                    && mcuRowCount >= (((vSampling[comp] * height + maxV - 1) / maxV) + 7) >> 3) {
                                state = 2;
                                status = 0;
                                continue decodeLoop;
                            }
                            // Resets the block counts for the next MCU row.
                            computeMcuCount();
                        }
                        blockInRow++;
                        // After a component's hSampling*vSampling blocks, or after every block in
                        // a one-component scan, the next scan component follows.
                        if (blockInRow >= vSampling[comp] * hSampling[comp] || scanComponentCount == 1) {
                            blockInRow = 0;
                            scanIndex++;
                            if (scanIndex >= scanComponentCount) {
                                scanIndex = 0;
                                // A full pass over the scan components is one MCU, counted toward
                                // the restart interval.
                                restartCount++;
                            }
                        }
                    } while (restartCount != restartInterval || restartInterval <= 0);

                    // The restart interval is done: predictors and bits are reset and the restart
                    // marker must be found.
                    restartCount = 0;
                    resetBits();
                    state = 5;
                    status = 0;
                    break;
                }

                case 5: // STATE_FINDING_RST
                    while (state == 5) {
                        if (dataLeft < 2) return dataLeft;
                        // Passes over data bytes and stuffed 0xFF 0x00 pairs until a real marker
                        // appears.
                        if ((data[dataPos] & 0xFF) != 0xFF || data[dataPos + 1] == 0) {
                            dataPos++;
                            dataLeft--;
                        } else {
                            int rstMarker = data[dataPos + 1] & 0xFF;
                            // A marker outside RST0 to RST7 is left unconsumed so that marker
                            // scanning handles it, for example EOI.
                            if (rstMarker < 0xD0 || rstMarker > 0xD7) {
                                state = 2; // not a restart marker, back to scanning
                            } else {
                                state = 4; // found restart marker, resume scan
                                dataPos += 2;
                                dataLeft -= 2;
                            }
                        }
                    }
                    break;

                case 6: // STATE_DONE
                    return 0;
            }
        }

        // Running out of data (-2) becomes the count of bytes left to resubmit; -1 for a bad code
        // is returned as it is.
        if (status == -2) {
            status = dataLeft;
        }
        return status;
    }
}
