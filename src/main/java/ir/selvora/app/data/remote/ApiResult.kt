/*
 * Models a remote call's outcome as either a typed payload or an error.
 */
package ir.selvora.app.data.remote

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    /**
     * When no status code is passed, statusCode defaults to -1.
     */
    data class Error(val message: String, val statusCode: Int = -1, val isUnauthorized: Boolean = false) : ApiResult<Nothing>
}
