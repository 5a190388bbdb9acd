/*
 * Passes each token string it receives, unchanged, to the receiver's loadWithToken.
 */
package tech.jalvalor.core_sdk.ads

// Reference to CrackleAppOpenAd.loadWithToken
class AppOpenAdLoadAndReturnReference(private val receiver: CrackleAppOpenAd) : (String) -> Unit {
    override fun invoke(token: String) {
        receiver.loadWithToken(token)
    }
}
