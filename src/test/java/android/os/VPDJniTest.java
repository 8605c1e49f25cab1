/*
 * Checks which serial-number key file VPDJni.readSN returns: the file named after the vendor ID
 * first, then SN_KEY_0000, then SN_KEY, and null when none of them exists. The DeviceFiles rule
 * sets all three paths aside before each test and restores them after it, so each test sees only
 * the files it writes.
 */
package android.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VPDJniTest {
    static {
        // The shadowed getVendorID decodes this property, so it returns 0x01A2, which is 418, and
        // that matches the _01A2 suffix of VENDOR.
        System.setProperty("vpd.vendorid", "0x01A2");
    }

    private static final Path VENDOR = Paths.get("/mnt/fc/vpd/SN_KEY_01A2");
    private static final Path ZEROS = Paths.get("/mnt/fc/vpd/SN_KEY_0000");
    private static final Path PLAIN = Paths.get("/mnt/fc/vpd/SN_KEY");

    @Rule
    public final DeviceFiles deviceFiles = new DeviceFiles(VENDOR, ZEROS, PLAIN);

    /**
     * Creates the parent directories first because /mnt/fc/vpd need not exist on the test machine,
     * then returns the bytes it wrote so the caller can compare them.
     */
    private static byte[] write(Path path, int length, char fill) throws IOException {
        Files.createDirectories(path.getParent());
        byte[] content = new byte[length];
        Arrays.fill(content, (byte) fill);
        Files.write(path, content);
        return content;
    }

    @Test
    public void readsTheVendorKeyFileWhole() throws IOException {
        // A 1300-byte file checks that the whole file comes back and not only a prefix of it.
        byte[] key = write(VENDOR, 1300, 'v');
        write(ZEROS, 10, 'z');
        assertArrayEquals(key, new VPDJni().readSN());
    }

    @Test
    public void fallsBackToSnKey0000ThenSnKey() throws IOException {
        byte[] zeros = write(ZEROS, 10, 'z');
        byte[] plain = write(PLAIN, 10, 'p');
        assertArrayEquals(zeros, new VPDJni().readSN());

        // With SN_KEY_0000 gone only SN_KEY is left, so this second read exercises the last
        // fallback.
        Files.delete(ZEROS);
        assertArrayEquals(plain, new VPDJni().readSN());
    }

    @Test
    public void withNoKeyFileReturnsNull() {
        assertNull(new VPDJni().readSN());
    }
}
