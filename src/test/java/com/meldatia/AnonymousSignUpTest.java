/*
 * Robolectric tests of the anonymous sign-up that MainActivity starts, and of an upload's token
 * retry, run against the server that Host installs. The first test holds the server's monitor so
 * the sign-up is still in flight when the manager is destroyed, then checks the stored user
 * against the server's record and that a second start registers nobody new. The second makes the
 * server fail, checks that nothing is stored and that resuming the activity tries again. The third
 * uploads with a stale token.
 */
package com.meldatia;

import static com.meldatia.ShareTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldatia.classes.AnonymousLoginManager;
import com.meldatia.classes.AnonymousLoginManagerListener;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.host.AppServer;
import com.meldatia.host.Host;
import com.meldatia.http.UploadPhoto;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnonymousSignUpTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Installs the host with two cameras and drops the manager singleton, so a manager left by
        // an earlier test does not carry over.
        Host.install(2);
        AnonymousLoginManager.getInstance().destroyInstance();
    }

    @Test
    public void firstStartSignsUpAnonymouslyOnce() throws Exception {
        ActivityController<MainActivity> main;
        synchronized (Host.server) { // the server answers nothing until the block ends
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // as MainActivity does when it finds the user signed in, while the sign-up is on its way
            AnonymousLoginManager.getInstance().destroyInstance();
        }
        // until, from ShareTest, polls for the anonymous flag; the sign-up completes even though
        // its manager was destroyed.
        until("sign-up", () -> prefs.wasAnonUser(ctx));
        AppServer.User user = Host.server.users().get(prefs.userID(ctx));
        assertTrue(user.anon);
        assertEquals(user.name, prefs.userName(ctx));
        // The stored token must be one of the tokens the server holds for this user.
        assertTrue(user.tokens.contains(prefs.koeToken(ctx)));
        assertTrue(prefs.getBoolean(ctx, "IS_ANON_USER", false));
        // The User-Agent is built from the app's version code, the Android release and the device
        // model.
        assertEquals("MeldaTia/LE/" + MyApplication.VERSION_CODE + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")",
                Host.server.lastUserAgent());

        main.pause().stop().destroy();
        // A second start, with the user already stored, must not begin another sign-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AnonymousLoginManager.getInstance().isBusy());
        // Besides isBusy, the server's user count must still be one after a pause long enough for
        // a request to arrive.
        Thread.sleep(300); // time enough for a registration to reach the server
        assertEquals(1, Host.server.users().size());
    }

    @Test
    public void serverErrorLeavesTheSignUpToRetry() throws Exception {
        // Each request gets a 500 answer until the code is set back to 0 below.
        Host.server.setErrorCode(500);
        boolean[] failed = {false};
        // The listener goes on the singleton before MainActivity starts, so the failure reaches
        // it.
        AnonymousLoginManager.getInstance().setListener(new AnonymousLoginManagerListener() {
            @Override
            public void onAnonymousLoginManagerSuccess() {
            }

            @Override
            public void onAnonymousLoginManagerFailed() {
                failed[0] = true;
            }
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        until("failure", () -> failed[0]);
        assertFalse(AnonymousLoginManager.getInstance().isBusy());
        assertFalse(prefs.wasAnonUser(ctx));
        // After the failure no user id is stored, which reads back as an empty string.
        assertEquals("", prefs.userID(ctx));

        Host.server.setErrorCode(0);
        // Pausing and resuming the activity starts the sign-up again; it succeeds and leaves
        // exactly one user on the server.
        main.pause().resume();
        until("sign-up", () -> prefs.wasAnonUser(ctx));
        assertEquals(1, Host.server.users().size());
    }

    @Test
    public void uploadRetriesOnceWithAFreshToken() throws Exception {
        // Creates a twitter user directly on the server, giving the upload a real user id without
        // a sign-up.
        AppServer.User user = Host.server.socialLogin("twitter", "t", "s");
        File photo = File.createTempFile("photo", ".jpeg");
        Files.write(photo.toPath(), Host.jpeg(8, 8));
        Message[] answer = {null};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answer[0] = message;
            }
        };
        // The server does not know the token "stale", so its failed answer carries a fresh token,
        // which the upload retries with once.
        new UploadPhoto(ctx, handler, user.id, "hash", photo, "stale").execute();
        until("answer", () -> answer[0] != null);
        // arg1 of 1 is taken as success; the server must hold the exact photo bytes under the
        // hash, and the fresh token must now be stored.
        assertEquals(1, answer[0].arg1);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Host.server.uploads().get("hash").picture);
        assertTrue(user.tokens.contains(prefs.koeToken(ctx)));
    }
}
