/*
 * Lists text suggestions for the search field, and updateSuggestions replaces the list and redraws
 * every row. Each row has two targets: the row itself passes its text to onClick, while the arrow
 * icon passes the same text to onInsert.
 */
package com.velmetro.music.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velmetro.music.databinding.ItemSearchSuggestionBinding

/** Suggestions while typing: a tap searches the text, the arrow only puts it into the field. */
class SearchSuggestionAdapter(
    private val onClick: (String) -> Unit,
    private val onInsert: (String) -> Unit
) : RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder>() {

    private var suggestions: List<String> = emptyList()

    fun updateSuggestions(newSuggestions: List<String>) {
        suggestions = newSuggestions
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSearchSuggestionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.binding.tvSuggestion.text = suggestion
        holder.binding.root.setOnClickListener { onClick(suggestion) }
        // The arrow has its own listener, so a tap on it goes to onInsert and not to the row's
        // onClick.
        holder.binding.ivSuggestionArrow.setOnClickListener { onInsert(suggestion) }
    }

    override fun getItemCount(): Int = suggestions.size

    class ViewHolder(val binding: ItemSearchSuggestionBinding) : RecyclerView.ViewHolder(binding.root)
}
