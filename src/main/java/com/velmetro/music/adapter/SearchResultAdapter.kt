/*
 * Shows online search results with title, artist, duration text and a thumbnail. Results start
 * empty and are swapped in whole by updateResults. A tap on a row goes to onClick and a tap on its
 * download button goes to onDownload, both with the bound SearchResult.
 */
package com.velmetro.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velmetro.music.R
import com.velmetro.music.databinding.ItemSearchResultBinding
import com.velmetro.music.model.SearchResult

/** Online search results; a tap plays the result, the download button downloads it. */
class SearchResultAdapter(
    private val onClick: (SearchResult) -> Unit,
    private val onDownload: (SearchResult) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    private var results: List<SearchResult> = emptyList()

    fun updateResults(newResults: List<SearchResult>) {
        results = newResults
        // Every row is rebound, as the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = results[position]
        holder.binding.tvResultTitle.text = result.title
        holder.binding.tvResultArtist.text = result.artist
        holder.binding.tvResultDuration.text = result.duration
        // The placeholder shows while the thumbnail loads, and loading through Glide into a reused
        // view replaces the image left from that row's earlier result.
        Glide.with(holder.binding.ivThumbnail).load(result.thumbnailUrl)
            .placeholder(R.drawable.ic_music_note).into(holder.binding.ivThumbnail)
        holder.binding.root.setOnClickListener { onClick(result) }
        holder.binding.btnDownload.setOnClickListener { onDownload(result) }
    }

    override fun getItemCount(): Int = results.size

    class ViewHolder(val binding: ItemSearchResultBinding) : RecyclerView.ViewHolder(binding.root)
}
