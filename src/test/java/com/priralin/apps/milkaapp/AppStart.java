/*
 * Launches the app as a device launcher would. It resolves this package's
 * ACTION_MAIN/CATEGORY_LAUNCHER activity and builds it through its whole lifecycle. If that
 * activity finished while starting another screen, it builds that screen from the recorded intent
 * as well. It then walks the final screen's view tree, printing visible text, and draws the decor
 * view into a bitmap. start drives the flow, open builds each activity, and print does the
 * recursive walk.
 */
package com.priralin.apps.milkaapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: opens the launcher that the manifest declares, as a person
 * does, follows it to the screen it leads to, prints what that screen shows and saves a PNG of it under target/.
 * Run by the README's start command; not part of the test run, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; with no launcher activity declared, the list is empty and
        // this throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = open(Class.forName(launcher.activityInfo.name), main);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed, and only when the first activity finished itself; a screen
        // that starts another but stays open is the one shown.
        if (next != null && activity.isFinishing()) {
            // Building from the recorded intent passes its extras on to the next screen.
            activity = open(Class.forName(next.getComponent().getClassName()), next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view has its size from setup's layout pass; createBitmap throws
        // IllegalArgumentException for a zero width or height. NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target/ is missing,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> type, Intent intent) {
        // The cast is unchecked because the class comes from Class.forName; setup runs create,
        // start, resume and makes the window visible.
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    private static void print(View view) {
        // A view that is not shown, or has no on-screen area, is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are skipped, so no blank lines are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first and pre-order, so text prints in child order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
