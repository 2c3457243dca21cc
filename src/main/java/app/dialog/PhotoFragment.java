/*
 * Shows a full-screen, non-cancelable dialog that displays a captured photo in either a portrait
 * or a landscape image view. onCreateView looks up the views and, when the screen is upright,
 * rotates the loading layout and the portrait image. showImage needs those views, so it must come
 * after onCreateView; it either loads the photo or sets a failure tip.
 */
package app.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.CameraController;
import app.capture.ui.BaseCameraActivity;
import app.res.LabelRes;
import res.StringIds;
import app.res.ViewIds;
import app.ui2.BaseSettingsFragment;
import app.util.ImageLoader;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Shows a loading layout until showImage delivers a result; tapping the background calls dismiss unless
 * a pano is active.
 */
public class PhotoFragment extends BaseSettingsFragment {
    public View rootView;
    public PhotoView portraitImage, landscapeImage;
    public CameraController settings;
    public TextView tipText;
    public LinearLayout loadingLayout;

    public void showImage(int mode, Uri uri) {
        // Any non-zero mode counts as success; 0 leaves the loading layout up and sets the tip
        // text to the failure string.
        if (mode != 0) {
            // The upright check picks which image view receives the photo, and only that one is
            // made visible.
            if (BaseCameraActivity.isUpright()){
                ImageLoader.loadCircleImage(getContext(), uri, portraitImage);

                portraitImage.setVisibility(View.VISIBLE);
            }else {
                ImageLoader.loadCircleImage(getContext(), uri, landscapeImage);

                landscapeImage.setVisibility(View.VISIBLE);
            }
            loadingLayout.setVisibility(View.GONE);
        } else {
            tipText.setText(getActivity().getString(StringIds.photo_failed));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_photo, container, false);
        loadingLayout = rootView.findViewById(ViewIds.photo_loading_layout);
        portraitImage = rootView.findViewById(ViewIds.photo_portrait);
        landscapeImage = rootView.findViewById(ViewIds.photo_landscape);
        tipText = rootView.findViewById(ViewIds.photo_tip);
        rootView.findViewById(ViewIds.photo_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads settings, so setSettings must be called before the user can tap; while a
                // pano is active the tap is ignored.
                if (!settings.isPanoActive())
                    dismiss();
            }
        });
        if (BaseCameraActivity.isUpright()){
            loadingLayout.setRotation(BaseCameraActivity.screenRotation - 90);
            portraitImage.setRotation(BaseCameraActivity.screenRotation - 90);
        }
        // Cancelling is off, so the back button does not close the dialog; the background tap
        // handler calls dismiss itself.
        setCancelable(false);
        return rootView;
    }

    @Override
    public Size getDialogSize() {
        return new Size(-1, -1);
    }

    public void setSettings(CameraController settings) {
        this.settings = settings;
    }

}
