/*
 * Splash screen: it plays a video bundled as a raw resource in a VideoView. When the clip ends,
 * the activity finishes itself and opens HomeActivity.
 */
package com.pelroria.camera;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import com.dy.capture.google.R;

import app.capture.ui.BaseCameraActivity;

/**
 * 闪屏界面
 *
 */
public class FlashActivity extends BaseCameraActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        VideoView videoView = findViewById(R.id.video_view);
        // The android.resource URI is built from the package name and the raw resource id, so the
        // clip is read from the app's own resources.
        videoView.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.splash);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Runs when the splash clip has played. The isFinishing() guard opens
                // HomeActivity at most once.
                if(!isFinishing()){
                    // The activity finishes before HomeActivity starts, so pressing Back from
                    // HomeActivity does not return to the splash.
                    finish();
                    startActivity(new Intent(FlashActivity.this, HomeActivity.class));
                }
            }
        });
        // Playback starts at once. The screen stays up until the completion listener fires.
        videoView.start();
    }
}
