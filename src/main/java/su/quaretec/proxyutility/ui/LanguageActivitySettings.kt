/*
 * Shows a list of languages built from two string arrays, marks the one stored under the
 * "pref_language" key in the default MMKV store, and lets the user pick another. onCreate builds
 * the rows and hands them to the adapter. A pick goes through selectLanguage, which writes the key
 * and recreates the activity, so onCreate runs again and the new choice is marked.
 */
package su.quaretec.proxyutility.ui

import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.tencent.mmkv.MMKV

import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityLanguageSettingsBinding
import su.quaretec.proxyutility.dto.LanguageData
import su.quaretec.proxyutility.ui.adapters.LanguageRecyclerAdapter

class LanguageActivitySettings : BaseActivity() {
    /**
     * Picking a row calls selectLanguage below, which saves the choice and rebuilds the screen.
     */
    private val adapter by lazy {
        LanguageRecyclerAdapter(
            ContextCompat.getDrawable(this, R.drawable.ic_item_active)!!,
            ContextCompat.getDrawable(this, R.drawable.ic_item_inactive)!!
        ) { selectLanguage(it.code) }
    }
    private val mmkv by lazy { MMKV.defaultMMKV() }
    lateinit var binding: ActivityLanguageSettingsBinding
    override fun getToolbar(): Toolbar {
        return binding.toolbar
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLanguageSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setBarsParams(binding.root)
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.title_language)

        binding.rvLanguage.adapter = adapter
        binding.rvLanguage.layoutManager = LinearLayoutManager(this)
        val list = mutableListOf<LanguageData>()

        val languageNames: Array<String> = resources.getStringArray(
            R.array.language_select
        )
        val languageList: Array<String> = resources.getStringArray(
            R.array.language_select_value
        )
        // When nothing is stored yet, the first value in the array counts as current, so the first
        // row shows as active.
        val currLang = mmkv.decodeString("pref_language") ?: languageList[0]
        // Each name is read at the same index as its value, so both arrays must list the languages
        // in the same order. If the name array is shorter than the value array, the lookup throws.
        for ((index, value) in languageList.withIndex()) {
            list.add(
                LanguageData(
                    languageNames[index],
                    value,
                    currLang == value
                )
            )
        }
        // The list is built fresh on every onCreate, so the adapter's differ receives a complete
        // new list rather than changes to an old one.
        adapter.differ.submitList(list)
    }

    private fun selectLanguage(language: String) {
        mmkv.encode("pref_language", language)
        this.recreate()
    }
}
