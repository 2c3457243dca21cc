// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served by any registry:
// own small replacement with only the members the camera screen calls.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
