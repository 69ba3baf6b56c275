/*
 * Hosts a native game engine inside an Android activity. A touch-forwarding SurfaceView hands its
 * surface and input events to NativeBindings, and the lifecycle callbacks are passed in a fixed
 * order to the native side and to a set of module objects. Native code talks back through
 * sendMessage, which stores a Bundle in MessageHandler and posts a delayed Message whose id is the
 * key to that Bundle. dispatch then runs the named command, such as the browser, email, keyboard
 * dialog, notifications, screen recording or sensors, or hands it to registered listeners. HTTP
 * requests run on their own thread and stream the response into NativeBindings.HTTPPostData;
 * screen recording needs requestScreenCapture and a result with code 789 before startRecording can
 * work.
 */
package com.privera.android.horque;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatEditText;

import com.android.privera.hhganalytics.HeliosNative;
import com.privera.android.horque.modules.AnalyticsModule;
import com.privera.android.horque.modules.EmptyModule;
import com.privera.android.horque.modules.FacebookHandler;
import com.privera.android.horque.modules.HelpshiftBridge;
import com.privera.android.horque.modules.KochavaModule;
import com.privera.android.horque.modules.SupersonicBridge;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.fmod.FMOD;

/**
 * Keeps a static instance so the static entry points can reach the live activity. onCreate sets it
 * and onDestroy clears it, so while no activity exists sendMessage only logs and flushMessages
 * does nothing.
 */
public class HorqueActivity extends HorqueSKUActivity implements SurfaceHolder.Callback {
	private static HorqueActivity instance = null;
	/**
	 * Static, so initNativeState runs once per process, not once per activity; an activity
	 * recreated in the same process reuses the values already stored in NativeBindings.
	 */
	private static boolean firstRun = true;
	
	// Message listeners
	private ArrayList<ActivityCallback> listeners = null;
	/**
	 * The listener list is created on first use and keeps duplicates. dispatch asks the listeners,
	 * in insertion order, only about commands it does not handle itself, and it stops at the first
	 * one that returns true.
	 */
	@Override
	public void addListener(ActivityCallback listener) {
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}
	
	/**
	 * Removes one occurrence; it does nothing if no listener was ever added.
	 */
	@Override
	public void removeListener(ActivityCallback listener) {
		if (listeners != null)
			listeners.remove(listener);
	}
	
