/*
 * Builds the About page of the settings screen, with three rows: about, FAQ and URL schemes. On
 * creation it reports itself to a hosting SettingsActivity, and on view creation it makes the rows
 * focusable in touch mode on TV. Click handlers are attached only when the host is a
 * SettingsActivity, with one row opening AboutActivity and the other two calling openLink with 0
 * or 1. A D-pad focus manager built on the binding is then refreshed, so focus handling is in
 * place before the view is returned.
 */
package su.quaretec.proxyutility.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentAboutSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.feature.settings.focus.AboutSettingsDPadFocusManager
import su.quaretec.proxyutility.ui.foundation.dpad.refreshFocus
import su.quaretec.proxyutility.ui.AboutActivity
import su.quaretec.proxyutility.ui.SettingsActivity
import su.quaretec.proxyutility.util.Utils

class AboutSettingsFragment : BaseFragment() {

    /**
     * This is assigned in onCreateView, so reading it before that throws.
     */
    private lateinit var binding: FragmentAboutSettingsBinding

    /**
     * The safe cast makes registration a no-op when the host is any other activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity as? SettingsActivity)?.onFragmentCreated(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAboutSettingsBinding.inflate(inflater, container, false)

        val isTv = requireContext().isTv()

        binding.apply {
            clAbout.isFocusableInTouchMode = isTv
            clFaq.isFocusableInTouchMode = isTv
            clUrlSchemes.isFocusableInTouchMode = isTv
        }

        (activity as? SettingsActivity)?.apply {
            // Inside apply, this is the activity, so it supplies the Intent context and performs
            // startActivity.
            binding.clAbout.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
            binding.clFaq.setOnClickListener { openLink(0) }
            binding.clUrlSchemes.setOnClickListener { openLink(1) }
            // A long press copies the URL-schemes link instead of opening it.
            binding.clUrlSchemes.setOnLongClickListener {
                Utils.setClipboard(this, getString(R.string.settings_url_schemes_url))
                toast(R.string.toast_success)
                // Returning true consumes the long press, so the click that opens the link does
                // not also fire.
                true
            }
        }
        // Up from the first row is left to the system's focus search (the pages above).
        object : AboutSettingsDPadFocusManager(binding) {
            override fun handleTopExit() = false
        }.refreshFocus()

        return binding.root
    }
}
