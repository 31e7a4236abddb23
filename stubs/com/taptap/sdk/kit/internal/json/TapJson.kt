// Stand-in for the platform SDK's shared JSON settings.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    /** Absent nullable fields decode as null; keys the model does not know are skipped. */
    val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /** Null for text that does not decode. */
    inline fun <reified T> decodeFromString(text: String): T? =
        runCatching { json.decodeFromString<T>(text) }.getOrNull()
}
