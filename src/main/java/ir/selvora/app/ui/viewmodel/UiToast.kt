package ir.selvora.app.ui.viewmodel

/**
 * A one-off message for the snackbar. isError picks the snackbar's warning colour.
 */
sealed class UiToast(val message: String, val isError: Boolean) {
    class Success(message: String) : UiToast(message, isError = false)
    class Error(message: String) : UiToast(message, isError = true)
}
