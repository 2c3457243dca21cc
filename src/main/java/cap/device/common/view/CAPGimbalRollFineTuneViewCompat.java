/*
 * Shows the roll fine-tune panel, with a label, close button, left and right buttons and a value
 * text, inside a RelativeLayout parent. Its position depends on orientation and is recomputed when
 * attached and on each ConfigChangedEvent received over EventBus. The new layout params and
 * rotation are applied as the fade-in starts. A SoundPool click is loaded while the panel is
 * attached or shown and released on hide or detach, and the EventBus subscription follows the same
 * pairs.
 */
package cap.device.common.view;

import app.util.ConfigChangedEvent;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cap.phone.orientation.CAPOrientationManager;
import cap.publics.CAPUI.CAPImageView;
import cap.publics.CAPUI.CAPLinearLayout;
import cap.publics.CAPUI.CAPTextView;

import app.res.DimenRes;
import app.res.ResourceIds;
import app.res.RawResources;
import app.res.Attr;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.anim.AnimUtils;

/**
 * 横滚微调控制，包括 左按钮、右按钮、当前值
 * 
 */
public class CAPGimbalRollFineTuneViewCompat extends CAPLinearLayout {

    public CAPTextView label = null;
    public CAPImageView closeButton = null;
    public CAPImageView centerButton = null;
    public CAPImageView leftButton = null;
    public CAPTextView valueText = null;
    public CAPImageView rightButton = null;

    public int pendingRoll = -32768;
    public OnClickListener clickListener = null;
    /**
     * Valid only between loadSound and releaseSound; soundId belongs to this pool and is reset to
     * 0 on release.
     */
    public SoundPool soundPool = null;
    public int soundId = 0;

    public CAPGimbalRollFineTuneViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run here: onFinishInflate hands clickListener to the buttons, and a null listener
        // at that point would leave them unwired.
        createClickListener();
    }

    @Override
    public void hide() {
        EventBus.getDefault().unregister(this);
        releaseSound();
        super.hide();
    }

    @Override
    public void show() {
        // hide releases the pool, so showing again has to reload it.
        if (soundPool == null) {
            loadSound();
        }
        super.show();
        // EventBus throws when a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateLayoutParams();
        loadSound();
        EventBus.getDefault().register(this);

        // Runs after updateLayoutParams on the same params object, so in portrait its bottomMargin
        // replaces the one set there.
        updateMargins(getResources().getConfiguration());
    }

    public final void updateLayoutParams(){
        // The cast requires a RelativeLayout parent. This method asks CAPOrientationManager for
        // the orientation, while updateMargins asks the Configuration.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (CAPOrientationManager.getInstance().isLandscape()){
            // Measuring unconstrained gives the panel's natural width, and the margin below
            // centres the panel on the dimension offset: with an offset of 300px and a width of
            // 200, leftMargin is 200 and the centre lands at 300.
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int w = getMeasuredWidth();
            int left = getResources().getDimensionPixelOffset(DimenRes.ROLL_LEFT_MARGIN)-w/2;
            // Passing 0 as the anchor removes a rule, so the portrait rules do not linger beside
            // the landscape ones.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = left;
        }else {
            // Clears the landscape rules before anchoring bottom-centre.
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = getResources().getDimensionPixelOffset(DimenRes.ROLL_BOTTOM_MARGIN);
        }
        AnimUtils.fadeIn(CAPGimbalRollFineTuneViewCompat.this, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The edited params and the rotation take effect only when the fade-in starts, so
                // the panel moves to its new place as it appears.
                setLayoutParams(params);
                setRotation(CAPOrientationManager.getInstance().getRotation());
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    public final void loadSound(){
        // Plays up to two streams at once on the music stream. load works asynchronously, so a
        // click right after loading may play nothing.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(getContext(), RawResources.SOUND_CLICK, 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateMargins(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        releaseSound();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        label = findViewById(ResourceIds.LABEL);
        closeButton = findViewById(ResourceIds.CLOSE_BUTTON);

        centerButton = findViewById(ResourceIds.CENTER_BUTTON);

        leftButton = findViewById(ResourceIds.LEFT_BUTTON);

        valueText = findViewById(ResourceIds.VALUE_TEXT);
        rightButton = findViewById(ResourceIds.RIGHT_BUTTON);
        centerButton.initView();

        label.setText(Attr.ROLL_LABEL);
        closeButton.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        valueText.setOnClickListener(clickListener);
    }

    public final void playSound(int snd){
        AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Plays at the media volume fraction, never below 0.3: 2 of 15 gives 0.13, which is raised
        // to 0.3; 10 of 15 gives 0.67.
        float volumnRatio = volumnCurrent / audioMaxVolume;
        if (volumnRatio < 0.3f) {
            volumnRatio = 0.3f;
        }
        soundPool.play(snd, volumnRatio, volumnRatio, 100, 0, 1);
    }

    public final void releaseSound(){
        if (soundPool!=null) {
            // Unloads before release; soundId is cleared even when no pool exists.
            soundPool.unload(soundId);
            soundPool.release();
            soundPool = null;
        }
        soundId = 0;
    }

    public void updateMargins(Configuration configuration) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        // Sets only bottomMargin and does not call setLayoutParams, so the change shows on the
        // next layout pass.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.bottomMargin = getResources().getDimensionPixelOffset(DimenRes.ROLL_BOTTOM_MARGIN_LANDSCAPE);
        } else {
            params.bottomMargin = getResources().getDimensionPixelOffset(DimenRes.ROLL_BOTTOM_MARGIN_PORTRAIT);
        }

    }

    /**
     * 使事件不穿透
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Creates the click listener used to handle click events for the UI.
     */
    public final void createClickListener() {
        clickListener = new OnClickListener() {
            // Handles click events from the UI
            @Override
            public void onClick(View view) {
                // Close hides the panel; left, right and the value text play the click sound. The
                // center button and label get no listener here.
                int id = view.getId();
                if (ResourceIds.CLOSE_BUTTON == id) {
                    CAPGimbalRollFineTuneViewCompat.this.hide();
                } else if (ResourceIds.LEFT_BUTTON == id) {
                    playSound(soundId);
                } else if (ResourceIds.RIGHT_BUTTON == id) {
                    playSound(soundId);
                } else if (ResourceIds.VALUE_TEXT == id) {
                    playSound(soundId);
                }
            }
        };
    }

    /**
     * Delivered on the main thread, since it changes layout params.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent event) {
        updateLayoutParams();
    }
}
