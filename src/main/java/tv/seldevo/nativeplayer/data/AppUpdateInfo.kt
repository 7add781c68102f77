package tv.seldevo.nativeplayer.data

/**
 * One entry of the update manifest: the offered build, whether it must be installed, its release
 * notes and where its package is downloaded from.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val required: Boolean,
    val apkUrl: String,
    val notes: List<String>
)
