// Stand-in for Anko's async: runs the block on a background thread; the caller posts back itself.
package org.jetbrains.anko

fun <T> T.async(task: () -> Unit) = Thread(task).apply { start() }
