/*
 * Answers whether loads are switched off, reading the flag from the current config on each call.
 */
package tech.jalvalor.core_sdk.core

/** The ad server's switch that turns every load off (the config's first field, "1"). */
object SdkState {
    fun isDisabled(): Boolean = AdRequest.sdkConfig.debug
}
