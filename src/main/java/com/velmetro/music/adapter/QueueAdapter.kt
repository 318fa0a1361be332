package com.velmetro.music.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmetro.music.databinding.ItemQueueBinding
import com.velmetro.music.service.QueueItem

/**
 * Rows of the player's queue dialog: position, title, and the playing marker on [currentIndex].
 * A tap hands the row's index to [onItemClick].
 */
class QueueAdapter(
    private val items: List<QueueItem>,
    private val currentIndex: Int,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<QueueAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemQueueBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemQueueBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = ViewHolder(binding)
        /**
         * Set once per holder rather than per bind, so no position can be captured here.
         */
        binding.root.setOnClickListener {
            // The position is read at tap time; NO_POSITION means the row is being removed.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Shown positions are 1-based: index 0 is labelled "1".
        holder.binding.tvQueueIndex.text = (position + 1).toString()
        holder.binding.tvQueueTitle.text = item.title
        // currentIndex is fixed for this adapter, so moving the marker needs a new adapter; an
        // index outside the list marks no row.
        holder.binding.ivQueuePlaying.visibility = if (position == currentIndex) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = items.size
}
