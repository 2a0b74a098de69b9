// Stand-in for the sign-in service's account and token (not part of this project).
package com.taptap.sdk.login.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

data class TapTapAccount(
    val openId: String,
    val name: String,
    val accessToken: AccessToken,
)

@Serializable
data class AccessToken(
    val kid: String,
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("token_type")
    val tokenType: String = "Bearer",
)
