/*
 * Keeps one route stack per tab: push and pop act on whichever tab current() returns at call time,
 * while top and reset take a tab explicitly.
 */
package de.lornerex.melodia.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Navigation-Controller über einem Back-Stack pro Tab. */
class Nav(private val stacks: MutableMap<Tab, SnapshotStateList<Route>>, val current: () -> Tab) {

    fun push(r: Route) { stacks.getOrPut(current()) { mutableStateListOf() }.add(r) }

    fun pop(): Boolean {
        val s = stacks[current()] ?: return false
        // An absent or empty stack returns false, since there is nothing to pop.
        if (s.isEmpty()) return false
        s.removeAt(s.lastIndex)
        return true
    }

    fun top(tab: Tab): Route? = stacks[tab]?.lastOrNull()
    fun reset(tab: Tab) { stacks[tab]?.clear() }
}
