/*
 * Shows the soundscape list and three playback settings, and forwards every user action to a
 * presenter, which answers through the SoundscapesView methods below. onCreate looks up the views,
 * creates the presenter with this activity, and attaches the listeners. The resume, pause and
 * destroy calls are passed on to the presenter. The duration bar holds a step index rather than
 * minutes, and durationOf and setDuration convert in each direction. When a chosen row ends up
 * checked, the result is set to OK.
 */
package com.tellalio.android.sleeptime.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;
import com.tellalio.android.sleeptime.adapter.SoundscapeAdapter;
import com.tellalio.android.sleeptime.presenter.SoundscapesPresenter;
import com.tellalio.android.sleeptime.presenter.SoundscapesPresenterImpl;
import com.tellalio.android.sleeptime.view.SoundscapesView;

import java.util.List;

/**
 * The soundscape picker: the list of soundscapes (preview, download, choose; only the first is free),
 * the soundscape volume, how long it plays, and whether it starts with the alarm. Choosing a
 * soundscape sets the result to OK, so the night screen can switch to it.
 */
public class SleepTimeSoundscapesActivity extends AppCompatActivity implements SoundscapesView {

    /**
     * Row actions of the soundscape list.
     */
    public interface AdapterListener {
        void onItemClick(SoundscapeDataItemWrapper item);

        /**
         * The activity reads the row's checked flag only after the presenter has handled this
         * call.
         */
        void onItemChoosen(SoundscapeDataItemWrapper item);

        void onCrownClicked();
    }

    /**
     * The duration bar moves in steps of this many minutes, starting at one step.
     */
    private static final int DURATION_STEP_MINUTES = 5;

    /**
     * Created in onCreate before any listener is attached, because every listener calls into it.
     */
    private SoundscapesPresenter mPresenter;
    /**
     * Stays null until the presenter first calls showSoundscapes; refreshSoundscapes checks for
     * this.
     */
    private SoundscapeAdapter mAdapter;
    private ListView mListView;
    private SeekBar mVolume;
    private SeekBar mDuration;
    private TextView mDurationValue;
    private CheckBox mStartWhenAlarmSet;
    private TextView mOfflineMessage;

    /**
     * Handed to each adapter that showSoundscapes builds, so the row actions reach the presenter.
     */
    private final AdapterListener mAdapterListener = new AdapterListener() {
        @Override
        public void onItemClick(SoundscapeDataItemWrapper item) {
            mPresenter.onItemPreviewRequested(item);
        }

        @Override
        public void onItemChoosen(SoundscapeDataItemWrapper item) {
            // The presenter runs first, so the check below sees the state the presenter left.
            // Unchecking a row later does not undo a result that was already set to OK.
            mPresenter.onItemSelected(item);
            if (item.isChecked()) {
                setResult(RESULT_OK);
            }
        }

        @Override
        public void onCrownClicked() {
            mPresenter.onPremiumSelected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleeptime_soundscapes);
        mListView = (ListView) findViewById(R.id.soundscapes_list);
        mVolume = (SeekBar) findViewById(R.id.soundscapes_volume);
        mDuration = (SeekBar) findViewById(R.id.soundscapes_duration);
        mDurationValue = (TextView) findViewById(R.id.soundscapes_duration_value);
        mStartWhenAlarmSet = (CheckBox) findViewById(R.id.soundscapes_start_when_alarm_set);
        mOfflineMessage = (TextView) findViewById(R.id.soundscapes_offline_message);

        mPresenter = new SoundscapesPresenterImpl(this, this);

        // Volume is reported once, when the touch ends, rather than on every progress step during
        // a drag.
        mVolume.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPresenter.onVolumeChanged(seekBar.getProgress());
            }
        });
        mDuration.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates on every change, including a programmatic setProgress from
                // setDuration. Example: progress 2 gives (2 + 1) * 5 = 15 minutes.
                showDuration(durationOf(progress));
                // Only user changes go to the presenter, so a value that the presenter itself sets
                // is not sent back to it.
                if (fromUser) {
                    mPresenter.onDurationChanged(durationOf(progress));
                }
            }
        });
        // A CompoundButton also fires this listener when setChecked changes the state, so
        // setStartWhenAlarmSet leads to a presenter call as well.
        mStartWhenAlarmSet.setOnCheckedChangeListener((buttonView, isChecked) ->
                mPresenter.onStartWhenAlarmSetChanged(isChecked));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    protected void onPause() {
        // The presenter is notified before the framework's own pause and destroy handling runs.
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showSoundscapes(List<SoundscapeDataItemWrapper> soundscapes, boolean isPremiumUser) {
        // The offline message is hidden whenever a list is shown; showOfflineMessage brings it
        // back.
        mOfflineMessage.setVisibility(View.GONE);
        // A new adapter is built on each call, carrying the current premium flag and the shared
        // row listener.
        mAdapter = new SoundscapeAdapter.Builder()
                .setMusicModel(soundscapes)
                .setContext(this)
                .setIsPremium(isPremiumUser)
                .setListener(mAdapterListener)
                .build();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void refreshSoundscapes(boolean isPremium) {
        // Does nothing before the first showSoundscapes call.
        if (mAdapter != null) {
            mAdapter.setPremium(isPremium);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setVolume(float volume) {
        // The volume is a fraction that is scaled to a percentage and rounded. Example: 0.456
        // becomes 46.
        mVolume.setProgress(Math.round(volume * 100));
    }

    @Override
    public void setStartWhenAlarmSet(boolean isSet) {
        mStartWhenAlarmSet.setChecked(isSet);
    }

    @Override
    public void showOfflineMessage() {
        mOfflineMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setDuration(int duration) {
        // Converts minutes to a step index. Example: 15 / 5 - 1 = 2. Integer division truncates,
        // so 17 minutes also gives index 2, and any value under 10 clamps to index 0.
        mDuration.setProgress(Math.max(0, duration / DURATION_STEP_MINUTES - 1));
        // The label shows the minutes exactly as passed in, even when the bar position was rounded
        // down.
        showDuration(duration);
    }

    private static int durationOf(int progress) {
        // Step 0 means 5 minutes, so the bar can never show zero.
        return (progress + 1) * DURATION_STEP_MINUTES;
    }

    private void showDuration(int minutes) {
        // The minute count picks the plural form and is also formatted into the text.
        mDurationValue.setText(getResources().getQuantityString(R.plurals.soundscapes_duration_minutes, minutes, minutes));
    }

    /**
     * Empty defaults, so each anonymous listener overrides only the one callback it needs.
     */
    private abstract static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
