package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ContactsProvider;
import stubs.PortalServer;

/**
 * Runs the app from Main against the stand-ins in stubs/, the way the app joins its screens:
 * each started intent is built into the next activity, each result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The app's AsyncTasks, one at a time as on a phone, so each test can wait for its own. */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Before
    public void startStandIns() throws Exception {
        PortalServer.start();
        ContactsProvider.register();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void finishTasks() {
        waitFor("the app's tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        tasks.shutdown();
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity that from started next, once it has started one. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(expected.getSimpleName() + " to start", () -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    static <T extends Activity> ActivityController<T> openFromMain(int button, Class<T> form) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(button).performClick();
        return started(main, form);
    }

    /** Fills and submits the login form, then waits for it to finish or alert. */
    static void logIn(Activity login, String user, String password, boolean remember) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.chekBoxRememberMe)).setChecked(remember);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Hands the finished activity's result back to the form that started it. */
    static void returnResult(ActivityController<? extends Activity> form, Activity finished) {
        waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        ShadowActivity shadow = shadowOf(finished);
        form.pause().stop();
        shadowOf(form.get()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        form.restart().resume();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The item of the activity's options menu, as its onCreateOptionsMenu builds it. */
    static MenuItem menuItem(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu.findItem(id);
    }
}
