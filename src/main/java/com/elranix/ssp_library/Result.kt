/*
 * Holds either a success value or an exception, with text forms for logging and display.
 */
package com.elranix.ssp_library

sealed class Result<out T> {
    data class Success<out T: Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    override fun toString(): String {
       return when (this) {
            is Success -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }

    /**
     * A null exception message becomes the text "null", so an Error never gives null here.
     */
    val error: String?
        get() = when(this)
        {
            is Success -> null
            is Error -> exception.message.toString()
        }



}
