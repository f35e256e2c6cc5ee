// Stand-in for com.google.firebase.auth.GoogleAuthProvider, AuthCredential and FirebaseAuthException
// (firebase-auth is not served on Maven Central). Only the members auth/AuthManager.kt and
// auth/AuthManagerKt.kt call.
//
// A Google ID token is read like a real one: a JWT (header.payload.signature, base64url) whose JSON
// payload carries "email", which picks the account; the signature is not checked. Anything else is
// ERROR_INVALID_CREDENTIAL.
package com.google.firebase.auth

import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.Base64

open class AuthCredential internal constructor(private val idToken: String?) {
    /** The email of the Google ID token; a malformed token fails here, as Firebase fails the sign-in. */
    internal val email: String
        get() = try {
            val payload = String(Base64.getUrlDecoder().decode(idToken.orEmpty().split('.')[1]))
            JSONObject(payload).getString("email")
        } catch (_: Exception) {
            throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
        }
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
