/*
 * Part of the JSR-234 (AMMS) stand-in (see GlobalManager): the still-image MediaProcessor. It
 * decodes the input with Image.createImage, scales it to the target size (nearest pixel, read a
 * row at a time with Image.getRGB) and writes the result as a PNG image, the one format MIDP can
 * decode that is simple to write; a JPEG format asked through ImageFormatControl also gives PNG.
 */
package javax.microedition.amms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

final class ImageProcessor implements MediaProcessor, ImageFormatControl, ImageTransformControl {

    private InputStream input;

    private int length;

    private OutputStream output;

    private Image source;

    private int targetWidth = -1;

    private int targetHeight = -1;

    private static int[] crcTable;

    public void setInput(InputStream input, int length) throws MediaException {
        this.input = input;
        this.length = length;
        source = null;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * A null type throws NullPointerException from endsWith here, whereas MMAPI's
     * Controllable.getControl throws IllegalArgumentException for null.
     */
    public Control getControl(String type) {
        if (type.endsWith("ImageFormatControl") || type.endsWith("ImageTransformControl")) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public void setFormat(String format) {
    }

    public void setParameter(String parameter, String value) {
    }

    /**
     * The value passed in is returned unchanged and nothing is set; in JSR-234 the return is the
     * value the control actually set.
     */
    public int setParameter(String parameter, int value) {
        return value;
    }

    public int getSourceWidth() {
        return decode() ? source.getWidth() : -1;
    }

    public int getSourceHeight() {
        return decode() ? source.getHeight() : -1;
    }

    public void setTargetSize(int width, int height, int rotation) {
        targetWidth = width;
        targetHeight = height;
    }

    public void complete() throws MediaException {
        if (!decode()) {
            throw new MediaException("input cannot be decoded");
        }
        final int sw = source.getWidth();
        final int sh = source.getHeight();
        final int w = targetWidth > 0 ? targetWidth : sw;
        final int h = targetHeight > 0 ? targetHeight : sh;

        // PNG scanlines: a filter byte 0, then red, green and blue of each pixel
        final byte[] raw = new byte[h * (1 + 3 * w)];
        final int[] row = new int[sw];
        int p = 0;
        for (int y = 0; y < h; y++) {
            source.getRGB(row, 0, sw, 0, y * sh / h, sw, 1);
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                final int argb = row[x * sw / w];
                raw[p++] = (byte) (argb >> 16);
                raw[p++] = (byte) (argb >> 8);
                raw[p++] = (byte) argb;
            }
        }
        try {
            writePng(w, h, raw);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private boolean decode() {
        if (source == null && input != null) {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream(length > 0 ? length : 1024);
                final byte[] buffer = new byte[4096];
                int n;
                while ((length <= 0 || bytes.size() < length) && (n = input.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                final byte[] data = bytes.toByteArray();
                source = Image.createImage(data, 0, data.length);
            } catch (IOException e) {
            } catch (IllegalArgumentException e) {
            }
        }
        return source != null;
    }

    private void writePng(int w, int h, byte[] raw) throws IOException {
        output.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });

        final ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, w);
        writeInt(header, h);
        header.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB, deflate, filter 0, no interlace
        writeChunk("IHDR", header.toByteArray());

        // zlib stream of stored (uncompressed) deflate blocks
        final ByteArrayOutputStream z = new ByteArrayOutputStream(raw.length + raw.length / 65535 * 5 + 16);
        z.write(0x78);
        z.write(0x01);
        int pos = 0;
        do {
            final int n = Math.min(65535, raw.length - pos);
            z.write(pos + n == raw.length ? 1 : 0);
            z.write(n & 0xff);
            z.write(n >> 8);
            z.write(~n & 0xff);
            z.write((~n >> 8) & 0xff);
            z.write(raw, pos, n);
            pos += n;
        } while (pos < raw.length);
        int a = 1, b = 0;
        for (int i = 0; i < raw.length; i++) {
            a = (a + (raw[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(z, (b << 16) | a);
        writeChunk("IDAT", z.toByteArray());
        writeChunk("IEND", new byte[0]);
        output.flush();
    }

    private void writeChunk(String type, byte[] data) throws IOException {
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream(data.length + 12);
        writeInt(chunk, data.length);
        for (int i = 0; i < 4; i++) {
            chunk.write(type.charAt(i));
        }
        chunk.write(data);
        final byte[] bytes = chunk.toByteArray();
        writeInt(chunk, crc(bytes, 4, bytes.length - 4));
        output.write(chunk.toByteArray());
    }

    private static int crc(byte[] data, int offset, int count) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = 0xffffffff;
        for (int i = offset; i < offset + count; i++) {
            c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
