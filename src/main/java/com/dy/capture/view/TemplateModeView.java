/*
 * Drives a template capture screen in which each of a template's tracking commands becomes a
 * duration button, and each command is shot, reviewed and, once all have a clip, merged.
 * setTemplate copies the commands with scales in milliseconds, starts a looping MediaPlayer for
 * the template media and builds the buttons. A Handler polls every 100 ms to keep playback inside
 * the selected command's time range. Recordings arrive as EventBus ImageSource events, are
 * exported through VideoExporter when any command has a scene, and are kept or discarded in a
 * confirm dialog, with accepted paths held per button index in cachedPaths. Attach and detach pair
 * the polling and EventBus registration with cleanup of cached files and the player.
 */
package com.dy.capture.view;

import app.camera.CameraController;
import app.dialog.VideoConfirmDialog;
import app.bravilin.ImageSource;
import app.bravilin.TrackingCommand;
import app.bravilin.ViewAction;
import app.util.FileUtils;
import app.util.MediaStoreHelper;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import cap.publics.widget.MyRadioGroup;

import com.dy.capture.activity.CameraControlActivity;
import com.dy.capture.view.timelapse.TimeLapseView;

import app.config.CaptureSettings;

import app.density.DensityUtils;

import app.export.VideoExporter;

import com.dy.capture.google.R;

import app.scene.ParameterScene;
import app.scene.Scene;
import app.scene.SpeedScene;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be inflated from XML inside a CameraControlActivity: the constructor casts the context, and
 * onFinishInflate looks up the child views that setTemplate and the listeners rely on.
 */
