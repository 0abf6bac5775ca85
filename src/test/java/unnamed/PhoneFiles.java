package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.microemu.cldc.file.FileSystem;

/**
 * The phone's files for a test: a new temporary folder made the root of MicroEmulator's JSR-75
 * file system (microemu-jsr-75 takes its root from the parameter "fsRoot", else
 * ~/.microemulator/filesystem; every folder in it is a drive root such as "c/").
 */
public final class PhoneFiles {

    public final File root;

    public PhoneFiles() throws IOException {
        root = Files.createTempDirectory("phone").toFile();
        new File(root, "c").mkdir();
        new File(root, "e").mkdir();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("fsRoot", root.getAbsolutePath() + File.separator);
        new FileSystem().registerImplementation(parameters);
    }

    /** Writes a file below the root (folders made as needed), e.g. "c/Pictures/a.png". */
    public File write(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return f;
    }

    /** Opens the file explorer the way to a new own picture: Settings, the My account tab, its picture. */
    public static void browseForOwnPicture(MidletHarness h) {
        ownPicture(h);
        fromFiles(h);
    }

    /** Settings, the My account tab, its picture: asks for the picture's source. */
    public static void ownPicture(MidletHarness h) {
        h.rightSoft();
        for (int i = 0; i < 4 && !"picture".equals(h.focusedId()); i++) {
            h.right();
        }
        h.fire();
        waitPopup(h, "selectpicsrc");
    }

    /** Answers the choice of the picture's source (the camera or the phone's files) with the files. */
    public static void fromFiles(MidletHarness h) {
        waitPopup(h, "selectpicsrc");
        h.rightSoft();
    }

    /** In the file explorer: waits for each entry in turn, selects it and opens it. */
    public static void choose(final MidletHarness h, String... ids) {
        for (final String id : ids) {
            h.waitFor(id + " in the file explorer", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(h.find(id) != null);
                }
            });
            for (int i = 0; i < 10 && !id.equals(h.focusedId()); i++) {
                h.down();
            }
            h.fire();
        }
    }

    /** Waits until the popup of that id is the only one shown. */
    public static void waitPopup(final MidletHarness h, final String id) {
        h.waitFor(id, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.popups().equals("[" + id + "]"));
            }
        });
    }

    /** A picture of one colour in that format ("png", "jpg"). */
    public static byte[] picture(int width, int height, Color colour, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image, format);
    }

    /** A JPEG of random pixels: big in bytes for its size (it hardly compresses). */
    public static byte[] noise(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        return encode(image, "jpg");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
