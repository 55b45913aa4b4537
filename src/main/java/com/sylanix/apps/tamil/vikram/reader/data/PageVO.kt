package com.sylanix.apps.tamil.vikram.reader.data

/**
 * One page of a chapter: the part of the chapter's text shown on a single screen.
 */
data class PageVO(val text: String)
