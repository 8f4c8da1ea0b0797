/*
 * Holds one optional status code, null when none is set.
 */
package su.quaretec.proxyutility.dto

data class SubscriptionExtraStatus(val code: Int? = null)
