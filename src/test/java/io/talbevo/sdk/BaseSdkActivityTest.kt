/*
 * Robolectric tests of what BaseSdkActivity does with its intent extras and stored language on
 * creation, and of what finishWithError hands back, each run through an empty subclass.
 */
package io.talbevo.sdk

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import io.talbevo.sdk.core.TalbevoSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseSdkActivityTest {

    class Screen : BaseSdkActivity()

    private val application = RuntimeEnvironment.getApplication()

    /**
     * setup() drives the activity through create, start, resume and visible, so creation has fully
     * run before any check.
     */
    private fun open(intent: Intent): Screen =
        Robolectric.buildActivity(Screen::class.java, intent.setClass(application, Screen::class.java)).setup().get()
            .apply { setContentView(android.R.layout.simple_list_item_1) }

    /**
     * Infix and binds tighter than !=, so this is (flags and FLAG_SECURE) != 0.
     */
    private fun isSecure(screen: Screen) = screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun opensInitialisedInTheStoredLanguageSecuredWithTheToken() {
        // the SDK starts uninitialised
        TalbevoSDK::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        // commit writes at once, so the language is stored before the activity is created.
        application.getSharedPreferences("talbevo_preferences", 0).edit().putString("key_locale", "fr").commit()

        val screen = open(Intent().putExtra("key_token", "session-token"))

        assertTrue(TalbevoSDK.isSDKInitialized())
        assertEquals("fr", screen.resources.configuration.locales[0].language)
        assertTrue(isSecure(screen))
        assertEquals("session-token", screen.token)
    }

    @Test
    fun opensUnsecuredOnRequestWithoutTokenOrLanguage() {
        // Expects English and an empty token when there is no token extra and no stored language;
        // Robolectric gives each test fresh preferences.
        val screen = open(Intent().putExtra("key_secure_window_enabled", false))

        assertFalse(isSecure(screen))
        assertEquals("", screen.token)
        assertEquals("en", screen.resources.configuration.locales[0].language)
    }

    @Test
    fun finishWithErrorReturnsTheCodeAndMessage() {
        val screen = open(Intent())

        screen.finishWithError(ErrorCode.CHIP_VALIDATION_FAILED, "Chip verification failed")

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals(ErrorCode.CHIP_VALIDATION_FAILED, shadowOf(screen).resultIntent.getSerializableExtra("key_error"))
        assertEquals("Chip verification failed", shadowOf(screen).resultIntent.getStringExtra("key_error_message"))
    }
}
