package kotlinx.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine

/**
 * Start modes for a coroutine.
 */
enum class af {
    DEFAULT,

    LAZY,

    ATOMIC,

    UNDISPATCHED;

    /**
     * Returns `true` if this start mode is [LAZY].
     */
    val isLazy: Boolean
        get() = this === LAZY

    /**
     * Starts the corresponding block as a coroutine with this start mode.
     *
     * * [ATOMIC] uses [block.startCoroutine][startCoroutine].
     * * [LAZY] does nothing.
     */
    operator fun <T> invoke(
        block: suspend () -> T,
        completion: Continuation<T>
    ) {
         // Each mode maps to one start path; LAZY leaves the block and completion untouched.
         when (this) {
            DEFAULT -> kotlinx.coroutines.a.a_2.a(block, completion)
            // Creates the coroutine and resumes it at once on the calling thread, up to its first
            // suspension.
            ATOMIC -> block.startCoroutine(completion)
            UNDISPATCHED -> kotlinx.coroutines.a.b_2.a(block, completion)
            LAZY -> kotlin.Unit
        }
    }

    /**
     * Starts the corresponding block with receiver as a coroutine with this start mode.
     *
     * * [ATOMIC] uses [block.startCoroutine][startCoroutine].
     * * [LAZY] does nothing.
     */
    operator fun <R, T> invoke(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
         // Same mapping as the overload without a receiver; keep the two in step.
         when (this) {
            DEFAULT -> kotlinx.coroutines.a.a_2.a(block, receiver, completion)
            ATOMIC -> block.startCoroutine(receiver, completion)
            UNDISPATCHED -> kotlinx.coroutines.a.b_2.a(block, receiver, completion)
            LAZY -> kotlin.Unit
        }
    }
}
