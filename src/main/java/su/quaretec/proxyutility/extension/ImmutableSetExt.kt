/*
 * Builds a new persistent set of CheckArg values without one argument and leaves the original set
 * unchanged.
 */
package su.quaretec.proxyutility.extension

import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

import su.quaretec.proxyutility.feature.main.ui.adapter.ConfigGroupRecyclerAdapter.CheckArg

/**
 * When no element equals arg, the new set has the same elements as the original.
 */
fun ImmutableSet<CheckArg>.withoutArg(arg: CheckArg): PersistentSet<CheckArg> =
	persistentSetOf<CheckArg>().builder().apply { addAll(filter { it != arg }) }.build()
