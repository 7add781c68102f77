package tv.seldevo.nativeplayer.ui.screens

/** Default per-item mapping that yields no value for any item. */
public object ItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Never reads its argument; null and non-null items both give null.
     */
    public override fun invoke(item: Any?): Nothing? = null
}
