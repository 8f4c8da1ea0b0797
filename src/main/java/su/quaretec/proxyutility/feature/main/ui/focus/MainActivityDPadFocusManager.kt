/*
 * Moves D-pad focus around the main screen: each listener picks the target view for up, down,
 * left, right, back and fallback from which views are visible and whether the config list has
 * items. The conditions are checked when a key is handled, not when the listener is registered, so
 * a route changes as soon as a view is shown or hidden. onFocusEnter sets touch-mode focusability
 * for nine views, and onFocusExit registers the routes. Subclasses supply focusList, which moves
 * focus into the config list, and isFirstItemFocused. Each route returns the Boolean from
 * View.requestFocus.
 */
package su.quaretec.proxyutility.feature.main.ui.focus

import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import su.quaretec.proxyutility.databinding.ActivityMainBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.foundation.dpad.DPadBindingFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.DPadNavigationListener
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.ui.foundation.dpad.rootContext
import su.quaretec.proxyutility.ui.foundation.dpad.setNavigationListener

/**
 * Abstract so the screen can supply the list-specific parts. All listener objects capture this
 * same binding and read it at key-press time, so they stay valid only while this binding's views
 * are the ones on screen.
 */
abstract class MainActivityDPadFocusManager(val binding: ActivityMainBinding) : DPadBindingFocusManager<ActivityMainBinding> {

    /**
     * Hands the foundation code the same binding, typed as a plain ViewBinding.
     */
    override fun getBinding(): ViewBinding {
        return binding
    }

    /**
     * Returns false without touching focus when the empty-state layout is hidden. Otherwise it
     * returns requestFocus on the QR button, which can still be false if that button cannot take
     * focus.
     */
    fun focusNoConfigs(): Boolean {
        return if (binding.layoutNoConfigs.isVisible) {
            binding.btnQrCode.requestFocus()
        } else {
            false
        }
    }

    /**
     * Tries the top-row views in a fixed order. For example, if the test button is hidden and
     * hide-all is visible, hide-all gets focus.
     */
    fun focusFirstAvailable(): Boolean {
        return if (binding.tvTestCurrentConfig.isVisible) {
            binding.tvTestCurrentConfig.requestFocus()
        } else if (binding.tvHideAll.isVisible) {
            binding.tvHideAll.requestFocus()
        } else {
            // Settings is the last resort and gets no visibility check; its requestFocus result is
            // returned as is.
            binding.toolbarMainSettings.requestFocus()
        }
    }

    /**
     * The listeners here call this only after checking that rvConfigGroups has an adapter with at least
     * one item.
     */
    abstract fun focusList(): Boolean

    abstract fun isFirstItemFocused(): Boolean

    /** Sets the touch-mode flags and the D-pad routes once the activity's views exist. */
    fun attach() = refreshFocus()

    /** Only on a TV: a touch screen starts with no focused view. */
    fun requestInitialFocus(): Boolean = rootContext.isTv() && focusFirstAvailable()

    /**
     * Touch-mode focusability of these views follows the TV check: true on a TV, false
     * otherwise. It is recomputed on every entry, so a mode change applies the next time focus
     * enters.
     */
    override fun onFocusEnter() {
        // Read once, so all nine views get the same value in one pass.
        val isTv = rootContext.isTv()
        binding.toolbarMainAdd.isFocusableInTouchMode = isTv
        binding.btnSubscriptions.isFocusableInTouchMode = isTv
        binding.toolbarMainSettings.isFocusableInTouchMode = isTv
        binding.btnInfo.isFocusableInTouchMode = isTv
        binding.tvTestCurrentConfig.isFocusableInTouchMode = isTv
        binding.tvHideAll.isFocusableInTouchMode = isTv
        binding.layoutListFilters.isFocusableInTouchMode = isTv
        binding.btnQrCode.isFocusableInTouchMode = isTv
        binding.btnClipboard.isFocusableInTouchMode = isTv
    }

    /**
     * Every listener below returns false from onLeft and onBack without moving focus. A route that
     * asks for focus on its own view keeps focus where it is and marks an edge of the layout.
     */
    override fun onFocusExit() {
        // The add button is the top-left corner: up and fallback stay on it, down goes to
        // subscriptions and right goes to settings.
        binding.toolbarMainAdd.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                return binding.toolbarMainAdd.requestFocus()
            }

