/*
 * STAND-IN HOST (not part of the SDK): the launcher activity of the host app in which the start
 * (HostStart) runs the SDK. It holds nothing of the SDK's; starting it is what brings the app to
 * the foreground.
 */
package standin.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
