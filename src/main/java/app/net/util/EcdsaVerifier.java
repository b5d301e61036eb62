/*
 * Checks an ECDSA signature made over the SHA-1 digest of the data, against a public key given as
 * hex text of its X.509 encoding.
 */
package app.net.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class EcdsaVerifier {
    private static final String ALGORITHM = "EC";
    public static final EcdsaVerifier INSTANCE = new EcdsaVerifier();

    private EcdsaVerifier() {
    }

    public final boolean verify(@NotNull byte[] data, @NotNull byte[] sign, @NotNull String publicKey) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(sign, "sign");
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        try {
            // HexCodec.hexToBytes turns the hex text into the X.509 SubjectPublicKeyInfo bytes
            // that the EC KeyFactory expects.
            PublicKey systemPublicKey = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(HexCodec.hexToBytes(publicKey)));
            Signature signature = Signature.getInstance("SHA1withECDSA");
            signature.initVerify(systemPublicKey);
            signature.update(data);
            // A well-formed signature that does not match returns false. A malformed key or
            // signature, or a provider error, surfaces as a RuntimeException that carries the
            // original cause.
            return signature.verify(sign);
        } catch (Exception ex) {
            throw new RuntimeException("verify sign with ecdsa error", ex);
        }
    }
}
