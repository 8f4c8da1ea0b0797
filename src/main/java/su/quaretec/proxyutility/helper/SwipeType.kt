/*
 * Chooses whether a swipe reveals buttons or fires the row's action directly.
 */
package su.quaretec.proxyutility.helper

enum class SwipeType {
    SHOW_BUTTON,
    CALL_ACTION
}
