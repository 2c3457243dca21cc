/*
 * Gives string resource ids from the app's generated R class local constant names, so other code
 * refers to strings through this class. Each field holds exactly the value of the R.string field
 * it names.
 */
package app.res;

import com.dy.capture.google.R;

public final class Attr {
    /**
     * A field and its string resource share the same name here. Renaming a string resource means
     * changing the right-hand side, and every use of the field keeps working.
     */
    public static final int ROLL_LABEL = R.string.ROLL_LABEL;
    public static final int commandTip = R.string.commandTip;
    public static final int exposureTip = R.string.exposureTip;
    public static final int firmwareUpdateConfirm = R.string.firmwareUpdateConfirm;
    public static final int firmwareUpdateDone = R.string.firmwareUpdateDone;
    public static final int firmwareUpdateNotice = R.string.firmwareUpdateNotice;
    public static final int fpvMessage = R.string.fpvMessage;
    public static final int fpvTitle = R.string.fpvTitle;
    public static final int gimbalFifthTitle = R.string.gimbalFifthTitle;
    public static final int gimbalFirstTitle = R.string.gimbalFirstTitle;
    public static final int gimbalFourthTitle = R.string.gimbalFourthTitle;
    public static final int gimbalNotConnected = R.string.gimbalNotConnected;
    public static final int gimbalSecondLockedTitle = R.string.gimbalSecondLockedTitle;
    public static final int gimbalSecondTitle = R.string.gimbalSecondTitle;
    public static final int gimbalSeventhTitle = R.string.gimbalSeventhTitle;
    public static final int gimbalSixthTitle = R.string.gimbalSixthTitle;
    public static final int gimbalThirdTitle = R.string.gimbalThirdTitle;
    public static final int goMessage = R.string.goMessage;
    public static final int goTitle = R.string.goTitle;
    public static final int gyroUnavailable = R.string.gyroUnavailable;
    /**
     * hintRes, messageRes and titleRes are, like every field here, ids from R.string.
     */
    public static final int hintRes = R.string.hintRes;
    public static final int messageRes = R.string.messageRes;
    public static final int modeUnsupported = R.string.modeUnsupported;
    public static final int notConnected = R.string.notConnected;
    public static final int titleRes = R.string.titleRes;
    /**
     * tracker_unavailable keeps the resource's underscore name, unlike most fields here.
     */
    public static final int tracker_unavailable = R.string.tracker_unavailable;
}
