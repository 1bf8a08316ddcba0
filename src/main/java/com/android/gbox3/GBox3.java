/*
 * Runs the GBox3Lib engine inside one full-screen activity and connects it to device services.
 * onCreate sets up GBox3View with a RelativeLayout overlay and then calls OnStartGbox3. That
 * method hands device info, assets, paths and screen metrics to GBox3Lib and starts a thread that
 * steps the engine every 100 ms. Static entry points wrap requests (URL, image pick, camera,
 * video, keyboard, sensors, battery) in Messages for the static handler, so the view and intent
 * work runs on the main thread. Results reach the engine through GBox3Lib calls. Static methods
 * rely on pGBox3, pContext and handler, which onCreate sets, so they need onCreate to have run
 * first.
 */
package com.android.gbox3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity the engine runs in. It also receives GVideoView's finish callback, and its static
 * members are the calls the rest of the program makes into the platform.
 */
public class GBox3 extends Activity implements	GVideoView.OnFinishListener
{	
	/**
	 * Engine view set as the base content in onCreate. onVideoFinish sets it back after a video
	 * has replaced the whole content.
	 */
	public GBox3View mView   			 	;
	/**
	 * -1 follows the sensor, 1 is portrait and 0 is landscape, as written by setOrientation.
	 */
	public int 		 mOrientation		=  -1;

	private 	 	 DisplayMetrics dm          ;
	
