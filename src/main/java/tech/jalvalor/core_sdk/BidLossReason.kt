/*
 * Enumerates the loss reasons an app can give; there is only one.
 */
package tech.jalvalor.core_sdk

/**
 * Why a header-bidding app reports a loss through sendLossNotice.
 */
enum class BidLossReason {
    LostToHigherBid
}
