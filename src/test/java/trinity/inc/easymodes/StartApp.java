package trinity.inc.easymodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start command, in Robolectric, this app's host here: the launcher starts MainActivity, the
 * system creates and starts the service it asked for, then what is on screen is printed. It is an
 * example, not a test: it asserts nothing and the normal test run leaves it out.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application application = RuntimeEnvironment.getApplication();
		// MainActivity finishes in onCreate, so the launch ends there and shows no window.
		Robolectric.buildActivity(MainActivity.class).create();
		Intent service = shadowOf(application).getNextStartedService();
		Robolectric.buildService(FlyBitch.class, service).create().startCommand(0, 1);

		ShadowWindowManagerImpl windowManager = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windowManager.getViews()) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
			System.out.println("on screen: " + view.getClass().getSimpleName() + " at x=" + params.x + ", y=" + params.y);
		}
		Intent asked = shadowOf(application).getNextStartedActivity();
		System.out.println("asked for: " + (asked == null ? "nothing" : asked.getAction() + " "
				+ asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class)));
	}
}
