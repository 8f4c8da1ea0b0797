/*
 * An observable holder of a nullable report message, which starts empty, and a sending flag.
 */
package su.quaretec.proxyutility.feature.report

import androidx.databinding.BaseObservable

class ReportState : BaseObservable() {
    var message: String? = ""

    var sending = false
}
