/*
 * Callable that holds a book, section and chapter id and, when invoked, asks the given service to
 * play that chapter, passing 0 as the last argument.
 */
package com.sylanix.apps.tamil.vikram

import com.sylanix.apps.tamil.vikram.services.AudioBookMediaPlayerService

class PlayChapterAction(private val service: AudioBookMediaPlayerService, private val bookId: Int, private val sectionId: Int, private val chapterId: Int) : () -> Unit {
    override fun invoke() {
        service.playNewChapter(bookId, sectionId, chapterId, 0)
    }
}
