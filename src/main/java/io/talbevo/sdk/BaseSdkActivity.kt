/*
 * Base activity for SDK screens that applies a stored language before resources load, makes sure
 * the SDK is initialized, and returns errors to the caller as a cancelled result. The launching
 * intent carries the token and the secure-window switch, while the language comes from the SDK's
 * private preferences. attachBaseContext runs first, then onCreate and onResume each initialize
 * the SDK only if it is not yet initialized, and setContentView marks the window secure. Several
 * overrides are final, so subclasses keep this behaviour.
 */
package io.talbevo.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.talbevo.sdk.core.TalbevoSDK
import java.util.Locale

open class BaseSdkActivity : AppCompatActivity() {

    /**
     * Empty string when the intent, its extras or the token extra is missing.
     */
    val token: String
        get() = intent?.extras?.getString("key_token") ?: ""

    /**
     * A rationale can only be asked for on API 23 and later, so older versions always get false.
     */
    fun shouldShowCameraRationale(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        else false

    fun finishWithError(errorCode: ErrorCode, errorMessage: String?) {
        val resultIntent = Intent()
        // The caller reads the code and the message from these extras, and RESULT_CANCELED marks
        // the result as a failure.
        resultIntent.putExtra("key_error", errorCode)
        resultIntent.putExtra("key_error_message", errorMessage)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    final override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        if (context != null) {
            // Apply the locale stored in the SDK preferences, if any
            try {
                val preferences = context.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
                val language = preferences?.getString("key_locale", null)
                // With no stored language the base context is passed on unchanged.
                if (language != null) {
                    val locale = Locale(language)
                    val configuration = context.resources.configuration
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val localeList = LocaleList(locale)
                        LocaleList.setDefault(localeList)
                        configuration.setLocales(localeList)
                    } else {
                        configuration.locale = locale
                    }
                    // From API 25 a new context carries the locale; on earlier versions the
                    // existing resources are updated in place, so context stays newBase.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        context = context.createConfigurationContext(configuration)
                    } else {
                        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
                    }
                }
            } catch (e: Exception) {
                // A failure here is only logged, so the activity still attaches with the
                // unlocalized context.
                Log.i("-----TalbevoSDK", e.message.toString(), e)
            }
        }

        super.attachBaseContext(context)

        // SplitCompat is reached by reflection so that apps without that library still start; any
        // exception, such as a missing class, is swallowed.
        try {
            val splitCompatClass = Class.forName("com.google.android.play.core.splitcompat.SplitCompat")
            val installMethod = splitCompatClass.getMethod("install", Context::class.java)
            installMethod.invoke(null, context)
        } catch (e: Exception) {}
    }

    final override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        ViewInflationHelper.setup(this)
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!TalbevoSDK.isSDKInitialized())
            TalbevoSDK.init(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        if (!TalbevoSDK.isSDKInitialized())
            TalbevoSDK.init(applicationContext)
    }

    final override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The extra defaults to true, so FLAG_SECURE is set unless the caller passes false.
        if (intent?.getBooleanExtra("key_secure_window_enabled", true) == true)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
