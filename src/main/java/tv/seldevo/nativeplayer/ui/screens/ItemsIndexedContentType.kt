package tv.seldevo.nativeplayer.ui.screens

/**
 * Gives every index a null content type, so all rows share one type.
 */
internal class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails
        items[index]
        return null
    }
}
