/*
 * DiffUtil callback for language rows. Items count as the same only when equals holds, contents
 * match when the active flag agrees, and a changed flag yields a Bundle payload marked update.
 */
package su.quaretec.proxyutility.feature.language.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import su.quaretec.proxyutility.dto.LanguageData

class LanguageDiffCallback : DiffUtil.ItemCallback<LanguageData>() {
    override fun areItemsTheSame(oldItem: LanguageData, newItem: LanguageData): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: LanguageData, newItem: LanguageData): Boolean {
        return oldItem.isActive == newItem.isActive
    }

    // Returns a payload only when the active state changed
    override fun getChangePayload(oldItem: LanguageData, newItem: LanguageData): Any? {
        val bundle = Bundle()
        if (oldItem.isActive != newItem.isActive) {
            bundle.putBoolean("update", true)
        }
        // An empty bundle becomes null, so DiffUtil falls back to a full rebind instead of a
        // partial one.
        return if (!bundle.isEmpty) bundle else null
    }
}
