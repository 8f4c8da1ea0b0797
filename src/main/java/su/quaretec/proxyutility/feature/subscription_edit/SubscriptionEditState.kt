/*
 * Holds the edit dialog's state, and url is observable: every time it is set, it signals two
 * binding properties.
 */
package su.quaretec.proxyutility.feature.subscription_edit

import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class SubscriptionEditState(
    val editSubId: String?,
    val isUpdate: Boolean,
) : BaseObservable(),
    Parcelable {
    @Bindable
    var url: String = ""
        set(value) {
            field = value

            // Data-binding property ids refreshed on every url change
            notifyPropertyChanged(12)
            notifyPropertyChanged(9)
        }
}
