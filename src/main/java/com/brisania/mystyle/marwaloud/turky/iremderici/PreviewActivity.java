/*
 * Inflates activity_preview and publishes its play/pause button through a static field. The field
 * stays null until some instance has run onCreate, and after that it always points at the button
 * of the most recently created instance.
 */
package com.brisania.mystyle.marwaloud.turky.iremderici;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

/**
 * The screen that the notification opens. PlayerService sets the image of its play/pause button.
 */
public class PreviewActivity extends Activity {

    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.play_pause_button);
    }
}
