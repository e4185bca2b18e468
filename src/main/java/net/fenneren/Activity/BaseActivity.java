package net.fenneren.Activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. It is an AppCompatActivity, so CameraUtil can show its appcompat
 * dialogs and start its pickers from it.
 */
public class BaseActivity extends AppCompatActivity {
}
