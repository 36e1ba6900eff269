import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

/**
 * PngEncoder converts an image into PNG or BMP image bytes.
 */
public final class PngEncoder {
    
    /** The CRC calculation engine. */
    private static CRC32 crc = new CRC32();
        
    /**
     * Reverse bytes of an integer.
     * @param in The integer to reverse.
     * @return The reversed byte in the integer.
     */
    private static int reverseBytes(int in) {
        // Swaps byte order, so 0x11223344 becomes 0x44332211. DataOutputStream writes big-endian,
        // and the swap turns that into the little-endian fields BMP uses.
        int b1 = in & 0xFF;
        int b2 = (in >> 8) & 0xFF;
        int b3 = (in >> 16) & 0xFF;
        int b4 = in >>> 24;
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }    
    
    /**
     * Predict a byte value with the given PNG filter type from its 
     * left (a), upper (b) and upper left (c) neighbours.
     */
    private static int predictFilter(int type, int a, int b, int c) {
        // Types are the PNG filters none, sub, up, average and Paeth; any other type predicts 0
        // like none.
        switch (type) {
            case 0:
                return 0;
            case 1:
                return a;
            case 2:
                return b;
            case 3:
                // Average rounds down: a 3 and b 4 predict 3.
                return (a + b) / 2;
            case 4: {
                int p = a + b - c;
                int pa = Browser.absValue(p - a);
                int pb = Browser.absValue(p - b);
                int pc = Browser.absValue(p - c);
                // Ties prefer a, then b, then c. A decoder makes the same choice, so changing the
                // order would corrupt the image.
                if (pa <= pb && pa <= pc) {
                    return a;
                } else if (pb <= pc) {
                    return b;
                } else {
                    return c;
                }
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Perform short value reversal. 
     */    
    private static short reverseShort(short a) {
        // Swaps the two bytes, so 0x0018 becomes 0x1800.
        int pa = (a & 0x00FF);
        int pb = (a >> 8) & 0x00FF;
        return (short)((pa << 8) | pb);
    }        
    
    /**
     * Write a data chunk to the PNG stream.
     */
    private static void writeChunk(DataOutputStream outPng, byte[] rawChunk) throws IOException {
        // rawChunk starts with the 4-byte chunk type, which the length excludes but the CRC
        // covers.
        outPng.writeInt(rawChunk.length - 4);
        outPng.write(rawChunk);
        crc.reset();
        crc.update(rawChunk);
        outPng.writeInt((int)crc.getValue());
    }
    
    /**
     * Write the image as a PNG to the specified stream.
     * @param drawTarget The image to encode.
     * @param outPng Stream to represent image on.
     * @param cols PNG color type (0, 2, 3, 4 or 6; 7 for a palette with alpha).
     * @param filter Filter used on scanlines (special value -1).
     * @param deflateLevel Compression level used to compress image.
     * @param updateProgress Flag to indicate whether to show the progress indicator or not.
     */    
    private static void writePng(Image drawTarget, DataOutputStream outPng, int cols, int filter, int deflateLevel, boolean updateProgress) throws IOException {
        
        // Determine and check selected PNG color type.
        if ((cols != 0) && (cols != 2) && (cols != 3) && (cols != 4) && (cols != 6) && (cols != 7)) {
            throw new IllegalArgumentException(Integer.toString(cols));
        }
        
        // Show the progress indicator.
        if (updateProgress) {
            Browser.instance.showProgress(true, Browser.instance.activeWindow);
        }

        // Initialise some working variables.
        boolean hasAlpha = false;
        
        // Type 7 is a palette image with an alpha channel.
        if (cols == 7) {
            // Type 7 is not a PNG color type; it is written as palette type 3 plus a chunk of
            // alpha values.
            cols = 3;
            hasAlpha = true;
        }
        if (cols == 3) {
            // Palette images always use filter 0. Filters above 4 switch to trying every filter on
            // each line.
            filter = 0;
        } else if (filter > 4) {
            filter = -1;
        }
        int w = drawTarget.getWidth();
        int h = drawTarget.getHeight();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(byteStream);

        // Print the PNG file signature.
        outPng.writeLong(-8552249625308161526L);

        // Write the PNG header chunk.
        ds.writeInt(1229472850);
        // Width, height, 8 bits per sample, the color type, then compression, filter and interlace
        // methods, all 0.
        ds.writeInt(w);
        ds.writeInt(h);
        ds.writeByte(8);
        ds.writeByte(cols);
        ds.writeByte(0);
        ds.writeByte(0);
        ds.writeByte(0);
        // ds writes into byteStream, so it is reset after every chunk for the next chunk's type
        // and data.
        writeChunk(outPng, byteStream.toByteArray());
        byteStream.reset();

        // Write the palette chunk if necessary.
        ColorQuantizer quantizer = null;
        if (cols == 3) {
            quantizer = new ColorQuantizer(drawTarget, 256, 711512, true, hasAlpha, null);
            int[] plte = quantizer.palette();
            ds.writeInt(1347179589);
            for (int i = 0; i < plte.length; i++) {
                // DataOutputStream.write keeps only the low 8 bits, so these shifts emit red,
                // green and blue.
                ds.write(plte[i] >> 16);
                ds.write(plte[i] >> 8);
                ds.write(plte[i]);
            }
            writeChunk(outPng, byteStream.toByteArray());
            byteStream.reset();
            if (hasAlpha) {
                ds.writeInt(1951551059);
                for (int i = 0; i < plte.length; i++) {
                    // One alpha byte per palette entry, in palette order.
                    ds.write(plte[i] >> 24);
                }
                writeChunk(outPng, byteStream.toByteArray());
                byteStream.reset();
            }	
        }
        
        // Write the IDAT chunk header (half way through).
        ds.writeInt(1229209940);
        // The IDAT type is already in byteStream and compressed data is appended after it, so
        // every chunk handed to writeChunk starts with its type.
        DeflaterOutputStream cs = new DeflaterOutputStream(byteStream, new Deflater(deflateLevel, false));

        // Init an array to hold the current and previous pixel data
        // values as well as a row of data from the source image.
        int bpc;
        // Bytes per pixel: 4 for RGBA, 3 for RGB, 2 for gray with alpha, 1 for gray or a palette
        // index. For w 10 with RGB a line holds 31 bytes including the filter byte.
        switch (cols) {
            case 6:
                bpc = 4;
                break;
            case 2:
                bpc = 3;
                break;
            case 4:
                bpc = 2;
                break;
            case 0:
            case 3:
                bpc = 1;
                break;
            default:
                bpc = 4;
        }
        // Index 0 of each line is the filter type byte, so pixel data starts at 1. prior starts as
        // zeros, the line PNG assumes above the first row.
        int[] curr = new int[(w * bpc) + 1];
        int[] prior = new int[(w * bpc) + 1];
        int[] rawLine = new int[w];
        byte[][] filtered = new byte[5][(w * bpc) + 1];
        int[] filteredSums = new int[filtered.length];
        int[] filterCounts = new int[filtered.length];

        // Loop over all scanlines in the raw image data.
        for (int y = 0; y < h; y++) {
            drawTarget.getRGB(rawLine, 0, w, 0, y, w, 1);            
            if (cols == 0) {
                int b = 0;
                for (int x = 0; x < w; x++) {
                    b++;
                    // Gray is the plain mean of the three channels: pure red gives (255 + 0 + 0) /
                    // 3 = 85.
                    curr[b] = (((rawLine[x] >> 16) & 0xFF) + ((rawLine[x] >> 8) & 0xFF) + (rawLine[x] & 0xFF)) / 3;
                }
            } else if (cols == 2) {
                int b = 0;
                for (int x = 0; x < w; x++) {
                    b++;
                    curr[b] = (rawLine[x] >> 16) & 0xFF;
                    b++;
                    curr[b] = (rawLine[x] >> 8) & 0xFF;
                    b++;
                    curr[b] = rawLine[x] & 0xFF;
                }
            } else if (cols == 3) {
                int b = 0;
                for (int x = 0; x < w; x++) {
                    b++;
                    curr[b] = quantizer.nearestColor(rawLine[x]);
                }
            } else if (cols == 4) {
                int b = 0;
                for (int x = 0; x < w; x++) {
                    b++;
                    curr[b] = (((rawLine[x] >> 16) & 0xFF) + ((rawLine[x] >> 8) & 0xFF) + (rawLine[x] & 0xFF)) / 3;
                    b++;
                    // The unsigned shift leaves alpha in 0..255.
                    curr[b] = rawLine[x] >>> 24;
                }
            } else if (cols == 6) {
                int b = 0;
                for (int x = 0; x < w; x++) {
                    b++;
                    curr[b] = (rawLine[x] >> 16) & 0xFF;
                    b++;
                    curr[b] = (rawLine[x] >> 8) & 0xFF;
                    b++;
                    curr[b] = rawLine[x] & 0xFF;
                    b++;
                    curr[b] = rawLine[x] >>> 24;
                }
            }

            // Special value -1 makes the PNG encoder run much slower
            // because it tries every filter and keeps the one with
            // the smallest sum of absolute values.
            for (int f = filter >= 0 ? filter : 0; f < filtered.length; f++) {
                filtered[f][0] = (byte)f;
                filteredSums[f] = 0;        

                // Apply predictive filter to the first pixel, which has no left neighbour.
                for (int fx = 1; fx <= bpc; fx++) {
                    // Left and upper-left count as 0 for the first pixel. The byte cast keeps the
                    // difference modulo 256, as PNG filtering does.
                    filtered[f][fx] = (byte)(curr[fx] - predictFilter(f, 0, prior[fx], 0));
                    if (filter == -1) {
                        // Summing the signed byte value makes small negative differences count as
                        // small.
                        filteredSums[f] += Browser.absValue(filtered[f][fx]);
                    }
                }

                // Apply predictive filter to the remaining bytes.
                for (int fx = bpc + 1; fx < (curr.length); fx++) {
                    filtered[f][fx] = (byte)(curr[fx] - predictFilter(f, curr[fx - bpc], prior[fx], prior[fx - bpc]));
                    if (filter == -1) {
                        filteredSums[f] += Browser.absValue(filtered[f][fx]);
                    }
                }

                // If not using adaptive filtering don't try any other 
                // filters because we have used the requested filter 
                // on this line.
                if (filter >= 0) {
                    break;
                }
            }
            
            // Save the scanline just processed and initialise the best 
            // filter to the selected one (if not looking for best).
            System.arraycopy(curr, 0, prior, 0, curr.length);
            int best = filter >= 0 ? filter: 0;             
            for (int f = filter >= 0 ? filter : 1; f < filtered.length; f++) {
                // Determine whether this filter is better than the current 
                // best one.         
                if (filteredSums[f] < filteredSums[best]){
                    best = f;
                }
            }

            // Write out the filtered scanline.
            cs.write(filtered[best]);
            filterCounts[best]++;            

            // Push the deflated data to the PNG output stream if necessary.         
            if (byteStream.size() >= 65536) {
                writeChunk(outPng, byteStream.toByteArray());
                byteStream.reset();
                ds.writeInt(1229209940);
            }

        }
        
        // Signal that the tracked work is done.
        Browser.progressDone();
        
        // Run the Garbage Collector to improve memory allocation.
        System.gc();        

        // Tidy up the deflater and IDAT chunk.
        cs.finish();
        writeChunk(outPng, byteStream.toByteArray());
        byteStream.reset();

        // Write the IEND chunk.
        ds.writeInt(1229278788);
        writeChunk(outPng, byteStream.toByteArray());
        byteStream.close();
        
        // Run the Garbage Collector to improve memory allocation.
        System.gc();
    }
     
    /**
     * Convert the specified image to raw PNG bytes.
     * @param imgToConvert Image to encode.
     * @return PNG bytes for the specified image, or null on failure.
     */    
    public static byte[] toPngBytes(Image imgToConvert) {      
        byte[] rawPngBytes = null;
        try {
            // Any failure, including an Error, yields null.
            rawPngBytes = encodeRgbPng(imgToConvert, false);
        } catch (Throwable ignored) {
        }
        return rawPngBytes;
    }  
     
    /**
     * Convert the specified image to raw PNG bytes of the specified
     * color type, line filtering strategy, and compression level.
     * @param drawTarget Image to encode.
     * @param cols PNG color type (0, 2, 3, 4 or 6; 7 for a palette with alpha).
     * @param filter Filter used on scanlines (special value -1).
     * @param deflateLevel Compression level used to compress image.
     * @param updateProgress Flag to indicate whether to show the progress indicator or not.
     * @return PNG bytes of the image.
     */    
    public static byte[] encodePng(Image drawTarget, int cols, int filter, int deflateLevel, boolean updateProgress) throws IOException {
        ByteArrayOutputStream rawPngBytes = new ByteArrayOutputStream();
        DataOutputStream dataOutPng = new DataOutputStream(rawPngBytes);
        writePng(drawTarget, dataOutPng, cols, filter, deflateLevel, updateProgress);
        byte[] pngBytes = rawPngBytes.toByteArray();
        dataOutPng.close();
        return pngBytes;
    }
 
    /**
     * Encode image as an 24-bit RGB PNG image.
     * 
     * @param drawTarget Image to encode.
     * @param updateProgress Flag to indicate whether to show the progress indicator or not.
     * @return Image data in 24 bit RGB PNG format
     */
    public static byte[] encodeRgbPng(Image drawTarget, boolean updateProgress) throws IOException {
        // Color type 2 is RGB without alpha, and every line uses filter 0.
        return encodePng(drawTarget, 2, 0, -1, updateProgress);
    }
    
    /**
     * Convert an image to a 24 bit BMP file.
     * 
     * @param drawTarget Image to encode.
     * @param updateProgress Flag to indicate whether to show the progress indicator or not.
     * @return BMP bytes for the specified image
     */
    public static byte[] encodeBmp(Image drawTarget, boolean updateProgress) throws IOException {

        // Show the progress indicator.
        if (updateProgress) {
            Browser.instance.showProgress(true, Browser.instance.activeWindow);
        }

        int w = drawTarget.getWidth();
        int h = drawTarget.getHeight();
        // Each row is padded to a multiple of four bytes.
        int pad = 4 - (w * 3 % 4);
        if (pad == 4) {
            pad = 0;
        }
        // 54 bytes of headers: the 14-byte file header plus the 40-byte info header written below.
        // The length check at the end compares against this total.
        int fileSize = ((w * 3) + pad) * h + 54;
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream(fileSize);
        DataOutputStream out = new DataOutputStream(bufOut);

        out.writeByte((byte) 'B');
        out.writeByte((byte) 'M');
        // BMP fields are little-endian, hence the byte reversal.
        out.writeInt(reverseBytes(fileSize));
        out.writeInt(0);
        out.writeInt(reverseBytes(54));
        out.writeInt(reverseBytes(40));
        out.writeInt(reverseBytes(w));
        out.writeInt(reverseBytes(h));
        // One plane and 24 bits per pixel. The six zero ints leave compression, image size, both
        // resolutions and both color counts at 0.
        out.writeShort(reverseShort((short) 1));
        out.writeShort(reverseShort((short) 24)); 
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);

        int[] rgb = new int[w];
        // A positive height means rows are stored bottom to top.
        for (int y = h - 1; y >= 0; y--) {
            drawTarget.getRGB(rgb, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int pixel = rgb[x];
                byte b = (byte) (pixel & 0xFF);
                byte g = (byte) ((pixel >>> 8) & 0xFF);
                byte r = (byte) ((pixel >>> 16) & 0xFF);
                // Each pixel is written blue, green, red.
                out.writeByte(b);
                out.writeByte(g);
                out.writeByte(r);
            }
            for (int x = 0; x < pad; x++) {
                out.writeByte(0);
            }
        }

        // Signal that the tracked work is done.
        Browser.progressDone();

        byte[] retVal = bufOut.toByteArray();
        bufOut.close();

        // The bytes written must match the size computed for the header.
        if (retVal.length != fileSize) {
            throw new RuntimeException("bad math");
        }

        return retVal;
    }    
}
