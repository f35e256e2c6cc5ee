package com.ixvilin.app.profile

/**
 * Profil-Navigationsziele.
 */
enum class ProfilePage { Profile, Settings, Blocked }