	/**
	 * Overrides the two-argument form so that a failure to launch is swallowed instead of thrown,
	 * and the caller gets no sign of it. The three-argument form used by the email command is not
	 * routed through here, so that path keeps its own try block.
	 */
	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			// Ignore failures to start the activity.
		}
	}
	
	/**
	 * Follows onResume and onPause only; both set the flag before calling super.
	 */
	@Override
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Uses the same MessageHandler as sendMessage, so scheduled events also end up in dispatch.
	 */
	@Override
	protected void scheduleEvent(String what, long delayMS, Object... variableArgs) {
		messageHandler.enqueue(what, delayMS, variableArgs);
	}
	
	/**
	 * Created in onCreate and used by the static sendMessage and flushMessages through the
	 * instance field.
	 */
	private MessageHandler messageHandler = null;
	/**
	 * The setter and getter share the class lock. sendMessage and flushMessages read the field
	 * once into a local, so each call works with a single reference even if onDestroy clears the
	 * field meanwhile.
	 */
	public static synchronized void setInstance(HorqueActivity activity) {
		instance = activity;
	} 
	
	public static synchronized HorqueActivity getInstance() {
		return instance;
	}
	
	/**
	 * Can be called from any thread: enqueue stores the arguments and posts an id, and dispatch
	 * runs when the handler processes it. With no live activity the message is dropped with a
	 * warning and is never queued for later.
	 */
	public static void sendMessage(String what, long delayMS, Object... variableArgs) {
		HorqueActivity activity = instance;
		if (activity != null) {
			activity.messageHandler.enqueue(what, delayMS, variableArgs);
		} else
			Log.w("Horque-SendMessage", "No activity to recieve message: "+what);
	}
	
	/**
	 * Delivers, on the calling thread, every pending message whose delay has already passed, ahead
	 * of the handler's own timing. When the handler later receives those ids it finds them gone
	 * and skips them.
	 */
	public static void flushMessages() {
		HorqueActivity activity = instance;
		if (activity != null)
			activity.messageHandler.flush(false);
	}
	
	/**
	 * Parent of the SurfaceView, the in-app web view and the video overlay; it is public so code
	 * outside this class can add views too.
	 */
	public FrameLayout rootLayout = null;
	private SurfaceView surfaceView = null;
	
	/**
	 * The keyboard dialog being shown, or null. onPause dismisses it after sending
	 * KEYBOARD_CANCELED, and every path that closes it sets it back to null.
	 */
	private AlertDialog dialog = null;
	/**
	 * Static, so the dev-build storage permission request in onResume happens at most once per
	 * process.
	 */
	static boolean permissionsRequested = false;
	/**
	 * Set when the email chooser is launched; the next onResume sends EMAIL_CLIENT_FINISHED with
	 * true and clears the flag.
	 */
	private boolean emailLaunched = false;
	/**
	 * Seeded from the clock cut down to an int and incremented for each scheduled notification.
	 * Each value is both the request code of the alarm's PendingIntent and a key in the
	 * notifications preferences, which lets onResume rebuild and cancel those alarms.
	 */
	private int notificationId = (int)System.currentTimeMillis();
	private boolean paused = false;
	
	private MemoryInfo memoryInfo = null;
	private ActivityManager activityManager = null;
	private Toast toast = null;
	private Runnable uiVisibilityRunnable = null;
	/**
	 * Last focus state seen. onResume resumes native only when this is true; otherwise the resume
	 * waits for onWindowFocusChanged(true).
	 */
	private boolean windowFocused = false;
	/**
	 * True while NativeBindings.OnPause has been sent without a matching OnResume. It starts true,
	 * so the first OnResume is sent only once the activity is both resumed and focused. onResume,
	 * onWindowFocusChanged, onPause and onStop all check it, so native gets pause and resume calls
	 * in strict turns.
	 */
	private boolean nativePaused = true;
	/**
	 * Set by requestScreenCapture and used in handleProjectionResult to turn a granted result into
	 * a MediaProjection.
	 */
	private MediaProjectionManager projectionManager;


    /**
     * Each call starts a new thread and returns at once. Response bytes go to
     * NativeBindings.HTTPPostData in chunks of up to 8192; if that returns false, the transfer
     * stops and HTTPPostComplete is never called. Otherwise HTTPPostComplete follows with the
     * error flag and status code: 703 after a socket timeout, and 0 when the failure came before a
     * status was read. A malformed URL reports error false with code 0.
     */
    public static void sendHttpRequest(final long clientId, final String hostname, final String path, final String method, final byte[] body, Integer[] fileOffsets, String[] filenames, String[] headers) {
    
      Runnable networkingTask = new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                int responseCode = 0;
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                
                // Build the connection request
                try {
                    Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CONNECTING TO ["+hostname+"] ["+path+"]");
                    URL url = new URL(hostname + '/' + path);
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    // Five minutes (300000 ms) for connecting and for each read.
                    connection.setReadTimeout(5*60*1000);
                    connection.setConnectTimeout(5*60*1000);
                    connection.setUseCaches(false);
                    
                    // Apply the request headers
                    for(String header : headers) {
                        // Each header is split at its first colon, and the value starts two
                        // characters after it, skipping the expected space. "Accept: text/plain"
                        // gives key "Accept" and value "text/plain". A header with no colon, or
                        // with the colon at index 0, is skipped.
                        int index = header.indexOf(":");
                        if(index > 0) {
                            String key = header.substring(0, index);
                            String value = header.substring(index +2);
                            connection.setRequestProperty(key, value);
                        }
                    }
                    
                    // Override content encoding
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    // Only an exact, case-sensitive "POST" sends a body. setRequestMethod is
                    // called only in the multipart branch, so any other method string leaves the
                    // connection at its default GET.
                    boolean isPost = method.equals("POST");
                    if(isPost) {
                        connection.setDoOutput(true);
                        
                        // With no file offsets the whole body goes out as JSON; otherwise it is
                        // split into multipart file parts as described below.
                        if(fileOffsets.length <= 0) {
                            connection.setRequestProperty("Content-Type", "application/json");
                            output = connection.getOutputStream();
                            output.write(body);
                        } else {
                            // Encode the body data as a multi part form post
                            final String boundary = "*H*O*T*H*E*A*D*";
                            final String crlf = "\r\n";
                            final String twoHyphens = "--";
                            
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Cache-Control", "no-cache");
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            
                            // Prepare data stream
                            output = connection.getOutputStream();
                            DataOutputStream request = new DataOutputStream(output);
                            
                            // Add payload data segments
                            int offset = 0;
                            // fileOffsets holds the start offset of each part within body, and part i
                            // runs to the next offset, or to the end of body for the last part.
                            // For example, with a body of length 100 and offsets {0, 40}, part 0
                            // is 40 bytes (0 to 40) and part 1 is 60 bytes (40 to 100). filenames
                            // must have at least as many entries as fileOffsets.
                            for(int i = 0; i < fileOffsets.length; i++) {
                                String file = filenames[i];
                                int segmentLength = (i+1 >= fileOffsets.length ? body.length : fileOffsets[i+1]) - offset;
                                // guessContentTypeFromName can return null for an unknown
                                // extension, and string concatenation then writes the text "null"
                                // as the part's Content-Type.
                                String mimeType = URLConnection.guessContentTypeFromName(file);
                                
                                request.writeBytes(twoHyphens + boundary + crlf);
                                request.writeBytes("Content-Disposition: form-data;");
                                request.writeBytes("name=\"file\";");
                                request.writeBytes("filename=\"" + file + "\"" + crlf);
                                request.writeBytes("Content-Type: " + mimeType + crlf);
                                request.writeBytes("Content-Transfer-Encoding: binary" + crlf);
                                request.writeBytes(crlf);
                                request.write(body, offset, segmentLength);
                                request.writeBytes(crlf);
                                
                                offset += segmentLength;
                            }
                            // A blank line and then the boundary with two trailing hyphens close
                            // the multipart body.
                            request.writeBytes(crlf);
                            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                            request.flush();
                            request.close();
                        }
                    }
                    connection.connect();
                    
                    // Get the response.
                    responseCode = connection.getResponseCode();
                    
                    // Has the send redirected?
                    if(!isPost && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                        String location = connection.getHeaderField("Location");
                        URL redirectUrl = new URL(location);
                        connection = (HttpURLConnection)redirectUrl.openConnection();
                    }
                    // Statuses of 400 and above are read from the error stream, so native code
                    // also receives the body of a failed response.
                    input = (responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    String contentEncoding = connection.getContentEncoding();
                    // Only the exact encoding "gzip" is unwrapped; the decompressed bytes are what
                    // reach HTTPPostData.
                    if(contentEncoding != null && contentEncoding.equals("gzip"))
                        input = new GZIPInputStream(new BufferedInputStream(input));
                    
                    byte[] buffer = new byte[8192];
                    int count;
                    // Forward the data we recieve to the native code until we get it all.
                    while((count = input.read(buffer)) > 0) {
                        // A false return from native ends the transfer: the streams are closed and
                        // the thread returns without reporting completion.
                        if(!NativeBindings.HTTPPostData(clientId, buffer, count)) {
                            connection.disconnect();
                            if(input != null) input.close();
                            if(output != null) output.close();
                            return;
                        }
                    }
                    
                } catch(MalformedURLException e) {
                    Log.e("Horque", "***ERROR: Malformed URL sent to HTTPSendJSONRequest  :  "+hostname+"\n" + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                } catch(SocketTimeoutException e) {
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                    // Not an HTTP status: it marks a socket timeout for the native side.
                    responseCode = 703;
                } catch(Exception e) {
                    Log.e("Horque", "HTTPSendJSONRequest ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                }
                
                // Clean up
                try {
                    // Cleanup runs on every path except the early return above, and a failure here
                    // also marks the request as an error.
                    if(connection != null) connection.disconnect();
                    if(input != null) input.close();
                    if(output != null) output.close();
                } catch(Exception e) {
                    Log.e("Horque", "Connection Close ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
                    e.printStackTrace();
                    error = true;
                }
                
                // Report back results.
                Log.d("Horque", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> RESULTS: "+error+", "+responseCode);
                NativeBindings.HTTPPostComplete(clientId, error, responseCode);
            }
        };
        
        new Thread(networkingTask).start();
    }
    
   
	/**
	 * The three memory queries refill the shared memoryInfo created in onCreate, so they need
	 * onCreate to have run. Available memory at or below the system threshold counts as low.
	 */
	public boolean isLowMemory() {
		activityManager.getMemoryInfo(memoryInfo);
		return (memoryInfo.availMem <= memoryInfo.threshold);
	}
	
	public long getAvailableMemory() {
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}
	
	/**
	 * Used memory is total RAM minus available RAM; any Throwable while reading leaves the result
	 * at 0.
	 */
	public long getUsedMemory() {
		activityManager.getMemoryInfo(memoryInfo);
		long usedMemory = 0;
		try {
			usedMemory = memoryInfo.totalMem - memoryInfo.availMem;
		} catch(Throwable t) {}
		return usedMemory;
	}
	
	/**
	 * Converts each axis from pixels to inches using its dpi and compares the squared diagonal
	 * with 25, which is 5 inches squared. For 1080×1920 at 440 dpi on both axes: 2.45 and 4.36
	 * inches, and 6.03 + 19.04 = 25.07, so the screen counts as large.
	 */
	public boolean isLargeScreen() {
	    DisplayMetrics metrics = new DisplayMetrics();
		getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		// Diagonal of at least 5 inches
		return (xInches*xInches + yInches*yInches >= 25.0);
	}
	
	/**
	 * Passes a broadcast on to two modules: the media module's onReceive and the other module's
	 * referral hook.
	 */
	public void onBroadcastReceived(Context context, Intent intent) {
		if(mediaModule != null)
			mediaModule.onReceive(context, intent);
		if(kochavaModule != null)
			kochavaModule.onReferralReceived(context, intent);
	}
	
	// Modules
	private EmptyModule dataModule = new EmptyModule();
	/**
	 * Most modules are EmptyModule instances, but each still gets lifecycle calls. Each callback
	 * below calls its own subset of them; for example, only billing gets onRestart and only three
	 * get onStart.
	 */
	private EmptyModule billingModule = new EmptyModule();
	private HelpshiftBridge helpshiftBridge = new HelpshiftBridge();
	private EmptyModule networkModule = new EmptyModule();
	private EmptyModule audioModule = new EmptyModule();
	private KochavaModule kochavaModule = new KochavaModule();
	private EmptyModule displayModule = new EmptyModule();
	private FacebookHandler facebookHandler = new FacebookHandler();
	private EmptyModule sensorModule = new EmptyModule();
	private AnalyticsModule analytics = new AnalyticsModule();
	private EmptyModule mediaModule = new EmptyModule();
	private SupersonicBridge supersonicBridge = new SupersonicBridge();
	
	/**
	 * Order matters. The static instance and receiver link are set first, native state is filled
	 * once per process, and the message handler is created before the modules and
	 * NativeBindings.OnCreate run. Deep links from the launch intent are stored in
	 * NativeBindings.deepLink before OnPreCreate is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialize the activity
		super.onCreate(savedInstanceState);
		HorqueReceiver.setActivity(this);
		analytics.initialize(this);
		HorqueActivity.setInstance(this);
		
		if(firstRun) {
			initNativeState();
			firstRun = false;
		}
		
		memoryInfo = new MemoryInfo();
		activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE); 
		NativeBindings.SetAssetManager(getAssets());
		

		messageHandler = new MessageHandler();
		 
		// The runnable re-applies these immersive full-screen flags. onKeyDown posts it 500 ms
		// after a volume key press; on older versions it stays null and is never posted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiVisibilityRunnable = new Runnable() {
	        	@Override
	            public void run() {
	        		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	            }
	        };
		}
		
		// Setup the input handler
		surfaceView = new SurfaceView(this){
			// A move reports every pointer, while down and up events report only the pointer that
			// changed, with true for press and false for release. For example, a second finger
			// with id 1 lifting at (300, 500) sends TOUCH_TOUCH 300, 500, 1, false. Coordinates
			// are truncated to int, and a negative x is also treated as a release.
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int touchIndex = event.getActionIndex();
				int touchID = event.getPointerId(touchIndex);
				int touchX = (int)event.getX(touchIndex);
				int touchY = (int)event.getY(touchIndex);
				// Releases, cancels and negative positions end the touch.
				if(touchX >= 0 && event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL && event.getActionMasked() != MotionEvent.ACTION_OUTSIDE) {
					if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
						// Handle all moves together.
						for(int i=0;i<event.getPointerCount();i++) {
							touchID = event.getPointerId(i);
							touchX = (int)event.getX(i);
							touchY = (int)event.getY(i);
							NativeBindings.SendNativeMessage("TOUCH_MOVE", touchX, touchY, touchID);
						}
					} else if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
						NativeBindings.SendNativeMessage("TOUCH_TOUCH", touchX, touchY, touchID, true);
					else
						Log.d("Horque-SurfaceView", "onTouchEvent() : unknown touch event");
				} else
					NativeBindings.SendNativeMessage("TOUCH_TOUCH", touchX, touchY, touchID, false);
				// Consuming every event keeps the rest of each gesture coming to this view.
				return true;
			}
		};
		surfaceView.setBackgroundColor(Color.TRANSPARENT);
		// Registers the activity for surface callbacks, which pass the Surface and its size to
		// NativeBindings.
		surfaceView.getHolder().addCallback(this);
		
		// Setup the layout
		rootLayout = new FrameLayout(this);
		RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.addView(surfaceView);
		// The screen may sleep until native sends DISABLE_IDLE_TIMER, which switches
		// keep-screen-on on the SurfaceView.
		rootLayout.setKeepScreenOn(false);
		setContentView(rootLayout,surfaceParams);

		// Check if we're currently linking to a deep link
		Intent intent = getIntent();
		if (intent != null) {
			Uri linkURI = intent.getData();
			Bundle extras = intent.getExtras();
			
			// A data URI takes precedence over a DeepLink extra. Each one clears the buffer before
			// appending, and a missing or empty extra leaves the buffer as it was.
			if(linkURI != null) {
				NativeBindings.deepLink.delete(0, NativeBindings.deepLink.length()+1);
				NativeBindings.deepLink.append(linkURI.toString());
			} else if (extras != null) {
				String deeplink = extras.getString("DeepLink");

				if (deeplink != null && !deeplink.isEmpty()) {
					NativeBindings.deepLink.delete(0, NativeBindings.deepLink.length()+1);
					NativeBindings.deepLink.append(deeplink);
				}
			}
		}
		
		// Initialize the modules
		NativeBindings.OnPreCreate();
		// Modules are created here in the same order that onDestroy later releases them, after
		// OnPreCreate and before NativeBindings.OnCreate.
		dataModule.onCreate(this, savedInstanceState);
		billingModule.onCreate(this, savedInstanceState);
		helpshiftBridge.onCreate(this, savedInstanceState);
		
		networkModule.onCreate(this, savedInstanceState);
		audioModule.onCreate(this, savedInstanceState);
		kochavaModule.onCreate(this, savedInstanceState);
		displayModule.onCreate(this, savedInstanceState);
		facebookHandler.init(this, savedInstanceState);
		sensorModule.onCreate(this, savedInstanceState);
		mediaModule.onCreate(this, savedInstanceState);
		supersonicBridge.onCreate(this, savedInstanceState);
		
		HeliosNative.onCreate(this);
		
		checkPushRegistration();
		// Check the storage capabilities.
		checkStorage();
		
		// checkStorage's result is ignored, so native OnCreate still runs when the storage check
		// has shown its exit dialog.
		NativeBindings.OnCreate(this);

		// Setup recorder
		setupRecorder();
	}
	
	/**
	 * Only the billing module gets onRestart; native hears OnRestart after it.
	 */
	@Override
	protected void onRestart() {
		analytics.log("Horque-Activity", "onRestart()");
		super.onRestart();
		
		// Update the billing module.
		billingModule.onRestart();
		NativeBindings.OnRestart();
	}
	

	/**
	 * FMOD is initialised on every start and closed on every onStop, so audio setup follows the
	 * activity's visible periods rather than its whole life.
	 */
	@Override
	protected void onStart() {
		analytics.log("Horque-Activity", "onStart()");
		super.onStart();
		
		// Activate some modules
		dataModule.onStart();
		audioModule.onStart();
		displayModule.onStart();
		FMOD.init(this);
		
		NativeBindings.OnStart();
	}
	
	/**
	 * Besides resuming the modules, this clears every shown notification, cancels every alarm
	 * recorded by scheduleNotification and then empties that record. A scheduled local
	 * notification therefore fires only if the activity is not resumed before its time.
	 */
	@Override
	protected void onResume() {
		paused = false;
		
		// Dev builds request the storage permissions.
		if (NativeBindings.IsDevServer() && !HorqueActivity.permissionsRequested) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
			requestPermissionsIfNeeded(permissions, thirdRequestCode);
			
			permissionsRequested = true;
		}
		
		analytics.log("Horque-Activity", "onResume()");
		super.onResume();
		
		// Resume the modules
		billingModule.onResume();
		displayModule.onResume();
		sensorModule.onResume();
		dataModule.onResume();
		mediaModule.onResume();
		supersonicBridge.onResume();
		
		// If the email client was launched, handle that now
		if (emailLaunched) {
			NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", true);
			emailLaunched = false;
		}

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		SharedPreferences preferences;
		Editor editor;
		
		// AlarmManager finds an alarm by request code plus the intent's action and target class;
		// extras take no part in that match, so this bare intent can cancel alarms scheduled with
		// full extras.
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent cancelIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
		cancelIntent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
		preferences = getSharedPreferences("notifications", Context.MODE_PRIVATE);
		Map<String, ?> notifications = preferences.getAll();
		for(Entry<String, ?> entry : notifications.entrySet()){
			 // Each stored value is the int id written by scheduleNotification, and it is used
			 // again here as the request code.
			 PendingIntent pending = PendingIntent.getBroadcast(this, (Integer) entry.getValue(), cancelIntent, PendingIntent.FLAG_ONE_SHOT);
			 try {
				alarmManager.cancel(pending);
			} catch (Exception e) {
				Log.e("Horque-Notification", entry.getValue() + " not cleared, " + e.toString());
			}

		}
		editor = preferences.edit();
		editor.clear();
		editor.apply();
		
		// Only resume if the main thread was paused.
		if (nativePaused && windowFocused) {
			NativeBindings.OnResume();
			nativePaused = false;
		}
	}
	
	/**
	 * A visible keyboard dialog is cancelled first, so native receives KEYBOARD_CANCELED before
	 * OnPause; the modules are paused after native.
	 */
	@Override
	protected void onPause() {
		paused = true;
		
		analytics.log("Horque-Activity", "onPause()");
		super.onPause();
		
		if (dialog != null) {
			NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
			dialog.dismiss();
			dialog = null;
		}

		// Only pause if the main thread was running.
		if (!nativePaused) {
			NativeBindings.OnPause();
			nativePaused = true;
		}

		displayModule.onPause();
		sensorModule.onPause();
		billingModule.onPause();
		facebookHandler.onPause();
		dataModule.onPause();
		mediaModule.onPause();
		supersonicBridge.onPause();
	}
	
	/**
	 * onWindowFocusChanged can resume native after onPause has run, so native is paused again here
	 * and OnPause always comes before OnStop.
	 */
	@Override
	protected void onStop() {
		if (!nativePaused) {
			Log.d("Horque-Activity", "onStop called before main thread paused");
			NativeBindings.OnPause();
			nativePaused = true;
		}
		
		analytics.log("Horque-Activity", "onStop()");
		super.onStop();
		
		// Notify the native code
		NativeBindings.OnStop();
		
		// Deactivate some modules.
		dataModule.onStop();
		audioModule.onStop();
		billingModule.onStop();
		displayModule.onStop();
		FMOD.close();
	}
	
	/**
	 * After native OnDestroy, every pending message is delivered, including those whose delay has
	 * not passed yet. The gravity listener is unregistered whether or not it was ever registered.
	 */
	@Override
	protected void onDestroy() {
		analytics.log("Horque-Activity", "onDestroy()");
		super.onDestroy();
		NativeBindings.OnDestroy();
		messageHandler.flush(true);
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
		
		// Release modules
		dataModule.onDestroy();
		billingModule.onDestroy();
		helpshiftBridge.onDestroy();
		
		networkModule.onDestroy();
		audioModule.onDestroy();
		kochavaModule.onDestroy();
		displayModule.onDestroy();
		facebookHandler.release();
		sensorModule.onDestroy();
		mediaModule.onDestroy();
		supersonicBridge.onDestroy();

		// Clear the singleton reference.
		HorqueActivity.setInstance(null);
	}

	/**
	 * Deep links are read only from the launch intent in onCreate; this override only calls super.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		  super.onNewIntent(intent);
	}
	
	/**
	 * Never calls super, so the back key does not finish the activity; what it does is left to
	 * native through TOUCH_BACK.
	 */
	@Override
	public void onBackPressed() {
		NativeBindings.SendNativeMessage("TOUCH_BACK");
	}
	
	/**
	 * Every trim level, even a mild one, is reported to native as the same LOW_MEMORY message that
	 * onLowMemory sends.
	 */
	@Override
	public void onTrimMemory(int level) {
		NativeBindings.SendNativeMessage("LOW_MEMORY");
		logMessage("Horque", "Device is trimming memory!");
	}
	
	@Override
	public void onLowMemory() {
		NativeBindings.SendNativeMessage("LOW_MEMORY");
		logMessage("Horque", "Device is low on memory!");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event ){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				getWindow().getDecorView().postDelayed(uiVisibilityRunnable, 500);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only real changes of focus are handled. Gaining focus re-applies immersive mode and resumes
	 * native if it was paused, even while the activity itself is paused. Losing focus only records
	 * the new state, and pausing is left to onPause and onStop.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus != windowFocused) {
			if(hasFocus) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				if(nativePaused) {
					NativeBindings.OnResume();
					nativePaused = false;
				}
			}
			windowFocused = hasFocus;
		}
	}
	
	/**
	 * handleActivityResult gets the first chance to handle the result. Otherwise three modules see
	 * it, then super, and last the screen-capture check, which acts only on code 789.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the request was already handled, stop here
		if (handleActivityResult(requestCode, resultCode, data))
			return;

		// Allow the other modules to handle their events before passing it along to the super class
		billingModule.onActivityResult(requestCode, resultCode, data);
		
		facebookHandler.onActivityResult(requestCode, resultCode, data);
		mediaModule.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		
		handleProjectionResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the static NativeBindings fields before super.initNativeState runs. With
	 * storageLocation 1, the external paths point at app-specific external storage when it is
	 * mounted and are empty when it is not; any other setting points them at the internal files
	 * and cache directories.
	 */
	@Override
	protected void initNativeState() {
		NativeBindings.internalDir = (getFilesDir() != null ? getFilesDir().getAbsolutePath() : "");
		// Storage location 1 is external storage
		if (DefaultConfig.storageLocation != 1) {
			NativeBindings.externalDir = (getFilesDir() != null ? getFilesDir().getAbsolutePath() : "");
			NativeBindings.externalCacheDir = (getCacheDir() != null ? getCacheDir().getAbsolutePath() : "");
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File folder = getExternalFilesDir(null);
			NativeBindings.externalDir = (folder != null ? folder.getAbsolutePath() : "");
			NativeBindings.externalCacheDir = (getExternalCacheDir() != null ? getExternalCacheDir().getAbsolutePath() : "");
		} else {
			NativeBindings.externalDir = "";
			NativeBindings.externalCacheDir = "";
		}
		NativeBindings.locale = (Locale.getDefault() != null ? Locale.getDefault().toString() : "en");

		NativeBindings.macAddress = getMacAddress();
		NativeBindings.deviceHash = "";
		NativeBindings.serial = "";
		NativeBindings.serialNumber = getSerialNumber();
		NativeBindings.androidId = getAndroidId();
		NativeBindings.installerPackage = getInstallerPackage();
		NativeBindings.versionName = getVersionName();
		// Below API 23 only; from API 23 on, both values stay empty strings.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NativeBindings.deviceHash = getDeviceHash();
			NativeBindings.serial = getSerial();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		NativeBindings.xdpi = metrics.xdpi;
		NativeBindings.ydpi = metrics.ydpi;
		NativeBindings.screenWidth = metrics.widthPixels;
		NativeBindings.screenHeight = metrics.heightPixels;
		analytics.setKey("internalDir", NativeBindings.internalDir);
		analytics.setKey("externalDir", NativeBindings.externalDir);
		analytics.setKey("externalCacheDir", NativeBindings.externalCacheDir);
		analytics.setKey("android_sdk_int", Integer.toString(Build.VERSION.SDK_INT));
		super.initNativeState();
	}

	/**
	 * Below API 23 permissions are granted at install time, so this reports true without checking.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isPermissionGranted(String name) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
	}

	// Request any permissions we need to run?
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
		// Below API 23 nothing happens, not even a result callback. Otherwise only the missing
		// permissions are requested. When none are missing, the result handler is called at once
		// with every permission marked granted, so callers on API 23 and above always get
		// onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		// Check what permissions we do not have and make a request to the system.
		List<String> requiredPermissions = new ArrayList<>();
		for(String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				requiredPermissions.add(permission);
		}

		if (requiredPermissions.size() != 0) {
			Log.d("Horque", "Requesting some permissions!");
			requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]), requestCode);
		} else {
			int[] grants = new int[permissions.length];
			for (int i = 0; i < permissions.length; i++) grants[i] = PackageManager.PERMISSION_GRANTED;
			onRequestPermissionsResult(requestCode, permissions, grants);
		}
	}

	@Override
	// Handle result when user answers permissions question.
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 10 leads to the screen-capture prompt when everything is granted, and to
		// REC_PERMISSION_DENIED on any denial. An empty grant array counts as success.
		if(requestCode == 10) {
			boolean success = true;

			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					success = false;
					break;
				}
			}

			if(success) {
				requestScreenCapture();
			} else {
				NativeBindings.SendNativeMessage("REC_PERMISSION_DENIED");
			}

			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns an empty string when there is no wifi service or the reported address is null.
	 */
	private String getMacAddress() {
		// Request and return the mac address of the device.
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = "";
		if (manager != null) {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		}
		return ( mac == null ? "" : mac );
	}
	
	private String getAndroidId() {
		String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		return ( androidId == null ? "" : androidId ); 
	}
	
	/**
	 * Gives one of three results: the installer's package name, "null" when none is recorded, or
	 * "get_failed" when the lookup throws.
	 */
	private String getInstallerPackage() {
		// Returns the package name of the installer of this package.
		String packageName = null;
		try {
			packageName = getPackageManager().getInstallerPackageName(getPackageName());
		} catch(Throwable t) {
			t.printStackTrace();
			packageName = "get_failed";
		}
		return ( packageName == null ? "null" : packageName );
	}
	
	/**
	 * Skipped when GetOS reports a version starting with "2.2"; an exception or a null serial
	 * gives an empty string.
	 */
	private String getSerialNumber() {
		String serialNumber = null;
		if(!NativeBindings.GetOS().startsWith("2.2")) {
			try {
				serialNumber = Build.SERIAL;
			} catch(Exception e) {}
		}
	    return ( serialNumber == null ? "" : serialNumber );
	}

	/**
	 * MD5 of the serial followed by the MAC, with "0" used for either one when it is empty.
	 * getSerial in this class always returns "", so the input is "0" followed by the MAC, or "00"
	 * when the MAC is empty too.
	 */
	@Override
	public String getDeviceHash() {
		String serial = getSerial();
		if(serial == null || serial.length() <= 0) serial = "0";
		String macAddress = getMacAddress();
		if(macAddress == null || macAddress.length() <= 0) macAddress = "0";
		return NativeBindings.GetMD5(serial + macAddress);
	}

	/**
	 * Returns "?" when this package cannot be looked up.
	 */
	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "?";
		}
	}

	/**
	 * Writes the free bytes of the data partition to bytes[0], and for storageLocation 1 the free
	 * bytes of external storage to bytes[1], otherwise -1. From API 18 the long getters are used;
	 * older versions widen both ints to long before multiplying so the product cannot overflow.
	 * Returns false only when StatFs throws IllegalArgumentException.
	 */
	private boolean readStorageSpace(long[] bytes) {
		// Read the free internal and external storage.
		try {
			// Check if we have enough room on the device
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bytes[0] = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			} else {
				bytes[0] = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			}

			if (DefaultConfig.storageLocation == 1) {
				stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					bytes[1] = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
				} else {
					bytes[1] = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
				}
			} else {
				bytes[1] = -1;
			}
		} catch (IllegalArgumentException e) {
			logIabMessage("Horque", "Getting Storage Space Error! LOG ME!", true, false);
			Log.d("Horque", "GetStorageSpace Error: " + (e.getMessage() != null ? e.getMessage() : "NULL MESSAGE"));
			return false;
		}
		return true;
	}
	
	/**
	 * The thresholds are 16 MiB internal plus 256 MiB external for storageLocation 1, or 256 MiB
	 * internal otherwise. For example, 200 MiB free with internal storage gives "avail: 200.00MB,
	 * req: 256.00MB". A failed check shows a dialog that cannot be cancelled and whose only button
	 * finishes the activity.
	 */
	private boolean checkStorage() {
		String errorMessage = null;
		
		if(DefaultConfig.storageLocation == 1) {
			// The unmounted message stays unless the space check below replaces it with the
			// shortage message.
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) errorMessage = "External storage not available, please ensure external storage is mounted.";
			long[] bytes = new long[2];
			if(readStorageSpace(bytes)) {
			    // Require 16MB internal and 256MB external storage.
				if(bytes[0] < 16777216L || bytes[1] < 268435456L)
					errorMessage = "More free storage space required.\nInternal "+String.format("avail: %.2fMB, req: %.2fMB", (float)bytes[0] / 1048576f, 16.0f)+"\nExternal "+String.format("avail: %.2fMB, req: %.2fMB", (float)bytes[1] / 1048576f, 256.0f);
			} else errorMessage = "External storage not available, please ensure external storage is mounted.";
		} else {
			// Internal File Storage
			long[] bytes = new long[2];
			if(readStorageSpace(bytes)) {
				// Require 256MB internal storage.
			    if(bytes[0] < 268435456L)
					errorMessage = "More free storage space required.\nInternal "+String.format("avail: %.2fMB, req: %.2fMB", (float)bytes[0] / 1048576f, 256.0f);
			} else errorMessage = "External storage not available, please ensure external storage is mounted.";
		}
		
		if(errorMessage != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage(errorMessage);
            builder.setCancelable(false);
            builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.setOwnerActivity(this);
            alert.show();
			return false;
		}
		
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceDestroyed sends a null surface with 0 × 0 so the native side stops drawing to it.
		NativeBindings.OnSurfaceChanged(holder.getSurface(), width, height);
	}
	
	/**
	 * Nothing to do on creation; the first surfaceChanged delivers the surface and its size.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		NativeBindings.OnSurfaceChanged(null, 0, 0);
	}

	/**
	 * Always logs. A toast appears only when the activity is not paused or force is set, and only
	 * for non-silent messages unless this is a dev server. For example, silent true and force
	 * false on a production server only logs. Each new toast cancels the previous one.
	 */
	@Override
	public void logIabMessage(String tag, String message, boolean silent, boolean force) {
		logMessage(tag, message);
		if ((!paused || force) && (!silent || NativeBindings.IsDevServer())) {
			if (toast != null)
				toast.cancel();

			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Always logs at error level, whatever the message, and copies it into the analytics log.
	 */
	public void logMessage(String tag, String message) {
		Log.e(tag, message);
		analytics.log(tag, message);
	}
	
	@Override
	public void setStringValue(String name, String value) {
		analytics.setKey(name, value);
	}
	
	/**
	 * Takes the next notificationId and records it in the notifications preferences with a
	 * synchronous commit, so onResume can find and cancel the alarm. A negative alertID is
	 * replaced by that id before it is stored as the "id" extra. From API 23 the alarm may fire
	 * while the device is idle.
	 */
	private void scheduleNotification(String message, String alertText, Calendar calendar, int alertID, String deepLink, String notificationChannel)
	{
		int notificationID = notificationId++;

		SharedPreferences sharedPreferences = getSharedPreferences("notifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(String.valueOf(notificationID), notificationID);
		editor.commit();

		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		intent.setAction("com.privera.android.horque.LOCAL_NOTIFICATION");
		Bundle bundle = new Bundle();
		bundle.putString("title", message);
		bundle.putString("message", alertText);
		if (alertID < 0)
			alertID = notificationID;
		bundle.putInt("id", alertID);
		if (!deepLink.isEmpty()) {
			bundle.putString("DeepLink", deepLink);
		}
		bundle.putString("channel", notificationChannel);
		intent.putExtras(bundle);

		// The unique request code keeps each PendingIntent separate; intents that differ only in
		// extras would otherwise match and share one.
		PendingIntent pending = PendingIntent.getBroadcast(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
		}
	}

	/**
	 * Does nothing below API 26. Channels get default importance and a vibration pattern of no
	 * delay and then 500 ms of vibration.
	 */
	private void createNotificationChannel(String id, String description){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(id, description, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{ 0, 500 });

			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Keeps each message's Bundle in pendingMessages under a sequence id and posts only that id
	 * through the Handler. Whichever of handleMessage or flush reaches an entry first removes it
	 * under the lock and dispatches it, so each message is dispatched at most once. The
	 * LinkedHashMap keeps the posting order for flush.
	 */
	protected class MessageHandler extends PurchaseMessageHandler {
		private LinkedHashMap<Integer, Bundle> pendingMessages = new LinkedHashMap<>();
		/**
		 * Starts at Integer.MIN_VALUE so the whole int range is used before the ids wrap; each id
		 * is also the Message's what.
		 */
		private int nextSequence = Integer.MIN_VALUE;
		/**
		 * Set true when an in-app page opens and cleared by the older onReceivedError; its value
		 * is sent with IN_APP_WEB_CLOSED.
		 */
		private boolean webReady = false;
		private EditText inputField;

		/**
		 * Arguments become "arg0", "arg1" and so on by position, keeping their types. Unsupported
		 * types, including null, are logged and leave a gap in the numbering, so the handler reads
		 * a default value there. postTime and delay let flush tell which messages are already due.
		 */
		@Override
		public void enqueue(String what, long delayMS, Object... variableArgs) {
			// Get bundle for data
			Bundle data = new Bundle();
			data.putLong("postTime", SystemClock.elapsedRealtime());
			data.putString("what", what);
			data.putLong("delay", delayMS);

			// Add any additional data.
			for(int i=0;i<variableArgs.length;i++) {
				if(variableArgs[i] instanceof String) data.putString("arg"+i, (String)variableArgs[i]);
				else if(variableArgs[i] instanceof Integer) data.putInt("arg"+i, (Integer)variableArgs[i]); 
				else if(variableArgs[i] instanceof Float) data.putFloat("arg"+i, (Float)variableArgs[i]);
				else if(variableArgs[i] instanceof Double) data.putDouble("arg"+i, (Double)variableArgs[i]);
				else if(variableArgs[i] instanceof Boolean) data.putBoolean("arg"+i, (Boolean)variableArgs[i]);
				else if(variableArgs[i] instanceof byte[]) data.putByteArray("arg"+i, (byte[])variableArgs[i]);
				else if(variableArgs[i] instanceof Long) data.putLong("arg"+i, (Long)variableArgs[i]);
				else logMessage("Horque-MessageHandler", "Message: "+what+" argument: "+i+" type not supported.");
			}
			
			// Store the pending message. 
			int id;
			// Only the id is posted; the Bundle stays in the map so flush can still reach it.
			synchronized(this) {
				id = nextSequence;
				nextSequence++;
				pendingMessages.put(id, data);
			}
			
			this.sendMessageDelayed(this.obtainMessage(id), delayMS);
		}
		
		/**
		 * Entries are collected under the lock and dispatched after it is released, in posting
		 * order. For example, a message posted 100 ms ago with a 250 ms delay is kept unless
		 * includeFuture is true, while one with an 80 ms delay is dispatched now. The Handler's
		 * own Message for it later finds nothing.
		 */
		public void flush(boolean includeFuture) {
			// Any remaining pending messages?
			Vector<Bundle> dispatchList = new Vector<>(); 
			synchronized(this) {
				Iterator<Bundle> iterator = pendingMessages.values().iterator();
				while(iterator.hasNext()) {
					Bundle data = iterator.next();
					
					long waited = SystemClock.elapsedRealtime() - data.getLong("postTime");
					long delay = data.getLong("delay");
					boolean shouldDispatch = false;
					if(includeFuture) shouldDispatch = true;
					else if(delay - waited <= 0) shouldDispatch = true;
	
					if(shouldDispatch) {
						dispatchList.add(data);
						iterator.remove();
					}
				}
			}
			
			// Force deliver any unhandled messages. 
			if(dispatchList.size() > 0)
				Log.w("Horque-MessageHandler", "NDK_EGL >>> Flushing "+dispatchList.size()+" messages");
			for(int i=0;i<dispatchList.size();i++)
				dispatch(dispatchList.elementAt(i));
		}
		
		/**
		 * A missing id means flush has already delivered that message.
		 */
		@Override
		public void handleMessage (Message msg) {
			Bundle data = null;
			synchronized(this) {
				if(pendingMessages.containsKey(msg.what)) {
					data = pendingMessages.get(msg.what);
					pendingMessages.remove(msg.what);
				}
			}
			if(data != null) {
				dispatch(data);
 			}
		}
		
		/**
		 * The base class's SKU messages are handled first, then commands matched here by exact
		 * name, with arguments read from the argN keys set by enqueue. Only names that match none
		 * of them go to the listeners. A matched name is never passed on, even when its branch
		 * does nothing, as with COMMERCE_COMMIT.
		 */
		protected void dispatch(Bundle data) {
			String what = data.getString("what");
			if(what == null) {
				Log.d("Horque-MessageHandler", "ERROR: WHAT IS NULL??!?!!");
				return;
			}
			
			// Let the base handler process its messages first.
            if(super.handleSkuMessage(data)) return;
            
            // Is the command consumed?
            boolean consumed = false;
	            
            if(what.equals("LAUNCH_WEBBROWSER")) {
            	// Launch a browser using the default operating system method.
            	String url = data.getString("arg0");
            	
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (what.equals("LAUNCH_WEB_IN_APP")) {
            	webReady = true; // Assume true unless onError occurs.
            	String url = data.getString("arg0");
            	final String closeMessage = data.getString("arg1");
            	// Detaching the view, which happens when the back key removes it from rootLayout,
            	// reports IN_APP_WEB_CLOSED with arg1 and webReady.
            	WebView webView = new WebView(HorqueActivity.this) {
            		@Override
            		protected void onDetachedFromWindow() {
            			super.onDetachedFromWindow();
            			NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", closeMessage, webReady);
            		}
            		
            		@Override 
            		public boolean onKeyUp (int keyCode, KeyEvent event) {
            			// Back removes the view, and every key release is consumed.
            			if(keyCode == KeyEvent.KEYCODE_BACK) {
            				rootLayout.removeView(this);
            			}
            			return true;
            		}
            	};
            	webView.setWebViewClient(new WebViewClient() {
            	    // Every link is loaded in the same view.
            	    @Override
            	    public boolean shouldOverrideUrlLoading (WebView view, String url) {
            	        view.loadUrl(url);
            	        return false;
            	    }
            	    
            	    // On API 23 and above, the newer overload below calls super, whose default
            	    // forwards main-frame errors to this older method, so webReady is cleared
            	    // there as well.
            	    @Override
            	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	        if(view == webView)
            	        	webReady = false;
            	    }
            	    @TargetApi(Build.VERSION_CODES.M)
            	    @Override
            	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            	        super.onReceivedError(view, request, error);
                       logMessage("Horque", "WebViewClient Error: " + error.getDescription().toString());
            	    }
            	});
            	
            	WebSettings settings = webView.getSettings();
            	settings.setJavaScriptEnabled(true);
            	
                webView.loadUrl(url);
                rootLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.requestFocus();
            } else if (what.equals("LAUNCH_EMAILCLIENT")) {
				String[] to = new String[1];
            	to[0] = data.getString("arg0");
            	String subject = data.getString("arg1");
            	String body = data.getString("arg2");
            	
            	Intent emailIntent = new Intent(Intent.ACTION_SEND);
            	emailIntent.setType("text/html");
            	emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            	emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            	emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            	// Set before launching, so the next onResume reports success. Request code -1
            	// means no result is delivered to onActivityResult.
            	emailLaunched = true;
            	try {
            		startActivityForResult(Intent.createChooser(emailIntent, "Email:"), -1, null);
	            } catch (Exception ex) {
	            	NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", false);
	            }
			} else if(what.equals("CAN_LAUNCH_SMS")) {
				PackageManager packageManager = getPackageManager();
				// Whether the device has the telephony feature is the only test; the answer goes
				// back as CAN_DEVICE_LAUNCH_SMS.
				if(packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
					NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", true);
				else
					NativeBindings.SendNativeMessage("CAN_DEVICE_LAUNCH_SMS", false);
			} else if(what.equals("LAUNCH_SMS")) {
				String message = data.getString("arg0");
				
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", message);
				startActivity(smsIntent);
			} else if (what.equals("COMMERCE_COMMIT")) {
				Log.w("Horque-MessageHandler", "COMMERCE_COMMIT not consumed!");
			} else if (what.equals("COMMERCE_PURCHASE")) {
				// No store handles the purchase, so report it as canceled
				if (DefaultConfig.amazonStore != 1 && DefaultConfig.googleStore != 1) {
					// One new UUID is both posted as the native result and sent with the cancel
					// message.
					String result = NativeBindings.GetUUID();
					NativeBindings.PostNativeResult(result);
					NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", result, true, false);
				}
			} else if (what.equals("WHATSAPP_CAN_SEND_MESSAGE")) {
				PackageManager packageManager = getPackageManager();
				boolean whatsAppInstalled = false;
				try {
					// Succeeds only when the named package is installed; the answer goes back
					// through PostNativeResult.
					packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
					whatsAppInstalled = true;
				} catch (PackageManager.NameNotFoundException e) {
				}
				NativeBindings.PostNativeResult(whatsAppInstalled);
			} else if (what.equals("WHATSAPP_SEND_MESSAGE")) {
				String message = data.getString("arg0");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setType("text/plain");
				// Setting the package sends the share only to that single app rather than through
				// a chooser.
				intent.setPackage("com.whatsapp");
				startActivity(intent);
			} else if (what.equals("SHOW_MESSAGEBOX")) {
				// A dialog that can only be closed with its buttons: Break posts 0 and Skip posts
				// 1 as the native result.
				AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
				builder.setTitle(data.getString("arg0"));
	     		builder.setMessage(data.getString("arg1"));
	     		builder.setCancelable(false);
	     		builder.setPositiveButton("Break",
	     				new DialogInterface.OnClickListener() {
	     					public void onClick(DialogInterface dialog, int id) {
	     						NativeBindings.PostNativeResult(0);
	     						dialog.dismiss();
	     					}
	     				});
	     		builder.setNegativeButton("Skip",
	     				new DialogInterface.OnClickListener() {
	     					public void onClick(DialogInterface dialog, int id) {
	     						NativeBindings.PostNativeResult(1);
	     						dialog.dismiss();
	     					}
	     				});
	     		AlertDialog alert = builder.create();
	     		alert.setOwnerActivity(HorqueActivity.this);
	     		alert.show();
			} else if (what.equals("DOWNLOAD_IMAGE")) {
				Log.e("Horque", "Horque Java Message DOWNLOAD_IMAGE is deprecated!");
			} else if (what.equals("SHOW_KEYBOARD")) {
	     		/*
	     		 * data.String, "arg0", - original text
	     		 * data.String, "arg1", - hint text
	     		 * data.Int, "arg2", - maxLength
	     		 * data.Bool, "arg3", - number only
	     		 * data.Bool, "arg4", - auto correct
	     		 */
	     		
	     		InputFilter[] filters = new InputFilter[2];
	     		// The length cap is arg2; a missing arg2 reads as 0, which blocks all input.
	     		filters[0] = new InputFilter.LengthFilter(data.getInt("arg2"));
	     		// Rejects the whole inserted chunk if it holds a backslash, double quote, newline,
	     		// carriage return, bullet, yen, pound or euro sign. For example, pasting a"b
	     		// inserts nothing, while returning null keeps any other input as typed.
	     		filters[1] = new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						for (int i = start; i < end; i++) { 
							char curr = source.charAt(i);
							if((curr == '\\') || (curr == '"') || (curr == '\u2022') || (curr == '\u00a5') || (curr == '\u00a3') || (curr == '\u20ac') || (curr == '\n') || (curr == '\r')) {
								return "";
							}
						}
						return null;
					}
				};

	     		// A back key release cancels the dialog and is consumed before the input method
	     		// sees it.
	     		inputField = new AppCompatEditText(HorqueActivity.this) {
					@Override 
					public boolean onKeyPreIme (int keyCode, KeyEvent event) {
						if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
							NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
							dialog.dismiss();
							dialog = null;
							return true;
						} else return super.dispatchKeyEvent(event);
					}
	     		};
	     		inputField.setFilters(filters);
	     		// arg3 limits input to digits with no sign or decimal point; arg4 turns on
	     		// auto-correct, otherwise suggestions are turned off.
	     		if(data.getBoolean("arg3")) inputField.setKeyListener(new DigitsKeyListener(false,false));
	     		if(data.getBoolean("arg4"))
	     			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
	     		else
	     			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	     		inputField.setHint(data.getString("arg1"));
	     		inputField.setText(data.getString("arg0"));
	     		inputField.setSelection(inputField.getText().length());
	     		inputField.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_FULLSCREEN);
	     		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						// Done, send, IME_NULL or an Enter key all complete the input. The dialog
						// check stops a second completion once the dialog has already closed.
						if((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && dialog != null) {
							NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputField.getText().toString());
							dialog.dismiss();
							dialog = null;
							return true;
						}
						return false;
					} 
				});
	     		
	     		AlertDialog.Builder builder = new AlertDialog.Builder(HorqueActivity.this);
	     		builder.setView(inputField);
	     		// Ok and Cancel clear the activity's dialog field through HorqueActivity.this,
	     		// because the listener's dialog parameter hides that field.
	     		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NativeBindings.SendNativeMessage("KEYBOARD_COMPLETED", inputField.getText().toString());
						dialog.dismiss();
						HorqueActivity.this.dialog = null;
					}
				});
	     		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
						dialog.dismiss();
						HorqueActivity.this.dialog = null;
					}
				});
	     		dialog = builder.create();
	     		dialog.setOwnerActivity(HorqueActivity.this);
	     		dialog.setCanceledOnTouchOutside(false);
	     		// Shows the soft keyboard together with the dialog and resizes the window to make
	     		// room for it.
	     		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	     		dialog.show();
			} else if (what.equals("DISABLE_IDLE_TIMER")) { 
				boolean bWantsEnable = data.getBoolean("arg0");
	     		// arg0 true keeps the screen on; false lets it sleep again.
	     		surfaceView.setKeepScreenOn(bWantsEnable);
			} else if (what.equals("SHARE_IMG")) {
				// What file?
				String fileName = data.getString("arg0");
				// Scan the image file, then share it
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fileName},
						null, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String fileName, Uri uri) {
								// Runs after the scan with the file's content Uri, which is what
								// the chooser shares; the library passes a null Uri when the scan
								// fails.
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("image/*");
								share.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(Intent.createChooser(share, "Share"));
							}
						});
			} else if(what.equals("SHARE_VID")) {

				// Scan the video file, then share it
				String path = getExternalCacheDir() + "/video.mp4";
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path},
						null, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String fileName, Uri uri) {
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("video/*");
								share.putExtra(Intent.EXTRA_STREAM, uri);
								startActivity(Intent.createChooser(share, "Share"));
							}
						});

			} else if(what.equals("BEGIN_GRAVITY_LISTENING")) {
				SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		        // The rotation-vector sensor; devices without one ignore both the begin and end
		        // commands.
		        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		        if(sensor != null) {
		            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		        }
			} else if(what.equals("END_GRAVITY_LISTENING")) {
				SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		        if(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
		        	sensorManager.unregisterListener(sensorListener);
			}  else if (what.equals("REQ_VID_PERMISSIONS")) {
				requestRecordPermission();
			} else if(what.equals("START_VID_REC")) {
				startRecording();
			} else if (what.equals("STOP_VID_REC")) {
				stopRecording();
			} else if (what.equals("SHOW_VID_OVERLAY")) {
				showVideoOverlay();
			} else if (what.equals("HIDE_VID_OVERLAY")) {
				hideVideoOverlay();
			} else if (what.equals("APPEND_LOCAL_NOTIFICATION_SECONDS")) {
				String title = data.getString("arg0");
				String message = data.getString("arg1");
				// For example, arg2 = 3600 schedules the notification one hour from now; a
				// negative arg3 lets scheduleNotification use the notification id.
				int secondsDelay = data.getInt("arg2");
				int alertID = data.getInt("arg3");
				String deepLink = data.getString("arg4");
				String notificationChannel = data.getString("arg5");

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.SECOND, secondsDelay);
				scheduleNotification(title, message, calendar, alertID, deepLink, notificationChannel);
			} else if (what.equals("APPEND_LOCAL_NOTIFICATION_TIME")) {
				String title = data.getString("arg0");
				String message = data.getString("arg1");
			    int daysDelay = data.getInt("arg2");
			    int hour = data.getInt("arg3");
			    int minute = data.getInt("arg4");
				String deepLink = data.getString("arg5");
				String notificationChannel = data.getString("arg6");

				Calendar calendar = Calendar.getInstance();
				// Adds arg2 days and sets the local time to arg3:arg4:00, so days 1, hour 9,
				// minute 30 gives tomorrow at 09:30:00. With 0 days and a time already past, the
				// alarm time is in the past, and AlarmManager fires it right away.
				calendar.add(Calendar.DATE, daysDelay);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				// An alertID of 0 is not negative, so the "id" extra stays 0 rather than the
				// notification id.
				scheduleNotification(title, message, calendar, 0, deepLink, notificationChannel);
			} else if (what.equals("LOCAL_NOTIFICAION_CHANNEL_DEFINE")) {
				String id = data.getString("arg0");
				String description = data.getString("arg1");

				createNotificationChannel(id, description);
			} else if (what.equals("COMPLAIN")) {
				String tag = data.getString("arg0");
				String message = data.getString("arg1");
				// Always shows a toast, even while paused, because force is true and silent is
				// false.
				logIabMessage("Horque-" + tag, message, false, true);
			} else if (what.equals("FINISH")) {
				// Sends the task to the background instead of finishing the activity.
				HorqueActivity.this.moveTaskToBack(true);
			} else if(what.equals("GET_ADVERTISING_ID")) {
				NativeBindings.PostNativeResult(getAdvertisingId());
			} else if(what.equals("IS_AD_TRACKING_LIMITED")) {
				NativeBindings.PostNativeResult(isLimitAdTrackingEnabled().booleanValue());
			} else if(what.equals("COPY_TO_CLIPBOARD")) {
				String text = data.getString("arg0");
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", text);
				clipboard.setPrimaryClip(clip);
			} else if(what.equals("VIBRATE")) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// arg0 is the vibration length in milliseconds.
				vibrator.vibrate(data.getLong("arg0"));
			}else {
				// Notify any other modules/activities that may be listening.
				if(listeners != null) {
					// Stops at the first listener that returns true.
					for(int i=0;!consumed && i<listeners.size();i++)
						consumed = listeners.get(i).handleMessage(data);
				}

				// Log unconsumed messages.
		        if(!consumed)
	            	Log.w("Horque-MessageHandler", "   *** Not consumed! *** - "+what);
			}
		}
	}

	/**
	 * Turns each rotation-vector reading into pitch and roll in degrees (57.29 is degrees per
	 * radian) after remapping the X and Z axes. It sends a DEVICE_ORIENT message only when the
	 * derived state among landscape, up and down changes.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
	    int orientation = 0;  // 0=Landscape, 90=Up, 270=Down

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {

			float[] rotationMatrix = new float[9];
	        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
	        float[] remappedR = new float[9];
	        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedR);
	        float orientationVals[] = new float[3];
	        SensorManager.getOrientation(remappedR, orientationVals);
	        float pitch = orientationVals[1] * 57.29f;
	        float roll = orientationVals[2] * 57.29f;

	        // Determine if the device is held up/down or landscape
	        boolean portrait = false;
	        // The test depends on the current state. In landscape, roll 20 with pitch 10 switches
	        // to portrait, while roll 60 stays landscape. In portrait, roll 20 stays portrait,
	        // while roll 60 with pitch 10 goes back to landscape.
	        if(orientation != 0) {
	            
	            // Currently up or down
	            if(Math.abs(roll) > 30 && ((Math.abs(roll)<135) || (Math.abs(roll)>225)) && Math.abs(pitch)<80)
	                portrait = false;
	            else
	                portrait = true;
	            
	        } else {
	            
	            // Currently landscape
	            if(((Math.abs(roll)<45)||(Math.abs(roll)>135 && Math.abs(roll)<225)) && (Math.abs(pitch)<45))
	                portrait = true;
	            else
	                portrait = false;
	        }
	        
	        // If portrait, see if upright or down
	        if(portrait) {
	            boolean upright = false;
	            // At ROTATION_270 the upright and down results are swapped.
	            boolean reversed = (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270);
	            // Portrait counts as upright when the absolute roll is under 95: roll 20 gives
	            // DEVICE_ORIENT_UP and roll 170 gives DEVICE_ORIENT_DOWN, unless the rotation
	            // swaps them.
	            if(Math.abs(roll) < 95) upright = true;
	            if(reversed) upright = !upright;

	            // Messages go out only when the state changes, not on every sensor event.
	            if(upright && orientation != 90) {
	                orientation = 90;
	                NativeBindings.SendNativeMessage("DEVICE_ORIENT_UP");
	            } else if(!upright && orientation != 270) {
	                orientation = 270;
	                NativeBindings.SendNativeMessage("DEVICE_ORIENT_DOWN");
	            }
	        } else if(orientation != 0) {
	            orientation = 0;
	            NativeBindings.SendNativeMessage("DEVICE_ORIENT_LANDSCAPE");
	        }
		}
	};

    private MediaRecorder recorder = null;
    /**
     * Set only by handleProjectionResult, when a projection was granted and the recorder produced
     * a surface; without it startRecording only hides the overlay.
     */
    private boolean projectionReady = false;
    /**
     * Density used for the virtual display, read from the screen metrics when capture is granted.
     */
    private int screenDensity = 0;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private boolean recording = false;
    
    /**
     * Created by showVideoOverlay and set back to null by hideVideoOverlay, so each show builds a
     * new VideoView.
     */
    private VideoView videoOverlay = null;

	/**
	 * Returns until a MediaProjection exists, so the call at the end of onCreate does nothing for
	 * a new activity. Each call creates or resets the recorder and configures a 1280×720 H.264 MP4
	 * into the external cache at 6000 × 1000 = 6,000,000 bit/s and 30 fps. It then releases any
	 * earlier virtual display and creates a new one that mirrors the screen onto the recorder's
	 * surface.
	 */
	private void setupRecorder() {

		// A media projection is required.
	    if(mediaProjection == null)
	        return;

		// A MediaRecorder must be reset before it can be configured again.
		if (recorder == null)
			recorder = new MediaRecorder();
		else
			recorder.reset();

		final int videoWidthInPixels = 1280;
		final int videoHeightInPixels = 720;

		// Configure the recorder
		final SparseIntArray ORIENTATIONS = new SparseIntArray();
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);

	    // Calls follow the MediaRecorder state order: source, then output format, then encoder
	    // settings, then prepare. An IOException from prepare is only printed, and the virtual
	    // display is still created below.
	    try {
	        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(getExternalCacheDir() + "/video.mp4");
			recorder.setVideoSize(videoWidthInPixels, videoHeightInPixels);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setVideoEncodingBitRate(6000 * 1000);
			recorder.setVideoFrameRate(30);
			
			int orientation = ORIENTATIONS.get(getWindowManager().getDefaultDisplay().getRotation() + 90);
			recorder.setOrientationHint(orientation);

			recorder.prepare();
	    } catch(IOException e) {
	        e.printStackTrace();
	    }

		if (virtualDisplay != null)
			virtualDisplay.release();

	    virtualDisplay = mediaProjection.createVirtualDisplay("MainActivity", videoWidthInPixels, videoHeightInPixels, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
	}

    /**
     * onActivityResult calls this for every result, and it ignores all but 789, the code that
     * requestScreenCapture uses. Any outcome other than a granted projection whose recorder has a
     * surface sends REC_PERMISSION_DENIED.
     */
    public void handleProjectionResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != 789)
            return;
        
        projectionReady = false;
		if(resultCode == Activity.RESULT_OK) {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenDensity = metrics.densityDpi;

			mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			setupRecorder();
			if(recorder.getSurface() != null)
	        	projectionReady = true;
		}

        if(projectionReady == false) {
            // Let the game know we can't use recording
            NativeBindings.SendNativeMessage("REC_PERMISSION_DENIED");
        }
    }
    
    /**
     * Goes straight to the capture prompt, which is also where a grant for request code 10 in
     * onRequestPermissionsResult leads.
     */
    public void requestRecordPermission() {
		requestScreenCapture();
    }
    
    /**
     * Rebuilds the recorder and display just before starting, because stopRecording resets the
     * recorder and releases the display. The overlay is hidden even when recording could not
     * start.
     */
    public void startRecording() {
		if (recorder != null) {
			if (projectionReady) {
				setupRecorder();
				recorder.start();
				recording = true;
			}
		}
		hideVideoOverlay();
    }

    /**
     * Acts only while recording; after it, startRecording has to rebuild everything through
     * setupRecorder.
     */
    public void stopRecording() {
        if(recorder != null && recording) {
                recording = false;
				recorder.stop();
                recorder.reset();

				virtualDisplay.release();
				virtualDisplay = null;
        }
    }
    
    /**
     * Shows a looping playback of the latest recording at 15% of the screen size in each
     * dimension, near the left edge and 48% of the way down. On 1920×1080 this gives a 288×162
     * view, a margin of 24, a left margin of 10 and a top margin of 518.
     */
    public void showVideoOverlay() {
    	hideVideoOverlay();

    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int videoWidth = (int)(0.15f * screenWidth);
		int videoHeight =  (int)(0.15f * screenHeight);

		if(videoOverlay == null)
			videoOverlay = new VideoView(this);

		FrameLayout.LayoutParams vidParams = new FrameLayout.LayoutParams(videoWidth, videoHeight, Gravity.TOP|Gravity.LEFT);
		int margin = (int)(videoHeight * 0.15f);
		vidParams.setMargins((int)(margin * 0.45f), (int)(screenHeight * 0.48f), margin, margin);
		rootLayout.addView(videoOverlay, vidParams);

		videoOverlay.bringToFront();
		// setZOrderOnTop places the overlay's surface above the game's SurfaceView; bringToFront
		// only reorders views within the layout.
		videoOverlay.setZOrderOnTop(true);

		try {
			Uri uri = Uri.parse(getExternalCacheDir() + "/video.mp4");
			videoOverlay.setVideoURI(uri);
		} catch (Exception e) {
			hideVideoOverlay();
			return;
		}

		videoOverlay.requestFocus();

		// Playback starts once the video is prepared and loops until hideVideoOverlay removes the
		// view.
		videoOverlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				videoOverlay.start();
			}
		});
	}

	/**
	 * Does nothing when no overlay is shown.
	 */
	public void hideVideoOverlay() {
    	if(videoOverlay != null) {
    		rootLayout.removeView(videoOverlay);
    		videoOverlay = null;
		}
	}

	/**
	 * Shows the system screen-capture consent screen. The answer comes back through
	 * onActivityResult to handleProjectionResult with code 789, which uses the manager kept here.
	 */
	public void requestScreenCapture() {
		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		startActivityForResult(projectionManager.createScreenCaptureIntent(), 789);
	}

	/**
	 * Always empty in this class, so getDeviceHash and NativeBindings.serial work with an empty
	 * serial.
	 */
	@Override
	public String getSerial() {
		return "";
	}
}
