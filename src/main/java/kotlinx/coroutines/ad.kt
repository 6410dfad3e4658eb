package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element holding a name.
 */
class ad
protected constructor() : AbstractCoroutineContextElement(ad) {
    // The companion is the key, so context[ad] finds this element.
    companion object a : CoroutineContext.Key<ad>

  private var b: String? = null

  fun a(): String? = b

  override fun toString(): String  = "CoroutineName($b)"
  override fun equals(other: Any?): Boolean = this === other || other is ad && this.b == other.b
  // A null name hashes to 0, matching equals for two unnamed elements.
  override fun hashCode(): Int = b.hashCode()
}
