/*
 * Shows one picture full screen with pinch zoom, plays the sound stored in it, and shares it to
 * Facebook or Twitter. A launch from another app resolves a file path and runs HandleImageTask,
 * which decides whether the file is Sound&Shot or meldatia and then starts LoadImageTask through
 * handleTaskFinished. An internal launch passes a "url" extra and goes straight to LoadImageTask.
 * Once decoded, imageLoaded fades the image in, and the end of that fade calls playAudio, which
 * picks its playback path from the origin tag. Sharing runs from the terms dialog through Facebook
 * or Twitter login and account linking into SharePicture, whose callbacks drive the upload label.
 */
package com.meldatia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevo.commons.codec.DecoderException;
import com.meldatia.classes.Analytics;
import com.meldatia.classes.AnonymousLoginManager;
import com.meldatia.classes.AnonymousLoginManagerListener;
import com.meldatia.classes.AudioPlayer;
import com.meldatia.classes.AudioPlayerListener;
import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.classes.CoordsClass;
import com.meldatia.classes.Dialogos;
import com.meldatia.classes.PlaySoundAndShotListener;
import com.meldatia.classes.PlaySoundAndShotTask;
import com.meldatia.classes.SharePicture;
import com.meldatia.classes.SharePictureListener;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.ex.NoAudioException;
import com.meldatia.facebook.FacebookManager;
import com.meldatia.facebook.FacebookManagerListener;
import com.meldatia.library.SoundAndShot;
import com.meldatia.library.util.BitmapUtil;
import com.meldatia.library.util.MemoryUtil;
import com.meldatia.log.MyLog;
import com.meldatia.login.LoginRegisterUtil;
import com.meldatia.login.LoginRegisterUtilListener;
import com.meldatia.twitter.TwitterLoginActivity;
import com.meldatia.util.AsyncTaskUtil;
import com.facebook.Session;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The activity is its own listener for clicks, animations, app login, Facebook login, sharing,
 * both audio players and anonymous login, so every asynchronous result comes back to a method of
 * this class on the UI thread.
 */
