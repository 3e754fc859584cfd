/*
 * Suspends while the shared AppState refreshes its balance.
 */
package top.dorrebex.app.ui

import top.dorrebex.app.AppState

internal suspend fun ContextScreenRefreshBalance(app: AppState) {
    app.refreshBalance()
}
