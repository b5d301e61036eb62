/*
 * Checks the network helpers with fixed inputs: UrlBuilder query building and AesGcmCipher
 * decryption. The cipher test lays out a buffer as a 12-byte nonce followed by ciphertext and tag.
 * It also covers the IpUtils literal checks and parsing, and weight-based ordering and picking of
 * IpInfo entries. Each test builds its own inputs, so the tests don't depend on one another.
 */
package app.net.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.net.url.UrlBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.httpdns.IpInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    @Test
    public void urlBuilderSortsKeysAndEncodesValues() {
        Map<String, String> more = new HashMap<>();
        more.put("a", "1");
        // Added params come out sorted by key, the space is encoded as '+', and an empty value
        // keeps its '=': a=1 from the map, then b, then c.
        assertEquals("http://h/p?a=1&b=2+x&c=", UrlBuilder.FACTORY.create("http://h/p").addParam("b", "2 x").addParam("c", "").addParams(more).build());
        // A query already in the URL stays in front and is not re-sorted with the added params.
        assertEquals("http://h/p?x=1&a=1", UrlBuilder.FACTORY.create("http://h/p?x=1").addParam("a", "1").build());
        // A trailing '&' is not doubled, and an '&' inside a value is percent-encoded as %26.
        assertEquals("http://h/p?x=1&a=%26", UrlBuilder.FACTORY.create("http://h/p?x=1&").addParam("a", "&").build());
        // With no params, no '?' is appended.
        assertEquals("http://h/p", UrlBuilder.FACTORY.create("http://h/p").build());
    }

    @Test
    public void aesGcmDecryptsAndRejectsBadTag() throws Exception {
        byte[] key = new byte[16];
        // The nonce bytes stay zero, like the first 12 bytes of data, so the prefix the decrypt
        // reads matches the nonce used to seal.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // With a 128-bit tag, doFinal returns the 5 plaintext bytes plus a 16-byte tag, 21 bytes
        // in all.
        byte[] sealed = cipher.doFinal("hello".getBytes(StandardCharsets.UTF_8));
        // 12 nonce bytes + 21 sealed bytes = 33; the sealed part is copied in after the nonce.
        byte[] data = new byte[12 + sealed.length];
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        assertEquals("hello", new String(AesGcmCipher.INSTANCE.decrypt(data, key), StandardCharsets.UTF_8));
        // Flipping one bit of the last byte breaks the tag, so authentication fails and decrypt
        // throws.
        data[data.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> AesGcmCipher.INSTANCE.decrypt(data, key));
        // 27 bytes is one short of a 12-byte nonce plus a 16-byte tag (28), and such input is
        // rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AesGcmCipher.INSTANCE.decrypt(new byte[27], key));
    }

    @Test
    public void ipUtilsTellLiteralsApart() {
        assertTrue(IpUtils.isIpv4("10.0.0.255"));
        // 256 is outside the 0–255 range of an octet.
        assertFalse(IpUtils.isIpv4("256.1.1.1"));
        assertFalse(IpUtils.isIpv4("a.example.com"));
        assertTrue(IpUtils.isIpv6("::1"));
        assertTrue(IpUtils.isIpv6("2001:db8:0:0:0:0:2:1"));
        assertTrue(IpUtils.isIpAddress("fe80::1"));
        assertFalse(IpUtils.isIpAddress("example.com"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, IpUtils.parseIpv4("1.2.3.4"));
        // Malformed input gives null rather than throwing.
        assertNull(IpUtils.parseIpv4("1.2.x.4"));
    }

    @Test
    public void weightsDecideOrderAndPick() {
        // The two entries differ only in address and the last argument, 100 against 0.
        IpInfo heavy = new IpInfo("h", 1, 60L, "", "1.1.1.1", 0, 100);
        IpInfo none = new IpInfo("h", 1, 60L, "", "2.2.2.2", 0, 0);
        // pickWeighted is random, so it is repeated 20 times; each pick must land on heavy, never
        // on the entry with 0.
        for (int i = 0; i < 20; i++) {
            List<IpInfo> list = new ArrayList<>(Arrays.asList(none, heavy));
            assertEquals(heavy, IpWeightUtil.sortByWeight(list, ip -> 0).get(0));
            assertEquals(heavy, WeightedRandom.INSTANCE.pickWeighted(list));
            // the extra adjustment can outweigh an entry's own weight
            list = new ArrayList<>(Arrays.asList(heavy, none));
            // The adjustment gives heavy −100 and the other +50, which puts the zero entry first.
            assertEquals(none, IpWeightUtil.sortByWeight(list, ip -> ip.equals("1.1.1.1") ? -100 : 50).get(0));
            // nextIndex(3) must fall in 0..2 on every round.
            int index = WeightedRandom.INSTANCE.nextIndex(3);
            assertTrue(index >= 0 && index < 3);
        }
    }
}
