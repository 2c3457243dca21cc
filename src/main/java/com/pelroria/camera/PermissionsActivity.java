/*
 * Asks for the permissions passed to it and reports the outcome with setResult, then finishes. The
 * check on savedInstanceState keeps a recreated activity from sending a second request.
 */
package com.pelroria.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the permissions it is given and answers 0 when all are granted. On a refusal it shows
 * the message it was started with and answers 1.
 */
public class PermissionsActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "com.example.permission.extra_permission";
    public static final String EXTRA_MESSAGE = "message";

    public static void start(Activity activity, int requestCode, String message, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_MESSAGE, message);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity does not issue a second request.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An answer with fewer results than requested permissions counts as a refusal, with no
        // message shown. Android gives an empty array when the request is interrupted.
        if (grantResults.length < getIntent().getStringArrayExtra(EXTRA_PERMISSIONS).length) {
            setResult(1);
            finish();
            return;
        }
        // One denied entry is enough. With results granted, denied, granted, the loop stops at the
        // second entry and returns 1.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getIntent().getStringExtra(EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
                setResult(1);
                finish();
                return;
            }
        }
        setResult(0);
        finish();
    }
}
