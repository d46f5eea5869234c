/*
 * The kind of value a FormField holds, set per field.
 */
package io.talbevo.sdk

enum class FormFieldType {
    STRING,
    NUMBER,
    DATE
}
