// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging needs an initialised
// FirebaseApp and Play services to issue a token, neither of which exists here). Only the member
// push/PushTokenRegistrar.kt calls: the registration token, made once per process like a fresh install's.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val current: String = "stub-fcm-" + UUID.randomUUID().toString().replace("-", "")

    /** The device's registration token. */
    val token: Task<String> get() = Tasks.forResult(current)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
