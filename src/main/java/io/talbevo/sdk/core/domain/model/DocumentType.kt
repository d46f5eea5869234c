/*
 * Each lookup test picks its form by this; PASSPORT has none.
 */
package io.talbevo.sdk.core.domain.model

enum class DocumentType {
    PASSPORT,
    ZAF_ID,
    GHA_VOTER_ID,
    GHA_SSNIT,
    GHA_DL
}
