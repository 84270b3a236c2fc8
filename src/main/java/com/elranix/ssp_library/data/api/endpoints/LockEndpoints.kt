/*
 * Asks the lock service which locks match a set of RFID ids. The ids are joined into one
 * comma-separated query parameter and sent as a GET through ApiDataSource, and the response body
 * is decoded into LockInfo records. Both request failures and decoding failures come back as
 * Result.Error wrapping an IOException.
 */
package com.elranix.ssp_library.data.api.endpoints

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.data.api.ApiDataSource
import com.elranix.ssp_library.model.api.LockInfo
import io.ktor.client.call.receive
import java.io.IOException

class LockEndpoints(private val rest: ApiDataSource) {
    suspend fun identify(rfidList: List<String>): Result<List<LockInfo>> {
        var query = ""
        // A comma goes only between items, so ["A","B","C"] gives "A,B,C", while an empty list
        // gives "" and the URL ends in "rfIds=".
        for (idx in rfidList.indices) {
            query += rfidList[idx]
            if (idx < rfidList.size - 1) query += ","
        }

        return when(val result = rest.get("/lock-service/api/v1/lock/identify?rfIds=$query")) {
            is Result.Success -> {
                try {
                    val ids: List<LockInfo> = result.data.receive()
                    Result.Success(ids)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Result.Error(IOException("Exception while fetching LockInfo"))
                }
            }
            is Result.Error -> Result.Error(IOException(result.error))
        }
    }
}
