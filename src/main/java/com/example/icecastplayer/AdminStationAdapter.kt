/*
 * Backs the station manager's list. It holds the stations and a map from station id to listener
 * count, and turns both into rows. Each row's switch and buttons hand the bound station back
 * through the three callbacks. submitList and setListenerCounts each replace their data completely
 * and rebind every row, so counts can arrive after the stations without disturbing them.
 */
package com.example.icecastplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class AdminStationAdapter(
    private val onEdit: (ManagedStation) -> Unit,
    private val onDelete: (ManagedStation) -> Unit,
    private val onToggleEnabled: (ManagedStation, Boolean) -> Unit,
) : RecyclerView.Adapter<AdminStationAdapter.StationViewHolder>() {
    private val items = mutableListOf<ManagedStation>()
    /**
     * Keys are station ids. Values are real counts or AdminActivity's LISTENER_COUNT_LOADING and
     * LISTENER_COUNT_UNAVAILABLE markers.
     */
    private var listenerCounts: Map<String, Int> = emptyMap()

    fun submitList(newItems: List<ManagedStation>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setListenerCounts(counts: Map<String, Int>) {
        // A copy is stored, as AdminActivity keeps changing its own map.
        listenerCounts = counts.toMap()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_station, parent, false)
        return StationViewHolder(view)
    }

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        val station = items[position]
        // A station with no entry gets null here, which bind shows as the loading text.
        holder.bind(station, listenerCounts[station.id])
    }

    override fun getItemCount(): Int = items.size

    inner class StationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.stationNameText)
        private val urlText: TextView = itemView.findViewById(R.id.stationUrlText)
        private val statusText: TextView = itemView.findViewById(R.id.stationStatusText)
        private val listenerCountText: TextView = itemView.findViewById(R.id.stationListenerCountText)
        private val statusSwitch: MaterialSwitch = itemView.findViewById(R.id.stationStatusSwitch)
        private val editButton: MaterialButton = itemView.findViewById(R.id.editStationButton)
        private val deleteButton: MaterialButton = itemView.findViewById(R.id.deleteStationButton)

        /**
         * Every click target captures this station, so a recycled holder acts on whichever station
         * it was last bound to.
         */
        fun bind(station: ManagedStation, listenerCount: Int?) {
            val context = itemView.context
            nameText.text = station.label
            urlText.text = station.url
            statusText.text = context.getString(
                if (station.enabled) R.string.station_status_online else R.string.station_status_disabled
            )
            // The order of the branches matters. A disabled station shows the disabled text
            // whatever its count. Null and the loading marker share the loading text. Any other
            // value goes to the plural resource with the count as its argument, so 1 gives the
            // singular form and 3 the plural.
            listenerCountText.text = when {
                !station.enabled -> context.getString(R.string.admin_listener_count_disabled)
                listenerCount == null || listenerCount == AdminActivity.LISTENER_COUNT_LOADING ->
                    context.getString(R.string.admin_listener_count_loading)
                listenerCount == AdminActivity.LISTENER_COUNT_UNAVAILABLE ->
                    context.getString(R.string.admin_listener_count_unavailable)
                else -> context.resources.getQuantityString(R.plurals.admin_listener_count, listenerCount, listenerCount)
            }
            // The old listener is removed before the state is set, so binding reports no toggle.
            statusSwitch.setOnCheckedChangeListener(null)
            statusSwitch.isChecked = station.enabled
            // The lambda passes the station as it was when bound, together with the new checked
            // value, so the receiver sees both the old record and the user's choice.
            statusSwitch.setOnCheckedChangeListener { _, isChecked -> onToggleEnabled(station, isChecked) }
            editButton.setOnClickListener { onEdit(station) }
            deleteButton.setOnClickListener { onDelete(station) }
        }
    }
}
