/*
 * Keeps the fixes waiting to be sent in a file, one Fix.toLine() a line, oldest first. The file is
 * loaded when the queue is made, so fixes of an earlier run are sent again. The service's main
 * thread adds while its worker peeks and drops, so every method holds the queue's lock.
 */
package ch.daltetor.tracker

import java.io.File
import java.io.IOException

class PositionQueue(private val file: File) {
    private val fixes = ArrayList<Fix>()

    init {
        if (file.exists()) file.forEachLine { line -> Fix.fromLine(line)?.let { fixes.add(it) } }
    }

    /** Haengt den Fix an; false fuer einen ungueltigen Fix oder wenn die Datei nicht schreibbar ist. */
    @Synchronized fun add(fix: Fix): Boolean {
        if (!fix.isValid) return false
        try {
            file.appendText(fix.toLine() + "\n")
        } catch (e: IOException) {
            return false
        }
        fixes.add(fix)
        return true
    }

    /** Die aeltesten [n] Fixes; sie bleiben in der Schlange. */
    @Synchronized fun peek(n: Int): List<Fix> = fixes.take(n)

    /** Entfernt die aeltesten [n] Fixes aus Speicher und Datei. */
    @Synchronized fun drop(n: Int) {
        fixes.subList(0, minOf(n, fixes.size)).clear()
        file.writeText(fixes.joinToString("") { it.toLine() + "\n" })
    }

    @Synchronized fun size(): Int = fixes.size
}
