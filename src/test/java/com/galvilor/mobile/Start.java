/*
 * The start: Robolectric does the host's part. It points the server setting at the server
 * stand-in on this machine, launches MainActivity, connects WaAccessibilityService, prints the
 * settings screen's texts and the overlay's state, and saves target/start-settings.png. It sets no
 * licence and no consent. Run with: mvn -q test -Dtest=Start
 */
package com.galvilor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.LicenseServerStandIn;

/**
 * Native graphics mode makes drawing produce real pixels, which the saved screenshot needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Port 0 gives the local licence server a free port. Only its address is stored, with no
        // licence or consent.
        LicenseServerStandIn server = LicenseServerStandIn.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            new AppPrefs(context).setServerUrl("http://127.0.0.1:" + server.port());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WaAccessibilityService service =
                    Robolectric.buildService(WaAccessibilityService.class).create().get();
            // The controller only creates the service. Connecting it attaches the overlay, and the
            // idle runs what that posted.
            service.onServiceConnected();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== Settings screen ==");
            View root = activity.getWindow().getDecorView();
            printTexts(root, false);
            System.out.println("== Overlay windows ==");
            WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
                // The shadow window manager's list can also hold the activity's own window, which
                // is already printed, so it is skipped.
                if (view == root) continue;
                System.out.println(view.getClass().getSimpleName() + " "
                        + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
                // Overlay windows print with hidden views included and marked, so a hidden dock
                // still shows its contents.
                printTexts(view, true);
            }

            // The bitmap takes the laid-out size of the settings window, which is drawn in full
            // before saving.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-settings.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getPath());
        } finally {
            server.stop();
        }
    }

    /** Prints the texts in view-tree order; hidden views only when all is set, marked so. */
    private static void printTexts(View view, boolean all) {
        // On the settings screen, a hidden view is skipped together with its whole subtree.
        if (!all && view.getVisibility() != View.VISIBLE) return;
        String state = (view.isEnabled() ? "" : " (disabled)")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint, so empty input fields still print what they
            // ask for.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text + state);
            }
        } else if (view instanceof Spinner) {
            System.out.println("  Spinner: " + ((Spinner) view).getSelectedItem() + state);
        } else if (view instanceof ImageView) {
            System.out.println("  ImageView: " + view.getContentDescription() + state);
        }
        // A spinner is a ViewGroup too, but its selected item is already printed, so its children
        // are not walked.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), all);
        }
    }
}
