package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext

/**
 * Implemented by types that expose their CoroutineContext through l().
 */
interface ae {
  /**
   * Returns the coroutine context.
   */
  fun l(): CoroutineContext

}
