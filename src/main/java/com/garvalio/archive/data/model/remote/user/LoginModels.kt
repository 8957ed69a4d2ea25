/*
 * Request and answer models of the login chain. SplashViewModel posts LoginData when login
 * succeeds and posts LoginValidAndUmidData from the token check. The token check turns any failure
 * into valid = false.
 */
package com.garvalio.archive.data.model.remote.user

data class LoginRequest(
    val boxId: String,
    val oaid: String?,
    val umiId: String?,
    val deviceBrand: String?,
    val channel: String,
    val deviceModel: String?,
    val loginType: String,
    val adId: String,
)

data class LoginData(
    val token: String = "",
    val riskId: String = "",
    val riskStatus: String = "",
    val channelId: String? = null,
    val subChannelId: String? = null,
    val umInit: Int = 0,
)

/**
 * valid defaults to false, the same value a failed check produces.
 */
data class LoginValidAndUmidData(
    val valid: Boolean = false,
)

data class FindUserInfoRequest(
    val adId: String?,
)

/**
 * user/balance: the balance and, under data, the member status.
 */
data class UserBalanceData(
    val balance: String? = null,
    val data: Member? = null,
) {
    data class Member(val memberStatus: Int = 0)
}
