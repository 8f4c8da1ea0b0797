/*
 * Wires D-pad movement through the tunnel settings rows of a fragment binding, and makes those
 * rows focusable in touch mode when running on a TV. bindDPadNavigation gives each row a listener.
 * Its onFocus and onPrimary keep focus on the row itself, while onNext and onPrevious ask a
 * neighbour for focus and return that call's Boolean. Hidden groups are skipped by checking
 * whether the socks5, listen-to-all, port and allowed-apps containers are visible, so the same key
 * can land on different rows. At the two ends of the chain the result is handed to the subclass
 * through isSimpleMode and isAdvancedMode.
 */
package su.quaretec.proxyutility.feature.settings.focus

import androidx.core.view.isVisible
import su.quaretec.proxyutility.databinding.FragmentTunnelSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Subclasses supply only the two end-of-chain hooks; every other member is final, so a subclass
 * can decide what happens past the first and last rows but not the order inside.
 */
abstract class TunnelSettingsDPadFocusManager(binding: FragmentTunnelSettingsBinding) :
    DPadBindingFocusManager<FragmentTunnelSettingsBinding> {

    /**
     * Final, so the views the listeners reach through with(viewBinding) are always those of the
     * binding given to the constructor.
     */
    final override val viewBinding = binding

    /**
     * Every row is focusable in touch mode only while the root context is a TV. Any row
     * added to the chain should get the same flag here so all rows behave alike.
     */
    final override fun onFocusEnter() {
        // Read once so all thirteen rows get their flag from one check.
        val isTv = rootContext.isTv()
        with(viewBinding) {
            tunnelEnabledSwitch.isFocusableInTouchMode = isTv
            tunnelConfigSimple.isFocusableInTouchMode = isTv
            networkQuickRules.isFocusableInTouchMode = isTv
            socks5Switch.isFocusableInTouchMode = isTv
            listenToAllSwitch.isFocusableInTouchMode = isTv
            port.isFocusableInTouchMode = isTv
            auth.isFocusableInTouchMode = isTv
            login.isFocusableInTouchMode = isTv
            priority.isFocusableInTouchMode = isTv
            allowedAppsSwitch.isFocusableInTouchMode = isTv
            removeDefaultRouteSwitch.isFocusableInTouchMode = isTv
            appListItem.isFocusableInTouchMode = isTv
            footerItem.isFocusableInTouchMode = isTv
        }
    }

    /**
     * Each listener checks container visibility when the key is pressed, not when it is bound, so
     * showing or hiding a group later changes the path without binding again.
     */
    final override fun bindDPadNavigation() {
        with(viewBinding) {
            with(tunnelEnabledSwitch) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        // onFocus and onPrimary only take focus on the row itself, and every
                        // listener below does the same.
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = tunnelConfigSimple.requestFocus()
                        // Moving back from the first row leaves the chain: no row is asked for
                        // focus, and the result is whatever isSimpleMode returns.
                        override fun onPrevious() = isSimpleMode()
                    }
                )
            }

            with(tunnelConfigSimple) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = networkQuickRules.requestFocus()
                        override fun onPrevious() = tunnelEnabledSwitch.requestFocus()
                    }
                )
            }

            with(networkQuickRules) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // The socks5 group is entered only when its container shows; otherwise
                        // focus jumps straight to priority, past every socks5 row.
                        override fun onNext() = if (socks5Container.isVisible) {
                            socks5Switch.requestFocus()
                        } else {
                            priority.requestFocus()
                        }

                        override fun onPrevious() = tunnelConfigSimple.requestFocus()
                    }
                )
            }

            with(socks5Switch) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // Tries listen-to-all first, then port, then priority, so port is passed
                        // over going forward when both containers show; the listen-to-all branch
                        // runs on through auth and login to priority.
                        override fun onNext() = if (listenToAllContainer.isVisible) {
                            listenToAllSwitch.requestFocus()
                        } else if (portContainer.isVisible) {
                            port.requestFocus()
                        } else {
                            priority.requestFocus()
                        }

                        override fun onPrevious() = networkQuickRules.requestFocus()
                    }
                )
            }

            with(listenToAllSwitch) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // Going forward, auth and login are reached only through this row, so they
                        // are in the chain only on the listen-to-all branch.
                        override fun onNext() = auth.requestFocus()
                        override fun onPrevious() = socks5Switch.requestFocus()
                    }
                )
            }

            with(port) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // Goes straight to priority, matching the branch in priority's onPrevious
                        // that returns to port when listen-to-all is hidden and port shows.
                        override fun onNext() = priority.requestFocus()
                        override fun onPrevious() = socks5Switch.requestFocus()
                    }
                )
            }

            with(auth) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = login.requestFocus()
                        override fun onPrevious() = listenToAllSwitch.requestFocus()
                    }
                )
            }

            with(login) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = priority.requestFocus()
                        override fun onPrevious() = auth.requestFocus()
                    }
                )
            }

            with(priority) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // Without the allowed-apps group, focus goes directly to footerItem and
                        // also skips removeDefaultRouteSwitch and appListItem, which are chained
                        // only through allowedAppsSwitch.
                        override fun onNext() = if (allowedAppsContainer.isVisible) {
                            allowedAppsSwitch.requestFocus()
                        } else {
                            footerItem.requestFocus()
                        }

                        // Mirrors the forward checks so going back retraces the same path. For
                        // example, with socks5 and port visible and listen-to-all hidden, forward
                        // runs networkQuickRules, socks5Switch, port, priority, and back runs
                        // priority, port, socks5Switch. A change to a forward check needs the same
                        // change here.
                        override fun onPrevious() = if (socks5Container.isVisible) {
                            if (listenToAllContainer.isVisible) {
                                login.requestFocus()
                            } else if (portContainer.isVisible) {
                                port.requestFocus()
                            } else {
                                socks5Switch.requestFocus()
                            }
                        } else {
                            networkQuickRules.requestFocus()
                        }
                    }
                )
            }

            with(allowedAppsSwitch) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = removeDefaultRouteSwitch.requestFocus()
                        override fun onPrevious() = priority.requestFocus()
                    }
                )
            }

            with(removeDefaultRouteSwitch) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = appListItem.requestFocus()
                        override fun onPrevious() = allowedAppsSwitch.requestFocus()
                    }
                )
            }

            with(appListItem) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        override fun onNext() = footerItem.requestFocus()
                        override fun onPrevious() = removeDefaultRouteSwitch.requestFocus()
                    }
                )
            }

            with(footerItem) {
                setNavigationListener(
                    object : DPadNavigationListener {
                        override fun onFocus() = requestFocus()
                        override fun onPrimary() = requestFocus()
                        // Moving forward from the last row leaves the chain; the result comes from
                        // isAdvancedMode.
                        override fun onNext() = isAdvancedMode()
                        // Uses the same allowed-apps check as priority's onNext, so going back
                        // from the footer returns to the row that led to it.
                        override fun onPrevious() = if (allowedAppsContainer.isVisible) {
                            appListItem.requestFocus()
                        } else {
                            priority.requestFocus()
                        }
                    }
                )
            }
        }
    }

    /**
     * Its result is what the first row, tunnelEnabledSwitch, returns for onPrevious.
     */
    abstract fun isSimpleMode(): Boolean

    /**
     * Its result is what the last row, footerItem, returns for onNext.
     */
    abstract fun isAdvancedMode(): Boolean

}
