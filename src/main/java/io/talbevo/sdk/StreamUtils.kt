/*
 * Reads the stream to its end into one array and leaves the stream open.
 */
package io.talbevo.sdk

import java.io.InputStream

object StreamUtils {
    fun toByteArray(input: InputStream): ByteArray = input.readBytes()
}
