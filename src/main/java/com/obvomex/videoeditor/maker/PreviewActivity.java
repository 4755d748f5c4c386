/*
 * Screen that plays a finished video full-size; its only input is a path string in the starting
 * Intent.
 */
package com.obvomex.videoeditor.maker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Plays the video that VideoOfImages made; its path comes in the FILEPATH extra.
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(getIntent().getStringExtra(VideoOfImages.FILEPATH));
        // Playback starts at once in onCreate, and no controls are attached.
        videoView.start();
    }
}
