/*
 * A shared () -> Unit that does nothing when a callback is required.
 */
package tech.jalvalor.core_sdk.ads

object NoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
