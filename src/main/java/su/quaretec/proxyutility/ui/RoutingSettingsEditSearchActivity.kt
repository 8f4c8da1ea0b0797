/*
 * Shows a searchable list of geo file rules for one routing setting and passes the user's picks to
 * RuleSelectionHandler. onCreate gives the view model the user asset directory and a callback that
 * submits lists to the adapter's differ, loads its state from the launching intent, then sets the
 * title from the resulting geoFileType. Each edit to the search field writes the text into
 * searchQuery. The observer on searchQuery refilters the items and pushes the result back through
 * that callback.
 */
package su.quaretec.proxyutility.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityRoutingSettingsEditSearchBinding
import su.quaretec.proxyutility.ui.adapters.GeoFileSearchRecyclerAdapter
import su.quaretec.proxyutility.util.Utils
import su.quaretec.proxyutility.util.enums.GeoFileType
import su.quaretec.proxyutility.viewmodel.RoutingSettingsEditSearchViewModel

class RoutingSettingsEditSearchActivity : BaseActivity() {

    private val _viewModel: RoutingSettingsEditSearchViewModel by viewModels()
    /**
     * Lazy, so the handler is built when the adapter is first used. The handler keeps this
     * activity and reaches the view model through getViewModel.
     */
    private val _adapter by lazy { GeoFileSearchRecyclerAdapter(RuleSelectionHandler(this)) }
    private lateinit var _binding: ActivityRoutingSettingsEditSearchBinding

    private fun setupObservers() {
        // Runs on every searchQuery change. If filterItems returns null, the shown list stays as
        // it was; otherwise a copy is submitted.
        _viewModel.searchQuery.observe(this) {
            _viewModel.filterItems()?.let { items ->
                _viewModel.onRulesLoaded(ArrayList(items))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = ActivityRoutingSettingsEditSearchBinding.inflate(layoutInflater)

        setContentView(_binding.root)

        setBarsParams(_binding.root)

        setSupportActionBar(_binding.toolbar)

        _viewModel.apply {
            this.filesDir = Utils.userAssetPath(this@RoutingSettingsEditSearchActivity)
            // Set before initializeData and before the observer is registered, so any list sent
            // through this callback by those paths reaches the adapter.
            this.onRulesLoaded = {
                _adapter.differ.submitList(it)
            }

            this.initializeData(this@RoutingSettingsEditSearchActivity.intent)

            // Read after initializeData. The when covers both GeoFileType values, so it needs no
            // else branch.
            this@RoutingSettingsEditSearchActivity.title = when (this.geoFileType) {
                GeoFileType.GEOIP -> this@RoutingSettingsEditSearchActivity.getString(R.string.routing_activity_find_title_geoip)
                GeoFileType.GEOSITE -> this@RoutingSettingsEditSearchActivity.getString(R.string.routing_activity_find_title_geosite)
            }
        }

        _adapter.apply {
            activity = this@RoutingSettingsEditSearchActivity
            viewModel = _viewModel
        }

        _binding.rvGeoFileGroups.adapter = _adapter

        _binding.rvGeoFileGroups.layoutManager = LinearLayoutManager(this)

        _binding.etRoutingContent.imeOptions = EditorInfo.IME_ACTION_SEARCH

        _binding.etRoutingContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Sends the whole field text after every edit, not only when the search action is
                // pressed.
                _viewModel.searchQuery.value = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        setupObservers()
    }

    /**
     * Used by RuleSelectionHandler, which holds only the activity.
     */
    fun getViewModel(): RoutingSettingsEditSearchViewModel {
        return _viewModel
    }

}
