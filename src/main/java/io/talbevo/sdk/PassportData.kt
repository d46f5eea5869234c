package io.talbevo.sdk

/**
 * The files that readPassport read from an ePassport chip; DG11, DG12 and DG14 are empty where the
 * chip holds none.
 */
class PassportData2(
    val sod: ByteArray,
    val dg1: ByteArray,
    val dg2: ByteArray,
    val dg11: ByteArray,
    val dg12: ByteArray,
    val dg14: ByteArray
)

/**
 * The files that PassportReader2 read from an ID card's chip; DG14 is null for generation 1.
 */
class PassportData(
    val com: ByteArray,
    val sod: ByteArray,
    val dg1: ByteArray,
    val dg5: ByteArray,
    val dg6: ByteArray,
    val dg12: ByteArray,
    val dg13: ByteArray,
    val dg14: ByteArray?
)
