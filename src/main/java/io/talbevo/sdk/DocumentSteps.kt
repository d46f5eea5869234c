/*
 * first, then next, each return one step's fields; tests expect next past the last step to return
 * an empty list.
 */
package io.talbevo.sdk

import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * The steps of a lookup form for one document type, and the endpoint that its data is sent to.
 */
interface DocumentSteps {
    val documentType: DocumentType
    var formData: Map<String, String>
    val currentStep: List<FormField>
    val apiEndpoint: String

    fun first(): List<FormField>

    fun next(): List<FormField>
}
