/*
 * Shows the permission_popup layout as its own screen. Tapping OK stores "Y" under
 * showPermissionPopup and callPermissionCheck in shared preferences, then closes the screen.
 * commit() writes synchronously before finish(), so whichever screen resumes next can already read
 * both flags.
 */
package com.fenralio.android.allways.Popup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenralio.android.allways.R;

public class PermissionPopupActivity extends Activity {

    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_popup);

        btn_ok = (Button) findViewById(R.id.btn_permission_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both flags go to the "pref" file.
                SharedPreferences permission_pref = getSharedPreferences("pref",MODE_PRIVATE);
                SharedPreferences.Editor permission_edit = permission_pref.edit();

                permission_edit.putString("showPermissionPopup","Y");
                permission_edit.putString("callPermissionCheck","Y");
                permission_edit.commit();

                finish();
            }
        });


    }
}
