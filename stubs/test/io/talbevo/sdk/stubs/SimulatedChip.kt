/*
 * Stand-in for an ICAO eMRTD chip, a device that no test here can hold. It answers the APDUs that
 * jmrtd sends through IsoDep: SELECT of the applet, GET CHALLENGE and EXTERNAL AUTHENTICATE for BAC
 * with the key made from the document number and dates that it is given (a wrong key gets 6982),
 * then 3DES secure messaging for SELECT FILE, READ BINARY (by short file identifier and by offset)
 * and INTERNAL AUTHENTICATE, which signs with the key handed to it (RSA with ISO/IEC 9796-2 and
 * SHA-1, or plain ECDSA with SHA-256). Files are keyed by short file identifier; a file it doesn't
 * hold, EF.CardAccess among them, gets 6A82, so it offers neither PACE nor Chip Authentication.
 * ShadowChipIsoDep hands it the bytes that IsoDep.transceive is given.
 */
package io.talbevo.sdk.stubs

import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.protocol.BACProtocol
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class SimulatedChip(
    documentNumber: String,
    dateOfBirth: String,
    dateOfExpiry: String,
    private val files: Map<Int, ByteArray>,
    private val signingKey: PrivateKey? = null
) {
    private val keySeed = BACKey(documentNumber, dateOfBirth, dateOfExpiry).key
    private val random = SecureRandom()
    private val rndIcc = ByteArray(8)
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = 0L
    private var selected: ByteArray? = null

    fun transceive(bytes: ByteArray): ByteArray {
        val command = CommandAPDU(bytes)
        if (ksEnc == null) return when (command.ins) {
            // Any SELECT answers 9000 here before BAC, whatever the AID, where a real chip answers
            // 6A82 for an application it doesn't hold.
            0xA4 -> sw(0x9000)
            0x84 -> rndIcc.also { random.nextBytes(it) } + sw(0x9000)
            0x82 -> externalAuthenticate(command.data)
            else -> sw(0x6A82)
        }
        return secureMessaging(command)
    }

    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val kEnc = Util.deriveKey(keySeed, Util.ENC_MODE)
        val kMac = Util.deriveKey(keySeed, Util.MAC_MODE)
        val eIfd = data.copyOf(32)
        if (!mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return sw(0x6982)
        // RND.IFD || RND.ICC || K.IFD
        val s = des(Cipher.DECRYPT_MODE, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(0x6982)
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val eIcc = des(Cipher.ENCRYPT_MODE, kEnc, rndIcc + s.copyOf(8) + kIcc)
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE)
        ksMac = Util.deriveKey(seed, Util.MAC_MODE)
        ssc = BACProtocol.computeSendSequenceCounter(rndIcc, s.copyOf(8))
        return eIcc + mac(kMac, eIcc) + sw(0x9000)
    }

    private fun secureMessaging(command: CommandAPDU): ByteArray {
        ssc++
        val data = command.data
        val header = Util.pad(byteArrayOf(command.cla.toByte(), command.ins.toByte(), command.p1.toByte(), command.p2.toByte()), 8)
        if (!mac(ksMac!!, counter() + header + data.copyOf(data.size - 10)).contentEquals(data.copyOfRange(data.size - 8, data.size)))
            return sw(0x6988)
        val objects = mutableMapOf<Int, ByteArray>()
        var i = 0
        while (i < data.size) {
            val length = data[i + 1].toInt() and 0xFF
            objects[data[i].toInt() and 0xFF] = data.copyOfRange(i + 2, i + 2 + length)
            i += 2 + length
        }
        val input = objects[0x87]?.let { Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc!!, it.copyOfRange(1, it.size))) }
        val le = objects[0x97]?.let { (it[0].toInt() and 0xFF).takeIf { n -> n > 0 } ?: 256 } ?: 0
        val output = when (command.ins) {
            0xA4 -> files[ByteBuffer.wrap(input!!).short - 0x100]?.let { selected = it; ByteArray(0) }
            0xB0 -> readBinary(command.p1, command.p2, le)
            0x88 -> signingKey?.let { sign(it, input!!) }
            else -> null
        } ?: return sw(0x6A82)
        ssc++
        val do87 = if (output.isEmpty()) ByteArray(0)
            else TLVUtil.wrapDO(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, ksEnc!!, Util.pad(output, 8)))
        val do99 = byteArrayOf(0x99.toByte(), 2) + sw(0x9000)
        return do87 + do99 + byteArrayOf(0x8E.toByte(), 8) + mac(ksMac!!, counter() + do87 + do99) + sw(0x9000)
    }

    private fun readBinary(p1: Int, p2: Int, le: Int): ByteArray? {
        if (p1 and 0x80 != 0) selected = files[p1 and 0x1F]
        val file = selected ?: return null
        val offset = if (p1 and 0x80 != 0) p2 else (p1 shl 8) or p2
        // An offset past the file's end throws here, instead of giving a status word as a real
        // chip does.
        return file.copyOfRange(offset, minOf(offset + le, file.size))
    }

    private fun sign(key: PrivateKey, challenge: ByteArray): ByteArray {
        // RSA recovers the random first part of the message, sized to fill the signature, and the
        // challenge follows it
        val nonce = if (key is RSAPrivateKey) ByteArray((key.modulus.bitLength() - 12) / 8 - 20).also { random.nextBytes(it) } else ByteArray(0)
        val algorithm = if (key is RSAPrivateKey) "SHA1withRSA/ISO9796-2" else "SHA256withPLAIN-ECDSA"
        return Signature.getInstance(algorithm, Util.getBouncyCastleProvider()).run {
            initSign(key)
            update(nonce + challenge)
            sign()
        }
    }

    private fun counter() = ByteBuffer.allocate(8).putLong(ssc).array()

    private fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun mac(key: SecretKey, data: ByteArray): ByteArray =
        Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).apply { init(key) }.doFinal(Util.pad(data, 8))

    private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())
}

/**
 * Robolectric's IsoDep, handing every APDU to the chip that a test places in it.
 */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object {
        var chip: SimulatedChip? = null
    }
}
