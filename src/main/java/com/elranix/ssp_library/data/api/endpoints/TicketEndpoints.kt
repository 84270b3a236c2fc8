/*
 * Requests a ticket from the lock service with a GET. A successful body is decoded into
 * TicketRequestResponse, and request errors are wrapped in an IOException. Exceptions thrown by
 * receive while decoding are not caught here.
 */
package com.elranix.ssp_library.data.api.endpoints

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.data.api.ApiDataSource
import com.elranix.ssp_library.model.api.TicketRequestResponse
import io.ktor.client.call.receive
import java.io.IOException

class TicketEndpoints(private val rest: ApiDataSource) {
    suspend fun request(): Result<TicketRequestResponse> {
        return when (val result = rest.get("/lock-service/api/v1/ticket/request")) {
            is Result.Success -> {
                val ticket: TicketRequestResponse = result.data.receive()
                Result.Success(ticket)
            }
            is Result.Error -> Result.Error(IOException(result.error))
        }
    }
}
