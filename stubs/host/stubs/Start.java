/*
 * The start command's host: Robolectric stands in for the phone here. It starts what the app needs
 * from stubs/ (the portal and campaign stand-in, the contacts provider), launches the manifest's
 * launcher activity and prints what its screen shows. Run: see README.md.
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the portal server and contacts provider, launches the package's launcher activity under
 * Robolectric, then prints its title, each text view depth-first (buttons bracketed, checked first
 * since Button extends TextView), and any showing dialog's items.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        PortalServer.start();
        ContactsProvider.register();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName component = launch.getComponent();
        Activity screen = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("== " + component.getShortClassName() + ": " + screen.getTitle() + " ==");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog: " + shadowOf(dialog).getTitle() + " --");
            for (CharSequence item : shadowOf(dialog).getItems()) {
                System.out.println("  ( ) " + item);
            }
        }
    }

    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
