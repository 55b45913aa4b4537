/*
 * Stateless singleton callable with an empty invoke, so calling it has no effect.
 */
package com.sylanix.apps.tamil.vikram

internal object AdFailedNoOpAction : () -> Unit {
    override fun invoke() {

    }
}
