/*
 * Shows the routing profiles in a list and passes each user action to the repository held by the
 * view model. Profile lists come in through launchProfilesUpdatesJob, go to the adapter's differ
 * and switch the container's visibility, and a swipe helper adds a delete button to each row.
 * Imports read text from the clipboard or from the scanner's result and call importProfile on the
 * IO dispatcher. Export builds its link off the main thread, then switches to Main to write the
 * clipboard and show a toast. binding and swipeHelper are lateinit, so onCreate must run before
 * the menu, toolbar or swipes use them.
 */
package su.quaretec.proxyutility.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions.RxPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityRoutingProfileBinding
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.extension.toast
import su.quaretec.proxyutility.feature.routing.profile.ProfilesRecyclerAdapter
import su.quaretec.proxyutility.feature.routing.profile.RouteProfileViewModel
import su.quaretec.proxyutility.helper.SwipeHelper
import su.quaretec.proxyutility.helper.SwipeType
import su.quaretec.proxyutility.helper.UnderlayButton
import su.quaretec.proxyutility.helper.UnderlayButtonClickListener
import su.quaretec.proxyutility.util.Utils

/**
 * The routing profiles: a row opens the profile's rules, its mark activates it, a swipe deletes
 * it; the menu creates one by title, imports one from the clipboard or a QR code and exports the
 * active one to the clipboard.
 */
class RoutingProfileActivity : BaseActivity() {
    lateinit var binding: ActivityRoutingProfileBinding
    private val viewModel: RouteProfileViewModel by viewModels()
    /**
     * Reads viewModel.repository.value on every access instead of keeping one reference, so each
     * call uses the value held at that moment.
     */
    private val repository get() = viewModel.repository.value
    /**
     * Built on first use in onCreate; a row click passes the profile's name to
     * RoutingRulesActivity as the "profileName" extra.
     */
    internal val adapter by lazy {
        ProfilesRecyclerAdapter(R.drawable.ic_profile_active_24dp, R.drawable.ic_profile_inactive_24dp) { profile ->
            startActivity(Intent(this, RoutingRulesActivity::class.java).putExtra("profileName", profile.name))
        }
    }
    internal lateinit var swipeHelper: SwipeHelper
    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts. text is null when the scanner returns no data, and that null goes to
     * importProfile as is.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringExtra("SCAN_RESULT")
        lifecycleScope.launch(Dispatchers.IO) { repository.importProfile(text) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoutingProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBarsParams(binding.root)
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.routing_settings_title)

        binding.rvProfiles.adapter = adapter
        binding.rvProfiles.layoutManager = LinearLayoutManager(this)

        // With no profiles the list is hidden. INVISIBLE keeps the layout in place, so it can be
        // shown again without a re-layout.
        viewModel.launchProfilesUpdatesJob { list ->
            // Rows whose profile is unchanged are rebound too: the active mark may have moved.
            adapter.differ.submitList(list) { adapter.notifyDataSetChanged() }
            binding.container.visibility = if (list.isEmpty()) View.INVISIBLE else View.VISIBLE
        }

        swipeHelper = object : SwipeHelper(binding.rvProfiles, SwipeType.SHOW_BUTTON, ItemTouchHelper.LEFT) {
            override fun fillButtons(
                viewHolder: RecyclerView.ViewHolder,
                startButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>,
                endButtons: LinkedHashMap<Int, MutableList<UnderlayButton>>
            ) {
                val delete = UnderlayButton(R.drawable.ic_delete_24dp, R.color.colorRvActionsDelete, R.string.action_delete, object : UnderlayButtonClickListener {
                    override fun onClick(position: Int, viewHolder: RecyclerView.ViewHolder?) {
                        // getOrNull covers a position that is no longer in the current list, for
                        // example after an update removed rows; in that case nothing is deleted.
                        adapter.differ.currentList.getOrNull(position)?.let { repository.deleteProfile(it) }
                    }
                })
                // Either map may serve the leftward swipe (it depends on the language direction).
                startButtons[clickCount] = mutableListOf(delete)
                endButtons[clickCount] = mutableListOf(delete)
            }

            // Returning false refuses drag-to-reorder, so rows can only be swiped.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = applySwipeAction(direction, viewHolder)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_profile, menu)

        // Each title gets one span at 0.75 of its normal size over its full length; a title of 14
        // characters gets a single span from 0 to 14.
        for (index in 0 until menu.size()) {
            val menuItem = menu.getItem(index)
            val spannableString = SpannableString(menu.getItem(index).title.toString())
            spannableString.setSpan(
                RelativeSizeSpan(0.75f),
                0,
                spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            menuItem.title = spannableString
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The clipboard is read on the main thread before the coroutine starts; only
            // importProfile runs on IO.
            R.id.import_profile -> {
                val text = Utils.getClipboard(this)
                lifecycleScope.launch(Dispatchers.IO) { repository.importProfile(text) }
                return true
            }

            R.id.import_qr_profile -> {
                // The QR import starts with a CAMERA permission request; the scanner answers with
                // SCAN_RESULT.
                RxPermissions(this)
                    .request(Manifest.permission.CAMERA)
                    .subscribe { granted ->
                        if (granted) scanLauncher.launch(Intent(this, ScannerActivity::class.java))
                    }
                return true
            }

            R.id.export_profile -> {
                lifecycleScope.launch(Dispatchers.IO) {
                    // link is null when there is no active profile or when exportProfile returns
                    // null; both cases lead to the no-data toast.
                    val link = repository.getActiveProfile()?.let { repository.exportProfile(it) }
                    withContext(Dispatchers.Main) {
                        // return@withContext leaves the block early, so the clipboard is left
                        // untouched and the success toast is not shown.
                        if (link == null) return@withContext toast(R.string.toast_none_data)
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, link))
                        toast(R.string.toast_success)
                    }
                }
                return true
            }

            R.id.create_profile -> {
                // A blank name, or one that findProfile already finds, is ignored without any
                // message; otherwise a new RouteSettingsCache with that name is saved.
                DialogInputCustom.show(this, DialogInputCustom.InputType.TITLE) { name ->
                    if (name.isNotBlank() && repository.findProfile(name) == null) repository.saveProfile(RouteSettingsCache(name))
                }
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Returns the bound toolbar, so it depends on onCreate having set binding.
     */
    override fun getToolbar(): Toolbar = binding.toolbar
}
