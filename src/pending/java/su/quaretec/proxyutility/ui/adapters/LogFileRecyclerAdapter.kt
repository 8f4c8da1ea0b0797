/*
 * Shows log file entries as rows of name, date and file length, diffing the list off the main
 * thread with the file path as identity. No change payload is defined, so every changed row is
 * fully rebound. Only the show button calls the constructor callback, passing the row's
 * LogFileData.
 */
package su.quaretec.proxyutility.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import su.quaretec.proxyutility.databinding.ItemRecyclerLogFileBinding
import su.quaretec.proxyutility.dto.LogFileData
import su.quaretec.proxyutility.extension.isTv

class LogFileRecyclerAdapter(private val clickListener: (LogFileData) -> Unit) :
    RecyclerView.Adapter<LogFileRecyclerAdapter.LogFileViewHolder>() {
    val differ =
        AsyncListDiffer(this, object : DiffUtil.ItemCallback<LogFileData>() {

            override fun areItemsTheSame(
                oldData: LogFileData,
                newData: LogFileData
            ): Boolean {
                // The path is the identity key, so a file whose name, date or length changes keeps
                // its row and is only rebound.
                return oldData.path == newData.path
            }

            override fun areContentsTheSame(
                oldData: LogFileData,
                newData: LogFileData
            ): Boolean {
                // Relies on LogFileData's equals. Without a getChangePayload override, any
                // difference here leads to a full onBindViewHolder for that row.
                return oldData == newData
            }
        })

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogFileViewHolder {
        val binding =
            ItemRecyclerLogFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LogFileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LogFileViewHolder, position: Int) {
        val logFileData = differ.currentList[position]

        // The row can take focus in touch mode only on a TV.
        holder.binding.container.isFocusableInTouchMode = holder.binding.root.context.isTv()
        holder.binding.tvName.text = logFileData.name
        holder.binding.tvDate.text = logFileData.date
        holder.binding.tvFileLength.text = logFileData.fileLength
        // The click handler is attached to the show button only, not to the row container, so
        // tapping elsewhere in the row does nothing.
        holder.binding.ibLogShow.setOnClickListener {
            clickListener(logFileData)
        }
    }

    class LogFileViewHolder(val binding: ItemRecyclerLogFileBinding) :
        RecyclerView.ViewHolder(binding.root)
}
