/*
 * Reads an electronic passport chip over NFC: it opens a session, authenticates with BAC keys
 * derived from the MRZ, verifies the chip with an active authentication challenge, then returns
 * the raw data groups. readPassport owns the IsoDep connection and the session and closes both,
 * readDocument fixes the order of chip commands, and readFile fetches each file whole. Each APDU
 * exchanged reports its sequence number to the progress callback. A failed chip check stops the
 * read before COM, DG1, DG5, DG6, DG12 and SOD are fetched.
 */
package io.talbevo.sdk

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.StreamUtils.toByteArray
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import net.sf.scuba.smartcards.APDUEvent
import net.sf.scuba.smartcards.CardService
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.icao.DG14File
import java.io.ByteArrayInputStream
import java.security.SecureRandom

class PassportReader2 {
    @JvmField
    val secureRandom = SecureRandom()

    fun readPassport(tag: Tag, mrz: String, cardGeneration: String, updateProgress: (Int) -> Unit): PassportData {
        with (IsoDep.get(tag)) {
            // Timeout in milliseconds for each exchange with the chip.
            timeout = 10000
            // use closes the IsoDep connection whether reading returns or throws.
            use {
                val cardService = CardService.getInstance(this).apply {
                    addAPDUListener { notifyApduEvent(updateProgress, it) }
                }

                return with(PassportSession(cardService)) {
                    open()
                    try {
                        readDocument(mrz, cardGeneration)
                    } finally {
                        // Errors while closing are ignored so they cannot replace the read result
                        // or the original exception.
                        try { close() } catch (e: Exception) {}
                    }
                }
            }
        }
    }

    private fun PassportSession.readDocument(mrz: String, cardGeneration: String): PassportData {
        sendSelectApplet(false)

        try {
            doBAC(BacKeySpec(mrz))
        } catch (e: CardServiceProtocolException) {
            // 0x6985: conditions of use not satisfied, 0x6982: security status not satisfied
            if (e.sw == 0x6985 || e.sw == 0x6982)
                throw BACAuthenticationException(e)
            // Other protocol errors are rethrown unchanged.
            throw e
        }

        val dg13 = readFile(PassportService.SFI_DG13)
        // DG13 supplies the public key that checks the chip's signature below.
        val dg13File = ByteArrayInputStream(dg13).use { DG13File(it) }


        // toInt throws NumberFormatException on non-numeric input; any number other than 1 or 2
        // becomes 0 and takes the DG14 branch.
        var cardGen = when (cardGeneration.toInt()) {
            1 -> 1
            2 -> 2
            else -> 0
        }

        // A fresh random 8-byte challenge per read; the chip signs it and the response is checked
        // against the DG13 key.
        val challenge = ByteArray(8).also { secureRandom.nextBytes(it) }
        val aaResult = doAA(null, null, null, challenge)

        var dg14: ByteArray? = null
        val valid = if (1 == cardGen) {
            when {
                Ordinals.matches(1, 1) -> SignatureVerifier.verify(dg13File.publicKey, null, challenge, aaResult.response)
                Ordinals.matches(2, 1) -> SignatureVerifier.verify(dg13File.publicKey, null, challenge, aaResult.response)
                else -> false
            }
        } else {
            // Only generations other than 1 read DG14, so dg14 stays null in the returned
            // PassportData for generation 1.
            dg14 = readFile(PassportService.SFI_DG14)
            val dg14File = ByteArrayInputStream(dg14).use { DG14File(it) }

            // DG14 must contain an ActiveAuthenticationInfo entry, otherwise !! throws
            // NullPointerException.
            val aaInfo = dg14File.securityInfos
                .filterIsInstance<ActiveAuthenticationInfo>()
                .firstOrNull()!!
            val aaSignatureAlgorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(aaInfo.signatureAlgorithmOID)

            when {
                Ordinals.matches(1, 2) -> SignatureVerifier.verify(dg13File.publicKey, null, challenge, aaResult.response)
                // Only this case passes the signature algorithm named in DG14 to the verifier.
                Ordinals.matches(2, 2) -> SignatureVerifier.verify(dg13File.publicKey, aaSignatureAlgorithm, challenge, aaResult.response)
                else -> false
            }
        }

        if (!valid)
            throw ChipValidationFailedException("Chip verification failed")

        // These files are read only after the chip has passed verification.
        val com = readFile(PassportService.SFI_COM)
        val dg1 = readFile(PassportService.SFI_DG1)
        val dg5 = readFile(PassportService.SFI_DG5)
        val dg6 = readFile(PassportService.SFI_DG6)
        val dg12 = readFile(PassportService.SFI_DG12)
        val sod = readFile(PassportService.SFI_SOD)

        return PassportData(com, sod, dg1, dg5, dg6, dg12, dg13, dg14)
    }

    /**
     * The whole file is read into memory. fileId is the short file identifier, which jmrtd maps to
     * the file identifier.
     */
    private fun PassportSession.readFile(fileId: Byte): ByteArray =
        getInputStream(LDSFileUtil.lookupFIDBySFI(fileId), PassportService.DEFAULT_MAX_BLOCKSIZE).use {
            // Reads the stream to its end, so the result is the whole file.
            toByteArray(it)
        }


    companion object {
        @JvmStatic
        fun notifyApduEvent(updateProgress: (Int) -> Unit, event: APDUEvent) {
            // The value passed on is the APDU sequence number, which increases with each exchange.
            updateProgress.invoke(event.sequenceNumber)
        }
    }
}
