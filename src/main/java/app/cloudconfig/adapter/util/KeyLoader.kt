package app.cloudconfig.adapter.util

import android.content.Context
import app.net.util.HexCodec
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

/** Loads the EC key provider that config signatures are checked with, before the first download; a given hex key is parsed with it. */
object KeyLoader {
    fun load(context: Context, publicKey: String) {
        // getInstance throws when the platform has no EC key factory.
        val factory = KeyFactory.getInstance("EC")
        // An empty key is skipped. A hex key that is not a valid X.509 encoding makes
        // generatePublic throw.
        if (publicKey.isNotEmpty()) factory.generatePublic(X509EncodedKeySpec(HexCodec.hexToBytes(publicKey)))
    }
}
