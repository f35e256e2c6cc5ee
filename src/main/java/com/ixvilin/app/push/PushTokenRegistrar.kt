package com.ixvilin.app.push

import com.google.firebase.messaging.FirebaseMessaging
import com.ixvilin.app.auth.AuthExchangeCoordinator
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.dto.PushTokenRequest
import kotlinx.coroutines.tasks.await

/**
 * Registers this device's push token with the backend. Runs from the foreground hooks, so the
 * server hears about the current token each time the app comes forward.
 */
class PushTokenRegistrar(
    private val api: IxvilinApi,
    private val exchange: AuthExchangeCoordinator,
    private val appVersion: String,
) {
    /** Server id of the last registered token, needed to revoke it. */
    var tokenId: String? = null
        private set

    /** Sends the current token; does nothing until the auth exchange is done for this user. */
    suspend fun registerCurrent() {
        if (!exchange.isDone) return
        val token = FirebaseMessaging.getInstance().token.await()
        tokenId = api.registerPushToken(PushTokenRequest(token, appVersion)).id
    }
}