public class FullScreenPictureActivity extends Activity implements
        View.OnClickListener, Animator.AnimatorListener,
        LoginRegisterUtilListener, FacebookManagerListener,
        SharePictureListener, PlaySoundAndShotListener, AudioPlayerListener,
        AnonymousLoginManagerListener {

    protected static final String TAG = "FullScreenPictureActivity";
    /**
     * Starts true. It turns false in onResume and true again in onPause. Automatic playback after
     * the image fade-in or after audio extraction happens only while it is false, and the play
     * button fades back in animated only then.
     */
    private boolean                mIsOnPause          = true;
    private AudioPlayer            audioPlayer;
    /**
     * Kept so onDestroy can cancel it if it is still running.
     */
    private ExtractAudioTask       extractAudioTask;
    private PlaySoundAndShotTask   playSSTask;
    private ObjectAnimator         imageFadeInAnimation;
    private ObjectAnimator         updateLayerFadeInAnimation;
    private ObjectAnimator         stampFadeOutAnimation;
    private ImageView              btnStamp;
    private ImageView              imageViewAudioSnap;
    private ImageButton            galleryButton;
    private ProgressBar            mProgressBar;
    private View                   mVeloView;
    private TextView               mLayerUploadingPicture;
    private ImageView              mFbButton;
    private ImageView              mTwButton;
    private String                 origin;
    private String                 mUrl;
    private PhotoViewAttacher      mAttacher;
    private SimpleFacebook         mSimpleFacebook;
    /**
     * Alias of the activity, so anonymous listeners and inner tasks can reach it without a
     * qualified this.
     */
    private final Context          context             = this;
    private LoginRegisterUtil      loginRegisterUtil;
    /**
     * Read from the launching intent. When true the gallery button just finishes this screen
     * instead of opening GalleryActivity.
     */
    private Boolean                butGalleryGoesBack  = false;
    private File                   audiosnapM4A;
    /**
     * Set only by HandleImageTask when the file is Sound&Shot. It is the input of
     * PlaySoundAndShotTask and of shareSoundAndShot.
     */
    private File                   pcmSoundAndShot;
    /**
     * True once the AudioPlayer has its source file. playAudio extracts the audio only while this
     * is false. onAudioPlayerFileNotFound resets it so the next play extracts again.
     */
    private Boolean                audioFileCreated    = false;
    /**
     * While true, the next matrix change computes the attacher's minimum scale once.
     * onConfigurationChanged sets it back so a rebuilt attacher computes it again.
     */
    private Boolean                firstMatrixChange   = true;
    protected boolean              isLogged            = false;
    /**
     * Converted to pixels in createPhotoViewAttacher and used as the gap between the play stamp
     * and the right edge of its area.
     */
    private static final int       STAMP_MARGIN_DPS    = 10;
    private RelativeLayout         btnStampContainer;
    private LoadImageTask          loadImageTask;
    private HandleImageTask        handleImageTask;
    protected int                  translationHeight;
    /**
     * Origin tag for meldatia pictures, whose audio is extracted to a file and played by
     * AudioPlayer and which are shared by path.
     */
    final static private String    SDCARD_AUDIOSNAP    = "sdcard-audiosnap";
    /**
     * Origin tag for Sound&Shot pictures, played by PlaySoundAndShotTask and shared as PCM plus
     * the shown bitmap.
     */
    final static private String    SDCARD_SOUND_SHOT   = "sdcard-sound&shot";
    /**
     * Network ("facebook" or "twitter") chosen while an anonymous login was still running. The
     * empty string means nothing is waiting.
     */
    private String                 pendingLoginAction  = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.v(TAG, "onConfigurationChanged");
        // Only rebuilt once an image has been loaded, since the attacher is created in
        // imageLoaded.
        if (mAttacher != null) {
            // The new attacher must compute its minimum scale again for the new screen shape.
            firstMatrixChange = true;
            // The old attacher's listeners are detached before cleanup so it no longer moves the
            // stamp or resets zoom.
            mAttacher.setOnPhotoTapListener(null);
            mAttacher.setOnMatrixChangeListener(null);
            mAttacher.cleanup();
            mAttacher = null;

            BitmapDrawable currentBitmapDrawable = ((BitmapDrawable) imageViewAudioSnap
                    .getDrawable());
            Bitmap bitmap = currentBitmapDrawable.getBitmap();

            // Rebuilt on the bitmap already shown, so the scale type and minimum scale follow the
            // new orientation without decoding again.
            createPhotoViewAttacher(bitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.v(TAG, "onCreate");
        setContentView(R.layout.activity_show);

        btnStampContainer = (RelativeLayout) findViewById(R.id.btnStampContainer);
        btnStamp = (ImageView) findViewById(R.id.stamp);
        imageViewAudioSnap = ((ImageView) findViewById(R.id.imageViewAudioSnap));

        // Gallery button
        galleryButton = (ImageButton) findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new GalleryButtonClickListener());

        mFbButton = ((ImageView) findViewById(R.id.facebook_button));
        mFbButton.setOnClickListener(this);
        mTwButton = ((ImageView) findViewById(R.id.twitter_button));
        mTwButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_show);
        mVeloView = findViewById(R.id.velo_view);
        mLayerUploadingPicture = (TextView) findViewById(R.id.uploading_picture);
        ViewHelper.setAlpha(mLayerUploadingPicture, 0);
        mProgressBar.setVisibility(View.GONE);
        mVeloView.setVisibility(View.GONE);
        // Stored in a static that LoadImageTask reads when deciding whether to scale the decoded
        // bitmap, so it is set before the task starts.
        MyApplication.MAX_TEXTURE_SIZE = getMaximumTextureSize();
        // HandleImageTask, started below, gives the player its file.
        audioPlayer = new AudioPlayer(this);
        // The launching intent selects between the external path (VIEW or SEND from another app)
        // and the internal path (a "url" extra).
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            // From other applications

            Uri imageUri = intent.getData();
            // SEND intents usually carry the picture in EXTRA_STREAM rather than in the data URI.
            if (imageUri == null) {
                // we try to get the image also in STREAM
                imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            
            // Content URIs are resolved to a file path through MediaStore. Other schemes give the
            // URI path itself.
            mUrl = getRealPathFromURI(imageUri);

            // A typed intent is handled only for image types. An untyped intent is handled only
            // for VIEW. A picture with no file path can be neither shown nor played.
            if (mUrl == null) {
                isNotAudioSnap();
            } else if (type != null) {
                if (type.startsWith("image/")) {
                    handleImageTask = new HandleImageTask();
                    handleImageTask.execute(mUrl);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                handleImageTask = new HandleImageTask();
                handleImageTask.execute(mUrl);
            }
        } else {
            // From meldatia

            origin = SDCARD_AUDIOSNAP;

            mUrl = intent.getStringExtra("url");
            // Without a path nothing is loaded, and the share buttons are hidden because there is
            // nothing to share.
            if (mUrl != null) {
                File fileImage = new File(mUrl);
                loadImageTask = new LoadImageTask();
                AsyncTaskUtil.executeAsyncTask(loadImageTask, fileImage);
            } else {
                mFbButton.setVisibility(View.GONE);
                mTwButton.setVisibility(View.GONE);
            }
        }

        butGalleryGoesBack = intent.getBooleanExtra("butGalleryGoesBack",
                false);
        audioFileCreated = false;
        // Registers the content view so the attacher's long-press handler can open the delete menu
        // on it.
        registerForContextMenu(getWindow().getDecorView().findViewById(android.R.id.content));
        MyLog.d(TAG, "MaxTextureSize:" + MyApplication.MAX_TEXTURE_SIZE);
    }

    @Override
    protected void onStart() {
        MyLog.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onPause() {
        MyLog.v(TAG, "onPause");
        super.onPause();
        // Stops playback when the screen is left. The flag also blocks automatic playback that
        // would start later from a task or fade.
        mIsOnPause = true;
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onStop() {
        MyLog.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onResume() {
        MyLog.v(TAG, "onResume");
        super.onResume();
        // From here on, finished tasks and fades may start playback.
        mIsOnPause = false;
        // Fetched on every resume. onActivityResult and the Facebook flow use this instance.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        // An upload started before the screen was left is still running. This screen becomes its
        // listener again and shows the uploading label so its result is shown here.
        if (SharePicture.getInstance().isUploading()) {
            SharePicture.getInstance().setListener(this);
            showUploadingLayer();
        }

        Display display = getWindowManager().getDefaultDisplay();
        int widthReal = 0;
        int heightReal = 0;
        // API 10 and below lack Display.getSize, so the deprecated width and height getters are
        // used there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            widthReal = display.getWidth();
            heightReal = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            widthReal = size.x;
            heightReal = size.y;
        }
        // Stored globally. The matrix-change handler divides these by the displayed image size to
        // find the minimum zoom.
        MyApplication.screenWidth = widthReal;
        MyApplication.screenHeight = heightReal;
        // Puts the uploading label one third of the way down the screen.
        ViewHelper.setY(mLayerUploadingPicture, heightReal / 3);

        // An anonymous login still in progress reports to this screen, so a share parked in
        // pendingLoginAction can resume when it ends.
        if (!SharedPreferencesManager.getInstance().isLogged(this)
                && AnonymousLoginManager.getInstance().isBusy()) {
            AnonymousLoginManager.getInstance().setListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        MyLog.d(TAG, "onActivityResult");
        // SimpleFacebook gets every result so its own login and permission requests can complete.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        // Result of loginToTwitter. A user not yet logged in to the app is logged in with the
        // Twitter tokens, while a logged-in user gets Twitter linked to the account.
        if (requestCode == MyApplication.REQUEST_CODE_TWITTER_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                String token = data.getStringExtra("twitter_access_token");
                String tokenSecret = data
                        .getStringExtra("twitter_access_token_secret");
                // Both tokens must be non-empty to count as a login. Anything else is reported to
                // analytics as an error.
                if (!token.isEmpty() && !tokenSecret.isEmpty()) {
                    Analytics.sendEvent(context, "login_to_sn",
                            "twitter", "logged", 50L);
                    if (!SharedPreferencesManager.getInstance().isLogged(
                            context)) {
                        loginWithSOC("twitter", token, tokenSecret,
                                null);
                    } else {
                        addSOC("twitter", token, tokenSecret, null);
                    }
                } else {
                    Analytics.sendEvent(context, "login_to_sn",
                            "twitter", "error", -50L);
                }
            } else { // if cancelled
                Analytics.sendEvent(context, "login_to_sn",
                        "twitter", "error", -50L);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        MyLog.d(TAG, "onBackPressed");
        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        // A running upload is dropped when leaving with back.
        if (SharePicture.getInstance().isUploading()) {
            SharePicture.getInstance().clearLinks(); // so uploading stops
                                                     // immediately
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        // Detaches this screen from any pending login request so no callback reaches a destroyed
        // activity.
        if (loginRegisterUtil != null) {
            loginRegisterUtil.unregisterListener();
        }
        if (imageFadeInAnimation != null) {
            imageFadeInAnimation.cancel();
            imageFadeInAnimation = null;
        }

        if (updateLayerFadeInAnimation != null) {
            updateLayerFadeInAnimation.cancel();
            updateLayerFadeInAnimation = null;
        }

        // Tasks are stopped before the player is released and the bitmap recycled, because the
        // tasks still use both.
        if (playSSTask != null) {
            playSSTask.stopAudio();

            if (playSSTask.getStatus() == AsyncTask.Status.RUNNING) {
                playSSTask.cancel(true);
            }
            playSSTask = null;
        }

        if (loadImageTask != null) {
            if (loadImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadImageTask.cancel(true);
            }
            loadImageTask = null;
        }

        if (handleImageTask != null) {
            if (handleImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                handleImageTask.cancel(true);
            }
            handleImageTask = null;
        }

        if (extractAudioTask != null) {
            if (extractAudioTask.getStatus() == AsyncTask.Status.RUNNING) {
                extractAudioTask.cancel(true);
            }
            extractAudioTask = null;

        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (mAttacher != null) {
            mAttacher.cleanup();
        }

        // Deletes the audio file extracted for this picture. The source picture is untouched.
        if (audiosnapM4A != null) {
            audiosnapM4A.delete();
            audiosnapM4A = null;
        }

        if (SharePicture.getInstance().isUploading()) {
            SharePicture.getInstance().clearLinks();
        }

        if (AnonymousLoginManager.getInstance().isBusy()) {
            AnonymousLoginManager.getInstance().setListener(null);
        }

        // Done after the attacher cleanup and task cancellation so nothing draws or decodes from
        // the recycled bitmap.
        recycleBitmapFromImageView(imageViewAudioSnap);

        super.onDestroy();

        System.gc();
    }

    @Override
    public void onClick(View v) {
        MyLog.d(TAG, "View clicked: " + v);
        SharedPreferencesManager spm = SharedPreferencesManager
                .getInstance();
        // The first share goes through the terms dialog. Accepting it calls acceptedTerms, which
        // resumes the same network's flow.
        if (!spm.hasReadTerms(context)) {
            if (v == mFbButton) {
                showTerms("facebook");
            } else if (v == mTwButton) {
                showTerms("twitter");
            }
        } else {
            if (v == mFbButton) {
                doFacebook();
            } else if (v == mTwButton) {
                doTwitter();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deletePicture();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void deletePicture() {
        MyLog.d(TAG, "deletePicture");
        ContentResolver resolver = getContentResolver();
        // Removes the MediaStore row whose DATA column equals the shown path. When at least one
        // row was deleted, the screen closes as on back (stopping sound and uploads). With zero
        // rows it stays open.
        int rowsDeleted = resolver.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[] {
                    mUrl
                });
        if (rowsDeleted > 0) {
            onBackPressed();
        }
    }

    private void doTwitter() {
        SharedPreferencesManager spm = SharedPreferencesManager
                .getInstance();
        // Shares directly only when the user is logged in to the app and has Twitter linked.
        // Otherwise the Twitter login screen opens, and its result returns in onActivityResult.
        if (spm.isLogged(context) && spm.hasTwitterAccount(context)) {
            showShareScreen("twitter");
        } else {
            loginToTwitter();
        }
    }

    private void doFacebook() {
        SharedPreferencesManager spm = SharedPreferencesManager.getInstance();
        // A stored publish grant goes straight to sharing. Otherwise there are three cases: with
        // no Facebook session, read permissions are asked; with a session that lacks
        // publish_actions, write permissions are asked; with a session that has it, the app login
        // runs with the session token and permissions.
        if (spm.hasFBPublisActions(context)) {
            showShareScreen("facebook");
        } else {
            if (!mSimpleFacebook.isLogin()) {
                askForReadPermissions();
            } else {
                Session fbSession = SimpleFacebook.getOpenSession();
                List<String> permissions = fbSession.getPermissions();
                Boolean hasPublishPermissions = permissions
                        .contains(Permissions.PUBLISH_ACTION);
                if (!hasPublishPermissions) {
                    askForWritePermissions();
                } else {
                    loginWithSOC("facebook", fbSession.getAccessToken(), null, permissions);
                }
            }
        }
    }

    /**
     * Shows the terms in a WebView inside a themed dialog. Cancel only records analytics, and
     * Continue calls acceptedTerms with the same network.
     */
    private void showTerms(final String network) {
        Analytics.sendScreen(context, "/terms_and_conditions");
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.dialogStyle));

        View v = getLayoutInflater().inflate(R.layout.dialog_terms_registration, null);
        TextView titleView = (TextView) v.findViewById(R.id.title_dialog_textview);
        titleView.setText(getString(R.string.popup_terms_registration_title));
        
        final WebView wv = (WebView) v.findViewById(R.id.webView_terms);
        final ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar_terms);

        wv.loadUrl("http://terms.example/static/terms/");
        // Links inside the terms load in the same WebView instead of leaving the app.
        wv.setWebViewClient(new WebViewClient() {
            
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner stays until the first page finishes loading.
                pb.setVisibility(View.GONE);
            }
        });

        builder.setView(v).create();
        builder.setIcon(R.drawable.icon_dialog);

        builder.setNegativeButton(
                getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Analytics.sendEvent(context,
                                "sign_action", "cancel_terms",
                                network,
                                50L);
                    }
                });

        builder.setPositiveButton(
                getString(R.string.CONTINUE),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        acceptedTerms(network);
                    }
                });
        
        builder.show();
        // The dialog's parent view exists only after show, so removing the padding and recolouring
        // the title bar must come after it. The title bar background must be a GradientDrawable
        // for the cast.
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.setPadding(0, 0, 0, 0);
        GradientDrawable bgShape = (GradientDrawable) v.findViewById(R.id.title_bar_holder).getBackground();
        bgShape.setColor(getResources().getColor(R.color.black));
    }

    protected void acceptedTerms(String network) {
        // Stored so onClick skips the dialog next time.
        SharedPreferencesManager.getInstance().putBoolean(context,
                "HAS_READ_TERMS", true);
        // While an anonymous login is running and the user is not logged in, the network is
        // parked. onAnonymousLoginManagerSuccess or onAnonymousLoginManagerFailed continues it.
        if (!SharedPreferencesManager.getInstance().isLogged(this) && AnonymousLoginManager.getInstance().isBusy()) {
            pendingLoginAction = network;
        } else
        if (network.equals("facebook")) {
            doFacebook();
        } else {
            doTwitter();
        }
    }

    private void showShareScreen(String network) {
        Analytics.sendEvent(context, "share_action", network, "start",
                1L);
        boolean shareInFb;
        boolean shareInTw;
        // The two flags tell SharePicture which single network to post to.
        if (network == "facebook") {
            shareInFb = true;
        } else {
            shareInFb = false;
        }
        if (network == "twitter") {
            shareInTw = true;
        } else {
            shareInTw = false;
        }
        // Meldatia pictures are shared by file path. Sound&Shot pictures are shared as their PCM
        // audio plus the bitmap currently shown, which is already scaled and rotated.
        if (origin.equals(SDCARD_AUDIOSNAP)) {
            SharePicture.getInstance().shareMeldaTia(mUrl, shareInFb,
                    shareInTw, context, this, this);

        } else {
            BitmapDrawable currentBitmapDrawable = ((BitmapDrawable) imageViewAudioSnap
                    .getDrawable());
            Bitmap bitmap = currentBitmapDrawable.getBitmap();
            SharePicture.getInstance().shareSoundAndShot(pcmSoundAndShot,
                    bitmap, shareInFb, shareInTw, context, this, this);

        }

    }

    private void butPlayClicked() {
        // The button stops being clickable at once, so a second tap cannot start playback twice.
        fadeOutPlayButton();
        playAudio();
        Analytics.sendEvent(context, "as_use", "play_audio",
                "fullscreen_play", 50L);
    }

    private void playAudio() {
        // For meldatia, the first play extracts the audio in ExtractAudioTask, which sets
        // audioFileCreated and calls back here to play. Later plays reuse the player. Sound&Shot
        // builds a new task for every play. Any other origin, such as the empty tag for a file
        // without audio, plays nothing.
        if (origin.equals(SDCARD_AUDIOSNAP)) {

            if (!audioFileCreated) {
                extractAudioTask = new ExtractAudioTask();
                extractAudioTask.execute(mUrl);
            } else {
                audioPlayer.play();
            }
        } else if (origin.equals(SDCARD_SOUND_SHOT)) {
            playSSTask = new PlaySoundAndShotTask(this);
            playSSTask.execute(pcmSoundAndShot);
        }
    }

    private void stopSound() {
        MyLog.d(TAG, "stopSound");
        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        if (playSSTask != null) {
            playSSTask.stopAudio();

            if (playSSTask.getStatus() == AsyncTask.Status.RUNNING) {
                playSSTask.cancel(true);
            }
            playSSTask = null;
        }
        // The stamp is restored instantly and made clickable, so it is ready when the user comes
        // back from the gallery.
        ViewHelper.setAlpha(btnStamp, 1);
        btnStamp.setVisibility(View.VISIBLE);
        btnStamp.setClickable(true);
    }

    private void showUploadingLayer() {
        mLayerUploadingPicture.setVisibility(View.VISIBLE);
        // Fades the label to full opacity over 500 ms. The veil view behind it shows at once.
        ObjectAnimator.ofFloat(mLayerUploadingPicture, "alpha", new float[] {
            1
        }).setDuration(500).start();
        mVeloView.setVisibility(View.VISIBLE);
    }

    private void hideUploadingLayer() {
        // Kept in this field so onAnimationEnd can recognise it and set the label to GONE once it
        // is transparent.
        updateLayerFadeInAnimation = ObjectAnimator.ofFloat(
                mLayerUploadingPicture, "alpha", new float[] {
                    0
                }).setDuration(500);
        updateLayerFadeInAnimation.start();
        updateLayerFadeInAnimation.addListener(this);

        mVeloView.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        MyLog.d(TAG, "showProgressBar");
        mProgressBar.setVisibility(View.VISIBLE);
        mVeloView.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        mProgressBar.setVisibility(View.GONE);
        mVeloView.setVisibility(View.GONE);
    }

    private void showNetworkError(int errorCode) {
        // No dialog is shown on a screen that is finishing.
        if (!isFinishing()) {
            String msg = context.getResources().getString(R.string.networkError);
            // Code 110 means the social profile is linked to another user and gets its own
            // message. Every other code, including 0, gets the generic network error.
            if (errorCode == 110) {
                msg = context.getResources().getString(
                        R.string.SOC_PROFILE_ASSOCIATED_TO_ANOTHER_USER);
            }
            Dialogos dialogo = new Dialogos(this);
            dialogo.okAlertDialog(msg).show();
        }
    }

    private void loginWithSOC(String network, String token, String tokenSecret,
            List<String> permissions) {
        Analytics.sendEvent(context, "sign_action", "login", network,
                50L);
        // Kept in a field so onDestroy can unregister it. Each onAS* callback sets it back to
        // null.
        loginRegisterUtil = new LoginRegisterUtil(this, this, this);
        // Facebook passes its permission list, which is sent as one comma-separated string.
        // Twitter passes null.
        String perms = null;
        if (permissions != null) {
            perms = getPermissionsString(permissions);
        }
        loginRegisterUtil.registerLogin(null, null, null, network, perms,
                token, tokenSecret);
        // The progress bar and veil stay until onASLoginSuccess or onASLoginFail hides them.
        showProgressBar();
    }
    
    private void addSOC(String network, String token, String tokenSecret,
            List<String> permissions) {
        Analytics.sendEvent(context, "sign_action", "addsoc", network,
                50L);
        loginRegisterUtil = new LoginRegisterUtil(this, this, this);
        String perms = null;
        if (permissions != null) {
            perms = getPermissionsString(permissions);
        }
        // Links the network to the account already logged in. The result arrives in
        // onASAddSOCSuccess or onASAddSOCFail.
        loginRegisterUtil.addSOC(network, perms, token, tokenSecret);
        showProgressBar();
    }

    private void logout() {
        Analytics.sendEvent(context, "sign_action", "logout", "", 50L);
        loginRegisterUtil = new LoginRegisterUtil(this, this, this);
        // The result arrives in onASLogoutSuccess or onASLogoutFail.
        loginRegisterUtil.logout();
        showProgressBar();
    }

    private void loginToTwitter() {
        Analytics.sendEvent(context, "login_to_sn", "twitter", "start",
                50L);
        Intent intent = new Intent(this, TwitterLoginActivity.class);
        // The request code lets onActivityResult pick out the Twitter result from those forwarded
        // to SimpleFacebook.
        startActivityForResult(intent, MyApplication.REQUEST_CODE_TWITTER_LOGIN);
    }

    private void askForReadPermissions() {
        // The outcome comes back through onLoginSucces, onLoginFail or
        // onNotAcceptingReadPermissions.
        FacebookManager.askForReadPermissions(this, mSimpleFacebook, this);
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "ask_for_read_permissions", 50L);
    }

    private void askForWritePermissions() {
        // The outcome comes back through onAskForWritePermissionsSuccess,
        // onAskForWritePermissionsFail or onNotAcceptingWritePermissions.
        FacebookManager.askForWritePermissions(this, mSimpleFacebook, this);
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "ask_for_write_permissions", 50L);
    }

    private void handleTaskFinished(String typeOfImage) {
        // HandleImageTask already gave the player its file for meldatia pictures, so marking the
        // audio ready stops playAudio from extracting again.
        audioFileCreated = true;
        origin = typeOfImage;
        // No audio was found. The dialog's OK button finishes the screen, but the image still
        // loads behind it.
        if (typeOfImage.isEmpty()) {
            isNotAudioSnap();
        }

        File fileImage = new File(mUrl);
        loadImageTask = new LoadImageTask();
        // The image is loaded only after type detection, so the fade-in end, which calls
        // playAudio, sees the right origin.
        loadImageTask.execute(fileImage);
    }

    private void imageLoaded(Bitmap myBitmap) {
        // Enable image play button
        btnStamp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                butPlayClicked();
            }
        });

        // We load the bitmap
        imageViewAudioSnap.setImageBitmap(myBitmap);

        // Fade in image
        ViewHelper.setAlpha(imageViewAudioSnap, 0);
        imageFadeInAnimation = ObjectAnimator.ofFloat(imageViewAudioSnap,
                "alpha", new float[] {
                    1
                })
                .setDuration(1000);
        imageFadeInAnimation.start();
        // The activity hears the end of this fade in onAnimationEnd, and that end starts playback.
        imageFadeInAnimation.addListener(this);

        // Make image zoomable
        createPhotoViewAttacher(myBitmap);
    }

    private void createPhotoViewAttacher(Bitmap myBitmap) {
        // Gap between the stamp and the right edge of the area CoordsClass gives for the displayed
        // image.
        final int marginRight = BitmapUtil.getPixels(STAMP_MARGIN_DPS, context);

        final boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Built from the stamp's measured size now, so the stamp must already be laid out. This is
        // true after the image decode and after an orientation change.
        final CoordsClass coords = new CoordsClass(btnStamp.getWidth(), btnStamp.getHeight(), isPortrait);
        mAttacher = new PhotoViewAttacher(imageViewAudioSnap);
        // A tall image in portrait is cropped to fill the screen. All other cases fit the whole
        // image inside the view.
        if (myBitmap.getHeight() > myBitmap.getWidth() && isPortrait) {
            mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP); // so it fits in
                                                                     // portrait
        } else {
            mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        mAttacher
                .setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        MyLog.i(TAG, "onPhotoTap");
                        // A tap while zoomed in returns to scale 1 around the tapped point. Taps
                        // at scale 1 or below do nothing.
                        if (mAttacher.getScale() > 1) {
                            mAttacher.setScale(1, x, y, true);
                            MyLog.i(TAG, "restart zoom");
                        }
                    }
                });
        mAttacher
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        // A long press opens the delete context menu registered in onCreate.
                        // Returning false leaves the event unconsumed.
                        openContextMenu(getWindow().getDecorView().findViewById(android.R.id.content));
                        return false;
                    }
                });

        mAttacher
                .setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rect) {
                        // On the first layout, the minimum scale is set so the image can be zoomed
                        // out until it fills the screen's width in portrait or height in
                        // landscape. Example: a screen 720 wide with the image displayed 1080 wide
                        // gives 720/1080 ≈ 0.67. A ratio of 1 or more leaves the attacher's
                        // default.
                        if (firstMatrixChange) {
                            float minScale;
                            if (isPortrait) {
                                minScale = MyApplication.screenWidth / mAttacher.getDisplayRect().width();
                            } else {
                                minScale = MyApplication.screenHeight / mAttacher.getDisplayRect().height();
                            }
                            
                            if (minScale < 1) {
                                mAttacher.setMinimumScale(minScale);
                            }
                            firstMatrixChange = false;
                        }
                        MyLog.v(TAG, "onMatrixChanged");
                        MyLog.v(TAG, "onMatrixChanged, "
                                + MyApplication.screenHeight
                                + ", scale:" + mAttacher.getScale()
                                + ", "
                                + mAttacher.getDisplayRect().width());
                        
                        // The stamp follows the image as it zooms and pans. Its bottom-right
                        // corner is the bottom-right of the translation area minus the right
                        // margin. Example: translation x 0, translation width 720 and a 20 px
                        // margin give r = 700, and a 100 px stamp then gets l = 600.
                        final PointF translationPoint = coords.getTranslationPoint(rect);
                        MyLog.v(TAG, "x:"+translationPoint.x + ", y:" + translationPoint.y);
                        final int r = ((int) translationPoint.x + coords.getTranslationWidth()) - marginRight;
                        final int b = (int) translationPoint.y + coords.getTranslationHeight();
                        // Use the width/height of btnStamp to calculate the stampButton
                        // coords to make sure it's keep considering margins
                        int l = r - btnStamp.getWidth(); 
                        int t = b - btnStamp.getHeight(); 

                        // The container keeps its own size and is placed only through its margins,
                        // on every matrix change.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                btnStampContainer.getWidth(),
                                btnStampContainer.getHeight());
                        lp.leftMargin = l;
                        lp.topMargin = t;
                        lp.rightMargin = r;
                        lp.bottomMargin = b;
                        btnStampContainer.setLayoutParams(lp);
                    }
                });
    }

    private void recycleBitmapFromImageView(ImageView imageViewAudioSnap) {
        Drawable drawable = imageViewAudioSnap.getDrawable();
        // Only bitmap drawables are recycled. After this the view cannot draw its image, so the
        // call is made only in onDestroy.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap.recycle();
        }
    }

    private String getPermissionsString(List<String> permissions) {
        // List.toString with its brackets removed. Example: [email, publish_actions] becomes
        // "email, publish_actions".
        return permissions.toString().replace("[", "").replace("]", "");
    }

    private void isNotAudioSnap() {
        String msg = context.getResources().getString(R.string.NO_AUDIO_MESSAGE);
        Dialogos dialogo = new Dialogos(this);
        // The alert keeps the no-audio message and gets an OK button that closes the whole screen,
        // since this picture has nothing to play.
        AlertDialog alertDialog = dialogo.okAlertDialog(msg);

        alertDialog.setMessage(context.getResources().getString(
                R.string.NO_AUDIO_MESSAGE));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context
                .getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FullScreenPictureActivity.this.finish();
                    }
                });

        alertDialog.show();
    }

    /**
     * Returns null when the content query finds no row or the provider has no DATA column. For
     * other schemes, the URI path is returned as is.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String s;
        // Only the content scheme goes through a MediaStore query. For any other scheme the path
        // component is used directly.
        if (contentUri.getScheme().contentEquals("content")) {
            s = null;
            String[] proj = {
                MediaStore.Images.Media.DATA
            };

            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                s = column_index < 0 ? null : cursor.getString(column_index);
            }
            cursor.close();
        } else {
            s = contentUri.getPath();
        }
        return s;
    }

    public void onAnimationUpdate(ValueAnimator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * This listener is shared by the upload-label fade-out and the image fade-in. The label
     * fade-out hides the label. Any other animation ending here starts audio playback, unless the
     * screen has been left.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == updateLayerFadeInAnimation) {
            // End of the upload label fade-out. The label is removed from layout once fully
            // transparent.
            mLayerUploadingPicture.setVisibility(View.GONE);

        } else {
            // As in ExtractAudioTask, a screen left during the fade-in does not play.
            if (!mIsOnPause) {
                playAudio();
            }
            // Cleared so onDestroy does not cancel a fade that is already finished.
            imageFadeInAnimation = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /* LoginRegisterUtilListener implementation */

    @Override
    public void onASLoginSuccess(String network) {
        MyLog.d(TAG, "loginSuccess");
        // The request has finished, so onDestroy has nothing left to unregister.
        loginRegisterUtil = null;
        Analytics.sendEvent(context, "sign_action", "finish_login", network,
                50L);
        // Facebook shares only if the publish grant is stored. Twitter always goes on to share
        // after login.
        if (network.equals("facebook")) {
            if (SharedPreferencesManager.getInstance().hasFBPublisActions(
                    context)) {
                showShareScreen("facebook");
            }
        } else if (network.equals("twitter")) {
            showShareScreen("twitter");
        }
        hideProgressDialog();
    }

    @Override
    public void onASLoginFail(String network, int error) {
        // The error code goes to showNetworkError, where 110 picks the profile-already-linked
        // message.
        loginRegisterUtil = null;
        Analytics.sendEvent(context, "sign_action", "error_login", network,
                -50L);
        MyLog.d(TAG, "onASLoginFail:" + network + ", " + error);
        hideProgressDialog();
        showNetworkError(error);
    }

    @Override
    public void onASLogoutSuccess() {
        loginRegisterUtil = null;
        MyLog.d(TAG, "onASLogoutSuccess");
        Analytics.sendEvent(context, "sign_action", "finish_logout", "",
                50L);
        hideProgressDialog();
        // Tells the user the logout worked. No screen change follows.
        String msg = context.getResources().getString(R.string.LOGOUT_SUCCESS);
        Dialogos dialogo = new Dialogos(this);
        dialogo.okAlertDialog(msg).show();
    }

    @Override
    public void onASLogoutFail() {
        loginRegisterUtil = null;
        MyLog.d(TAG, "onASLogoutFail");
        Analytics.sendEvent(context, "sign_action", "error_logout", "",
                -50L);
        hideProgressDialog();
        // Code 0 always shows the generic network error.
        showNetworkError(0);
    }

    @Override
    public void onASAddSOCSuccess(String network) {
        loginRegisterUtil = null;
        MyLog.d(TAG, "loginSuccess:" + network);
        Analytics.sendEvent(context, "sign_action", "finish_addsoc", network,
                50L);
        // Same follow-up as a login: Facebook shares only with the stored publish grant, Twitter
        // always.
        if (network.equals("facebook")) {
            if (SharedPreferencesManager.getInstance().hasFBPublisActions(
                    context)) {
                showShareScreen("facebook");
            }
        } else if (network.equals("twitter")) {
            showShareScreen("twitter");
        }
        hideProgressDialog();
    }

    @Override
    public void onASAddSOCFail(String network, int error) {
        loginRegisterUtil = null;
        MyLog.d(TAG, "onASAddSOCFail:" + network + ", " + error);
        Analytics.sendEvent(context, "sign_action", "error_addsoc", network,
                -50L);
        hideProgressDialog();
        showNetworkError(error);
    }

    /* FacebookManagerListener implementation */
    @Override
    public void onLoginSucces() {
        MyLog.d(TAG, "onLoginSucces");
        // After the read-permission login the session is checked again. Without a logged-in
        // session the attempt is only recorded as an error.
        if (mSimpleFacebook.isLogin()) {
            Session fbSession = SimpleFacebook.getOpenSession();
            List<String> permissions = fbSession.getPermissions();
            Boolean hasPublishPermissions = permissions
                    .contains("publish_actions"); 
            // With publish_actions already granted and the grant stored, the token is linked to
            // the account or used to log in. Otherwise write permissions are asked next.
            if (hasPublishPermissions
                    && SharedPreferencesManager.getInstance()
                            .hasFBPublisActions(
                                    context)) {
                if (SharedPreferencesManager.getInstance().isLogged(
                        context)) { 
                    addSOC("facebook", fbSession.getAccessToken(), null, permissions);
                } else {
                    loginWithSOC("facebook", fbSession.getAccessToken(), null,
                            permissions);
                }
            } else {
                askForWritePermissions();
            }
            Analytics.sendEvent(context, "login_to_sn",
                    "facebook", "logged", 50L);
        } else {
            Analytics.sendEvent(context, "login_to_sn",
                    "facebook", "error", -50L);
        }
    }

    @Override
    public void onLogoutSuccess() {
        MyLog.d(TAG, "onLogoutSuccess");
    }

    @Override
    public void onLogoutFail() {
        MyLog.d(TAG, "onLogoutFail");
    }

    @Override
    public void onLoginFail(String reason) {
        MyLog.d(TAG, "onLoginFailed");
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "error", -50L);
    }

    // only read permissions
    @Override
    public void onNotAcceptingReadPermissions() {
        MyLog.d(TAG, "onNotAcceptingReadPermissions");
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "revoked_read_permissions", -50L);
    }

    @Override
    public void onAskForWritePermissionsSuccess(String accessToken) {
        MyLog.d(TAG, "onAskForWritePermissionsSuccess");
        Session fbSession = SimpleFacebook
                .getOpenSession();
        List<String> permissions = fbSession.getPermissions();
        Boolean hasPublishPermissions = permissions.contains("publish_actions");
        // A logged-in user gets Facebook linked whether or not publish was granted. A user not
        // logged in is logged in only if publish was granted. Otherwise only the error is
        // recorded.
        if (SharedPreferencesManager.getInstance().isLogged(
                context)) {
            if (hasPublishPermissions) {
                Analytics.sendEvent(context, "login_to_sn",
                        "facebook", "granted_write_permissions",
                        50L);
            }
            Analytics.sendEvent(context, "login_to_sn", "facebook",
                    "logged", 50L);
            addSOC("facebook", fbSession.getAccessToken(), null, permissions);

        } else if (hasPublishPermissions) {
            Analytics.sendEvent(context, "login_to_sn", "facebook",
                    "logged", 50L);
            loginWithSOC("facebook", fbSession.getAccessToken(), null,
                    permissions);
        } else {
            Analytics.sendEvent(context, "login_to_sn",
                    "facebook", "error_on_write_permissions",
                    -50L);
        }
    }

    @Override
    public void onAskForWritePermissionsFail(String reason) {
        MyLog.d(TAG, "onAskForWritePermissionsFail");
        Session fbSession = SimpleFacebook
                .getOpenSession();
        List<String> permissions = fbSession.getPermissions();

        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "error_on_write_permissions", -50L);
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "logged", 50L);
        // Even when the write request fails, the session's current token and permissions are still
        // used to link or log in.
        if (SharedPreferencesManager.getInstance().isLogged(
                context)) {
            addSOC("facebook", fbSession.getAccessToken(), null, permissions);

        } else {
            loginWithSOC("facebook", fbSession.getAccessToken(), null,
                    permissions);
        }

    }

    @Override
    public void onNotAcceptingWritePermissions() {
        MyLog.d(TAG, "onNotAcceptingWritePermissions");
        Session fbSession = SimpleFacebook
                .getOpenSession();
        List<String> permissions = fbSession.getPermissions();
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "revoked_read_permissions", -50L);
        Analytics.sendEvent(context, "login_to_sn", "facebook",
                "logged", 50L);
        // A refused write permission still links or logs in with the read-only session, as in
        // onAskForWritePermissionsFail.
        if (SharedPreferencesManager.getInstance().isLogged(
                context)) {

            addSOC("facebook", fbSession.getAccessToken(), null, permissions);

        } else {
            loginWithSOC("facebook", fbSession.getAccessToken(), null,
                    permissions);
        }
    }

    /* SharePicureListener callbacks */
    @Override
    public void onSharePictureStart() {
        showUploadingLayer();
    }

    @Override
    public void onSharePictureCancel(String network) {
        MyLog.d(TAG, "onSharePictureCancel");
        Analytics.sendEvent(context, "share_action", network, "cancelled",
                -1L);
        // The label fades out, and the share links are cleared so the next share starts fresh.
        hideUploadingLayer();
        SharePicture.getInstance().clearLinks();
    }

    @Override
    public void onSharePictureSuccess(String network) {
        MyLog.d(TAG, "onSharePictureSuccess");
        Analytics.sendEvent(context, "share_action", network, "success",
                1L);
        hideUploadingLayer();
        SharePicture.getInstance().clearLinks();
    }

    @Override
    public void onSharePictureFail(String network, int errorCode) {
        MyLog.d(TAG, "onSharePictureFail:" + errorCode);
        Analytics.sendEvent(context, "share_action", network, "error",
                -1L);
        hideUploadingLayer();
        showNetworkError(errorCode);
        // A failure cancels any remaining work before clearing, unlike cancel and success, which
        // only clear.
        SharePicture.getInstance().cancelAndClearLinks();
    }

    @Override
    public void onSharePictureLogoutTapped() {
        // The running share is cancelled before the app logout starts.
        SharePicture.getInstance().cancelAndClearLinks();
        logout();
    }

    /* PlaySoundAndShotListener callbacks */
    @Override
    public void onSoundAndShotComplete() {
        // The play button returns animated only while the screen is visible. When paused it
        // returns instantly.
        fadeInPlayButton(!mIsOnPause);
    }

    /* AudioPlayerListener callbacks */
    @Override
    public void onAudioPlayerComplete() {
        fadeInPlayButton(!mIsOnPause);
    }

    @Override
    public void onAudioPlayerFileNotFound() {
        // The extracted file is gone, so the flag is reset and playAudio extracts it again for
        // meldatia pictures.
        audioFileCreated = false;
        playAudio();
    }
    
    // Finds out the max GL texture size.
    // If it can't find a number >0, it just returns 768.
    private int getMaximumTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // The default display is initialised here only to read its configurations, and it is
        // terminated below.
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int version[] = new int[2];
        egl.eglInitialize(display, version);

        int totalConfigurations[] = new int[1];
        // The first call passes no array and only counts the configurations. The second fills an
        // array of that size.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig configurationsList[] = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0],
                totalConfigurations);

        int textureSize[] = new int[1];
        int maximumTextureSize = 0;

        // Iterate through all the configurations to located the maximum texture
        // size
        for (int i = 0; i < totalConfigurations[0]; i++) {
            // Only the width is checked
            egl.eglGetConfigAttrib(display, configurationsList[i],
                    EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

            // Keep track of the maximum texture size
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];

            MyLog.i("GLHelper", Integer.toString(textureSize[0]));
        }

        // Release
        egl.eglTerminate(display);

        MyLog.i("GLHelper", "Maximum GL texture size: "
                + Integer.toString(maximumTextureSize));

        maximumTextureSize = (maximumTextureSize <= 0) ? 768
                : maximumTextureSize;
        
        // Just sending the events for debugging
        Analytics.sendEvent(
                context,
                "Debug",
                "MaxTextureSize",
                "textureSize",
                (long) maximumTextureSize);

        return maximumTextureSize;
    }

    private void fadeOutPlayButton() {
        MyLog.d(TAG, "fadeOutPlayButton");
        btnStamp.setClickable(false);
        // Kept in a field so fadeInPlayButton can cancel it. The stamp fades to transparent over
        // 400 ms and then becomes INVISIBLE.
        ObjectAnimator anim = stampFadeOutAnimation = ObjectAnimator
                .ofFloat(btnStamp, "alpha", new float[] {
                    0
                })
                .setDuration(400);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationEnd(Animator animation) {
                btnStamp.setVisibility(View.INVISIBLE);
            }

            public void onAnimationCancel(Animator arg0) {
            }

            public void onAnimationRepeat(Animator arg0) {
            }

            public void onAnimationStart(Animator arg0) {
            }
        });
    }

    private void fadeInPlayButton(boolean animated) {
        MyLog.d(TAG, "fadeInPlayButton");
        // A fade-out still running (a sound shorter than it, or stopped) would hide the stamp
        // when it ends, so it is dropped.
        if (stampFadeOutAnimation != null) {
            stampFadeOutAnimation.removeAllListeners();
            stampFadeOutAnimation.cancel();
        }

        btnStamp.setVisibility(View.VISIBLE);
        // A duration of 0 shows the stamp at once when the screen is paused.
        int i = animated ? 500 : 0;

        ObjectAnimator anim = ObjectAnimator
                .ofFloat(btnStamp, "alpha", new float[] {
                    1
                })
                .setDuration(i);
        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationEnd(Animator animation) {
                // The stamp is clickable again only after it is fully shown, so a tap cannot start
                // playback during the fade.
                btnStamp.setClickable(true);
            }

            public void onAnimationCancel(Animator arg0) {
            }

            public void onAnimationRepeat(Animator arg0) {
            }

            public void onAnimationStart(Animator arg0) {
            }
        });
    }

    /**
     * Runs on a worker thread. It extracts the meldatia audio from the picture at the given path
     * into a file and hands that file to the player.
     */
    class ExtractAudioTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            MyLog.d(TAG, "ExtractAudioTask extract audio");
            // Any exception during extraction counts as failure, and onPostExecute then removes
            // the stamp.
            Boolean success = false;
            try {
                audiosnapM4A = new MeldaTiaFileCache()
                        .extraeAudio(new File(params[0]), "");
                audioPlayer.setFileSource(audiosnapM4A);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            MyLog.d(TAG, "ExtractAudioTask complete");
            if (success) {
                audioFileCreated = true;
                // very important to check for onPause here. While the Task was
                // running we could have gone to
                // the onPause status
                if (!mIsOnPause) {
                    playAudio();
                }
            } else {
                // Without audio there is nothing to play, so the stamp is removed from layout.
                btnStamp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a worker thread. It returns the origin tag for the picture, or the empty string when
     * neither Sound&Shot nor meldatia audio is found. onPostExecute hands the result to
     * handleTaskFinished.
     */
    class HandleImageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Detect the image type and extract its audio
            String fileImage = params[0];
            
            SoundAndShot ss = new SoundAndShot(new File(fileImage));
            // The empty string stays only if both checks fail. handleTaskFinished then shows the
            // no-audio dialog.
            String s = "";
            
            // Sound&Shot is checked first. Only other files are tried as meldatia.
            if (ss.is()) {
                pcmSoundAndShot = new File(ss.getAudioPath());
                s = SDCARD_SOUND_SHOT;
                
            } else {
                try {
                    // The three listed extraction failures leave the result empty.
                    audiosnapM4A = new MeldaTiaFileCache().extraeAudio(
                            new File(fileImage), "");
                    audioPlayer.setFileSource(audiosnapM4A);
                    s = SDCARD_AUDIOSNAP;
                    
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoAudioException e) {
                    e.printStackTrace();
                } catch (DecoderException e) {
                    e.printStackTrace();
                }
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            handleTaskFinished(result);
        }
    }

    // Decodes the image in the background, scaled down to the max texture
    // size and rotated according to its EXIF orientation
    class LoadImageTask extends AsyncTask<File, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(File... params) {
            MyLog.d(TAG, "LoadImageTask doInBackground");
            
            final File f = params[0];
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions into options, without allocating pixels.
            options.inJustDecodeBounds = true;

            final long availableMegs = MemoryUtil.getAvailableMemory(context);
            
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            int width = options.outWidth;
            int height = options.outHeight;
            int reqWidth = width;
            int reqHeight = height;

            // The sample size computed from the bounds. A sample size of n decodes about 1/n of
            // the width and height.
            int sampleSize = BitmapUtil.calculateInSampleSize(options);
            int minimumSampleSize = 1; // Minimum samplesize

            // In some cases it is important to limit BitmapFactory to take down
            // samplesize
            // to at least 2 (or whatever)
            // The ideal would be to take this value relative to the image size
            // and screen size
            if (availableMegs < 128) {
                minimumSampleSize = 2;
                sampleSize = Math.max(minimumSampleSize, sampleSize);
            }

            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                    options);
            // Scaling happens only when sampling stayed at its floor and the original side exceeds
            // the GL texture limit. Example: 4000x3000 with a limit of 2048 and sample size 1
            // gives 2048x1536, computed from the original dimensions.
            if ((width > MyApplication.MAX_TEXTURE_SIZE || height > MyApplication.MAX_TEXTURE_SIZE)
                    && sampleSize == minimumSampleSize) {
                if (width > MyApplication.MAX_TEXTURE_SIZE) {
                    reqHeight = MyApplication.MAX_TEXTURE_SIZE * height / width;
                    reqWidth = MyApplication.MAX_TEXTURE_SIZE;
                } else if (height > MyApplication.MAX_TEXTURE_SIZE) {
                    reqWidth = MyApplication.MAX_TEXTURE_SIZE * width / height;
                    reqHeight = MyApplication.MAX_TEXTURE_SIZE;
                }

                // If the product in the proportion overflows int and goes negative, or rounds down
                // to 0, a 768 limit is used instead.
                if (reqWidth <= 0 || reqHeight <= 0) {
                    if (width > 768) {
                        reqHeight = height * 768 / width;
                        reqWidth = 768;
                    } else if (height > 768) {
                        reqWidth = width * 768 / height;
                        reqHeight = 768;
                    }
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight,
                        false);

            }

            int rotation = 0;

            try {
                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                // Undefined when the file has no EXIF orientation or cannot be read.
                rotation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (rotation != 0 && rotation != ExifInterface.ORIENTATION_NORMAL) {
                Matrix matrix = new Matrix();

                int degrees = 0;
                // Only the three pure rotations map to degrees. Flipped orientations stay at 0 and
                // are left as decoded.
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }

                if (degrees != 0) {
                    matrix.postRotate(degrees);
                    Bitmap oldBmp = bitmap;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    // The pre-rotation bitmap is freed as soon as the rotated copy exists.
                    oldBmp.recycle();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed decode returns null, and the screen then stays without an image or play
            // button.
            if (result != null) {
                imageLoaded(result);
            }
        }
    }

    @Override
    public void onAnonymousLoginManagerSuccess() {
        // Resumes the share parked in acceptedTerms now that the user has an anonymous session.
        if (!"".equals(pendingLoginAction)) {
            if (pendingLoginAction.equals("facebook")) {
                // Now user is anonymously logged
                doFacebook();
            } else {
                doTwitter();
            }
            // Cleared so the parked action runs only once.
            pendingLoginAction = "";
        }
    }

    @Override
    public void onAnonymousLoginManagerFailed() {
        // A failed anonymous login still resumes the parked share, and the network flow then
        // handles login itself.
        if (!"".equals(pendingLoginAction)) {
            if (pendingLoginAction.equals("facebook")) {
                // Still failed, but try anyway
                doFacebook();
            } else {
                doTwitter();
            }
            pendingLoginAction = "";
        }
    }
    
    /**
     * Leaving for the gallery stops any sound and resets the stamp first. The button either closes
     * this screen or opens the gallery on the same picture, and it clears the share links in both
     * cases.
     */
    private class GalleryButtonClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            stopSound();
            if (butGalleryGoesBack) {
                finish();
            } else {
                Intent intent = new Intent(FullScreenPictureActivity.this,
                        GalleryActivity.class);
                intent.putExtra("url", mUrl);
                startActivity(intent);
            }
            SharePicture.getInstance().clearLinks();
        }
    }
}
