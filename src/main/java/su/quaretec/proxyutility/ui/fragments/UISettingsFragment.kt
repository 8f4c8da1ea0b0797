/*
 * Builds the interface settings screen: a night-mode spinner backed by the string preference
 * pref_ui_mode_night, plus language and settings rows that hand fixed numbers to the host
 * SettingsActivity's openLink. The stored value is read as a position and applied to the spinner,
 * and later selections are written back as a position string and applied at once. Invalid
 * selections instead highlight the night-mode row over the activity's root layout, and valid ones
 * clear that highlight. All wiring runs only when the host is a SettingsActivity.
 */
package su.quaretec.proxyutility.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentUiSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.SettingsActivity
import su.quaretec.proxyutility.ui.widget.SpinnerDropdownAdapter
import su.quaretec.proxyutility.util.UIUtil
import su.quaretec.proxyutility.util.Utils

class UISettingsFragment : BaseFragment() {
    lateinit var binding: FragmentUiSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? SettingsActivity)?.onFragmentCreated(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentUiSettingsBinding.bind(
            inflater.inflate(
                R.layout.fragment_ui_settings,
                container,
                false
            )
        )
        setupLayoutsFocusMode()

        (activity as? SettingsActivity)?.let {
            val adapter = SpinnerDropdownAdapter(
                it,
                inflater,
                binding.spinnerUiMode,
                resources.getStringArray(R.array.ui_mode_night)
            )
            binding.spinnerUiMode.adapter = adapter
            val value =
                prefs().getString("pref_ui_mode_night", "0")
            // The position is the stored text parsed as a number; null or non-numeric text such as
            // "abc" falls back to 0, the first entry.
            val selected = value?.toIntOrNull() ?: 0
            // Tapping the row opens the spinner's dropdown.
            binding.clUiModeNight.setOnClickListener { binding.spinnerUiMode.performClick() }
            binding.spinnerUiMode.setSelection(selected)
            binding.spinnerUiMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // No valid selection: show the overlay anchored to the night mode row
                    if (position < 0) {
                        UIUtil.highlightView(binding.clUiModeNight, it.getRootLayout(), resources)
                        return
                    }
                    UIUtil.clearHighlight(it.getRootLayout())
                    // Stored as the position's text, so the third entry becomes "2", matching how
                    // the value is parsed when the screen opens.
                    prefs().putString("pref_ui_mode_night", position.toString())
                    Utils.applyUiModeNight()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    UIUtil.clearHighlight(it.getRootLayout())
                }
            }
            binding.clLanguage.setOnClickListener { _ -> it.openLink(10) }
            binding.clUiSettings.setOnClickListener { _ -> it.openLink(11) }
        }
        return binding.root
    }

    /**
     * Rows take focus in touch mode only on TV, where D-pad navigation needs it.
     */
    private fun setupLayoutsFocusMode() {
        val isTv = requireContext().isTv()
        binding.clLanguage.isFocusableInTouchMode = isTv
        binding.clUiModeNight.isFocusableInTouchMode = isTv
        binding.clUiSettings.isFocusableInTouchMode = isTv
    }
}
