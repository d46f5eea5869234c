/*
 * Process-wide holder of one Context; isSDKInitialized turns true after init and stays so.
 */
package io.talbevo.sdk.core

import android.content.Context

object TalbevoSDK {
    private var context: Context? = null

    /**
     * Keeps the application context that the SDK works with.
     */
    fun init(context: Context) {
        this.context = context
    }

    fun isSDKInitialized(): Boolean = context != null
}
