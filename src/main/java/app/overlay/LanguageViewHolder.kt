/*
 * Keeps the name and icon views of one language row, so binding does not search the layout again.
 */
package app.overlay

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.cylerex.livecaption.R

/**
 * Holds the views of one language list item
 */
internal class LanguageViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    /**
     * Nullable, so if the layout lacks the id, the adapter's safe calls skip the view.
     */
    val nameView: TextView? = itemView.findViewById(R.id.lc_language_name)
    val iconView: ImageView? = itemView.findViewById(R.id.lc_language_icon)
}
