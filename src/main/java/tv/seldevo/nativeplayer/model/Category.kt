package tv.seldevo.nativeplayer.model

import java.io.Serializable

/**
 * A provider category of live channels, movies or series. Serializable because it sits in the
 * startup caches.
 */
data class Category(
    val id: String,
    val name: String,
) : Serializable
