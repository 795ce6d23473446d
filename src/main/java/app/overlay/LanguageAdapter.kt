/*
 * Lists language codes in a RecyclerView as localized display names and marks one row as selected.
 * Tapping a different row moves the selection, rebinds every row so the old row loses its selected
 * icon, and reports the new entry to the listener.
 */
package app.overlay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.cylerex.livecaption.R

import java.util.Locale

import live.caption.speech.LanguageBean

internal class LanguageAdapter(var mLangs: List<LanguageBean?>?, private var listener: ResultListener?) :
    RecyclerView.Adapter<LanguageViewHolder>() {
    /**
     * Starts at 0, so the first row shows the selected icon until another is picked.
     */
    var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lc_item_language, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val item: LanguageBean? = getItem(position)
        val isSelected = position == selectedPosition
        item?.code?.let {
            // Locale.forLanguageTag turns a tag such as en-US into a name in the device's default
            // locale, for example English (United States).
            holder.nameView?.text = Locale.forLanguageTag(it).displayName
            if (isSelected) {
                holder.iconView?.setImageResource(R.drawable.lc_language_selected)
            } else {
                holder.iconView?.setImageResource(R.drawable.lc_language_normal)
            }
        }
        holder.itemView.setOnClickListener { view: View? ->
            if (selectedPosition != holder.adapterPosition) {
                selectedPosition = holder.adapterPosition
                notifyDataSetChanged() // 更新选择状态
                listener?.onResult(getItem(selectedPosition)) // 调用回调
            }
        }
    }

    private fun getItem(position: Int): LanguageBean? {
        return if (position in 0..itemCount) {
            mLangs?.get(position)
        } else null
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return mLangs?.size ?: 0
    }
}
