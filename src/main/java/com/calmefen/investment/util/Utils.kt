/*
 * Builds a trading login link whose state parameter ends with the ISIN.
 */
package com.calmefen.investment.util

private const val TRADE_NOW_URL = "https://login.bank.example/sts/oauth/authorize?response_type=token&client_id=YOUR_CLIENT_ID&state=trading/search/"

fun tradeNowUrl(isin: String) = TRADE_NOW_URL + isin
