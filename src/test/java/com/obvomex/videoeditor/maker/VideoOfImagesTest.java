/*
 * Robolectric tests of the picture-to-video screen, driven through the Start helpers against the
 * host's ffmpeg and ffprobe. Each test launches afresh and picks generated PNGs from a temporary
 * folder. It then checks saved files, image slots, toasts and the preview Intent; one test builds
 * PreviewActivity on its own.
 */
package com.obvomex.videoeditor.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGetBitmap.class)
public class VideoOfImagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Picture i is 10 + i pixels wide, so a saved file tells which pick it is. */
    private File[] pictures(int n) throws Exception {
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            // Files are named 0.png, 1.png and so on in the rule's folder, which JUnit deletes
            // after each test.
            files[i] = tmp.newFile(i + ".png");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                Bitmap.createBitmap(10 + i, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return files;
    }

    @Test
    public void savesEveryPickAndShowsTheFirstTen() throws Exception {
        VideoOfImages a = Start.launch("/usr/bin/ffmpeg");
        assertEquals("Select Images", ((Button) a.findViewById(R.id.btnSlctimg)).getText().toString());
        assertEquals("Make Video", ((Button) a.findViewById(R.id.btnmkvideo)).getText().toString());

        Start.pick(a, pictures(11));
        for (int i = 0; i < 11; i++) {
            // Saved names are zero-padded to three digits, so index 7 must be image-007.png and 17
            // pixels wide.
            String saved = Start.STORAGE + String.format("/imagesForVideo/image-%03d.png", i);
            assertEquals(10 + i, BitmapFactory.decodeFile(saved).getWidth());
            // The eleventh pick is saved but has no slot, since there are only ten.
            assertTrue(i == 10 || Start.showsPicture(a, i));
        }

        // A cancelled chooser: the click has reset the slots, and the saved pictures stay.
        Intent get = Start.pick(a).getParcelableExtra(Intent.EXTRA_INTENT);
        // With no files, pick sends a cancel; the chooser it returns wraps the image request in
        // EXTRA_INTENT.
        assertEquals("image/*", get.getType());
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        for (int i = 0; i < 10; i++) {
            assertFalse(Start.showsPicture(a, i));
        }
        // The imagesForVideo folder still holds all eleven files after the cancel.
        assertEquals(11, Start.STORAGE.resolve("imagesForVideo").toFile().list().length);
    }

    @Test
    public void makesTheVideoAndOpensItsPreview() throws Exception {
        VideoOfImages a = Start.launch("/usr/bin/ffmpeg");
        File[] five = pictures(5);
        Start.pick(a, five);
        // A second, shorter pick of the first three follows the first five before the video is
        // made.
        Start.pick(a, Arrays.copyOf(five, 3));
        Intent preview = Start.makeVideo(a);
        String video = Start.STORAGE + "/Movies/img_video.mp4";
        VideoView view = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get().findViewById(R.id.videoView);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video, shadowOf(view).getVideoPath());
        // ffprobe prints the stream's codec and pixel format, then the duration, each as a CSV
        // line without keys.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,pix_fmt:format=duration", "-of", "csv=p=0", video).start();
        assertEquals("h264,yuv420p\n15.000000", new String(probe.getInputStream().readAllBytes()).trim());

        // A second Make Video with no new pick writes img_video1.mp4 beside the first, and the
        // preview gets that path.
        assertEquals(Start.STORAGE + "/Movies/img_video1.mp4", Start.makeVideo(a).getStringExtra("filepath"));
    }

    @Test
    public void makeVideoWithoutPicturesAsksForThem() throws Exception {
        // With no pictures, no activity starts and exactly one toast is shown.
        assertNull(Start.makeVideo(Start.launch("/usr/bin/ffmpeg")));
        assertEquals("Please select Images", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void failingFfmpegOpensNoPreview() throws Exception {
        // /bin/false exits with failure, so the app shows its failure toast and starts no preview.
        VideoOfImages a = Start.launch("/bin/false");
        Start.pick(a, pictures(1));
        assertNull(Start.makeVideo(a));
        assertTrue(ShadowToast.showedToast("Fail to execute"));
    }

    @Test
    public void previewPlaysThePathItIsGiven() {
        // The extra key is given literally here, without going through VideoOfImages.
        Intent intent = new Intent().putExtra("filepath", "/sdcard/Movies/img_video.mp4");
        VideoView view = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get().findViewById(R.id.videoView);
        assertEquals("/sdcard/Movies/img_video.mp4", shadowOf(view).getVideoPath());
        // START shows that onCreate also began playback.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }
}
