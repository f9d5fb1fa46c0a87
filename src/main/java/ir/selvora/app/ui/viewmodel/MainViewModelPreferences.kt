package ir.selvora.app.ui.viewmodel

import ir.selvora.app.data.local.UserPrefs
import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.handlePreferences(prefs: UserPrefs) {
    val prevToken = _uiState.value.prefs.token
    _uiState.update { it.copy(prefsLoaded = true, prefs = prefs) }
    when {
        // Fetch again when the token changed or no profile is loaded yet; a blank token clears the
        // profile.
        prefs.token.isNotBlank() && (prefs.token != prevToken || _uiState.value.profile == null) ->
            refreshProfile()
        prefs.token.isBlank() ->
            _uiState.update { it.copy(profile = null) }
    }
}
