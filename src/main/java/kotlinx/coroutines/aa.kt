package kotlinx.coroutines

import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext

internal object aa {
  /**
   * Loaded once, with this class's loader, the first time this object is used.
   */
  private val a = ServiceLoader.load(
      CoroutineExceptionHandler::class.java,
      CoroutineExceptionHandler::class.java.classLoader
  ).toList()

  /**
   * Passes the exception to every installed [CoroutineExceptionHandler],
   * then to the current thread's uncaught exception handler.
   */
  fun a(context: CoroutineContext, exception: Throwable) {
    // Every installed handler runs even if an earlier one throws; that failure goes to the thread
    // handler, combined with the original.
    for (handler in a) {
      // 'Installed' exception handler is called inside try-catch
      try {
        handler.handleException(context, exception)
      } catch (t: Throwable) {
        val currentThread = Thread.currentThread()
        currentThread.uncaughtExceptionHandler.uncaughtException(
            currentThread,
            ab.a(exception, t)
        )
      }
    }
    // The thread's handler always receives the original exception last.
    val currentThread = Thread.currentThread()
    currentThread.uncaughtExceptionHandler.uncaughtException(
        currentThread,
        exception
    )
  }
}
