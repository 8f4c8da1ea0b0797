/*
 * Copies the two named data files from the app's root assets into the given directory when a file
 * is missing or its byte length differs from its asset. Each file is checked and copied on its
 * own, so one failure does not stop the other.
 */
package su.quaretec.proxyutility.ui

import unnamed.AssetCopyTask
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException

class CopyAssetsCoroutine(
    private val activity: MainActivity,
    private val directory: String,
) {

    private val assets = arrayOf("geosite.dat", "geoip.dat")

    suspend operator fun invoke() {
        // Failures are ignored; interruption and cancellation are passed on
        try {
            // Only root-level asset names found in the array are handled; a null listing does
            // nothing.
            activity.assets.list("")
                ?.filter { assets.contains(it) }
                ?.forEach { filename ->
                    try {
                        val file = File(directory, filename)
                        val assetCopyTask = AssetCopyTask(0, activity, filename, file)
                        if (!file.exists()) {
                            assetCopyTask()
                        } else {
                            // 对比版本 长度
                            val fileSize = FileInputStream(file).use { it.readBytes().size }
                            val assetSize = activity.assets.open(filename).use { it.readBytes().size }
                            // Equal lengths count as unchanged, so a file of the same size but
                            // different content is kept.
                            if (fileSize != assetSize) {
                                assetCopyTask()
                            }
                        }
                    } catch (e: Throwable) {
                        // A failure here ends only this file's attempt, and the loop goes on to
                        // the next name.
                        if (e is InterruptedException || e is CancellationException) throw e
                    }
                }
        } catch (e: Throwable) {
            if (e is InterruptedException || e is CancellationException) throw e
        }
    }
}
