/*
 * Singleton no-argument callable whose invoke does nothing, filling an action slot harmlessly.
 */
package com.sylanix.apps.tamil.vikram

internal object AdDismissedNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
