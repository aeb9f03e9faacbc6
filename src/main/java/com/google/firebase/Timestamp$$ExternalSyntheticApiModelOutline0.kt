package com.google.firebase

import java.time.DateTimeException

/**
 * Wraps java.time calls so the rest of Timestamp avoids direct references.
 */
public /* synthetic */ object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    /**
     * Builds the exception without throwing it; callers must throw it.
     */
    @JvmStatic
    fun m(message: String?): DateTimeException = DateTimeException(message)

    @JvmStatic
    fun m() {}
}
