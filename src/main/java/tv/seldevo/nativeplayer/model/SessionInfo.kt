/*
 * Holds a session's username, status, expiration and connection counts; every field has a default,
 * with status set to Active.
 */
package tv.seldevo.nativeplayer.model

data class SessionInfo(
    val username: String = "",
    val status: String = "Active",
    val expiration: String = "",
    val maxConnections: Int = 0,
    val activeConnections: Int = 0
)
