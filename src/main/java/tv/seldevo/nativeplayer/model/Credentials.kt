/*
 * Holds a server URL, username and password as plain strings; data-class equality compares all
 * three.
 */
package tv.seldevo.nativeplayer.model

data class Credentials(
    val serverUrl: String,
    val username: String,
    val password: String,
)
