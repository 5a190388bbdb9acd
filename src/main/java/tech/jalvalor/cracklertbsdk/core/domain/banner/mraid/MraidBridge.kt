/*
 * Turns command strings shaped like a name, an optional "?" and "key=value" pairs joined by "&"
 * into JavaScript calls on the page's mraid object inside the WebView it was given. handleCommand
 * splits off the name, parseQueryParams decodes the pairs, and evaluateJavascript wraps the script
 * and runs it. Unknown names do nothing. Every failure is logged through
 * BidRequestManager.logError with its own tag and is never thrown to the caller.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.mraid

import android.net.Uri
import android.webkit.WebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager

class MraidBridge(private val webView: WebView) {

    fun handleCommand(command: String) {
        try {
            // The limit of 2 keeps any later "?" inside the query:
            // "fireMraidStateChangeEvent?newAdState=DEFAULT" gives the name
            // "fireMraidStateChangeEvent" and the query "newAdState=DEFAULT".
            val parts = command.split("?", limit = 2)
            val name = parts.firstOrNull().orEmpty()
            // With no "?" the map is empty, so the branches that need a parameter do nothing.
            val params = if (parts.size > 1) parseQueryParams(parts[1]) else emptyMap()

            when (name) {
                "fireMraidReadyEvent" -> {
                    evaluateJavascript("mraid.onReady()")
                }

                "fireMraidErrorEvent" -> {
                    evaluateJavascript("mraid.onError()")
                }

                "fireMraidStateChangeEvent" -> {
                    params["newAdState"]?.let {
                        evaluateJavascript("mraid.onStateChange('$it');")
                    }
                }

                "fireMraidViewabilityChangeEvent" -> {
                    params["isVisibleState"]?.let {
                        // Strict parsing accepts only exactly "true" or "false", and anything else
                        // becomes false, so the page always receives a boolean literal.
                        evaluateJavascript("mraid.onViewableChange(${it.toBooleanStrictOrNull() ?: false});")
                    }
                }

                "open" -> {
                    params["url"]?.let {
                        evaluateJavascript("mraid.open('$it');")
                    }
                }
            }
        } catch (e: Throwable) {
            BidRequestManager.logError(command, e.toString(), "HANDLE_MRAID_EXCEPTION")
        }
    }

    private fun parseQueryParams(query: String): Map<String, String> {
        return try {
            // Pieces without "=" are dropped, and for a repeated key toMap keeps the last value.
            // Keys and values are percent-decoded, so "%20" becomes a space.
            query.split("&").mapNotNull {
                val pair = it.split("=", limit = 2)
                if (pair.size == 2)
                    Uri.decode(pair[0]) to Uri.decode(pair[1])
                else null
            }.toMap()
        } catch (e: Throwable) {
            BidRequestManager.logError(query, e.toString(), "PARSE_QUERY_PARAMS_EXCEPTION")
            emptyMap()
        }
    }

    private fun evaluateJavascript(script: String) {
        try {
            // The page-side try/catch swallows script errors, so a missing mraid object never
            // surfaces here. The null callback discards the result.
            val js = "javascript:try{$script}catch(e){}"
            webView.evaluateJavascript(js, null)
        } catch (e: Throwable) {
            BidRequestManager.logError(script, e.toString(), "INJECT_JS_EXCEPTION")
        }
    }
}
