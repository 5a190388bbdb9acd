/*
 * Ignores its Int argument and asks the adapter to retry init with the stored context and key.
 */
package tech.jalvalor.mintegral

import android.content.Context
import tech.jalvalor.s5.ZZS5

class RetryInitAction(
    private val adapter: ZZS5,
    private val context: Context,
    private val key: String
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        adapter.retryInit(context, key)
    }
}
