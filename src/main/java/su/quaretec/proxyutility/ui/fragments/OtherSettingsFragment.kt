/*
 * Builds the other-settings screen: a beta-update switch saved under pref_beta_version, an
 * update-check row, and three rows that hand fixed numbers to the host SettingsActivity's
 * openLink. The update helper is attached in onResume and detached in onPause, so it is bound only
 * while the fragment is resumed. Listeners are wired in onCreateView only when the host is a
 * SettingsActivity; under any other host the rows stay inert.
 */
package su.quaretec.proxyutility.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentOtherSettingsBinding
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.ui.SettingsActivity
import su.quaretec.proxyutility.util.UpdateUtil

class OtherSettingsFragment : BaseFragment() {
    private lateinit var binding: FragmentOtherSettingsBinding
    private val updateUtil: UpdateUtil = UpdateUtil()

    override fun onResume() {
        super.onResume()
        (activity as? SettingsActivity)?.let { updateUtil.attach(it) }
    }

    override fun onPause() {
        super.onPause()
        (activity as? SettingsActivity)?.let { updateUtil.detach(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? SettingsActivity)?.onFragmentCreated(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentOtherSettingsBinding.bind(
            inflater.inflate(
                R.layout.fragment_other_settings,
                container,
                false
            )
        )

        setupLayoutsFocusMode()

        (activity as? SettingsActivity)?.let {
            // A tap on the row is forwarded to the switch, so both paths reach the save in the
            // switch's own listener.
            binding.updateLayout.clBetaVersionEnabled.setOnClickListener { binding.updateLayout.cscBetaVersionEnabled.performClick() }
            binding.updateLayout.cscBetaVersionEnabled.setOnClickListener {
                prefs().putBoolean("pref_beta_version", binding.updateLayout.cscBetaVersionEnabled.isChecked)
            }
            // A missing key reads as false, so beta stays off until the user turns it on.
            val isBetaEnabled = prefs().getBoolean("pref_beta_version", false)
            binding.updateLayout.cscBetaVersionEnabled.isChecked = isBetaEnabled
            binding.updateLayout.clCheckUpdate.setOnClickListener { _ -> updateUtil.checkUpdate(it, true, true) }
            binding.clStatistic.setOnClickListener { _ -> it.openLink(5) }
            binding.clLogs.setOnClickListener { _ -> it.openLink(6) }
            binding.clReset.setOnClickListener { _ -> it.openLink(7) }
        }

        return binding.root
    }

    /**
     * Rows can take focus in touch mode only on TV, so D-pad navigation has a target; elsewhere
     * they stay unfocusable and a tap acts as a plain click.
     */
    private fun setupLayoutsFocusMode() {
        val isTv = requireContext().isTv()
        binding.updateLayout.clCheckUpdate.isFocusableInTouchMode = isTv
        binding.updateLayout.clBetaVersionEnabled.isFocusableInTouchMode = isTv
        binding.clStatistic.isFocusableInTouchMode = isTv
        binding.clLogs.isFocusableInTouchMode = isTv
        binding.clReset.isFocusableInTouchMode = isTv
    }
}
