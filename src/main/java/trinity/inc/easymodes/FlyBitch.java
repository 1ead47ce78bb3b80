/*
 * Keeps a draggable launcher icon floating over other apps; tapping it opens a panel of quick
 * actions, and dropping it on a cross stops the service. onCreate reads the Wi-Fi, Bluetooth and
 * mobile data state into the three check flags and button icons, adds the head and wires its touch
 * handler. openPanel swaps the head for a full-width background plus the panel and wires each
 * button, and every button or background tap puts the head back and removes both panel views, so
 * isopen tells onDestroy which views are attached. The lock button works with onSensorChanged,
 * which wakes the screen after a device-admin lock.
 */
package trinity.inc.easymodes;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class FlyBitch extends Service implements SensorEventListener {
	/**
	 * Counts ACTION_MOVE events since the last touch down; the cross is added when it passes 5, so
	 * move > 5 means the cross is attached, which ACTION_UP and onDestroy rely on before removing
	 * it.
	 */
	int move;
	/**
	 * isopen is true while the head is shown and the panel is not; the three check flags record
	 * the radio state read in onCreate and are flipped on each toggle without reading the state
	 * again.
	 */
	boolean isgpscheck, isbluecheck, iswificheck, isconnectcheck, isopen;
	/**
	 * params places the head from a top-left origin and is moved by drags, paramsback sizes the
	 * full-width background, and paramspanel centers the panel.
	 */
	WindowManager.LayoutParams params, paramsback, paramspanel;
	/**
	 * proximityCount counts proximity events and is reset after each batch of 11.
	 */
	int proximityCount = 0, width, height;
	/**
	 * flagLock is set only when the panel locked the screen. canUpdate goes false on stop so no further
	 * layout updates reach a head being removed.
	 */
	boolean flagLock, canUpdate;
	/**
	 * The same id is used for every post, so a new launcher notification replaces the earlier one
	 * instead of adding a second.
	 */
	public static int ID_NOTIFICATION = 2019;
	private InterstitialAd interstitialAd;
	private DevicePolicyManager mDevicePolicyManager;
	private ComponentName mComponentName;
	private LayoutInflater inflater;
	private View panel, background;
	private ImageView chatHead;
	private ImageView cross;
	private WindowManager windowManager;
	private Button homeButton, lockButton, wifiButton, bluetoothButton, dataButton, cameraButton, seventh, setting;
	private WifiManager mWifiManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Ad unit for the interstitial that onCreate loads and onDestroy shows if it is ready.
	 */
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	SensorManager sensorManager;
	@Override
	public IBinder onBind(Intent arg0) {
		// Only started, never bound; returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AD_UNIT_ID);

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
		// Starts true so drags move the head until stop clears it.
		canUpdate = true;
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// lockNow works only after the user has activated this receiver as a device admin, which
		// the lock button checks.
		mComponentName = new ComponentName(this, MyAdminReceiver.class);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
		Display display = windowManager.getDefaultDisplay();
		width = display.getWidth();  // deprecated
		height = display.getHeight();  // deprecated
		inflater = LayoutInflater.from(this);
		flagLock=false;
		// Centered panel window; FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
		paramspanel = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		paramspanel.alpha=30;
		paramspanel.gravity = Gravity.CENTER;


		// Panel and background are inflated once and reused each time openPanel adds them.
		panel = inflater.inflate(R.layout.chat_head, null);
		background=inflater.inflate(R.layout.back, null);
		homeButton = panel.findViewById(R.id.first);
		lockButton = panel.findViewById(R.id.second);
		wifiButton = panel.findViewById(R.id.third);
		bluetoothButton = panel.findViewById(R.id.fourth);
		dataButton = panel.findViewById(R.id.fifth);
		cameraButton = panel.findViewById(R.id.sixth);
		setting = panel.findViewById(R.id.setting);
		// Head and cross are built in code; the cross is attached only during a long drag.
		chatHead = new ImageView(this);
		cross = new ImageView(this);
		chatHead.setImageResource(R.drawable.launch);
		cross.setImageResource(R.drawable.cross);
		sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);

		// Sets each icon and flag from the live radio state; later clicks flip both from the flag
		// alone.
		if(mWifiManager.isWifiEnabled()) {
			wifiButton.setBackgroundResource(R.drawable.wifi);
			iswificheck=true;
		}
		else {
			wifiButton.setBackgroundResource(R.drawable.wifidi);
			iswificheck=false;
		}
		if(bluetoothAdapter.isEnabled()) {
			bluetoothButton.setBackgroundResource(R.drawable.blue);
			isbluecheck=true;
		}
		else {
			bluetoothButton.setBackgroundResource(R.drawable.bluedi);
			isbluecheck=false;
		}
		// mobileDataEnabled gives false when its reflective call fails, so the button then starts
		// with the disabled icon.
		if(mobileDataEnabled(getApplicationContext())) {
			dataButton.setBackgroundResource(R.drawable.connect);
			isconnectcheck=true;
		}
		else {
			dataButton.setBackgroundResource(R.drawable.connectdi);
			isconnectcheck=false;
		}

		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 100;
		// The head starts 100 px down at the left edge of the screen.
		windowManager.addView(chatHead, params);
		isopen=true;
		try {
			chatHead.setOnTouchListener(new OnTouchListener() {

				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;
				
				// Built once per listener; onTouch resets it to the top near the middle, 50 px
				// left of center, e.g. x = 490 on a 1080 px wide display.
				private WindowManager.LayoutParams paramscross= new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				public boolean onTouch(View v, MotionEvent event) {
					paramscross.gravity = Gravity.TOP | Gravity.LEFT;
					paramscross.x = ((display.getWidth()/2)-50);
					paramscross.y = 0;
					switch (event.getAction()) {
					// Stores the head and finger start points so each move sets the head to start
					// plus finger offset.
					case MotionEvent.ACTION_DOWN:
						move=0;
						initialX = params.x;
						initialY = params.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						// A short drag counts as a tap and opens the panel
						if(move<=5){
							openPanel();}
						// The cross exists only after more than five move events, so it is removed
						// and the count reset here.
						if(move>5) {
							windowManager.removeView(cross);
							move=0;
						}
						break;
					case MotionEvent.ACTION_MOVE:

						// Example: head at (0, 100) and finger moving from (40, 140) to (240, 300)
						// places the head at (200, 260).
						params.x = initialX + (int) (event.getRawX() - initialTouchX);
						params.y = initialY + (int) (event.getRawY() - initialTouchY);
						// Clamping applies to the head's top-left corner, so x stays within 0 to
						// the display width and y within 0 to the height, and the head can still
						// hang past the right or bottom edge.
						if (params.x < 0)
							params.x = 0;
						else if (params.x > display.getWidth()) {
							params.x = display.getWidth();

						}
						if (params.y < 0)
							params.y = 0;
						else if (params.y > display.getHeight()) {
							params.y = display.getHeight();

						}
						// Equality means the cross is added exactly once per drag, on the sixth
						// move event, before move reaches 6.
						if(move==5){
							windowManager.addView(cross, paramscross);
						}
						move+=1;
						if(canUpdate)
							windowManager.updateViewLayout(chatHead, params);
						Log.d("value x", Integer.toString(params.x));
						Log.d("value of cross x", Integer.toString(paramscross.x))	;
						Log.d("value y", Integer.toString(params.y));
						// Dropping the head onto the cross stops the service
						if(params.x>=(paramscross.x-50)&&(params.x<=(paramscross.x+50))&&(params.y<=(paramscross.y+100)))
						{

							// The hit zone is x within 50 px of the cross and y at most 100, so
							// with the cross at x = 490 a head at (500, 80) stops the service.
							stop();
						}
						break;

					}
					return false;
				}
			});

		} catch (Exception e) {

		}

	}
	/**
	 * canUpdate is cleared first so pending moves stop updating the head. stopSelf leads to onDestroy,
	 * which removes the views, and the notification lets the user start the service again.
	 */
	protected void stop() {
		canUpdate=false;
		stopSelf();
		createNotification();
	}



	/**
	 * Swaps the head for the background and panel; the listeners are set again on each open and
	 * replace those set on the same reused views before.
	 */
	protected void openPanel() {
		// Cleared so onDestroy removes the panel views rather than the head.
		isopen=false;
		move=0;
		windowManager.removeView(chatHead);		
		paramsback = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// The background goes in before the panel so the panel sits over it, and a tap on the
		// background outside the panel closes it.
		windowManager.addView(background,paramsback);
		windowManager.addView(panel, paramspanel);



		background.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {



				isopen=true;
				// The head is attached again before the panel views are removed, and every button
				// below closes the panel this same way.
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);






			}
		});

		homeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);

				Intent i=new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
				getBaseContext().startActivity(i);
			}
		});
		lockButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The proximity listener is registered before locking so onSensorChanged can wake
				// the screen later; it is registered even when the admin check fails.
				sensorManager.registerListener(FlyBitch.this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) , SensorManager.SENSOR_PROXIMITY);
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				boolean isAdmin = mDevicePolicyManager.isAdminActive(mComponentName);
				if(isAdmin) {			
					mDevicePolicyManager.lockNow();
					// Set only when a lock was really requested, so the sensor wakes the screen
					// only after this lock.
					flagLock=true;


				}
				else {
					Toast.makeText(getApplicationContext(), "Not Registered as admin", Toast.LENGTH_SHORT).show();
				}
			}
		});

		wifiButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				// The flag chooses the direction; toggleWiFi still compares with the live state
				// and skips a change that is not needed.
				if(!iswificheck)
				{toggleWiFi(true)	;
				wifiButton.setBackgroundResource(R.drawable.wifi);
				Toast.makeText(getApplicationContext(), "Wi-Fi Enabled!", Toast.LENGTH_LONG).show();
				iswificheck=true;
				}
				else {
					toggleWiFi(false);
					iswificheck=false;
					wifiButton.setBackgroundResource(R.drawable.wifidi);
					Toast.makeText(getApplicationContext(), "Wi-Fi Disabled!", Toast.LENGTH_LONG).show();
				}
			}
		});
		bluetoothButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				if(!isbluecheck) {
					bluetoothButton.setBackgroundResource(R.drawable.blue);
					Toast.makeText(getApplicationContext(), "Bluetooth Enabled!", Toast.LENGTH_LONG).show();
					bluetoothAdapter.enable()	;
					isbluecheck=true;
				}
				else {
					isbluecheck=false;
					bluetoothButton.setBackgroundResource(R.drawable.bluedi);	
					bluetoothAdapter.disable();
					Toast.makeText(getApplicationContext(), "Bluetooth Disabled!", Toast.LENGTH_LONG).show();

				}
			}			
		});
		dataButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				// Asks for the opposite of the current flag; the flag and icon flip below only
				// after the reflective call succeeds.
				if(!setMobileDataEnabled(FlyBitch.this.getApplicationContext(),!isconnectcheck))
					return;
				if(!isconnectcheck) {
					dataButton.setBackgroundResource(R.drawable.connect);
					Toast.makeText(getApplicationContext(), "Data Connection Enabled!", Toast.LENGTH_LONG).show();
					isconnectcheck=true;
				}
				else {
					isconnectcheck=false;
					dataButton.setBackgroundResource(R.drawable.connectdi);
					Toast.makeText(getApplicationContext(), "Data Connection Disabled!", Toast.LENGTH_LONG).show();

				}
			}			
		});
		cameraButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				// The restart notification is posted before stopping so the launcher can be
				// brought back after the camera is used.
				createNotification();
				stopSelf();
				Intent  intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		setting.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				isopen=true;
				windowManager.addView(chatHead, params);
				windowManager.removeView(panel);
				windowManager.removeView(background);
				// Opens the app's main screen while the head stays in place.
				Intent i = new Intent(FlyBitch.this.getApplicationContext(),MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);		
			}

		});
	}
	/**
	 * Does nothing when the radio already matches status.
	 */
	private void toggleWiFi(boolean status) {
		if (status && !mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);  
		} else if (!status && mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);  
		}
	}
	/**
	 * Reaches the ConnectivityManager's mService field by reflection and calls its
	 * setMobileDataEnabled(boolean). Every reflective failure is printed and gives false, so the
	 * caller keeps its flag and icon.
	 */
	private boolean setMobileDataEnabled(Context context, boolean enabled) {
		final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			final Class conmanClass = Class.forName(conman.getClass().getName());
			// getDeclaredField sees only fields declared on that exact runtime class, not those of
			// its superclasses.
			final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField.get(conman);
			final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;

	}
	/**
	 * Reads the setting through a hidden getMobileDataEnabled method; any exception leaves the
	 * default false.
	 */
	private boolean mobileDataEnabled(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			Class cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean)method.invoke(cm);
		} catch (Exception e) {
			// Some problem accessible private API
		}

		return mobileDataEnabled;


	}
	/**
	 * The pending intent starts this service again; FLAG_AUTO_CANCEL clears the notification when
	 * it is tapped, and FLAG_ONGOING_EVENT keeps it from being swiped away.
	 */
	public void createNotification()
	{  
		final Intent notificationIntent = new Intent(getApplicationContext(), FlyBitch.class);
		final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, 0);
		Notification notification = new Notification(R.drawable.launch, "Click to start launcher",System.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(), "Start launcher", "Click to start launcher", pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ID_NOTIFICATION, notification);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// isopen picks the attached set, because WindowManager.removeView throws for a view that
		// is not attached.
		if(isopen)
			windowManager.removeView(chatHead);
		else {
			if(panel!=null)
				windowManager.removeView(panel);
			if(background!=null)
				windowManager.removeView(background);
		}
		// The cross is still attached when the service stops mid-drag, as in a drop onto the
		// cross.
		if(move>5)
			windowManager.removeView(cross);
		// Removes the proximity listener when a lock is still waiting for enough sensor events.
		sensorManager.unregisterListener(this);
		// Shows the interstitial on the way out only if it finished loading.
		displayInterstitial();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY ) {
			proximityCount++;
			// The screen is woken only on the eleventh event after the last reset.
			if(proximityCount>10)
			{

				mDevicePolicyManager.isAdminActive(mComponentName);
				KeyguardManager km =(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				km.newKeyguardLock("activity_classname");
				PowerManager powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
				@SuppressWarnings("deprecation")
				final PowerManager.WakeLock wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
				// Wakes once per lock; clearing flagLock stops later batches of events from waking
				// the screen again.
				if(flagLock)	{
					wakeLock.acquire();
					Log.d("rub","yes");
					flagLock=false;
					// Keeps the screen bright for 4000 ms and then releases the wake lock; the
					// tick every 1000 ms does nothing.
					CountDownTimer timer=new CountDownTimer(4000, 1000) {
						public void onTick(long millisUntilFinished) {

						}	
						public void onFinish() {
							wakeLock.release();
						}
					};
					timer.start();
					// Unregistered after waking, so each lock must register the listener again;
					// without a pending lock, events keep counting and resetting.
					sensorManager.unregisterListener(this);
				}

				proximityCount=0;

			}
		}

	}

	/**
	 * Does nothing when no interstitial has loaded.
	 */
	public void displayInterstitial() {
		// If Interstitial Ads are loaded then show else show nothing.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();

		}
	}
}
