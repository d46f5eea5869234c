/*
 * Reads an electronic passport chip over NFC and returns the raw bytes of its files. It tries PACE
 * first, using a key built from the MRZ values, and falls back to BAC if that fails. When DG14 is
 * present it then runs chip authentication. Next it reads the SOD, DG1 and DG2, which are
 * required, and DG11 and DG12, which are optional. A running step count goes to `updateProgress`
 * along the way, and the card services are closed whatever the outcome.
 */
package io.talbevo.sdk

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import java.io.ByteArrayInputStream
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.protocol.EACCAResult

/**
 * Read document
 */
fun readPassport(
    tag: Tag,
    nfcParams: Array<String>,
    updateProgress: (Int) -> Unit
): PassportData2 {
    // `nfcParams` must hold at least three entries, passed in order as the document number, date
    // of birth and expiry date that BACKey expects.
    val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])

    val isoDep = IsoDep.get(tag)

    // The IsoDep timeout is in milliseconds, so each exchange with the chip may take up to ten
    // seconds.
    isoDep.timeout = 10_000

    // `use` closes the IsoDep connection on both normal return and exception.
    isoDep.use {
        val cardService = CardService.getInstance(isoDep)
        val service = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, true, true)
        service.open()
        try {
            val isPaceSuccess = performPace(service, bacKey, updateProgress)
            // `performPace` has already reported step 1 once it parses the card access file, so a
            // successful PACE starts the count at 1.
            var progressIndex = if (isPaceSuccess) 1 else 0
            // Selects the passport applet and tells it whether PACE succeeded, because the
            // selection differs after PACE.
            service.sendSelectApplet(isPaceSuccess)

            if (!isPaceSuccess) {
                try {
                    service.doBAC(bacKey)
                    progressIndex++
                    updateProgress(progressIndex)
                } catch (cse: CardServiceProtocolException) {
                    // A status word of -1 means the chip sent none. If either mask test matches,
                    // the failure is raised as BACAuthenticationException; any other protocol
                    // error is rethrown unchanged.
                    if (cse.sw != -1 && ((cse.sw and 0x6985) == 0x6985 || (cse.sw and 0x6982) == 0x6982)) {
                        throw BACAuthenticationException(cse)
                    } else throw cse
                }
            }

            // DG14 is optional: an empty array marks it as absent or unreadable, and any exception
            // while reading it is dropped.
            var dg14bytes = byteArrayOf()
            try {
                service.getInputStream(PassportService.EF_DG14, 224).use { dg14is -> dg14bytes = StreamUtils.toByteArray(dg14is) }
            } catch (e: Exception) { }

            if (dg14bytes.isNotEmpty()) {
                val dg14File = ByteArrayInputStream(dg14bytes).use { dg14in -> DG14File(dg14in) }
                progressIndex++
                updateProgress(progressIndex)
                // report the step without advancing the index
                progressIndex--
                try {
                    // Both a null result (no usable key pairing in DG14) and a
                    // CardServiceException become ChipValidationFailedException; other exceptions
                    // propagate as they are.
                    doChipAuthentication(service, dg14File) ?: throw ChipValidationFailedException("Chip verification failed")
                } catch (e: CardServiceException) {
                    throw ChipValidationFailedException("Chip verification failed")
                }
            }

            var sodBytes: ByteArray
            // The SOD is required, so a read failure here propagates out of `readPassport`.
            service.getInputStream(PassportService.EF_SOD, 224).use { sodIn ->
                sodBytes = StreamUtils.toByteArray(sodIn)
                progressIndex++
                updateProgress(progressIndex)
            }

            if (dg14bytes.isEmpty()) {
                // the SOD lists every data group that the chip was issued with
                val sodFile = runCatching { ByteArrayInputStream(sodBytes).use { sodStream -> SODFile(sodStream) } }.getOrNull()
                // The check fails only when the SOD parses and lists a DG14 hash that could not be
                // read. An unparseable SOD gives null, and the check is skipped.
                if (sodFile?.dataGroupHashes?.containsKey(14) == true) {
                    throw ChipValidationFailedException("Chip verification failed")
                }
            }

            var dg1Bytes: ByteArray
            // DG1 and DG2 are required and have no catch, so a failure to read either aborts the
            // whole read.
            service.getInputStream(PassportService.EF_DG1, 224).use { dg1In -> dg1Bytes = StreamUtils.toByteArray(dg1In) }
            var dg2Bytes: ByteArray
            service.getInputStream(PassportService.EF_DG2, 224).use { dg2In ->
                dg2Bytes = StreamUtils.toByteArray(dg2In)
                progressIndex++
                updateProgress(progressIndex)
            }

            // DG11 and DG12 follow the same rule as DG14: an empty array stands for absent, and
            // read errors are dropped.
            var dg11bytes = byteArrayOf()
            try {
                service.getInputStream(PassportService.EF_DG11, 224).use { dg11is -> dg11bytes = StreamUtils.toByteArray(dg11is) }
            } catch (e: Exception) { }
            var dg12bytes = byteArrayOf()
            try {
                service.getInputStream(PassportService.EF_DG12, 224).use { dg12is -> dg12bytes = StreamUtils.toByteArray(dg12is) }
            } catch (e: Exception) { }

            // Worked count on the PACE path with DG14: card access 1, DG14 2 then back to 1, SOD
            // 2, DG2 3, here 4. The BAC path without DG14 also ends at 4.
            progressIndex++
            updateProgress(progressIndex)

            return PassportData2(sodBytes, dg1Bytes, dg2Bytes, dg11bytes, dg12bytes, dg14bytes)
        } finally {
            // Errors while closing are dropped so they cannot replace the returned data or the
            // exception already in flight.
            try {
                service.close()
                cardService.close()
            } catch (e: Exception) {}
        }
    }
}

