@file:JvmName("AuthManagerKt")

package com.ixvilin.app.auth

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthException

/**
 * Map a thrown sign-in/sign-up error to a calm, actionable line — offline, a
 * wrong password and "already in use" get names.
 */
fun Throwable.signInMessage(): String = when (this) {
    is FirebaseNetworkException ->
        "No connection. Check your network and try again."

    is FirebaseAuthException -> when (errorCode) {
        "ERROR_INVALID_CREDENTIAL",
        "ERROR_WRONG_PASSWORD",
        "ERROR_INVALID_LOGIN_CREDENTIALS" -> "Email or password is wrong. Check both and try again."
        "ERROR_USER_NOT_FOUND" -> "No IXVILIN account for that email."
        "ERROR_USER_DISABLED" -> "This account has been disabled."
        "ERROR_EMAIL_ALREADY_IN_USE" -> "There's already an account for that email. Sign in instead."
        "ERROR_TOO_MANY_REQUESTS" -> "Too many attempts. Wait a minute and try again."
        "ERROR_INVALID_EMAIL" -> "That doesn't look like an email address."
        "ERROR_WEAK_PASSWORD" -> "Pick a longer password — at least 6 characters."
        else -> "Sign in failed. Please try again."
    }

    else -> "Sign in failed. Please try again."
}
