/*
 * Robolectric driver that walks VideoOfImages the way a user would. launch prepares host storage,
 * Picasso and an ffmpeg link. pick and makeVideo then click the two buttons and pump the main
 * looper until results appear, and the outcome is read from toasts, image slots and started
 * intents. launch must come first in each test, since it resets the storage and singletons the
 * other helpers depend on.
 */
package com.obvomex.videoeditor.maker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/** The start: opens VideoOfImages under Robolectric and uses it as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGetBitmap.class)
public class Start {
    /** The device's external storage. */
    static final Path STORAGE = Paths.get("target/storage").toAbsolutePath();
    /**
     * Image view ids in slot order; showsPicture indexes this array, so a slot must be 0 to 9.
     */
    static final int[] SLOTS = {R.id.v_image, R.id.v_image1, R.id.v_image2, R.id.v_image3, R.id.v_image4,
            R.id.v_image5, R.id.v_image6, R.id.v_image7, R.id.v_image8, R.id.v_image9};

    /** Does the host's part (empty storage, PicassoProvider, the device's ffmpeg), then opens the screen. */
    static VideoOfImages launch(String ffmpeg) throws Exception {
        if (Files.exists(STORAGE)) {
            try (Stream<Path> files = Files.walk(STORAGE)) {
                // Deepest paths sort first in reverse order, so every directory, the root
                // included, is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        Files.createDirectories(STORAGE);
        // Both the external and the public storage directory point at STORAGE, so saved files land
        // under target/storage.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // Both singletons outlive a test in the sandbox and would keep the previous Application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // Gives Picasso's provider a fresh start in this Application after its singleton was
        // cleared.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        Path bin = app.getFilesDir().toPath().resolve("ffmpeg");
        Files.deleteIfExists(bin);
        // The files directory gets an entry named ffmpeg pointing at the given host executable;
        // the old link goes first because createSymbolicLink fails when the name exists.
        Files.createSymbolicLink(bin, Paths.get(ffmpeg));
        // A correction of the host: FFmpeg.getInstance clears bits of the shared
        // ApplicationInfo.flags, after which Robolectric no longer resolves PreviewActivity.
        int flags = app.getApplicationInfo().flags;
        // setupActivity creates, starts and resumes the screen; the saved flags are put back right
        // after.
        VideoOfImages activity = Robolectric.setupActivity(VideoOfImages.class);
        app.getApplicationInfo().flags = flags;
        return activity;
    }

    /** Clicks "Select Images" and answers the chooser as the gallery would: a multi-pick, or a cancel when no file is given. */
    static Intent pick(Activity a, File... pictures) throws InterruptedException {
        a.findViewById(R.id.btnSlctimg).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent data = null;
        for (File f : pictures) {
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            // The first file creates the ClipData and later files are added to it; with no files,
            // data stays null.
            if (data == null) {
                data = new Intent();
                data.setClipData(new ClipData("pictures", new String[]{"image/*"}, item));
            } else {
                data.getClipData().addItem(item);
            }
        }
        // With no data a cancel is sent; then up to 100 idle rounds wait for the last filled slot,
        // and since there are ten slots, eleven pictures wait on slot 9 while three wait on slot
        // 2.
        shadowOf(a).receiveResult(chooser, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Picasso decodes on its own threads and delivers through the main looper.
        for (int i = 0; i < 100 && pictures.length > 0 && !showsPicture(a, Math.min(pictures.length, 10) - 1); i++) {
            idle();
        }
        return chooser;
    }

    /** Clicks "Make Video" and waits until ffmpeg has finished; returns the preview that was started, if any. */
    static Intent makeVideo(Activity a) throws InterruptedException {
        // Earlier finish toasts are counted, so a second video waits for a new toast rather than
        // the first one.
        long finished = toasts().filter("Processing Finished "::equals).count();
        a.findViewById(R.id.btnmkvideo).performClick();
        // At most 1200 rounds of about 150 ms; the loop also ends on the missing-pictures toast,
        // and otherwise runs to the cap.
        for (int i = 0; i < 1200 && toasts().filter("Processing Finished "::equals).count() == finished
                && toasts().noneMatch("Please select Images"::equals); i++) {
            idle();
        }
        return shadowOf(a).getNextStartedActivity();
    }

    static boolean showsPicture(Activity a, int slot) {
        // Picasso empties the slot while it loads.
        ImageView v = a.findViewById(SLOTS[slot]);
        // A picture counts as shown only when a drawable is set and it was not made from the
        // nophoto resource.
        return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.nophoto;
    }

    static Stream<Object> toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .map(t -> ReflectionHelpers.getField(Shadow.extract(t), "text"));
    }

    static void idle() throws InterruptedException {
        // idleFor advances the main looper's clock and runs what falls due; the real sleep lets
        // Picasso's threads and the ffmpeg process move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    static void print(Activity a, String step) throws Exception {
        System.out.print("== " + step + "\nslots:");
        for (int i = 0; i < 10; i++) {
            System.out.print(showsPicture(a, i) ? " picture" : " nophoto");
        }
        System.out.println("\ntoasts: " + Arrays.toString(toasts().distinct().toArray()));
        try (Stream<Path> files = Files.walk(STORAGE)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("file: " + f));
        }
    }

    @Test
    public void run() throws Exception {
        VideoOfImages a = launch("/usr/bin/ffmpeg");
        print(a, "VideoOfImages opened");
        // The pictures property holds comma-separated file paths; left empty, nothing is picked
        // and Make Video meets no pictures.
        String names = System.getProperty("pictures", "");
        if (!names.isEmpty()) {
            pick(a, Arrays.stream(names.split(",")).map(File::new).toArray(File[]::new));
            print(a, "Select Images: picked " + names);
        }
        Intent preview = makeVideo(a);
        print(a, "Make Video");
        if (preview != null) {
            VideoView view = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get().findViewById(R.id.videoView);
            System.out.println("== PreviewActivity plays " + shadowOf(view).getVideoPath());
        }
    }
}
