/*
 * Drives sharing an audiosnap from FullScreenPictureActivity through the Facebook and Twitter
 * buttons against the in-process Host server. Each test writes a picture with embedded sound,
 * opens the viewer, and walks the terms, sign-in and share dialogs, which it finds through
 * ShadowAlertDialog by a view each contains. It then checks what reached Host.server (users,
 * tokens, the uploaded picture and its metadata) and what was stored in preferences. setUp clears
 * the singletons that hold upload and login state, and every wait goes through until, which runs
 * the main looper between checks.
 */
package com.meldatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.meldatia.classes.AnonymousLoginManager;
import com.meldatia.classes.MeldaTiaFileCache;
import com.meldatia.classes.SharePicture;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.facebook.FacebookManager;
import com.meldatia.host.AppServer;
import com.meldatia.host.Host;
import com.meldatia.host.HostMediaScanner;
import com.meldatia.library.SoundAndShot;
import com.meldatia.library.util.ExifUtil;
import com.meldatia.twitter.TwitterLoginActivity;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Arbitrary bytes written as the m4a; the upload's extracted sound must equal them byte for
     * byte.
     */
    private static final byte[] SOUND = "m4a sound of the audiosnap".getBytes();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shared preferences singleton; tests write login flags through it to skip steps and read them
     * back to check what a flow stored.
     */
    private final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
    /**
     * Set by open, so other helpers and tests can reach the viewer it started.
     */
    private FullScreenPictureActivity viewer;

    /** Runs the main looper, letting background tasks run, until done holds (10 s at most). */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // The check follows each idle, so a condition already met returns without sleeping; the
        // failure names what never came.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no " + what);
    }

    @Before
    public void setUp() throws Exception {
        // Clears the upload flag, stored links and anonymous login left on these singletons, so no
        // test starts mid-upload or already signed in.
        Host.install(2);
        SimpleFacebook.reset();
        SharePicture.getInstance().setUploading(false);
        SharePicture.getInstance().clearLinks();
        AnonymousLoginManager.getInstance().destroyInstance();
    }

    /** An audiosnap made as the app makes one, opened in the viewer as MainActivity opens it. */
    private View open(int width, int height) throws Exception {
        // Uses the app's AS_<stamp>.audio.jpeg name under DCIM/XPERIA/MELDATIA;
        // failuresShowTheirMessage deletes this same path.
        File snap = new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA/AS_20260101_120000.audio.jpeg");
        snap.getParentFile().mkdirs();
        Files.write(snap.toPath(), Host.jpeg(width, height));
        File m4a = File.createTempFile("sound", ".m4a");
        Files.write(m4a.toPath(), SOUND);
        // Embeds the m4a bytes in the JPEG, as the capture path does.
        ExifUtil.mergeIntoAudioSnap(snap.getPath(), m4a, width, height);
        // Registers the picture with the media store, as after a scan.
        HostMediaScanner.insert(ctx, snap);
        // The viewer gets the file path in the "url" extra; the decor view returned lets the tests
        // find its buttons.
        viewer = Robolectric.buildActivity(FullScreenPictureActivity.class,
                new Intent(ctx, FullScreenPictureActivity.class).putExtra("url", snap.getPath())).setup().get();
        return viewer.getWindow().getDecorView();
    }

    /**
     * Stores the preferences a completed sign-in leaves, skipping the login flow; each extra flag
     * name is set to true, such as HAS_READ_TERMS to skip the terms dialog.
     */
    private void signedIn(AppServer.User user, String... flags) {
        prefs.putString(ctx, "user_id", user.id);
        prefs.putString(ctx, "user_name", user.name);
        prefs.putBoolean(ctx, "IS_LOGGED", true);
        for (String flag : flags) {
            prefs.putBoolean(ctx, flag, true);
        }
    }

    /**
     * Matching on a view id tells the terms dialog (webView_terms) apart from the share dialog
     * (comment_edittext), since both are alert dialogs.
     */
    private AlertDialog dialog(int viewId) throws InterruptedException {
        until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void message(int id) throws InterruptedException {
        // Waits until the latest alert dialog shows exactly this string resource as its message.
        until(ctx.getString(id), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ctx.getString(id).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The one upload, picture and metadata under one hash; the picture decodes at the size given. */
    private JSONObject uploaded(int width, int height, byte[] sound) throws Exception {
        until("upload", () -> Host.server.uploads().size() == 1 && Host.server.uploads().values().iterator().next().metadata != null
                && Host.server.uploads().values().iterator().next().picture != null);
        AppServer.Upload upload = Host.server.uploads().values().iterator().next();
        assertEquals(prefs.userID(ctx), upload.userId);
        File file = File.createTempFile("upload", ".jpeg");
        Files.write(file.toPath(), upload.picture);
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width + "x" + height, picture.getWidth() + "x" + picture.getHeight());
        assertArrayEquals(sound, Files.readAllBytes(new MeldaTiaFileCache().extraeAudio(file, "up").toPath()));
        return upload.metadata;
    }

    @Test
    public void facebookShare() throws Exception {
        View screen = open(800, 600);
        screen.findViewById(R.id.facebook_button).performClick();
        // Terms not yet read, so the first press shows them; accepting stores the flag and the
        // sign-in and share dialog follow.
        click(dialog(R.id.webView_terms), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.hasReadTerms(ctx));

        AlertDialog share = dialog(R.id.comment_edittext);
        AppServer.User user = Host.server.users().get(prefs.userID(ctx));
        // The Facebook sign-in has given the server user the publish_actions permission.
        assertTrue(user.permissions.get("facebook").contains("publish_actions"));
        assertTrue(prefs.hasFBPublisActions(ctx) && prefs.isLogged(ctx));
        // The stored token is the server user's first one.
        assertEquals(user.tokens.iterator().next(), prefs.koeToken(ctx));
        assertEquals(ctx.getString(R.string.shareOnSocDialogTitle, "Facebook"), text(share, R.id.title_dialog_textview));
        assertEquals(ctx.getString(R.string.yourArePostingAs, "Facebook", prefs.getString(ctx, "FACEBOOK_DISPLAY_NAME", "")),
                text(share, R.id.soc_id_text_view));
        assertEquals(ctx.getString(R.string.yourURL, user.name, "Facebook"), text(share, R.id.meldatia_url_text_view));
        assertEquals(user.name, text(share, R.id.username_textview));
        // the user's picture from the server, and the spinner gone
        until("user picture", () -> share.findViewById(R.id.progressBar_thumb).getVisibility() == View.GONE);
        assertTrue(((ImageView) share.findViewById(R.id.user_thumb)).getDrawable() != null);
        EditText comment = share.findViewById(R.id.comment_edittext);
        // Line breaks are removed as typed: "Hi\nthere\n" becomes the 7 characters "Hithere", and
        // 133 left means a 140-character limit.
        comment.setText("Hi\nthere\n");
        assertEquals("Hithere", comment.getText().toString());
        assertEquals("133", text(share, R.id.chars_left_textview));

        // OK starts the upload.
        click(share, DialogInterface.BUTTON_POSITIVE);
        JSONObject metadata = uploaded(768, 576, SOUND);
        assertEquals("Hithere", metadata.getString("comment"));
        assertTrue(metadata.getBoolean("share_in_facebook") && !metadata.getBoolean("share_in_twitter"));
        // The uploading layer must fade out after the upload; each poll advances the looper clock
        // 100 ms so its animation can finish.
        View layer = screen.findViewById(R.id.uploading_picture);
        until("fade", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return layer.getVisibility() == View.GONE;
        });
    }

    @Test
    public void twitterShare() throws Exception {
        // Terms already read, so pressing Twitter goes straight to sign-in.
        prefs.putBoolean(ctx, "HAS_READ_TERMS", true);
        View twitter = open(240, 320).findViewById(R.id.twitter_button);
        twitter.performClick();
        ShadowActivity shadow = shadowOf(viewer);
        // The sign-in activity is started for a result; the test builds it itself and hands its
        // result back to the viewer.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, signIn).setup().get();
        // Backing out cancels the sign-in, which must log the analytics event with category,
        // action, label and value "login_to_sn twitter error -50" and create no server user.
        login.onBackPressed();
        shadow.receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Map<String, String> hit = EasyTracker.getInstance(ctx).getHits().get(EasyTracker.getInstance(ctx).getHits().size() - 1);
        assertEquals("login_to_sn twitter error -50", hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el") + " " + hit.get("&ev"));
        assertTrue(Host.server.users().isEmpty());

        twitter.performClick();
        signIn = shadow.getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(TwitterLoginActivity.class, signIn).setup().get();
        WebView web = login.findViewById(R.id.webview);
        // Opens the page the WebView loaded without following redirects, so the Location header
        // can be given to the WebViewClient as the redirect the WebView would have followed.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The client takes over that callback URL, returning true, and finishes the login with the
        // tokens as its result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        assertTrue(login.isFinishing());
        Intent tokens = shadowOf(login).getResultIntent();
        shadow.receiveResult(signIn, shadowOf(login).getResultCode(), tokens);

        AlertDialog share = dialog(R.id.comment_edittext);
        AppServer.User user = Host.server.users().get(prefs.userID(ctx));
        // The server holds the Twitter link as "twitter:<token>:<secret>".
        assertEquals("twitter:" + tokens.getStringExtra("twitter_access_token") + ":" + tokens.getStringExtra("twitter_access_token_secret"),
                user.socials.get("twitter"));
        assertTrue(prefs.hasTwitterAccount(ctx) && prefs.isLogged(ctx));
        // The Twitter display name is shown with an @ in front.
        assertEquals(ctx.getString(R.string.yourArePostingAs, "Twitter", "@" + prefs.getString(ctx, "TWITTER_DISPLAY_NAME", "")),
                text(share, R.id.soc_id_text_view));
        click(share, DialogInterface.BUTTON_POSITIVE);
        // A 240 × 320 portrait snap arrives as 576 × 768.
        assertTrue(uploaded(576, 768, SOUND).getBoolean("share_in_twitter"));
    }

    @Test
    public void soundAndShotShare() throws Exception {
        // A server user made by a Facebook login, with terms and publish flags set, so the
        // Facebook button opens the share dialog directly.
        signedIn(Host.server.socialLogin("facebook", "token", null), "HAS_READ_TERMS", "HAS_FB_PUBLISH_ACTIONS");
        // 4000 bytes filled with the short 1000, 2000 of them.
        ByteBuffer pcm = ByteBuffer.allocate(4000);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) 1000);
        }
        File picture = new File(Environment.getExternalStorageDirectory(), "Download/shot.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), Host.jpeg(100, 100));
        // Embeds the samples under SoundAndShot.IDENTIFIER segments, then opens the picture by a
        // file URI with ACTION_VIEW, as another app would.
        ExifUtil.addSegments(picture.getPath(), SoundAndShot.IDENTIFIER, pcm.array());
        viewer = Robolectric.buildActivity(FullScreenPictureActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(picture), "image/jpeg").setClass(ctx, FullScreenPictureActivity.class)).setup().get();
        ImageView image = viewer.findViewById(R.id.imageViewAudioSnap);
        until("picture", () -> image.getDrawable() != null);

        viewer.findViewById(R.id.facebook_button).performClick();
        click(dialog(R.id.comment_edittext), DialogInterface.BUTTON_POSITIVE);
        until("upload", () -> !Host.server.uploads().isEmpty() && Host.server.uploads().values().iterator().next().picture != null);
        File file = File.createTempFile("upload", ".jpeg");
        Files.write(file.toPath(), Host.server.uploads().values().iterator().next().picture);
        ByteBuffer sound = ByteBuffer.wrap(Files.readAllBytes(new MeldaTiaFileCache().extraeAudio(file, "up").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The uploaded sound keeps its 4000 bytes.
        assertEquals(4000, sound.limit());
        // 10 ms at 44.1 kHz: 441 samples rise from 0 and 441 fall to 0
        assertEquals("0 1000 0", sound.getShort(0) + " " + sound.getShort(2 * 441) + " " + sound.getShort(3998));
        // Sample 220 lies partway up the rise, so it is strictly between 0 and 1000.
        assertTrue(sound.getShort(2 * 220) > 0 && sound.getShort(2 * 220) < 1000);
        // The 100 × 100 picture arrives 576 high.
        assertEquals(576, BitmapFactory.decodeFile(file.getPath()).getHeight());
    }

    @Test
    public void logoutFromTheShareDialog() throws Exception {
        AppServer.User user = Host.server.socialLogin("twitter", "t", "s");
        signedIn(user, "HAS_READ_TERMS", "HAS_TWITTER_ACCOUNT");
        open(64, 48);
        // Opens a Facebook session as well, so the test can check that logging out closes it.
        FacebookManager.askForReadPermissions(viewer, SimpleFacebook.getInstance(viewer), null);
        viewer.findViewById(R.id.twitter_button).performClick();
        AlertDialog share = dialog(R.id.logout_button);
        // Logout closes the share dialog, shows LOGOUT_SUCCESS, drops the user's server tokens,
        // empties the stored user id and clears the login flags.
        share.findViewById(R.id.logout_button).performClick();
        assertFalse(share.isShowing());
        message(R.string.LOGOUT_SUCCESS);
        assertTrue(user.tokens.isEmpty());
        assertEquals("", prefs.userID(ctx));
        assertFalse(prefs.isLogged(ctx) || prefs.hasTwitterAccount(ctx));
        assertNull(SimpleFacebook.getOpenSession());
    }

    @Test
    public void shareScreenChoiceRules() throws Exception {
        View facebook;
        synchronized (Host.server) { // the server answers nothing until the block ends
            Robolectric.buildActivity(MainActivity.class).setup(); // starts the anonymous sign-up
            facebook = open(64, 48).findViewById(R.id.facebook_button);
            facebook.performClick();
            // Declining leaves terms unread and opens no Facebook session.
            click(dialog(R.id.webView_terms), DialogInterface.BUTTON_NEGATIVE);
            assertFalse(prefs.hasReadTerms(ctx) || SimpleFacebook.getOpenSession() != null);
            facebook.performClick();
            AlertDialog terms = dialog(R.id.webView_terms);
            // The terms dialog loads the terms page and has a black title bar.
            assertEquals("http://terms.example/static/terms/", shadowOf((WebView) terms.findViewById(R.id.webView_terms)).getLastLoadedUrl());
            assertEquals(ctx.getColor(R.color.black),
                    ((GradientDrawable) terms.findViewById(R.id.title_bar_holder).getBackground()).getColor().getDefaultColor());
            // Accepting stores the flag even though the server is still held.
            click(terms, DialogInterface.BUTTON_POSITIVE);
            assertTrue(prefs.hasReadTerms(ctx));
            assertNull(SimpleFacebook.getOpenSession()); // deferred until the sign-up answers
        }
        // With the server free, the sign-up completes and the share dialog follows.
        AlertDialog share = dialog(R.id.comment_edittext);
        // One user only: Facebook was linked to the anonymous user instead of a new one.
        assertEquals(1, Host.server.users().size()); // Facebook went to the anonymous user
        assertTrue(Host.server.users().get(prefs.userID(ctx)).socials.containsKey("facebook"));
        click(share, DialogInterface.BUTTON_NEGATIVE);

        SimpleFacebook.reset(); // with the publish flag stored, no Facebook sign-in comes first
        facebook.performClick();
        // A new share dialog opens; no Facebook session is needed for it.
        assertTrue(dialog(R.id.comment_edittext) != share);
        assertNull(SimpleFacebook.getOpenSession());
    }

    @Test
    public void failuresShowTheirMessage() throws Exception {
        // The user has only Twitter, yet HAS_FB_PUBLISH_ACTIONS lets the Facebook button open the
        // share dialog directly.
        signedIn(Host.server.socialLogin("twitter", "t", "s"), "HAS_READ_TERMS", "HAS_FB_PUBLISH_ACTIONS");
        View facebook = open(64, 48).findViewById(R.id.facebook_button);
        // the audiosnap gone before OK: the failure shows, and nothing goes to the server
        facebook.performClick();
        AlertDialog share = dialog(R.id.comment_edittext);
        // Removes the snap that open wrote while the share dialog is up.
        new File(Environment.getExternalStorageDirectory(), "DCIM/XPERIA/MELDATIA/AS_20260101_120000.audio.jpeg").delete();
        click(share, DialogInterface.BUTTON_POSITIVE);
        message(R.string.networkError);
        Thread.sleep(300); // time enough for an upload to reach the server
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure the uploading flag is cleared and no upload arrived.
        assertTrue(Host.server.uploads().isEmpty() && !SharePicture.getInstance().isUploading());

        // Clears the dialog record so dialog() can't match the earlier share dialog.
        ShadowAlertDialog.reset();
        facebook.performClick();
        // The server now answers with error code 500, which also shows networkError.
        Host.server.setErrorCode(500);
        click(dialog(R.id.comment_edittext), DialogInterface.BUTTON_POSITIVE);
        message(R.string.networkError);

        // a Facebook account that another user owns: code 110
        Host.server.setErrorCode(0);
        // Without the publish flag, pressing Facebook needs a Facebook sign-in again.
        prefs.putBoolean(ctx, "HAS_FB_PUBLISH_ACTIONS", false);
        FacebookManager.askForReadPermissions(viewer, SimpleFacebook.getInstance(viewer), null);
        // Registers this session's Facebook token as a separate server user first, so the app's
        // own sign-in with it is refused.
        Host.server.socialLogin("facebook", SimpleFacebook.getOpenSession().getAccessToken(), null);
        facebook.performClick();
        message(R.string.SOC_PROFILE_ASSOCIATED_TO_ANOTHER_USER);
    }
}
