/*
 * Builds the about screen by inflating its layout by hand, checking that every expected view ID is
 * present, and wrapping eight of those views in ActivityAboutBinding. It then writes the core
 * version from Libxray and the app version from BuildConfig into their text views. It gives each
 * of four rows a click listener that passes a fixed row index to open(). open() turns that index
 * into an intent: a view intent for a URL from string resources, or a sendto intent whose mailto
 * address is read back from the email text view. Because of that, the address shown on screen is
 * also the one mail is composed to.
 */
package su.quaretec.proxyutility.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import libxray.Libxray
import su.quaretec.proxyutility.BuildConfig
import su.quaretec.proxyutility.R
import su.quaretec.proxyutility.databinding.ActivityAboutBinding

/**
 * Shows the app and core versions and wires the four info rows to open().
 */
class AboutActivity: BaseActivity() {

    companion object {
        /**
         * Row index that open() maps to the terms URL. The other rows use the literals 1, 2 and 3,
         * and the first matching branch in open() wins, so this value has to stay distinct from
         * those.
         */
        private const val TERMS_ROW = 0
    }

    /**
     * Assigned once in onCreate before any listener is attached; open() reads the email text
     * through it, so it is always set by the time a click arrives.
     */
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated with no parent and not attached; setContentView attaches the root later,
        // through the binding.
        val inflatedView = layoutInflater.inflate(R.layout.activity_about, null, false)

        // Each lookup throws NullPointerException naming the resource when the ID is absent, so a
        // layout that drops one of these views fails as soon as the activity is created rather
        // than on some later access.
        val bindingCardAboutInfo = inflatedView.findViewById<CardView?>(R.id.card_about_info)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.card_about_info)}")

        // Lookups whose result is not stored only check that the view exists; ActivityAboutBinding does
        // not take them.
        inflatedView.findViewById<CardView?>(R.id.card_about_vpn)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.card_about_vpn)}")

        val bindingCbAboutPolicyButton = inflatedView.findViewById<CheckBox?>(R.id.cb_about_policy_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.cb_about_policy_button)}")

        val bindingCbAboutTermsButton = inflatedView.findViewById<CheckBox?>(R.id.cb_about_terms_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.cb_about_terms_button)}")

        val bindingCbAboutTelegramButton = inflatedView.findViewById<CheckBox?>(R.id.cb_aboutt_telegram_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.cb_aboutt_telegram_button)}")

        val bindingClAboutInfoLayout = inflatedView.findViewById<ConstraintLayout?>(R.id.cl_about_info_layout)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.cl_about_info_layout)}")

        val bindingClAboutVpnLayout = inflatedView.findViewById<ConstraintLayout?>(R.id.cl_about_vpn_layout)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.cl_about_vpn_layout)}")

        inflatedView.findViewById<View?>(R.id.divider_about_info_email)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.divider_about_info_email)}")

        inflatedView.findViewById<View?>(R.id.divider_about_info_policy)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.divider_about_info_policy)}")

        inflatedView.findViewById<View?>(R.id.divider_about_info_terms)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.divider_about_info_terms)}")

        inflatedView.findViewById<View?>(R.id.divider_xray_version)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.divider_xray_version)}")

        inflatedView.findViewById<AppCompatTextView?>(R.id.label_about_description)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.label_about_description)}")

        inflatedView.findViewById<AppCompatTextView?>(R.id.label_about_info)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.label_about_info)}")

        inflatedView.findViewById<AppCompatTextView?>(R.id.label_about_vpn)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.label_about_vpn)}")

        inflatedView.findViewById<ConstraintLayout?>(R.id.layout_about_app_version)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_about_app_version)}")

        val bindingLayoutAboutEmail = inflatedView.findViewById<ConstraintLayout?>(R.id.layout_about_email)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_about_email)}")

        val bindingLayoutAboutPolicy = inflatedView.findViewById<ConstraintLayout?>(R.id.layout_about_policy)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_about_policy)}")

        val bindingLayoutAboutTelegram = inflatedView.findViewById<ConstraintLayout?>(R.id.layout_about_telegram)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_about_telegram)}")

        val bindingLayoutAboutTerms = inflatedView.findViewById<ConstraintLayout?>(R.id.layout_about_terms)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_about_terms)}")

        inflatedView.findViewById<ConstraintLayout?>(R.id.layout_xray_version)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.layout_xray_version)}")

        val bindingTvAboutAppVersion = inflatedView.findViewById<TextView?>(R.id.tv_about_app_version)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_app_version)}")

        inflatedView.findViewById<TextView?>(R.id.tv_about_app_version_text)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_app_version_text)}")

        inflatedView.findViewById<TextView?>(R.id.tv_about_email_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_email_button)}")

        val bindingTvAboutEmailText = inflatedView.findViewById<TextView?>(R.id.tv_about_email_text)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_email_text)}")

        inflatedView.findViewById<TextView?>(R.id.tv_about_policy_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_policy_button)}")

        inflatedView.findViewById<TextView?>(R.id.tv_about_terms_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_about_terms_button)}")

        inflatedView.findViewById<TextView?>(R.id.tv_aboutt_telegram_button)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_aboutt_telegram_button)}")

        val bindingTvXrayVersion = inflatedView.findViewById<TextView?>(R.id.tv_xray_version)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_xray_version)}")

        inflatedView.findViewById<TextView?>(R.id.tv_xray_version_text)
            ?: throw NullPointerException("Missing required view with ID: ${inflatedView.resources.getResourceName(R.id.tv_xray_version_text)}")

        // The cast requires the layout root to be a ScrollView, otherwise it throws
        // ClassCastException. The arguments are positional, so their order has to follow the
        // binding's constructor.
        binding = ActivityAboutBinding(
                inflatedView as ScrollView,
                bindingLayoutAboutEmail,
                bindingLayoutAboutPolicy,
                bindingLayoutAboutTelegram,
                bindingLayoutAboutTerms,
                bindingTvAboutAppVersion,
                bindingTvAboutEmailText,
                bindingTvXrayVersion
        )

        // Shows the root held by the binding, which is the same view tree the lookups above were
        // run on.
        setContentView(binding.root)
        title = getString(R.string.about_title)

        // Version
        binding.tvXrayVersion.text = Libxray.getCoreVersion()
        // Joins name and code with the code in parentheses, e.g. VERSION_NAME 1.4 and VERSION_CODE
        // 12 display as 1.4(12).
        binding.tvAboutAppVersion.text = "${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})"
        // Rows map to indices 0 terms, 1 policy, 2 email and 3 telegram; open() must use the same
        // numbering.
        binding.layoutAboutTerms.setOnClickListener { open(TERMS_ROW) }
        binding.layoutAboutPolicy.setOnClickListener { open(1) }
        binding.layoutAboutEmail.setOnClickListener { open(2) }
        binding.layoutAboutTelegram.setOnClickListener { open(3) }
        // Display text only; clicks on the email row go through open() with index 2.
        binding.tvAboutEmailText.text = "support@mail.example"
    }

    /**
     * Maps a row index to an intent and starts it. Index 0, via TERMS_ROW, opens the terms URL, 1
     * the policy URL and 2 a mail draft. Every other value, 3 included and also any negative or
     * larger number, falls to the else branch and opens the telegram URL.
     */
    private fun open(index: Int) {
        startActivity(
            when (index) {
                TERMS_ROW -> Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_terms_url)))
                1 -> Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_policy_url)))
                2 -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + binding.tvAboutEmailText.text))
                else -> Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_telegram_url)))
            }
        )
    }
}
