/*
 * Runs each HTTP verb as a suspend call on the IO dispatcher against one shared Ktor client and
 * folds every outcome into a Result. Each request is built the same way: it gets a URL and method,
 * a Bearer Authorization header only when a token is given, and, except for delete, an Accept
 * header from content_type. Both catch branches print the exception, hand its message to
 * checkUnauthorized, and return Result.Error holding an IOException with that message. The client
 * stays open until close is called.
 */
package com.elranix.ssp_library.data.api

import com.elranix.ssp_library.Result
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.ResponseException
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wraps one Ktor Android client. Every request returns a Result instead of throwing, and
 * unauthorized_callback runs when a failure message gives the status 401.
 */
class KtorClient(private val unauthorized_callback: () -> Unit) {

    companion object {
        /**
         * Ktor's Android engine reads both timeouts in milliseconds, so connecting and each socket
         * read give up after 5 seconds.
         */
        const val TIME_OUT = 5000
        const val TAG = "KTOR"
    }
    private val _client: HttpClient = HttpClient(Android) {
        engine {
            connectTimeout = TIME_OUT
            socketTimeout = TIME_OUT
        }
        // Bodies are JSON both ways: posted objects are serialized, and receive() decodes them.
        install(JsonFeature) { serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true }) }
        // Every request, including bodiless GET and DELETE, gets a JSON Content-Type; the
        // content_type parameters below change only Accept.
        defaultRequest { contentType(ContentType.Application.Json) }
    }

    /**
     * Every method uses this single client, so call this only once the wrapper is no longer
     * needed.
     */
    fun close() {
        _client.close()
    }

    /**
     * Fires the callback when the message gives the status 401 ("... invalid: 401 Unauthorized"),
     * not for a 401 elsewhere in it, such as in the address. A null message never fires it.
     */
    private fun checkUnauthorized(message: String?) {
        message?.let {
            // A message such as "... invalid: 401 Unauthorized. Text: ..." matches, while "...
            // invalid: 404 Not Found ..." does not.
            if (it.contains("invalid: 401 ")) {
                unauthorized_callback()
            }
        }
    }

    suspend fun get(urlString: String, token: String? = null, content_type: ContentType = ContentType.Application.Json): Result<HttpResponse> {
        // Switching to the IO dispatcher lets callers start this from the main thread.
        return withContext(Dispatchers.IO) {
            try {
                // With Ktor's default response validation, statuses of 300 and above throw
                // ResponseException, so Success only carries responses below 300.
                val response: HttpResponse = _client.request {
                    url(urlString)
                    method = HttpMethod.Get
                    headers {
                        // A null token adds no Authorization header; the token "abc" becomes
                        // "Bearer abc".
                        token?.let { append(HttpHeaders.Authorization, "Bearer $it") }
                        append(HttpHeaders.Accept, content_type.toString())
                    }
                }

                Result.Success(response)
            } catch (e: ResponseException) {
                // Only the status text in the message reaches checkUnauthorized; the response
                // object itself is dropped.
                checkUnauthorized(e.message)

                e.printStackTrace()
                // The new IOException keeps only the message, so callers lose the original
                // exception type and cause.
                Result.Error(IOException(e.message))
            } catch (e: Exception) {
                // Timeouts, connection failures and serialization errors land here and get the
                // same Result.Error shape.
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
        }
    }

    suspend fun post(urlString: String, body: Any, token: String? = null, content_type: ContentType = ContentType.Application.Json): Result<HttpResponse> {
        return withContext(Dispatchers.IO) {
            try {

                val response: HttpResponse = _client.request {
                    url(urlString)
                    method = HttpMethod.Post
                    // JsonFeature serializes this object with kotlinx, so its type must be
                    // serializable or the request throws into the catch below.
                    this.body = body

                    headers {
                        token?.let { append(HttpHeaders.Authorization, "Bearer $it") }
                        append(HttpHeaders.Accept, content_type.toString())
                    }
                }
                Result.Success(response)
            }
            catch (e: ResponseException) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
            catch (e: Exception) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
        }
    }

    /**
     * Same as post except for the PUT method.
     */
    suspend fun put(urlString: String, body: Any, token: String? = null, content_type: ContentType = ContentType.Application.Json): Result<HttpResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response: HttpResponse = _client.request {
                    url(urlString)
                    method = HttpMethod.Put
                    this.body = body

                    headers {
                        token?.let { append(HttpHeaders.Authorization, "Bearer $it") }
                        append(HttpHeaders.Accept, content_type.toString())
                    }
                }
                Result.Success(response)
            }
            catch (e: ResponseException) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
            catch (e: Exception) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
        }
    }

    /**
     * Sends no body and no Accept header, but still carries the JSON Content-Type from
     * defaultRequest.
     */
    suspend fun delete(urlString: String, token: String? = null): Result<HttpResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response: HttpResponse = _client.request {
                    url(urlString)
                    method = HttpMethod.Delete

                    headers {
                        token?.let { append(HttpHeaders.Authorization, "Bearer $it") }
                    }
                }
                // A 2xx reply, with or without a body, becomes Success; callers read any content
                // themselves.
                Result.Success(response)
            }
            catch (e: ResponseException) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
            catch (e: Exception) {
                checkUnauthorized(e.message)

                e.printStackTrace()
                Result.Error(IOException(e.message))
            }
        }
    }
}
