/*
 * Tests AppConfig's hex, integer and date helpers and its random digit output. It also runs a
 * round trip through NativeCrypto with the application's PackageManager.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import app.security.NativeCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void hexAndDateHelpers() throws Exception {
        // Each pair of hex digits becomes one byte. bytesToHexRange(bytes, 1, 2) gives upper-case
        // "FF7A", and bytesToIntRange reads the same two bytes as 0xFF7A, the first byte highest.
        byte[] bytes = AppConfig.hexToBytes("00ff7a20261218");
        assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x7A, 0x20, 0x26, 0x12, 0x18}, bytes);
        assertEquals("FF7A", AppConfig.bytesToHexRange(bytes, 1, 2));
        assertEquals(0xFF7A, AppConfig.bytesToIntRange(bytes, 1, 2));
        // Only four hex digits are kept: 0x12345 gives "2345". A null array gives null.
        assertEquals("2345", AppConfig.intToHex(0x12345));
        assertNull(AppConfig.bytesToHex(null));
        // card records keep their time as 7 BCD bytes, messages as 14 digits: one format reads both
        String time = AppConfig.bytesToHexRange(AppConfig.hexToBytes("20261218093005"), 0, 7);
        // Parsing and then formatting the 14-digit string must give it back unchanged.
        assertEquals(time, AppConfig.dateFormat.format(AppConfig.dateFormat.parse(time)));
    }

    @Test
    public void randomDigitsUseAllTenDigits() {
        // With 1000 digits, a missing digit would be very unlikely, so each of '0' to '9' must
        // appear.
        String digits = AppConfig.randomDigits(1000);
        assertEquals(1000, digits.length());
        for (char c = '0'; c <= '9'; c++) {
            assertTrue("no " + c, digits.indexOf(c) >= 0);
        }
    }

    @Test
    public void nativeCipherRoundTrip() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String key = "1899e81b-9a33-412d-95a9-410f8d620f2d";
        // The encrypted output is the cipher text followed by a 16-character suffix.
        // appendNativeSuffix rebuilds that suffix from the cipher text alone, and decryption takes
        // the cipher text without it. The key "-" makes encryption return null.
        String sent = NativeCrypto.encryptNative(pm, "<info>圈存</info>", key);
        String cipher = sent.substring(0, sent.length() - 16);
        assertEquals(sent, NativeCrypto.appendNativeSuffix(pm, cipher));
        assertEquals("<info>圈存</info>", NativeCrypto.decryptNative(pm, cipher, key));
        assertNull(NativeCrypto.encryptNative(pm, "<info/>", "-"));
    }
}
