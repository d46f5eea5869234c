package io.talbevo.sdk

/**
 * One field of a lookup form. Without minLength or maxLength the length has no limit.
 */
data class FormField(
    val name: String,
    val placeholderResId: Int,
    val feedbackResId: Int,
    val type: FormFieldType,
    val minLength: Int? = null,
    val maxLength: Int? = null
)
