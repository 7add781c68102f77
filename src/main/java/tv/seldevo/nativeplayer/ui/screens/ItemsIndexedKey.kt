package tv.seldevo.nativeplayer.ui.screens

/**
 * Adapts an (index, item) key function to an index-only one; index must be within items.
 */
internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
