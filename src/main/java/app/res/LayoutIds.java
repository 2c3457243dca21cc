package app.res;

import com.dy.capture.google.R;

public final class LayoutIds {
    public static final int loadingDialog = R.layout.loading_dialog;
    public static final int optionDialog = R.layout.option_dialog;
    public static final int seekBarDialog = R.layout.seek_bar_dialog;
    public static final int settingsPanelA = R.layout.settings_panel_a;
    public static final int settingsPanelB = R.layout.settings_panel_b;
    public static final int settingsPanelC = R.layout.settings_panel_c;
    public static final int custom_toast = R.layout.custom_toast;
    public static final int tkDialog = R.layout.tk_dialog;
    public static final int loveDialog = R.layout.love_dialog;
}
