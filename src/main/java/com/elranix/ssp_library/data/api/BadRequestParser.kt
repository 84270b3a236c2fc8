/*
 * Pulls a BadRequest out of free text by decoding the span from the first opening brace to the
 * last closing brace.
 */
package com.elranix.ssp_library.data.api

import com.elranix.ssp_library.model.api.BadRequest
import kotlinx.serialization.json.Json

/**
 * Finds the server's BadRequest JSON in an error text, such as the message of the exception that
 * Ktor throws for an error status, which quotes the response body.
 */
object BadRequestParser {
    /**
     * Unknown keys are skipped, so extra fields in the body still decode.
     */
    private val _json = Json { ignoreUnknownKeys = true }

    /** The BadRequest held in [text], or null when the text holds none. */
    fun parse(text: String): BadRequest? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // For "x {a} y", start is 2 and end is 4, so substring(2, 5) is "{a}"; text with no '{',
        // or with '}' only before it, gives null.
        if (start < 0 || end < start) return null
        return try {
            _json.decodeFromString(BadRequest.serializer(), text.substring(start, end + 1))
        } catch (e: Exception) {
            null
        }
    }
}
