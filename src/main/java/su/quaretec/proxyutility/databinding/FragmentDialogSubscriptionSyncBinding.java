/*
 * Holds the fifteen views of the subscription sync dialog layout as public final fields. It
 * declares no data variables, and super(..., 0) reserves no observable slots. The views are
 * resolved once by FragmentDialogSubscriptionSyncBindingImpl, and none of them is filled from data
 * by that binding.
 */
package su.quaretec.proxyutility.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentDialogSubscriptionSyncBinding extends ViewDataBinding {

    public static final int INVALID_INDEX = 0;
  // views
  public final AppCompatButton backSkipButton;
  /**
   * From btn_web_input, slot 15.
   */
  public final AppCompatButton webInputButton;
  /**
   * From img_share_qr_content, slot 8.
   */
  public final AppCompatImageView qrImage;
  public final LinearLayout browserFlowLayout;
  /**
   * From ll_flows, slot 1; browserFlowLayout is ll_browser_flow, slot 2.
   */
  public final LinearLayout flowsLayout;
  public final LinearLayout textsWithButtonsLayout;
  /**
   * From rl_loader, slot 16; the root itself is a separate RelativeLayout in slot 0.
   */
  public final RelativeLayout loaderLayout;
  public final Space spaceBackWebInput;
  public final Space spaceQrDescription;
  public final Space spaceTitleDescription;
  public final TextView browserCodeText;
  public final TextView descriptionText;
  public final TextView orText;
  public final TextView qrDescriptionText;
  public final TextView titleText;

    /**
     * Stores each view unchanged, in the order the Impl's casts supply them.
     */
    public FragmentDialogSubscriptionSyncBinding(DataBindingComponent bindingComponent, View source
        , AppCompatButton backSkipButton
        , AppCompatButton webInputButton
        , AppCompatImageView qrImage
        , LinearLayout browserFlowLayout
        , LinearLayout flowsLayout
        , LinearLayout textsWithButtonsLayout
        , RelativeLayout loaderLayout
        , Space spaceBackWebInput
        , Space spaceQrDescription
        , Space spaceTitleDescription
        , TextView browserCodeText
        , TextView descriptionText
        , TextView orText
        , TextView qrDescriptionText
        , TextView titleText
    ) {
        // Zero local field ids: nothing in this layout is observed.
        super(bindingComponent, source, 0);
            this.backSkipButton = backSkipButton;
            this.webInputButton = webInputButton;
            this.qrImage = qrImage;
            this.browserFlowLayout = browserFlowLayout;
            this.flowsLayout = flowsLayout;
            this.textsWithButtonsLayout = textsWithButtonsLayout;
            this.loaderLayout = loaderLayout;
            this.spaceBackWebInput = spaceBackWebInput;
            this.spaceQrDescription = spaceQrDescription;
            this.spaceTitleDescription = spaceTitleDescription;
            this.browserCodeText = browserCodeText;
            this.descriptionText = descriptionText;
            this.orText = orText;
            this.qrDescriptionText = qrDescriptionText;
            this.titleText = titleText;
    }

}
