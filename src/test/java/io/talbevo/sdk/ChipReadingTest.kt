/*
 * Robolectric tests of both chip readers against SimulatedChip, which ShadowChipIsoDep uses to
 * answer IsoDep.transceive. Each test places a chip holding files keyed by short file identifier
 * and reads it through readPassport for an ePassport or PassportReader2 for an ID card. It then
 * compares what comes back with what was placed, or expects the reader's exception.
 */
package io.talbevo.sdk

import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import io.talbevo.sdk.stubs.ShadowChipIsoDep
import io.talbevo.sdk.stubs.SimulatedChip
import net.sf.scuba.data.Gender
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class])
class ChipReadingTest {

    /**
     * A four-byte id, ISO_DEP as its only technology, an empty extras bundle and handle 0.
     */
    private val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    private val dg1 = TLVUtil.wrapDO(0x61, "P<UTOERIKSSON<<ANNA<MARIA".toByteArray())
    /**
     * 600 bytes exceed the 256 that one READ BINARY on SimulatedChip returns, so DG2 takes several
     * reads.
     */
    private val dg2 = TLVUtil.wrapDO(0x75, ByteArray(600) { it.toByte() })
    private val dg12 = TLVUtil.wrapDO(0x6C, byteArrayOf(5, 6, 7))

    private fun keys(algorithm: String, size: Int) =
        KeyPairGenerator.getInstance(algorithm).apply { initialize(size) }.generateKeyPair()

    /** A SOD listing the hashes of these data groups, signed with a throwaway key and certificate. */
    private fun sod(vararg dataGroups: Int): ByteArray {
        // A fresh 1024-bit pair for each SOD; the certificate signs itself and is valid from now
        // to now.
        val keys = keys("RSA", 1024)
        val name = X500Name("CN=Document Signer")
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        // Every hash is 32 zero bytes, SHA-256's size; the tests vary only which groups are
        // listed.
        return SODFile("SHA-256", "SHA256withRSA", dataGroups.associate { it to ByteArray(32) }, keys.private, certificate).encoded
    }

    /** Reads a chip holding DG1, DG2, DG12 and this SOD, opened with this date of birth. */
    private fun passport(dateOfBirth: String, sod: ByteArray, updateProgress: (Int) -> Unit = { }): PassportData2 {
        // 29 is EF.SOD's short file identifier; this chip holds no DG11 or DG14.
        ShadowChipIsoDep.chip = SimulatedChip("L898902C3", "740812", "120415", mapOf(1 to dg1, 2 to dg2, 12 to dg12, 29 to sod))
        // Only the date of birth varies between tests, so any value other than 740812 gives a BAC
        // key unlike the chip's.
        return readPassport(tag, arrayOf("L898902C3", dateOfBirth, "120415"), updateProgress)
    }

    @Test
    fun readsAnEPassportChipThroughBac() {
        val sod = sod(1, 2, 12)
        val progress = mutableListOf<Int>()

        val data = passport("740812", sod) { progress.add(it) }

        assertArrayEquals(sod, data.sod)
        assertArrayEquals(dg1, data.dg1)
        assertArrayEquals(dg2, data.dg2)
        assertArrayEquals(dg12, data.dg12)
        assertEquals(0, data.dg11.size)
        assertEquals(0, data.dg14.size)
        assertEquals(listOf(1, 2, 3, 4), progress)
    }

    @Test
    fun ePassportRefusesAWrongKeyAndAMissingDg14() {
        // 740813 derives a different BAC key from the chip's, so the chip answers EXTERNAL
        // AUTHENTICATE with 6982.
        assertThrows(BACAuthenticationException::class.java) { passport("740813", sod(1, 2)) }
        // This SOD lists DG14, which the chip doesn't hold.
        assertThrows(ChipValidationFailedException::class.java) { passport("740812", sod(1, 2, 14)) }
    }

    /**
     * Its document number and dates match those that idCard hands SimulatedChip, so the BAC key
     * taken from this MRZ opens that chip.
     */
    private val mrz = MRZInfo.createTD1MRZInfo("I", "UTO", "D23145890", "", "740812", Gender.FEMALE, "120415", "UTO", "", "ERIKSSON", "ANNA")

    /** An ID card whose DG13 holds cardKey's public half while the chip signs with signingKey. */
    private fun idCard(cardKey: KeyPair, signingKey: KeyPair, dg14: ByteArray?): Map<Int, ByteArray> {
        // 30 is EF.COM and 29 EF.SOD, both one-byte placeholders under their tags; DG13 wraps
        // cardKey's X.509 encoding, the bytes DG13File parses.
        val files = mapOf(
            1 to DG1File(mrz).encoded,
            5 to TLVUtil.wrapDO(0x65, byteArrayOf(5)),
            6 to TLVUtil.wrapDO(0x66, byteArrayOf(6)),
            12 to dg12,
            13 to TLVUtil.wrapDO(0x6D, cardKey.public.encoded),
            29 to TLVUtil.wrapDO(0x77, byteArrayOf(29)),
            30 to TLVUtil.wrapDO(0x60, byteArrayOf(30))
        ) + listOfNotNull(dg14?.let { 14 to it })
        ShadowChipIsoDep.chip = SimulatedChip("D23145890", "740812", "120415", files, signingKey.private)
        return files
    }

    @Test
    fun readsAFirstGenerationIdCardProvenByRsa() {
        val key = keys("RSA", 1024)
        val files = idCard(key, key, null)
        val progress = mutableListOf<Int>()

        // "1" asks for a first-generation card, which the assertions expect to come without DG14.
        val data = PassportReader2().readPassport(tag, mrz.toString(), "1") { progress.add(it) }

        listOf(30 to data.com, 29 to data.sod, 1 to data.dg1, 5 to data.dg5, 6 to data.dg6, 12 to data.dg12, 13 to data.dg13)
            .forEach { (file, bytes) -> assertArrayEquals(files[file], bytes) }
        assertNull(data.dg14)
        assertTrue(progress.isNotEmpty())
    }

    @Test
    fun readsASecondGenerationIdCardProvenByEcdsa() {
        // SimulatedChip signs with an EC key using plain ECDSA over SHA-256, the algorithm that
        // DG14's ActiveAuthenticationInfo names here.
        val key = keys("EC", 256)
        val dg14 = DG14File(listOf(ActiveAuthenticationInfo(ActiveAuthenticationInfo.ECDSA_PLAIN_SHA256_OID))).encoded
        idCard(key, key, dg14)

        val data = PassportReader2().readPassport(tag, mrz.toString(), "2") { }

        assertArrayEquals(dg14, data.dg14)
    }

    @Test
    fun idCardWhoseKeyIsNotInDg13IsRefused() {
        // Two separate RSA pairs: DG13 holds one public key while the chip signs with the other.
        idCard(keys("RSA", 1024), keys("RSA", 1024), null)

        assertThrows(ChipValidationFailedException::class.java) {
            PassportReader2().readPassport(tag, mrz.toString(), "1") { }
        }
    }
}
