package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.foldCopies
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Base for operators over the upstream flow e. With capacity OPTIONAL_CHANNEL, collection calls l
 * directly without a channel. Otherwise it goes through the ChannelFlow machinery.
 */
internal abstract class ChannelFlowOperator<S, T>(
    capacity: Int,
    context: CoroutineContext,
    onBufferOverflow: BufferOverflow,
    @JvmField public val e: Flow<S>
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    /**
     * Subclasses collect e into collector here. This is called on the fused path and, wrapped in a
     * SendingCollector, on the channel path.
     */
    abstract suspend fun l(collector: FlowCollector<T>)

    final override suspend fun b(collector: FlowCollector<T>) {
        // fast path when no channel has to be created
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            // append context to collect, copying copyable thread context elements if there are any
            val hasCopyableElements = context.fold(false) { result, element ->
                result || element is CopyableThreadContextElement<*>
            }
            val newContext =
                if (!hasCopyableElements) collectContext + context else foldCopies(collectContext, context, false)
            // Nothing in the context changes, so collect in the caller's own context and skip
            // withContext.
            if (newContext == collectContext) {
                return l(collector)
            }
            // The dispatcher is the same, so switching context needs no dispatch and the block
            // runs undispatched. A different interceptor falls through to super.b, which uses a
            // channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                // fuse directly
                val collectWithContextUndispatched =
                    if (collector !is SendingCollector<*> && collector !is NopCollector)
                        // Emissions to a plain collector are restored to collectContext.
                        // SendingCollector and NopCollector are passed through unwrapped.
                        UndispatchedContextCollector(collector, collectContext) else collector
                return withContextUndispatched(
                    newContext,
                    collectWithContextUndispatched,
                    threadContextElements(newContext),
                    block = {
                        l(it)
                    })
            }
        }
        // fallback to default implementation
        super.b(collector)
    }

    /**
     * Channel path: values produced by l are sent into scope.
     */
    public final override suspend fun f(scope: ProducerScope<T>) = l(SendingCollector(scope))

    final override fun toString(): String = "$e -> ${super.toString()}"
}
