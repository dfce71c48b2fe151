/*
 * Checks the share screen under Robolectric with native graphics, once for a saved screenshot and
 * once for a recording. Each test opens the activity through open(), which passes a file path
 * under the image or video extra. It reads the share through chosen(), which unwraps the chooser
 * and checks the send action, the MIME type and the read grant. FileProvider's static root cache
 * is cleared before each test, so content URIs are built from that test's own directories.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.utils.ImageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app's screens are drawn
public class ShareImageVideoScreenshotActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * FileProvider keeps each authority's roots for the life of the process; here every test has
     * its own data directory, so the roots a former test found are dropped.
     */
    @Before
    public void forgetFormerRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a static field, so it is read with a null instance and emptied in place.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void screenshotIsShownAndSharedThroughTheProvider() throws Exception {
        // Saved as the scan screen saves its screenshots; a landscape one is fitted whole.
        String path = ImageHelper.saveBitmapToGallery(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 0, context.getExternalCacheDir());
        ActivityController<ShareImageVideoScreenshotActivity> controller = open(ShareImageVideoScreenshotActivity.SHARE_IMAGE_URL, path);
        ShareImageVideoScreenshotActivity activity = controller.get();
        ImageView image = activity.findViewById(R.id.shareImage);
        // The image view shows a bitmap 64 px wide, the width of the one saved.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // CENTER_INSIDE fits the whole landscape image inside the view without cropping it.
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());

        View share = activity.findViewById(R.id.shareBtnShare);
        share.performClick();
        // After sharing, the button stays disabled until the activity is paused and resumed below.
        assertFalse(share.isEnabled());
        Intent sent = chosen(activity, "image/jpeg");
        // The URI joins the provider authority, the "screenshots" root and the file name.
        assertEquals(Uri.parse("content://com.priralin.apps.milkaapp.milka.provider/screenshots/" + new File(path).getName()),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        controller.pause().resume();
        assertTrue(share.isEnabled());

        activity.findViewById(R.id.shareBtnCancel).performClick();
        assertTrue(activity.isFinishing());

        // A path with no file behind it makes the screen finish at once.
        assertTrue(open(ShareImageVideoScreenshotActivity.SHARE_IMAGE_URL, path + ".missing").get().isFinishing());

        // A file that is no image opens the screen all the same.
        assertTrue(new File(path + ".txt").createNewFile());
        assertFalse(open(ShareImageVideoScreenshotActivity.SHARE_IMAGE_URL, path + ".txt").get().isFinishing());
    }

    @Test
    public void recordingPlaysOnceProcessed() throws Exception {
        // The recording lies in the cache directory's _videos folder, which the provider exposes
        // under the videos root checked below.
        File video = new File(context.getCacheDir(), "_videos/rec.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        ShareImageVideoScreenshotActivity activity = open(ShareImageVideoScreenshotActivity.SHARE_VIDEO_URL, video.getAbsolutePath()).get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        // Until processing ends, the progress holder shows and the video view has no path.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        assertNull(shadowOf(videoView).getVideoPath());

        // The processing-complete broadcast hides the progress and hands the path to the video
        // view; idling the looper delivers it.
        context.sendBroadcast(new Intent("com.priralin.recording.PROCESSING_COMPLETE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());

        // Once the player has prepared the file it plays it in a loop.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        // The prepared listener the video view holds is called with the test's own prepared
        // player.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        // The listener starts the player and turns on looping.
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        activity.findViewById(R.id.shareBtnShare).performClick();
        assertEquals(Uri.parse("content://com.priralin.apps.milkaapp.milka.provider/videos/rec.mp4"),
                chosen(activity, "video/mp4").getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private ActivityController<ShareImageVideoScreenshotActivity> open(String extra, String path) {
        // Builds the screen with one extra naming a file path, and sets it up through resume.
        Intent intent = new Intent(context, ShareImageVideoScreenshotActivity.class).putExtra(extra, path);
        return Robolectric.buildActivity(ShareImageVideoScreenshotActivity.class, intent).setup();
    }

    private static Intent chosen(ShareImageVideoScreenshotActivity activity, String type) {
        // The share goes out wrapped in a chooser; the inner send intent must carry the type and a
        // read grant so the receiving app can open the content URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(type, sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return sent;
    }
}
