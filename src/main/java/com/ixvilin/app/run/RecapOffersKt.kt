/*
 * Gives each Context a shared preferences DataStore, "run_offers", where OfferLedger keeps its
 * recap offer records.
 */
@file:JvmName("RecapOffersKt")

package com.ixvilin.app.run

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one store per process; a second DataStore on this file would fail.
 */
internal val Context.offerStore: DataStore<Preferences> by preferencesDataStore(name = "run_offers")
