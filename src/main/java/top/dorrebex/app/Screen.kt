/*
 * Four singleton screen values; sealed, so a when over them needs no else.
 */
package top.dorrebex.app

sealed interface Screen { data object Login : Screen; data object Chat : Screen; data object Context : Screen; data object Settings : Screen }
