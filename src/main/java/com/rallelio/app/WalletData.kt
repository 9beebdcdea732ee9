/*
 * Holds a wallet snapshot of balances, action costs, gift rates, and the purchasable packages and
 * gifts.
 */
package com.rallelio.app

data class WalletData(
    val credits: Int,
    val giftTokens: Int,
    val messageCost: Int,
    val roomCost: Int,
    val giftsPerCredit: Int,
    val adRewardGifts: Int,
    val packages: List<CreditPackage>,
    val gifts: List<GiftItem>
)
