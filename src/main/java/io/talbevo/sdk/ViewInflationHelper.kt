/*
 * Compares the activity's current locale with the stored language and rewrites the resources'
 * configuration only when they differ.
 */
package io.talbevo.sdk

import android.app.Activity
import android.content.Context
import java.util.Locale

object ViewInflationHelper {

    /**
     * Re-applies the language stored for the SDK, the one that BaseSdkActivity.attachBaseContext
     * reads, when the activity's resources no longer carry it. Without a stored language nothing
     * changes.
     */
    fun setup(activity: Activity) {
        val language = activity.getSharedPreferences("talbevo_preferences", Context.MODE_PRIVATE)
            .getString("key_locale", null) ?: return
        val locale = Locale(language)
        val resources = activity.resources
        val configuration = resources.configuration
        // A stored "fr" makes Locale("fr"), which is unequal to fr_FR, so a configuration in fr_FR
        // is rewritten to plain fr.
        if (configuration.locale != locale) {
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
