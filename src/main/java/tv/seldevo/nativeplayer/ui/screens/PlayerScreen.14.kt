package tv.seldevo.nativeplayer.ui.screens

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Formats an epoch time in seconds as a short local clock string.
private fun time(epoch: Long) =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epoch * 1000))
