package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.Network

/**
 * Stateless singleton returning a Network's SSP name. One instance is shared by all callers.
 */
object NameMapper : (Network) -> String {
    override fun invoke(it: Network): String {
        return it.ssp.name
    }
}
