// Stand-in for com.google.firebase.FirebaseNetworkException (firebase-common; not served on Maven Central).
// Only what auth/AuthManagerKt.kt names: the type, thrown when the network is unreachable.
package com.google.firebase

class FirebaseNetworkException(message: String) : FirebaseException(message)