	/**
	 * Null while no camera is open. onResume and onPause pass the lifecycle on to it, and StartCap
	 * replaces or closes it.
	 */
	private 	   CameraPreview pcameraPreview	= null ;
	/**
	 * Assigned m_handler in onCreate. Every static post method sends through it, so these methods
	 * can only be used after onCreate.
	 */
	public	static 		Handler handler			   ;
	/**
	 * Full-window overlay above mView. It is kept in a static so onVideoFinish can attach it again
	 * with its old layout params.
	 */
	public	static  RelativeLayout s_Layout 		   ;
	/**
	 * Built in a field initializer on the thread that constructs the activity, so messages are
	 * handled on the main looper. It dispatches on msg.what and ignores unknown codes.
	 */
	public	Handler 		   m_handler				 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_OPENURL:
			{
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				it.setData(Uri.parse((String) msg.obj));
				startActivity(it);
			}
				break;
			case HANDLER_PICKIMG:
			{
				// Below API 23 the permission counts as granted, so older devices skip the request.
				// When a request is made, the picker is not opened for this message, and the pick
				// has to be posted again after the grant.
				int permissionCheck = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
				if ( permissionCheck != PackageManager.PERMISSION_GRANTED ){
					String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					requestPermissions(permissions, 10011);
					break;
				}
				Intent intent_pick = new Intent(Intent.ACTION_PICK, null);
				intent_pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent_pick, PICKIMG_RESULT);
			}
				break;
			case HANDLER_TAKEPHOTOIMG:
			{
				// Only the missing permissions are requested, under the same request code as the
				// image pick. While either one is missing, no capture starts for this message.
				int permission_Camera = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? checkSelfPermission(Manifest.permission.CAMERA) : PackageManager.PERMISSION_GRANTED;
				int permission_SD     = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
				if ( permission_Camera != PackageManager.PERMISSION_GRANTED || permission_SD != PackageManager.PERMISSION_GRANTED ){
					ArrayList<String> permissions = new ArrayList<>();
					if ( permission_Camera != PackageManager.PERMISSION_GRANTED ) permissions.add(Manifest.permission.CAMERA);
					if ( permission_SD     != PackageManager.PERMISSION_GRANTED ) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if ( !permissions.isEmpty() ){
						requestPermissions( permissions.toArray(new String[0]), 10011 );
						break;
					}
				}
				// No output URI is given, so the camera app returns only a small bitmap in the
				// "data" extra, which onActivityResult reads.
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(takePhotoIntent, TAKEPHOTOIMG_RESULT);
			}
				break;
			case HANDLER_STARTCAMERA:
				StartCap((cameraMessage)msg.obj );
				break;
			case HANDLER_IMEEDIT:
				OnIMEMsg( (IMEMessage)msg.obj );
				break;
			case HANDLER_PLAYVIDEO:
				OnPlayVideo( (String)msg.obj, msg.arg1, msg.arg2 );
				break;
			case HANDLER_STOPVIDEO:
				OnStopVideo();
				break;
            case HANDLER_Battery:
                MonitorBattery(msg.arg1);
                break;
            case HANDLER_Sensor:
                MonitorSensor(msg.arg1);
                break;
			// Runs the callback posted by WaitObjRun on the main thread, passing it the activity,
			// this handler and the integer from arg1.
			case CallBackObjRUN:
				((CallBackObj)msg.obj).onrun( pGBox3, this, msg.arg1 );
				break;
			default: break;
			}
		}
	};

	/**
	 * Carries StartCamera's four arguments across the handler to StartCap. Mode -100 means close
	 * the current preview and open nothing.
	 */
	public static class cameraMessage {
		public int Mode ;
		public int No ;
		public int perwidth;
		public int perheight;
		public cameraMessage(int _Mode, int _No, int _perwidth, int _perheight){ Mode=_Mode; No=_No; perwidth= _perwidth; perheight = _perheight; }
	}

	/**
	 * The only stepping thread. It is replaced by StartObjUpdateThread and dropped by
	 * StopObjUpdateThread.
	 */
	private ObjUpdateThread updateThread = null;
	
	/**
	 * Cleared in onPause and set in onResume and OnStartGbox3. ObjUpdateThread and PauseTask read
	 * it on their own threads to decide between stepping and waiting.
	 */
	public static  boolean 		s_AppActive 	 = true;
	/**
	 * Once hideSystemUI has set it, onWindowFocusChanged applies the immersive flags again each
	 * time focus comes back.
	 */
	public static  boolean 		s_hideSystemUI   = false;
	
	public  static GBox3 		pGBox3    			   ;
	private static Context       pContext    		   ;
	private static AssetManager  m_Asset			   ;
	private static GEditText	 s_pCurEdit      	   ;
	/**
	 * Last brightness written through SetScreenBrightness. ReScreenBrightness compares it against
	 * s_EnterSrcBrightness.
	 */
	public  static int 		     s_UserLight  		   ;
	public  static int 	 		 s_EnterSrcBrightness = 250;
	/**
	 * 0 while onCreate runs and 100 once OnStartGbox3 has started.
	 */
	public  static int	  		 s_PermStatus    = 0   ;
	
	/**
	 * Passed to GMessageService as the "act" extra, together with s_pticon as "icon".
	 */
	public  static String 		s_pNotiAct 			= "com.example.gbox3.notimsg";
	public  static int    		s_pticon   			= 0;
	/**
	 * m_handler message codes. PostMsg can send any of them, with arg1 and arg2 as parameters.
	 */
	private static final int HANDLER_OPENURL		= 3 ;
	private static final int HANDLER_PICKIMG		= 4 ;
	private static final int HANDLER_TAKEPHOTOIMG	= 5 ;
	private static final int HANDLER_STARTCAMERA	= 6 ;
	private static final int HANDLER_IMEEDIT		= 7 ;
	private static final int HANDLER_PLAYVIDEO		= 10;
	private static final int HANDLER_STOPVIDEO		= 11;
	private static final int HANDLER_Battery		= 50;
	private static final int HANDLER_Sensor			= 51;
	
	
	/**
	 * Results with the two image codes are decoded in onActivityResult. Every other request code
	 * goes to s_pLstActivity.
	 */
	static final int TAKEPHOTOIMG_RESULT = 910210;
	static final int PICKIMG_RESULT      = 910211;
	static final int REQUESTPERMISSION   = 910220;
	static final int CallBackObjRUN      = 110211;
	
	
	/**
	 * A single slot, so the last object passed to SetActivityResult receives every result not
	 * handled here.
	 */
	public	static CallBackObj			   s_pLstActivity;
	
	/**
	 * Lets other code receive activity results and run work on the main thread through WaitObjRun.
	 */
	public interface CallBackObj{
		   public void onActivityResult(int requestCode, int resultCode, Intent data );
		   public void onrun( Activity pact, Handler _handler, int param );
	}
	
	/**
	 * Posts pobj so that its onrun runs later on the main thread. The caller returns right away.
	 */
	public static void WaitObjRun(CallBackObj pobj, int param ) {
		Message msg = new Message() ;
		msg.what 	 = CallBackObjRUN ;
		msg.obj      = pobj;
		msg.arg1 	 = param ;
		handler.sendMessage(msg);
	}
	
	public static void SetActivityResult( CallBackObj pobj )  {
	   s_pLstActivity = pobj ;
	}
	
	/**
	 * Generic post. For example, PostMsg(50, 1, 0) reaches MonitorBattery(1) and registers the
	 * battery receiver, and PostMsg(51, 0, 0) reaches MonitorSensor(0) and unregisters the
	 * sensors.
	 */
	public static void PostMsg( int msgid, int param0, int param1 )  {
		Message msg = new Message() ;
		msg.what 	= msgid  ;
		msg.arg1 	= param0 ;
		msg.arg2 	= param1 ;
		handler.sendMessage(msg);
	}

	/**
	 * Reads a string manifest meta-data entry. It returns "" when the lookup throws, for example
	 * when there is no meta-data bundle, and null when the bundle has no string under that name.
	 */
	private	String  GetApplicationMetaData(String name) {
		String value = "" ;
		try{
			ApplicationInfo applicationInfo = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			value= bundle.getString(name) ;
		}catch(Exception e){
		
		}
        return(value);	
    }
	
	public static int GetScreenBrightness() {
		return(s_UserLight);
	}
	
	/**
	 * Switches between the entry brightness and the user's level. With entry 250 and user level
	 * 120, in=1 writes 250 and in=0 writes 120. When the user level equals the entry level,
	 * nothing is written. Exceptions from the settings write are printed and ignored.
	 */
	public static void ReScreenBrightness( int in ){
		if( s_UserLight == s_EnterSrcBrightness ){
			return ;
		}
		try {
			Settings.System.putInt(pGBox3.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, ((0!=in) ? s_EnterSrcBrightness:s_UserLight ));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The new level is stored before the write, so s_UserLight keeps it even if the settings write
	 * throws.
	 */
	public static void SetScreenBrightness( int light ){
        if( s_UserLight == light ){
            return ;
        }
		s_UserLight = light ;
        Log.i("gbox3Act", "SetScreenBrightness " + s_UserLight);
		try {
			Settings.System.putInt(pGBox3.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,s_UserLight );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);


		pContext = this ;
		pGBox3 	 = this ;
		
		Log.i("gbox3Act", "createing ");



		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		GMusic.setContext(this);

		mView = new GBox3View(getApplication());

		handler = m_handler ;

		setContentView(mView);
		// The overlay fills the window on top of mView. The camera preview and the keyboard edit
		// view are added later as further content views.
		addContentView(s_Layout = new RelativeLayout(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		s_PermStatus = 0 ;
			OnStartGbox3();
	}
	
	void OnStartGbox3()
	{
		s_PermStatus = 100;
		
		Log.i("gbox3Act", "OnStartGbox3... ");

		// The cache path is only logged. The engine gets the app's private files directory as its
		// disk path.
		String mdpath 		   = Environment.getDownloadCacheDirectory().getPath();
		String mdiskpath       = getFilesDir().getAbsolutePath();
		String starturl        = GetApplicationMetaData("starturl");
		String defstr          = GetApplicationMetaData("define");
		
		Log.i("gbox3Act", "Download cache path:"+mdpath+" md path:"+mdiskpath);
		Log.i("gbox3Act", "Download extsd path:"+mdiskpath);
		Log.i("gbox3Act", "starturl:"+starturl);
		Log.i("gbox3Act", "define:"+defstr);
		
		m_Asset = getAssets() ;
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Locale      locale = getResources().getConfiguration().locale;  
		String lang = locale.getLanguage();
		
		// For Taiwan the language code is replaced, so zh-TW passes "ft" and zh-CN passes "zh".
		if (locale.getCountry().equals("TW")) {
		    lang = "ft" ;
		}
		Log.i("gbox3java", "getCountry " + locale.getCountry() + " " + lang );
		
		// The device model is passed for both of the first two parameters.
		GBox3Lib.setDeviceInfo( 
				android.os.Build.MODEL, 
				android.os.Build.MODEL, 
				android.os.Build.VERSION.RELEASE, 
				lang );
		
		// The engine is created before defineEve and before the stepping thread starts, so the
		// first step already has a created engine.
		GBox3Lib.create(m_Asset, mdiskpath, starturl, dm.widthPixels, dm.heightPixels, dm.densityDpi);
		GBox3Lib.defineEve(defstr) ;
		
	
		s_AppActive = true ;
		StartObjUpdateThread();
		
		Log.i("gbox3java", "OnCreate end");
	}
	
	/**
	 * Creates a new thread on each call. In this class it is called only from OnStartGbox3.
	 */
	void StartObjUpdateThread(){
		updateThread = new ObjUpdateThread() ;
		updateThread.isRunning = true ;
		updateThread.start();
	}
	
	/**
	 * Only clears the flag. The loop ends after its current sleep and step finish.
	 */
	void StopObjUpdateThread(){
		if( updateThread != null ){
			updateThread.isRunning = false; 
			updateThread   		   = null ; 
		}
	}

	@Override
	protected void onDestroy() {
		StopObjUpdateThread();
		super.onDestroy();
	}

	/**
	 * Back and menu reach the engine as key codes 1 and 2 on key release. super.onKeyUp is skipped
	 * for back, so the platform's default back action does not run.
	 */
	public boolean onKeyUp(int 			keyCode,
			                KeyEvent 	event){
		switch( keyCode ){
		case KeyEvent.KEYCODE_BACK:
			mView.SendKeyDown(1,0) ;
			break ;
		case KeyEvent.KEYCODE_MENU:
			mView.SendKeyDown(2,0) ;
			break ;
		default:
			return super.onKeyUp(keyCode, event);
		}

		return false;
	}

	/**
	 * The URL is opened from the main thread with an ACTION_VIEW intent. encode is not read.
	 */
	public static void openUrl(String url, int encode) {
		Message msg = new Message();
		msg.what 	= HANDLER_OPENURL;
		msg.obj 	= url ;
		handler.sendMessage(msg);
		
	}
	
	@Override 
	protected void  onNewIntent(Intent in){
		super.onNewIntent(in);
		
		if( in != null ){
			boolean exit = in.getBooleanExtra( "exit", false ) ;
			if( exit ){
				finish();
			}
		}
	}
	/**
	 * Ends the process at once, without running onPause or onDestroy first.
	 */
	public static  void exitApp(int encode) {
		Log.i("gbox3Act", "exitApp");
		System.exit(0);
		
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Mode 2 or higher opens the gallery picker, and lower modes open the camera. Both results
	 * come back through onActivityResult.
	 */
	public static void PickImage(int mode){
		Message msg = new Message() ;
		if( mode >= 2 )
		    msg.what = HANDLER_PICKIMG;
		else
		    msg.what = HANDLER_TAKEPHOTOIMG;
		handler.sendMessage(msg);
	}

	public			SensorManager 		sensorManager				  = null ;
	/**
	 * A positive mode registers the listener for every sensor at game rate and is ignored while
	 * already registered. Zero or below unregisters all of them and clears sensorManager.
	 */
	public void MonitorSensor( int mode ){
		
		if( mode > 0 ){
			if( sensorManager != null ) return ;
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> slist = sensorManager.getSensorList( Sensor.TYPE_ALL );
			// Every sensor of every type is registered, but only the types handled in the
			// listener's switch reach the engine.
			for (Sensor s : slist) {
				sensorManager.registerListener(
						sensorListener, 
						s,
						SensorManager.SENSOR_DELAY_GAME);
				Log.i("gbox3Act", "sensors:"+s.getName()+" type="+s.getType() + " n=" + s.getMinDelay() );
			}
		}else{
			if( sensorManager == null ) return ;
			sensorManager.unregisterListener(sensorListener);
			sensorManager = null ;
		}
			
	}
	
	// Forwards sensor readings to the engine, each sensor type under its own parameter slot
	private final SensorEventListener sensorListener = new SensorEventListener() {
		// A reused buffer for the quaternion (w, x, y, z) built from the rotation vector.
		float[]		rotQ        = new float[4];
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Slots are: accelerometer 0, rotation 1 (four floats), gravity 4, magnetic field 5,
			// gyroscope 6, linear acceleration 7, proximity 8 and light 9. All slots except
			// rotation get three floats.
			switch( event.sensor.getType() ){
			case Sensor.TYPE_ACCELEROMETER 		:
				GBox3Lib.PutDeviceParamFloatSz(
						0,
						3,
						event.values) ;
								break ;
	        case Sensor.TYPE_GYROSCOPE     		:
				GBox3Lib.PutDeviceParamFloatSz(
						6,
						3,
						event.values) ;
			break ;
	        case Sensor.TYPE_LIGHT         		:
				GBox3Lib.PutDeviceParamFloatSz(
							9,
							3,
							event.values) ;
				break ;
	        case Sensor.TYPE_GRAVITY       		:
				GBox3Lib.PutDeviceParamFloatSz(
						4,
						3,
						event.values) ;
				break ;
	        case Sensor.TYPE_LINEAR_ACCELERATION:
				GBox3Lib.PutDeviceParamFloatSz(
						7,
						3,
						event.values) ;
				break ;
	        case Sensor.TYPE_ROTATION_VECTOR	:
				SensorManager.getQuaternionFromVector(rotQ,event.values) ;
				GBox3Lib.PutDeviceParamFloatSz(
						1,
						4,
						rotQ) ;
				break ;
			case Sensor.TYPE_MAGNETIC_FIELD		:
				GBox3Lib.PutDeviceParamFloatSz(
						5,
						3,
						event.values) ;
				break ;
			case Sensor.TYPE_PROXIMITY:
				GBox3Lib.PutDeviceParamFloatSz(
						8,
						3,
						event.values) ;
				break ;
	        }
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	} ;
	
	/**
	 * Steps the engine while the app is active and polls once per second while it is not. It stops
	 * once isRunning is cleared.
	 */
	class ObjUpdateThread extends Thread{
		public  	 boolean  isRunning = true ;
		
		public void run(){
			while( isRunning ){
				if( s_AppActive ){
					try {
						// The sleep comes before the step, so the first step runs 100 ms after
						// start. An interrupt skips that step.
						Thread.sleep(100);
		
						GBox3Lib.step(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	


	/**
	 * Tasks scheduled on this timer run on its own background thread.
	 */
	Timer 			timer 		=  new Timer();
	PauseTask   		timertask	=  null ;
	
	@Override
    protected void onResume(){

    	// Cancels any pause ticking before the engine resumes, so PauseRun and step do not both
    	// drive the engine.
    	if( timertask != null ){
    		timertask.cancel();
    		timertask = null ;
    	}
    	
		
    	s_AppActive = true ;
    	
		if( pcameraPreview != null ){
			pcameraPreview.onResume();
		}
		// The message service is stopped on every resume. It is started only through
		// StartMessageService.
		EndMessageService();
		
        super.onResume();
        mView.onResume();
		Log.i("gbox3", "onResume");
		GBox3Lib.AppResume();
    }
	
    
	@Override
    protected void onPause() {
		
		// Cleared first, so the stepping thread switches to one-second waits before the engine is
		// paused.
		s_AppActive = false ;

		if( pcameraPreview != null ){
			pcameraPreview.onPause();
		}

        // The return value is a tick interval in milliseconds, and zero or less means no ticking
        // while paused.
        int visibleTime = GBox3Lib.AppPause() ;
      
        super.onPause();
        mView.onPause();

		// While paused, keep the engine ticking at the requested interval (at least 20 ms)
		if( visibleTime > 0 && timertask == null ){
			timertask 	= new PauseTask() ;
			int delay = 20 ;
			// For example, 5 gives ticks every 20 ms and 50 gives ticks every 50 ms.
			if( visibleTime >= delay ) delay = visibleTime ;
            Log.i("gbox3", "start timertask " + delay);
			// The first tick comes one second later than the interval, for example at 1050 ms for
			// a 50 ms interval.
			timer.schedule(timertask, delay + 1000, delay);
		}

    }

	/**
	 * Runs on the Timer thread, not the main thread. Once s_AppActive is back on, the task cancels
	 * itself, so a resume stops engine ticks from this timer. A cancelled TimerTask cannot be
	 * scheduled again, so each pause creates a new PauseTask.
	 */
	public class PauseTask extends TimerTask
	{
        public void run()
		{
			if( s_AppActive  ){
                Log.i("gbox3", "sleep cancel");
                this.cancel();
				return ;
			}
			GBox3Lib.PauseRun() ;
		}
	}
	
	/**
	 * Runs on the caller's thread. The preview itself is built later on the main thread.
	 */
	public static void StartCamera( int mode, int count, int perwidth, int perheight ){
		Message msg = new Message() ;
		msg.what = HANDLER_STARTCAMERA;
		msg.obj =  new cameraMessage( mode, count, perwidth, perheight );
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Any open preview is closed first, so at most one camera is open at a time.
	 */
	void StartCap( cameraMessage cmsg ){
		if( pcameraPreview != null ){
			pcameraPreview.CloseCamera();
			pcameraPreview = null ;
		}
		
		if( cmsg.Mode == -100 ) return ;

		pcameraPreview = 
			new CameraPreview(this, cmsg.Mode, cmsg.No, cmsg.perwidth, cmsg.perheight);
		
		// Added as a 1x1 view so that the preview is attached to the window while it stays almost
		// invisible.
		addContentView(pcameraPreview, new ViewGroup.LayoutParams(1, 1));
	}
	

	
	/**
	 * fromfile above 0 reads a file path, otherwise an asset name. canskip above 0 shows a skip
	 * label.
	 */
	public static void PlayVideo( String filename, int fromfile, int canskip ){
		Message msg = new Message() ;
		msg.what = HANDLER_PLAYVIDEO;
		msg.obj = filename;
		msg.arg1 = fromfile ;
		msg.arg2 = canskip ;
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Runs on the caller's thread instead of through the handler, and does nothing when no video
	 * is playing.
	 */
	public  static  void SetVideoClickFinish( int clickFinish ){
		if( pGBox3.videoplayer == null ){
			return ;
		}
		if( clickFinish != 0 ){
			pGBox3.videoplayer.SetClickFinish(true) ;
		}else{
			pGBox3.videoplayer.SetClickFinish(false) ;
		}
	}
	
	public	static  void StopVideo(){
		Message msg = new Message() ;
		msg.what = HANDLER_STOPVIDEO;
		handler.sendMessage(msg);
	}
	
	private GVideoView videoplayer = null ;

	/**
	 * Restores mView, the s_Layout overlay above it and the IME field as the content views and
	 * reports "finish" under the "videoplay" signal.
	 */
	public void onVideoFinish() {
		((ViewGroup)videoplayer.getParent()).removeView(videoplayer);
		videoplayer = null ;
		setContentView(mView);
		addContentView(s_Layout, s_Layout.getLayoutParams());
		if( s_pCurEdit != null && s_pCurEdit.getParent() == null ){
			addContentView(s_pCurEdit, s_pCurEdit.getLayoutParams());
		}
		GBox3Lib.SetSignalString("videoplay", "finish" ) ;
	}
	
	/**
	 * Stops any current player first, so only one video plays at a time.
	 */
	void OnPlayVideo( String filename, int fromfile, int canskip ){ 
		if( videoplayer != null ){
			videoplayer.stop();
			videoplayer = null ;
		}
		
		
		videoplayer = new GVideoView(this);
		
		try {
			if( fromfile > 0 ){
				Uri url = Uri.fromFile(new File( filename ) ); 
                videoplayer.setVideo( url);  
			}else{
				// openFd only works for assets stored uncompressed. For other assets it throws an
				// IOException, which ends in the "err" signal.
				AssetFileDescriptor afd = getAssets().openFd(filename);
				videoplayer.setVideo( afd) ; 
			}
		}catch ( IOException ioe ){
			videoplayer.stop();
			videoplayer = null ;
			GBox3Lib.SetSignalString("videoplay", "err" ) ;
			return ;
		}
		
		videoplayer.setOnFinishListener(this);
		// Replaces the whole content, which removes mView and the overlay until onVideoFinish puts
		// them back.
		setContentView(videoplayer);
		if( canskip > 0 ){
    	    videoplayer.setVideoSkip("跳过") ;
		}
	}
	
	void OnStopVideo(){
		if( videoplayer != null ){
			videoplayer.stop();
			videoplayer = null ;
		}
	}
	
	/**
	 * Returns a string in the form "SSID=<name>;Rssi=<dBm>".
	 */
	public static String GetWifiInfo(){
		WifiManager myWifiManager = (WifiManager)pContext.getSystemService(WIFI_SERVICE); 
		WifiInfo info = myWifiManager.getConnectionInfo(); 
		return "SSID="+info.getSSID()+";"+"Rssi="+info.getRssi();
	}
	
	/**
	 * Opens the package installer for the file. With run above 0 the process exits right after the
	 * installer is started.
	 */
	public static void InstallApk(String AppPath, int run ){
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String url = "file://"+AppPath; 
		install.setDataAndType(Uri.parse(url), "application/vnd.android.package-archive");
		pContext.startActivity(install);
		
		if( run > 0 ){
			System.exit(0);
		}
	}
	/**
	 * Kind 0 opens the keyboard with the given input mode and password flag. closeIMEKeyBoard
	 * sends kind 1.
	 */
	public static void openIMEKeyboard(int input_mode, int pass ){
		Message msg = new Message() ;
		msg.what = HANDLER_IMEEDIT;
		msg.obj = new  IMEMessage(0, input_mode, pass);
		handler.sendMessage(msg);
	}
	
	public static void closeIMEKeyBoard(){
		Message msg = new Message() ;
		msg.what = HANDLER_IMEEDIT;
		msg.obj = new  IMEMessage(1, 0, 0);
		handler.sendMessage(msg);
	}
	
	public static class IMEMessage {
		public IMEMessage(final int kind, final int input_mode, final int pass){
			m_kind = kind;
			m_inputMode = input_mode;
			m_pass = pass;
		}
		public final int m_kind;
		public final int m_inputMode;
		public final int m_pass;
    }
	
	/**
	 * Kind 0 opens the keyboard, creating a 12x12 edit view when none is in this activity's window
	 * (on first use, or after a video or a new activity replaced the content) and reusing it after
	 * that. Kind 1 closes it if it exists.
	 */
	public void OnIMEMsg( IMEMessage imsg ){
		switch( imsg.m_kind ){
		case 0:
			if( s_pCurEdit == null || s_pCurEdit.getRootView() != getWindow().getDecorView() ){
				s_pCurEdit = new GEditText( this ) ;
				addContentView( s_pCurEdit, new ViewGroup.LayoutParams(12, 12));
			}
			
			s_pCurEdit.openIMEKeyboard(imsg.m_inputMode, imsg.m_pass);
			break ;
		case 1:
			if( s_pCurEdit != null ){
				s_pCurEdit.closeIMEKeyboard();
			}
			break ;
		default:
			Log.e("gbox3", "OnIMEMsg kind err");
			break ;			
		}			
	}
	/**
	 * The scan runs in the background through SingleMediaScanner, and this method returns at once.
	 */
	public static void MediaScanner( String filename ){
		Log.w("gbox3","MediaScanner "+filename) ;
	    new SingleMediaScanner(pContext, filename);
	}
	
	/**
	 * Reports the active network's type name and the mobile network's type name, with "" for
	 * either one that is null.
	 */
	public static void GetNetStatus( int index ){
		ConnectivityManager connectivityManager = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		NetworkInfo data_info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
		
		GBox3Lib.putNetStatus( index, 
				(info != null? info.getTypeName():""),
				(data_info != null? data_info.getTypeName():"")) ;
	}

	/**
	 * Below 1 follows the sensor, exactly 1 means landscape, and above 1 means portrait. For
	 * example, 0 gives sensor, 1 landscape and 2 portrait.
	 */
	public static void setOrientation( int orientation ){
		if( orientation < 1 ){
			pGBox3.mOrientation = -1;
			pGBox3.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if( orientation > 1 ){
			pGBox3.mOrientation = 1 ;
			pGBox3.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			pGBox3.mOrientation = 0 ;
			pGBox3.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
    @Override
	protected void  onActivityResult (int requestCode, 
                int resultCode, 
                Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode != PICKIMG_RESULT &&
				requestCode != TAKEPHOTOIMG_RESULT ){
			if( s_pLstActivity != null  ){
				Log.w("s_pLstActivity", "requestCode="+requestCode+ " resultCode=" + resultCode);
				s_pLstActivity.onActivityResult( requestCode, resultCode,  data);
			}else{
				Log.w("onActivityResult", "unkown requestCode="+requestCode+ " resultCode=" + resultCode);
			}
			return ;
		}
		Log.w("onActivityResult", "IMG="+requestCode+ " resultCode=" + resultCode);
		
		if( resultCode == RESULT_OK ){
			// A cancelled pick or capture, or a result without data, sends nothing to the engine.
			if (data == null) {
				return;
			}
			Bitmap bmp = null ;
			if( requestCode == PICKIMG_RESULT ){
				Uri url = data.getData();
				
				try {
					// The picked image is read through the content resolver from the URI the
					// picker returned.
					InputStream is = getContentResolver().openInputStream(url);
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					return ;
				}
			}else{
			    Bundle bundle = data.getExtras(); 
				bmp = (Bitmap)bundle.get("data");
			}
			// A file that does not decode as an image gives no bitmap, and nothing is sent.
			if( bmp == null ){
				return ;
			}
            Log.w("PickImage ret ", "bmp width:"+bmp.getWidth()+", height:"+bmp.getHeight()) ;
	    	// The buffer holds four bytes per pixel. A 100x50 bitmap gives 20000 bytes, filled in
	    	// native byte order by copyPixelsToBuffer.
	    	byte[] pixels = new byte[bmp.getWidth()*bmp.getHeight()*4];
    	    ByteBuffer buf = ByteBuffer.wrap(pixels) ;
	    	buf.order(ByteOrder.nativeOrder()); 
	    	bmp.copyPixelsToBuffer( buf );
	    	
	    	GBox3Lib.putTakeImgData(bmp.getWidth(), bmp.getHeight(), pixels );
		}
		
	}

	/**
	 * Turns battery broadcasts into one engine parameter string.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int plugged_ac = intent.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, 0);
				int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				int temperature = intent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0);

				// The level is scaled to a percentage. For example, level 150 with scale 200 gives
				// 75, and a scale of 100, 1 or 0 leaves the level as it is.
				if ( scale != 100 && scale > 1 ){
					level = level *100 / scale ;
				}

				// Engine codes: 0 unknown, 1 not charging, 2 charging, 3 full
				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					status = 2;
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					status = 1;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					status = 3;
					break;
				default:
					status = 0;
				}

				// Sends a string such as
				// "status=2;level=75;plugged=1;voltage=4100;temperature=300".
				GBox3Lib.PutDeviceParam("Battery", 1,"status="+ status +";level="+ level +";plugged="+ plugged_ac +";voltage="+
	        voltage +";temperature="+ temperature) ;

			}
		}

	};

	/**
	 * The battery broadcast is sticky, so registering delivers the current state right away. Zero
	 * or below unregisters the receiver.
	 */
	public	void  MonitorBattery( int on ){
		if( on > 0 ){
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			this.registerReceiver(mBroadcastReceiver, filter);
		}else{
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Sets the flag so the flags are applied again after focus is lost and regained.
	 */
	public static void hideSystemUI(){
		s_hideSystemUI = true ;
		pGBox3.OnHideSystemUI() ;
	}
	
    public void OnHideSystemUI() {
		// Sticky immersive mode hides both the status and navigation bars, and they come back only
		// for a moment after a swipe from the edge.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	if( s_hideSystemUI == true && hasFocus ) {
    		OnHideSystemUI() ;
    	}
    }

    public static void NotiMsg(String info,String tmpUrl,int notifyid) {
        Log.v("NotiMsg",info) ;
    	   	NotificationManager mNotificationManager = (NotificationManager)pGBox3.getSystemService(Context.NOTIFICATION_SERVICE); 
    	   	
    	   	int icon = s_pticon ;
    	   	CharSequence tickerText = info;  
    	   	long when = System.currentTimeMillis() + 10000;  
    	   	Notification notification = new Notification(icon, tickerText, when);

    	   	
    	   	notification.flags = Notification.FLAG_INSISTENT;
    	   	
    	   	CharSequence cstr = "GBox Notification";
    	   	
    	   	// The posted notification is insistent and ongoing and plays the default sound.
    	   	// Tapping it opens GBox3.
    	   	Notification mn = new Notification();
    	   	mn.icon = s_pticon ;
    	   	mn.tickerText = cstr;
    	   	mn.when = System.currentTimeMillis();
    	   	mn.defaults |= Notification.DEFAULT_SOUND ;
    	   	mn.flags = Notification.FLAG_INSISTENT ;
    	   	mn.flags |= Notification.FLAG_ONGOING_EVENT ;
    	   	Intent notificationIntent =  new Intent( pGBox3, GBox3.class );

    	   	mn.contentIntent = PendingIntent.getActivity(pGBox3, 0, notificationIntent, 0) ;
    	   	
    	   	// Posting again with the same notifyid replaces the earlier notification.
    	   	mNotificationManager.notify(notifyid, mn);  

    }

	/**
	 * Shows a dialog whose OK button ends the process through exitApp.
	 */
	void PopAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(pGBox3);
		builder.setTitle("GBoxPt");
		builder.setMessage(msg);
		builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GBox3.exitApp(0);
			}
		});
		builder.show();
	}

	/**
	 * Starts GMessageService with the server, port, token, notification action and icon as extras,
	 * and returns 1 in every case.
	 */
	public static int StartMessageService(int visibleTime, String serverip, int PORT, String token){
		Intent it = new Intent(pContext, GMessageService.class);
		it.putExtra("svr", serverip);
		it.putExtra("port", PORT);
		it.putExtra("token", token);
		it.putExtra("act", s_pNotiAct);
		it.putExtra("icon", s_pticon);
		pContext.startService(it);
		return( 1 ) ;
	}
	public static void EndMessageService(){
		pContext.stopService(new Intent(pContext, GMessageService.class));
	}
	public static String getLocalMacAddress(int type) {
	    return "";
	}

	/**
	 * Scans one file. The constructor connects, the connected callback starts the scan, and the
	 * completion callback disconnects.
	 */
	public static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private final String pathname;
		public SingleMediaScanner(Context context, String filename) {
			pathname = filename;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}
		public void onMediaScannerConnected() {
			mMs.scanFile(pathname, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}

	}
	
}
