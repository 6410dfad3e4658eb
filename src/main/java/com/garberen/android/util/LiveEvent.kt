package com.garberen.android.util

import java.util.concurrent.atomic.AtomicBoolean

class LiveEvent<T> : android.arch.lifecycle.n<T?>() {

  /**
   * Set before each value is passed on and cleared by the first wrapped observer that sees it, so
   * one value reaches at most one observer, once.
   */
  private val pending = AtomicBoolean(false)

  override fun a(owner: android.arch.lifecycle.h, observer: android.arch.lifecycle.o<T?>) {
    if (e()) {
      f.a.a_2.b("Multiple observers registered but only one will be notified of changes.")
    }
    // Deliver each pending value to the wrapped observer only once
    super.a(owner, android.arch.lifecycle.o<T?> {
      t ->
      if (pending.compareAndSet(true, false)) {
        observer.a(t)
      }
    })
  }

  override fun b(v: T?) {
    if (e()) {
      pending.set(true)
      super.b(v)
    }
  }

}
