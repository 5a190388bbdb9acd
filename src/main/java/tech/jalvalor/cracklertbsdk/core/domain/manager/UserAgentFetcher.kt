/*
 * Gets a user agent: WebView's default if non-empty, otherwise the http.agent property, otherwise
 * an empty string.
 */
package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.content.Context
import android.webkit.WebSettings

internal class UserAgentFetcher(private val context: Context) {
    fun fetch(): CharSequence {
        return try {
            WebSettings.getDefaultUserAgent(context).takeIf { it.isNotEmpty() } ?: System.getProperty("http.agent")
        } catch (e: Throwable) {
            // Any WebView failure falls back to the system property.
            System.getProperty("http.agent")
        } ?: ""
    }
}
