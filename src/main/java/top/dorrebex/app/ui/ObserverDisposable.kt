/*
 * Removes the observer from the owner's lifecycle when the composition effect that returned this
 * object is disposed.
 */
package top.dorrebex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(val lifecycleOwner: LifecycleOwner,
  val observer: LifecycleEventObserver) : DisposableEffectResult {
  override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
}
