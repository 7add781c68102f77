package tv.seldevo.nativeplayer.ui.screens

/** Maps a list index to the key of the item at that index. */
class ItemsKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws; key must return a non-null value.
     */
    public override fun invoke(index: Int): Any = key(items[index])
}
