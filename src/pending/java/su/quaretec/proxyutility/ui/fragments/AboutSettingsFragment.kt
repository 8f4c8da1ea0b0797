package su.quaretec.proxyutility.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import su.quaretec.proxyutility.databinding.FragmentAboutSettingsBinding
import su.quaretec.proxyutility.extension.isNightMode
import su.quaretec.proxyutility.ui.SettingsActivity
import unnamed.ActivityLinkClickListener
import unnamed.ActivityLongClickListener
import unnamed.FragmentClickListener

class AboutSettingsFragment : BaseFragment() {

    private lateinit var binding: FragmentAboutSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Attaching to SettingsActivity is skipped when the host is any other activity.
        super.onCreate(savedInstanceState)

        (activity as? SettingsActivity)?.attachFragment(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAboutSettingsBinding.inflate(inflater, container, false)

        // On TV, rows become focusable in touch mode so a remote can select them.
        val isTv = requireContext().isNightMode()

        binding.apply {
            clAbout.isFocusableInTouchMode = isTv
            clFaq.isFocusableInTouchMode = isTv
            clUrlSchemes.isFocusableInTouchMode = isTv
        }

        (activity as? SettingsActivity)?.apply {
            // Every row action needs a SettingsActivity host; under any other activity the rows
            // get no click handlers.
            binding.clAbout.setOnClickListener(FragmentClickListener(this@AboutSettingsFragment, 1, this))
            binding.clFaq.setOnClickListener(ActivityLinkClickListener(this, 0))
            binding.clUrlSchemes.setOnClickListener(ActivityLinkClickListener(this, 1))
            binding.clUrlSchemes.setOnLongClickListener(ActivityLongClickListener(this))
        }

        return binding.root
    }
}
