/*
 * Relays a launching link to MainActivity. It turns the launching intent's data URI into a
 * "linkUrl" string extra, which is empty when there is no URI, then starts MainActivity and closes
 * itself, so it does not remain in the back stack.
 */
package com.fenralio.android.allways.Gateway;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenralio.android.allways.MainActivity;

import net.fenneren.Activity.BaseActivity;

public class GateWayActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            Uri linkUri = getIntent().getData();
            String linkUrl = "";

            if(linkUri != null){
                linkUrl = String.valueOf(linkUri);
            }

            Intent intent = new Intent(GateWayActivity.this, MainActivity.class);
            intent.putExtra("linkUrl", linkUrl);
            startActivity(intent);
            finish();
        }catch(Throwable t){
            t.printStackTrace();
        }

        finish();
    }
}
