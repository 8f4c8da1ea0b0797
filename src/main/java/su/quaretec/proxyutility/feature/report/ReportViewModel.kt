/*
 * An application-aware view model that owns one ReportState, so the state lives as long as the
 * view model.
 */
package su.quaretec.proxyutility.feature.report

import android.app.Application
import androidx.lifecycle.AndroidViewModel

internal class ReportViewModel(application: Application) : AndroidViewModel(application) {
    val state = ReportState()
}
