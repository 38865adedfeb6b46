/*
 * Value holder of an id, key and label, compared by value.
 */
package nl.aldator.sylda

data class ThemeOpt(val id: Int, val key: String, val label: String)
