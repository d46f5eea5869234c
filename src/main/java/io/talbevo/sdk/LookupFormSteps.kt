/*
 * Builds the form pages for a document lookup and walks through them in order. `init` picks the
 * fields from `documentType`, and `index` then tracks the current page. `first()` resets the walk,
 * `next()` advances it, and `currentStep` reads the page at `index`. `apiEndpoint` reads the same
 * `index`, so the endpoint always matches the page the caller is on. `formData` is stored exactly
 * as passed in.
 */
package io.talbevo.sdk

import io.talbevo.sdk.core.domain.model.DocumentType

class LookupFormSteps(
    override val documentType: DocumentType,
    steps: List<List<FormField>>,
    formData: Map<String, String>
) : DocumentSteps {

    /**
     * Each inner list is one page of fields shown together, and the outer list gives the page
     * order.
     */
    var steps: List<List<FormField>>
    /**
     * Shared position for `currentStep`, `next()` and `apiEndpoint`; it starts at 0 and only
     * `first()` and `next()` change it.
     */
    var index: Int = 0
    override var formData: Map<String, String>

    init {
        this.formData = formData
        // Each supported type has exactly one step. Other types get an empty list, and first() and
        // currentStep then throw on steps[0].
        this.steps = when (documentType) {
            DocumentType.GHA_VOTER_ID -> {
                // Only the voter ID field passes the two extra numeric arguments (10, 10); the
                // other fields here are built without them.
                listOf(listOf(
                    FormField(
                        "voterId",
                        R.string.uq_lookup_gha_voter_id_placeholder_text_voter_id,
                        R.string.uq_lookup_gha_voter_id_feedback_text_voter_id,
                        FormFieldType.STRING,
                        10,
                        10
                    ),
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_voter_id_placeholder_text_full_name,
                        R.string.uq_lookup_gha_voter_id_feedback_text_full_name,
                        FormFieldType.STRING
                    )
                ))
            }
            DocumentType.GHA_SSNIT -> {
                listOf(listOf(
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_ssni_placeholder_text_full_name,
                        R.string.uq_lookup_gha_ssni_feedback_text_full_name,
                        FormFieldType.STRING
                    ),
                    FormField(
                        "dateOfBirth",
                        R.string.uq_lookup_gha_ssni_placeholder_text_date_of_birth,
                        R.string.uq_lookup_gha_ssni_feedback_text_date_of_birth,
                        FormFieldType.DATE
                    ),
                    FormField(
                        "socialSecurityNumber",
                        R.string.uq_lookup_gha_ssni_placeholder_text_socials_security_number,
                        R.string.uq_lookup_gha_ssni_feedback_text_social_security_number,
                        FormFieldType.STRING
                    )
                ))
            }
            DocumentType.GHA_DL -> {
                listOf(listOf(
                    FormField(
                        "fullName",
                        R.string.uq_lookup_gha_dl_placeholder_text_full_name,
                        R.string.uq_lookup_gha_dl_feedback_text_full_name,
                        FormFieldType.STRING
                    ),
                    FormField(
                        "dateOfBirth",
                        R.string.uq_lookup_gha_dl_placeholder_text_date_of_birth,
                        R.string.uq_lookup_gha_dl_feedback_text_date_of_birth,
                        FormFieldType.DATE
                    ),
                    FormField(
                        "licenseNumber",
                        R.string.uq_lookup_gha_dl_placeholder_text_license_number,
                        R.string.uq_lookup_gha_dl_feedback_text_license_number,
                        FormFieldType.STRING
                    )
                ))
            }
            else -> {
                emptyList()
            }
        }
    }

    /**
     * Each supported type maps to a one-element list indexed by `index`, so only index 0 gives a
     * path; for example, `GHA_DL` at index 0 gives "api/v2/id/lookup/gha/dl". Any other type gets
     * "" and never touches `index`.
     */
    override val apiEndpoint: String
        get() = when (documentType) {
            DocumentType.GHA_SSNIT -> listOf("api/v2/id/lookup/gha/ssnit")[index]
            DocumentType.GHA_DL -> listOf("api/v2/id/lookup/gha/dl")[index]
            DocumentType.GHA_VOTER_ID -> listOf("api/v2/id/lookup/gha/voter/id")[index]
            else -> ""
        }

    /**
     * Resetting `index` lets a reused instance restart from page 0 and keeps `apiEndpoint` aligned
     * with it.
     */
    override fun first(): List<FormField> {
        index = 0
        return steps[0]
    }

    override fun next(): List<FormField> {
        // At the last step index stays unchanged and an empty list signals the end, so
        // currentStep still returns the final step.
        if ((index + 1) < steps.size) {
            // With one page, `index` 0 gives 0+1 < 1, which is false, so for every supported type
            // `next()` returns the empty list at once.
            val next = steps[index + 1]
            index++
            return next
        } else {
            return emptyList()
        }
    }

    override val currentStep: List<FormField>
        get() {
            // There is no bounds check here; the value relies on `index` only ever being set by
            // `first()` or `next()`.
            return steps[index]
        }

}
