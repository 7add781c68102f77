/*
 * Describes one guide entry spanning two epoch values, with an optional description, and is
 * Java-serializable.
 */
package tv.seldevo.nativeplayer.model

import java.io.Serializable

data class EpgProgram(
    val title: String,
    val description: String = "",
    val startEpoch: Long,
    val endEpoch: Long,
) : Serializable
