/*
 * Turns the value of an ID card's DG13 into a PublicKey and back. readContent takes exactly length
 * bytes of the group's value, finds the algorithm in the SubjectPublicKeyInfo and has Bouncy
 * Castle rebuild the key from those same bytes. writeContent writes the key's X.509 encoding back
 * as the value.
 */
package io.talbevo.sdk

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.jmrtd.Util
import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFile
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * An ID card's DG13, which holds the chip's Active Authentication public key as a
 * SubjectPublicKeyInfo.
 */
class DG13File(inputStream: InputStream) : DataGroup(LDSFile.EF_DG13_TAG, inputStream) {
    lateinit var publicKey: PublicKey

    override fun readContent(inputStream: InputStream) {
        // readFully throws EOFException on a short stream.
        val encoded = ByteArray(length).also { DataInputStream(inputStream).readFully(it) }
        // the key's algorithm is named by its OID, RSA or EC
        val algorithm = SubjectPublicKeyInfo.getInstance(encoded).algorithm.algorithm.id
        publicKey = KeyFactory.getInstance(algorithm, Util.getBouncyCastleProvider()).generatePublic(X509EncodedKeySpec(encoded))
    }

    override fun writeContent(outputStream: OutputStream) = outputStream.write(publicKey.encoded)
}
