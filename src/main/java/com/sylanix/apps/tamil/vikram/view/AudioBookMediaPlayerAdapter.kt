package com.sylanix.apps.tamil.vikram.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.data.ChapterData
import com.sylanix.apps.tamil.vikram.data.SectionMeta
import com.sylanix.apps.tamil.vikram.delegates.AudioBookMediaPlayerChapterDelegate
import com.sylanix.apps.tamil.vikram.milliSecondsToMinutesAndSeconds
import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService

/**
 * Lists [AudioBookMediaPlayerService.chapters] as it is: a [SectionMeta] becomes a header row and
 * a [ChapterData] a chapter row, so an adapter position is also an index into that list.
 */
class AudioBookMediaPlayerAdapter(
    private val service: AudioBookMediaPlayerService,
    private val chapterDelegate: AudioBookMediaPlayerChapterDelegate,
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_SECTION = 0
        private const val VIEW_TYPE_CHAPTER = 1
    }

    override fun getItemCount(): Int {

        return service.chapters.size

    }

    override fun getItemViewType(position: Int): Int {

        return if (service.chapters[position] is SectionMeta) VIEW_TYPE_SECTION else VIEW_TYPE_CHAPTER

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Inflated with the parent's context so the rows get the activity's theme; the context
        // given to the adapter may be the application context.
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == VIEW_TYPE_SECTION) {

            SectionViewHolder(inflater.inflate(R.layout.item_audio_book_section, parent, false))

        } else {

            ChapterViewHolder(inflater.inflate(R.layout.item_audio_book_chapter, parent, false))

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = service.chapters[position]

        if (holder is SectionViewHolder && item is SectionMeta) {

            holder.titleTextView.text = item.title

        } else if (holder is ChapterViewHolder && item is ChapterData) {

            holder.nameTextView.text = item.chapterName

            holder.durationTextView.text = item.chapterDuration.milliSecondsToMinutesAndSeconds()

            // Rows are recycled, so both states are set every time, not only the playing one.
            if (item == service.currentChapterData) {

                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.audio_book_media_player_playing_chapter_bg)
                )

                holder.nameTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

                holder.durationTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

            } else {

                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))

                holder.nameTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.audio_book_media_player_chapter_text)
                )

                holder.durationTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.audio_book_media_player_chapter_duration_text)
                )

            }
        }
    }

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleTextView: TextView = view.findViewById(R.id.item_audio_book_section_title_tv)

    }

    inner class ChapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameTextView: TextView = view.findViewById(R.id.item_audio_book_chapter_name_tv)

        val durationTextView: TextView = view.findViewById(R.id.item_audio_book_chapter_duration_tv)

        init {

            view.setOnClickListener {

                // NO_POSITION while the row is being removed or before a layout pass; such a tap
                // is ignored.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {

                    chapterDelegate.onClickChapter(bindingAdapterPosition)

                }
            }
        }
    }
}
