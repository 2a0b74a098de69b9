// Stand-in for the sign-in service (not part of this project): signs a local player in with a
// fresh token, at once, and keeps the account in memory until logout.
package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import java.util.UUID

class StandInLoginService : LoginService {
    @Volatile
    override var currentTapAccount: TapTapAccount? = null
        private set

    override fun loginWithScopes(activity: Activity?, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val account = TapTapAccount(
            openId = UUID.randomUUID().toString(),
            name = "Local player",
            accessToken = AccessToken(kid = UUID.randomUUID().toString(), accessToken = UUID.randomUUID().toString()),
        )
        currentTapAccount = account
        callback.onSuccess(account)
    }

    override fun logout() {
        currentTapAccount = null
    }
}
