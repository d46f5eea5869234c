/*
 * finishWithError returns one of these with RESULT_CANCELED and a message.
 */
package io.talbevo.sdk

/**
 * The failures that the SDK returns to the calling app under "key_error".
 */
enum class ErrorCode {
    BAC_AUTHENTICATION_FAILED,
    CHIP_VALIDATION_FAILED
}
