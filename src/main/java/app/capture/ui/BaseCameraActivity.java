/*
 * Base screen for camera activities: it puts the window into immersive full screen on create,
 * shows one reusable short toast, and asks for permissions through a confirm dialog that launches
 * a separate permission activity. When a subclass opts in, an OrientationEventListener buckets the
 * sensor angle into 0, 90, -90 or 180 and writes the static screenRotation and rawRotation fields.
 * Other classes, such as the screen tracker, read those fields without holding an activity. The
 * listener is created in onCreate and disabled in onDestroy.
 */
package app.capture.ui;

import app.util.PermissionChecker;
import base.BaseActivity;
import androidx.core.app.ActivityCompat;
import res.StringIds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class BaseCameraActivity extends BaseActivity {
  protected final String simpleName = this.getClass().getSimpleName();
  /**
   * Shared by every instance and read statically; -1 means no orientation has been recorded yet,
   * so isUpright returns false until the listener sets 0.
   */
  public static int screenRotation = -1;
  public static int rawRotation = -1;
  private Toast toast;
  private OrientationListener orientationListener;


  public void cancelToast() {
    if (toast != null) {
      toast.cancel();
    }
  }

  private static void ignoreClick(DialogInterface dialog, int which) {

  }

  private void startPermissionActivity(String[] permissions,
                                       String message,
                                       int requestCode,
                                       DialogInterface dialog,
                                       int which) {
    try {
      // The target activity is resolved by name at run time; if it is absent the exception is only
      // printed and no permission request happens.
      Intent intent = new Intent(this, Class.forName("com.pelroria.camera.PermissionsActivity"));
      intent.putExtra("com.example.permission.extra_permission", permissions);
      intent.putExtra("message", message);
      ActivityCompat.startActivityForResult(
          this,
          intent,
          requestCode,
          null);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true at once when the checker reports nothing to request; otherwise it shows the
   * dialog and returns false, and the caller must wait for the activity result tied to
   * requestCode. Cancel only dismisses the dialog.
   */
  public boolean checkPermissions(int requestCode, String[] permission, String message) {
    PermissionChecker checker = new PermissionChecker(this);
    if (checker.needsRequest(permission)) {
      new AlertDialog.Builder(BaseCameraActivity.this)
          .setMessage(message)
          .setNegativeButton(getString(StringIds.cancel),
                  BaseCameraActivity::ignoreClick)
          .setPositiveButton(getString(StringIds.confirm),
                  (dialog,  which) -> startPermissionActivity(permission, message, requestCode, dialog, which)).show();
    } else {
      return true;
    }
    return false;
  }

  public void enableImmersiveMode() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    // Reapplies a fuller flag set on every visibility change, so bars the user swipes into view
    // are hidden again.
    getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        getWindow().getDecorView().setSystemUiVisibility(
               View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
      }
    });
  }

  public void showToast(String msg) {
    // One Toast per activity is reused and only given new text, so rapid calls replace the message
    // instead of queueing several toasts.
    if (toast == null) {
      toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    } else {
      toast.setText(msg);
      toast.setDuration(Toast.LENGTH_SHORT);
    }
    toast.show();
  }

  public static boolean isUpright() { return screenRotation == 0; }

  protected void onRotationChanged(int screenRotation, int rawRotation) { }
  protected boolean isOrientationListenerEnabled(){ return false; }

  private class OrientationListener extends OrientationEventListener {
    long lastChangeTime;
    public OrientationListener(Context context) { super(context); }
    @Override
    public void onOrientationChanged(int orientation) {
      long ts = System.currentTimeMillis();
      // Debounce: readings within 300 ms of the last accepted change are ignored entirely,
      // including for rawRotation.
      if (ts - lastChangeTime < 300) {
        return;
      }
      // Buckets: 30 or 340 give 0, 270 gives 90 and 90 gives -90; the boundary values 45, 135, 225
      // and 315, and the unknown reading -1, fall through to the last branch and give 180.
      if ((orientation >= 0 && orientation < 45) || orientation > 315) { //0˚
        rawRotation = 0;
        if (screenRotation != 0) {
          screenRotation = 0;
          onRotationChanged(0, 0);
          lastChangeTime = ts;
        }
      } else if (orientation > 225 && orientation < 315) {
        rawRotation = 90;
        if (screenRotation != 90) {
          screenRotation = 90;
          onRotationChanged(90, 90);
          lastChangeTime = ts;
        }
      } else if (orientation > 45 && orientation < 135) {
        // This branch and the 180 one only record rawRotation and restart the debounce window;
        // screenRotation and onRotationChanged are left untouched.
        rawRotation = -90;
        if (screenRotation != -90) {
          lastChangeTime = ts;
        }
      } else {
        rawRotation = 180;
        if (screenRotation != 180) {
          lastChangeTime = ts;
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enableImmersiveMode();
    // Subclasses opt in by overriding isOrientationListenerEnabled; it must return the same value
    // here and in onDestroy, because the listener exists only when it returned true at creation.
    if (isOrientationListenerEnabled()) {
      orientationListener = new OrientationListener(this);
      orientationListener.enable();
    }
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void setContentView(int resId) {
    super.setContentView(resId);
  }

  @Override
  protected void onStop() {
    // Cancels a toast that is still showing so it does not stay up after the screen is hidden.
    cancelToast();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (isOrientationListenerEnabled()) {
      orientationListener.disable();
    }
  }
}
