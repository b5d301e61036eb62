/*
 * Decrypts AES-GCM input laid out as a nonce followed by the ciphertext and tag, and returns the
 * plaintext. decrypt checks the minimum length, builds the key and parameter specs, and runs one
 * doFinal over everything after the nonce. Each call creates its own Cipher, so calls share no
 * state.
 */
package app.net.util;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AesGcmCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final AesGcmCipher INSTANCE = new AesGcmCipher();

    private AesGcmCipher() {
    }

    /**
     * Below API 21 the nonce goes into an IvParameterSpec. From 21 on it goes into a
     * GCMParameterSpec with a 128-bit tag, which means the last 16 bytes of the input are the tag.
     */
    private final AlgorithmParameterSpec makeSpec(byte[] nonce, int offset, int len) {
        if (Build.VERSION.SDK_INT < 21) {
            return new IvParameterSpec(nonce, offset, len);
        }
        return new GCMParameterSpec(128, nonce, offset, len);
    }

    // Input layout: 12-byte nonce followed by the ciphertext and tag
    @RequiresApi(19)
    @NotNull
    public final byte[] decrypt(@NotNull byte[] encryptedData, @NotNull byte[] key) {
        Intrinsics.checkParameterIsNotNull(encryptedData, "encryptedData");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // 28 is the 12-byte nonce plus the 16-byte tag, so a zero-byte plaintext is the smallest
        // input accepted. Shorter input throws IllegalArgumentException with no message.
        if (encryptedData.length < 28) {
            throw new IllegalArgumentException();
        }
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            AlgorithmParameterSpec params = makeSpec(encryptedData, 0, 12);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A tag mismatch, a bad key length or any other failure
            // is rethrown as RuntimeException.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, params);
            // Ciphertext and tag are passed together starting at offset 12. For 40 input bytes
            // that is 28 bytes, which yields 12 bytes of plaintext.
            byte[] doFinal = cipher.doFinal(encryptedData, 12, encryptedData.length - 12);
            Intrinsics.checkExpressionValueIsNotNull(doFinal, "cipher.doFinal(encrypted… encryptedData.size - 12)");
            return doFinal;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
