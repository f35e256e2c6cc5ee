// Stand-in for com.google.firebase.auth.FirebaseAuth, FirebaseUser, AuthResult and GetTokenResult
// (firebase-auth is not served on Maven Central). Only the members auth/AuthManager.kt calls.
//
// Accounts live in memory for the life of the process:
// - email/password: create fails with ERROR_INVALID_EMAIL (malformed), ERROR_EMAIL_ALREADY_IN_USE,
//   ERROR_WEAK_PASSWORD (under 6 characters); sign-in fails with ERROR_INVALID_EMAIL,
//   ERROR_USER_NOT_FOUND (unknown email) or ERROR_WRONG_PASSWORD. Emails are matched case-insensitively.
// - Google: see GoogleAuthProvider.kt; the account is found by the token's email, else created.
//
// Offline (the phone has no active network): every sign-in fails with FirebaseNetworkException.
//
// ID tokens are unsigned and read back by the server stand-in: "stub.<uid>.<email>" (uid has no dots,
// so split on the first two '.'; email is empty when the account has none).
package com.google.firebase.auth

import android.app.ActivityThread
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseNetworkException
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseAuth private constructor() {

    /** Called with this instance right after registration and after every sign-in and sign-out. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = LinkedHashMap<String, Account>() // by lower-case email
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners += listener }
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners -= listener }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val key = checkedEmail(email)
        val account = accounts[key]
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password != password) {
            throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        account.user
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val key = checkedEmail(email)
        if (key in accounts) {
            throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        if (password.length < 6) {
            throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        }
        FirebaseUser(newUid(), key).also { accounts[key] = Account(it, password) }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = result {
        val key = credential.email.lowercase()
        (accounts[key] ?: Account(FirebaseUser(newUid(), key), null).also { accounts[key] = it }).user
    }

    fun signOut() = changeUser(null)

    /** Runs [block] under the lock; its user becomes the current user, its exception fails the task. */
    private fun result(block: () -> FirebaseUser): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        if (!online()) return source.apply { setException(FirebaseNetworkException("A network error has occurred")) }.task
        try {
            val user = synchronized(this) { block() }
            changeUser(user)
            source.setResult(AuthResult(user))
        } catch (e: FirebaseAuthException) {
            source.setException(e)
        }
        return source.task
    }

    /** Firebase's servers are reached only while the phone has an active network. */
    private fun online(): Boolean {
        val app = ActivityThread.currentApplication() ?: return true
        return app.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        synchronized(this) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    private fun checkedEmail(email: String): String {
        if (!EMAIL.matches(email)) throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        return email.lowercase()
    }

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        TaskCompletionSource<GetTokenResult>().apply { setResult(GetTokenResult("stub.$uid.${email.orEmpty()}")) }.task
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)
