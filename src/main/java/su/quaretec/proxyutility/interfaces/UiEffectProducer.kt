/*
 * Declares an interface with no members, typed by a covariant parameter E.
 */
package su.quaretec.proxyutility.interfaces

interface UiEffectProducer<out E>
