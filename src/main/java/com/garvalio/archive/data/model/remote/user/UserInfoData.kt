/*
 * Gson model of a user profile; each field maps to the JSON key in its SerializedName, id defaults
 * to an empty string and every other field to null.
 */
package com.garvalio.archive.data.model.remote.user

import com.google.gson.annotations.SerializedName

data class UserInfoData(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("riskStatus")
    val riskStatus: String? = null,
    @SerializedName("showUserId")
    val showUserId: String? = null,
    @SerializedName("deviceVal")
    val deviceVal: String? = null

)
