/*
 * Shows the user agreement and privacy notice with two tappable links and reports the user's
 * choice to a PrivacyCallback. showWithListener builds the message after showing the dialog,
 * because messageView is assigned only in initViews. The dialog cannot be cancelled by back press
 * or outside touch, so the user leaves through the confirm or cancel button, each calling the
 * listener before dismissing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dy.capture.google.R;

import app.callback.PrivacyCallback;

import app.ui2.BaseRotatableDialog;

import app.util.DeviceUtils;

public class PrivacyDialog extends BaseRotatableDialog implements View.OnClickListener {

    public TextView messageView;
    public PrivacyCallback listener;

    public void showWithListener(PrivacyCallback privacyCallback) {
        // Must stay first: messageView is set only in initViews, which has to have run before the
        // text calls below.
        show();

        // The channel is read once and captured by both spans; when it equals the checked value
        // each link opens a fixed page, otherwise the address comes from DeviceUtils.
        final boolean isGoogleApk = "google".equals(DeviceUtils.getChannelName(getContext()));
        SpannableString ss = new SpannableString(context.getString(R.string.protocol_user));
        // The span runs from 0 to the string's length, so the whole link text is tappable.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                if (isGoogleApk) {
                    intent.setData(Uri.parse("https://www.company.example/user-agreement-en.html"));
                } else {
                    intent.setData(Uri.parse(DeviceUtils.getUserAgreementUrl(context)));
                }
                context.startActivity(intent);
            }
        }, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString ss2 = new SpannableString(context.getString(R.string.protocol_privacy));
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                if (isGoogleApk) {
                    intent.setData(Uri.parse("https://www.company.example/privacy-policy-en.html"));
                } else {
                    intent.setData(Uri.parse(DeviceUtils.getPrivacyPolicyUrl(context)));
                }
                context.startActivity(intent);
            }
        }, 0, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Assembled as intro, agreement link, joining word, privacy link, closing text; setText
        // clears text left by an earlier call.
        messageView.setText(context.getString(R.string.privacy_message1));
        messageView.append(ss);
        messageView.append(context.getString(R.string.regist_protocol_and));
        messageView.append(ss2);
        messageView.append(context.getString(R.string.privacy_message2));
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Each call replaces the previous callback; with none set, the buttons only dismiss.
        listener = privacyCallback;
    }

    @Override
    public View createContentView() {
        return LayoutInflater.from(context).inflate(R.layout.dialog_privacy,
                null);
    }

    @Override
    public void initViews(View contentView) {
        messageView = contentView.findViewById(R.id.tv_message);
        contentView.findViewById(R.id.btn_dialog_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.btn_dialog_confirm).setOnClickListener(this);
    }

    @Override
    public Size getDialogSize() {
        return new Size(context.getResources().getDimensionPixelSize(R.dimen.dp_250_in_sw320dp),
                context.getResources().getDimensionPixelSize(R.dimen.dp_300_in_sw320dp));
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // Together with the line above, this blocks both outside touch and back press.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_dialog_cancel) {
            if (listener != null)
                listener.onDeclined();
            dismiss();
        } else if (id == R.id.btn_dialog_confirm) {
            if (listener != null)
                listener.onAccepted();
            dismiss();
        }
    }

    public PrivacyDialog(Context context) {
        super(context);
    }
}
