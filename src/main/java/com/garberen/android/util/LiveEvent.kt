/*
 * Makes MutableLiveData deliver one-shot events: setValue raises a shared pending flag, and each
 * observer wrapper atomically clears it before forwarding, so at most one observer receives each
 * value and redelivery after a lifecycle restart is suppressed.
 */
package com.garberen.android.util

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class LiveEvent<T> : MutableLiveData<T?>() {

  private val pending = AtomicBoolean(false)

  override fun observe(owner: LifecycleOwner, observer: Observer<T?>) {
    if (hasObservers()) {
      Timber.w("Multiple observers registered but only one will be notified of changes.")
    }
    // Deliver each pending value to the wrapped observer only once
    super.observe(owner, Observer<T?> {
      t ->
      if (pending.compareAndSet(true, false)) {
        observer.onChanged(t)
      }
    })
  }

  override fun setValue(v: T?) {
    // With no observer the value is dropped, not stored for later.
    if (hasObservers()) {
      pending.set(true)
      super.setValue(v)
    }
  }

}
