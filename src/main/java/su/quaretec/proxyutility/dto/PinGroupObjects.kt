/*
 * Bundles one image button, one constraint layout and one text view into a single value that can
 * be passed around and compared as a whole.
 */
package su.quaretec.proxyutility.dto

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

data class PinGroupObjects(
        val pinButton: AppCompatImageButton,
        val pinGroupLayout: ConstraintLayout,
        val pinGroupName: AppCompatTextView
)
