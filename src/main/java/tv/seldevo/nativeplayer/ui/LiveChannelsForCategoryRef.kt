/*
 * Exposes vm.liveChannelsForCategory as a function from a nullable category to a channel list,
 * passing null through as it is.
 */
package tv.seldevo.nativeplayer.ui

import tv.seldevo.nativeplayer.SeldeVoViewModel
import tv.seldevo.nativeplayer.model.MediaEntry

fun LiveChannelsForCategoryRef(vm: SeldeVoViewModel): (String?) -> List<MediaEntry> = { vm.liveChannelsForCategory(it) }
