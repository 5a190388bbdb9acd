package tech.jalvalor.cracklertbsdk.core.domain.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest

/** OpenRTB connection type: 1 Ethernet, 2 Wi-Fi, 3 cellular (unknown generation), 0 unknown. */
internal fun Context.connectionType(): Int {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 0
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
        else -> 0
    }
}

/** Hex digest of [value] with [algorithm] (e.g. SHA-1, MD5); "" for an empty value. */
internal fun Context.hash(value: String, algorithm: String): String =
    if (value.isEmpty()) "" else MessageDigest.getInstance(algorithm).digest(value.encodeToByteArray())
        .joinToString("") { "%02x".format(it) }

internal fun Context.isOnline(): Boolean = ContextExtensions.isNetworkAvailable(this)

internal object ContextExtensions {
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}
