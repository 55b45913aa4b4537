package com.sylanix.apps.tamil.vikram.reader.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.vikram.R
import com.sylanix.apps.tamil.vikram.reader.data.PageVO

class RenderingEngine {

    /**
     * Split a chapter's text into pages of at most [CHARACTERS_PER_PAGE] characters (plus the
     * whitespace at the cut). A page ends at the last line break in its second half, otherwise at
     * the last space, so words are not cut; only a single word longer than a page is cut. The
     * result always holds at least one page, an empty one for a blank text.
     */
    fun splitIntoPages(text: String): List<PageVO> {

        val pages = ArrayList<PageVO>()

        var start = 0

        while (start < text.length) {

            var end = minOf(start + CHARACTERS_PER_PAGE, text.length)

            if (end < text.length) {

                val lineBreak = text.lastIndexOf('\n', end)

                val space = text.lastIndexOf(' ', end)

                if (lineBreak >= start + CHARACTERS_PER_PAGE / 2) {

                    end = lineBreak + 1

                } else if (space > start) {

                    end = space + 1

                }
            }

            val pageText = text.substring(start, end).trim()

            if (pageText.isNotEmpty()) {

                pages.add(PageVO(pageText))

            }

            start = end

        }

        if (pages.isEmpty()) {

            pages.add(PageVO(""))

        }

        return pages

    }

    /**
     * Draw the page's text wrapped to the canvas width inside the margins, and "n / total" centred
     * at the bottom, where n is pageIndex + 1. Text that does not fit above the page number is
     * clipped. Nothing is drawn on a canvas narrower than the two margins.
     */
    fun renderPage(pageIndex: Int, page: PageVO, canvas: Canvas, context: Context, totalPages: Int) {

        val metrics = context.resources.displayMetrics

        // The view's own area: a canvas drawn by software is the whole window's.
        val bounds = canvas.clipBounds

        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP, metrics)

        val textWidth = (bounds.width() - 2 * margin).toInt()

        if (textWidth <= 0) {

            return

        }

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = ContextCompat.getColor(context, R.color.reader_page_text)
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, metrics)

        val numberPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        numberPaint.color = ContextCompat.getColor(context, R.color.reader_page_number)
        numberPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NUMBER_SIZE_SP, metrics)
        numberPaint.textAlign = Paint.Align.CENTER

        // ascent() is negative, so textBottom is one margin above the top of the page number.
        val numberBaseline = bounds.height() - margin - numberPaint.descent()
        val textBottom = numberBaseline + numberPaint.ascent() - margin

        @Suppress("DEPRECATION")
        val layout = StaticLayout(
            page.text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, LINE_SPACING, 0f, true
        )

        canvas.save()
        canvas.clipRect(margin, margin, margin + textWidth, textBottom)
        canvas.translate(margin, margin)
        layout.draw(canvas)
        canvas.restore()

        canvas.drawText("${pageIndex + 1} / $totalPages", bounds.width() / 2f, numberBaseline, numberPaint)

    }

    private companion object {

        const val CHARACTERS_PER_PAGE = 900
        const val MARGIN_DP = 16f
        const val TEXT_SIZE_SP = 16f
        const val NUMBER_SIZE_SP = 12f

        // Tamil vowel signs reach above and below the line, so lines get extra room.
        const val LINE_SPACING = 1.3f

    }
}
