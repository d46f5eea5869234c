/*
 * Walks a form through pages of fields for a document type, keeping a page cursor that first()
 * resets and next() advances. The init block chooses the pages from the document type, and
 * apiEndpoint chooses the lookup endpoint for the current page.
 */
package io.talbevo.sdk

import io.talbevo.sdk.core.domain.model.DocumentType

class FormSteps(
    override val documentType: DocumentType,
    steps: List<List<FormField>>,
    formData: Map<String, String>
) : DocumentSteps {
    private var stepIndex = 0
    private var steps = steps
    override var formData = formData

    override fun first(): List<FormField> {
        stepIndex = 0
        return steps[stepIndex]
    }

    /**
     * On the last page the cursor stays where it is and an empty list signals that no page
     * follows.
     */
    override fun next(): List<FormField> =
        if (stepIndex + 1 < steps.size) steps[++stepIndex] else listOf()

    override val currentStep: List<FormField>
        get() = steps[stepIndex]

    override val apiEndpoint: String
        get() {
            return when (documentType) {
                // The list holds one endpoint, matching the single ZAF_ID page, so stepIndex is 0
                // here.
                DocumentType.ZAF_ID -> listOf("api/v2/id/lookup/zaf/id")[stepIndex]
                else -> ""
            }
        }

    /**
     * Every type except ZAF_ID gets no pages, so first() and currentStep throw
     * IndexOutOfBoundsException for it.
     */
    init {
        when (documentType) {
            DocumentType.ZAF_ID -> setSteps(
                listOf(
                    listOf(
                        FormField(
                            "identityNumber",
                            R.string.uq_lookup_zaf_id_placeholder_text_identity_number,
                            R.string.uq_lookup_zaf_id_feedback_text_identity_number,
                            FormFieldType.NUMBER
                        )
                    )
                )
            )
            else -> setSteps(listOf())
        }
    }

    fun setSteps(steps: List<List<FormField>>) {
        this.steps = steps
    }
}
