/*
 * Lists count screen tabs, numbered from 1 after screenStr. Taps go to the listener set by
 * setOnItemClickListener, with the tapped view and its adapter position.
 */
package com.ralledor.remote_ctrl_web.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.nova_remote_ctrl.R

/**
 * The receiver's screens as tabs: "<screenStr> 1", "<screenStr> 2", ... (no space in Chinese).
 */
class ScreenPageAdapter(
    private val context: Context,
    private val count: Int,
    themeName: String,
    private val screenStr: String,
    private val language: String
) : RecyclerView.Adapter<ScreenPageAdapter.Holder>() {
    private var onItemClick: ((View, Int) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val txtScreen: TextView = view.findViewById(R.id.txt_screen)
    }

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_screen_page, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Any language code starting with zh joins with no space: position 2 gives "<screenStr>3",
        // while other languages give "<screenStr> 3".
        val separator = if (language.startsWith("zh")) "" else " "
        holder.txtScreen.text = "$screenStr$separator${position + 1}"
        // The position is read at tap time, so it follows moved items, and it is
        // RecyclerView.NO_POSITION (-1) for a holder no longer bound; with no listener set, taps
        // do nothing.
        holder.itemView.setOnClickListener { onItemClick?.invoke(it, holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = count
}
