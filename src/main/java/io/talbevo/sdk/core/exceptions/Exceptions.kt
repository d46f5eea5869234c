package io.talbevo.sdk.core.exceptions

/**
 * The chip refused the BAC key made from the document number and dates.
 */
class BACAuthenticationException(cause: Throwable) : Exception(cause)

/**
 * The chip could not be proven genuine.
 */
class ChipValidationFailedException(message: String) : Exception(message)
