package com.ixvilin.app.shell

import com.ixvilin.app.auth.AccountStatusStore

/**
 * State the launch gate holds: account suspension, a new account's nickname,
 * age confirmation and a pending invite code.
 */
internal data class Gate(
    val suspension: AccountStatusStore.Suspension?,
    val newAccountNickname: String?,
    val ageConfirmed: Boolean,
    val pendingInvite: String?,
)
