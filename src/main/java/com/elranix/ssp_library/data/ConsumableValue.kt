package com.elranix.ssp_library.data

class ConsumableValue<T>(private val data: T) {
    private var consumed = false

    // Runs the block only for the first call; later calls are ignored until marked unhandled.
    fun handle(block: ConsumableValue<T>.(data: T) -> Unit) {
        // The flag is set before the block runs, so calling markUnhandled inside the block lets
        // the next handle call run it again.
        val wasConsumed = consumed
        consumed = true
        if (!wasConsumed) {
            block(this, data)
        }
    }

    fun ConsumableValue<T>.markUnhandled() {
        consumed = false
    }
}
