/*
 * Shows stream cards in a RecyclerView, styled by which URL is selected and by each URL's online
 * status. Callers push three inputs: submitList replaces the rows, setStreamOnlineStatuses
 * replaces the status map, and setSelectedUrl moves the highlight. onBindViewHolder joins all
 * three per row by URL and passes them to the view holder. The holder then sets text, badge and
 * card colours from theme attributes, and clicks go back through the onClick callback.
 */
package com.example.icecastplayer

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

class StreamAdapter(
    private val onClick: (StreamItem) -> Unit,
) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {
    /**
     * Owned copy of the rows, so later changes to the caller's list do not reach the adapter until
     * submitList is called again.
     */
    private val items = mutableListOf<StreamItem>()
    private var selectedUrl: String? = null
    /**
     * Keyed by stream URL; a missing key and a null value both show as "checking".
     */
    private var onlineStatuses: Map<String, Boolean?> = emptyMap()

    fun submitList(newItems: List<StreamItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setStreamOnlineStatuses(statuses: Map<String, Boolean?>) {
        // toMap takes a snapshot, so the caller can keep changing its own map without affecting
        // bound rows.
        onlineStatuses = statuses.toMap()
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the rows whose highlight changes. With A selected, choosing B rebinds A then B.
     * Choosing A again returns early. Choosing a URL that is not in the list still rebinds A,
     * clearing its highlight.
     */
    fun setSelectedUrl(url: String?) {
        if (url == selectedUrl) return
        val previousIndex = items.indexOfFirst { it.url == selectedUrl }
        selectedUrl = url
        val currentIndex = items.indexOfFirst { it.url == selectedUrl }
        if (previousIndex != -1) notifyItemChanged(previousIndex)
        if (currentIndex != -1 && currentIndex != previousIndex) {
            notifyItemChanged(currentIndex)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stream, parent, false)
        return StreamViewHolder(view)
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        val item = items[position]
        holder.bind(
            item = item,
            isSelected = item.url == selectedUrl,
            onlineStatus = onlineStatuses[item.url],
            onClick = onClick,
        )
    }

    override fun getItemCount(): Int = items.size

    class StreamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardRoot: MaterialCardView = itemView.findViewById(R.id.cardRoot)
        private val groupText: TextView = itemView.findViewById(R.id.groupText)
        private val titleText: TextView = itemView.findViewById(R.id.titleText)
        private val statusBadgeText: TextView = itemView.findViewById(R.id.streamStatusBadgeText)
        private val helperText: TextView = itemView.findViewById(R.id.helperText)

        fun bind(item: StreamItem, isSelected: Boolean, onlineStatus: Boolean?, onClick: (StreamItem) -> Unit) {
            // The listener is set again on every bind because holders are reused across items.
            // Clicks that arrive after the row has left the adapter, at NO_POSITION, are dropped.
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onClick(item)
            }

            groupText.text = item.group.uppercase()
            titleText.text = item.title
            val colorSurface = resolveColor(itemView, com.google.android.material.R.attr.colorSurface)
            val colorPrimary = resolveColor(itemView, com.google.android.material.R.attr.colorPrimary)
            val colorSecondaryContainer = resolveColor(itemView, com.google.android.material.R.attr.colorSecondaryContainer)
            val colorOnSurface = resolveColor(itemView, com.google.android.material.R.attr.colorOnSurface)
            val colorOnSurfaceVariant = resolveColor(itemView, com.google.android.material.R.attr.colorOnSurfaceVariant)
            val colorError = resolveColor(itemView, com.google.android.material.R.attr.colorError)

            // true maps to primary, false to error, and null to the muted variant colour. The
            // badge text below follows the same three cases.
            val statusColor = when (onlineStatus) {
                true -> colorPrimary
                false -> colorError
                null -> colorOnSurfaceVariant
            }
            val statusText = when (onlineStatus) {
                true -> itemView.context.getString(R.string.stream_status_online)
                false -> itemView.context.getString(R.string.stream_status_offline)
                null -> itemView.context.getString(R.string.stream_status_checking)
            }
            statusBadgeText.text = statusText
            statusBadgeText.setTextColor(statusColor)
            statusBadgeText.background = makeBadgeBackground(statusColor)

            // The offline hint wins over the selected hint, so a selected stream that is offline
            // still tells the user it is offline.
            helperText.text = when {
                onlineStatus == false -> itemView.context.getString(R.string.stream_offline_helper)
                isSelected -> itemView.context.getString(R.string.tap_to_pause_or_switch)
                else -> itemView.context.getString(R.string.tap_to_play)
            }

            if (isSelected) {
                cardRoot.setCardBackgroundColor(
                    ColorUtils.blendARGB(colorSecondaryContainer, colorPrimary, 0.12f)
                )
                cardRoot.strokeColor = colorPrimary
                cardRoot.strokeWidth = dpToPx(itemView, 1.5f)
                groupText.setTextColor(colorPrimary)
                titleText.setTextColor(colorOnSurface)
                helperText.setTextColor(colorPrimary)
            } else {
                cardRoot.setCardBackgroundColor(colorSurface)
                // Alpha 38 out of 255 gives a faint outline of about 15% opacity.
                cardRoot.strokeColor = ColorUtils.setAlphaComponent(colorOnSurfaceVariant, 38)
                cardRoot.strokeWidth = dpToPx(itemView, 1f)
                groupText.setTextColor(colorOnSurfaceVariant)
                titleText.setTextColor(colorOnSurface)
                helperText.setTextColor(colorOnSurfaceVariant)
            }

            // Applied after the selection styling, so an offline row keeps its selected or plain
            // background but always gets the error border and error text colours.
            if (onlineStatus == false) {
                cardRoot.strokeColor = colorError
                cardRoot.strokeWidth = dpToPx(itemView, 1.5f)
                groupText.setTextColor(colorError)
                helperText.setTextColor(colorError)
            }

            // Alpha 46 gives about 18% opacity for the touch ripple.
            cardRoot.rippleColor = ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(colorPrimary, 46)
            )
        }

        /**
         * The very large corner radius rounds the badge into a pill. The fill uses alpha 24 (about
         * 9%) and the one-pixel stroke uses alpha 100 (about 39%), both tinted with the status
         * colour.
         */
        private fun makeBadgeBackground(color: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 999f
            setColor(ColorUtils.setAlphaComponent(color, 24))
            setStroke(1, ColorUtils.setAlphaComponent(color, 100))
        }

        /**
         * Reads one theme attribute at index 0 and falls back to gray if the theme does not define
         * it. The TypedArray is recycled in finally, even when getColor throws.
         */
        private fun resolveColor(view: View, attrRes: Int): Int {
            val typedArray = view.context.obtainStyledAttributes(intArrayOf(attrRes))
            return try {
                typedArray.getColor(0, Color.GRAY)
            } finally {
                typedArray.recycle()
            }
        }

        /**
         * Truncates dp times density and never returns less than 1. For example, 1.5dp at density
         * 2.75 gives 4.125, which becomes 4 px, while 1dp at density 0.75 gives 0, which is raised
         * to 1.
         */
        private fun dpToPx(view: View, dp: Float): Int =
            (dp * view.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }
}
