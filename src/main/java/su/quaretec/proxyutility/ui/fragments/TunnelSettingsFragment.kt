/*
 * Builds the tunnel settings screen: fragmentation, mux, IP type, and rows that lead to routing
 * profiles and per-app proxy. onCreateView inflates the layout, checks that every expected view
 * exists, and builds the binding from them. It then copies each stored value from prefs() into its
 * widget and installs listeners that write edits back under the same key. Only the two on/off
 * switches also message the service, through onSwitch. The binding is created in onCreateView, and
 * onResume and every listener depend on it, so nothing may touch it before the view is created.
 */
package su.quaretec.proxyutility.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import androidx.viewbinding.ViewBindings
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.FragmentTunnelSettingsBinding
import su.quaretec.proxyutility.dto.enums.EIpType
import su.quaretec.proxyutility.dto.enums.FragmentationType
import su.quaretec.proxyutility.extension.indexOfOrNull
import su.quaretec.proxyutility.extension.isTv
import su.quaretec.proxyutility.extension.resetView
import su.quaretec.proxyutility.extension.setViewEnabled
import su.quaretec.proxyutility.ui.SettingsActivity
import su.quaretec.proxyutility.ui.widget.CustomSpinner
import su.quaretec.proxyutility.ui.widget.SpinnerDropdownAdapter
import su.quaretec.proxyutility.util.RouteSettingsRepository
import su.quaretec.proxyutility.util.UIUtil
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.MessageUtil
import su.quaretec.proxyutility.util.textFilter.InputFilterMinMax

/**
 * Hosted by SettingsActivity, which it calls back for creation, links and the root layout used for
 * highlighting.
 */
class TunnelSettingsFragment : BaseFragment() {
    /**
     * Assigned once per view creation in onCreateView; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentTunnelSettingsBinding

    /**
     * Runs each time the fragment returns to the foreground, so a profile changed while it was
     * paused shows here.
     */
    override fun onResume() {
        super.onResume()

        // Re-reads the saved routing profile from the application-wide settings storage rather
        // than caching it in the fragment.
        val cache = RouteSettingsRepository.load(
            HappApplication.instance.settingsStorage
        )

        if (cache != null) {
            binding.tvRoutingProfilesName.setText(cache.name)
        } else {
            // With no saved profile the name row is cleared, so a name from an earlier resume does
            // not linger.
            binding.tvRoutingProfilesName.setText("")
        }
    }

    /**
     * Shows exactly one of the two fragmentation blocks and the matching description. It is called
     * once at creation with the stored type and again on each type selection.
     */
    private fun applyFragmentationType(fragmentationType: FragmentationType) {
        when (fragmentationType) {
            FragmentationType.XRAY -> {
                val description = getString(R.string.settings_fragment_xray_description)

                binding.tvFragmentationDescription.text = description
                binding.clFragmentationXrayBlock.visibility = View.VISIBLE
                binding.clFragmentationAdvancedBlock.visibility = View.GONE

            }
            FragmentationType.ADVANCED -> {
                val description = getString(R.string.settings_fragment_advanced_description)
                binding.tvFragmentationDescription.text = description
                binding.clFragmentationXrayBlock.visibility = View.GONE
                binding.clFragmentationAdvancedBlock.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A non-SettingsActivity host is silently skipped by the safe cast, so it never learns of this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? SettingsActivity)?.onFragmentCreated(this)
    }

    /** A row with a text field hands the focus and the keyboard to the field. */
    private fun editField(field: AppCompatEditText) {
        field.requestFocus()
        // Putting the caret after the last character makes typing append to the stored value
        // rather than insert at the start.
        field.setSelection(field.length())
        requireContext().getSystemService(InputMethodManager::class.java).showSoftInput(field, 0)
    }

    /** A switch stores its value, enables its block and restarts the running core with it. */
    private fun onSwitch(key: String, switch: SwitchCompat, block: View) {
        // The new value is written before the block is enabled and before the service message goes
        // out.
        prefs().putBoolean(key, switch.isChecked)
        block.setViewEnabled(switch.isChecked)
        MessageUtil.sendToService(requireContext(), 5, "")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_tunnel_settings, container, false)

        // Looks up a child of the inflated layout and fails on the first one that is missing
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )

