/*
 * Stand-in for React Native's ReactActivity. The real one shows the JavaScript app's root view,
 * drawn by native code that does not load on this JVM; this one is a plain AppCompatActivity that
 * starts the application's ReactHost when it is created, as the real one does.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactHost host = ((ReactApplication) getApplication()).getReactHost();
        if (host != null) {
            host.start();
        }
    }
}
