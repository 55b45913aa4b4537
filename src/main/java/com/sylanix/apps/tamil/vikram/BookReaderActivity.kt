/*
 * Shows one chapter of the book held in ReaderApplication.bookData on a PaperView. The intent
 * picks the book, section, chapter and page. The chapter is found by walking the book JSON, and
 * RenderingEngine cuts its text into pages. The chosen page, its index, the page count and the
 * engine are then handed to the view. setBookData must have run before this screen opens.
 */
package com.sylanix.apps.tamil.vikram

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.sylanix.apps.tamil.vikram.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.vikram.view.PaperView

import org.json.JSONObject

class BookReaderActivity : AppCompatActivity() {

    private val app: ReaderApplication by lazy { application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_reader)

        // Without the book, or with another book than the one asked for, the page stays blank.
        val book = app.bookData ?: return

        // The default is the loaded book's own id, so a missing extra always matches.
        val bookId = intent.getIntExtra("BookId", book.optInt("id"))
        val sectionId = intent.getIntExtra("SectionId", 1)
        val chapterId = intent.getIntExtra("ChapterId", 1)
        val pageId = intent.getIntExtra("PageId", 0)

        // A book file with no id still passes, because the default given is bookId itself.
        if (book.optInt("id", bookId) != bookId) {

            return

        }

        val chapter = findChapter(book, sectionId, chapterId) ?: return

        supportActionBar?.title = chapter.optString("title")

        val engine = RenderingEngine()

        val pages = engine.splitIntoPages(chapter.optString("text"))

        val paperView = findViewById<PaperView>(R.id.book_reader_paper_view)

        // A PageId past either end shows the nearest page.
        paperView.pageIndex = pageId.coerceIn(0, pages.size - 1)
        paperView.totalPages = pages.size
        paperView.page = pages[paperView.pageIndex]
        paperView.engine = engine
        // invalidate asks the view to draw again with the new page.
        paperView.invalidate()

    }

    /**
     * The chapter [chapterId] of the section [sectionId] in the book file, or null if either is
     * missing.
     */
    private fun findChapter(book: JSONObject, sectionId: Int, chapterId: Int): JSONObject? {

        val sections = book.optJSONArray("sections") ?: return null

        for (i in 0 until sections.length()) {

            val section = sections.optJSONObject(i) ?: continue

            if (section.optInt("id") != sectionId) {

                continue

            }

            // A matching section with no chapters array ends the search, even when a later section
            // has the same id.
            val chapters = section.optJSONArray("chapters") ?: return null

            for (j in 0 until chapters.length()) {

                val chapter = chapters.optJSONObject(j) ?: continue

                if (chapter.optInt("id") == chapterId) {

                    return chapter

                }
            }
        }

        return null

    }
}
