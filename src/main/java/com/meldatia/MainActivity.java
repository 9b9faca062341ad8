/*
 * Runs a camera screen that keeps recording microphone audio into a ring buffer while the preview
 * shows, then pairs a captured photo with the audio recorded up to the shutter. onResume builds a
 * CameraPreview, and its preview-frame callback starts the recording task, the amplitude timer and
 * the controls. takePicture ends the recording loop and asks for a picture. CreateBitmapTask and
 * RecordAudioTask finish in either order, and the pictureSaved and audioSaved flags make whichever
 * ends second call generateAudioSnap. The saved file is then media-scanned, and
 * endOfCaptureAndStoreAndScanProcess restarts recording and re-enables the buttons.
 */
package com.meldatia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldatia.classes.Analytics;
import com.meldatia.classes.AnonymousLoginManager;
import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.classes.CreateAudioSnapListener;
import com.meldatia.classes.CreateAudioSnapTask;
import com.meldatia.classes.Dialogos;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.library.AudioParams;
import com.meldatia.library.util.AudioUtil;
import com.meldatia.library.util.BitmapUtil;
import com.meldatia.library.util.MemoryUtil;
import com.meldatia.log.MyLog;
import com.meldatia.util.AsyncTaskUtil;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.sonymobile.camera.addon.capturingmode.CapturingModeSelector;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener, Camera.PictureCallback, CreateAudioSnapListener, CameraPreviewListener {

	private static final String TAG = "MainActivity";
	/**
	 * Intent extra keys exposed as public constants; none of them is read or written by the code
	 * here.
	 */
	public static final String EXTRA_PICTURE_PATH = "com.meldatia.take.PICTURE";
	public static final String EXTRA_AUDIO_PATH = "com.meldatia.take.AUDIO";
	public static final String EXTRA_ORIENTATION = "com.meldatia.take.ORIENTATION";
	public static final String EXTRA_FORMAT = "com.meldatia.take.FORMAT";
	
	private final Context context = this;
	private long mImageId = -1;
	private String mImageFileLocation = null;
	private long mImageDateTaken = 0;
	private String localFilesPath;
	private boolean audioSaved = false;
	private boolean pictureSaved = false;
	private Bitmap bitmap;
	private int currentRotation =0;
	private int pictureRotation = 0;
	/**
	 * Static flags are shared between the UI thread and RecordAudioTask's background thread;
	 * isRecording is the loop condition the UI thread clears to stop the recording.
	 */
	private static boolean sBusy = false;
	private int mCameraFacing;
	private static boolean isRecording = false;
	private static boolean cancelRecording = false;
	private static boolean isMute = false;
	/**
	 * Loudest mean amplitude reported since the last timer tick, and the number of reports since
	 * startTimer; both are written and read only on the UI thread.
	 */
	private static Integer mLastAmplitude;
	private static Integer mNumAmplitudes;
	
	private RecordAudioTask recordTask;

	private ImageButton mCaptureButton;
	private SoundWaveView mCaptureButtonHolder;
	private ImageButton mThumbnailButton;
	private ImageButton mFlashButton;
	private ImageButton mCameraButton;
	private ImageButton mModeButton;
	
	private TextView mLayerSavingToLibrary;
	private FrameLayout mPreviewLayout;
    private View mDebugView;
    private View mFlashView;

	/**
	 * Set when the thumbnail opens the full-screen picture, so the next onResume sends a screen
	 * view instead of a wake-up event.
	 */
	private Boolean hasGoneToFullScreenActivity = false;
	private OrientationEventListener mOrientationEventListener;
	private CapturingModeSelector mCapturingModeSelector;
    private CameraPreview mCameraPreview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		
		// The short-circuit keeps isCameraDisabled, which needs API 14, from being called on older
		// systems; when the camera is disabled no layout is set and every view field stays null.
		if(Build.VERSION.SDK_INT < 14 || !isCameraDisabled(this)){
			
			setContentView(R.layout.main);
			
			MyApplication.IS_XPERIA = true;
			// The capturing-mode add-on is detected by loading its class; if that fails, the mode
			// button is removed and mModeButton is nulled, and later code checks for null before
			// using it.
			try {
			    Class.forName("com.sonymobile.camera.addon.capturingmode.CapturingModeSelector");
			}  catch (ClassNotFoundException cnfe) {
			    MyLog.e(TAG, "Camera add-on library not found. Handle the exception, eg. finish the activity.");
			    cnfe.printStackTrace();
			    MyApplication.IS_XPERIA = false;
			} catch (SecurityException se) {
			    MyLog.e(TAG, "Camera add-on permission not granted. Handle the exception.");
			    se.printStackTrace();
			    showPopupWithMessage(getString(R.string.popup_permission_error_message));
			    MyApplication.IS_XPERIA = false;
			}
			
			
			mModeButton = (ImageButton) findViewById(R.id.mode_button);
			if(MyApplication.IS_XPERIA){
				mModeButton.setImageResource(R.drawable.mode_icon);
				mModeButton.setOnClickListener(new ModeSelectorButtonClickListener());
				mModeButton.setOnTouchListener(new ModeSelectorButtonTouchListener());
			} else {
				mModeButton.setVisibility(View.GONE);
				mModeButton = null;
			}
			
	        mThumbnailButton = (ImageButton) findViewById(R.id.thumbnail_button);
			mThumbnailButton.setOnClickListener(this);
			mCaptureButton = (ImageButton) findViewById(R.id.capture);
			mCaptureButton.setOnClickListener(this);
			mFlashButton = (ImageButton) findViewById(R.id.flash_button);
			mFlashButton.setOnClickListener(this);
			mCameraButton = (ImageButton) findViewById(R.id.camera_button);
			mCameraButton.setOnClickListener(this);
			mFlashView = findViewById(R.id.flashView);
	        ViewHelper.setAlpha(mFlashView,0f);
			mCaptureButtonHolder = (SoundWaveView) findViewById(R.id.capture_button_holder);
			mLayerSavingToLibrary = (TextView) findViewById(R.id.saving_to_library);  
			ViewHelper.setAlpha(mLayerSavingToLibrary,0f);
			
	        MeldaTiaFileCache afc = new MeldaTiaFileCache();
	        File tmp = afc.getTmpDir();
	        // With no temporary directory the activity only shows a popup that finishes it, and
	        // the analytics and debug-view setup below is skipped.
	        if(tmp==null){
	        	showPopupWithMessageAndCloseOnClick(getString(R.string.popup_no_sd));
	        } else {
		        localFilesPath = tmp.getAbsolutePath();
		        File fl = new File(localFilesPath);
		        if(fl.exists()==false)
		            fl.mkdirs();
		        SharedPreferencesManager spMgr = SharedPreferencesManager.getInstance();
		        // The first-run event is sent once per install: the preference flag is written
		        // right after the event and checked before any later send.
		        Boolean hasSentFirstRunEvent = spMgr.getBoolean(this, "FIRST_RUN_EVENT_SENT", false);
		        if(hasSentFirstRunEvent == false){
		        	Analytics.sendEvent(this, "app_events", "first_run", "not_logged", 1);	
		        	spMgr.putBoolean(this, "FIRST_RUN_EVENT_SENT", true);
		        }
		        Analytics.sendEvent(this, "app_events", "wake_up", "MainActivity.onCreate", 1);		
		
				Analytics.sendScreen(this, "/pictures/take_pic");
				
				
		    	mDebugView = findViewById(R.id.debug_view);
		    	mDebugView.setVisibility(View.GONE);
	        }
		}
	}
	

	@TargetApi(14)
	@Override
    protected void onResume() {
		MyLog.v(TAG, "onResume");
        super.onResume();
        // Without a layout (the camera is disabled by policy) there is no preview to show.
        if(mCaptureButton == null) return;
        
        // Controls stay hidden until cameraStartedPreview makes them visible once the preview
        // delivers a frame.
        setViewsVisibility(View.INVISIBLE);
        
        if(!hasGoneToFullScreenActivity){
        	Analytics.sendEvent(this, "app_events", "wake_up", "MainActivity.onResume", 1);
        } else {
        	Analytics.sendScreen(this, "/pictures/take_pic");	
        }
		
        hasGoneToFullScreenActivity = false;
        
        Window w = getWindow();
        View decorView = w.getDecorView();
		// Low-profile mode needs API 14 and hiding the navigation bar from the layout needs API
		// 16, so the flags are added by version.
		if (Build.VERSION.SDK_INT >= 14) {
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (Build.VERSION.SDK_INT >= 16) {
				uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
			decorView.setSystemUiVisibility(uiOptions);
		}

		int screenWidth;
		int screenHeight;
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		MyApplication.screenWidth = screenWidth;
		MyApplication.screenHeight = screenHeight;
		
		// Places the saving-to-library banner a third of the way down the screen, for example at
		// 640 on a screen 1920 high.
		ViewHelper.setY(mLayerSavingToLibrary,(screenHeight/3));
        
        
        // A fresh preview is built on every resume because onPause releases it, removes it from
        // the layout and nulls the field.
        mCameraPreview = new CameraPreview(this, getDisplayRotation(), this, mPreviewListener);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mPreviewLayout = (FrameLayout) findViewById(R.id.preview);
		mPreviewLayout.addView(mCameraPreview, params);

		
		// The mode selector is recreated for the same reason, since onPause releases it.
		if(MyApplication.IS_XPERIA){
			ViewGroup modeSelectorContainer = (ViewGroup) findViewById(R.id.modeselector_container);
	        mCapturingModeSelector = new CapturingModeSelector(this,modeSelectorContainer);
			mCapturingModeSelector.setOnModeSelectListener(new MyOnModeSelectListener());
			mCapturingModeSelector.setOnModeFinishListener(new MyOnModeFinishListener());
		}
		
		// Anonymous login is only attempted for users who are not logged in and were not anonymous
		// before; otherwise the manager's instance is destroyed.
		if(SharedPreferencesManager.getInstance().isLogged(this)==false && SharedPreferencesManager.getInstance().wasAnonUser(this)==false){
			AnonymousLoginManager.getInstance().login(this, this);
		    
		} else {
			AnonymousLoginManager.getInstance().destroyInstance();
		}
	}
	
	/**
	 * The callback calls cameraStartedPreview for each frame CameraPreview passes to it.
	 */
	private Camera.PreviewCallback mPreviewListener = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame ( byte [] data, Camera camera ){
			MyLog.d("camera", "onPreviewFrame size="+data.length);
			
			cameraStartedPreview();
		}
	};
	
	/**
	 * Greys out and disables the camera switch when fewer than two cameras exist, then starts
	 * audio and shows the controls; any exception ends in a popup that finishes the activity.
	 */
	private void cameraStartedPreview(){
		
		try {
			
			if(mCameraPreview.getNumberOfCameras() < 2){
				mCameraButton.setClickable(false);
				ViewHelper.setAlpha(mCameraButton,0.5f);
			}
			
			updateFlashButton();
			
			startRecordingAudio();
			
			setViewsVisibility(View.VISIBLE);
			setThumbnail();
				
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.sendEvent(this, "Exception", e.getMessage(), e.toString(), 0);
			showPopupWithMessageAndCloseOnClick(getString(R.string.popup_camera_error));
		}
		
	}
	
	/**
	 * Picks the flash icon from the preview's current mode: auto and off have their own icons, and
	 * any other mode shows the flash-on icon.
	 */
	private void updateFlashButton(){
		if(mCameraPreview.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			mFlashButton.setBackgroundResource(R.drawable.flash_auto);
		} else if(mCameraPreview.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
			mFlashButton.setBackgroundResource(R.drawable.flash_off);
		} else {
			mFlashButton.setBackgroundResource(R.drawable.flash_on);	
		}
	}
	
	@Override
    protected void onPause() {
		MyLog.v(TAG, "onPause");
        super.onPause();

        if(mCameraPreview != null){
        	mCameraPreview.release();
        	mPreviewLayout.removeView(mCameraPreview);
        	mCameraPreview = null;
        }
        if(mCapturingModeSelector != null){
        	mCapturingModeSelector.release();
        	mCapturingModeSelector = null;
        }
        if(isMute){
        	AudioUtil.mute(this, false);
        }
        isMute = false;
	}
	
	@Override
	protected void onStart(){
		MyLog.v(TAG, "onStart");
	    super.onStart();
	    // The orientation listener lives from onStart to onStop, so the controls only turn while
	    // the activity is visible.
	    mOrientationEventListener = new ExtendedOrientationEventListener(this);
	    mOrientationEventListener.enable();
	}
	
	@Override
    protected void onStop(){
		MyLog.v(TAG, "onStop");
		mOrientationEventListener.disable();
		mOrientationEventListener = null;
		// Stopping with false discards the audio, so a running recording task does not build
		// samplesArray.
		stopRecordTask(false); 
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		MyLog.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override 
	public void onClick(View v){ 
		MyLog.d(TAG,"View clicked: "+v);
		// getLatestImage is called first so mImageFileLocation holds the newest matching picture
		// before it is passed to the full-screen activity.
		if(v == findViewById(R.id.thumbnail_button))
		{
			MyLog.d(TAG,"Thumbnail click!");
			getLatestImage();
			Intent intent = new Intent(this, FullScreenPictureActivity.class);
			intent.putExtra("url", mImageFileLocation);
			startActivity(intent);
			// Recording is stopped without saving audio while the other activity is shown;
			// onResume starts it again through the next preview frame.
			stopRecordTask(false);
			hasGoneToFullScreenActivity = true;
			
		} else if (v == findViewById(R.id.capture)) {
			takePicture();
		} else if (v == mCameraButton){
			
			mCameraPreview.flip();
			
			MyLog.d(TAG,"Camera button click!");
			
			// The front camera gets the flash button greyed out, unclickable and showing off;
			// switching back restores it from the preview's actual flash mode.
			mCameraFacing = mCameraPreview.getCameraFacing();
			
			if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				mFlashButton.setBackgroundResource(R.drawable.flash_off);
				mFlashButton.setClickable(false);
				ViewHelper.setAlpha(mFlashButton,0.5f);
			} else {
				mFlashButton.setClickable(true);
				ViewHelper.setAlpha(mFlashButton,1f);
				updateFlashButton();
			}
			
		} else if (v == mFlashButton){
			
			MyLog.d(TAG,"Flash button click!");
			
			// changeFlashMode reports whether the camera accepted the new mode; on failure the
			// icon is left as it was and a popup explains.
			boolean success = mCameraPreview.changeFlashMode();
			if(success){
				updateFlashButton();
			} else {
				showPopupWithMessage(getString(R.string.popup_flash_error));
			}
			
		} 
	} 
	
	@Override
	public void onBackPressed() {
		// Back first closes an open mode selector and restores the controls; otherwise it asks for
		// confirmation before finishing the activity.
		if(mCapturingModeSelector != null){
			if(mCapturingModeSelector.isOpened()){
				mCapturingModeSelector.close();
				setViewsVisibility(View.VISIBLE);
				setThumbnail();
			} else {
				showExitPopup();
			}
		} else {
			showExitPopup();	
		}
	}
	
	private void showExitPopup(){
		showPopupWithMessageAndOkAndCancelAndCloseOnClick(getString(R.string.popup_exit_message), null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		MyLog.v(TAG, event.getX()+","+event.getY());
		return true;
	}
	
	private void takePicture(){
		MyLog.v(TAG, "takePicture");
		// sBusy stays true until endOfCaptureAndStoreAndScanProcess or the take-picture error is
		// dismissed, and onKeyDown ignores the camera key meanwhile.
		sBusy = true;
		// Clearing isRecording with cancelRecording false ends the record loop on its next check
		// and keeps the buffered samples, so the audio is what was heard up to the shutter.
		cancelRecording  = false;
		isRecording = false;
		if(isMute){
			AudioUtil.mute(this,false);
		}
		isMute = false;
		mCameraFacing = mCameraPreview.getCameraFacing();
		
		mCameraPreview.takePicture(this);
		// The device rotation at the shutter is kept in pictureRotation, because currentRotation
		// may change before CreateBitmapTask rotates the image.
		pictureRotation = currentRotation;
		// All buttons stay disabled until endOfCaptureAndStoreAndScanProcess or the take-picture
		// error dialog re-enables them.
		setButtonsClickable(false);
		
		Analytics.sendEvent(this, "camera_action", "take_pic", "43", 50);
		
	}
	
	/**
	 * Runs scanThreadFinished on the UI thread; onScanCompleted posts it through mHandler, which
	 * is created with the activity on the main thread.
	 */
	private final Runnable mUIUpdateHandler = new Runnable()
	{
		@Override
		public void run(){
			scanThreadFinished();
		}
	};
	
	private final Handler mHandler = new Handler();
	
	private class ExtendedOrientationEventListener extends OrientationEventListener{
		public ExtendedOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Without a layout (the camera is disabled by policy) there are no views to turn.
			if(orientation != ORIENTATION_UNKNOWN && mCaptureButton != null){
				
				int lastRotation = currentRotation;
				// Sensor degrees become a rotation in four 90-degree sectors: 225 to 314 gives 0,
				// 135 to 224 gives 90, 45 to 134 gives 180, and 315 to 44 gives 270.
				if(orientation < 315 && orientation >= 45) {
					if(orientation < 315 && orientation >= 225) {
						currentRotation = 0;	
					} else if(orientation < 225 && orientation >= 135) {
						currentRotation = 90;	
					} else {
						currentRotation = 180;	
					}
				} else {
					currentRotation = 270;	
				}
				
				// The display's own rotation is subtracted and negatives are wrapped. For example,
				// orientation 300 gives 0, and on a display at ROTATION_90 that becomes -90 and
				// then 270.
				int dispRotation = (getWindowManager().getDefaultDisplay()).getRotation();
			    switch (dispRotation) {
		        	case Surface.ROTATION_0:
		        		break;
			        case Surface.ROTATION_90:
			        	currentRotation -= 90;
			        	break;
			        case Surface.ROTATION_180:
			        	currentRotation -= 180;
			        	break;    
			        case Surface.ROTATION_270:
			        	currentRotation -= 270;
			        	break;
			    }
			    
			    if(currentRotation < 0){
			    	currentRotation += 360;
			    }
				
				
				// Views turn only when the computed rotation changes, and by 90 degrees more than
				// it, so 0 turns them to 90 and 270 to 360.
				if(lastRotation != currentRotation){	
					setViewsRotation(currentRotation+90);
				}
			}
		}
		
		private void setViewsRotation(int degrees)
		{
			if(MyApplication.IS_XPERIA && mCapturingModeSelector!=null){
				// Multiples of 180 map to UI orientation 1 and the others to 2; for example,
				// rotation 90 gives 180 and so 1.
				if(degrees % 180 == 0){
					mCapturingModeSelector.setUiOrientation(1);
				} else {
					mCapturingModeSelector.setUiOrientation(2);
				}
			}
			if(mModeButton!=null){
				ViewHelper.setRotation(mModeButton,degrees);
			}
			ViewHelper.setRotation(mThumbnailButton,degrees);
			ViewHelper.setRotation(mCaptureButtonHolder,degrees);
			ViewHelper.setRotation(mFlashButton,degrees);
			ViewHelper.setRotation(mCameraButton,degrees);
		}
	}

	/**
	 * When the add-on's mode finishes, the selector closes and this activity finishes.
	 */
	private class MyOnModeFinishListener implements CapturingModeSelector.OnModeFinishListener { 		

		@Override
		public void onModeFinish() {
			mCapturingModeSelector.close();
			MainActivity.this.finish();
		}
	}

	private class MyOnModeSelectListener implements CapturingModeSelector.OnModeSelectListener { 		

		@Override
		public void onModeSelect(String modeName) {
			mCapturingModeSelector.close();
			setViewsVisibility(View.VISIBLE);
			setThumbnail();
		}
	}
	
	
	/**
	 * The mode button is only touched when present, since non-add-on devices null it.
	 */
	private void setButtonsClickable(Boolean clickable)
	{
		if(mModeButton !=null){
			mModeButton.setClickable(clickable);
		}
		mCaptureButton.setClickable(clickable);
		mThumbnailButton.setClickable(clickable);
		mCameraButton.setClickable(clickable);
		mFlashButton.setClickable(clickable);
	}
	
	private void startRecordingAudio(){
		MyLog.v(TAG, "startRecordingAudio");
		// The mute is recorded in isMute so onPause, takePicture and stopRecordTask can undo it
		// with mute(false).
		AudioUtil.mute(this,true);
		isMute = true;
		// Audio saved by an earlier recording (before a failed picture, say) is not this one's.
		audioSaved = false;
		mCaptureButtonHolder.reset();
		// A new task is needed each time because an AsyncTask instance runs only once.
		recordTask = new RecordAudioTask();
		AsyncTaskUtil.executeAsyncTask(recordTask);
		// startTimer runs on the UI thread right after the task is queued, and onProgressUpdate is
		// delivered on the UI thread too, so the amplitude counters are reset before any update
		// reads them.
		startTimer();
	}
	
	/**
	 * Ring buffer size in mono samples: seconds to keep times the sample rate, so the oldest
	 * samples are overwritten once it is full.
	 */
	private int capacity = AudioParams.timeInSeconds * AudioParams.frequency ;
	private int pos = 0;
	/**
	 * pos is the next write index and filled tells whether the buffer has wrapped at least once;
	 * both are reset when a recording starts.
	 */
	private boolean filled = false;
	private short[] samplesArray;
	
	private class RecordAudioTask extends AsyncTask<Void,Integer,Boolean> {
		
		private static final String TAG = "RecordAudioTask";
		
		@Override
	    @TargetApi(16)
		protected Boolean doInBackground(Void...urls){
			MyLog.v(TAG,"RecordAudioTask start");
			isRecording = true;
			cancelRecording = false;
			try {
				
				pos =0;
				filled = false;
				short[] tmpSamples = new short[capacity];
				
				
				// The read buffer is sized to the minimum AudioRecord buffer, used as a count of
				// shorts.
				int bufferSize = AudioRecord.getMinBufferSize(AudioParams.frequency,
						AudioFormat.CHANNEL_IN_MONO, AudioParams.audioEncoding);
				short[] buffer = new short[bufferSize];
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
						AudioParams.frequency, AudioFormat.CHANNEL_IN_MONO,
						AudioParams.audioEncoding, bufferSize);


				// The platform's gain control, noise suppression and echo cancelling are created
				// and switched off on API 16 and later, where they are available.
				if (Build.VERSION.SDK_INT >= 16){
					if (AutomaticGainControl.isAvailable()) {
						AutomaticGainControl automaticGainControl =
								AutomaticGainControl.create(
										audioRecord.getAudioSessionId());
						automaticGainControl.setEnabled(false);
					}

					if (NoiseSuppressor.isAvailable()) {
						NoiseSuppressor noiseSuppressor =
								NoiseSuppressor.create(
										audioRecord.getAudioSessionId());
						noiseSuppressor.setEnabled(false);
					}

					if (AcousticEchoCanceler.isAvailable()) {
						AcousticEchoCanceler echoCanceler =
								AcousticEchoCanceler.create(
										audioRecord.getAudioSessionId());
						echoCanceler.setEnabled(false);
					}
				}

				audioRecord.startRecording();

				// tmpSamples is used as a ring buffer holding the latest samples
				while (isRecording) {
					int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
					double sum = 0;
		            // Each sample is stored at pos, wrapping to 0 when pos reaches capacity, and
		            // its absolute value is summed for the mean amplitude of this read.
		            for (int i = 0; i < bufferReadResult; i++)
		            {
		            	if(pos == capacity)
		            	{
		            		filled = true;
		            		pos =0;
		            	}
		            	short value = buffer[i];
		            	tmpSamples[pos] = value;
		            	sum += Math.abs((value));
		            	pos++;
		            }
		            // A read that returns zero or an error code publishes nothing, which also
		            // avoids dividing by zero.
		            if (bufferReadResult > 0)
		            {
		                double amplitude = sum / bufferReadResult;
		                publishProgress((int)amplitude);
		            }
				}
				audioRecord.stop();
				audioRecord.release();
				
				// Unwraps the ring buffer oldest first. With capacity 10 and pos 3 after wrapping,
				// tmpSamples 3 to 9 become samples 0 to 6 and tmpSamples 0 to 2 become samples 7
				// to 9; unwrapped, only the first pos samples are kept.
				if(cancelRecording == false){
					if(!filled){
						samplesArray = Arrays.copyOf(tmpSamples, pos);
					} else {
						samplesArray = new short[capacity];
						System.arraycopy(tmpSamples, pos, samplesArray, 0, capacity-pos);
						System.arraycopy(tmpSamples, 0, samplesArray, capacity-pos, pos);
					}
				}
				
			} catch (Throwable t) {
				MyLog.e(TAG, "Recording Failed: "+ t.getLocalizedMessage());
				return false;
			}
			return true;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress)
        {
			// Keeps the largest amplitude between timer ticks, so a short loud read is not lost
			// when several reads arrive in one 50 ms period.
			mLastAmplitude = Math.max(mLastAmplitude, progress[0]);
			mNumAmplitudes++;
        }
		
		 @Override
        protected void onPostExecute(Boolean result)
		 {
			 recordTaskFinished(result);
		 }
	}
	
	/**
	 * A running task is stopped by clearing isRecording, with cancelRecording telling it whether
	 * to keep the samples. Cancelling also means AsyncTask skips onPostExecute, so
	 * recordTaskFinished is not called for it.
	 */
	private void stopRecordTask(Boolean saveAudio){
		MyLog.v(TAG, "stopRecordTask");
		
		AudioUtil.mute(this,false);
		isMute = false;
		if(recordTask != null) {
			if (recordTask.getStatus() == AsyncTask.Status.RUNNING) {
				MyLog.d(TAG, "recordTask running, stoping...");
				cancelRecording = !saveAudio;
				isRecording = false;
				recordTask.cancel(true);
				recordTask = null;
			}
		}
		
		// The amplitude timer is stopped here too, whether or not a task was running.
		if(timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Part of the two-sided handshake with createBitmapFinished: each side sets its own flag and
	 * starts generateAudioSnap only if the other side is already done.
	 */
	private void recordTaskFinished(boolean success){
		MyLog.v(TAG, "recordTaskFinished");
		
		if(success)
		{
			audioSaved = true;
			if(pictureSaved)
			{
				generateAudioSnap("from_recordTaskFinished");
			}
			
			if(timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
		else
		{
			// A failed recording stops the timer and hides the wave view. It counts as saved with no
			// samples, so the picture's capture ends through generateAudioSnap's audio error.
			stopRecordTask(false);
			mCaptureButtonHolder.setVisibility(View.INVISIBLE);
			samplesArray = null;
			audioSaved = true;
			if(pictureSaved)
			{
				generateAudioSnap("from_recordTaskFinished");
			}
		}
	}
	
	private class CreateBitmapTask extends AsyncTask<byte [], Void, Void>
	{
		@Override
		protected Void doInBackground(byte[]...params)
		{
			byte[] data = params[0];
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize comes from BitmapUtil, and is raised to at least 2 when MemoryUtil
            // reports less than 128 available, halving each dimension of the decoded picture.
            int inSampleSize = BitmapUtil.calculateInSampleSize(options);
            if (MemoryUtil.getAvailableMemory(MainActivity.this.context) < 128)
            {
                inSampleSize = Math.max(2, inSampleSize);
            }
            options.inSampleSize = inSampleSize;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);

            Matrix matrix = new Matrix();
            int rot = pictureRotation;
            // On the back camera, 270 becomes 450, which postRotate treats as 90.
            // On the front camera, 90 and 270 both become 270, and other values keep
            // pictureRotation.
            if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
            	if(pictureRotation == 270){
            		rot = pictureRotation + 180;
            	} else {
            		rot = pictureRotation;
            	}
			}
            else
            {
            	if(pictureRotation==270 || pictureRotation==90){
            		rot = 270;
            	}
            }
            matrix.postRotate(rot);
			// The rotated copy goes into the shared bitmap field, which generateAudioSnap passes
			// to CreateAudioSnapTask and which is recycled after the snap is created or fails.
			bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
			bmp.getHeight(),matrix,true);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void...values)
		{
			
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			createBitmapFinished();
		}
	}
	
	private void createBitmapFinished(){
		MyLog.v(TAG, "createBitmapFinished");
		// The preview restarts after the picture is decoded; the null check covers an onPause that
		// ran meanwhile.
		if(mCameraPreview!=null){
			mCameraPreview.restartPreview();	
		}
		
		pictureSaved = true;
		if (audioSaved)
		{
			generateAudioSnap("from_createBitmapFinished");
		}	
	}
	
	private void generateAudioSnap(String origin){
		MyLog.v(TAG, "generateAudioSnap");
		
		// Both flags are cleared first so the next capture's handshake starts fresh, whichever
		// path follows.
		audioSaved = false;
		pictureSaved = false;

		try {
			// A null samplesArray throws a NullPointerException here, which the RuntimeException
			// handler routes to errorStoringAudio like an empty array.
			if (samplesArray.length > 0) {
				CreateAudioSnapTask createTask = new CreateAudioSnapTask(this, samplesArray, this);
				AsyncTaskUtil.executeAsyncTask(createTask, bitmap);
			} else {
				errorStoringAudio(origin);
			}
		} catch (RuntimeException exc) {
			exc.printStackTrace();
			errorStoringAudio(origin);
		}
	}
	
	/**
	 * Frees the samples and picture, ends the capture so recording restarts and buttons come back,
	 * and then tells the user the audio could not be stored.
	 */
	private void errorStoringAudio(String origin){
		Analytics.sendEvent(context, "Debug", "SamplesArrayError", origin, 0);
		samplesArray = null;
		bitmap.recycle();
		bitmap = null;
		endOfCaptureAndStoreAndScanProcess ();
		showPopupWithMessage(getString(R.string.popup_storing_audio_error));
	}
	
	public void startTimer()
	{
		MyLog.d(TAG, "startTimer");
		mLastAmplitude = 0;
		mNumAmplitudes = 0;

		timer = new Timer();

		timerTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addAmplitude();
					}});
			}};

		// After a 100 ms delay the timer fires every 50 ms from its own thread, and each tick hops
		// to the UI thread before touching the view.
		timer.scheduleAtFixedRate(timerTask, 100, 50);
	}
	
	private void addAmplitude()
	{
		if(mCaptureButtonHolder == null){
			return;
		}
		// Ticks before the first amplitude report pass nothing on; afterwards each tick forwards
		// the peak since the last tick and resets it to 0.
		if(mNumAmplitudes>0){
			mCaptureButtonHolder.addAmplitude(mLastAmplitude);
			mLastAmplitude = 0;
		}
	}
	
	/**
	 * Runs scanFile off the UI thread; the scan's completion then returns to the UI thread through
	 * mHandler.
	 */
	private class ScanThread extends Thread {
		private String mFilePath;

		public ScanThread(String file) {
			mFilePath = file;
		}

		@Override
		public void run() {
			scanFile(mFilePath);
		}
	}
	
    /**
     * Converts the display's Surface rotation constant to degrees for CameraPreview, with 0 for
     * any other value.
     */
    private int getDisplayRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation)
        {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }
    
    private void showPopupWithMessage(String msg){
		Dialogos dialog = new Dialogos(this);
		AlertDialog alertDialog = dialog.okAlertDialog(msg);
        alertDialog.show();
    }
    /**
     * Used for fatal conditions: the only button finishes the activity.
     */
    private void showPopupWithMessageAndCloseOnClick(String msg){
		Dialogos dialog = new Dialogos(this);
		AlertDialog alertDialog = dialog.okAlertDialog(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    MainActivity.this.finish();
		  }
		});
        alertDialog.show();
    }
    /**
     * Exit confirmation: OK finishes the activity, and Cancel only closes the dialog.
     */
    private void showPopupWithMessageAndOkAndCancelAndCloseOnClick(String msg, String title){
		Dialogos dialog = new Dialogos(this);
		AlertDialog alertDialog = dialog.okAlertDialog(msg);
		if(title != null) {
			alertDialog.setTitle(title);
		}
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    MainActivity.this.finish();
		  }
		});
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) {
  		  }
  		});
        alertDialog.show();
    }

    private void setViewsVisibility(int visibility) {
    	if(MyApplication.IS_XPERIA && mModeButton != null){
    		mModeButton.setVisibility(visibility);
    	}
		mCaptureButton.setVisibility(visibility);
		mThumbnailButton.setVisibility(visibility);
		mCaptureButtonHolder.setVisibility(visibility);
		mFlashButton.setVisibility(visibility);
		mCameraButton.setVisibility(visibility);
    }
	
	/**
	 * mImageDateTaken is cleared before querying, so no matching image leaves it at 0 and hides
	 * the thumbnail button; otherwise the mini thumbnail of mImageId is shown.
	 */
	private void setThumbnail(){
		mImageDateTaken = 0;
		getLatestImage();
		if (mImageDateTaken == 0)
		{
			mThumbnailButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			mThumbnailButton.setVisibility(View.VISIBLE);
			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
					mImageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			MyLog.v(TAG, "setThumbnail(), display thumbnail");
			mThumbnailButton.setImageBitmap(bmp);
		}
	}
	
	private void getLatestImage() {
		MyLog.v(TAG, "getLatestImage");
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		String[] projection = new String[] { Images.ImageColumns._ID,
				Images.ImageColumns.DATA, Images.ImageColumns.DATE_TAKEN };
		String order = Images.ImageColumns.DATE_TAKEN + " DESC";
		// Only images whose path ends in .audio.jpeg inside an MELDATIA directory match, newest
		// first, and only the first row is read.
		String select = Images.ImageColumns.DATA + " LIKE '%/MELDATIA/%.audio.jpeg'";
		try {
			cursor = getContentResolver().query(uri, projection, select,
					null, order);
			// With no rows the three image fields keep their previous values; the cursor is closed
			// in finally even if a column lookup throws.
			if (cursor != null && cursor.moveToFirst()) {
				mImageId = cursor
						.getLong(cursor
								.getColumnIndex(Images.ImageColumns._ID));
				mImageFileLocation = cursor.getString(cursor
						.getColumnIndex(Images.ImageColumns.DATA));
				mImageDateTaken = cursor
						.getLong(cursor
								.getColumnIndex(Images.ImageColumns.DATE_TAKEN));
				MyLog.v(TAG, "getLatestImage, mImageId = "+mImageId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	
	
	@TargetApi(14)
	private boolean isCameraDisabled(Context mContext){
		DevicePolicyManager dpm = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE); 
		// Passing null asks whether any active device admin has disabled the camera.
		return dpm.getCameraDisabled(null);
	}
	
	
	private void scanFile(String filePath)
	{
		MediaScannerConnection.scanFile(this,
				new String[] { filePath }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String file, Uri fileUri) {
						// The id from the content URI's last segment is only logged; the
						// callback's real job is to post the end of the capture to the UI thread.
						long imageId = Long.valueOf(fileUri.getLastPathSegment());
						MyLog.d(TAG, "onScanCompleted() IN, file = "+file+", fileUri = "+fileUri.toString()+", imageId = "+imageId);
						mHandler.post(mUIUpdateHandler);
					}
				});
	}
	

	@Override
	public void onPictureTaken(final byte[] data, Camera camera) {
		MyLog.d(TAG, "onPictureTaken rotation:" + currentRotation);
		// Fades the white flash view from 0.8 to 0 over 400 ms and shows the saving banner, which
		// endOfCaptureAndStoreAndScanProcess fades out again.
		ObjectAnimator.ofFloat(mFlashView, "alpha", .8f,0f).setDuration(400).start();
		ViewHelper.setAlpha(mLayerSavingToLibrary,1f);
		CreateBitmapTask createBitmapTask = new CreateBitmapTask();
		// Decoding and rotating the JPEG runs in CreateBitmapTask so the UI thread is not blocked.
		AsyncTaskUtil.executeAsyncTask(createBitmapTask, data);
	}
	
	private void scanThreadFinished(){
		
		endOfCaptureAndStoreAndScanProcess ();
		
	}
	
	/**
	 * Ends a capture: clears the busy flag, refreshes the thumbnail with the newest snap, restarts
	 * recording for the next picture, fades the banner out over 500 ms and re-enables the buttons.
	 */
	private void endOfCaptureAndStoreAndScanProcess (){
		sBusy = false;
		setThumbnail();
		startRecordingAudio();
		ObjectAnimator an1 = ObjectAnimator.ofFloat(mLayerSavingToLibrary, "alpha", 0f);
		an1.setDuration(500).start();
		setButtonsClickable(true);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// While a capture is in progress, or with no camera preview (no layout), the camera key
			// is swallowed. Otherwise the picture is taken and the key still goes on to super.
			if(sBusy || mCameraPreview == null) return false;
			takePicture();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreateAudioSnapFinish(String audiosnapPath) 
	{
		MyLog.v(TAG, "onCreateAudioSnapFinish");
		ScanThread tmp = new ScanThread(audiosnapPath);	
		tmp.start();
		samplesArray = null;
		bitmap.recycle();
		bitmap = null;
	}
	
	private class ModeSelectorButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(mCapturingModeSelector!=null){
				mCapturingModeSelector.open("meldatia_camera_app");
				setViewsVisibility(View.INVISIBLE);
				mModeButton.clearColorFilter();
			}
		}
	}
	
	private class ModeSelectorButtonTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The event is passed to the button's own onTouchEvent so its pressed state updates
			// and it still performs the click on release, even though this listener returns true.
			mModeButton.onTouchEvent(event);
			if(mModeButton.isPressed()){
				// A translucent black filter darkens the button while pressed and is cleared when
				// released.
				mModeButton.setColorFilter(0x66000000);
			} else {
				mModeButton.clearColorFilter();
			}
			return true;
		}
	}
	
	/**
	 * Amplitude timer and its task, created by startTimer and cancelled by stopRecordTask or a
	 * finished recording.
	 */
	Timer timer;
	TimerTask timerTask;

	@Override
	public void onCameraPreviewFailedToInitCamera() {
		showPopupWithMessageAndCloseOnClick(getString(R.string.popup_camera_error));
	}

	@Override
	public void onCameraPreviewFailedToSwitchCamera() {
		showPopupWithMessageAndCloseOnClick(getString(R.string.popup_camera_error));
	}

	@Override
	public void onCameraPreviewFailedToTakePicture() {
		Dialogos dialog = new Dialogos(this);
		AlertDialog alertDialog = dialog.okAlertDialog(getString(R.string.popup_take_pic_error));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  // Undoes what takePicture set up: restarts the preview, clears the busy and picture
			  // flags, starts a new recording since the old loop was ended, and re-enables the
			  // buttons.
			  if(mCameraPreview!=null){
				  mCameraPreview.restartPreview();	
			  }
			  pictureSaved = false;
			  sBusy = false;
			  startRecordingAudio();
			  setButtonsClickable(true);
		  }
		});
		alertDialog.show();
	}
}
