package io.talbevo.sdk

enum class FormFieldType {
    STRING,
    NUMBER,
    DATE
}

typealias FieldType = FormFieldType
