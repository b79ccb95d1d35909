/*
 * Models a sailing boat class with an optional yardstick rating and filters class lists by search
 * text. Names and query terms are normalised the same way before matching, and the filter caps the
 * result while keeping one chosen class visible.
 */
package ch.daltetor.tracker

data class BoatClass(val id: String, val name: String, val yardstick: Double?) {
    /**
     * Whole yardsticks print without decimals, so 105.0 gives "Laser (YS 105)", while 98.5 gives
     * "Laser (YS 98.5)".
     */
    val label get() = if (yardstick == null) name else "$name (YS ${if (yardstick % 1.0 == 0.0) yardstick.toLong() else yardstick})"

    companion object {
        const val MAX_SHOWN = 200

        /**
         * Lowercases and removes whitespace, hyphens, slashes, underscores and dots, so "J/70" and
         * "j 70" both become "j70".
         */
        private fun norm(s: String) = s.lowercase().replace(Regex("[\\s\\-/_.]+"), "")

        /** Every whitespace-separated query term must be a substring of the class name. */
        fun matches(name: String, query: String): Boolean {
            // A blank query yields no terms, and all() over no terms is true, so every class
            // matches.
            val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }.map(::norm)
            val n = norm(name)
            return terms.all { n.contains(it) }
        }

        /**
         * Filter classes by the search text, capped at [MAX_SHOWN], keeping the class with
         * [keepId] visible even if it fell off the filtered list. Returns the shown
         * classes and how many matched in total.
         */
        fun filter(classes: List<BoatClass>, query: String, keepId: String?): Pair<List<BoatClass>, Int> {
            val matched = classes.filter { matches(it.name, query) }
            val shown = matched.take(MAX_SHOWN).toMutableList()
            // The kept class is prepended, so the shown list can hold MAX_SHOWN + 1 entries, while
            // the returned count covers only real matches.
            classes.firstOrNull { it.id == keepId }?.let { if (it !in shown) shown.add(0, it) }
            return shown to matched.size
        }
    }
}
