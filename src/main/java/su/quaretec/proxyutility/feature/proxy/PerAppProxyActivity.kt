/*
 * Runs the per-app proxy screen from the view model's state flow. User input goes into the view
 * model: the spinner through setMode, the search field through setQuery, and row clicks through
 * toggleApp. Each new state is written back into the spinner and the app list while the activity
 * is at least started. The stored mode and the installed apps are loaded at the end of onCreate,
 * and their results reach the screen through the same collector.
 */
package su.quaretec.proxyutility.feature.proxy

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityPerAppProxyBinding
import su.quaretec.proxyutility.ui.BaseActivity
import su.quaretec.proxyutility.ui.adapters.PerAppProxyAdapter
import su.quaretec.proxyutility.ui.widget.SpinnerDropdownAdapter
import su.quaretec.proxyutility.util.enums.PerAppProxyMode

/** Per-app proxy: the mode (off, proxy the selected apps, bypass them) and the installed apps to select. */
class PerAppProxyActivity : BaseActivity() {
    private val viewModel: PerAppProxyViewModel by viewModels()
    private lateinit var binding: ActivityPerAppProxyBinding
    /**
     * A row click only toggles the app in the view model; the list changes when the next state is
     * submitted.
     */
    private val adapter = PerAppProxyAdapter { viewModel.toggleApp(it) }

    override fun getToolbar(): Toolbar = binding.toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPerAppProxyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBarsParams(binding.root)
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.title_per_app_proxy)

        binding.rvApps.layoutManager = LinearLayoutManager(this)
        binding.rvApps.adapter = adapter
        // Spinner positions are taken as PerAppProxyMode ordinals, so this array must list the
        // modes in the enum's order.
        val modes = resources.getStringArray(R.array.per_app_proxy_mode)
        binding.spinnerMode.adapter = SpinnerDropdownAdapter(this, layoutInflater, binding.spinnerMode, modes)
        binding.spinnerMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only a pick that differs from the state is the user's; the others show the stored mode.
                if (position >= 0 && position != viewModel.state.value.currentMode.ordinal) {
                    viewModel.setMode(PerAppProxyMode.entries[position])
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.etSearch.doAfterTextChanged { viewModel.setQuery(it.toString()) }

        // Collection stops below STARTED and restarts on return; the state flow hands the latest
        // state to the new collector.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    binding.spinnerMode.setSelection(state.currentMode.ordinal)
                    adapter.differ.submitList(state.shownApps)
                }
            }
        }
        viewModel.loadCurrentMode()
        viewModel.loadApps(this)
    }
}
