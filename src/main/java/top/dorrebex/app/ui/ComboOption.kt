/*
 * Holds a combo choice: value, title and an optional desc that defaults to empty.
 */
package top.dorrebex.app.ui

data class ComboOption(
    val value: String,
    val title: String,
    val desc: String = "",
)
