/*
 * Mostly layout resource ids from R.layout under camelCase names. Two entries are view ids from
 * R.id instead. Each field holds the value of the R field it names.
 */
package app.res;

import com.dy.capture.google.R;

public final class LayoutIds {
    public static final int activityPreview = R.layout.activity_preview;
    public static final int setListItem = R.layout.set_list_item;
    public static final int stageItem = R.layout.stage_item;
    public static final int previewDialog = R.layout.preview_dialog;
    public static final int trimDialog = R.layout.trim_dialog;
    public static final int secondCameraStage = R.layout.second_camera_stage;
    public static final int cameraSecondItemStage = R.layout.camera_second_item_stage;
    public static final int cameraLastItemStage = R.layout.camera_last_item_stage;
    public static final int secondGimbalStage = R.layout.second_gimbal_stage;
    public static final int gimbalSecondItemStage = R.layout.gimbal_second_item_stage;
    public static final int gimbalThirdItemStage = R.layout.gimbal_third_item_stage;
    public static final int gimbalFourthItemStage = R.layout.gimbal_fourth_item_stage;
    public static final int gimbalSixthItemStage = R.layout.gimbal_sixth_item_stage;
    /**
     * viewTypeOneStage and viewTypeThreeStage come from R.id. They identify views, not layout
     * files, so they cannot be inflated as layouts.
     */
    public static final int viewTypeOneStage = R.id.viewTypeOneStage;
    public static final int viewTypeThreeStage = R.id.viewTypeThreeStage;
    public static final int loadingDialog = R.layout.loading_dialog;
    public static final int optionDialog = R.layout.option_dialog;
    public static final int seekBarDialog = R.layout.seek_bar_dialog;
    public static final int settingsPanelA = R.layout.settings_panel_a;
    public static final int settingsPanelB = R.layout.settings_panel_b;
    public static final int settingsPanelC = R.layout.settings_panel_c;
    /**
     * custom_toast keeps the resource's underscore name, unlike its neighbours.
     */
    public static final int custom_toast = R.layout.custom_toast;
    public static final int tkDialog = R.layout.tk_dialog;
    public static final int loveDialog = R.layout.love_dialog;
}
