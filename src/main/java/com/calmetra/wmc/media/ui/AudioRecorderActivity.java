/*
 * Hosts either the audio player or the recorder fragment in the content area, chosen by the
 * recorder-mode flag in the launch intent, and passes back presses to a recorder fragment when one
 * is on top.
 */
package com.calmetra.wmc.media.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;

public class AudioRecorderActivity extends AbstractFragActivity {

    private AudioRecorderFragment mAudioRecorderFragment;
    private AudioPlayerFragment mAudioPlayerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent with no extras gets an empty bundle, so the fragments that read the extras
        // open the default recorder mode.
        if (getIntent().getExtras() == null)
            getIntent().replaceExtras(new Bundle());

        // Only on first creation; after a restore, the fragment manager brings back the fragment
        // that was showing.
        if (savedInstanceState == null) {
            // false = playback mode
            // true = recorder mode
            if (!getIntent().getBooleanExtra("pt.vodafone.ephoneonenet.intent.extra.AUDIO_FROM_RECORDER", true)) {
                mAudioPlayerFragment = new AudioPlayerFragment();
                mAudioPlayerFragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioPlayerFragment)
                        .commit();

            } else {
                mAudioRecorderFragment = new AudioRecorderFragment();
                mAudioRecorderFragment.setArguments(getIntent().getExtras());
                mAudioRecorderFragment
                        .setCallURI((URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI"));
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioRecorderFragment)
                        .commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The topmost fragment in the content area, such as a recorder that startRecorder added
        // over the player.
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);

        if (f instanceof AudioRecorderFragment) {
            ((AudioRecorderFragment) f).onBackPressed();
        }

        // The default back handling still runs after the recorder's own handling.
        super.onBackPressed();
    }
}
