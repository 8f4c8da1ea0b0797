/*
 * Names three system navigation styles: three-button, two-button and gesture.
 */
package su.quaretec.proxyutility.util.enums

enum class SystemNavigation {
    THREE_BUTTON,
    TWO_BUTTON,
    GESTURE;

    companion object
}