public class TemplateModeView extends RelativeLayout {
    public CameraControlActivity activity;
    public RadioGroup durationGroup;
    public MyRadioGroup effectGroup;
    public Button finishButton;
    public ProgressBar progressBar;
    public ImageView effectView;
    public ImageView thumbView;
    public SurfaceView surfaceView;
    public TextView captionView;
    public LinearLayout contentLayout;
    public View toggleButton;
    /**
     * Full height of contentLayout, captured from its laid-out height on the first toggle; 0 means
     * it has not been captured yet.
     */
    public int expandedHeight;
    /**
     * Whether contentLayout is open; callers flip it before animateToggle, which reads it to pick
     * the direction.
     */
    public boolean expanded = true;
    /**
     * Looping property animator on effectView for the current command, or null when none runs or
     * the hint is a frame animation.
     */
    public ObjectAnimator currentAnimator;
    /**
     * Size in pixels of each duration button, 80 dp by 30 dp, set in initContext; itemHeight also
     * sizes the direction icon.
     */
    public int itemWidth, itemHeight;
    /**
     * Polls the player every 100 ms while attached: message 1 checks the position and re-posts
     * itself unconditionally, so the loop keeps running even before a player exists and stops only
     * when onDetachedFromWindow removes the messages.
     */
    @SuppressLint("HandlerLeak")
    public Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 循环播放模板区间时长
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // getCurrentPosition is in milliseconds, matching the copied scales. Example:
                    // with a range of 3000 to 8000, a position of 8100 jumps back to 3000; the
                    // bounds themselves count as inside.
                    if (currentPosition < timeRange.getLower() || currentPosition > timeRange.getUpper()) {
                        // SEEK_CLOSEST needs API 26; older devices use the single-argument seek.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo(timeRange.getLower(), MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(timeRange.getLower());
                        }
                    }
                }
                playbackHandler.sendEmptyMessageDelayed(1, 100);
            }
        }
    };
    /**
     * Length in milliseconds of the current shot as last computed by getCurrentRecordTime;
     * START_RECORD uses it both as the countdown length and as the divisor for the fill width.
     */
    public int recordTime;
    /**
     * Copies of the template commands with scale in milliseconds; indices match the children of
     * durationGroup and the keys of cachedPaths.
     */
    public ArrayList<TrackingCommand> stories = new ArrayList<>();
    /**
     * Index of the checked duration button and of the command being shot.
     */
    public int selectedIndex;
    public CameraController cameraPresenter;
    /**
     * Maps a command index to the file path of its accepted clip; the number of keys decides when
     * the finish button appears.
     */
    public Map<Integer, String> cachedPaths = new HashMap<>();
    public MediaPlayer mediaPlayer;
    /**
     * Millisecond window of the template media that belongs to the selected command, read by
     * playbackHandler.
     */
    public Range<Integer> timeRange;
    public String storyName;
    /**
     * Static, so shared by all instances: set true when a recording arrives and the player is
     * paused, and false again once the dialog or a failed export resumes playback.
     */
    public static boolean sPaused;

    /**
     * Must run after inflation because it uses the views found in initViews, and needs at least
     * one command since the first one seeds the range. Each command is copied with scale times
     * 1000, while button labels use the caller's unscaled values with an "s" suffix; a scale of 4
     * shows as "4s" and loops 0 to 4000 ms. videoOrAudio true plays audioResId as audio only;
     * false plays it on surfaceView and hides the story panel and its toggle.
     */
    public void setTemplate(int audioResId, String name, ArrayList<TrackingCommand> stories, boolean videoOrAudio) {
        this.storyName = name;
        for (TrackingCommand story : stories) {
            // Direction edits land on these copies, so the caller's list is only read.
            TrackingCommand copy = new TrackingCommand(story.scale * 1000, story.target,
                    story.path, story.movement, story.data, story.reversed, story.duration);
            this.stories.add(copy);
        }
        // 初始播放第一个command的时长区间
        timeRange = new Range<>(0, (int) this.stories.get(0).scale);
        if (videoOrAudio) {
            // 默认播放音频
            surfaceView.setVisibility(GONE);
            mediaPlayer = MediaPlayer.create(getContext(), audioResId);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } else {
            contentLayout.setVisibility(GONE);
            toggleButton.setVisibility(GONE);
            // The player is created only once the surface exists, since setDisplay needs a ready
            // holder; a recreated surface releases the old player and a new one starts from the
            // beginning.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(getContext(), audioResId);
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }
        // Labels come from the caller's list. The first button is checked before the change
        // listener is attached, so applyStory is called directly for command 0.
        for (int i = 0; i < stories.size(); i++) {
            RadioButton button = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout
                    .radiobutton_ratio_layout, null);
            button.setText(String.valueOf(stories.get(i).scale) + "s");
            durationGroup.addView(button, itemWidth, itemHeight);
            if (i == 0) {
                button.setChecked(true);
                applyStory(this.stories.get(0));
            }
        }
        // Runs on every change of the checked button, whether from a tap or from setChecked in
        // shareRecording.
        durationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view = group.findViewById(checkedId);
                int idx = group.indexOfChild(view);
                selectedIndex = idx;
                // 循环播放区间时长
                int preTotal = 0;
                // The range start is the sum of all earlier scales. Example: scales 3000, 5000 and
                // 2000 with index 2 selected give 8000 to 10000.
                for (int i = 0; i < selectedIndex; i++) {
                    preTotal += TemplateModeView.this.stories.get(i).scale;
                }
                timeRange = new Range<>(preTotal,
                        preTotal + (int) TemplateModeView.this.stories.get(selectedIndex).scale);
                // Choosing a duration reopens a collapsed story panel.
                if (!expanded) {
                    expanded = true;
                    animateToggle();
                }
                TrackingCommand command = TemplateModeView.this.stories.get(selectedIndex);
                // Mirrors the command's saved direction into the effect buttons. These check calls
                // are not pressed taps, so the effect listener ignores them and does not overwrite
                // the command.
                switch (command.direction) {
                    case NONE:
                        effectGroup.check(R.id.eff_none);
                        break;
                    case UP:
                        effectGroup.check(R.id.eff_up);
                        break;
                    case DOWN:
                        effectGroup.check(R.id.eff_down);
                        break;
                    case LEFT:
                        effectGroup.check(R.id.eff_left);
                        break;
                    case RIGHT:
                        effectGroup.check(R.id.eff_right);
                        break;
                    case LEFT_UP:
                        effectGroup.check(R.id.eff_left_up);
                        break;
                    case RIGHT_DOWN:
                        effectGroup.check(R.id.eff_right_down);
                        break;
                    case LEFT_DOWN:
                        effectGroup.check(R.id.eff_left_down);
                        break;
                    case RIGHT_UP:
                        effectGroup.check(R.id.eff_right_up);
                        break;
                    case CIRCLE_1:
                        effectGroup.check(R.id.eff_rotate_ccw);
                        break;
                    case CIRCLE_2:
                        effectGroup.check(R.id.eff_rotate_cw);
                        break;
                }
                applyStory(command);
            }
        });
    }

    /**
     * Called by layout inflation; initContext requires the context to be a CameraControlActivity.
     */
    public TemplateModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    /**
     * Called from onFinishInflate; every other method assumes these references are set.
     */
    public final void initViews() {
        surfaceView = findViewById(R.id.template_media_layout);
        durationGroup = findViewById(R.id.duration_group);
        finishButton = findViewById(R.id.finish_combine_btn);
        progressBar = findViewById(R.id.progress_horizontal);
        contentLayout = findViewById(R.id.story_content_layout);
        captionView = findViewById(R.id.story_caption_tv);
        thumbView = findViewById(R.id.story_first_frame_img);
        effectView = findViewById(R.id.story_effect_show_iv);
        toggleButton = findViewById(R.id.story_slide_controll_btn);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                animateToggle();
            }
        });
        effectGroup = findViewById(R.id.story_effect_group);
        effectGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                RadioButton radioButton = effectGroup.findViewById(checkedId);
                // Acts only on user taps, because check calls made from the duration listener
                // leave isPressed false. A tap stores the chosen direction on the selected command
                // and shows a matching icon at the right of the checked duration button.
                if (radioButton.isPressed()) {
                    RadioButton button = durationGroup.findViewById(durationGroup.getCheckedRadioButtonId());
                    TrackingCommand command = stories.get(selectedIndex);
                    Drawable icon = null;
                    // eff_none leaves icon null, which removes any icon from the button.
                    if (checkedId == R.id.eff_none) {
                        command.direction = TrackingCommand.Direction.NONE;
                    } else if (checkedId == R.id.eff_up) {
                        command.direction = TrackingCommand.Direction.UP;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_up, null);
                    } else if (checkedId == R.id.eff_down) {
                        command.direction = TrackingCommand.Direction.DOWN;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_down, null);
                    } else if (checkedId == R.id.eff_left) {
                        command.direction = TrackingCommand.Direction.LEFT;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_left, null);
                    } else if (checkedId == R.id.eff_right) {
                        command.direction = TrackingCommand.Direction.RIGHT;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_right, null);
                    } else if (checkedId == R.id.eff_left_up) {
                        command.direction = TrackingCommand.Direction.LEFT_UP;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_left_up, null);
                    } else if (checkedId == R.id.eff_right_down) {
                        command.direction = TrackingCommand.Direction.RIGHT_DOWN;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_right_down, null);
                    } else if (checkedId == R.id.eff_left_down) {
                        command.direction = TrackingCommand.Direction.LEFT_DOWN;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_left_down, null);
                    } else if (checkedId == R.id.eff_right_up) {
                        command.direction = TrackingCommand.Direction.RIGHT_UP;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_move_right_up, null);
                    } else if (checkedId == R.id.eff_rotate_ccw) {
                        command.direction = TrackingCommand.Direction.CIRCLE_1;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_rotate_anti_clock, null);
                    } else if (checkedId == R.id.eff_rotate_cw) {
                        command.direction = TrackingCommand.Direction.CIRCLE_2;
                        icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_rotate_clock, null);
                    }
                    if (icon != null) {
                        // Icons are square at nine tenths of itemHeight, for example 27 px when
                        // itemHeight is 30 px.
                        icon.setBounds(0, 0, itemHeight * 9 / 10, itemHeight * 9 / 10);
                    }
                    button.setCompoundDrawables(null, null, icon, null);
                }
            }
        });
    }

    /**
     * Animates contentLayout between 0 and its full height over 300 ms and rotates the toggle to
     * match; callers set expanded first to choose the direction.
     */
    public final void animateToggle() {
        // The height is read lazily, so the first toggle must happen after layout; a 0 reading is
        // retried on the next call.
        if (expandedHeight == 0) {
            expandedHeight = contentLayout.getHeight();
        }
        ValueAnimator animator;
        if (expanded) {
            ObjectAnimator.ofFloat(toggleButton, "rotation", 180, 0).start();
            animator = ValueAnimator.ofInt(0, expandedHeight);
        } else {
            ObjectAnimator.ofFloat(toggleButton, "rotation", 0, 180).start();
            animator = ValueAnimator.ofInt(expandedHeight, 0);
        }
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Changing the layout params alone does not resize the view, hence the
                // requestLayout on every frame.
                contentLayout.getLayoutParams().height = value;
                contentLayout.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Shows the clip at uri for review. On accept, it replaces any earlier clip for the same index
     * and records path. It resumes the template, then moves to the first index with no clip, or
     * shows the finish button once every index has one. On reject, it removes the exported file,
     * or the media item when nothing was exported, and resumes.
     */
    public final void shareRecording(final Uri uri, String path) {
        VideoConfirmDialog dialog = new VideoConfirmDialog().setVideo(uri, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-recording a command deletes its previous clip so only the latest one stays in
                // cachedPaths.
                String cache = cachedPaths.get(selectedIndex);
                if (cache != null) {
                    FileUtils.deleteFileAtPath(cache);
                }
                // 仅当无特效时，才直接保存到媒体库
                if (!hasEffects()) {
                    // Without effects the recording was not exported, so it is handed to
                    // insertVideo with path and the item at uri is then deleted.
                    MediaStoreHelper.insertVideo(getContext().getContentResolver(), uri, path);
                    MediaStoreHelper.deleteMediaItem(getContext().getContentResolver(), uri);
                }
                cachedPaths.put(selectedIndex, path);
                mediaPlayer.start();
                RadioButton button = (RadioButton) durationGroup.getChildAt(selectedIndex);
                button.setBackgroundResource(R.drawable.radio_backgournd_cliped_selected);
                // Fewer keys than commands means some index still lacks a clip.
                if (cachedPaths.keySet().size() < stories.size()) {
                    // 还有未执行的命令，等待选择
                    for (int i = 0; i < stories.size(); i++) {
                        if (!cachedPaths.keySet().contains(i)) {
                            RadioButton next = (RadioButton) durationGroup.getChildAt(i);
                            // Checking the button fires the duration listener, which moves the
                            // loop range and effect buttons to that command.
                            next.setChecked(true);
                            TrackingCommand command = stories.get(i);
                            applyStory(command);
                            break;
                        }
                    }
                } else {
                    finishButton.setVisibility(VISIBLE);
                    finishButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows the progress bar, then collects every cached path and passes
                            // them with the template name to exportTemplate.
                            progressBar.setVisibility(VISIBLE);
                            // 全部按钮按钮点击完成，合并视频
                            ArrayList<String> paths = new ArrayList<>();
                            Set<Map.Entry<Integer, String>> entries = cachedPaths.entrySet();
                            for (Map.Entry<Integer, String> entry : entries) {
                                paths.add(entry.getValue());
                            }
                            cameraPresenter.exportTemplate(paths, storyName);
                        }
                    });
                }
                sPaused = false;
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With effects, the clip at path is an exported copy and is deleted; otherwise the
                // reviewed item is the recording itself, removed from the media store.
                if (hasEffects()) {
                    FileUtils.deleteFileAtPath(path);
                } else {
                    MediaStoreHelper.deleteMediaItem(activity.getContentResolver(), uri);
                }
                mediaPlayer.start();
                sPaused = false;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Updates the guide for a command: caption from path, thumbnail from duration used as a
     * drawable resource id, and a looping hint on effectView chosen by movement. With the guide
     * off or no movement, the hint is stopped and hidden.
     */
    public final void applyStory(TrackingCommand command) {
        if (CaptureSettings.isGuideEnabled() && command.path != null) {
            captionView.setVisibility(VISIBLE);
            captionView.setText(command.path);
        } else {
            captionView.setVisibility(GONE);
        }
        // 0 is not a valid resource id, so it means no thumbnail.
        if (command.duration != 0) {
            thumbView.setImageResource(command.duration);
        } else {
            thumbView.setImageDrawable(null);
        }
        if (!CaptureSettings.isGuideEnabled() || command.movement == null) {
            clearEffectAnimation();
            effectView.setVisibility(GONE);
            return;
        }
        effectView.setVisibility(VISIBLE);
        // Any earlier animation is stopped first so two never run on effectView at once.
        clearEffectAnimation();
        switch (command.movement) {
            // Each case resets the rotation and translations left by the previous command, since
            // effectView is reused. The four camera cases turn one icon by 0, 90, 180 or 270
            // degrees and slide it 100 px along one axis.
            case LEFT:
                effectView.setImageResource(R.drawable.ic_vec_effect_camera);
                effectView.setRotation(0);
                effectView.setTranslationY(0);
                effectView.setBackgroundResource(R.color.transparent);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "translationX", 100, -100);
                break;
            case TOP:
                effectView.setImageResource(R.drawable.ic_vec_effect_camera);
                effectView.setRotation(90);
                effectView.setTranslationX(0);
                effectView.setBackgroundResource(R.color.transparent);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "translationY", 100, -100);
                break;
            case RIGHT:
                effectView.setImageResource(R.drawable.ic_vec_effect_camera);
                effectView.setRotation(180);
                effectView.setTranslationY(0);
                effectView.setBackgroundResource(R.color.transparent);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "translationX", -100, 100);
                break;
            case BOTTOM:
                effectView.setImageResource(R.drawable.ic_vec_effect_camera);
                effectView.setRotation(270);
                effectView.setTranslationX(0);
                effectView.setBackgroundResource(R.color.transparent);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "translationY", -100, 100);
                break;
            // The two frame-animation cases clear the image and run an AnimationDrawable
            // background instead; currentAnimator stays null, so the shared setup below is
            // skipped.
            case MOVE_OUT:
                effectView.setRotation(0);
                effectView.setTranslationX(0);
                effectView.setTranslationY(0);
                effectView.setImageResource(R.color.transparent);
                effectView.setBackgroundResource(R.drawable.anim_act_effect_analyze);
                ((AnimationDrawable) effectView.getBackground()).start();
                break;
            case MOVE_IN:
                effectView.setRotation(0);
                effectView.setTranslationX(0);
                effectView.setTranslationY(0);
                effectView.setImageResource(R.color.transparent);
                effectView.setBackgroundResource(R.drawable.anim_act_effect_move);
                ((AnimationDrawable) effectView.getBackground()).start();
                break;
            // The rotation cases swing the icon between -60 and 60 degrees, in opposite
            // directions.
            case CIRCLE_1:
                effectView.setRotation(0);
                effectView.setTranslationX(0);
                effectView.setTranslationY(0);
                effectView.setBackgroundResource(R.color.transparent);
                effectView.setImageResource(R.drawable.ic_vec_effect_clockwise);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "rotation", -60, 60);
                break;
            case CIRCLE_2:
                effectView.setRotation(0);
                effectView.setTranslationX(0);
                effectView.setTranslationY(0);
                effectView.setBackgroundResource(R.color.transparent);
                effectView.setImageResource(R.drawable.ic_vec_effect_anticlockwise);
                currentAnimator = ObjectAnimator.ofFloat(effectView, "rotation", 60, -60);
                break;
        }
        // Each pass takes 2 s and restarts from the start value, for up to 1000 repeats, about 33
        // minutes in all.
        if (currentAnimator != null) {
            currentAnimator.setDuration(2000);
            currentAnimator.setRepeatMode(ValueAnimator.RESTART);
            currentAnimator.setRepeatCount(1000);
            currentAnimator.start();
        }
    }

    /**
     * Stops both kinds of hint animation; the frame animation is found through the current
     * background.
     */
    public final void clearEffectAnimation() {
        Drawable background = effectView.getBackground();
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable) background).stop();
        }
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    /**
     * Computes how long, in milliseconds, the selected command is shot and stores it in
     * recordTime. A SpeedScene at speed 0.5 halves it, so 5000 becomes 2500. A reversed command is
     * multiplied by TimeLapseView.interval times 30, so 3000 at an interval of 2 gives 180000. Any
     * other command uses the scale directly.
     */
    public int getCurrentRecordTime() {
        if (stories != null) {
            TrackingCommand command = stories.get(selectedIndex);
            if (command.target instanceof SpeedScene) {
                SpeedScene cpt = (SpeedScene) command.target;
                if (cpt.speed == 0.5F) {
                    // The cast applies before the division, so integer division rounds an odd
                    // scale down, as 2999 gives 1499.
                    recordTime = (int) command.scale / 2;
                    return recordTime;
                }
            }
            Log.d("devuser", "获取时间:" + command.reversed);
            if (command.reversed) {
                recordTime = (int) (command.scale * (TimeLapseView.interval * 30.0F));
            } else {
                recordTime = (int) command.scale;
            }
            return recordTime;
        }
        return 0;
    }

    /**
     * Returns the selected command itself rather than a copy, so changes made by the caller affect
     * later shots.
     */
    public TrackingCommand getStoryInfo() {
        if (stories != null) {
            return stories.get(selectedIndex);
        }
        return null;
    }

    /**
     * Raw data of the selected command, returned as stored.
     */
    public byte[] getTemplateActionData() {
        if (stories != null) {
            return stories.get(selectedIndex).data;
        }
        return null;
    }

    /**
     * Starts the range-polling loop and subscribes to EventBus; onDetachedFromWindow undoes both.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        playbackHandler.sendEmptyMessage(1);
        EventBus.getDefault().register(this);
    }

    /**
     * Exports the recording at uri to path through VideoExporter, applying the selected command's
     * scene, and calls listener on the UI thread when done. While it runs, the finish button is
     * dimmed and disabled and the wheel is switched off through cameraPresenter.
     */
    public final void uploadWithProgress(final Uri uri, final String path, final OnCompleteListener listener) {
        VideoExporter recordExporter = new VideoExporter(MediaStoreHelper.readMedia(getContext().getContentResolver(),
                uri), path).setOptimized(true).setSpeed(1).setListener(new VideoExporter.ProgressListener() {
            @Override
            public void onProgress(double percent) {
                // Progress callbacks post UI changes through runOnUiThread; the state checks stop
                // further posts once the change has been applied.
                if (finishButton.isEnabled()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishButton.setEnabled(false);
                            finishButton.setAlpha(0.3f);
                        }
                    });
                }
                if (progressBar.getVisibility() != VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(VISIBLE);
                            cameraPresenter.setEnableWheel(false);
                        }
                    });
                }
            }

            @Override
            public void onCompleted() {
                // The source recording is removed once the export completes; the exported file at
                // path is what gets reviewed next.
                MediaStoreHelper.deleteMediaItem(getContext().getContentResolver(), uri);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishButton.setEnabled(true);
                        finishButton.setAlpha(1f);
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
                // Hides the progress bar and re-enables the wheel only if progress was shown.
                if (progressBar.getVisibility() == VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(GONE);
                            cameraPresenter.setEnableWheel(true);
                        }
                    });
                }
            }

            @Override
            public void onFailed(Exception exception) {
                // A failure ends the export: the recording is kept and the controls and player are
                // restored.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishButton.setEnabled(true);
                        finishButton.setAlpha(1f);
                        progressBar.setVisibility(GONE);
                        cameraPresenter.setEnableWheel(true);
                        mediaPlayer.start();
                        sPaused = false;
                    }
                });
            }
        });
        // The scene is set after construction but before start and overrides the defaults. A
        // SpeedScene only changes the speed from 1. A ParameterScene is rebuilt from its
        // parameter, so the exporter gets a fresh instance. Any other target is passed as it is.
        TrackingCommand command = stories.get(selectedIndex);
        Scene copy = command.target;
        if (copy instanceof SpeedScene) {
            SpeedScene cpt = (SpeedScene) copy;
            recordExporter.setSpeed(cpt.speed);
        } else if (copy instanceof ParameterScene) {
            recordExporter.setScene(new ParameterScene(((ParameterScene) copy).parameter));
        } else {
            recordExporter.setScene(copy);
        }
        recordExporter.start();
    }

    /**
     * Stops the hint, deletes every cached clip, stops polling, releases the player and
     * unsubscribes; the player must exist by then, so setTemplate is expected to have run.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearEffectAnimation();
        for (Map.Entry<Integer, String> entry : cachedPaths.entrySet()) {
            FileUtils.deleteFileAtPath(entry.getValue());
        }
        playbackHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * True if any command, not only the selected one, has a scene target; this decides whether
     * recordings are exported or go straight to the media store.
     */
    public final boolean hasEffects() {
        for (TrackingCommand story : stories) {
            if (story.target != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the owning activity and converts the button size from dp to pixels.
     */
    public final void initContext(Context context) {
        activity = (CameraControlActivity) context;
        itemWidth = DensityUtils.dpToPx(getContext(), 80);
        itemHeight = DensityUtils.dpToPx(getContext(), 30);
    }

    /**
     * Supplies the controller used for merging and for toggling the wheel; it must be set before
     * any export or finish.
     */
    public void setCameraPresent(CameraController cameraPresent) {
        this.cameraPresenter = cameraPresent;
    }

    /**
     * Handles a finished recording and ignores sources that are not mp4. The button is marked as
     * being edited and the template is paused. The clip is then either exported to a new file in
     * the app files directory and reviewed from there, or reviewed in place with that new path
     * passed along for saving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageSource source) {
        String path = MediaStoreHelper.getPathFromUri(source.uri, getContext().getContentResolver());
        if (!path.endsWith("mp4")) {
            return;
        }
        RadioButton button = (RadioButton) durationGroup.getChildAt(selectedIndex);
        button.setBackgroundResource(R.drawable.button_radio_bg_edit);
        mediaPlayer.pause();
        sPaused = true;
        String path2 = FileUtils.appFilesDir + File.separator + MediaStoreHelper.createFileName(false);
        if (hasEffects()) {
            uploadWithProgress(source.uri, path2, new OnCompleteListener() {
                @Override
                public void onComplete() {
                    // The exported file is reviewed through a URI built from the file.
                    Uri fileUri = FileUtils.getFileUri(getContext(), new File(path2));
                    shareRecording(fileUri, path2);
                }
            });
        } else {
            shareRecording(source.uri, path2);
        }
    }

    /**
     * On START_RECORD, fills the current duration button from left to right over recordTime,
     * redrawing a bitmap background every 100 ms; other actions are ignored. recordTime must
     * already hold a positive value, as it is both the timer length and the divisor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction action) {
        if (action == ViewAction.START_RECORD) {
            // 每0.1s执行一次UI更新，更新通过叠加一个矩形实现，计算要绘制的宽度，先画填充，再画边框
            final RadioButton button = (RadioButton) durationGroup.getChildAt(selectedIndex);
            // The bitmap is drawn on every tick without being cleared, so each fill covers the one
            // before it.
            final Bitmap source = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config
                    .ARGB_8888);
            final Canvas canvas = new Canvas(source);
            final Rect rect = new Rect();
            final Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDimension(R.dimen.text_stroke_width) * 2);
            final Paint paint2 = new Paint();
            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(getResources().getColor(R.color.grey_normal));
            Log.d("devuser", "开启倒计时:" + recordTime);
            CountDownTimer timer = new CountDownTimer(recordTime, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("devuser", "当前时间:" + millisUntilFinished);
                    int left = 0;
                    int top = 0;
                    int height = button.getHeight();
                    // Width grows with elapsed time. Example: a 240 px button, recordTime 5000 and
                    // 3000 ms left give 240 × 2000 / 5000 = 96 px; the multiply happens before the
                    // divide in long arithmetic.
                    int width = (int) (button.getWidth() * (recordTime - millisUntilFinished) / recordTime);
                    rect.set(left, top, width, height);
                    canvas.drawRect(rect, paint2);
                    rect.set(left, top, button.getWidth(), height);
                    // The white border spans the full width and is drawn after the fill so it
                    // stays on top.
                    canvas.drawRect(rect, paint);
                    // A new BitmapDrawable on each tick makes the button show the updated bitmap.
                    button.setBackground(new BitmapDrawable(getResources(), source));
                }

                @Override
                public void onFinish() {

                }
            };
            timer.start();
        }
    }

    /**
     * Called on the UI thread after an export completes; onMessageEvent uses it to open the review
     * dialog on the exported file.
     */
    public interface OnCompleteListener {
        void onComplete();
    }
}