/**
 * Returns true on the first PACEInfo in EF.CardAccess for which `doPACE` succeeds, trying them in
 * listed order. It returns false if every attempt fails, if no PACEInfo is listed, or if
 * EF.CardAccess cannot be read or parsed; `readPassport` then falls back to BAC.
 */
private fun performPace(service: PassportService, bacKey: BACKey, updateProgress: (Int) -> Unit): Boolean {
    try {
        var cardAccessFile: CardAccessFile
        service.getInputStream(PassportService.EF_CARD_ACCESS, 224).use { cardIs -> cardAccessFile = CardAccessFile(cardIs) }
        updateProgress(1)

        for (si in cardAccessFile.securityInfos) {
            if (si is PACEInfo) {
                try {
                    service.doPACE(
                        PACEKeySpec.createMRZKey(bacKey),
                        si.objectIdentifier,
                        PACEInfo.toParameterSpec(si.parameterId),
                        si.parameterId
                    )
                    return true
                } catch (e: Exception) {
                }
            }
        }
        return false
    } catch (e: Exception) {
        return false
    }
}

/**
 * Collects the chip authentication infos and public key infos from DG14. Each public key, in
 * order, is paired with the info that has the same key id, or with the first info when the key has
 * no id. The first pair found runs `doEACCA` and returns its result; a CardServiceException from
 * that call propagates to the caller.
 */
@Throws(CardServiceException::class)
private fun doChipAuthentication(service: PassportService, dg14File: DG14File): EACCAResult? {
    val chipAuthenticationInfos = mutableListOf<ChipAuthenticationInfo>()
    for (securityInfo in dg14File.securityInfos) {
        if (securityInfo is ChipAuthenticationInfo) {
            chipAuthenticationInfos.add(securityInfo)
        }
    }
    val chipAuthenticationPublicKeyInfos = mutableListOf<ChipAuthenticationPublicKeyInfo>()
    for (securityInfo in dg14File.securityInfos) {
        if (securityInfo is ChipAuthenticationPublicKeyInfo) {
            chipAuthenticationPublicKeyInfos.add(securityInfo)
        }
    }

    var chipAuthPublicKeyInfo: ChipAuthenticationPublicKeyInfo
    var chipAuthInfo: ChipAuthenticationInfo?
    for (j in chipAuthenticationPublicKeyInfos.indices) {
        chipAuthPublicKeyInfo = chipAuthenticationPublicKeyInfos[j]
        val keyId = chipAuthPublicKeyInfo.keyId

        // Check if a Chip Authentication key identifier is given
        chipAuthInfo = null
        if (keyId != null) {
            // Yes, the key identifier is given
            for (k in chipAuthenticationInfos.indices) {
                val chipAuthenticationInfo = chipAuthenticationInfos[k]
                if (keyId == chipAuthenticationInfo.keyId) {
                    chipAuthInfo = chipAuthenticationInfo
                    // When several infos share the key id, the first one listed is used.
                    break
                }
            }
        } else {
            // No key identifier is given, take the first ChipAuthenticationInfo
            if (chipAuthenticationInfos.isNotEmpty()) {
                chipAuthInfo = chipAuthenticationInfos[0]
            }
        }
        // A key with an id but no matching info is skipped, and the loop moves on to the next
        // public key.
        if (chipAuthInfo != null) {
            // Found the info required to perform Chip Authentication
            return service.doEACCA(
                chipAuthPublicKeyInfo.keyId,
                chipAuthInfo.objectIdentifier,
                chipAuthPublicKeyInfo.objectIdentifier,
                chipAuthPublicKeyInfo.subjectPublicKey
            )
        }
    }
    // Reached when no public key in DG14 pairs with an info; `readPassport` treats this null as a
    // failed chip verification.
    return null
}
