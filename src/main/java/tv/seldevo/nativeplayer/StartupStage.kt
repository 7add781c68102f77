package tv.seldevo.nativeplayer

/**
 * The steps of the startup load, in the order they complete.
 */
enum class StartupStage {
    LIVE,
    EPG,
    LIBRARY,
    READY
}
