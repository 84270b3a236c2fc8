/*
 * Builds full URLs by prefixing base_url to each path and forwards every request to a KtorClient
 * along with the current token string, returning the client's Result as is. Until updateToken is
 * called, null is passed as the token.
 */
package com.elranix.ssp_library.data.api

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.model.api.LoginResponse
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType

class ApiDataSource(
    private var base_url: String,
    unauthorized_callback: () -> Unit
) {
    /**
     * Replaced wholesale by updateToken; only its token field is sent with requests.
     */
    private var _token: LoginResponse? = null
    private val _client = KtorClient(unauthorized_callback)

    fun updateToken(token: LoginResponse) {
        _token = token
    }

    suspend fun get(path: String): Result<HttpResponse> = _client.get(base_url + path, _token?.token)
    /**
     * A null body is swapped for an empty string, so the client always receives a non-null body.
     */
    suspend fun put(path: String, body: Any? = ""): Result<HttpResponse> =
        _client.put(base_url + path, body ?: "", _token?.token)

    suspend fun post(path: String, body: Any? = "", content_type: ContentType = ContentType.Application.Json): Result<HttpResponse> =
        _client.post(base_url + path, body ?: "", _token?.token, content_type)

    suspend fun delete(path: String): Result<HttpResponse> = _client.delete(base_url + path, _token?.token)
}
