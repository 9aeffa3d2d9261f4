/*
 * Starts the activity whose class name arrives in the "mUrl" extra, resolved through
 * Class.forName, and then closes itself.
 */
package io.github.elnerix.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

public class InAppRedirection extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getIntent().getExtras();
            String activityClassName = bundle.getString("mUrl");
            if (activityClassName != null) {
                Intent intent = new Intent(this, Class.forName(activityClassName));
                this.startActivity(intent);
            }else {
                Log.e("mUrl", "null");
            }

        } catch (Exception e) {
        }
        // finish runs on every path, even after a failed class lookup, so this activity never
        // stays open.
        finish();
    }
}
