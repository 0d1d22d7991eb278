/*
 * Shows a list of grant requests in a RecyclerView, creating one GrantRequestViewHolder per row
 * from a single layout and handing each row the same click listener. setItems replaces the whole
 * list and then asks for a full rebind, so the rows always reflect only the latest list.
 */
package com.syvemex.common.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvemex.common.R
import com.syvemex.common.adapter.viewHolders.GrantRequestViewHolder
import com.syvemex.common.server.model.data.GrantRequestData

import java.util.ArrayList

class GrantRequestsAdapter(private val listener: GrantItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<GrantRequestData> = ArrayList()
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        GrantRequestViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.O, parent, false), listener)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GrantRequestViewHolder -> holder.bind(items[position])
            else -> {}
        }
    }

    fun setItems(items: List<GrantRequestData>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Receives the reservation code of a tapped row; rows whose reservation code is null never
     * call it.
     */
    interface GrantItemClickListener {
        fun onReservationClick(reservationCode: String)
    }
}
