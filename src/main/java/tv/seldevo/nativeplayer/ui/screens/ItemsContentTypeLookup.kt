package tv.seldevo.nativeplayer.ui.screens

/** Maps a list index to the content type of the item at that index. */
class ItemsContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must lie within items; unlike the key lookup, null results pass through.
     */
    public override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
