/*
 * Shows a Facebook or Twitter share dialog, turns either an existing audio snap file or a PCM
 * recording plus bitmap into one resized JPEG at a timestamped temp path, and uploads it. Tapping
 * OK starts a background resize task; its onPostExecute calls resizeDone and send, which start a
 * metadata upload and a photo upload in parallel. The two static handlers set static done flags,
 * and whichever reports second calls uploadComplete, while any error goes to
 * requestFailedWithCode. State is shared through static fields (listener, tmpPath, the flags, the
 * tasks), and the handlers read _instance.mNetwork, so the object must come from getInstance and a
 * share method must run first.
 */
package com.meldatia.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldatia.R;
import com.meldatia.http.UploadPhoto;
import com.meldatia.http.UploadPhotoMetaData;
import com.meldatia.library.util.ExifUtil;
import com.meldatia.library.util.IOUtil;
import com.meldatia.library.util.PCMUtil;
import com.meldatia.log.MyLog;
import com.meldatia.util.AsyncTaskUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.todoroo.aacenc.AACEncoder;
import com.todoroo.aacenc.AACToM4A;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePicture implements View.OnClickListener {

	private static final String TAG = "SharePicture";
	/**
	 * Set by the two upload handlers and reset in send; success is reported only once both are
	 * true, whichever order the uploads finish in.
	 */
	private static Boolean mUploadMetadataDone = false;
	private static Boolean mUploadPhotoDone = false;
	private boolean shareInFacebook, shareInTwitter;
	/**
	 * Per-share file path, built from a timestamp with second resolution; the resized JPEG is
	 * written here, merged with audio or Base64 data, then uploaded from here.
	 */
	private static String tmpPath;
	/**
	 * Static so the static handlers can reach it; clearLinks sets it to null, after which results
	 * are dropped.
	 */
	private static SharePictureListener listener;
	private static SharePicture _instance;

	private Activity mActivity;
	private Context mContext;
	private AlertDialog mAlert;
	/**
	 * "facebook" whenever shareInFb is true, even if shareInTw is also true; otherwise "twitter".
	 */
	private String mNetwork;
	private String mComment;
	/**
	 * Set true once send starts both uploads, and set false by uploadComplete and
	 * cancelAndClearLinks.
	 */
	private boolean isUploading = false;
	
	private ProgressBar mProgressBar;
	private TextView mUsernameTextView;
	private TextView mSocIdTextView;
	private TextView mCharsLeftTextView;
	private EditText mCommentEditText;
	private ImageView mUserThumbImageView;
	private Button mLogoutButton;

	private UploadPhoto mUploadPhotoTask;
	private UploadPhotoMetaData mUploadMetadataTask;
	/**
	 * Kept in static fields named like their classes, so requestFailedWithCode and
	 * cancelAndClearLinks can cancel a resize still running.
	 */
	private static ResizeAudioSnapTask ResizeAudioSnapTask;
	private static ResizeSoundAndShotTask ResizeSoundAndShotTask;

	
	/**
	 * Creates the single instance on first call; the handlers dereference _instance, so callers
	 * must get the object here.
	 */
	public static SharePicture getInstance() {

		if (_instance == null) {

			_instance = new SharePicture();
		}
		return _instance;
	}

	/**
	 * Shares an existing audio snap file; the null PCM file and bitmap make the OK handler take
	 * the path branch.
	 */
	public void shareMeldaTia(String pathToMeldaTia, boolean shareInFb,
			boolean shareInTw, Context context, Activity activity,
			SharePictureListener shareListener) {

		shareWithOptions(pathToMeldaTia, null, null, shareInFb, shareInTw,
				context, activity, shareListener);
	}

	/**
	 * Shares a raw PCM recording with a bitmap; the null path makes the OK handler take the
	 * sound-and-shot branch.
	 */
	public void shareSoundAndShot(File pcmFile, Bitmap bitmap,
			boolean shareInFb, boolean shareInTw, Context context,
			Activity activity, SharePictureListener shareListener) {

		shareWithOptions(null, pcmFile, bitmap, shareInFb, shareInTw, context,
				activity, shareListener);
	}

	/**
	 * Only stores state and builds the dialog; no file work or upload starts until the user taps
	 * OK.
	 */
	private void shareWithOptions(final String pathToMeldaTia,
			final File pcmFile, final Bitmap bitmap, boolean shareInFb,
			boolean shareInTw, Context context, Activity activity,
			SharePictureListener shareListener) {

		// get path to temp directory to store resized image before upload
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		tmpPath = new MeldaTiaFileCache().getTmpDir().getAbsolutePath()
				+ File.separator + timeStamp;

		mActivity = activity;
		mContext = context;
		mNetwork = shareInFb ? "facebook" : "twitter";
		shareInFacebook = shareInFb;
		shareInTwitter = shareInTw;
		listener = shareListener;
		SharedPreferencesManager spmgr = SharedPreferencesManager.getInstance();
		// Twitter names get an "@" prefix; a missing stored name gives an empty string.
		String socName = shareInFb ? spmgr.getString(mContext,
				"FACEBOOK_DISPLAY_NAME", "") :
				"@"+spmgr.getString(mContext, "TWITTER_DISPLAY_NAME", "");
		// Capitalizes the network name, e.g. "twitter" becomes "Twitter", for the title, URL text
		// and posting-as line.
		String soc = mNetwork.substring(0, 1).toUpperCase()
				+ mNetwork.substring(1).toLowerCase();
		String title = mContext.getString(R.string.shareOnSocDialogTitle, soc);
		String urlText = mContext.getString(R.string.yourURL,
				spmgr.userName(mContext), soc);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(mContext, R.style.dialogStyle));
		LayoutInflater inflater = mActivity.getLayoutInflater();
		final View dialogView = inflater
				.inflate(R.layout.share_picture_view, null);

		builder.setView(dialogView)
				// Add the buttons
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The comment is read only at OK time; send later passes it with the
						// metadata.
						mComment = mCommentEditText.getText().toString();
						if (listener != null)
							listener.onSharePictureStart();

						// A non-null path means an existing audio snap; otherwise the PCM file and
						// bitmap are encoded and merged.
						if (pathToMeldaTia != null)
							resizeAudioSnap(pathToMeldaTia);
						else
							resizeSoundAndShot(pcmFile, bitmap);
					}
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (listener != null)
							listener.onSharePictureCancel(mNetwork);
					}
				});

		// The views below are looked up on the dialog only after show().
		mAlert = builder.create();
		mAlert.show();

		// remove the dialog's default padding
		ViewGroup parent = (ViewGroup) dialogView.getParent();
		parent.setPadding(0, 0, 0, 0);

		GradientDrawable bgShape = (GradientDrawable) mAlert.findViewById(
				R.id.title_bar_holder).getBackground();
		// Facebook colour is the default; the Twitter branch below replaces it and the icon.
		bgShape.setColor(mContext.getResources().getColor(R.color.blue_fb));

		if (mNetwork.equals("twitter")) {
			// set tw background and icon
			bgShape.setColor(mContext.getResources().getColor(R.color.blue_tw));
			ImageView icon = (ImageView) mAlert.findViewById(R.id.title_ico);
			icon.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ico_tw));
		}

		mUsernameTextView = (TextView) mAlert
				.findViewById(R.id.username_textview);
		mSocIdTextView = (TextView) mAlert.findViewById(R.id.soc_id_text_view);
		mCharsLeftTextView = (TextView) mAlert
				.findViewById(R.id.chars_left_textview);
		mCommentEditText = (EditText) mAlert.findViewById(R.id.comment_edittext);
		mUserThumbImageView = (ImageView) mAlert.findViewById(
				R.id.thumbnail_holder).findViewById(R.id.user_thumb);
		mLogoutButton = (Button) mAlert.findViewById(R.id.logout_button);
		mLogoutButton.setOnClickListener(this);

		View thumbHolder = mAlert.findViewById(R.id.thumbnail_holder);
		mProgressBar = (ProgressBar) thumbHolder
				.findViewById(R.id.progressBar_thumb);

		// Loads the user's picture from the stored URL; the progress bar is hidden once the
		// callback reports the image loaded.
		UrlImageViewHelper.setUrlDrawable(mUserThumbImageView,
				SharedPreferencesManager.getInstance().getString(mContext,
						"picture_url", ""), new UrlImageViewCallback() {

					@Override
					public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
							String url, boolean loadedFromCache) {
						mProgressBar.setVisibility(View.GONE);
					}
				});

		mUsernameTextView.setText(SharedPreferencesManager.getInstance()
				.getString(mContext, "user_name", ""));

		TextView titleDialog = (TextView) mAlert
				.findViewById(R.id.title_dialog_textview);
		titleDialog.setText(title);

		TextView urlTextView = (TextView) mAlert
				.findViewById(R.id.meldatia_url_text_view);
		urlTextView.setText(urlText);

		// compose user id so that it has the correct formatting
		String youArePostingAs = mContext.getString(R.string.yourArePostingAs,
				soc, socName);
		mSocIdTextView.setText(youArePostingAs);
		
		// The counter is display only; once the text passes 140 characters it shows a negative
		// number.
		mCharsLeftTextView.setText("140");
		mCommentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				//nothing to do here
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				//nothing to do here
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//remove all new lines; each replace runs this watcher again, which may shorten s
				for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {

                    // The loop walks from the end and clamps i to the current length. For "a\nb":
                    // i=3 checks "b", i=2 removes the newline leaving "ab", i=min(1,2)=1 checks
                    // "a", i=0 stops.
                    if (s.subSequence(i - 1, i).toString().equals("\n"))
                        s.replace(i - 1, i, "");
                }
				int intMax = 140;
				// For example, 5 characters show "135".
				mCharsLeftTextView.setText(String.valueOf(intMax - s.length()));
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		MyLog.d(TAG, "View clicked: " + v);
		
		// Only the logout button is handled; other clicks are just logged.
		if (v == mLogoutButton)
			if (listener != null) listener.onSharePictureLogoutTapped();
	}

	/**
	 * AsyncTask for resize Audio Snaps
	 */
	class ResizeAudioSnapTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written on the background thread and read in onPostExecute on the main thread.
		 */
		private boolean failed;

		@Override
		protected Void doInBackground(String... params) {

			try {
				// obtain user info from existing audiosnap
				String base64 = new MeldaTiaFileCache()
						.extraeBase64(new File(params[0]));

				String filePath = params[0];
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				Bitmap bmp = BitmapFactory.decodeFile(filePath);

				// first resize it so later we merge everything
				Bitmap resizedBitmap = resizeAndSaveTmpBitmap(bmp);
				// The Base64 text read from the source file is merged into the resized JPEG at
				// tmpPath, using the resized size, so the upload keeps that data.
				ExifUtil.mergeBase64IntoBitmap(tmpPath, base64,
						resizedBitmap.getWidth(), resizedBitmap.getHeight());

				// Both bitmaps can be recycled because the merge worked on the file at tmpPath.
				bmp.recycle();
				resizedBitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
				// Reported by onPostExecute, on the main thread, in place of send().
				failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAG, "resizeDone");
			// A failure is reported with error code 0, and send is never reached.
			if (failed) {
				if (listener != null)
					listener.onSharePictureFail(_instance.mNetwork, 0);
			} else
				resizeDone();
		}
	}

	/**
	 * AsyncTask for resizing shared sound and shot
	 */
	class ResizeSoundAndShotTask extends AsyncTask<File, Void, Void> {

		/**
		 * The image is kept here because execute only passes the PCM file.
		 */
		private Bitmap bitmap;
		private String aacFilePath;
		private String m4aFilePath;
		private short[] samples;
		private boolean failed;

		/**
		 * The AAC and M4A names are fixed in the temp directory, so any two tasks running at once
		 * would share these files.
		 */
		public ResizeSoundAndShotTask(Bitmap bitmap) {

			this.bitmap = bitmap;
			aacFilePath = new MeldaTiaFileCache().getTmpDir()
					.getAbsolutePath() + "/tmp.aac";
			m4aFilePath = new MeldaTiaFileCache().getTmpDir()
					.getAbsolutePath() + "/tmp.m4a";
		}

		@Override
		protected Void doInBackground(File... params) {

			File pcmFile = params[0];

			// apply fade ins/outs fx
			// assuming accuracy of 10 ms && full volume
			try {
				// Reads the PCM as big-endian, applies the fade, and writes the samples back over
				// the same file before encoding.
				ByteBuffer buffer = IOUtil.readFileByteBuffer(pcmFile,
						ByteOrder.BIG_ENDIAN);
				samples = PCMUtil.fadeInfadeOut(buffer, 10, 1.0);

				IOUtil.writeShortArrayToFile(samples, pcmFile);
			} catch (IOException e) {
				e.printStackTrace();
				// Without the samples there is nothing to encode; onPostExecute reports it.
				failed = true;
				return null;
			}

			AACEncoder aacEncoder = new AACEncoder();
			aacEncoder.init(128000, 1, 44100, 16, aacFilePath);
			try {

				// transform short array to byte array
				byte[] result = new byte[samples.length * 2];
				ByteBuffer shortBuff = ByteBuffer.wrap(result).order(
						ByteOrder.LITTLE_ENDIAN);
				shortBuff.asShortBuffer().put(samples);

				aacEncoder.encode(result);
				System.out.println("aac: " + aacFilePath);
				System.out.println("m4a: " + m4aFilePath);

				// The encoder is released before the AAC file is converted to M4A.
				aacEncoder.uninit();
				AACToM4A converter = new AACToM4A();
				converter.convert(mContext, aacFilePath, m4aFilePath);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			// The AAC intermediate is deleted whether or not encoding failed.
			File aacFile = new File(aacFilePath);
			aacFile.delete();

			// merge the new audio with the new image
			try {
				File audioFile = new File(m4aFilePath);

				Bitmap resizedBitmap = resizeAndSaveTmpBitmap(bitmap);
				ExifUtil.mergeIntoAudioSnap(tmpPath, audioFile,
						resizedBitmap.getWidth(), resizedBitmap.getHeight());
				resizedBitmap.recycle();
				// Only the merged file at tmpPath is left for upload.
				audioFile.delete();

			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAG, "resizeDone");
			if (failed) {
				if (listener != null)
					listener.onSharePictureFail(_instance.mNetwork, 0);
			} else
				resizeDone();
		}
	}

	private void resizeAudioSnap(String pathToMeldaTia) {

		ResizeAudioSnapTask = new ResizeAudioSnapTask();
		ResizeAudioSnapTask.execute(pathToMeldaTia);
	}

	private void resizeSoundAndShot(File pcmFile, Bitmap bitmap) {

		ResizeSoundAndShotTask = new ResizeSoundAndShotTask(bitmap);
		ResizeSoundAndShotTask.execute(pcmFile);
	}

	private void resizeDone() {

		// try to post it
		send();
	}

	/**
	 * Starts both uploads with the same upload hash so the server can pair metadata and photo; the
	 * handlers are created here, on the main thread, from onPostExecute, so their messages arrive
	 * on that thread.
	 */
	private void send() {

		MyLog.d(TAG, "send");

		// Cleared before each send so flags from an earlier share cannot complete this one early.
		mUploadMetadataDone = false;
		mUploadPhotoDone = false;

		UploadMetadataHandler handlerUploadMetadata = new UploadMetadataHandler();
		UploadPictureHandler handlerUploadPicture = new UploadPictureHandler();
		String userID = SharedPreferencesManager.getInstance().userID(mContext);
		String koeToken = SharedPreferencesManager.getInstance().koeToken(
				mContext);
		// Unix time in seconds.
		long timeStamp = System.currentTimeMillis() / 1000;
		// The hash is the MD5 hex of the device UUID followed by the seconds, with the seconds
		// appended again, e.g. seconds 1700 give 32 hex characters plus "1700".
		String uploadHashMD5 = md5(new DeviceUuidFactory(mContext)
				.getDeviceUuid() + String.valueOf(timeStamp));
		String uploadHash = uploadHashMD5 + String.valueOf(timeStamp);

		// latitude and longitude are not sent
		mUploadMetadataTask = new UploadPhotoMetaData(mContext,
				handlerUploadMetadata, userID, uploadHash, mComment,
				shareInFacebook, shareInTwitter, false, "", 0, 0, koeToken);
		// Both tasks run at the same time; neither waits for the other.
		AsyncTaskUtil.executeAsyncTask(mUploadMetadataTask);

		File photo = new File(tmpPath);
		mUploadPhotoTask = new UploadPhoto(mContext, handlerUploadPicture,
				userID, uploadHash, photo, koeToken);
		AsyncTaskUtil.executeAsyncTask(mUploadPhotoTask);

		isUploading = true;
	}

	/**
	 * Cancels only resize tasks still running, leaves the upload tasks as they are, and reports
	 * the code, 0 if none was found, to the listener.
	 */
	private static void requestFailedWithCode(int error_code) {

		if (ResizeAudioSnapTask != null)
			if (ResizeAudioSnapTask.getStatus() == AsyncTask.Status.RUNNING) {
				ResizeAudioSnapTask.cancel(true);
				ResizeAudioSnapTask = null;
			}
		if (ResizeSoundAndShotTask != null)
			if (ResizeSoundAndShotTask.getStatus() == AsyncTask.Status.RUNNING) {
				ResizeSoundAndShotTask.cancel(true);
				ResizeSoundAndShotTask = null;
			}

		if (listener != null)
			listener.onSharePictureFail(_instance.mNetwork, error_code);
	}

	/**
	 * Reached only from a handler after both done flags are true; reads the network from the
	 * singleton.
	 */
	private static void uploadComplete() {
		
		MyLog.d(TAG, "uploadComplete");

		if (listener != null)
			listener.onSharePictureSuccess(_instance.mNetwork);

		_instance.isUploading = false;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex, or ""
	 * when MD5 is unavailable.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF turns negative bytes positive, e.g. -1 becomes 255 and gives
	            // "ff"; 0x0A gives "a", which the padding turns into "0a".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Handler for the Upload Metadata Service
	 */
	private static class UploadMetadataHandler extends Handler {

		public UploadMetadataHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject obj = (JSONObject) msg.obj;
			// arg1 equal to 1 means success; any other value is treated as an error.
			int success = msg.arg1;
			int error_code = 0;

			if (success == 1) {
				mUploadMetadataDone = true;
				if (mUploadPhotoDone)
					uploadComplete();

			} else {// error

				// error_code stays 0 when there is no body or it lacks "error" or "code".
				if (obj != null) {
					JSONObject error;
					try {
						error = obj.getJSONObject("error");
						error_code = error.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				requestFailedWithCode(error_code);
			}

		}
	}

	/**
	 * Handler for the Upload photo Service
	 */
	private static class UploadPictureHandler extends Handler {

		public UploadPictureHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject obj = (JSONObject) msg.obj;
			int success = msg.arg1;
			int error_code = 0;

			if (success == 1) {

				// Mirrors the metadata handler: the second upload to succeed triggers
				// uploadComplete.
				mUploadPhotoDone = true;
				if (mUploadMetadataDone)
					uploadComplete();

			} else {// error

				// The same error parsing as the metadata handler; any failure from either upload
				// is reported.
				if (obj != null) {
					JSONObject error;
					try {
						error = obj.getJSONObject("error");
						error_code = error.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				requestFailedWithCode(error_code);
			}

		}
	}

	/**
	 * Scales the bitmap so that its shorter side is 576 px and saves it as
	 * JPEG to the tmp path
	 * 
	 * @param bitmap
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private Bitmap resizeAndSaveTmpBitmap(Bitmap bitmap)
			throws FileNotFoundException, IOException {

		// The shorter side becomes 576 and the other keeps the ratio with integer division, e.g.
		// 1920x1080 becomes 1024x576; smaller images are scaled up.
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		int newWidth;
		int newHeight;

		if (bitmapWidth > bitmapHeight) {

			newHeight = 576;
			newWidth = (newHeight * bitmapWidth) / bitmapHeight;
		} else if (bitmapWidth < bitmapHeight) {

			newWidth = 576;
			newHeight = (newWidth * bitmapHeight) / bitmapWidth;
		} else {

			newHeight = 576;
			newWidth = 576;
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
				newHeight, true);

		File resizedFile = new File(tmpPath);
		FileOutputStream resizedFileOutputStream = new FileOutputStream(
				resizedFile);
		// JPEG at quality 80 overwrites whatever is at tmpPath; the scaled bitmap is returned, and
		// the caller must recycle it.
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
				resizedFileOutputStream);
		resizedFileOutputStream.flush();
		resizedFileOutputStream.close();

		return resizedBitmap;
	}

	/**
	 * Cancel and clear links
	 */
	public void cancelAndClearLinks() {
		
		// Only tasks in RUNNING status are cancelled and cleared; pending or finished ones keep
		// their references.
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		if (ResizeAudioSnapTask != null)
			if (ResizeAudioSnapTask.getStatus() == AsyncTask.Status.RUNNING) {

				ResizeAudioSnapTask.cancel(true);
				ResizeAudioSnapTask = null;
			}
		if (ResizeSoundAndShotTask != null)
			if (ResizeSoundAndShotTask.getStatus() == AsyncTask.Status.RUNNING) {

				ResizeSoundAndShotTask.cancel(true);
				ResizeSoundAndShotTask = null;
			}
		if (mUploadMetadataTask != null)
			if (mUploadMetadataTask.getStatus() == AsyncTask.Status.RUNNING) {

				mUploadMetadataTask.cancel(true);
				mUploadMetadataTask = null;
			}
		if (mUploadPhotoTask != null)
			if (mUploadPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {

				mUploadPhotoTask.cancel(true);
				mUploadPhotoTask = null;
			}

		isUploading = false;
		clearLinks();
	}
	
	/**
	 * Clear links
	 */
	public void clearLinks() {
		
		// After this, any upload result still arriving finds no listener and is dropped.
		mContext = null;
		mActivity = null;
		listener = null;
	}
	
	/**
	 * isUploading getter
	 */
	public boolean isUploading() {
		
		return isUploading;
	}
	
	/**
	 * isUploading setter
	 */
	public void setUploading(boolean isUploading) {
		
		this.isUploading = isUploading;
	}
	
	/**
	 * listener setter
	 */
	public void setListener(SharePictureListener listener) {
		
		// The listener is static, so this replaces it for every user of the singleton.
		SharePicture.listener = listener;
	}
}
