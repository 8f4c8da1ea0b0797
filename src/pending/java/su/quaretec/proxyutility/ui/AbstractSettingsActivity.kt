/*
 * Base settings screen. It sets the settings layout, registers the settings view model as a change
 * listener on the default-named shared preferences file, and makes the update settings card toggle
 * through ToggleCardListener when clicked. The static toggleCardExpansion shows or hides a card's
 * content with an AutoTransition, and grows or shrinks the card by the height its preference
 * fragment measures. Pause and resume events go to a LifecycleTracker. The nested
 * UpdateSettingsFragment loads its preferences from XML and reports its creation and start to the
 * host activity, which must be a SettingsActivity.
 */
package su.quaretec.proxyutility.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.ui.widget.ExpandableCardView
import unnamed.BasePreferenceFragment
import unnamed.CardCollapseListener
import unnamed.CardExpandListener
import unnamed.LifecycleTracker
import unnamed.PreferenceNames
import unnamed.SettingsViewModel
import unnamed.ToggleCardListener

abstract class AbstractSettingsActivity : BaseActivity() {

    companion object {
        /**
         * Fallback height used when a fragment's measurement returns null, which leaves the card's
         * height unchanged.
         */
        const val zero = 0

        /**
         * Shows or hides the card content and resizes the card by the height of its preferences
         */
        fun toggleCardExpansion(
            cardView: ExpandableCardView,
            cardLinearLayout: ViewGroup,
            arrowImageView: ImageView,
            content: View,
            fragment: BasePreferenceFragment
        ){
            cardView.isEnabled = false

            // Only GONE counts as collapsed; VISIBLE and INVISIBLE both take the shrinking branch.
            if (content.visibility == View.GONE) {
                arrowImageView.setImageResource(R.drawable.ic_arrow_to_up_24dp)
                val transition = AutoTransition().apply {
                    addListener(CardCollapseListener(cardView))
                }
                // The transition is started before the visibility change so that the change is
                // animated instead of applied at once.
                TransitionManager.beginDelayedTransition(cardLinearLayout, transition)
                content.visibility = View.VISIBLE

                var prefsHeight = zero
                fragment.run {
                    // The update and advanced cards are measured with measureFullHeight, the
                    // others with measureHeight, both at the layout's current width. For example,
                    // a 120 px card whose preferences measure 300 px is set to 420 px.
                    prefsHeight = (if (cardView.id != R.id.card_update_settings
                        && cardView.id != R.id.card_advanced_settings) {
                        measureHeight(cardLinearLayout.width)
                    } else {
                        measureFullHeight(cardLinearLayout.width)
                    }) ?: zero
                }
                cardView.changeHeight(cardView.height + prefsHeight)
            } else {
                arrowImageView.setImageResource(R.drawable.ic_arrow_to_down_24dp)
                val transition = AutoTransition().apply {
                    addListener(CardExpandListener(content, cardView))
                }
                TransitionManager.beginDelayedTransition(cardLinearLayout, transition)
                content.visibility = View.INVISIBLE

                val prefsHeight = fragment.run {
                    if (cardView.id != R.id.card_update_settings
                        && cardView.id != R.id.card_advanced_settings) {
                        measureHeight(cardLinearLayout.width)
                    } else {
                        measureFullHeight(cardLinearLayout.width)
                    }
                } ?: zero

                // Subtracts the height measured now, so the 420 px card returns to 120 px only if
                // the preferences still measure 300 px.
                cardView.changeHeight(cardView.height - prefsHeight)
            }
        }
    }

    /**
     * Scoped to this activity, so the same instance survives configuration changes and serves as
     * the preference listener.
     */
    private val settingsViewModel by viewModels<SettingsViewModel>()

    private val settingsStore: MMKV by lazy { MMKV.defaultMMKV() }

    private val lifecycleTracker: LifecycleTracker = LifecycleTracker()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        title = getString(R.string.title_settings)

        val context: Context = settingsViewModel.getContext()
        context.getSharedPreferences(PreferenceNames.defaultName(context), Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(settingsViewModel)

        /**
         * Update settings card edit
         */
        findViewById<ExpandableCardView>(R.id.card_update_settings).run {
            // Inside run the receiver is the card, so this lookup searches only the card's own
            // children, while the two lookups below search the whole activity.
            val cardUpdateLayout = findViewById<ViewGroup>(R.id.card_update_layout)
            val arrowForCardExpand = this@AbstractSettingsActivity.findViewById<ImageView>(R.id.card_update_expander)
            val fragmentContainer = this@AbstractSettingsActivity.findViewById<FragmentContainerView>(R.id.fragment_update_settings)
            setOnClickListener(
                ToggleCardListener(
                this@AbstractSettingsActivity,
                        this,
                    cardUpdateLayout,
                        arrowForCardExpand,
                        fragmentContainer,
                        8
                )
            )
        }
    }

    /**
     * Returns the lazily created default MMKV instance; the first call creates it.
     */
    fun getMmkv(): MMKV {
        return settingsStore
    }

    override fun onPause() {
        super.onPause()
        lifecycleTracker.onActivityPaused(this)

    }

    override fun onResume() {
        super.onResume()
        lifecycleTracker.onActivityResumed(this)
    }

    class UpdateSettingsFragment : BasePreferenceFragment() {

        /**
         * The first model belongs to this fragment; the second is scoped to the host activity, so
         * it is shared with the activity's other fragments.
         */
        private val prefsViewModel by lazy { ViewModelProvider(this)[PrefsViewModel::class.java] }
        private val sharedViewModel by lazy { ViewModelProvider(requireActivity())[SharedViewModel::class.java] }

        /**
         * Loads the preference XML before notifying the host. The cast fails for any host that is
         * not a SettingsActivity, or when the fragment is not attached.
         */
        override fun onCreatePreferences() {
            addPreferencesFromResource(R.xml.pref_update_settings)
            (activity as SettingsActivity).onSettingsFragmentCreated(this)
        }

        /**
         * Reports the start only after super.onStart has completed.
         */
        override fun onStart() {
            super.onStart()

            (activity as SettingsActivity).onSettingsFragmentStarted(this@UpdateSettingsFragment)
        }
    }
}
