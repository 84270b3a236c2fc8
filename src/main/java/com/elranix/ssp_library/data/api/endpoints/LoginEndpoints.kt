/*
 * Session calls against the lock service: login posts credentials, logout deletes the session,
 * ping checks the service, and refreshToken fetches a new token. Each call decodes a successful
 * body into its model type and wraps request errors in an IOException. Returned tokens are not
 * stored here, so the caller must pass them to ApiDataSource.updateToken before later requests
 * carry them.
 */
package com.elranix.ssp_library.data.api.endpoints

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.data.api.ApiDataSource
import com.elranix.ssp_library.model.api.LoginResponse
import com.elranix.ssp_library.model.api.PingResponse
import com.elranix.ssp_library.model.api.UserLogin
import io.ktor.client.call.receive
import java.io.IOException

class LoginEndpoints(private val rest: ApiDataSource) {
    suspend fun login(login: UserLogin): Result<LoginResponse> =
        when (val result = rest.post("/lock-service/v1/login", login)) {
            is Result.Success -> {
                // Unlike identify in LockEndpoints, this does not catch decoding errors, so any
                // exception from receive escapes to the caller.
                val token: LoginResponse = result.data.receive()
                Result.Success(token)
            }
            is Result.Error -> Result.Error(IOException(result.error))
        }

    suspend fun logout(): Boolean {
        val result = rest.delete("/lock-service/v1/login")

        // Only success or failure is reported; the response body and any error detail are dropped.
        return result is Result.Success
    }

    suspend fun ping(): Result<PingResponse> =
        when (val result = rest.get("/lock-service/v1/ping")) {
            is Result.Success -> {
                val info: PingResponse = result.data.receive()
                Result.Success(info)
            }
            is Result.Error -> Result.Error(IOException(result.error))
        }

    /**
     * This GET carries whatever token ApiDataSource already holds.
     */
    suspend fun refreshToken(): Result<LoginResponse> =
        when (val result = rest.get("/lock-service/v1/refresh")) {
            is Result.Success -> {
                val token: LoginResponse = result.data.receive()
                Result.Success(token)
            }
            is Result.Error -> Result.Error(IOException(result.error))
        }
}
