package ir.selvora.app.ui.viewmodel

import ir.selvora.app.data.remote.ApiResult
import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.loadProfile(silent: Boolean) {
    // Silent loads never set the loading flag.
    if (!silent) _uiState.update { it.copy(profileLoading = true) }
    when (val result = repository.fetchProfile()) {
        is ApiResult.Success -> _uiState.update { it.copy(profile = result.data, profileLoading = false) }
        is ApiResult.Error -> {
            _uiState.update { it.copy(profileLoading = false) }
            // No toast for silent loads or unauthorized errors.
            if (!silent && !result.isUnauthorized) {
                _toasts.tryEmit(UiToast.Error(result.message))
            }
        }
    }
}
