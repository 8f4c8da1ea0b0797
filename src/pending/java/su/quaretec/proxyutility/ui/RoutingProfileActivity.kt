package su.quaretec.proxyutility.ui

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import unnamed.ActivityRoutingProfileBinding
import unnamed.AndroidExt
import unnamed.AppUtils
import unnamed.CallbackAdapter
import unnamed.ClipboardHelper
import unnamed.Coroutines
import unnamed.DispatcherProvider
import unnamed.ExportProfileTask
import unnamed.FunctionObserver
import unnamed.Ids
import unnamed.ImportProfileTask
import unnamed.Layouts
import unnamed.LazyInitializer
import unnamed.LazyValue
import unnamed.Menus
import unnamed.PermissionRequest
import unnamed.PermissionRequester
import unnamed.ProfileDialogMode
import unnamed.ResultContract
import unnamed.ResultHandler
import unnamed.ResultLauncher
import unnamed.RoutingProfileActions
import unnamed.RoutingProfileAdapter
import unnamed.RoutingProfileRepository
import unnamed.Strings
import unnamed.SwipeToDeleteHelper

class RoutingProfileActivity : BaseActivity() {
    lateinit var binding: ActivityRoutingProfileBinding
    val repository: RoutingProfileRepository = AppUtils.component().routingProfiles()
    val resultLauncher: ResultLauncher = registerForResult(ResultHandler(this, 0), ResultContract())
    val adapterLazy: LazyValue = LazyValue(LazyInitializer(this, 16))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(Layouts.activity_routing_profile, null, false)
        val layout = view as ConstraintLayout
        // missingId always holds the ID of the view being looked up, so the exception at the end
        // names the view that was absent.
        var missingId = Ids.label_title_profile
        val labelTitleProfile = AndroidExt.findChildViewById(view, missingId) as AppCompatTextView?
        if (labelTitleProfile != null) {
            missingId = Ids.rv_profiles
            val rvProfiles = AndroidExt.findChildViewById(view, missingId) as RecyclerView?
            if (rvProfiles != null) {
                // The root layout is passed twice, so binding.container is the whole screen, not a
                // child view.
                binding = ActivityRoutingProfileBinding(layout, layout, labelTitleProfile, rvProfiles)
                setContentView(layout)
                title = getString(Strings.routing_settings_title)

                binding.rvProfiles.adapter = adapter()
                binding.rvProfiles.layoutManager = LinearLayoutManager(1)

                // The repository's current list is shown before the observer is attached, so
                // existing profiles appear without waiting for a change. A null list leaves the
                // adapter empty.
                val list = repository.profiles().current() as ArrayList<*>?
                if (list != null) {
                    val viewAdapters = adapter()
                    viewAdapters.store.replaceAll(list)
                    viewAdapters.submit(list)
                }
                // With no profiles the whole screen is hidden. INVISIBLE keeps the layout in
                // place, so it can be shown again without a re-layout.
                if (adapter().profileCount() <= 0) {
                    binding.container.visibility = View.INVISIBLE
                }

                repository.profiles()
                    .observe(this, FunctionObserver(2, RoutingProfileActions(this, 0)))

                // Constructed for its side effect on the list
                SwipeToDeleteHelper(this, binding.rvProfiles)
                return
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(Menus.action_profile, menu)

        // Each menu title is rebuilt as a span covering its full text at 0.75 of the normal size.
        // For example, a 16sp title is drawn at 12sp.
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
            Ids.import_profile -> {
                // The clipboard is read here on the calling thread. Only the import itself runs on
                // the IO dispatcher.
                val text = ClipboardHelper.getText(this)
                Coroutines.launch(
                    AndroidExt.lifecycleScope(this),
                    DispatcherProvider.io,
                    ImportProfileTask(text, null),
                    2,
                )
                return true
            }

            Ids.import_qr_profile -> {
                // The QR import starts with a CAMERA permission request. What follows is decided
                // by the callback on the result.
                val request: PermissionRequest = PermissionRequester(this).request("android.permission.CAMERA")
                val actions = RoutingProfileActions(this, 2)
                request.onResult(CallbackAdapter(7, actions))
                return true
            }

            Ids.export_profile -> {
                Coroutines.launch(
                    AndroidExt.lifecycleScope(this),
                    DispatcherProvider.io,
                    ExportProfileTask(this, null),
                    2,
                )
                return true
            }

            Ids.create_profile -> {
                AppUtils.showProfileDialog(this, ProfileDialogMode.TITLE, null, RoutingProfileActions(this, 1))
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * All adapter access goes through adapterLazy, so the list, the store update and the count
     * check all use the value it holds.
     */
    fun adapter(): RoutingProfileAdapter {
        return adapterLazy.getValue() as RoutingProfileAdapter
    }
}
