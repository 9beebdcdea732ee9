/*
 * Describes a credit bundle for sale, with its sku, credit count, USD price and badge text.
 */
package com.rallelio.app

data class CreditPackage(val sku: String, val title: String, val creditsAmount: Int, val priceUsd: Double, val badge: String)
