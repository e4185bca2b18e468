/*
 * Opens IntroActivity and finishes at once, so going back from the intro screen does not return
 * here.
 */
package com.fenralio.android.allways;

import android.content.Intent;
import android.os.Bundle;

import net.fenneren.Activity.BaseActivity;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }
}
