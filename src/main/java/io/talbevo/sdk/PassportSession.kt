package io.talbevo.sdk

import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.MRZInfo

/**
 * jmrtd's PassportService on an ID card, selecting each file before reading it.
 */
class PassportSession(cardService: CardService) : PassportService(
    cardService, NORMAL_MAX_TRANCEIVE_LENGTH, DEFAULT_MAX_BLOCKSIZE, false, true
)

/**
 * The BAC key from the MRZ text, its two or three lines as printed on the document.
 */
fun BacKeySpec(mrz: String): BACKey = MRZInfo(mrz).run { BACKey(documentNumber, dateOfBirth, dateOfExpiry) }
