package tv.seldevo.nativeplayer

/**
 * Remote keys MainActivity hands to the live fullscreen player before Compose sees them. Each
 * handler is set by the player while it wants the key and returns true when it consumed it; null
 * lets the key through.
 */
object TvRemoteKeyRouter {
    var fullscreenChannelUpHandler: (() -> Boolean)? = null
    var fullscreenChannelDownHandler: (() -> Boolean)? = null
    var hiddenFullscreenRightHandler: (() -> Boolean)? = null
}
