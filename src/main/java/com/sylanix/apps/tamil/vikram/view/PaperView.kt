/*
 * A view that draws one page by passing its canvas, page, index and page count to the rendering
 * engine.
 */
package com.sylanix.apps.tamil.vikram.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.vikram.reader.data.PageVO
import com.sylanix.apps.tamil.vikram.reader.utils.RenderingEngine

class PaperView : View {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var page: PageVO? = null
    var engine: RenderingEngine? = null
    /**
     * Setting these properties does not redraw the view; the new values appear only on the next
     * onDraw.
     */
    var pageIndex = 0
    var totalPages= 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Until both page and engine are assigned, the view draws nothing beyond its background.
        if (canvas != null && page != null && engine != null) {
            engine!!.renderPage(pageIndex, page!!, canvas, context, totalPages)
        }
    }


}
