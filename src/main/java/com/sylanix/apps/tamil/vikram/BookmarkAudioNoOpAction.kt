/*
 * Singleton no-argument function object; invoking it does no work and returns Unit.
 */
package com.sylanix.apps.tamil.vikram

internal object BookmarkAudioNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
