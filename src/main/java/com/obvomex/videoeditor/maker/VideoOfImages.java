/*
 * Lets the user pick several images, saves each one as a numbered PNG in an imagesForVideo folder
 * on external storage, and shows the first ten in preview slots. It then runs ffmpeg over that
 * numbered sequence to encode an MP4 in the Movies directory. A pick arrives in onActivityResult,
 * which clears the folder and writes image-000.png, image-001.png and so on through storeImage.
 * mkvideo chooses a free output name, stores it in filePath and hands the command to
 * execFFmpegBinary. On success that path goes to PreviewActivity under the FILEPATH key. Making a
 * video needs a pick to have set imguri first.
 */
package com.obvomex.videoeditor.maker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoOfImages extends AppCompatActivity {

    Button btnmkvideo, btnSlctimg, btnfademkvideo;
    private FFmpeg ffmpeg;
    Bitmap bitmap;
    /**
     * Extra key under which the finished video's path is sent to PreviewActivity.
     */
    static final String FILEPATH = "filepath";
    /**
     * Written by mkvideo before the command starts and read in onSuccess, so the preview gets the
     * file that was just encoded.
     */
    private String filePath;
    ImageView v_image, v_image1, v_image2, v_image3, v_image4, v_image5, v_image6, v_image7, v_image8, v_image9;
    /**
     * Request code that onActivityResult checks to recognise the image pick.
     */
    int PICK_IMAGE_MULTIPLE = 1;
    /**
     * Holds the last URI of the most recent multi-pick; the make-video button works only once this
     * is non-null.
     */
    Uri imguri;
    File src;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_of_images);


        btnSlctimg = findViewById(R.id.btnSlctimg);
        btnmkvideo = findViewById(R.id.btnmkvideo);

        // ImageView objects
        v_image = findViewById(R.id.v_image);
        v_image1 = findViewById(R.id.v_image1);
        v_image2 = findViewById(R.id.v_image2);
        v_image3 = findViewById(R.id.v_image3);
        v_image4 = findViewById(R.id.v_image4);
        v_image5 = findViewById(R.id.v_image5);
        v_image6 = findViewById(R.id.v_image6);
        v_image7 = findViewById(R.id.v_image7);
        v_image8 = findViewById(R.id.v_image8);
        v_image9 = findViewById(R.id.v_image9);

        ffmpeg = FFmpeg.getInstance(this);
        btnSlctimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every slot is reset to the placeholder first, so slots past the new pick's count
                // do not keep images from an earlier pick.
                v_image.setImageResource(R.drawable.nophoto);
                v_image1.setImageResource(R.drawable.nophoto);
                v_image2.setImageResource(R.drawable.nophoto);
                v_image3.setImageResource(R.drawable.nophoto);
                v_image4.setImageResource(R.drawable.nophoto);
                v_image5.setImageResource(R.drawable.nophoto);
                v_image6.setImageResource(R.drawable.nophoto);
                v_image7.setImageResource(R.drawable.nophoto);
                v_image8.setImageResource(R.drawable.nophoto);
                v_image9.setImageResource(R.drawable.nophoto);

                Intent intent = new Intent();
                intent.setType("image/*");
                // Multiple selection makes the picker return a ClipData, which is the only result
                // shape onActivityResult handles.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_MULTIPLE);
            }
        });

        btnmkvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imguri is set only by a successful multi-pick and stays set afterwards, so later
                // presses reuse the images already saved.
                if (imguri != null) {
                    mkvideo();
                } else {
                    Toast.makeText(VideoOfImages.this, "Please select Images", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    private void mkvideo() {
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/imagesForVideo";
        File imgDir = new File(path);

        // Creates the Movies directory if it is missing; the false returned when it already exists
        // is ignored.
        moviesDir.mkdir();


        // The %03d pattern matches the names storeImage writes, and ffmpeg expands it to
        // image-000.png, image-001.png and so on as one image sequence.
        src = new File(imgDir, "image-%03d.png");
        File dest = new File(moviesDir, "img_video.mp4");
        int y = 0;
        // pick the first output name that does not exist yet
        while (dest.exists()) {
            y++;
            // Counts upward until a name is free; if img_video.mp4 and img_video1.mp4 already
            // exist, the loop ends on img_video2.mp4.
            dest = new File(moviesDir, "img_video" + y + ".mp4");
            filePath = dest.getAbsolutePath();
            Log.d("VideoPath","VideoPath"+filePath);
        }
        filePath = dest.getAbsolutePath();
        // -r 1/5 placed before -i sets the input rate to one image every five seconds, so three
        // images give about fifteen seconds of video; -y overwrites without prompting.
        String commands[] = {"-y","-r", "1/5", "-i", src.getAbsolutePath(), "-c:v", "libx264", "-pix_fmt", "yuv420p", dest.getAbsolutePath()};
        execFFmpegBinary(commands);
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            // The handler's callbacks report the run's start, progress, result and finish; each
            // one logs and shows a toast.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d("Tag", "FAILED with output : " + s);
                    Toast.makeText(VideoOfImages.this, "Fail to execute", Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onSuccess(String s) {
                    Log.d("success", "SUCCESS with output : " + s);
                    Toast.makeText(VideoOfImages.this, "Done", Toast.LENGTH_SHORT).show();
                    Intent previewIntent = new Intent(VideoOfImages.this, PreviewActivity.class);
                    // Passes the path chosen in mkvideo, not a value taken from ffmpeg's output.
                    previewIntent.putExtra(FILEPATH, filePath);
                    Log.d("VideoPath1","VideoPath"+filePath);
                    startActivity(previewIntent);

                }

                @Override
                public void onProgress(String s) {
                    Log.d("Tag", "progress : " + s);
                    Toast.makeText(VideoOfImages.this, "Processing...", Toast.LENGTH_SHORT).show();
                }


                @Override
                public void onStart() {
                    Log.d("Tag", "Started command : ffmpeg " + command);
                    Toast.makeText(VideoOfImages.this, "Start of Command", Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onFinish() {
                    Log.d("Tag", "Finished command : ffmpeg " + command);
                    Toast.makeText(VideoOfImages.this, "Processing Finished ", Toast.LENGTH_SHORT).show();

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // do nothing
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only multi-select results that carry ClipData are processed; a cancelled pick or one
        // without ClipData leaves the folder and the slots unchanged.
        if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == RESULT_OK && data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            // Pictures saved by an earlier pick are removed, so ffmpeg reads only this pick.
            File[] old = new File(Environment.getExternalStorageDirectory(), "imagesForVideo").listFiles();
            // listFiles returns null when the folder does not exist yet, for example before the
            // first pick.
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }
            // The pick order becomes the file number and therefore the frame order in the video.
            for (int i = 0; i < count; i++) {
                imguri = data.getClipData().getItemAt(i).getUri();

                try {
                    // If decoding or saving fails, the error is logged and the loop goes on, so
                    // that index gets no file but its preview slot is still filled.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imguri);
                    Log.d("imgsbitmap", "imgsbitmap" + bitmap);
                    if (storeImage(bitmap, i)) {
                        Log.i("Save", "images_save");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only indexes 0 to 9 have a slot; images past the tenth are saved for the video
                // but not shown.
                if (i == 0) {
                    Picasso.get().load(imguri).into(v_image);
                }
                if (i == 1) {
                    Picasso.get().load(imguri).into(v_image1);
                }
                if (i == 2) {
                    Picasso.get().load(imguri).into(v_image2);
                }
                if (i == 3) {
                    Picasso.get().load(imguri).into(v_image3);
                }
                if (i == 4) {
                    Picasso.get().load(imguri).into(v_image4);
                }
                if (i == 5) {
                    Picasso.get().load(imguri).into(v_image5);
                }
                if (i == 6) {
                    Picasso.get().load(imguri).into(v_image6);
                }
                if (i == 7) {
                    Picasso.get().load(imguri).into(v_image7);
                }
                if (i == 8) {
                    Picasso.get().load(imguri).into(v_image8);
                }
                if (i == 9) {
                    Picasso.get().load(imguri).into(v_image9);
                }
            }
        }
    }

    private boolean storeImage(Bitmap image, int imgno) {
        // The three-digit zero padding matches the pattern in mkvideo; imgno 7 gives
        // image-007.png.
        String name = String.format("image-%03d.png", imgno);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/imagesForVideo";
        File imgDir = new File(path);

        if (!imgDir.exists()) {
            // mkdir creates only this last folder level, directly under the external storage root.
            imgDir.mkdir();
        }

        File pictureFile = new File(path, name);
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            // PNG is lossless, so Android ignores the quality value of 100; the result reports
            // whether encoding to the stream succeeded.
            boolean saved = image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or writing the file throws.
        return false;
    }

}
