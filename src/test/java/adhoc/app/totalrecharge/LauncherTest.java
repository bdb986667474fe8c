/*
 * Checks that the manifest declares exactly one MAIN/LAUNCHER activity in the app's own package.
 * It then builds that activity through Robolectric with the same launch intent and checks that the
 * mobile, password and login button views of the login form are inflated.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The manifest's launcher starts and shows the login form. */
public class LauncherTest extends AppTestBase {

    @Test
    public void launcherFromManifestShowsLoginForm() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // The class is loaded from the resolved activity name, so the test follows whatever the
        // manifest declares and does not name the launcher itself.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        assertNotNull(activity.findViewById(R.id.loginMobile));
        assertNotNull(activity.findViewById(R.id.loginPassword));
        assertNotNull(activity.findViewById(R.id.loginButton));
    }
}
