/*
 * Tap callback for an underlay button; viewHolder is null when a CALL_ACTION swipe fires it.
 */
package su.quaretec.proxyutility.helper

import androidx.recyclerview.widget.RecyclerView

fun interface UnderlayButtonClickListener {
    fun onClick(position: Int, viewHolder: RecyclerView.ViewHolder?)
}
