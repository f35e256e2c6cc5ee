package com.ixvilin.app.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.ixvilin.app.R
import com.ixvilin.app.net.TokenProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Thin wrapper over FirebaseAuth (client SDK) + Credential Manager Google sign-in.
 * Email path is full; Google resolves a Google ID token via Credential Manager and
 * hands it to Firebase.
 */
class AuthManager(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) : TokenProvider {

    /** Live signed-in state. */
    private val _user = MutableStateFlow(auth.currentUser)
    val user: StateFlow<FirebaseUser?> = _user.asStateFlow()

    init {
        // Keeps the flow in step with every sign-in and sign-out, including those made through the
        // auth instance outside this class.
        auth.addAuthStateListener { _user.value = it.currentUser }
    }

    /**
     * These read auth directly rather than the flow, so they are current even before the listener
     * has fired.
     */
    val uid: String? get() = auth.currentUser?.uid
    val email: String? get() = auth.currentUser?.email

    /**
     * Firebase ID token of the current user, or null when signed out.
     * forceRefresh=true re-mints the token.
     */
    suspend fun idToken(forceRefresh: Boolean = false): String? =
        auth.currentUser?.getIdToken(forceRefresh)?.await()?.token

    override suspend fun token(forceRefresh: Boolean): String? = idToken(forceRefresh)

    /** Sign in with email + password. */
    suspend fun signInEmail(email: String, password: String): FirebaseUser =
        auth.signInWithEmailAndPassword(email, password).await().user
            ?: error("Firebase returned null user")

    /** Create an account with email + password. */
    suspend fun signUpEmail(email: String, password: String): FirebaseUser =
        auth.createUserWithEmailAndPassword(email, password).await().user
            ?: error("Firebase returned null user")

    /**
     * Credential Manager Google sign-in → Google ID token → Firebase.
     * Returns the signed-in user, or null if the user cancelled the picker.
     * The server client id is read from R.string.default_web_client_id.
     */
    suspend fun signInGoogle(context: Context): FirebaseUser? {
        // False offers every Google account on the device, not just ones used before, so
        // first-time users can sign in too.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Only cancellation maps to null; any other Credential Manager failure propagates to the
        // caller.
        val credential = try {
            CredentialManager.create(context).getCredential(context, request).credential
        } catch (_: GetCredentialCancellationException) {
            return null // user dismissed the picker
        }
        // Only a Google ID token credential carries the token Firebase needs; anything else throws
        // IllegalStateException.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) error("unexpected credential type")
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        // The access token is null because only the ID token is used to build the Firebase
        // credential.
        return auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
            .await().user ?: error("Firebase returned null user")
    }

    fun signOut() = auth.signOut()
}