            override fun onDown(): Boolean {
                return binding.btnSubscriptions.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onRight(): Boolean {
                return binding.toolbarMainSettings.requestFocus()
            }

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.toolbarMainAdd.requestFocus()
            }

        })

        binding.btnSubscriptions.setNavigationListener(object : DPadNavigationListener {
            // Back up to the more button, whose down move leads here.
            override fun onUp(): Boolean {
                return binding.toolbarMainAdd.requestFocus()
            }

            // Subscriptions is the bottom of its column, so down keeps focus here.
            override fun onDown(): Boolean {
                return binding.btnSubscriptions.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onRight(): Boolean {
                return binding.btnInfo.requestFocus()
            }

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.toolbarMainAdd.requestFocus()
            }

        })

        // Info sits under subscriptions. Its down route stays on itself, and right and fallback
        // both go to settings.
        binding.btnInfo.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                return binding.btnSubscriptions.requestFocus()
            }

            override fun onDown(): Boolean {
                return binding.btnInfo.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onRight(): Boolean {
                return binding.toolbarMainSettings.requestFocus()
            }

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.toolbarMainSettings.requestFocus()
            }

        })

        binding.toolbarMainSettings.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                // Up goes to info when it is shown; otherwise it skips to the add button.
                return if (binding.btnInfo.isVisible) {
                    binding.btnInfo.requestFocus()
                } else {
                    binding.toolbarMainAdd.requestFocus()
                }
            }

            override fun onDown(): Boolean {
                return binding.btnSubscriptions.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            // Moves right into the content area by taking the first candidate in this order: test
            // button, hide-all, filters, config list, empty-state QR button, and finally settings
            // itself. For example, if all three top views are hidden and the adapter holds 3
            // items, focusList runs. A null adapter counts as 0 items through ?: 0, which leads to
            // the QR button or staying put.
            override fun onRight(): Boolean {
                return if (binding.tvTestCurrentConfig.isVisible) {
                    binding.tvTestCurrentConfig.requestFocus()
                } else if (binding.tvHideAll.isVisible) {
                    binding.tvHideAll.requestFocus()
                } else if (binding.layoutListFilters.isVisible) {
                    binding.layoutListFilters.requestFocus()
                } else if ((binding.rvConfigGroups.adapter?.itemCount ?: 0) > 0) { // the config list has items
                        focusList()
                    } else if (binding.layoutNoConfigs.isVisible) {
                            binding.btnQrCode.requestFocus()
                        } else {
                            binding.toolbarMainSettings.requestFocus()
                        }
            }

            override fun onBack(): Boolean {
                return false
            }

            // Fallback goes to the add button, not to settings itself.
            override fun onFocusFallback(): Boolean {
                return binding.toolbarMainAdd.requestFocus()
            }

        })

        // The test button's up route returns to settings, which is where settings' right route
        // first leads.
        binding.tvTestCurrentConfig.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                return binding.toolbarMainSettings.requestFocus()
            }

            override fun onDown(): Boolean {
                // Down goes to hide-all when it is visible; otherwise focus stays here.
                return if (binding.tvHideAll.isVisible) {
                    binding.tvHideAll.requestFocus()
                } else {
                    binding.tvTestCurrentConfig.requestFocus()
                }
            }

            override fun onLeft(): Boolean {
                return false
            }

            // Continues the chain from settings' right route after the test and hide-all steps,
            // which are not candidates from this view.
            override fun onRight(): Boolean {
                return if (binding.layoutListFilters.isVisible) {
                    binding.layoutListFilters.requestFocus()
                } else if ((binding.rvConfigGroups.adapter?.itemCount ?: 0) > 0) {
                        focusList()
                    } else if (binding.layoutNoConfigs.isVisible) {
                            binding.btnQrCode.requestFocus()
                        } else {
                            binding.toolbarMainSettings.requestFocus()
                        }
            }

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.tvTestCurrentConfig.requestFocus()
            }

        })

        // Hide-all also returns up to settings, so both top-row views lead back to the same
        // toolbar item.
        binding.tvHideAll.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                return binding.toolbarMainSettings.requestFocus()
            }

            override fun onDown(): Boolean {
                // Down never leaves hide-all.
                return binding.tvHideAll.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            // Uses the same remaining chain as the test button: filters, then the list, then the
            // QR button, then settings.
            override fun onRight(): Boolean {
                return if (binding.layoutListFilters.isVisible) {
                    binding.layoutListFilters.requestFocus()
                } else if ((binding.rvConfigGroups.adapter?.itemCount ?: 0) > 0) {
                        focusList()
                    } else if (binding.layoutNoConfigs.isVisible) {
                            binding.btnQrCode.requestFocus()
                        } else {
                            binding.toolbarMainSettings.requestFocus()
                        }
            }

            override fun onBack(): Boolean {
                return false
            }

            // Fallback prefers the test button when it is shown; otherwise focus stays on
            // hide-all.
            override fun onFocusFallback(): Boolean {
                return if (binding.tvTestCurrentConfig.isVisible) {
                    binding.tvTestCurrentConfig.requestFocus()
                } else {
                    binding.tvHideAll.requestFocus()
                }
            }

        })

        // The filters layout gets two listeners with the same routes
        binding.layoutListFilters.apply {
            this.setNavigationListener(object : DPadNavigationListener {
                // Up mirrors focusFirstAvailable's order, so it lands on the same top view that
                // initial focus would pick.
                override fun onUp(): Boolean {
                    return if (binding.tvTestCurrentConfig.isVisible) {
                        binding.tvTestCurrentConfig.requestFocus()
                    } else if (binding.tvHideAll.isVisible) {
                        binding.tvHideAll.requestFocus()
                    } else {
                        binding.toolbarMainSettings.requestFocus()
                    }
                }

                // Down to the config list below when it has items, else stays on the filters.
                override fun onDown(): Boolean {
                    return if ((binding.rvConfigGroups.adapter?.itemCount ?: 0) > 0) {
                        focusList()
                    } else {
                        binding.layoutListFilters.requestFocus()
                    }
                }

                override fun onLeft(): Boolean {
                    return false
                }

                // Right reaches the QR button only while the empty-state layout is visible;
                // otherwise focus stays on the filters.
                override fun onRight(): Boolean {
                    return if (binding.layoutNoConfigs.isVisible) {
                        binding.btnQrCode.requestFocus()
                    } else {
                        binding.layoutListFilters.requestFocus()
                    }
                }

                override fun onBack(): Boolean {
                    return false
                }

                // Fallback goes to the test button if it is visible; otherwise focus remains on
                // the filters.
                override fun onFocusFallback(): Boolean {
                    return if (binding.tvTestCurrentConfig.isVisible) {
                        binding.tvTestCurrentConfig.requestFocus()
                    } else {
                        binding.layoutListFilters.requestFocus()
                    }
                }

            })
            binding.layoutListFilters.apply {
                this.setNavigationListener(object : DPadNavigationListener {
                    override fun onUp(): Boolean {
                        return if (binding.tvTestCurrentConfig.isVisible) {
                            binding.tvTestCurrentConfig.requestFocus()
                        } else if (binding.tvHideAll.isVisible) {
                            binding.tvHideAll.requestFocus()
                        } else {
                            binding.toolbarMainSettings.requestFocus()
                        }
                    }

                    override fun onDown(): Boolean {
                        // Same check as above: the list is entered only when the adapter reports
                        // more than 0 items, so focusList is never called on an empty or missing
                        // adapter.
                        return if ((binding.rvConfigGroups.adapter?.itemCount ?: 0) > 0) {
                            focusList()
                        } else {
                            binding.layoutListFilters.requestFocus()
                        }
                    }

                    override fun onLeft(): Boolean {
                        return false
                    }

                    override fun onRight(): Boolean {
                        // Again the QR button only while the empty state is shown, otherwise no
                        // move.
                        return if (binding.layoutNoConfigs.isVisible) {
                            binding.btnQrCode.requestFocus()
                        } else {
                            binding.layoutListFilters.requestFocus()
                        }
                    }

                    override fun onBack(): Boolean {
                        return false
                    }

                    override fun onFocusFallback(): Boolean {
                        return if (binding.tvTestCurrentConfig.isVisible) {
                            binding.tvTestCurrentConfig.requestFocus()
                        } else {
                            binding.layoutListFilters.requestFocus()
                        }
                    }
                })
            }
        }

        // The QR button heads the empty-state pair. Up goes to the filters or, if they are hidden,
        // to settings; down goes to clipboard. Right and fallback stay on the QR button.
        binding.btnQrCode.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                // The filters check comes first because they sit above the empty-state buttons
                // when both are shown.
                return if (binding.layoutListFilters.isVisible) {
                    binding.layoutListFilters.requestFocus()
                } else {
                    binding.toolbarMainSettings.requestFocus()
                }
            }

            override fun onDown(): Boolean {
                return binding.btnClipboard.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onRight(): Boolean {
                return binding.btnQrCode.requestFocus()
            }

            override fun onBack(): Boolean {
                return false
            }

            override fun onFocusFallback(): Boolean {
                return binding.btnQrCode.requestFocus()
            }

        })

        // Clipboard is the bottom-right end: down and right keep focus on it.
        binding.btnClipboard.setNavigationListener(object : DPadNavigationListener {
            override fun onUp(): Boolean {
                // Up skips the QR button and goes straight to the filters or settings. Only the QR
                // button's own down route reaches clipboard.
                return if (binding.layoutListFilters.isVisible) {
                    binding.layoutListFilters.requestFocus()
                } else {
                    binding.toolbarMainSettings.requestFocus()
                }
            }

            override fun onDown(): Boolean {
                return binding.btnClipboard.requestFocus()
            }

            override fun onLeft(): Boolean {
                return false
            }

            override fun onRight(): Boolean {
                return binding.btnClipboard.requestFocus()
            }

            override fun onBack(): Boolean {
                return false
            }

            // Fallback goes back to the QR button rather than staying on clipboard.
            override fun onFocusFallback(): Boolean {
                return binding.btnQrCode.requestFocus()
            }

        })
    }

}
