// Stands in for React Native's Promise; PromiseImpl is the host side that records how it settled.
package com.facebook.react.bridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** Settles once (later calls are ignored, as in React Native); [await] waits for another thread. */
class PromiseImpl : Promise {
  @Volatile var isSettled = false; private set
  @Volatile var isRejected = false; private set
  var value: Any? = null; private set
  var code: String? = null; private set
  var message: String? = null; private set
  var throwable: Throwable? = null; private set
  private val latch = CountDownLatch(1)

  @Synchronized override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value; isSettled = true; latch.countDown()
  }
  override fun reject(code: String, message: String?) = reject(code, message, null)
  @Synchronized override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (isSettled) return
    this.code = code; this.message = message; this.throwable = throwable
    isRejected = true; isSettled = true; latch.countDown()
  }
  fun await(timeoutMs: Long = 5000): PromiseImpl = apply { latch.await(timeoutMs, TimeUnit.MILLISECONDS) }
  override fun toString() = if (!isSettled) "Promise(pending)" else if (isRejected) "Promise(rejected $code: $message)" else "Promise(resolved $value)"
}
