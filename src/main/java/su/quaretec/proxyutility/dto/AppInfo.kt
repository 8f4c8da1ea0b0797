package su.quaretec.proxyutility.dto

import android.graphics.drawable.Drawable

/**
 * An installed app in the per-app proxy list; checkState 1 is checked.
 */
data class AppInfo(
    val appName: String,
    val packageName: String,
    val icon: Drawable,
    var checkState: Int,
    val isMarked: Boolean,
)
