/*
 * Names one household profile keyed by id, with an avatar index defaulting to zero.
 */
package tv.seldevo.nativeplayer.model

data class HouseholdProfile(
    val id: String,
    val name: String,
    val avatarIndex: Int = 0,
)
