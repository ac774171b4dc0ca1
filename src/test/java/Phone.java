/*
 * Assembles test games. The builder methods append bytes to a script buffer, record label offsets,
 * and reserve three-byte placeholders for label addresses. start then patches those placeholders,
 * wraps the script in a minimal game data stream, and loads it through GameData.load and
 * ScriptThread.init. boot sets up MicroEmulator once per JVM, setting its private emulator and jad
 * fields by reflection, and creates the CGame MIDlet; frame draws a screen and pixel samples it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

// Test helper: MicroEmulator's 240x320 phone without a running MIDlet, and games assembled from a script.
final class Phone {
    /**
     * A non-null value means boot has already run; the same emulator serves every test in the JVM.
     */
    private static Common emulator;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Maps each label name to the offset in out where at was called.
     */
    private final HashMap<String, Integer> labels = new HashMap<String, Integer>();

    /**
     * Maps each placeholder offset to the label it must hold. Labels may be defined after they are
     * used, because patching waits until start.
     */
    private final HashMap<Integer, String> fixups = new HashMap<Integer, String>();

    static void boot() throws Exception {
        // Only the first call boots, so emulator state and static game state carry over between
        // tests.
        if (emulator != null) {
            return;
        }
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        JadProperties jad = new JadProperties();
        // The jad path is relative, so it resolves against the working directory the tests run
        // from.
        jad.read(new FileInputStream("src/main/jad/CGame.jad"));
        field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        field.set(emulator, jad);
        new CGame();
        GameData.screenWidth = GameData.viewWidth = GameData.clipWidth = 240;
        GameData.screenHeight = GameData.viewHeight = GameData.clipHeight = 320;
    }

    Phone b(int... values) {
        for (int v : values) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so each value stands for one
            // byte; for example, -3 & 0xff is written as 253.
            out.write(v);
        }
        return this;
    }

    Phone s(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is written as its low byte, and the string ends with a zero byte.
            out.write(text.charAt(i));
        }
        return b(0);
    }

    Phone at(String label) {
        labels.put(label, out.size());
        return this;
    }

    // A 24-bit address of a label.
    Phone a(String label) {
        fixups.put(out.size(), label);
        return b(0, 0, 0);
    }

    // Stores a register into a global value, where the test reads it.
    Phone export(int register, int global) {
        return b(0xbf, 1, 0x27, 1, register, global);
    }

    // Starts a game of 16x16 tiles, one 16x16 frame, a 4x4 map of tile 0, texts of 24 chars (or their own length) and this script.
    void start(String... texts) throws Exception {
        boot();
        byte[] script = out.toByteArray();
        for (Integer pos : fixups.keySet()) {
            // A placeholder naming a label that was never defined makes the unboxing throw a
            // NullPointerException.
            int address = labels.get(fixups.get(pos));
            // Addresses are written low byte first; for example, 0x012345 becomes 0x45, 0x23,
            // 0x01.
            script[pos] = (byte) address;
            script[pos + 1] = (byte) (address >> 8);
            script[pos + 2] = (byte) (address >> 16);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The header is 21 little-endian ints, followed by 16 zero bytes.
        int[] head = {16, 16, 8, 8, 8, 16, 1, 0, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4};
        for (int v : head) {
            ints(data, v);
        }
        data.write(new byte[16]);
        ints(data, texts.length);
        for (String t : texts) {
            // Each text slot is at least 24 bytes: "first" gets 24, and a 26-letter text gets 26.
            ints(data, Math.max(24, t.length()));
        }
        for (String t : texts) {
            // copyOf pads each text with zero bytes up to its slot length.
            data.write(Arrays.copyOf(t.getBytes("ISO-8859-1"), Math.max(24, t.length())));
        }
        ints(data, 8);
        data.write(new byte[32]);
        ints(data, script.length);
        data.write(script);
        // Set to null before loading, so no earlier test's globals stay reachable through this
        // field.
        GameData.globalValues = null;
        GameData.load(new ByteArrayInputStream(data.toByteArray()));
        ScriptThread.init();
    }

    private static void ints(ByteArrayOutputStream data, int v) {
        for (int i = 0; i < 4; i++) {
            // For example, 1036 is written as 0x0c, 0x04, 0, 0.
            data.write(v >> (8 * i));
        }
    }

    static Image frame() {
        Image image = Image.createImage(240, 320);
        GameData.draw(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
