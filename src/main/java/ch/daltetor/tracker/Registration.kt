/*
 * A boat's registration for the regatta: sail number, helm and class. validate gives the German
 * text for a form that can't be saved, of trims what was typed, and summary is the text shown after
 * "Registriert:".
 */
package ch.daltetor.tracker

data class Registration(val sailNo: String, val helm: String, val classId: String) {
    /**
     * Sail number, helm and class label, e.g. "SUI 123 · Anna Muster · Laser (YS 105)"; an empty
     * helm is left out, and a class missing from [classes] shows its id.
     */
    fun summary(classes: List<BoatClass>): String {
        val cls = classes.firstOrNull { it.id == classId }?.label ?: classId
        return listOf(sailNo, helm, cls).filter { it.isNotBlank() }.joinToString(" · ")
    }

    companion object {
        /** Fehlertext fuer das Formular - oder null, wenn gespeichert werden kann. */
        fun validate(sail: String, classId: String?, classes: List<BoatClass>): String? = when {
            sail.isBlank() -> "Bitte die Segelnummer eingeben"
            classId == null || classes.none { it.id == classId } -> "Bitte die Klasse wählen"
            else -> null
        }

        fun of(sail: String, helm: String, classId: String) = Registration(sail.trim(), helm.trim(), classId.trim())
    }
}
