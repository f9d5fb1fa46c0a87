package ir.selvora.app.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.runResendCooldown(seconds: Int) {
    var remaining = seconds
    // Counts down to zero inclusive: 3 shows 3, 2, 1, 0 over three seconds.
    while (remaining >= 0) {
        _authState.update { it.copy(resendSecondsRemaining = remaining) }
        if (remaining > 0) delay(1000)
        remaining--
    }
}
