/*
 * Compares JpegDecoder with ImageIO's JPEG reader on pictures that ImageIO's writer encodes at
 * quality 100. The writer is given chosen luma sampling factors and, optionally, a restart
 * interval. Each picture is decoded at scale shifts 0 to 3 and compared, pixel by pixel, with the
 * reference at the matching source position, within a mean and a maximum error per channel.
 * Further tests hand-build an EXIF block to check that the thumbnail is returned while the main
 * image's size is recorded, and decode a picture through UiPainter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JpegDecoderTest {

    private static final int W = 61;
    private static final int H = 45;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** A gradient with a wave in blue, odd-sized so MCUs are cut at the right and bottom edges. */
    static BufferedImage picture(int w, int h, boolean gray) {
        BufferedImage img = new BufferedImage(w, h, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Blue swings between 28 and 228 (128 plus or minus 100), so it stays in byte
                // range. Red rises with x and green with y, which lets a pixel's position be
                // checked from its colour.
                int b = (int) (128 + 100 * Math.sin(x / 5.0 + y / 7.0));
                img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | b);
            }
        }
        return img;
    }

    /** Baseline JPEG at quality 100, luma sampled h x v (chroma 1 x 1), with a restart interval if > 0. */
    static byte[] jpeg(BufferedImage img, int h, int v, int restart) throws Exception {
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(1f);
        // The default metadata for this image and param is edited as a DOM tree in the native JPEG
        // format and then written back.
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        String format = "javax_imageio_jpeg_image_1.0";
        Element tree = (Element) meta.getAsTree(format);
        NodeList comps = tree.getElementsByTagName("componentSpec");
        // Component 0 (luma) gets the chosen factors and any chroma components get 1 by 1. A
        // grayscale picture has only the luma component.
        for (int i = 0; i < comps.getLength(); i++) {
            ((Element) comps.item(i)).setAttribute("HsamplingFactor", String.valueOf(i == 0 ? h : 1));
            ((Element) comps.item(i)).setAttribute("VsamplingFactor", String.valueOf(i == 0 ? v : 1));
        }
        if (restart > 0) {
            // The restart interval counts MCUs, and its node is inserted ahead of the sof node in
            // the tree.
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restart));
            org.w3c.dom.Node sof = tree.getElementsByTagName("sof").item(0);
            sof.getParentNode().insertBefore(dri, sof);
        }
        // Without this call the writer would use the unedited defaults.
        meta.setFromTree(format, tree);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(img, null, meta), param);
        // Closing flushes the memory-cached stream into bytes before they are returned.
        out.close();
        writer.dispose();
        return bytes.toByteArray();
    }

    /** Decodes at every scale and compares with Java's own decoder at the sampled positions. */
    private static void decodesLikeImageIO(String kind, byte[] data, boolean gray, int meanLimit, int maxLimit) throws Exception {
        // The reference is decoded once at full size and sampled at scaled positions below.
        BufferedImage ref = ImageIO.read(new ByteArrayInputStream(data));
        for (int shift = 0; shift <= 3; shift++) {
            JpegDecoder d = new JpegDecoder();
            // the size probe first, then the decode on the same object, as UiPainter does
            assertEquals(W << 16 | H, d.decodeData(data, 0, data.length, shift, true));
            assertEquals(0, d.decodeData(data, 0, data.length, shift, false));
            assertEquals(W >> shift, d.scaledWidth);
            assertEquals(H >> shift, d.scaledHeight);
            long sum = 0;
            int max = 0;
            for (int y = 0; y < d.scaledHeight; y++) {
                for (int x = 0; x < d.scaledWidth; x++) {
                    int p = d.pixels[y * d.scaledWidth + x];
                    // Each scaled pixel is compared with the top-left source pixel of its block. A
                    // gray sample times 0x10101 repeats the byte into red, green and blue.
                    int q = gray ? ref.getRaster().getSample(x << shift, y << shift, 0) * 0x10101 : ref.getRGB(x << shift, y << shift);
                    // s takes 0, 8 and 16, covering blue, green and red. Alpha is not compared.
                    for (int s = 0; s < 24; s += 8) {
                        int e = Math.abs((p >> s & 255) - (q >> s & 255));
                        sum += e;
                        max = Math.max(max, e);
                    }
                }
            }
            String at = kind + " at 1/" + (1 << shift);
            // The mean is tested without division: the error sum must not exceed the limit times
            // three channels times the pixel count, and 3L keeps the product in long.
            assertTrue(at + ": mean error " + sum / (3.0 * d.pixels.length), sum <= meanLimit * 3L * d.pixels.length);
            assertTrue(at + ": max error " + max, max <= maxLimit);
        }
    }

    @Test
    public void everySamplingKindDecodesToThePictureAtEveryScale() throws Exception {
        BufferedImage colour = picture(W, H, false);
        // the chroma of subsampled kinds is upsampled by repetition here, by interpolation in ImageIO
        decodesLikeImageIO("4:2:0", jpeg(colour, 2, 2, 0), false, 5, 32);
        decodesLikeImageIO("4:2:2", jpeg(colour, 2, 1, 0), false, 5, 32);
        decodesLikeImageIO("4:4:0", jpeg(colour, 1, 2, 0), false, 5, 32);
        decodesLikeImageIO("4:4:4", jpeg(colour, 1, 1, 0), false, 1, 8);
        decodesLikeImageIO("grayscale", jpeg(picture(W, H, true), 1, 1, 0), true, 1, 8);
    }

    @Test
    public void restartMarkersAreCrossed() throws Exception {
        // With 16 by 16 MCUs the picture has 4 * 3 = 12 MCUs, so interval 2 gives six intervals.
        // Grayscale has 8 * 6 = 48 MCUs of 8 by 8, so interval 3 gives sixteen.
        decodesLikeImageIO("4:2:0 restart 2", jpeg(picture(W, H, false), 2, 2, 2), false, 5, 32);
        decodesLikeImageIO("grayscale restart 3", jpeg(picture(W, H, true), 1, 1, 3), true, 1, 8);
    }

    /** A JPEG whose EXIF holds IFD0 with one orientation tag and IFD1 with the thumbnail, IFD1 pointing on to next. */
    private static byte[] withExif(byte[] main, byte[] thumb, int next) throws Exception {
        // TIFF, big-endian
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tiff);
        // "MM" marks big-endian byte order, 42 is the TIFF magic, and IFD0 starts at offset 8.
        t.writeBytes("MM");
        t.writeShort(42);
        t.writeInt(8);
        t.writeShort(1);
        t.writeShort(0x0112);
        t.writeShort(3);
        t.writeInt(1);
        // A SHORT value 1 sits left-justified in the four-byte value field, so big-endian it is
        // written as 1 << 16.
        t.writeInt(1 << 16);
        // IFD0's two-byte count plus one twelve-byte entry end at 22, and this four-byte link puts
        // IFD1 at 26.
        t.writeInt(26);
        t.writeShort(2);
        // 0x0201 and 0x0202 are the EXIF tags for the thumbnail's offset and byte length, both
        // LONG (type 4).
        t.writeShort(0x0201);
        t.writeShort(4);
        t.writeInt(1);
        t.writeInt(56);
        t.writeShort(0x0202);
        t.writeShort(4);
        t.writeInt(1);
        t.writeInt(thumb.length);
        t.writeInt(next);
        // IFD1 runs from 26: 2 + 2 * 12 + 4 bytes end at 56, where the thumbnail starts, as the
        // offset above says.
        assertEquals(56, tiff.size());
        t.write(thumb);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeShort(0xFFD8);
        f.writeShort(0xFFE1);
        // The APP1 length counts its own two bytes, the six-byte "Exif" header and the TIFF data.
        f.writeShort(2 + 6 + tiff.size());
        f.writeBytes("Exif");
        f.writeShort(0);
        f.write(tiff.toByteArray());
        // Skips the main image's own SOI, since the file already begins with one.
        f.write(main, 2, main.length - 2);
        return file.toByteArray();
    }

    /**
     * The timeout makes a decoder that keeps following a looping IFD chain fail instead of
     * hanging.
     */
    @Test(timeout = 20000)
    public void theExifThumbnailAndTheImageSizeAreRead() throws Exception {
        byte[] main = jpeg(picture(W, H, false), 2, 2, 0);
        byte[] thumb = jpeg(picture(16, 12, false), 2, 2, 0);
        // the chain ends at 0, or where it points back to IFD0 or to IFD1 itself
        int[] next = {0, 8, 26};
        for (int i = 0; i < next.length; i++) {
            byte[] file = withExif(main, thumb, next[i]);
            Image image = JpegDecoder.decodeImage(new DataInputStream(new ByteArrayInputStream(file)));
            assertNotNull("next " + next[i], image);
            // The returned image is the 16 by 12 thumbnail, while imageWidth and imageHeight hold
            // the main picture's 61 by 45.
            assertEquals(16, image.getWidth());
            assertEquals(12, image.getHeight());
            assertEquals(W, JpegDecoder.imageWidth);
            assertEquals(H, JpegDecoder.imageHeight);
        }
    }

    @Test
    public void imagesDecodeThroughUiPainter() throws Exception {
        byte[] data = jpeg(picture(W, H, false), 1, 1, 0);
        Image image = UiPainter.decodeImage(data, 0, data.length);
        assertNotNull(image);
        int[] px = new int[1];
        image.getRGB(px, 0, 1, 40, 20, 1, 1);
        int r = px[0] >> 16 & 255;
        // At x 40 the red ramp is 40 * 255 / 61 = 167, and up to 4 of error is allowed.
        assertTrue("red " + r, Math.abs(r - 40 * 255 / W) <= 4);
    }
}
