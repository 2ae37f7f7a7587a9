package com.velnefen.velnefen.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that run beside MainActivity. activity is this instance, set in
 * onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    protected BaseActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    /**
     * The view that messages (snackbars) are anchored to.
     */
    protected View getRootView() {
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }
}
