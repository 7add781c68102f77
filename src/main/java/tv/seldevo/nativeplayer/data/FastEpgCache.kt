package tv.seldevo.nativeplayer.data

import java.io.Serializable
import tv.seldevo.nativeplayer.model.EpgProgram

/**
 * Serializable EPG cache: the programs of each channel, keyed by channel.
 */
data class FastEpgCache(
    val guide: Map<String, List<EpgProgram>>,
) : Serializable
