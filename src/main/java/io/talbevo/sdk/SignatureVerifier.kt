/*
 * Checks an Active Authentication response in one of two ways, chosen by whether an algorithm name
 * is given; any exception along the way becomes false.
 */
package io.talbevo.sdk

import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.ISO9796d2Signer
import org.jmrtd.Util
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey

object SignatureVerifier {

    /**
     * True when response is the chip's Active Authentication signature over challenge. Without a
     * signatureAlgorithm it is RSA with ISO/IEC 9796-2 message recovery and SHA-1, ICAO 9303's
     * default; otherwise ActiveAuthenticationInfo's ECDSA algorithm over the plain r||s signature.
     */
    fun verify(publicKey: PublicKey, signatureAlgorithm: String?, challenge: ByteArray, response: ByteArray): Boolean =
        try {
            if (signatureAlgorithm == null) {
                // A non-RSA key fails this cast, and the catch turns that into false.
                val key = publicKey as RSAPublicKey
                ISO9796d2Signer(RSAEngine(), SHA1Digest(), true).run {
                    init(false, RSAKeyParameters(false, key.modulus, key.publicExponent))
                    // Recovering the signed message's leading part first lets the digest cover it
                    // and then the challenge, the order in which the signer hashed them.
                    updateWithRecoveredMessage(response)
                    update(challenge, 0, challenge.size)
                    verifySignature(response)
                }
            } else {
                // SHA256withECDSA, for example, becomes SHA256withPLAIN-ECDSA, Bouncy Castle's
                // name for a raw r||s signature.
                val plain = signatureAlgorithm.replace("withECDSA", "withPLAIN-ECDSA")
                Signature.getInstance(plain, Util.getBouncyCastleProvider()).run {
                    initVerify(publicKey)
                    update(challenge)
                    verify(response)
                }
            }
        } catch (e: Exception) {
            false
        }
}
