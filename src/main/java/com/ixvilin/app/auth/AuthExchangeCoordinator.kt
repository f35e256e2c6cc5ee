/*
 * Exchanges the signed-in account's derived profile with the API once per uid and keeps the
 * resulting user, last error and account status. exchangeIfNeeded serializes callers on a mutex,
 * returns early when the current uid is already done, and otherwise calls exchange. exchange
 * retries once with a fallback profile for two nickname error codes. Success clears suspension and
 * notes new accounts, while a typed Suspended error is recorded in the status store.
 */
package com.ixvilin.app.auth

import android.util.Log

import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.AuthExchangeRequest
import com.ixvilin.app.net.dto.AuthExchangeResponse
import com.ixvilin.app.net.dto.User

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Обмен после входа: идемпотентно (по uid), с фолбэком на
 * nickname_taken / nickname_not_allowed.
 */
class AuthExchangeCoordinator(
  private val api: IxvilinApi,
  private val auth: AuthManager,
  private val accountStatus: AccountStatusStore,
) {
  /**
   * Held for the whole exchange, so a second concurrent caller waits and then sees doneUid set
   * instead of calling the API again.
   */
  private val mutex = Mutex()
  private var doneUid: String? = null

  /** Доменные данные пользователя из ответа exchange. */
  var user: User? = null
    private set

  /** Последняя ошибка схлопа. */
  var lastError: Throwable? = null
    private set

  /**
   * False after a sign-out or account switch, because auth.uid then differs from the stored uid.
   */
  val isDone: Boolean get() = doneUid != null && doneUid == auth.uid

  /** Идемпотентно. @return true, если схлоп для текущего uid выполнен. */
  suspend fun exchangeIfNeeded(force: Boolean = false): Boolean = mutex.withLock {
    val firebaseUser = auth.user.value ?: return@withLock false
    // force clears only the marker; user and lastError keep their old values until this call
    // finishes.
    if (force) doneUid = null
    if (doneUid == firebaseUser.uid) return@withLock true

    val request = NicknameDerivation.profile(firebaseUser.email, firebaseUser.uid)

    try {
      val resp = exchange(request)
      doneUid = firebaseUser.uid
      user = resp.user
      lastError = null
      accountStatus.clearSuspension()
      if (resp.isNew) accountStatus.noteNewAccount(resp.user.nickname)
      return@withLock true
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation is not turned into a false result.
      throw e
    } catch (e: Exception) {
      Log.w("AuthExchange", "exchange failed: $e")
      lastError = e
      (e as? IxvilinError)?.typed?.let {
        if (it is IxvilinError.Suspended) accountStatus.noteSuspended(it)
      }
      return@withLock false
    }
  }

  @Throws(IxvilinError::class)
  private suspend fun exchange(profile: AuthExchangeRequest): AuthExchangeResponse {
    try {
      return api.exchange(profile)
    } catch (e: IxvilinError) {
      // There is only one retry: an error from a fallback call propagates unchanged to
      // exchangeIfNeeded.
      return when (e.code) {
        "auth.nickname_taken" -> api.exchange(NicknameDerivation.takenFallback(profile))
        "user.nickname_not_allowed" -> api.exchange(NicknameDerivation.notAllowedFallback(profile))
        else -> throw e
      }
    }
  }

  /** Сбрасывает состояние. */
  fun reset() { doneUid = null; user = null; lastError = null }
}
