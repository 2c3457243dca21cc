// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served by any registry:
// own small replacement with only the members the camera screen calls.
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
