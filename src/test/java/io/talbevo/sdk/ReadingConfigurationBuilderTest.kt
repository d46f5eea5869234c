/*
 * Checks that the builder's settings reach the ReadingSpecification it builds.
 */
package io.talbevo.sdk

import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadingConfigurationBuilderTest {

    @Test
    fun buildsTheSettingsAndKeepsTheTimeoutOnZero() {
        // The later timeout of 0 must leave 30 in place.
        val specification = ReadingConfigurationBuilder().forceReading(true).forceReadingTimeout(30).forceReadingTimeout(0).build()

        assertTrue(specification.forceReading)
        assertEquals(30, specification.timeoutInSeconds)
    }
}
