package ir.selvora.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one shared DataStore for the selvora_prefs file across all Context
 * instances.
 */
internal val Context.nitroDataStore: DataStore<Preferences> by preferencesDataStore(name = "selvora_prefs")
