/*
 * The start: plays the phone. Not a test of the app and not in the default test run (README: mvn -Pstart test).
 * Under Robolectric, the Application is created as the manifest names it, the launcher activity is launched,
 * the main looper runs, and each activity that the app starts next is followed. For each screen it prints the
 * activity's class and its visible texts, and writes a PNG screenshot under target/start/.
 */
package com.calmetra.wmc.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.media.standin.MediaStoreStandIn;
import com.calmetra.wmc.standin.LoginStandInServer;
import com.calmetra.wmc.standin.StartedServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pt.vodafone.ephoneonenet.R;

public class AppStart {

    private static final int MAX_SCREENS = 12;
    private static final String APPLICATION = "com.calmetra.wmc.WmcApplication";
    private static final String LAUNCHER = "com.calmetra.wmc.SplashScreenActivity";

    /** Says which class stops the start while the application or launcher is left out of the build. */
    @Test
    public void start() {
        for (String name : new String[] {APPLICATION, LAUNCHER}) {
            try {
                Class.forName(name, false, AppStart.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("[start] stopped: " + name + " is not in the build yet (README: left out of the build)");
                return;
            }
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) {
            System.out.println("[start] stopped by: " + f.getTrace());
        }
    }

    /** The phone: runs in Robolectric with the app's manifest. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            StartedServices services = new StartedServices(app);
            System.out.println("[start] application: " + app.getClass().getName());
            // the phone's media store, and its address book with a few contacts
            MediaStoreStandIn.install();
            ContactsProviderStandIn.install();
            ContactsProviderStandIn.addContact(app, "Ana", "Silva", "+351912000001");
            ContactsProviderStandIn.addContact(app, "Bruno", "Costa", "+351912000002");
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            File dir = new File(System.getProperty("start.dir", "target/start"));
            dir.mkdirs();
            for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
                String name = next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next);
                Class<? extends Activity> cls;
                try {
                    cls = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println("[start] stopped: " + name + " is not in the build yet (README: left out of the build)");
                    return;
                }
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                show(screen, activity, dir);
                act(activity);
                next = null;
                for (int wait = 0; next == null && wait < 100; wait++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    services.run();
                    next = nextStarted(activity, app);
                    if (next == null) {
                        Thread.sleep(100);
                    }
                }
            }
            System.out.println("[start] no further screen was started");
        }

        /** What the user does on a screen: on the login screen, signs in with the sign-in stand-in's line. */
        private static void act(Activity activity) throws Exception {
            EditText user = activity.findViewById(R.id.et_login_username);
            EditText password = activity.findViewById(R.id.et_login_password);
            View signIn = activity.findViewById(R.id.bt_login);
            if (user == null || password == null || signIn == null) {
                return;
            }
            LoginStandInServer.start();
            user.setText(LoginStandInServer.USER);
            password.setText(LoginStandInServer.PASSWORD);
            System.out.println("[start]   signs in as " + LoginStandInServer.USER);
            signIn.performClick();
        }

        private static Intent nextStarted(Activity activity, Application app) {
            Intent i = shadowOf(activity).getNextStartedActivity();
            return i != null ? i : shadowOf(app).getNextStartedActivity();
        }

        private static void show(int screen, Activity activity, File dir) throws Exception {
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("[start] screen " + screen + ": " + activity.getClass().getName());
            for (String t : texts) {
                System.out.println("[start]   " + t);
            }
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start]   screenshot " + png.getPath());
        }

        private static void collect(View v, List<String> texts) {
            if (!v.isShown()) {
                return;
            }
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                CharSequence hint = ((TextView) v).getHint();
                if (t != null && t.length() > 0) {
                    texts.add(t.toString());
                } else if (hint != null && hint.length() > 0) {
                    texts.add("(" + hint + ")");
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), texts);
                }
            }
        }
    }
}
