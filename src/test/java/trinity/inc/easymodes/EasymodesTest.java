/*
 * Drives MainActivity and the FlyBitch service under Robolectric and checks only what the system
 * records: started activities and services, windows held by the window manager, toasts,
 * notifications, sensor listeners and wake locks. Tests build the service with create() and then
 * reach its views through the shadow window manager, so create() must run before any helper that
 * reads views or the service field. Helpers build on each other: touch sends one event, drag
 * composes a down, some moves and an up, open treats drag(0) as a tap, and press opens and clicks.
 * setUp registers a proximity sensor before any service exists, so listener checks have a sensor
 * to match.
 */
package trinity.inc.easymodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.IConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher, the head and each of the panel's actions, through the app's own classes as the
 * system joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class EasymodesTest {
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Built the same way MainActivity builds its component, so it compares equal to the extra on
	 * the admin request, and activateAdmin marks exactly this component active.
	 */
	private final ComponentName admin = new ComponentName(application, MyAdminReceiver.class);
	private Sensor proximity;
	private ServiceController<FlyBitch> controller;
	private FlyBitch service;

	@Before
	public void setUp() {
		// A fresh sensor for each test: proximityEvents tags every event with it and the
		// hasListener checks match against it.
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensorManager()).addSensor(proximity);
	}

	private void create() {
		// Runs onCreate only. head() works right after this, so the head window exists before any
		// start command; only the launcher test goes on to call startCommand.
		controller = Robolectric.buildService(FlyBitch.class).create();
		service = controller.get();
	}

	private List<View> views() {
		// The shadow keeps the added views in the order they were added and drops removed ones,
		// which is why index 0 is taken as the head and index 1 as the cross.
		ShadowWindowManagerImpl windowManager = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	private ImageView head() {
		// The drawable check makes a wrong index fail here, instead of later tests silently
		// dragging a panel or the cross.
		ImageView head = (ImageView) views().get(0);
		assertEquals(R.drawable.launch, shadowOf(head.getDrawable()).getCreatedFromResId());
		return head;
	}

	private static WindowManager.LayoutParams params(View view) {
		return (WindowManager.LayoutParams) view.getLayoutParams();
	}

	private void touch(View head, int action, float x, float y) {
		// Both times and the meta state are zero, so successive events differ only in action and
		// coordinates.
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A drag from (0, 100) through the given number of moves down the left edge, then release. */
	private void drag(int moves) {
		// drag(0) is a plain tap at (0, 100). drag(5) ends at y = 100 + 20 * 5 = 200 and the panel
		// still opens, so five moves still count as a tap.
		View head = head();
		touch(head, MotionEvent.ACTION_DOWN, 0, 100);
		for (int i = 1; i <= moves; i++)
			touch(head, MotionEvent.ACTION_MOVE, 0, 100 + 20 * i);
		touch(head, MotionEvent.ACTION_UP, 0, 100 + 20 * moves);
	}

	private View panelButton(int id) {
		// Buttons sit inside the panel window, not at top level, so every window is searched. The
		// result is null while the panel is closed.
		for (View view : views())
			if (view.findViewById(id) != null)
				return view.findViewById(id);
		return null;
	}

	/** Taps the head and gives the panel's button. */
	private View open(int id) {
		drag(0);
		return panelButton(id);
	}

	private void press(int id) {
		// Each press opens the panel anew. The toggle tests keep a button from an earlier opening
		// and see its icon follow later presses, so the panel's views are reused across openings.
		open(id).performClick();
	}

	private static int icon(View button) {
		// Gives the drawable resource the background was created from, which is how each toggle
		// shows its state.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private SensorManager sensorManager() {
		return (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing has been posted under the service's notification id.
		return shadowOf(manager).getNotification(FlyBitch.ID_NOTIFICATION);
	}

	private void proximityEvents(int count) {
		// Each event reads 0 and has a distinct timestamp, 0 to count - 1. Calling this with 10
		// and then 1 sends the eleventh event the lock test waits for.
		for (int i = 0; i < count; i++)
			shadowOf(sensorManager()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).setTimestamp(i).build());
	}

	private void activateAdmin() {
		// Must run before MainActivity or the service is created, so that both see an active
		// admin.
		shadowOf((DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
	}

	@Test
	public void launcherAsksForDeviceAdminAndStartsTheHeadTopLeft() throws Exception {
		// MainActivity finishes in onCreate, so the launch ends there and shows no window.
		assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
		// No admin is active by default, so the first activity started is the admin request.
		Intent asked = shadowOf(application).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class));

		// The component asked for is a device admin that may lock the screen.
		ResolveInfo receiver = new ResolveInfo();
		// GET_META_DATA loads the receiver's device-admin metadata, which DeviceAdminInfo parses
		// to list the policies.
		receiver.activityInfo = application.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertTrue(new DeviceAdminInfo(application, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));

		Intent started = shadowOf(application).getNextStartedService();
		// The service is built from the intent the activity actually started, then given a start
		// command with flags 0 and start id 1.
		Robolectric.buildService(FlyBitch.class, started).create().startCommand(0, 1);
		WindowManager.LayoutParams params = params(head());
		assertEquals(0, params.x);
		assertEquals(100, params.y);
		assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
	}

	@Test
	public void launcherAsksNothingOfAnActiveAdmin() {
		activateAdmin();
		Robolectric.buildActivity(MainActivity.class).create();
		assertNull(shadowOf(application).getNextStartedActivity());
		assertEquals(FlyBitch.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void dragFollowsTheFingerAndShowsTheCrossOnceAfterTheFifthMove() {
		create();
		View head = head();
		touch(head, MotionEvent.ACTION_DOWN, 0, 100);
		for (int i = 1; i <= 5; i++)
			touch(head, MotionEvent.ACTION_MOVE, 10 * i, 100 + 30 * i);
		assertEquals(1, views().size());
		assertEquals(50, params(head).x);
		assertEquals(250, params(head).y);
		touch(head, MotionEvent.ACTION_MOVE, 60, 300);
		touch(head, MotionEvent.ACTION_MOVE, 70, 320);
		// Two further moves leave exactly two windows, so the cross is added only once.
		assertEquals(2, views().size());
		assertEquals(R.drawable.cross, shadowOf(((ImageView) views().get(1)).getDrawable()).getCreatedFromResId());
		// A release away from the cross removes it, opens no panel and does not stop the service.
		touch(head, MotionEvent.ACTION_UP, 70, 320);
		assertEquals(1, views().size());
		assertEquals(head, views().get(0));
		assertNull(panelButton(R.id.first));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void dragIsClampedToTheScreen() {
		create();
		View head = head();
		touch(head, MotionEvent.ACTION_DOWN, 0, 100);
		touch(head, MotionEvent.ACTION_MOVE, 5000, 5000);
		// Clamping uses the service's width and height fields themselves, not those values minus
		// the head size.
		assertEquals(service.width, params(head).x);
		assertEquals(service.height, params(head).y);
		touch(head, MotionEvent.ACTION_MOVE, -5000, -5000);
		assertEquals(0, params(head).x);
		assertEquals(0, params(head).y);
	}

	@Test
	public void dropOnTheCrossStopsAndPostsTheRestartNotification() throws Exception {
		create();
		View head = head();
		// For example, a width of 320 puts the cross at x = 110, and y = 50 is where the head is
		// moved.
		int crossX = service.width / 2 - 50;
		touch(head, MotionEvent.ACTION_DOWN, 0, 100);
		for (int i = 1; i <= 5; i++)
			touch(head, MotionEvent.ACTION_MOVE, 0, 100 + 20 * i);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The stop happens on this move, with no release sent; the cross shows and the service
		// stops on the same event.
		touch(head, MotionEvent.ACTION_MOVE, crossX, 50);
		assertEquals(2, views().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
		Notification notification = notification();
		assertEquals("Start launcher", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Destroying the service removes every window it added.
		controller.destroy();
		assertTrue(views().isEmpty());

		// A tap on the notification starts the launcher again.
		notification.contentIntent.send();
		assertEquals(FlyBitch.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tapOpensThePanelAndATapOutsideClosesIt() {
		create();
		View head = head();
		// Five moves keep the gesture a tap, so the panel replaces the head and two windows
		// remain.
		drag(5);
		assertFalse(views().contains(head));
		assertEquals(2, views().size());
		for (int id : new int[] {R.id.first, R.id.second, R.id.third, R.id.fourth, R.id.fifth, R.id.sixth, R.id.setting})
			assertNotNull(panelButton(id));
		// The first window is a full background; clicking it closes the panel and brings back only
		// the head.
		View background = views().get(0);
		background.performClick();
		assertEquals(List.of(head), views());
	}

	@Test
	public void homeClosesThePanelAndGoesHome() {
		create();
		View head = head();
		press(R.id.first);
		// Home closes the panel before it sends the home intent.
		assertEquals(List.of(head), views());
		Intent home = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void lockWithoutAdminOnlyTellsAndTheSensorWakesNothing() {
		create();
		press(R.id.second);
		assertEquals("Not Registered as admin", ShadowToast.getTextOfLatestToast());
		KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
		assertFalse(keyguard.isKeyguardLocked());
		// Without an admin the screen is not locked, but the proximity listener is still
		// registered.
		assertTrue(shadowOf(sensorManager()).hasListener(service, proximity));
		proximityEvents(11);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock == null || !wakeLock.isHeld());
		controller.destroy();
		// Destroying the service unregisters its sensor listeners.
		assertFalse(shadowOf(sensorManager()).hasListener(service));
	}

	@Test
	public void lockWithAdminLocksAndTheEleventhProximityEventWakesForFourSeconds() {
		activateAdmin();
		create();
		press(R.id.second);
		KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(keyguard.isKeyguardLocked());
		proximityEvents(10);
		// Ten events are not enough; no wake lock has been created yet.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		proximityEvents(1);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// The eleventh event acquires a wake lock and removes the listener, so later events do
		// nothing.
		assertFalse(shadowOf(sensorManager()).hasListener(service));
		ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
		assertTrue(wakeLock.isHeld());
		// The lock is still held at 3900 ms and released by 4100 ms, which brackets a four-second
		// hold.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void wifiToggleFollowsTheRealStateThenSwitches() {
		WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		create();
		View button = open(R.id.third);
		// The icon shows the real state when the panel opens, here disabled.
		assertEquals(R.drawable.wifidi, icon(button));
		button.performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifi, icon(button));
		assertEquals("Wi-Fi Enabled!", ShadowToast.getTextOfLatestToast());
		press(R.id.third);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifidi, icon(button));
		assertEquals("Wi-Fi Disabled!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothToggleFollowsTheRealStateThenSwitches() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		create();
		View button = open(R.id.fourth);
		// Bluetooth starts enabled, so the first click disables it.
		assertEquals(R.drawable.blue, icon(button));
		button.performClick();
		assertFalse(bluetooth.isEnabled());
		assertEquals(R.drawable.bluedi, icon(button));
		assertEquals("Bluetooth Disabled!", ShadowToast.getTextOfLatestToast());
		press(R.id.fourth);
		assertTrue(bluetooth.isEnabled());
		assertEquals(R.drawable.blue, icon(button));
		assertEquals("Bluetooth Enabled!", ShadowToast.getTextOfLatestToast());
	}

	/** A connectivity service that still has the hidden setter that recent platforms dropped. */
	public static class DataService extends IConnectivityManager.Default {
		Boolean enabled;

		public void setMobileDataEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	@Test
	public void dataToggleSwitchesThroughTheHiddenSetterAndChangesNothingWithoutIt() {
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// Maps the default data subscription to this manager, so that the enabled state set next
		// is the one the service reads.
		shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
		shadowOf(telephony).setDataEnabled(true);
		create();
		View button = open(R.id.fifth);
		assertEquals(R.drawable.connect, icon(button));
		// This platform lacks the setter: the panel closes and nothing claims a change.
		button.performClick();
		assertEquals(R.drawable.connect, icon(button));
		// Robolectric resets toasts between tests, so null means this click showed none.
		assertNull(ShadowToast.getTextOfLatestToast());

		DataService data = new DataService();
		// Swaps in the connectivity manager's internal service, so that reflection finds
		// setMobileDataEnabled.
		ReflectionHelpers.setField(application.getSystemService(Context.CONNECTIVITY_SERVICE), "mService", data);
		press(R.id.fifth);
		// Data started enabled, so the first press calls the setter with false.
		assertEquals(false, data.enabled);
		assertEquals(R.drawable.connectdi, icon(button));
		assertEquals("Data Connection Disabled!", ShadowToast.getTextOfLatestToast());
		press(R.id.fifth);
		assertEquals(true, data.enabled);
		assertEquals(R.drawable.connect, icon(button));
		assertEquals("Data Connection Enabled!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPostsTheNotificationStopsAndOpensTheCamera() {
		create();
		press(R.id.sixth);
		assertNotNull(notification());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Before opening the camera, the service posts its notification and stops itself.
		assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(application).getNextStartedActivity().getAction());
	}

	@Test
	public void settingsOpensMainActivity() {
		create();
		press(R.id.setting);
		// The settings button starts MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}
}
