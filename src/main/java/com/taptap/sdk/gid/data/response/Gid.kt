/*
 * Holds an id for serialization; updatedAt is skipped and defaults to construction time.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal data class Gid(
    val id: String,
    @Transient val updatedAt: Long = System.currentTimeMillis()
)
