package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.priralin.apps.milkaapp.R;
import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.base.MirageSimulation;
import com.priralin.sdk.base.MirageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void runTasksHere() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private ScanActivity open(Intent intent) {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        System.out.println("sim before: " + a.getSimulation() + " queued " + background.hasQueuedTasks());
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
        return a;
    }

    @Test
    public void probe() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        ScanActivity a = open(intent);
        System.out.println("sim: " + a.getSimulation() + " cam " + a.cameraInitialized());
        ViewGroup root = a.getRootView();
        for (int i = 0; i < root.getChildCount(); i++) System.out.println(root.getChildAt(i) + " " + root.getChildAt(i).getWidth());
        System.out.println(a.findViewById(R.id.mainContainerLoading).getVisibility());
        File dir = new File(a.getDir("assets", 0), "images");
        System.out.println(java.util.Arrays.toString(dir.list()));
        Field f = MirageActivity.class.getDeclaredField("glRenderer"); f.setAccessible(true);
        Object r = f.get(a);
        Field w = r.getClass().getDeclaredField("surfaceWidth"); w.setAccessible(true);
        System.out.println("surface " + w.get(r));
    }
}
