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
 * Base for operators over the upstream flow. With capacity OPTIONAL_CHANNEL, collect calls
 * flowCollect directly without a channel. Otherwise it goes through the ChannelFlow machinery.
 */
internal abstract class ChannelFlowOperator<S, T>(
    capacity: Int,
    context: CoroutineContext,
    onBufferOverflow: BufferOverflow,
    @JvmField public val flow: Flow<S>
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    /**
     * Subclasses collect flow into collector here. It is called on the fused path and, wrapped in a
     * SendingCollector, on the channel path.
     */
    abstract suspend fun flowCollect(collector: FlowCollector<T>)

    final override suspend fun collect(collector: FlowCollector<T>) {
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
                return flowCollect(collector)
            }
            // The dispatcher is the same, so switching context needs no dispatch and the block
            // runs undispatched. A different interceptor falls back to super.collect, which uses a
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
                        flowCollect(it)
                    })
            }
        }
        // fallback to default implementation
        super.collect(collector)
    }

    /**
     * Channel path: values produced by flowCollect are sent into scope.
     */
    public final override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    final override fun toString(): String = "$flow -> ${super.toString()}"
}
