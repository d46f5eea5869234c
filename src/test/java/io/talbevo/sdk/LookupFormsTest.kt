/*
 * Robolectric tests of the lookup forms built by FormSteps and LookupFormSteps, each given empty
 * second and third arguments. Fields are compared as plain lists of their properties and resolved
 * strings, in the English texts of Robolectric's default configuration.
 */
package io.talbevo.sdk

import io.talbevo.sdk.core.domain.model.DocumentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LookupFormsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Each field as its name, type, length limits, placeholder and feedback texts. */
    private fun describe(fields: List<FormField>) = fields.map {
        // Resolving both resource ids checks the texts shown to the user, not just the ids.
        listOf(it.name, it.type, it.minLength, it.maxLength, context.getString(it.placeholderResId), context.getString(it.feedbackResId))
    }

    @Test
    fun southAfricanIdAsksForTheIdentityNumber() {
        // The South African form is expected as a single numeric field with no length limits.
        val steps = FormSteps(DocumentType.ZAF_ID, listOf(), mapOf())

        assertEquals(
            listOf(listOf("identityNumber", FormFieldType.NUMBER, null, null, "Identity number", "Enter the 13-digit identity number")),
            describe(steps.first())
        )
        assertEquals("api/v2/id/lookup/zaf/id", steps.apiEndpoint)
    }

    @Test
    fun ghanaianFormsListTheirFieldsAndEndpoints() {
        // The voter ID length is fixed, with 10 as both minimum and maximum.
        val voterId = LookupFormSteps(DocumentType.GHA_VOTER_ID, listOf(), mapOf())
        assertEquals(
            listOf(
                listOf("voterId", FormFieldType.STRING, 10, 10, "Voter ID", "Enter the 10-character voter ID"),
                listOf("fullName", FormFieldType.STRING, null, null, "Full name", "Enter your full name")
            ),
            describe(voterId.first())
        )
        assertEquals("api/v2/id/lookup/gha/voter/id", voterId.apiEndpoint)

        val ssnit = LookupFormSteps(DocumentType.GHA_SSNIT, listOf(), mapOf())
        assertEquals(listOf("fullName", "dateOfBirth", "socialSecurityNumber"), ssnit.first().map { it.name })
        // currentStep is read right after first(), so first is expected to set it to that step.
        assertEquals("Social security number", context.getString(ssnit.currentStep[2].placeholderResId))
        assertEquals("api/v2/id/lookup/gha/ssnit", ssnit.apiEndpoint)

        val drivingLicence = LookupFormSteps(DocumentType.GHA_DL, listOf(), mapOf())
        // The driving licence form has a date as its second field.
        assertEquals(listOf(FormFieldType.STRING, FormFieldType.DATE, FormFieldType.STRING), drivingLicence.first().map { it.type })
        assertEquals("Licence number", context.getString(drivingLicence.currentStep[2].placeholderResId))
        assertEquals("api/v2/id/lookup/gha/dl", drivingLicence.apiEndpoint)
    }

    @Test
    fun nextPastTheLastStepIsEmptyAndTheLastStepStays() {
        // Both classes are expected to answer next past a one-step form with no fields, while
        // currentStep keeps the last step.
        listOf(FormSteps(DocumentType.ZAF_ID, listOf(), mapOf()), LookupFormSteps(DocumentType.GHA_DL, listOf(), mapOf())).forEach {
            val last = it.first()
            assertTrue(it.next().isEmpty())
            assertEquals(last, it.currentStep)
        }
    }

    @Test
    fun aTypeWithoutFormHasNoStepsAndNoEndpoint() {
        // PASSPORT has no lookup form: the endpoint is expected to be empty and first() to throw
        // rather than return an empty list.
        listOf(FormSteps(DocumentType.PASSPORT, listOf(), mapOf()), LookupFormSteps(DocumentType.PASSPORT, listOf(), mapOf())).forEach {
            assertEquals("", it.apiEndpoint)
            assertThrows(IndexOutOfBoundsException::class.java) { it.first() }
        }
    }
}
