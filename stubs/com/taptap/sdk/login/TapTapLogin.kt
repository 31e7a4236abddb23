// Stand-in for the platform SDK's sign-in service. Signing in makes a new local account (fresh ids
// and token, the scopes asked for), which stays current until logout; no server is asked.
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

class AccessToken(
    val kid: String,
    val tokenType: String,
    val macKey: String,
    val macAlgorithm: String,
    val scopes: Set<String>,
)

class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String?,
    val avatar: String?,
    val email: String?,
    val accessToken: AccessToken,
)

object TapTapLogin {
    private const val TAG = "TapTapLogin"
    private var current: TapTapAccount? = null

    /** Answers on the main looper: a new account, or a failure when no scope is asked for. */
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        Handler(Looper.getMainLooper()).post {
            if (scopes.isEmpty()) {
                callback.onFail(TapTapException(-1, "No scope asked for"))
            } else {
                val token = AccessToken(fresh(), "mac", fresh(), "hmac-sha-1", scopes.toSet())
                val account = TapTapAccount(fresh(), fresh(), null, null, null, token)
                current = account
                TapLogger.logi(TAG, "signed in openId=${account.openId} scopes=${scopes.joinToString()}")
                callback.onSuccess(account)
            }
        }
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = current

    @JvmStatic
    fun logout() {
        current = null
        TapLogger.logi(TAG, "logged out")
    }

    private fun fresh() = UUID.randomUUID().toString().replace("-", "")
}
