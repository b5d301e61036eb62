/*
 * Checks how ProcessPrefs builds its preferences name. With no running-process list, the name is
 * pref_net_okhttp_v2 followed by the id. Once the shadowed ActivityManager reports this pid as
 * org.game:push:x, the part after the package, push:x, is appended as _push_x.
 */
package app.process;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.Context;


import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ProcessPrefsTest {
    @Test
    public void prefNameCarriesTheProcessSuffix() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("pref_net_okhttp_v2app1", new ProcessPrefs(context, null, "app1").getPrefName());
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // The pid must be this process's own pid, or the entry would not be matched to the current
        // process.
        info.pid = android.os.Process.myPid();
        info.processName = "org.game:push:x";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow replaces the process list that ActivityManager returns for the rest of this
        // test.
        Shadows.shadowOf(am).setProcesses(Collections.singletonList(info));
        assertEquals("pref_net_okhttp_v2app1_push_x", new ProcessPrefs(context, null, "app1").getPrefName());
    }
}
