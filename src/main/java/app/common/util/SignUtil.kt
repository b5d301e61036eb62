package app.common.util

import java.security.MessageDigest

/** Signs the allnet HTTP-DNS requests: the MD5 digest of the text, in lower-case hex. */
object SignUtil {
    /**
     * The text is UTF-8 encoded. Each digest byte gives two hex digits, so the result is always 32
     * characters.
     */
    @JvmStatic
    fun sign(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
