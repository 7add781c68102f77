package tv.seldevo.nativeplayer.ui.screens

class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        // Every item gets a null content type, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