        // Every lookup throws on the first missing id, naming it. Views whose result is discarded,
        // such as dividers, icons and titles, are checked only for being present, since the
        // binding does not hold them.
        val clFragmentType = findRequiredView<ConstraintLayout>(R.id.cl_fragment_type)
        val clFragmentationAdvancedBlock = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_advanced_block)
        val clFragmentationAdvancedOptions = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_advanced_options)
        val clFragmentationBlock = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_block)
        val clFragmentationEnabled = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_enabled)
        val clFragmentationInterval = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_interval)
        val clFragmentationLength = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_length)
        val clFragmentationPackets = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_packets)
        val clFragmentationXrayBlock = findRequiredView<ConstraintLayout>(R.id.cl_fragmentation_xray_block)
        val clMuxBlock = findRequiredView<ConstraintLayout>(R.id.cl_mux_block)
        val clMuxEnabled = findRequiredView<ConstraintLayout>(R.id.cl_mux_enabled)
        val clMuxHandling = findRequiredView<ConstraintLayout>(R.id.cl_mux_handling)
        val clMuxTcp = findRequiredView<ConstraintLayout>(R.id.cl_mux_tcp)
        val clMuxXudp = findRequiredView<ConstraintLayout>(R.id.cl_mux_xudp)
        val clPerAppProxy = findRequiredView<ConstraintLayout>(R.id.cl_per_app_proxy)
        val clRoutingProfiles = findRequiredView<ConstraintLayout>(R.id.cl_routing_profiles)
        val clTypeIp = findRequiredView<ConstraintLayout>(R.id.cl_type_ip)
        val cscFragmentationEnabled = findRequiredView<SwitchCompat>(R.id.csc_fragmentation_enabled)
        val cscMuxEnabled = findRequiredView<SwitchCompat>(R.id.csc_mux_enabled)
        findRequiredView<View>(R.id.divider_fragmentation)
        findRequiredView<View>(R.id.divider_fragmentation_description)
        findRequiredView<View>(R.id.divider_fragmentation_interval)
        findRequiredView<View>(R.id.divider_fragmentation_packets)
        findRequiredView<View>(R.id.divider_fragmentation_type)
        findRequiredView<View>(R.id.divider_mux)
        findRequiredView<View>(R.id.divider_mux_description)
        findRequiredView<View>(R.id.divider_mux_tcp)
        findRequiredView<View>(R.id.divider_mux_xudp)
        findRequiredView<View>(R.id.divider_per_app_proxy)
        findRequiredView<View>(R.id.divider_routing_profiles)
        val etFragmentationAdvancedOptions = findRequiredView<AppCompatEditText>(R.id.et_fragmentation_advanced_options)
        val etFragmentationInterval = findRequiredView<AppCompatEditText>(R.id.et_fragmentation_interval)
        val etFragmentationLength = findRequiredView<AppCompatEditText>(R.id.et_fragmentation_length)
        val etMuxTcp = findRequiredView<AppCompatEditText>(R.id.et_mux_tcp)
        val etMuxXudp = findRequiredView<AppCompatEditText>(R.id.et_mux_xudp)
        findRequiredView<ImageView>(R.id.iv_per_app_proxy)
        findRequiredView<ImageView>(R.id.iv_routing_profiles)
        val llFragmentation = findRequiredView<LinearLayout>(R.id.ll_fragmentation)
        val llMux = findRequiredView<LinearLayout>(R.id.ll_mux)
        // The layout root is cast directly, so a root that is not a LinearLayout fails here with
        // ClassCastException.
        val llTunnelSettings = view as LinearLayout
        val spinnerFragmentationPackets = findRequiredView<CustomSpinner>(R.id.spinner_fragmentation_packets)
        val spinnerFragmentationType = findRequiredView<CustomSpinner>(R.id.spinner_fragmentation_type)
        val spinnerIpType = findRequiredView<CustomSpinner>(R.id.spinner_ip_type)
        val spinnerMuxHandling = findRequiredView<CustomSpinner>(R.id.spinner_mux_handling)
        findRequiredView<TextView>(R.id.textView7)
        findRequiredView<TextView>(R.id.title_category)
        findRequiredView<TextView>(R.id.tv_fragmentation_advanced_options)
        val tvFragmentationDescription = findRequiredView<TextView>(R.id.tv_fragmentation_description)
        findRequiredView<TextView>(R.id.tv_fragmentation_interval)
        findRequiredView<TextView>(R.id.tv_fragmentation_length)
        findRequiredView<TextView>(R.id.tv_fragmentation_packets)
        findRequiredView<TextView>(R.id.tv_fragmentation_type)
        findRequiredView<TextView>(R.id.tv_mux_description)
        findRequiredView<TextView>(R.id.tv_mux_handling)
        findRequiredView<TextView>(R.id.tv_mux_tcp)
        findRequiredView<TextView>(R.id.tv_mux_tcp_description)
        findRequiredView<TextView>(R.id.tv_mux_xudp)
        findRequiredView<TextView>(R.id.tv_mux_xudp_description)
        findRequiredView<TextView>(R.id.tv_per_app_proxy)
        val tvRoutingProfilesName = findRequiredView<TextView>(R.id.tv_routing_profiles_name)
        findRequiredView<TextView>(R.id.tv_routing_rules)

        // Arguments are positional and must follow the constructor's order. llTunnelSettings
        // appears twice, once as the root and once as its own field.
        binding = FragmentTunnelSettingsBinding(
            llTunnelSettings,
            clFragmentType, clFragmentationAdvancedBlock, clFragmentationAdvancedOptions, clFragmentationBlock,
            clFragmentationEnabled, clFragmentationInterval, clFragmentationLength, clFragmentationPackets,
            clFragmentationXrayBlock, clMuxBlock, clMuxEnabled, clMuxHandling,
            clMuxTcp, clMuxXudp, clPerAppProxy, clRoutingProfiles,
            clTypeIp, cscFragmentationEnabled, cscMuxEnabled, etFragmentationAdvancedOptions, etFragmentationInterval,
            etFragmentationLength, etMuxTcp, etMuxXudp, llFragmentation, llMux,
            llTunnelSettings, spinnerFragmentationPackets, spinnerFragmentationType, spinnerIpType,
            spinnerMuxHandling, tvFragmentationDescription, tvRoutingProfilesName
        )

        // Rows may take focus in touch mode only where isTv() is true. Elsewhere a touch goes
        // straight to the click listener without a focus step.
        val isTv = requireContext().isTv()

        binding.clRoutingProfiles.isFocusableInTouchMode = isTv
        binding.clPerAppProxy.isFocusableInTouchMode = isTv
        binding.clFragmentationEnabled.isFocusableInTouchMode = isTv
        binding.clFragmentType.isFocusableInTouchMode = isTv
        binding.clFragmentationPackets.isFocusableInTouchMode = isTv
        binding.clFragmentationAdvancedOptions.isFocusableInTouchMode = isTv
        binding.clFragmentationLength.isFocusableInTouchMode = isTv
        binding.clFragmentationInterval.isFocusableInTouchMode = isTv
        binding.clMuxEnabled.isFocusableInTouchMode = isTv

        // Applied to the root and both section containers before any stored value is loaded.
        resetView(binding.llTunnelSettings)
        resetView(binding.llFragmentation)
        resetView(binding.llMux)

        // When the host is not SettingsActivity, the screen is returned bare: no stored values are
        // shown and no listener is set.
        val activity = this.activity as? SettingsActivity ?: return binding.root

        // The index picks the screen the row opens
        val onClickRoutingProfiles = View.OnClickListener { activity.openLink(8) }
        binding.clRoutingProfiles.setOnClickListener(onClickRoutingProfiles)

        // Same mechanism as the routing row, with a different index.
        val onClickPerAppProxy = View.OnClickListener { activity.openLink(9) }
        binding.clPerAppProxy.setOnClickListener(onClickPerAppProxy)


        // The stored value is applied through isChecked, which does not fire the click listener,
        // so loading neither stores the value again nor messages the service.
        val isFragmentEnabled = prefs().getBoolean("pref_fragment_enabled", false)
        // A row click acts as a click on its switch.
        binding.clFragmentationEnabled.setOnClickListener { binding.cscFragmentationEnabled.performClick() }
        binding.cscFragmentationEnabled.setOnClickListener {
            onSwitch("pref_fragment_enabled", binding.cscFragmentationEnabled, binding.clFragmentationBlock)
        }

        binding.cscFragmentationEnabled.isChecked = isFragmentEnabled
        binding.clFragmentationBlock.setViewEnabled(isFragmentEnabled)

        // The displayed entry text is itself the stored value, so a stored string must match an
        // entry exactly to be found again.
        val fragmentTypeEntries = resources.getStringArray(R.array.fragment_type_pref)

        val fragmentTypeAdapter =
            SpinnerDropdownAdapter(activity, inflater, binding.spinnerFragmentationType, fragmentTypeEntries)

        binding.spinnerFragmentationType.adapter = fragmentTypeAdapter

        // With nothing stored, "Xray" is used for both the spinner position and the block choice.
        val savedFragmentType =
            prefs().getString("pref_fragment_type") ?: "Xray"


        // An unmatched stored string falls back to position 0. For example, a stored "Foo" gives
        // position 0, and if fromValue("Foo") is null the blocks keep their layout visibility.
        val fragmentTypePos = fragmentTypeEntries.indexOfOrNull(savedFragmentType) ?: 0

        val fragmentation = FragmentationType.fromValue(savedFragmentType)
        if (fragmentation != null) {
            applyFragmentationType(fragmentation)
        }

        val onClickFragmentTypeSlip = View.OnClickListener { binding.spinnerFragmentationType.performClick() }
        binding.clFragmentType.setOnClickListener(onClickFragmentTypeSlip)
        // The selection is set before the listener is attached.
        binding.spinnerFragmentationType.setSelection(fragmentTypePos)
        binding.spinnerFragmentationType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A negative position is an invalid selection. It would fail as an array index, so
                // the row is highlighted and nothing is stored.
                if (position < 0) {
                    UIUtil.highlightView(binding.clFragmentType, activity.getRootLayout(), resources)
                    return
                }
                UIUtil.clearHighlight(activity.getRootLayout())

                // The entry text is stored as is. An entry that fromValue does not map is still
                // stored but leaves the visible block unchanged.
                val selected = fragmentTypeEntries[position]
                prefs().putString("pref_fragment_type", selected)

                val typed = FragmentationType.fromValue(selected)
                if (typed != null) {
                    applyFragmentationType(typed)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                UIUtil.clearHighlight(activity.getRootLayout())
            }
        }

        val packetEntries = resources.getStringArray(R.array.fragment_packets_pref)
        val packetAdapter =
            SpinnerDropdownAdapter(activity, inflater, binding.spinnerFragmentationPackets, packetEntries)
        binding.spinnerFragmentationPackets.adapter = packetAdapter


        // "tlshello" is the default when nothing is stored; an unmatched value again falls back to
        // the first entry.
        val savedPackets = prefs().getString("pref_fragment_packets") ?: "tlshello"


        val packetPos = packetEntries.indexOfOrNull(savedPackets) ?: 0

        val onClickPacketSlip = View.OnClickListener { binding.spinnerFragmentationPackets.performClick() }
        binding.clFragmentationPackets.setOnClickListener(onClickPacketSlip)
        binding.spinnerFragmentationPackets.setSelection(packetPos)
        binding.spinnerFragmentationPackets.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same guard as the type spinner: an invalid position only highlights the packets
                // row.
                if (position < 0) {
                    UIUtil.highlightView(binding.clFragmentationPackets, activity.getRootLayout(), resources)
                    return
                }
                UIUtil.clearHighlight(activity.getRootLayout())

                prefs().putString("pref_fragment_packets", packetEntries[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                UIUtil.clearHighlight(activity.getRootLayout())
            }
        }

        // Length is kept as free text with no input filter. The field is filled before the watcher
        // is attached, so loading does not write the value back.
        val length = prefs().getString("pref_fragment_length")
        if (length != null) {
            binding.etFragmentationLength.setText(Utils.toEditable(length))
        }
        val onClickLengthSlip = View.OnClickListener { editField(binding.etFragmentationLength) }
        binding.clFragmentationLength.setOnClickListener(onClickLengthSlip)
        // Every edit is stored immediately, including an empty field, which stores an empty
        // string.
        binding.etFragmentationLength.doAfterTextChanged {
            prefs().putString("pref_fragment_length", it.toString())
        }

        // Interval follows the same load-then-watch order and string storage as length.
        val interval = prefs().getString("pref_fragment_interval")
        if (interval != null) {
            binding.etFragmentationInterval.setText(Utils.toEditable(interval))
        }

        val onClickIntervalSlip = View.OnClickListener { editField(binding.etFragmentationInterval) }
        binding.clFragmentationInterval.setOnClickListener(onClickIntervalSlip)
        binding.etFragmentationInterval.doAfterTextChanged {
            prefs().putString("pref_fragment_interval", it.toString())
        }

        // Advanced options text is stored under the key "pref_antifilter_params", not a
        // fragmentation-named key.
        val antifilterParams = prefs().getString("pref_antifilter_params")
        if (antifilterParams != null) {
            binding.etFragmentationAdvancedOptions.setText(Utils.toEditable(antifilterParams))
        }

        val onClickAntifilterSlip = View.OnClickListener { editField(binding.etFragmentationAdvancedOptions) }
        binding.clFragmentationAdvancedOptions.setOnClickListener(onClickAntifilterSlip)
        binding.etFragmentationAdvancedOptions.doAfterTextChanged {
            prefs().putString("pref_antifilter_params", it.toString())
        }

        // The row forwards to the switch, so row and switch share one path into onSwitch.
        val onClickMuxEnabledSlip = View.OnClickListener { binding.cscMuxEnabled.performClick() }
        binding.clMuxEnabled.setOnClickListener(onClickMuxEnabledSlip)

        val onClickMux = View.OnClickListener {
            onSwitch("pref_mux_enabled", binding.cscMuxEnabled, binding.clMuxBlock)
        }
        binding.cscMuxEnabled.setOnClickListener(onClickMux)

        // Loaded after the listeners are set. Setting isChecked does not trigger the click
        // listener, so no service message is sent on load.
        val isMuxEnabled = prefs().getBoolean("pref_mux_enabled", false)
        binding.cscMuxEnabled.isChecked = isMuxEnabled
        binding.clMuxBlock.setViewEnabled(isMuxEnabled)

        // The labels are shown while the parallel values are stored. One position indexes both
        // arrays, so they must keep the same order and length.
        val muxEntries = resources.getStringArray(R.array.mux_xudp_quic_entries)
        val muxValues = resources.getStringArray(R.array.mux_xudp_quic_value)

        val onClickMuxXudpQuic = View.OnClickListener { binding.spinnerMuxHandling.performClick() }
        binding.clMuxHandling.setOnClickListener(onClickMuxXudpQuic)

        val muxAdapter =
            SpinnerDropdownAdapter(activity, inflater, binding.spinnerMuxHandling, muxEntries)
        binding.spinnerMuxHandling.adapter = muxAdapter

        // Lookup is by stored value, not label. An unknown value, or "reject" when it is absent
        // from the values array, selects position 0.
        val savedMuxXudpQuic = prefs().getString("pref_mux_xudp_quic") ?: "reject"


        val muxIndex = muxValues.indexOfOrNull(savedMuxXudpQuic) ?: 0

        binding.spinnerMuxHandling.setSelection(muxIndex)
        binding.spinnerMuxHandling.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position < 0) {
                    UIUtil.highlightView(binding.clMuxHandling, activity.getRootLayout(), resources)
                    return
                }
                UIUtil.clearHighlight(activity.getRootLayout())
                // The value at the chosen position is stored, not the label the user saw.
                prefs().putString(
                    "pref_mux_xudp_quic", muxValues[position]
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                UIUtil.clearHighlight(activity.getRootLayout())
            }
        }

        // The default -2 lies outside -1..1024, so takeIf turns "nothing stored" into null and the
        // field stays empty. A stored 8 shows "8", while a stored 2000 also leaves the field
        // empty.
        val muxConcurrency = prefs().getInt("pref_mux_concurency", -2).takeIf {
            it in -1..1024
        }
        if (muxConcurrency != null) {
            binding.etMuxTcp.setText(Utils.toEditable(muxConcurrency.toString()))
        }

        val onClickMuxConcurency = View.OnClickListener { editField(binding.etMuxTcp) }
        binding.clMuxTcp.setOnClickListener(onClickMuxConcurency)

        // The filter is attached after the text is loaded. The loaded number has already been
        // range-checked by takeIf.
        binding.etMuxTcp.filters = arrayOf(InputFilterMinMax(-1, 1024))
        // toIntOrNull yields null for "" or a lone "-", so partial input is not stored.
        // Out-of-range numbers are clamped: 5000 is stored as 1024 and -7 as -1.
        binding.etMuxTcp.doAfterTextChanged {
            it.toString().toIntOrNull()?.let { value ->
                prefs().putInt("pref_mux_concurency", value.coerceIn(-1, 1024))
            }
        }

        // XUDP concurrency repeats the TCP handling under its own key, with the same -2 sentinel
        // and -1..1024 range.
        val xudpConcurrency = prefs().getInt("pref_mux_xudp_concurency", -2).takeIf {
            it in -1..1024
        }
        if (xudpConcurrency != null) {
            binding.etMuxXudp.setText(Utils.toEditable(xudpConcurrency.toString()))
        }

        val onClickXudpConcurency = View.OnClickListener { editField(binding.etMuxXudp) }
        binding.clMuxXudp.setOnClickListener(onClickXudpConcurency)
        // The field is filtered with the same -1 and 1024 bounds as the TCP field.
        binding.etMuxXudp.filters = arrayOf(InputFilterMinMax(-1, 1024))
        binding.etMuxXudp.doAfterTextChanged {
            it.toString().toIntOrNull()?.let { value ->
                prefs().putInt("pref_mux_xudp_concurency", value.coerceIn(-1, 1024))
            }
        }

        val ipEntries = resources.getStringArray(R.array.pref_ip_type)
        val ipAdapter = SpinnerDropdownAdapter(activity, inflater, binding.spinnerIpType, ipEntries)
        binding.spinnerIpType.adapter = ipAdapter

        // A null or unknown stored string is passed to fromValue, whose non-null result supplies
        // the position.
        val savedIpType = prefs().getString("pref_ip_type")
        val resolvedIpType = EIpType.fromValue(savedIpType)

        val onClickIpType = View.OnClickListener { binding.spinnerIpType.performClick() }
        binding.clTypeIp.setOnClickListener(onClickIpType)

        // The spinner position is the enum ordinal, so the pref_ip_type array must list labels in
        // EIpType declaration order.
        binding.spinnerIpType.setSelection(resolvedIpType.ordinal)
        binding.spinnerIpType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position < 0) {
                    UIUtil.highlightView(binding.clTypeIp, activity.getRootLayout(), resources)
                    return
                }
                UIUtil.clearHighlight(activity.getRootLayout())
                // Position maps back through EIpType.entries, and the enum's value, not the label,
                // is stored.
                prefs().putString("pref_ip_type", EIpType.entries[position].value)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                UIUtil.clearHighlight(activity.getRootLayout())
            }
        }

        // Returned root is the inflated LinearLayout that the binding wraps.
        return binding.root
    }
}
