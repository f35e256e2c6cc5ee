package com.ixvilin.app.shell

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** App-wide shell preferences DataStore. */
val Context.shellPrefs: DataStore<Preferences> by preferencesDataStore("ixvilin.shell")
