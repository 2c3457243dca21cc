package com.pelroria.camera;

import android.app.Activity;

public class SignInActivity extends Activity {

    /**
     * The terms must be accepted before the app is used, so HomeActivity asks until the answer
     * is stored.
     */
    public static boolean needsPrivacyConsent() {
        return true;
    }
}
