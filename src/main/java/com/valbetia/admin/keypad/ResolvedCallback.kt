/*
 * Passes each resolved close-number list straight to afterClose, with no filtering or state of its
 * own.
 */
package com.valbetia.admin.keypad

import com.valbetia.admin.store.CloseNumberStore

internal class ResolvedCallback(
    private val afterClose: (List<CloseNumberStore.Entry>) -> Unit,
) : (List<CloseNumberStore.Entry>) -> Unit {
    override fun invoke(resolved: List<CloseNumberStore.Entry>) {
        afterClose(resolved)
    }
}
