package kotlinx.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * Helper functions defined for [CoroutineExceptionHandler].
 */
object ab {
  /**
   * Handles [exception] for [context].
   *
   * A [CancellationException] is ignored. If there is a [bb] element in the [CoroutineContext]
   * other than [recoveredException], the handling is delegated to it first.
   *
   * If that element does not take the exception, it is handled using the context's handler.
   */
  fun a(
    context: CoroutineContext,
    exception: Throwable,
    recoveredException: bb? = null
  ) {
    // CancellationException is not reported
    if (exception is CancellationException) return
    // Ask the context's element first (if there is any)
    val contextElement = context[bb.b_4]
    // The identity check stops the element that already produced recoveredException from being
    // asked again; when d returns true, nothing else runs.
    if (
        contextElement != null
        && contextElement !== recoveredException
        && contextElement.d(exception)
    ) return
    // Handle using context handler or the global handlers
    a(context, exception)
  }

  /**
   * Handles an exception using a [CoroutineExceptionHandler] that is present in a [CoroutineContext],
   * or, if there is none or it throws, using [aa.a].
   */
  fun a(context: CoroutineContext, exception: Throwable) {
    // Ask CoroutineExceptionHandler
    try {
      // A handler found in the context ends the handling; the global handlers are not called.
      val handler = context[CoroutineExceptionHandler.a]
      if (handler != null) {
        handler.handleException(context, exception)
        return
      }
    } catch (t: Throwable) {
      // A throwing handler is reported to the global handlers, combined with the original; the
      // return prevents a second report.
      aa.a(context,
          a(exception, t)
      )
      return
    }
    // fall back to the global handlers
    aa.a(context, exception)
  }

  fun a(originalException: Throwable, thrownException: Throwable): Throwable {
    // Same instance: addSuppressed would reject self-suppression, so it is returned unchanged.
    if (originalException === thrownException) return originalException
    // The handler's failure becomes the cause and the original is attached as suppressed.
    val error = RuntimeException(
        "Exception while trying to handle coroutine exception",
        thrownException
    )
    error.addSuppressed(originalException)
    return error
  }
}
