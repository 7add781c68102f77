/*
 * Exposes vm.previewUrl as a function that returns an empty string in place of null.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun PreviewUrlRef(vm: SeldeVoViewModel): (MediaEntry?) -> String = { vm.previewUrl(it).orEmpty() }
