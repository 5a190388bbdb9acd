package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP

/** An SSP with the floor price to ask it for. */
data class Network(val ssp: SSP, val floor: Double)
