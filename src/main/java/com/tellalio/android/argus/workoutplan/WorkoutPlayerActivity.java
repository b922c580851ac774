/*
 * Runs a full-screen, guided workout from a workout passed in the launching intent. For each
 * exercise it uses mp4parser to join spoken audio clips with start, loop and end video clips into
 * one MP4 file, then plays that file in a VideoView. A foreground MediaPlayerEx plays spoken cues
 * one after another: each cue method sets mCurrentStage, and the shared completion listener
 * switches on that stage to choose the next cue. Several java.util.Timer tasks count the ready,
 * rest, duration and elapsed times; each checks mIsPaused and posts its label updates to the UI
 * thread. A background player cycles built-in music listed in a bundled JSON asset, and at the end
 * rep logs, fitness test results and a check-in are written out before the activity finishes.
 */
package com.tellalio.android.argus.workoutplan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.fitness.DataLogFitnessTracker;
import com.tellalio.android.argus.workoutplan.data.fitness.DataParamDetail;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.model.FittestResultModel;
import com.tellalio.android.argus.workoutplan.utils.MediaPlayerEx;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPlayerActivity extends BaseFragmentActivity {

    /**
     * Format for rep markers in the video timeline. loadExerciseAtIndex produces "loop1", "loop2"
     * and so on, and timeObserver treats any event containing "loop" as a rep point.
     */
    public static final String LOOP_D = "loop%d";
    /**
     * Plays the built-in music track chosen by mBackgroundMusicIndex, separately from the spoken
     * cues.
     */
    private MediaPlayerEx mBackGroundPlayer;
    /**
     * Plays spoken cues. Most cue methods set audioPlayerDidFinishPlaying as its completion
     * listener, which is what moves the cue chain forward.
     */
    private MediaPlayerEx mForeGroundPlayer;
    private static final long DELAY = 1000;
    private static final String VIDEO_START = "start";
    private static final String VIDEO_LOOP = "loop";
    private static final String VIDEO_END = "end";
    private static String TAG = WorkoutPlayerActivity.class.getSimpleName();
    private static final String MP4_FORMAT = "mp4";
    /**
     * Joins the program video directory and a clip name with no separator between them. For
     * directory D and name N the result is "DN.mp4".
     */
    private static final String STRING_MP4_FORMAT = "%s%s.mp4";
    private static final String DEFAULT_TIMER = "00:00";
    /**
     * The exercise name is inserted exactly as stored. Every caller checks whether the file exists
     * and falls back to the Bodyweight Shuffle clip when it does not.
     */
    private static final String WORKOUT_AUDIO_EXERCISE_NAME = "Audio-ExerciseName-%s";

    /**
     * Index into mMusicArray. The music listeners wrap it within 0..8 inclusive. An index past the
     * end of the array makes getJSONObject throw, and loadPlayer only logs that.
     */
    private int mBackgroundMusicIndex = 0;
    private DataProgramWorkout mDataProgramWorkout = new DataProgramWorkout();
    private static final String WORKOUT_JSONOBJECT = "workout_jsonobject";
    private static final String WORKOUT_LOG_UUID = "workout_log_uuid";
    private static final String PREPARE_NEXT_EXERCISE = "PREPARE_NEXT_EXERCISE";
    private static final String WORKOUT_AUDIO_INTRODUCTION = "Audio-Introduction-the first exercise is";
    private static final String WORKOUT_EXERCISE_VIDEO_LOOP = "exercise_video_loop";
    private static final String WORKOUT_EXERCISE_VIDEO_START = "exercise_video_start";
    private static final String WORKOUT_EXERCISE_VIDEO_END = "exercise_video_end";
    /**
     * The "-1" templates are used to probe how many variants exist for an exercise. The
     * three-number templates below then build the path of the variant that was picked.
     */
    private static final String WORKOUT_AUDIO_EXERCISE_TIP = "Audio-ExerciseTip-%s-%d-1";
    private static final String WORKOUT_AUDIO_EXERCISE_DES = "Audio-ExerciseDescription-%s-%d-1";
    private static final String WORKOUT_AUDIO_EXERCISE_TIP1 = "Audio-ExerciseTip-%s-%d-%d";
    private static final String WORKOUT_AUDIO_EXERCISE_DES1 = "Audio-ExerciseDescription-%s-%d-%d";
    private static final String AUDIO_EXERCISENAME = "Audio-ExerciseName";
    /**
     * Both numbers are filled in by loadFTExerciseAtIndex: the first is fixed at 30 and the second
     * is a random pick from 1 to 29.
     */
    private static final String WORKOUT_AUDIO_REPETITION_ENCOURAGEMENT = "Audio-RepetitionEncouragement-%d-%d";
    private static final String WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE = "Audio-ExerciseName-Bodyweight Shuffle";
    private static final String WORKOUT_AUDIO_NUMBER = "Audio-Number-%d";
    private static final String WORKOUT_AUDIO_LASTEXERCISE = "Audio-LastExercise-%d-%d";
    private static final String WORKOUT_AUDIO_TIME_SECONDS = "Audio-Time-seconds";
    private static final String WORKOUT_AUDIO_TIME_MINUTES = "Audio-Time-minutes";
    private static final String WORKOUT_AUDIO_INTRODUCTION_AGAIN = "Audio-IntroductionAgain-our next exercise is";
    private static final String WORKOUT_SOUND_AND = "AND";
    private static final String WORKOUT_REP = "REP";
    private static final String SOUND_TRACKER = "soun";
    private static final String VIDEO_TRACKER = "vide";
    private static final String WORKOUT_BEGIN_NEXT = "BEGIN_NEXT";
    private static final String WORKOUT_BEGIN = "BEGIN";
    private static final String WORKOUT_SOUND_GET_READY_NEXT_SET = "GET_READY_NEXT_SET";
    private static final String WORKOUT_SOUND_REST_FOR = "REST_FOR";
    private static final String WORKOUT_SOUND_SET_ONE = "SET_ONE";
    private static final String WORKOUT_SOUND_SET_END = "SET_END";
    private static final String WORKOUT_SOUND_OF = "OF";
    private static final String WORKOUT_SOUND_SET_MAX = "SET_MAX";
    private static final String WORKOUT_CURRENT_SET = "CURRENT_SET";
    private static final String WORKOUT_SET = "SET";
    private static final String WORKOUT_GET_READY = "GET_READY";
    private static final String WORKOUT_FINISH = "WORKOUT_FINISH";
    private static final String HEADER = "header";

    // Workout player stages
    private final int mKRepsCount = 107;
    /**
     * Stage codes stored in mCurrentStage. audioPlayerDidFinishPlaying switches on the literal
     * numbers rather than on these fields, so changing a value here also means changing the
     * matching case. A stage with no case, such as mKRepsCount, ends the chain when its clip
     * finishes.
     */
    private final int mKRep = 118;
    private final int mKRepMaxEnd = 119;
    private final int mKRepsCountEnd = 108;
    private final int mKGetReady = 105;
    private final int mKAnd = 106;
    private final int mKBegin = 101;
    private final int mKExerciseName = 102;
    private final int mKSet = 103;
    private final int mKSetMaxEnd = 104;
    private final int mKSetEnd = 109;
    private final int mKNextSet = 113;
    private final int mKRestStart = 110;
    private final int mKRestNumber = 211;
    private final int mKNextExercise = 112;
    private final int mKRestSeconds = 111;
    private final int mKDurationRepCount = 116;
    private final int mKDurationRepCountLast = 117;
    private final int mKEndWorkout = 115;
    private final static String AUDIO_REPS_REPS = "Audio-Reps-reps";
    private final static String AUDIO_REPS_REP = "Audio-Reps-rep";

    /**
     * The workout's exercises with header rows removed, built by refreshData. Every exercise index
     * in this class refers to this list, not to the workout's own exerciseList.
     */
    private ArrayList<WorkoutExercises> mDataProgramWorkoutExercises;
    /**
     * Captured by pausePressed so that startPressed knows whether to restart the video or to
     * resume the foreground cue.
     */
    private boolean mVideoWasPlaying;
    private LinearLayout mProgressView;
    private TextView mLblRestText;
    private TextView mLblCountDown;
    TextView mLblTime, mLblTime2;
    TextView mRestLabel;
    private TextView mLblExerciseName, mLblNextUp, mLblExerciseName2;
    private TextView mLblcurrentExercise;
    private ImageView mBtnMute;
    private Button mBtnBuiltIn;
    private Button mBtnOther;
    private RelativeLayout mBtnContinue;
    private ViewGroup mPausedView, mRestView;
    private TextView mLblNextExerciseValue;
    /**
     * stopTimers cancels and clears all of these except mWorkoutTimer. mWorkoutTimer counts
     * elapsed time across the whole workout and is cancelled only at workout end or in onDestroy.
     */
    private Timer mExerciseTimer,
            mWorkoutTimer, mDurationTimer, mDurationRepTimer, mPublishRepsTimer;
    private AudioManager audioManager;
    /**
     * Step within the two-clip rep announcement in playInitalizeRep: 0 plays the number and 1
     * plays the word "rep" or "reps". It is not a count of reps done.
     */
    private int mRepCount = 0;
    /**
     * Step 0 to 3 within the four-clip set announcement in playInitalizeSet.
     */
    private int mSetCount = 0;
    /**
     * Seconds left on the opening ready countdown. The ready timer task reads it and decrements it
     * once a second.
     */
    int mReadyCount;
    /**
     * Elapsed workout seconds. It also acts as a guard: each starter increments it before
     * scheduling elapsedTimeTask, so later calls see a value of at least 1 and do not schedule a
     * second timer.
     */
    int mWorkoutTimerCount;
    /**
     * Path of the description clip chosen for the exercise to introduce next. An empty string
     * means none was found. It is set while an exercise loads and read by loadExerciseDuringRest.
     */
    private String mDescriptionPath = "";
    private VideoView mVideoView;
    private ImageView mBtnForward, mBtnRevind;
    /**
     * Seconds left in a duration-based exercise. MyTask counts it down and shows it as mm:ss.
     */
    private int mDurationTimerCount;
    /**
     * Reset to 1 on every exercise load. Stage 117 compares it with the exercise's rep count to
     * decide when the set ends.
     */
    private int mDurationRepCount;
    /**
     * Next rep number that playRepsCount announces. It cycles from 1 up to the exercise's rep
     * count.
     */
    private int mRepsCount;
    /**
     * True when another exercise follows the current one. playRest uses it to skip resting after
     * the final set of the last exercise.
     */
    private boolean mHasNextExerciseInWorkout;
    Timer mCountTimer;
    private Timer mRestTimer;
    /**
     * Parsed musicplayer.json asset. Besides the "music" array it holds arrays of clip names keyed
     * by cue, and getDataSounValues picks one entry from these at random.
     */
    private JSONObject mDataSound;
    private int mCurrentStage;
    /**
     * Latest values chosen on the fitness-test feedback spinners. mRepsItem holds the text "1" to
     * "120", and mRepsharditem holds one of the three difficulty labels.
     */
    private String mRepsItem;
    private String mRepsharditem;
    /**
     * Chooses the notes text written by saveRep and decides whether save logs the workout through
     * ProgramEngine. init sets it to false.
     */
    private boolean mIsTry;
    private DataFitnessWorkoutLog mDataFitnessWorkoutLog;
    private ImageView mNext, mPause, mPrevios;
    private TextView title;
    private TextView album;
    /**
     * Per-exercise test results collected by continuePressed. saveFitnessTest reads them and then
     * sets this field to null.
     */
    private ArrayList<FittestResultModel> mFittestResult = new ArrayList<>();
    private static final int MAX_SPINNER_VALUE = 120;
    private CheckIn checkIn;
    /**
     * Position in milliseconds (VideoView.seekTo takes milliseconds) that a freshly composed
     * exercise video is moved to.
     */
    private static final int VIDEOSEEK_POSITION = 10;
    /**
     * When true, the next tap on the mute button mutes. A boolean field starts as false, so the
     * first tap takes the unmute branch and sets it to true.
     */
    private boolean mAudioController;
    /**
     * Seconds left in the current rest. UpdateTask shows it and decrements it.
     */
    private int mRestCountDown;
    private ViewGroup mMusicView;
    private boolean mIsMute;
    private TextView mBtnSongName;
    private JSONArray mMusicArray;
    private ViewGroup mViewFeedback;
    private ViewGroup mMainView;
    /**
     * The exercise being played. Most cue methods read its reps, sets and rests strings.
     */
    private WorkoutExercises mDataProgramWorkoutExercise;
    /**
     * True when the current exercise's reps string ends in "s", for example "30s". Such an
     * exercise is then timed rather than counted.
     */
    private boolean mIsDurationBased;
    
    private static final int ON_DO_NOT_DISTURB_CALLBACK_CODE = 1007;
    /**
     * Stops the fitness test from being saved twice. saveFitnessTest sets it to true once it has
     * written the logs.
     */
    private boolean mSaveFitTest = false;
    /**
     * Current exercise position, kept as a float. loadMovie sets it to -1 so that the first
     * forward or increment lands on 0. Callers round it with Math.round before using it as a list
     * index.
     */
    private float mCurrentExerciseIndex;
    /**
     * One-based set number within the current exercise. Every exercise load resets it to 1.
     */
    private int mCurrentSet;
    /**
     * Delay in milliseconds between loading a cue with changeTrack and calling playAfterDuration
     * to start it.
     */
    private int postDelayedTime = 500;
    private String newPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The single output file that every composed video overwrites. The VideoView is pointed at
     * this file after each write.
     */
    private String videoPath = newPath + File.separator + "training_programs/videos" + File.separator + "workout_output.mp4";

    private ImageView mBtnPlay;
    private static String TITLE = "title";
    private static String ALBUM = "album";
    private static String FILENAME = "filename";
    private static String JSON_FILENAME = "musicplayer.json";
    private static String MUSIC_KEY = "music";

    /**
     * Video position saved in onPause and restored in onResume.
     */
    private int lastVideoPosition = 0;


    /**
     * Set when the user pauses the music. playBackgroundMusic returns early while it is true, so
     * automatic resumes do not override the user's choice.
     */
    private boolean mBackgroundMusicPaused = false;
    // Listeners
    MediaPlayer.OnCompletionListener musicCompListener = mp -> {
        // When a track ends, play the next one. The index wraps from 8 back to 0, so track 8 is
        // followed by track 0.
        mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
        unloadPlayer();
        loadPlayer(mBackgroundMusicIndex);
    };

    View.OnClickListener previousListener = v -> {
        // Goes to the previous track, wrapping from 0 up to 8. The paused flag is cleared first so
        // that loadPlayer's call to playBackgroundMusic actually starts the new track.
        mBackgroundMusicIndex = decrementCounter(mBackgroundMusicIndex, 0, 8);
        mBackgroundMusicPaused = false;
        unloadPlayer();
        loadPlayer(mBackgroundMusicIndex);
    };

    View.OnClickListener nextListener = v -> {
        // Goes to the next track, with the same wrap as on completion. The paused flag is cleared
        // so the new track plays even if the user had paused the music.
        mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
        mBackgroundMusicPaused = false;
        unloadPlayer();
        loadPlayer(mBackgroundMusicIndex);
    };

    /**
     * Toggles the music. The icon is set to the action that the next tap will perform: play while
     * paused, pause while playing.
     */
    View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Resources.Theme theme = v.getContext().getTheme();
            if (mBackGroundPlayer.isPlaying()) {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.landscape_music_play, theme);
                mPause.setImageDrawable(drawable);
                mBackGroundPlayer.pausePlayBack();
                mBackgroundMusicPaused = true;
            } else {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.landscape_music_pause, theme);
                mPause.setImageDrawable(drawable);
                mBackgroundMusicPaused = false;                
                // playBackgroundMusic also returns early when "Other" music is selected, so this
                // branch may leave the music silent.
                playBackgroundMusic();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras holding the workout under WORKOUT_JSONOBJECT and the log id
        // under WORKOUT_LOG_UUID; there is no fallback when they are missing.
        mDataProgramWorkout = bundle.getParcelable(WORKOUT_JSONOBJECT);
        String log_uuid = bundle.getString(WORKOUT_LOG_UUID);
        // If the workout log cannot be loaded, the failure is only logged and
        // mDataFitnessWorkoutLog stays null.
        try {
            Database db = new Database();
            mDataFitnessWorkoutLog = new DataFitnessWorkoutLog(db, log_uuid);
        } catch (Exception e) {
            Log.e(TAG, "JSONException", e);
        }

        // Sends the hardware volume keys to STREAM_MUSIC while this activity is in front.
        // onKeyDown also intercepts those keys so it can keep the stream muted.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        //hide notification bar as well as the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen on for long workout duration
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_program_workout_player);


        /** ipod control**/
        title = (TextView) findViewById(R.id.txttitle);
        album = (TextView) findViewById(R.id.txtalbum);
        mNext = (ImageView) findViewById(R.id.musicforward);
        mPrevios = (ImageView) findViewById(R.id.musicprev);
        mPause = (ImageView) findViewById(R.id.musicpause);
        //Load Json File from Asset Folder
        init();
        // init() above must run first, because loadPlayer at the end of onCreate reads
        // mMusicArray, which init fills.
        mBackGroundPlayer = new MediaPlayerEx();
        mForeGroundPlayer = new MediaPlayerEx();

        mNext.setOnClickListener(nextListener);
        mPrevios.setOnClickListener(previousListener);
        mPause.setOnClickListener(pauseListener);

        mLblTime = (TextView) findViewById(R.id.lblTime);
        mLblTime2 = (TextView) findViewById(R.id.lblTime2);
        mBtnMute = (ImageView) findViewById(R.id.btnMute);
        mLblRestText = (TextView) findViewById(R.id.lblRestText);

        mRestLabel = (TextView) findViewById(R.id.restLabel);
        mLblNextUp = (TextView) findViewById(R.id.lblNextUp);
        mLblcurrentExercise = (TextView) findViewById(R.id.lblcurrentExercise);
        mLblNextExerciseValue = (TextView) findViewById(R.id.lblNextExerciseValue);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mLblCountDown = (TextView) findViewById(R.id.lblCountDown);

        mBtnForward = (ImageView) findViewById(R.id.btnForward);
        mBtnRevind = (ImageView) findViewById(R.id.btnRevind);
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        mainLayout.setEnabled(true);
        mPausedView = (ViewGroup) findViewById(R.id.pausedView);
        mRestView = (ViewGroup) findViewById(R.id.restView);
        mViewFeedback = (ViewGroup) findViewById(R.id.feedbackView);
        mMusicView = (ViewGroup) findViewById(R.id.musicView);
        mMainView = (ViewGroup) findViewById(R.id.mainView);
        mBtnContinue = (RelativeLayout) findViewById(R.id.continuelayout);
        mBtnSongName = (TextView) findViewById(R.id.txtPlayer);
        mBtnPlay = (ImageView) findViewById(R.id.btnPlay);

        mBtnBuiltIn = (Button) findViewById(R.id.btnBuiltIn);
        mBtnOther = (Button) findViewById(R.id.btnOther);

        mProgressView = (LinearLayout) findViewById(R.id.progressView);

        final RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.exitlayout);
        ImageView musicPlayerBack = (ImageView) findViewById(R.id.back);

        // Closing the music view. If "Other" music is selected, the built-in player is stopped and
        // the label reset. The controls that were disabled when the view opened are enabled again.
        musicPlayerBack.setOnClickListener(v -> {
            if (mBtnOther.isSelected()) {
                mBtnSongName.setText(getString(com.tellalio.android.argus.R.string.built_in_background_music));
                mBackGroundPlayer.stopPlayBack();
            }
            mMusicView.setVisibility(View.GONE);
            mPausedView.setEnabled(true);
            mMainView.setEnabled(true);
            mainLayout.setEnabled(true);
            exitLayout.setEnabled(true);
            mBtnSongName.setEnabled(true);

        });
        mBtnContinue.setOnClickListener(v -> continuePressed());

        // The layout was enabled a few lines above, so this check passes and the listener is
        // attached.
        if (mainLayout.isEnabled()) {
            // While the feedback view is showing, a tap only switches which view is enabled.
            // Otherwise the tap pauses the workout.
            mainLayout.setOnClickListener(v -> {
                if (mViewFeedback.getVisibility() == View.VISIBLE) {
                    mMainView.setEnabled(false);
                    mViewFeedback.setEnabled(true);
                } else {
                    pausePressed();
                    mMainView.setEnabled(true);
                }
            });
        }

        mMainView.setOnClickListener(v -> {
            if (mViewFeedback.getVisibility() == View.VISIBLE) {
                mMainView.setEnabled(false);
                mViewFeedback.setEnabled(true);
            } else {
                pausePressed();
                mMainView.setEnabled(true);
                mainLayout.setEnabled(true);                
            }
        });

        // Both the Play button and a tap anywhere on the paused overlay resume the workout.
        mBtnPlay.setOnClickListener(v -> startPressed());
        mPausedView.setOnClickListener(v -> startPressed());

        // Muting also tries to silence the ringer, which on API 23 and up needs Do Not Disturb
        // access. Unmuting restores RINGER_MODE_NORMAL directly. The media stream is muted with
        // adjustSuggestedStreamVolume on API 23 and up, and with the older setStreamMute below
        // that.
        mBtnMute.setOnClickListener(view -> {
            if (mAudioController) {
                mIsMute = true;
                requestMutePhonePermsAndMutePhone();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE, AudioManager.STREAM_MUSIC, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
                mBtnMute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mBtnMute.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.button_sound_off, getTheme()));
                mAudioController = false;
            } else {
                mIsMute = false;
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
                mBtnMute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);                
                mBtnMute.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.button_sound_on, getTheme()));                
                mAudioController = true;
            }
        });

        mBtnForward.setOnClickListener(v -> forwardPressed());
        mBtnRevind.setOnClickListener(v -> revindPressed());

        // Opening the music view disables the pause, exit, song-name and main views. This keeps
        // taps from reaching them until the back button on the music view enables them again.
        mBtnSongName.setOnClickListener(v -> {
            mMusicView.setVisibility(View.VISIBLE);
            musicViewActionBar();
            mPausedView.setEnabled(false);
            exitLayout.setEnabled(false);
            mBtnSongName.setEnabled(false);
            mMainView.setEnabled(false);
        });

        exitLayout.setOnClickListener(v -> showDialog());

        // Derive the fitness test type from the workout name
        if (mDataProgramWorkout.workoutName.endsWith("First Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-fti";
        } else if (mDataProgramWorkout.workoutName.endsWith("Second Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftm";
        } else if (mDataProgramWorkout.workoutName.endsWith("Final Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftl";
        } else if (mDataProgramWorkout.workoutName.endsWith("Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftm";
        }

        /*
        * The exercise name textField
        *
        **/
        mLblExerciseName = (TextView) findViewById(R.id.lblExerciseName);
        mLblExerciseName2 = (TextView) findViewById(R.id.lblExerciseName2);
        mLblExerciseName.setText(mDataProgramWorkout.workoutName);
        mLblExerciseName2.setText(mDataProgramWorkout.workoutName);

        /*
        *
        * The spinner value of number of repeats of the reps
        *
        **/

        Spinner repsSpinner = (Spinner) findViewById(R.id.repsspinner);
        Spinner hardSpinner = (Spinner) findViewById(R.id.spinner);

        // Spinner Drop down elements
        List<String> repsCount = new ArrayList<String>();
        // Spinner entries are the strings "1" to "120". saveRep later parses the chosen entry back
        // into a number.
        for (int i = 1; i <= MAX_SPINNER_VALUE; i++) {
            repsCount.add("" + i);
        }

        // Spinner Drop down elements
        List<String> howHardReps = new ArrayList<String>();
        // The order of these labels is the order shown in the spinner. The chosen label text is
        // stored unchanged as feedback.
        howHardReps.add(getString(R.string.too_easy));
        howHardReps.add(getString(R.string.just_right));
        howHardReps.add(getString(R.string.brutal));

        // Event Listener
        repsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                mRepsItem = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Event Listener
        hardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                mRepsharditem = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, repsCount);
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, howHardReps);

        // attaching data adapter to spinner reps
        repsSpinner.setAdapter(dataAdapter);

        // attaching data adapter to spinner reps feedback
        hardSpinner.setAdapter(dataAdapter1);
        
        /**Refresh Data**/
        refreshData();
        /**Load the Motivation Related Songs**/
        loadPlayer(mBackgroundMusicIndex);
        // Cleared after refreshData has prepared the first exercise, so the first save of this
        // session writes the fitness test results.
        mSaveFitTest = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While muted, either volume key keeps the stream muted instead of changing its level.
        // Returning true consumes the key, so the system volume panel appears only through
        // FLAG_SHOW_UI. Other keys return false and get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mIsMute) {
                    volumeMute();
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mIsMute) {
                    volumeMute();
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Below API 23 the ringer can be silenced directly. From API 23 the Do Not Disturb helper
     * handles it. A SecurityException is swallowed, so the caller still goes on to mute the media
     * stream.
     */
    private void requestMutePhonePermsAndMutePhone() {
        try {
            // Below API 23 the ringer can be silenced without requesting permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If Api level 23 and up for silence incoming call we need Do Not Disturb perms
                // so if we do not have those perms open Do Not Disturb settings window
                requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUp();
            }
        } catch (SecurityException e) {

        }
    }

    /**
     * Silences the ringer once notification policy access has been granted; otherwise it opens the
     * settings screen to request it. onActivityResult calls this method again when the user
     * returns from that screen.
     */
    private void requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                ((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else {
                // Open Do Not Disturb settings to ask for policy access
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent, ON_DO_NOT_DISTURB_CALLBACK_CODE);
            }
        }
    }

    private void volumeMute() {
        // From API 23 the stream is muted with ADJUST_MUTE. Below that its volume is set to 0
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    protected void onResume() {
        // If WorkoutPlansManager has no instance, it is initialized again here, because many steps
        // call getInstance() and use the result directly. The video position saved in onPause is
        // then restored.
        super.onResume();

        if (WorkoutPlansManager.getInstance() == null) {
            WorkoutPlansManager.initialize(this);
        }

        if (lastVideoPosition > 0) {
            mVideoView.seekTo(lastVideoPosition);
        }

    }

    /**
     * Drives the cue chain. For a rep exercise the order is: 101 intro, then 102 exercise name,
     * then 103 three times for the set words, then 104, then 118 for the rep number, then 119 for
     * "reps", and finally playGetReady starts the video. A duration exercise goes straight from
     * 104 to playGetReady.
     */
    MediaPlayer.OnCompletionListener audioPlayerDidFinishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            switch (mCurrentStage) {
                case 101:
                    playExerciseName();
                    break;
                // Resets both step counters so the set announcement starts from the word "set" and
                // any later rep announcement starts from the number.
                case 102:
                    mSetCount = 0;
                    mRepCount = 0;
                    playInitalizeSet();
                    break;
                case 103:
                    playInitalizeSet();
                    break;
                // Stage 104 marks the end of the set announcement. A duration exercise goes
                // straight to the video; a rep exercise first announces its rep count.
                case 104:
                    if (mIsDurationBased) {
                        playGetReady();
                    } else {
                        //Reset the Rep Count //
                        mRepCount = 0;
                        playInitalizeRep();
                    }
                    break;
                case 105:
                    if (!mIsDurationBased) {
                        mLblCountDown.setText(String.format("%d/%d", mRepsCount, getExerciseReps()));
                    }
                    break;
                // Starts the video together with the 100 ms marker polling that timeObserver
                // built.
                case 106:
                    mRepsCount = 1;
                    mVideoView.start();
                    mVideoView.postDelayed(mTimeObserver, 100);
                    break;
                case 108:
                    playSetEnd(true);
                    break;
                // Stage 109 follows the set-end cue. Regular workouts, and rep-based fitness
                // tests, rest or move straight on when the rest is "0s". A duration-based fitness
                // test instead shows the feedback view so the user can enter reps, and
                // continuePressed resumes from there.
                case 109:
                    if (!mIsDurationBased || mDataProgramWorkout.fitnessTest == null ||
                            mDataProgramWorkout.fitnessTest.length() <= 0) {
                        if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("0s")) {
                            incrementSetExercise();
                        } else {
                            playRest();
                        }
                    } else {
                        mViewFeedback.setVisibility(View.VISIBLE);
                        mLblTime.setVisibility(View.GONE);
                        mBtnMute.setVisibility(View.GONE);
                        mBtnMute.setAlpha(0f);
                        mLblCountDown.setVisibility(View.GONE);
                    }
                    break;
                // The rest announcement runs in three steps: "rest for", then the number, then
                // seconds or minutes. Stage 111 ends it by stopping the player.
                case 110:
                    playRestNumber();
                    break;
                case 111:
                    mForeGroundPlayer.stopPlayBack();
                    break;
                case 112:
                    playBeginExercise();
                    break;
                case 113:
                    playInitalizeSet();
                    break;
                // The finish cue has ended, so the workout is saved, which also finishes the
                // activity.
                case 115:
                    save(true);
                    break;
                case 116:
                    mForeGroundPlayer.stopPlayBack();
                    break;
                // Stage 117 ends the set only after the count has passed the rep target, and stops
                // the duration-rep timer first.
                case 117:
                    mForeGroundPlayer.stopPlayBack();
                    if (mDurationRepCount > getExerciseReps()) {
                        if (mDurationRepTimer != null) {
                            mDurationRepTimer.cancel();
                            mDurationRepTimer = null;
                        }
                        playSetEnd(true);
                    }
                    break;
                case 118:
                    playInitalizeRep();
                    break;
                case 119:
                    playGetReady();
                    break;
                case 211:
                    playRestSeconds();
                    break;
            }
        }
    };

    /**
     * Returns without doing anything while "Other" music is selected or the user has paused the
     * music. Otherwise it shows the pause icon and resumes the built-in player.
     */
    void playBackgroundMusic() {
        if (mBtnOther.isSelected() || mBackgroundMusicPaused) {
            return;
        }

        Resources.Theme theme = getTheme();
        Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.landscape_music_pause, theme);

        if (mPause != null) {
            mPause.setImageDrawable(drawable);
        }

        mBackGroundPlayer.resumePlayBack();
    }

    /**
     * Reads the track entry, fills the title and album labels, and builds the file path as the
     * audio directory, a separator, the filename and ".mp4". It then changes the track, sets both
     * channels to 0.05 volume and tries to play. JSON errors, such as an index past the end of the
     * array, are only logged.
     */
    void loadPlayer(int backgroundMusicIndex) {
        try {
            JSONObject jsonObject = mMusicArray.getJSONObject(backgroundMusicIndex);
            title.setText(jsonObject.getString(TITLE));
            album.setText(jsonObject.getString(ALBUM));

            if (jsonObject.getString(TITLE) != null) {
                if (mBtnOther.isSelected()) {
                    mBtnSongName.setText(getString(com.tellalio.android.argus.R.string.tap_to_select));
                } else {
                    mBtnSongName.setText(getString(com.tellalio.android.argus.R.string.now_playing)
                            + jsonObject.get(TITLE));
                }
            }

            String audioPath = WorkoutPlanCache.getProgramAudioPath();
            String soundFilePath = audioPath + File.separator
                    + jsonObject.getString(FILENAME) + ".mp4";

            try {
                mBackGroundPlayer.changeTrack(soundFilePath);
                mBackGroundPlayer.setVolume(0.05f, 0.05f);
                playBackgroundMusic();
                mBackGroundPlayer.setOnCompletionListener(musicCompListener);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: ", e);
        }
    }

    /**
     * Stops the built-in music. loadPlayer must be called before it plays again.
     */
    void unloadPlayer() {
        mBackGroundPlayer.stopPlayBack();
    }

    /**
     * Shows the paused overlay and pauses both players and the video. mVideoWasPlaying is captured
     * only on the first pause, so a second pause, such as onPause after a manual pause, does not
     * overwrite it with false.
     */
    void pausePressed() {
        mPausedView.setVisibility(View.VISIBLE);
        mLblTime.setVisibility(View.GONE);
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mForeGroundPlayer.pausePlayBack();
        mBackGroundPlayer.pausePlayBack();
        if (mVideoView != null) {
            if (!mIsPaused) {
                mVideoWasPlaying = mVideoView.isPlaying();
            }
            mVideoView.pause();
        }
        // Every timer task and the marker polling check this flag, so all counters freeze while it
        // is true.
        mIsPaused = true;
    }

    /**
     * Example: with 5 exercises, index 3 loads exercise 4, while index 4 does nothing. After
     * loadMovie the index is -1, so the first tap loads exercise 0. The newly loaded exercise is
     * paused until Play, and a duration exercise's countdown restarts from its full length.
     */
    void forwardPressed() {
        if (mDataProgramWorkoutExercises.size() > mCurrentExerciseIndex + 1.0f) {
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex + 1.0f));
            pausePressed();
            if (mIsDurationBased) {
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                    mDurationTimer = null;
                }
                playDurationCount();
            }
        }
    }

    /**
     * The guard needs an index of at least 1. So nothing happens at index 0 or at -1, which is the
     * value before the first exercise loads. Like forwardPressed, it pauses after loading and
     * restarts a duration countdown.
     */
    void revindPressed() {
        if (mCurrentExerciseIndex - 1.0f >= 0.0f) {
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex - 1.0f));
            pausePressed();
            if (mIsDurationBased) {
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                    mDurationTimer = null;
                }
                playDurationCount();
            }
        }
    }

    /**
     * Reads the whole asset in one call, with the buffer sized by available(), and decodes it as
     * UTF-8. It returns null when the asset cannot be read.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open(JSON_FILENAME);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.e(TAG, "IOEception : ", ex);
            return null;
        }
        return json;

    }

    /**
     * Loading of the Json files..
     */

    void init() {
        // The "music" array gives the playlist, and the rest of mDataSound maps cue keys to the
        // clip name arrays used by getDataSounValues. A parse failure is only logged, which leaves
        // both fields null.
        try {
            mDataSound = new JSONObject(loadJSONFromAsset());
            mMusicArray = mDataSound.getJSONArray(MUSIC_KEY);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }
        mIsTry = false;
    }

    boolean mIsPaused;

    /**
     * Hides the overlay and restarts whichever was running before the pause, the video or the
     * foreground cue. The marker polling is posted again because timeObserver stops reposting
     * itself while paused.
     */
    void startPressed() {
        mPausedView.setVisibility(View.GONE);
        mLblTime.setVisibility(View.VISIBLE);
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mLblCountDown.setVisibility(View.VISIBLE);
        if (mVideoWasPlaying) {
            mVideoView.start();
            mVideoView.postDelayed(mTimeObserver, 100);
        } else {
            mForeGroundPlayer.resumePlayBack();
        }
        playBackgroundMusic();
        mIsPaused = false;
    }

    /**
     * Keeps rows whose objectType is null or is anything other than "header" (checked in any
     * letter case). It then prepares the first exercise through either the fitness-test path or
     * the regular path.
     */
    void refreshData() {
        mHasNextExerciseInWorkout = false;
        mDataProgramWorkoutExercises = new ArrayList<WorkoutExercises>();
        if (mDataProgramWorkout.exerciseList != null) {
            for (int i = 0; i < mDataProgramWorkout.exerciseList.size(); i++) {
                WorkoutExercises exercise = mDataProgramWorkout.exerciseList.get(i);
                if (exercise.getObjectType() != null) {
                    if (!exercise.getObjectType().equalsIgnoreCase(HEADER)) {
                        mDataProgramWorkoutExercises.add(exercise);
                    }
                } else {
                    mDataProgramWorkoutExercises.add(exercise);
                }
            }
        }
        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout
                .fitnessTest.length() > 0) {
            initializeFitnessTest();
        } else {
            initialize();
        }
    }

    /**
     * Cancels every per-exercise timer and sets each one to null. The null matters: callers only
     * create a new Timer when the field is null, and a cancelled Timer cannot take new tasks.
     */
    void stopTimers() {
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        if (mExerciseTimer != null) {
            mExerciseTimer.cancel();
            mExerciseTimer = null;
        }
        if (mRestTimer != null) {
            mRestTimer.cancel();
            mRestTimer = null;
        }
        if (mDurationTimer != null) {
            mDurationTimer.cancel();
            mDurationTimer = null;
        }
        if (mDurationRepTimer != null) {
            mDurationRepTimer.cancel();
            mDurationRepTimer = null;
        }
        if (mPublishRepsTimer != null) {
            mPublishRepsTimer.cancel();
            mPublishRepsTimer = null;
        }
        mRestLabel.setText(DEFAULT_TIMER);
    }

    /**
     * Prepares the first exercise of a regular workout
     */

    void initialize() {
        // Builds the opening video for a regular workout. The audio is the introduction, the first
        // exercise's name clip (or the Bodyweight Shuffle fallback), and an optional description.
        // The video is the loop clip repeated once per rep. The ready countdown lasts at least 10
        // s and is stretched when the description is long.
        mLblTime.setVisibility(View.GONE);
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mRestView.setVisibility(View.VISIBLE);
        mLblRestText.setVisibility(View.GONE);

    /*
    * The Timer will start with the workout ;
    * Main Variables assigned
    */
        stopTimers();
        // Only the first caller starts the elapsed timer. The increment makes the count 1 before
        // scheduling, so later callers skip this block.
        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;
            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(elapsedTimeTask, 0, 1000L);
        }

        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN), MP4_FORMAT);

        try {

            // Loads the intro cue only when its file exists. Nothing in this method starts the
            // foreground player afterwards.
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                mForeGroundPlayer.changeTrack(soundFilePath);
            }

            // An empty exercise list makes get(0) throw. The outer catch only logs it, so nothing
            // is loaded.
            mDataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(0);
            mCurrentExerciseIndex = 0;

            String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
            mLblExerciseName.setText(exerciseNameTemp);
            mLblExerciseName.setVisibility(View.GONE);
            mLblExerciseName2.setText(mLblExerciseName.getText());

            mLblcurrentExercise.setText(getString(R.string.current_exercise));

            mLblNextUp.setVisibility(View.VISIBLE);
            String name = mLblExerciseName.getText().toString();
            // Joins a two-line name back into one line, so "Squat\n(Wide)" is shown as
            // "Squat(Wide)".
            mLblNextUp.setText(String.format(getString(R.string.first_exercise), name.replace("\n(", "(")));

            Handler h = new Handler();
            // After 3000 ms, hideNextUp sets the label's alpha to 0 rather than changing its
            // visibility.
            h.postDelayed(this::hideNextUp, 3000);

            mLblNextExerciseValue.setText("");

            mHasNextExerciseInWorkout = false;
            if (mDataProgramWorkoutExercises.size() > 1) {
                WorkoutExercises log = mDataProgramWorkoutExercises.get(1);
                if (log != null) {
                    // Splits the name before its bracket, so "Squat (Wide)" is shown as "Squat "
                    // on one line and "(Wide)" on the next.
                    mLblNextExerciseValue.setText(log.getExerciseName().replace("(", "\n("));
                    mHasNextExerciseInWorkout = true;
                }
            }

            WorkoutExercises workoutExercises = mDataProgramWorkoutExercises.get(0);
            String exName = workoutExercises.getExerciseName().trim();
            mReadyCount = 10;
            int max = 0;

            // Probes the "-2-1" file first, then "-1-1". max becomes the highest variant count
            // whose first clip exists, or stays 0 when neither exists.
            for (int i = 2; i >= 1; i--) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES, exName, i), MP4_FORMAT);

                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    max = i;
                    break;
                }
            }
            if (max > 0) {
                Random random = new Random();
                // nextInt(max(max-1,1)) + 1. When max is 1 or 2 this is nextInt(1) + 1, which is
                // 1.
                int randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
                mDescriptionPath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES1, exName, max, randomNumber), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                    Track track = getAudioTrack(mDescriptionPath);
                    double secs = getTrackTime(track);
                    // The countdown must last at least 5 s longer than the description. For a 7.3
                    // s clip, 10 < 12.3, so nextCeil gives ceil(12.3 / 5) × 5 = 15 s.
                    if (mReadyCount < 5 + secs) {
                        mReadyCount = (int) nextCeil(secs, 5);
                    }
                } else {
                    mDescriptionPath = "";
                }
            }
            String loopVideoPath = "";
            String vname = workoutExercises.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);
            // getExerciseVideoValue must return a non-null string here, because length() is called
            // on it without a check.
            if (vname.length() > 0) {
                loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);
            }
            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();

            // The introduction clip is added without checking that it exists. getAudioTrack
            // returns null for a file that cannot be read.
            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_INTRODUCTION, MP4_FORMAT);
            Track track = getAudioTrack(soundFilePath);
            audioTracks.add(track);

            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, workoutExercises.getExerciseName()), MP4_FORMAT);
            boolean bm;
            bm = WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath);
            if (bm) {
                track = getAudioTrack(soundFilePath);
                audioTracks.add(track);
            } else {
                soundFilePath = getResourceAtPath(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE, MP4_FORMAT);
                track = getAudioTrack(soundFilePath);
                audioTracks.add(track);
            }
            if ((mDescriptionPath.length() > 0) && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                track = getAudioTrack(mDescriptionPath);
                audioTracks.add(track);
            }

            if (loopVideoPath.length() > 0) {
                Track TrackVideoStart = this.getVideoTrack(loopVideoPath);
                // Only "s" is removed before parsing, so "30s" gives 30 loop copies and "12" gives
                // 12. A value such as "2min" throws NumberFormatException, which the outer catch
                // logs, and then no movie is built.
                for (int i = 1; i <= Integer.parseInt(workoutExercises.getExerciseReps().replace("s", "")); i++) {
                    videoTracks.add(TrackVideoStart);
                }
            }
            loadMovie(audioTracks, videoTracks);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Counts down a duration exercise once a second. 75 is shown as "01:15". On the tick where the
     * count reaches 0 it cancels its timer and shows "00:00". Label writes go through
     * runOnUiThread because the task runs on the timer's own thread.
     */
    class MyTask extends TimerTask {

        private MyTask() {
        }

        @Override
        public void run() {
            if (!mIsPaused) {
                if (mDurationTimerCount <= 0) {
                    // cancel() stops later runs, but this run still finishes. It shows "00:00" and
                    // leaves the count at -1.
                    mDurationTimer.cancel();
                    WorkoutPlayerActivity.this.runOnUiThread(() -> {
                        mLblCountDown.setText(DEFAULT_TIMER);
                    });
                    mDurationTimerCount = 0;
                    mDurationTimer = null;
                }
                int minutes = mDurationTimerCount / 60;
                final int seconds = mDurationTimerCount - (minutes * 60);

                WorkoutPlayerActivity.this.runOnUiThread(() -> {
                    mLblCountDown.setText(String.format("%02d:%02d", minutes, seconds));
                });
                mDurationTimerCount--;
            }
        }
    }

    /**
     * Counts down a rest once a second. For 30 it shows "00:30" down to "00:00". On the next tick
     * the value is -1, so the task cancels its timer and calls incrementSetExercise on the UI
     * thread. The decrement happens inside the UI-thread runnable.
     */
    class UpdateTask extends TimerTask {

        private UpdateTask() {
        }

        @Override
        public void run() {
            if (!mIsPaused) {
                // Clearing the count to 0 here makes this final tick show "00:00" instead of a
                // negative time.
                if (mRestCountDown < 0) {
                    mRestTimer.cancel();
                    mRestTimer = null;
                    mRestCountDown = 0;
                    WorkoutPlayerActivity.this.runOnUiThread(() -> {
                        incrementSetExercise();
                    });
                }

                final int minutes = mRestCountDown / 60;
                final int seconds = mRestCountDown - (minutes * 60);

                WorkoutPlayerActivity.this.runOnUiThread(() -> {
                    mRestLabel.setText(String.format("%02d:%02d", minutes, seconds));
                    mRestCountDown--;
                });
            }
        }
    }

    /**
     * Appends all audio tracks into one track and all video tracks into another, writes the result
     * over videoPath, and points the VideoView at it. It then starts the ready countdown and the
     * video. Setting the index to -1 makes the next forward press or set increment load exercise
     * 0.
     */
    private void loadMovie(List<Track> audioTracks, List<Track> videoTracks) {

        try {
            Movie result = new Movie();
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            IsoFile out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(videoPath, "rw").getChannel();
            fc.position(0);
            out.getBox(fc);
            fc.close();
            Uri uri = Uri.parse(videoPath);
            mVideoView.setVideoURI(uri);
            if (mCountTimer != null) {
                mCountTimer.cancel();
                mCountTimer = null;
            }
            mCountTimer = new Timer();
            // The countDownReady field is replaced with a new ReadyCountTask before being
            // scheduled, so the anonymous task assigned where the field is declared is not the one
            // that runs here.
            mCountTimer.scheduleAtFixedRate(countDownReady = new ReadyCountTask(this), 0, 1000L);
            mCurrentExerciseIndex = -1.0f;
            mVideoView.start();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Same countdown pattern as MyTask, applied to mReadyCount. When the count reaches 0 it
     * cancels mCountTimer and shows "00:00".
     */
    TimerTask countDownReady = new TimerTask() {
        @Override
        public void run() {
            if (!mIsPaused) {
                if (mReadyCount <= 0) {
                    mCountTimer.cancel();
                    runOnUiThread(() -> {
                        mLblCountDown.setText(DEFAULT_TIMER);
                    });
                    mReadyCount = 0;
                    mCountTimer = null;
                }
                int minutes = mReadyCount / 60;
                final int seconds = mReadyCount - (minutes * 60);

                runOnUiThread(() -> {
                    mLblCountDown.setText(String.format("%02d:%02d",
                            minutes, seconds));
                });
                mReadyCount--;
            }
        }
    };

    /**
     * Increments before formatting. Because the starter has already raised the count to 1, the
     * first tick shows "00:02". Both time labels get the same text.
     */
    TimerTask elapsedTimeTask = new TimerTask() {
        @Override
        public void run() {
            if (!mIsPaused) {
                mWorkoutTimerCount++;
                int minutes = mWorkoutTimerCount / 60;
                final int seconds = mWorkoutTimerCount - (minutes * 60);

                WorkoutPlayerActivity.this.runOnUiThread(() -> {
                    mLblTime.setText(String.format("%02d:%02d", minutes, seconds));
                    mLblTime2.setText(String.format("%02d:%02d", minutes, seconds));
                });
            }
        }
    };

    /**
     * Builds a Movie from the file and returns the first track whose handler is "soun". It returns
     * null when there is no such track or when any exception occurs, and the exception is logged.
     */
    private Track getAudioTrack(String filePath) {
        Track returnTrack = null;
        try {
            Movie m;
            m = MovieCreator.build(new FileInputStream(filePath).getChannel());
            List<Track> movieTracks = m.getTracks();
            Iterator<Track> movieTrackIterator = movieTracks.iterator();
            Track track;
            while (movieTrackIterator.hasNext()) {
                track = movieTrackIterator.next();

                if (track.getHandler().equals(SOUND_TRACKER)) {
                    returnTrack = track;
                    break;
                }
            }
        } catch (Exception ignore) {
            Log.e(TAG, "exception", ignore);
        }
        return returnTrack;
    }

    /**
     * Like getAudioTrack, but matches the "vide" handler. A null path returns null without opening
     * anything.
     */
    private Track getVideoTrack(String filePath) {
        Track returnTrack = null;
        if (filePath != null) {
            try {
                Movie m;
                m = MovieCreator.build(new FileInputStream(filePath)
                        .getChannel());
                List<Track> movieTracks = m.getTracks();
                Iterator<Track> movieTrackIterator = movieTracks.iterator();
                Track track;
                while (movieTrackIterator.hasNext()) {
                    track = movieTrackIterator.next();

                    if (track.getHandler().equals(VIDEO_TRACKER)) {
                        returnTrack = track;
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
        return returnTrack;
    }

    /**
     * Adds delta ÷ timescale once for every sample in each decoding-time entry. Example: 100
     * samples with delta 1024 at timescale 44100 give about 2.32 s. The track must not be null.
     */
    private double getTrackTime(Track track) {
        double currentTime = 0;
        for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
            TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
            for (int j = 0; j < entry.getCount(); j++) {
                currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
            }
        }
        return currentTime;
    }

    /**
     * Sets the label's alpha to 0 instead of hiding it, so code that shows it again has to set the
     * alpha back to 1.
     */
    @SuppressLint("NewApi")
    void hideNextUp() {
        mLblNextUp.setAlpha(0);
    }

    /**
     * @param path The path of the resource
     * @param type file extension of the resource
     * @return the absolute path..
     */
    private String getResourceAtPath(String path, String type) {
        // Joins the audio directory, name and extension with no separator before the name. For
        // example, name "Audio-Number-5" and type "mp4" give the directory followed by
        // "Audio-Number-5.mp4".
        return String.format("%s%s.%s", WorkoutPlanCache.getProgramAudioPath(), path, type);
    }

    /**
     * Workout Method for intial fitness Test
     */
    private void initializeFitnessTest() {
        // Fitness-test version of initialize. The ready time starts at 5 s, then grows by a test
        // intro chosen by test type and by the exercise description, and is rounded up to a
        // multiple of 5. The next-up label appears after 3 s. The movie, and with it the
        // countdown, is only built when the exercise has a loop video.
        mLblTime.setVisibility(View.GONE);
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mRestView.setVisibility(View.VISIBLE);
        mLblRestText.setVisibility(View.GONE);

        /*
         * The Timer will start with the workout ;
         * Main Variables assigned
         * */

        stopTimers();

        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;

            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(elapsedTimeTask, 0, 1000L);
        }

        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN), MP4_FORMAT);
        try {
            // Unlike initialize, the intro cue is loaded without checking that the file exists. An
            // IOException is only logged.
            mForeGroundPlayer.changeTrack(soundFilePath);
        } catch (IOException e) {
            Log.e(TAG, "Exception", e);
        }

        mDataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(0);
        mCurrentExerciseIndex = 0;

        String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
        mLblExerciseName.setText(exerciseNameTemp);
        mLblExerciseName2.setText(mLblExerciseName.getText());
        mLblcurrentExercise.setText(getString(R.string.current_exercise));

        Handler h = new Handler();
        // The next-up text is shown 3000 ms from now and hidden 3000 ms after that.
        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(() -> {

            mLblNextUp.setAlpha(1);
            mLblNextUp.setVisibility(View.VISIBLE);
            mLblNextUp.setText(java.lang.String.format(getString(R.string.first_exercise),
                    mLblExerciseName.getText().toString().replace("\n(", "(")));
            mLblNextUp.setTextColor(ContextCompat.getColor(this, R.color.white));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideNextUp();
                }
            }, 3000);
        }), 3000);

        mLblNextExerciseValue.setText("");

        mHasNextExerciseInWorkout = false;
        if (mDataProgramWorkoutExercises.size() > 1) {
            WorkoutExercises dataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(1);
            if (dataProgramWorkoutExercise != null) {
                mLblNextExerciseValue.setText(dataProgramWorkoutExercise.getExerciseName().replace("(", "\n("));
                mHasNextExerciseInWorkout = true;
            }
        }
        WorkoutExercises dataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(0);
        String exName = dataProgramWorkoutExercise.getExerciseName().trim();
        String introPath = "";
        mReadyCount = 5;
        String ftIntro = "Audio-FirstFitTestIntro";
        int max = 0;

        // Probes up to four intro variants, from the fourth down to the first. A test type other
        // than the three listed keeps the FirstFitTestIntro default.
        for (int i = 4; i >= 1; i--) {
            if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-fti")) {
                ftIntro = "Audio-FirstFitTestIntro";
            } else if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-ftm")) {
                ftIntro = "Audio-MiddleFitTestIntro";
            } else if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-ftl")) {
                ftIntro = "Audio-LastFitTestIntro";
            }
            introPath = getResourceAtPath(String.format("%s-%d-1", ftIntro, i), MP4_FORMAT);

            if (WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
                max = i;
                break;
            }
        }
        if (max > 0) {
            Random random = new Random();
            // Picks from 1 to max-1 when max is greater than 1. For example, max 4 gives 1, 2 or
            // 3, and max 1 or 2 gives 1.
            int randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
            introPath = getResourceAtPath(String.format("%s-%d-%d", ftIntro, max, randomNumber), MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
                mDescriptionPath = String.format("%s", introPath);
                Track clipAudioTrack = getAudioTrack(mDescriptionPath);
                double secs = getTrackTime(clipAudioTrack);
                // Adds the intro length and truncates to an int. Example: 5 + 6.8 = 11.8, which is
                // stored as 11.
                mReadyCount = (int) (mReadyCount + secs);
            }
        }

        max = 0;
        for (int i = 2; i >= 1; i--) {
            soundFilePath = getResourceAtPath(String.format("Audio-ExerciseDescription-%s-%d-1", exName, i), MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                max = i;
                break;
            }
        }

        if (max > 0) {
            Random random = new Random();

            int randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
            mDescriptionPath = getResourceAtPath(String.format("Audio-ExerciseDescription-%s-%d-%d",
                    exName, max, randomNumber), MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                Track track = getAudioTrack(mDescriptionPath);
                double secs = getTrackTime(track);
                // Example: a ready time of 11 plus a 6.5 s description gives 17.5, stored as 17,
                // which the next line rounds up to 20.
                mReadyCount = (int) (mReadyCount + secs);
                // round up to a multiple of 5 seconds
                mReadyCount = (int) (5.0 * Math.ceil(mReadyCount / 5.0));
            }

        }

        String loopVideoPath = "";
        String vname = dataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);

        if (vname.length() > 0) {
            loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);
        }

        List<Track> audioTracks = new LinkedList<>();
        List<Track> videoTracks = new LinkedList<>();
        Track clipAudioTrack;

        // The intro is added only when a variant was found. When no description exists, the first
        // track is the exercise name.
        if (introPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
            clipAudioTrack = getAudioTrack(introPath);
            audioTracks.add(clipAudioTrack);
        }

        // Falls back to the Bodyweight Shuffle clip when no name clip exists for this exercise.
        soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, dataProgramWorkoutExercise.getExerciseName()), MP4_FORMAT);
        if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE), MP4_FORMAT);
        }
        clipAudioTrack = getAudioTrack(soundFilePath);
        audioTracks.add(clipAudioTrack);

        if (mDescriptionPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
            clipAudioTrack = getAudioTrack(mDescriptionPath);
            audioTracks.add(clipAudioTrack);
        }

        // The loop clip is added once and then once more per rep. For reps "10" that is 11 copies.
        // getExerciseReps also removes "min", unlike the parse in initialize.
        if (loopVideoPath.length() > 0) {
            Track clipVideoTrack = getVideoTrack(loopVideoPath);
            videoTracks.add(clipVideoTrack);
            for (int i = 1; i <= getExerciseReps(); i++) {
                videoTracks.add(clipVideoTrack);
            }
            loadMovie(audioTracks, videoTracks);
        }
    }

    /**
     * Maps a sound stage to the file name of its audio clip.
     *
     * @param stage the stage whose clip is needed
     * @return the clip file name, or an empty string for an unknown stage
     */
    private String getSoundFileName(String stage) {

        // Most cues pick a random clip name from the matching mDataSound array, so repeated cues
        // can vary. CURRENT_SET and SET_MAX give number clips for the current and total set. REP
        // gives the singular clip only when the reps string is exactly "1".
        if (stage.equalsIgnoreCase(WORKOUT_BEGIN)) {
            return getDataSounValues("Intro");
        } else if (stage.equalsIgnoreCase(WORKOUT_BEGIN_NEXT)) {
            return getDataSounValues("IntroAgain");
        } else if (stage.equalsIgnoreCase(WORKOUT_SET)) {
            return "Audio-SetWords-set";
        } else if (stage.equalsIgnoreCase(WORKOUT_CURRENT_SET)) {
            return getNumericSoundFileName(mCurrentSet);
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_OF)) {
            return getDataSounValues("Of");
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_SET_MAX)) {
            // Parses the sets string. A non-numeric value throws NumberFormatException to the
            // caller.
            return getNumericSoundFileName(Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()));
        } else if (stage.equalsIgnoreCase(WORKOUT_GET_READY)) {
            return getDataSounValues("Ready");
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_SET_END)) {
            return getDataSounValues("DoneSet");
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_SET_ONE)) {
            return "Audio-SetWords-just one set";
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_REST_FOR)) {
            return getDataSounValues("Rest");
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_GET_READY_NEXT_SET)) {
            return getDataSounValues("RestEnd");
        } else if (stage.equalsIgnoreCase(WORKOUT_FINISH)) {
            return getDataSounValues("Finish");
        } else if (stage.equalsIgnoreCase(PREPARE_NEXT_EXERCISE)) {
            return getDataSounValues("PREPARE_NEXT_EXERCISE");
        } else if (stage.equalsIgnoreCase(WORKOUT_SOUND_AND)) {
            return getDataSounValues("AND");
        } else if (stage.equalsIgnoreCase(WORKOUT_REP)) {

            return mDataProgramWorkoutExercise.getExerciseReps().equalsIgnoreCase("1") ?
                    AUDIO_REPS_REP : AUDIO_REPS_REPS;
        } else {
            return "";
        }
    }

    /**
     * Example: 5 gives "Audio-Number-5". The caller adds the directory and extension.
     */
    private String getNumericSoundFileName(Integer mCurrent) {
        return String.format(WORKOUT_AUDIO_NUMBER, mCurrent);
    }

    /**
     * Returns a random entry from the array stored under the key. A missing key is logged and
     * gives "", which leaves the caller with a path that is only the directory plus ".mp4". An
     * empty array makes nextInt(0) throw IllegalArgumentException, which is not caught here.
     */
    private String getDataSounValues(String stage) {
        String value = "";
        try {
            JSONArray dataArray = mDataSound.getJSONArray(stage);
            Random random = new Random();
            int min = 0;
            int max = dataArray.length();
            int r = random.nextInt(max - min) + min;
            value = dataArray.getString(r);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException : ", e);
        }
        return value;
    }


    /**
     * @param exerciseIndex The player which needs to be updated .
     * @return The Duration in Seconds ;
     */
    int workoutPlayerLoadExercise(int exerciseIndex) {
        // Shared setup for a new exercise. It resets the UI, stops cues and timers, picks the
        // exercise, and rebuilds the progress bar. It returns the duration in seconds for a timed
        // exercise and 0 otherwise: "45s" returns 45 and "12" returns 0. Any exception inside is
        // swallowed, and the value computed so far is returned.
        mLblTime.setVisibility(View.VISIBLE);
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mLblNextUp.setVisibility(View.GONE);
        mVideoView.pause();
        mVideoWasPlaying = false;
        mRestView.setVisibility(View.GONE);

        mIsDurationBased = false;

        int durationSecs = 0;

        /*
        * Intialise the vital parameters again on Loading New Exercise;
        *
        * */

        mRepsCount = 1;
        mDurationRepCount = 1;

        // Also starts the elapsed timer when the workout reaches this point without initialize
        // having started it.
        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;
            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(elapsedTimeTask, 0, 1000L);
        }

        // With a single exercise, index 0 takes the first branch and leaves forward enabled.
        // forwardPressed's own size check still stops it from moving.
        if (exerciseIndex == 0) {
            mBtnRevind.setEnabled(false);
            mBtnForward.setEnabled(true);
        } else if (exerciseIndex == mDataProgramWorkoutExercises.size() - 1) {
            mBtnRevind.setEnabled(true);
            mBtnForward.setEnabled(false);
        } else {
            mBtnRevind.setEnabled(true);
            mBtnForward.setEnabled(true);
        }

        /*
        * Exercise Info Details again ;
        * Verifying Whether Exercise Based on Duration or Reps
        *
        */
        try {
            if (mDataProgramWorkoutExercises.size() > exerciseIndex) {
                mRestView.setAlpha(1);
                mBtnMute.setAlpha(1f);
                stopTimers();

                // Stops the previous exercise's cue so it cannot keep playing over the new one.
                mForeGroundPlayer.stopPlayBack();
                mDataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(exerciseIndex);
                mCurrentExerciseIndex = exerciseIndex;
                // An empty reps string is replaced with "1" on the shared exercise object, so
                // every later parse of it succeeds.
                if (mDataProgramWorkoutExercise.getExerciseReps().length() < 1) {
                    mDataProgramWorkoutExercise.setExerciseReps("1");
                }
                String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
                mLblExerciseName.setVisibility(View.GONE);
                mLblExerciseName.setText(exerciseNameTemp);
                mLblExerciseName2.setText(exerciseNameTemp);
                mLblcurrentExercise.setText(getString(R.string.current_exercise));

                // Only the last character is tested. "30s" counts as timed, while "12" and "3min"
                // count as rep-based.
                if (mDataProgramWorkoutExercise.getExerciseReps().substring(
                        mDataProgramWorkoutExercise.getExerciseReps()
                                .length() - 1, mDataProgramWorkoutExercise.getExerciseReps().length())
                        .equalsIgnoreCase("s")) {
                    mIsDurationBased = true;
                    durationSecs = getExerciseReps();
                }

                mHasNextExerciseInWorkout = false;
                // The last exercise shows the "none" string as its next exercise.
                if (mDataProgramWorkoutExercises.size() > exerciseIndex + 1) {
                    WorkoutExercises exercise = mDataProgramWorkoutExercises.get(exerciseIndex + 1);
                    if (exercise != null) {
                        mLblNextExerciseValue.setText(exercise.getExerciseName()
                                .replace("(", "\n("));
                        mHasNextExerciseInWorkout = true;
                    } else {
                        mLblNextExerciseValue.setText("");
                    }
                } else {
                    mLblNextExerciseValue.setText(getString(R.string.none));
                }

                // Removes every existing bar and separator before the bars are rebuilt below.
                for (int i = 0; i < mProgressView.getChildCount(); i++) {
                    mProgressView.removeAllViews();
                }

                int width = mProgressView.getWidth();
                int h = mProgressView.getHeight();
                float xx = 0;

                // Width per exercise in dp. For example, 300 dp across 6 exercises gives 50: each
                // bar is 49 dp wide and followed by a 1 dp separator.
                int barSize = (int) (WorkoutPlansManager.getInstance().pxToDp(width) / mDataProgramWorkoutExercises.size());

                for (int i = 0; i < mDataProgramWorkoutExercises.size(); i++) {

                    final View ivbar = new View(this);
                    ivbar.setLayoutParams(new ViewGroup.LayoutParams
                            (WorkoutPlansManager.getInstance().convertToPixels(barSize - 1),
                                    WorkoutPlansManager.getInstance().convertToPixels(h)));


                    // Exercises already done and the current one are both blue, and later ones are
                    // gray.
                    if (i < mCurrentExerciseIndex) {
                        ivbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bluebar));
                    } else if (i == mCurrentExerciseIndex) {
                        ivbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bluebar));
                    } else {
                        ivbar.setBackgroundColor(Color.GRAY);
                    }

                    // Ids are offset by 100, so bar i has id i + 100.
                    ivbar.setId(i + 100);
                    mProgressView.addView(ivbar);

                    // The last bar has no separator after it and is switched to wrap_content.
                    if (i == (mDataProgramWorkoutExercises.size() - 1)) {
                        ivbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        xx += barSize - 1;

                        View separator = new View(this);
                        separator.setLayoutParams(new ViewGroup.LayoutParams(WorkoutPlansManager
                                .getInstance().convertToPixels(1),
                                WorkoutPlansManager.getInstance().convertToPixels(mProgressView.getHeight())));
                        separator.setBackgroundColor(Color.WHITE);
                        mProgressView.addView(separator);
                        xx++;
                    }
                }
            }
        } catch (Exception e) {

        }
        return durationSecs;
    }

    /**
     * Loading of the Exercise based upon the index ;
     * Method is basically created for synchronization of tracks inside the
     * Media Container.The onTrack Forwarding and Back Controller are being
     * handled here
     *
     * @param exerciseIndex Need the exercise index of the workout exercise ;
     */
    @SuppressLint("NewApi")
    void loadExerciseAtIndex(int exerciseIndex) {

        // Builds and plays one exercise's video. The get-ready cue, any tips and silence pads make
        // the audio. The start clip, the loop repeated per rep or to fill the duration, and the
        // end clip make the video. It also records when each rep marker falls. Fitness-test
        // workouts take their own path.
        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
            loadFTExerciseAtIndex(exerciseIndex);
            return;
        }

        // Must run before the index check below, because it sets mDataProgramWorkoutExercise and
        // mIsDurationBased, which the rest of this method reads.
        int durationSecs = workoutPlayerLoadExercise(exerciseIndex);

        //Updation of Exerise Index
        if (mDataProgramWorkoutExercises.size() > exerciseIndex) {

            // The set and rep counters start again for each exercise.
            mCurrentSet = 1;
            mRepsCount = 1;
            mDurationRepCount = 1;
            // Collects the start and end clip lengths. After they are subtracted from the
            // duration, it holds the time left for loop repeats.
            float seduation = 0;

            List<Track> audioTracks = new LinkedList<>();
            List<Track> videoTracks = new LinkedList<>();

            double videoStartTime = 0;
            double videoEndTime = 0;
            double current;

            Track clipAudioTrack;
            Track clipVideoTrack;

            //Intialising The Video Sync  ;
            //Start Reading the Argus Video Tags
            //Verify Whether VIDEO is Reps based or Duration ;

            //Start Video Reading for Argus ;
            String startVideoPath = "";
            String vnameStart = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_START);

            if (vnameStart != null && vnameStart.length() > 0) {
                startVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameStart);
                Track track = getVideoTrack(startVideoPath);
                videoStartTime = getTrackTime(track);
                seduation += videoStartTime;
            }
            double loopduration = 0;

            //Loop Video Reading for Argus ;//
            String loopVideoPath = "";
            String vnameLoop = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);

            if (vnameLoop != null && vnameLoop.length() > 0) {
                loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameLoop);
                Track track = getVideoTrack(loopVideoPath);
                loopduration = getTrackTime(track);
            }

            //End Video Reading for Argus ;//
            String endVideoPath = "";
            String vnameEnd = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_END);
            if (vnameEnd != null && vnameEnd.length() > 0) {
                endVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameEnd);
                Track track = getVideoTrack(endVideoPath);
                videoEndTime = getTrackTime(track);
                seduation += videoEndTime;
            }

            // Video Sync jobs completed here ;//
            seduation = durationSecs - seduation;

            // Timeline of events, each with its time in seconds from the start of the composed
            // video. timeObserver consumes them in list order, so they must be added in time
            // order.
            ArrayList<VideoData> endTime = new ArrayList<VideoData>();

            // The get-ready cue is the first audio track. It is skipped when the clip cannot be
            // read.
            String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_GET_READY), MP4_FORMAT);
            clipAudioTrack = getAudioTrack(soundFilePath);


            if (audioTracks != null && clipAudioTrack != null) {
                audioTracks.add(clipAudioTrack);
            }

            if (startVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(startVideoPath);
                videoStartTime = getTrackTime(clipVideoTrack);
                endTime.add(new VideoData(VIDEO_START, videoStartTime));
                videoTracks.add(clipVideoTrack);
                current = videoStartTime;

            } else {
                // With no start clip, the first loop marker falls at 1 s.
                current = 1;
            }

            int reps;
            if (mIsDurationBased) {
                // Example: a "60s" exercise with a 3 s start clip, a 2 s end clip and a 5.5 s loop
                // leaves 55 s, so 55 ÷ 5.5 = 10 loops.
                reps = (int) Math.round(seduation / loopduration);
            } else {
                reps = getExerciseReps();
            }

            int max = 0;

            // Probes tip variant counts from 4 down to 1. max keeps the highest count whose first
            // clip exists.
            for (int i = 4; i >= 1; i--) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP, mDataProgramWorkoutExercise.getExerciseName(), i), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    max = i;
                    break;
                }
            }
            // For reps 10 with an end clip, 9 loops are played. The end clip then carries the
            // "loop10" marker, so the tenth rep is called at its start.
            if (!mIsDurationBased && (endVideoPath.length() > 0)) {
                reps--;
            }


            if (loopVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(loopVideoPath);
                // Each marker records the start of its loop, and then current moves on by the loop
                // length. With a 2 s start clip and a 3 s loop, loop1 falls at 2, loop2 at 5 and
                // loop3 at 8.
                for (int i = 1; i <= reps; i++) {
                    videoTracks.add(clipVideoTrack);
                    endTime.add(new VideoData(String.format(LOOP_D, i), current));
                    videoEndTime = getTrackTime(clipVideoTrack);
                    current += videoEndTime;
                }
            }

            // The end clip gets a rep marker at its start and an "end" marker at its finish.
            if (endVideoPath.length() > 0) {
                endTime.add(new VideoData(String.format(LOOP_D, reps + 1), current));
                clipVideoTrack = getVideoTrack(endVideoPath);
                videoEndTime = getTrackTime(clipVideoTrack);
                current += videoEndTime;
                videoTracks.add(clipVideoTrack);
                endTime.add(new VideoData(VIDEO_END, current));
            }

            // Ten seconds of silence, in the format of the get-ready track, follow that cue before
            // any tip.
            if (audioTracks != null && clipAudioTrack != null)
                audioTracks.add(new SilenceTrackImpl(clipAudioTrack, 10000));

            int randomNumber;
            if (max > 0) {
                Random random = new Random();
                randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
                soundFilePath = getResourceAtPath(
                        String.format(WORKOUT_AUDIO_EXERCISE_TIP1,
                                mDataProgramWorkoutExercise.getExerciseName(),
                                max, randomNumber), MP4_FORMAT);

                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }

                // A second tip variant is chosen next to the first. For example, with max 4 a
                // first pick of 1 gives 2 and a first pick of 3 gives 2. With max 1 it gives 0,
                // and the existence check below then skips that file.
                if ((randomNumber + 1) < max) {
                    randomNumber++;
                } else {
                    randomNumber--;
                }

                // Only sets of more than 12 reps get the second tip, placed after another 10 s of
                // silence.
                if (reps > 12) {
                    soundFilePath = getResourceAtPath(
                            String.format(WORKOUT_AUDIO_EXERCISE_TIP1,
                                    mDataProgramWorkoutExercise.getExerciseName(),
                                    max, randomNumber), MP4_FORMAT);

                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        clipAudioTrack = getAudioTrack(soundFilePath);
                        audioTracks.add(new SilenceTrackImpl(clipAudioTrack, 10000));
                        audioTracks.add(clipAudioTrack);
                    }
                }
            }

            if (audioTracks != null && videoTracks != null) {
                loadExerciseVideo(audioTracks, videoTracks);
            }

            // The composed file was just loaded and playBeginExercise has already started the
            // intro cue. The video itself starts later, through stage 106 or playGetReady.
            mVideoView.seekTo(VIDEOSEEK_POSITION);
            // Builds the marker polling once the video is prepared. The polling only starts when
            // stage 106, playGetReady or startPressed posts it.
            mVideoView.setOnPreparedListener(mp -> timeObserver(endTime));

            // Chooses the description of the next exercise to play during this exercise's rest,
            // and lengthens the rest so it fits. For example, rest "30s" with a 28 s clip: 30 <
            // 33, so the rest becomes nextCeil(28, 5) = 35, stored as "35s".
            mDescriptionPath = "";
            if (exerciseIndex < (mDataProgramWorkoutExercises.size() - 1)) {

                String exName = mDataProgramWorkoutExercises.get(exerciseIndex + 1).getExerciseName().trim();

                max = 0;

                for (int i = 2; i >= 1; i--) {
                    soundFilePath = getResourceAtPath(
                            String.format(WORKOUT_AUDIO_EXERCISE_DES,
                                    exName, i), MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        max = i;
                        break;
                    }
                }
                if (max > 0) {
                    Random random = new Random();
                    randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
                    mDescriptionPath = getResourceAtPath(
                            String.format(WORKOUT_AUDIO_EXERCISE_DES1,
                                    exName, max, randomNumber), MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                        clipAudioTrack = getAudioTrack(mDescriptionPath);
                        double secs = getTrackTime(clipAudioTrack);
                        int restTime = Integer.parseInt(mDataProgramWorkoutExercise.getExerciseRests()
                                .replace("s", "").replace("min", ""));

                        if (restTime < 5 + secs) {
                            secs = nextCeil(secs, 5);
                            mDataProgramWorkoutExercise.setExerciseRests(String.format("%.0fs", secs));
                        }
                    } else {
                        mDescriptionPath = "";
                    }
                }
            }
        } else {
            // Past the last exercise: the finish cue plays and every timer stops, including the
            // elapsed timer.
            playEndWorkout();
            stopTimers();
            if (mWorkoutTimer != null) {
                mWorkoutTimer.cancel();
                mWorkoutTimer = null;
            }
        }
    }

    /**
     * Removes every "s" and "min" and then parses. "45s" gives 45 and "12" gives 12. Anything else
     * non-numeric throws NumberFormatException.
     */
    private Integer getExerciseReps() {
        String exerciseReps = mDataProgramWorkoutExercise.getExerciseReps().replace("s", "")
                .replace("min", "");
        return Integer.parseInt(exerciseReps);
    }

    /**
     * next better multiple of 5 to insure 5 secs of extra time even if using
     * the closest ceil
     *
     * @param val    the value to be compared
     * @param ceilMul the multiple to round up to
     * @return next ceiling value
     */
    private double nextCeil(double val, double ceilMul) {
        // Always returns at least val + ceilMul. For example, 10 gives ceil(15/5) × 5 = 15, and 12
        // gives ceil(17/5) × 5 = 20.
        return Math.ceil((val + ceilMul) / ceilMul) * ceilMul;
    }

    /**
     * Wraps to minVal once the counter reaches maxVal. With max 8 and min 0, 3 gives 4 and 8 gives
     * 0.
     */
    private int incrementCounter(int counter, int maxVal, int minVal) {
        return counter < maxVal ? counter + 1 : minVal;
    }

    /**
     * Wraps to maxVal once the counter reaches minVal. With min 0 and max 8, 0 gives 8.
     */
    private int decrementCounter(int counter, int minVal, int maxVal) {
        return counter > minVal ? counter - 1 : maxVal;
    }

    /**
     * Puts the video track first and the audio second, writes the result over videoPath, and
     * starts the intro cue. When the video finishes, playSetEnd(true) runs, which ends the set and
     * logs the reps.
     */
    private void loadExerciseVideo(List<Track> audioTracks, List<Track> videoTracks) {
        Movie result = new Movie();
        try {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));

            IsoFile out = new DefaultMp4Builder().build(result);
            FileChannel fc = new RandomAccessFile(String.format(videoPath), "rw").getChannel();
            fc.position(0);
            out.getBox(fc);
            fc.close();
            Uri uri = Uri.parse(videoPath);
            mVideoView.setVideoURI(uri);
            mVideoView.setOnCompletionListener(mp -> playSetEnd(true));
            playBeginExercise();
        } catch (IOException e) {
            Log.e(TAG, "IOException :", e);
        }
    }

    /**
     * Polling runnable built by timeObserver. It is posted again from several places, so it always
     * refers to the most recently prepared video.
     */
    private Runnable mTimeObserver;

    /**
     * Every 100 ms it compares the video position with the first pending marker. Markers are in
     * seconds and the position is in milliseconds, so a 5.5 s marker fires at position 5500 or
     * later. At most one marker fires per poll. Polling stops when the list is empty or playback
     * is paused.
     */
    void timeObserver(final ArrayList<VideoData> end) {
        mTimeObserver = () -> {
            final int current = mVideoView.getCurrentPosition();

            try {
                if (end.size() > 0) {
                    final VideoData dx = end.get(0);
                    if (dx.time * 1000 <= current) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For rep exercises, each loop marker's text, for example "loop3",
                                // is written into the countdown label, and playRepsCount announces
                                // the next rep.
                                if (!mIsDurationBased && !dx.event.contains(VIDEO_END)
                                        && !dx.event.contains(VIDEO_START)) {
                                    mLblCountDown.setText(dx.event);
                                }
                                if (dx.event.contains(VIDEO_LOOP) && !mIsDurationBased) {
                                    playRepsCount();
                                }
                            }
                        });
                        end.remove(0);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception - timeObserver ", e);
            }

            if (end.size() > 0) {
                if (!mIsPaused)
                    mVideoView.postDelayed(mTimeObserver, 100);
            }
        };
    }

    /**
     * Once The Exercise is Finished
     */
    void playEndWorkout() {
        // Stage 115 makes the end of the finish cue call save(true). While paused the method
        // returns without playing the cue.
        mCurrentStage = mKEndWorkout;
    
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_FINISH), MP4_FORMAT);
        try {
            if (mIsPaused)
                return;
            mForeGroundPlayer.playFile(soundFilePath);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playEndWorkout", e);
        }
    }

    /**
     * Plays the intro clip before the current exercise.
     */
    void playBeginExercise() {
        // The first exercise, including index -1 before any load, gets the Intro cue. Later
        // exercises get IntroAgain. Stage 101 makes the end of either cue announce the exercise
        // name.
        mCurrentStage = mKBegin;

        String soundFilePath;
        if (mCurrentExerciseIndex < 1) {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN), MP4_FORMAT);
        } else {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN_NEXT), MP4_FORMAT);
        }

        try {
            if (mIsPaused)
                return;
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (IOException e) {
            Log.e(TAG, "IOException - playBeginExercise", e);

        }

    }

    /***
     * Saves the fitness test results if needed, logs the workout and posts
     * the workout log.
     *
     * @param postTrySet whether the workout is logged through the program engine
     */
    void save(boolean postTrySet) {

        // Writes fitness test results once per session, logs through ProgramEngine unless mIsTry
        // is set (its callbacks ignore the outcome), and then posts the log, which finishes the
        // activity.
        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0 && !mSaveFitTest) {
            saveFitnessTest();
        }

        if (!mIsTry && postTrySet) {
            ProgramEngine.getInstance().logWorkout(new ProgramEngine.SubscriptionListener() {
                @Override
                public void success(boolean success) {
                }

                @Override
                public void failure(Exception error) {
                }
            }, this);
        }

        postWorkoutLog();
    }

    /**
     * Complete the workout and post the workout log
     */
    void postWorkoutLog() {
        // If getting the check-in throws, the error is logged and the activity stays open, because
        // saveAndFinish is skipped.
        Database db = new Database();
        try {
            checkIn = mDataFitnessWorkoutLog.getCheckIn(db);
            saveAndFinish();
        } catch (Exception e) {
            Log.e(TAG, "Exception - postWorkoutLog ", e);
        }
    }

    /**
     * Hands the check-in to CheckInsSyncService as an insert and closes the player.
     */
    void saveAndFinish() {
        Intent intent = new Intent(this, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 2214 that carries data adds its social data to checkIn and
        // finishes again. Coming back from the Do Not Disturb settings retries silencing the
        // ringer.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2214 && data != null) {
            CheckInSocialDataBundle mCheckInSocialDataBundle = data.getExtras().getParcelable("CHECKIN_SOCIAL_DATA_KEY");
            mCheckInSocialDataBundle.addCheckInSocialData(checkIn);
            saveAndFinish();
        }
        if (requestCode == ON_DO_NOT_DISTURB_CALLBACK_CODE) {
            requestDoNotDisturbPermissionOrSetDoNotDisturbApi23AndUp();
        }
    }

    /**
     * Writes one test log per exercise and copies reps and feedback from a matching result; if
     * several match, the last one wins. A failure while copying, such as non-numeric reps, is
     * logged, and that log is saved without them. All logs are committed together, and then the
     * result list is cleared to null.
     */
    void saveFitnessTest() {
        Database db = new Database(true);

        for (WorkoutExercises workoutExercise : mDataProgramWorkoutExercises) {
            DataFitnessTestLog log = new DataFitnessTestLog();
            log.uuid = WorkoutPlansManager.getInstance().getUUID();
            log.exerciseId = workoutExercise.getExerciseUuid();
            log.workoutId = mDataProgramWorkout.uuid;
            log.scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
            log.timeZone = DateUtils.getTimeZoneValue(DateUtils.getLocalTimeZoneName());
            try {
                for (int i = 0; i < mFittestResult.size(); i++) {
                    // ObjectsCompat.equals treats two null ids as equal and a single null as
                    // unequal, without throwing.
                    if (mFittestResult != null && android.support.v4.util.ObjectsCompat.equals(mFittestResult.get(i).getExerciseId(), log.exerciseId)) {
                        log.reps = Integer.parseInt(mFittestResult.get(i).getReps());
                        log.feedback = mFittestResult.get(i).getFeedback();
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "exception inside saveFitnessTest: ", e);
            }
            log.readingOnUtc = DateUtils.resetFromDate(new Date());
            log.updatedOn = new Date();
            log.createdOn = new Date();
            log.readingOn = DateUtils.resetFromDate(new Date());
            log.deletedOn = null;
            db.mDataFitnessTestLogs.add(log);
        }

        db.submitChanges();
        mSaveFitTest = true;
        mFittestResult = null;
    }

    /**
     * Plays "seconds" when the rest ends in "s" and "minutes" otherwise. Stage 111 stops the
     * player when the clip ends, which finishes the rest announcement.
     */
    void playRestSeconds() {
        mCurrentStage = mKRestSeconds;

        String soundFilePath;
        if (mDataProgramWorkoutExercise.getExerciseRests().endsWith("s")) {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_TIME_SECONDS), MP4_FORMAT);
        } else {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_TIME_MINUTES), MP4_FORMAT);
        }
        try {
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playRestSeconds", e);
        }
    }

    /**
     * Play the Number Conected to The Rest seconds
     */
    @SuppressLint("NewApi")
    void playRestNumber() {
        // Reads the rest time. "45s" gives 45, and "3min", "4min" and "5min" give 180, 240 and
        // 300. Any other minute value keeps the previous mRestCountDown. The number cue starts 500
        // ms later, and the rest countdown runs alongside it.
        mCurrentStage = mKRestNumber;

        if (mDataProgramWorkoutExercise.getExerciseRests().endsWith("s")) {
            String val = mDataProgramWorkoutExercise.getExerciseRests().replace("s", "").replace("min", "");
            mRestCountDown = Integer.parseInt(val);
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("3min")) {
            mRestCountDown = 180;
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("4min")) {
            mRestCountDown = 240;
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("5min")) {
            mRestCountDown = 300;
        }

        String soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_NUMBER, mRestCountDown), MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playRestNumber", e);
        }
        Handler h = new Handler();
        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAfterDuration();
            }
        }), 500);

        mRestView.setVisibility(View.VISIBLE);
        mRestView.setAlpha(1);
        mBtnMute.setAlpha(0f);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        mRestView.startAnimation(fadeIn);

        UpdateTask countdownUpdateMethod = new UpdateTask();
        // Creates a timer only when none is running, so a repeated call does not run two
        // countdowns at once.
        if (mRestTimer == null) {
            mRestTimer = new Timer();
            mRestTimer.scheduleAtFixedRate(countdownUpdateMethod, 0, 1000L);
        }

        // Only the rest after the last set leads to the next exercise; a rest between sets keeps this one's video.
        if (mCurrentSet < Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()))
            return;
        // Only after the final set do the labels switch to the next exercise, and the preview
        // loads 2 s later.
        mLblExerciseName.setText(String.format(getString(R.string.next_value), mLblNextExerciseValue.getText()));
        mLblExerciseName2.setText(mLblNextExerciseValue.getText().toString());
        mLblcurrentExercise.setText(getString(R.string.next_exercise));

        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the next position in the list, after rounding the float index.
                loadExerciseDuringRest(Math.round(mCurrentExerciseIndex + 1));
            }
        }), 2000L);
    }

    /**
     * Plays a preview of the upcoming exercise during the rest. The audio is the last-exercise cue
     * when it applies, the "our next exercise is" clip, the exercise name and the chosen
     * description. The video is the loop clip repeated once per rep. An index of 8 is moved to 9;
     * any other index is used as given.
     */
    void loadExerciseDuringRest(int index) {
        int idx;
        if (index == 8) {
            idx = index + 1;
        } else {
            idx = index;
        }

        mLblCountDown.setText("");
        if (mDataProgramWorkoutExercises.size() > idx) {
            WorkoutExercises dataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(idx);
            String loopVideoPath = "";
            if (dataProgramWorkoutExercise.getExerciseVideoJson() != null &&
                    dataProgramWorkoutExercise.getExerciseVideoJson().containsKey(WORKOUT_EXERCISE_VIDEO_LOOP)) {
                try {
                    String vname = (String) dataProgramWorkoutExercise.getExerciseVideoJson().get(WORKOUT_EXERCISE_VIDEO_LOOP);
                    loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);
                } catch (Exception e) {
                    Log.e(TAG, "JSONException - loadExerciseDuringRest", e);
                }
            }

            String soundFilePath;
            List<Track> audioTracks = new LinkedList<>();
            List<Track> videoTracks = new LinkedList<>();

            // Compares by reference with the last list element, so it is true exactly when the
            // preview is of the final exercise.
            if (dataProgramWorkoutExercise == mDataProgramWorkoutExercises.get(mDataProgramWorkoutExercises.size() - 1)) {
                int max = 10;
                Random random = new Random();
                // nextInt(9) + 1 picks from 1 to 9, and the template's first number is fixed at
                // 10.
                int randomNumber = random.nextInt(max - 1) + 1;
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_LASTEXERCISE, max, randomNumber), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    Track clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }
            }

            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_INTRODUCTION_AGAIN, MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                Track clipAudioTrack = getAudioTrack(soundFilePath);
                audioTracks.add(clipAudioTrack);
            }

            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, dataProgramWorkoutExercise.getExerciseName()), MP4_FORMAT);
            if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE), MP4_FORMAT);
            }

            Track clipAudioTrack = getAudioTrack(soundFilePath);
            audioTracks.add(clipAudioTrack);

            if (mDescriptionPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                clipAudioTrack = getAudioTrack(mDescriptionPath);
                audioTracks.add(clipAudioTrack);
            }

            if (loopVideoPath.length() > 0) {
                Track clipVideoTrack = getVideoTrack(loopVideoPath);
                // Removes "s" and "min" before parsing, so "30s" gives 30 loop copies.
                for (int i = 1; i <= Integer.parseInt(dataProgramWorkoutExercise.getExerciseReps().replace("s", "").replace("min", "")); i++) {
                    videoTracks.add(clipVideoTrack);
                }

                Movie result = new Movie();
                try {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    IsoFile out = new DefaultMp4Builder().build(result);
                    FileChannel fc = new RandomAccessFile(String.format(videoPath), "rw").getChannel();
                    fc.position(0);
                    out.getBox(fc);
                    fc.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException -  loadExerciseDuringRest", e);
                }

                Uri uri = Uri.parse(videoPath);
                // The completion listener is removed so the end of the preview does not trigger
                // playSetEnd.
                mVideoView.setOnCompletionListener(null);
                mVideoView.setVideoURI(uri);
                mVideoView.start();
                Handler h = new Handler();
                h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {

                        mLblNextUp.setAlpha(1);
                        mLblNextUp.setVisibility(View.VISIBLE);
                        mLblNextUp.setText(String.format(getString(R.string.next_up), mLblNextExerciseValue.getText().toString().replace("\n(", "(")));
                        mLblNextUp.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.white));

                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideNextUp();
                            }
                        }, 3000);
                    }
                }), 3000);
            }
        }

    }

    /**
     * Plays the end-of-set clip and optionally logs the rep.
     */

    void playSetEnd(boolean postTry) {
        // Stage 109 decides between resting, moving on or showing feedback once this cue ends. The
        // cue is loaded with changeTrack and started 1000 ms later through playAfterDuration. When
        // postTry is true the set is logged.
        mCurrentStage = mKSetEnd;

        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_END), MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playSetEnd", e);
        }
        Handler h = new Handler();
        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAfterDuration();
            }
        }), 1000);

        if (postTry) {
            saveRep();
        }
    }

    /**
     * Logs the completed reps of the current exercise
     */
    void saveRep() {
        // Writes one tracker log for the current exercise. Its values follow the order of
        // paramDetails: "-1" for weight, and for reps either the spinner choice in fitness tests
        // or the exercise's reps string. For example, weight then reps with "12" gives "-1|12". In
        // a fitness test with no spinner choice, no reps value is added.
        Database db = new Database(true);
        DataFitnessSearchExercises ex = new DataFitnessSearchExercises(db, mDataProgramWorkoutExercise.getExerciseUuid());

        // generateParamDetails runs only when paramDetails is still null. The loop below
        // needs it to be non-null.
        if (ex.paramDetails == null) {
            ex.generateParamDetails(db);
        }
        ArrayList<String> val = new ArrayList<>();
        for (DataParamDetail pd : ex.paramDetails) {
            if (pd.paramName.equalsIgnoreCase("weight")) {
                val.add("-1");
            }
            if (pd.paramName.equalsIgnoreCase("reps")) {
                if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
                    if (mRepsItem != null) {
                        // Parses the spinner text and formats it back. "15" stays "15", and a
                        // non-numeric value throws NumberFormatException.
                        val.add(String.format(String.format("%d", Integer.parseInt(mRepsItem))));
                    }
                } else {
                    val.add(mDataProgramWorkoutExercise.getExerciseReps());
                }
            }
        }

        String values = TextUtils.join("|", val);
        DataLogFitnessTracker dataLog = new DataLogFitnessTracker();
        dataLog.uuid = WorkoutPlansManager.getInstance().getUUID();
        dataLog.userId = Long.parseLong("1");
        dataLog.setTimeZoneMap(DateUtils.getTimeZoneValue(DateUtils.getLocalTimeZoneName()));
        dataLog.createdOn = DateUtils.convertToUTC(new Date(), this);
        dataLog.dirty = true;
        dataLog.exerciseId = mDataProgramWorkoutExercise.getExerciseUuid();

        dataLog.readingOn = DateUtils.getNELogDate(this);

        dataLog.values = values;
        dataLog.updatedOn = DateUtils.convertToUTC(new Date(), this);
        if (mIsTry) {
            dataLog.notes = "from freeplay playpen";
        } else {
            dataLog.notes = "from training programs";
        }
        // The UTC reading date and the display date, for example "Mar 05, 2021" in the "MMM dd,
        // yyyy" pattern, are both derived from readingOn.
        dataLog.readingOnUtc = DateUtils.resetFromDate(dataLog.readingOn);
        dataLog.readingOnDate = DateUtils.getFormattedDateString(dataLog.readingOn, "MMM dd, yyyy", dataLog.getTimeZoneMap());
        dataLog.workoutLogUuid = mDataFitnessWorkoutLog.uuid;
        db.mDataLogFitnessTrackers.add(dataLog);
        db.submitChanges();
    }

    /**
     * Name of the Exercise being played and called out
     */
    void playExerciseName() {
        // Falls back to the Bodyweight Shuffle clip when no name clip exists. Stage 102 resets the
        // step counters and starts the set announcement when this clip ends.
        mCurrentStage = mKExerciseName;
        String prefix = AUDIO_EXERCISENAME;
        String soundFilePath = getResourceAtPath(
                String.format("%s-%s", prefix, mDataProgramWorkoutExercise.getExerciseName()), MP4_FORMAT);
        if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE, MP4_FORMAT);
        }

        try {
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playExerciseName", e);
        }
    }

    /**
     * Initializing set -
     * Plays the set announcement ("set", current set, "of", set count) one clip at a time
     */
    void playInitalizeSet() {
        // Announces one clip per call. For set 2 of 3 the calls play "set", the number 2, "of" and
        // the number 3. After the last clip the stage becomes 104. A single-set exercise plays
        // "just one set" and goes straight to 104. Each clip starts postDelayedTime ms after it is
        // loaded.
        mCurrentStage = mKSet;

        String soundFilePath = "";
        if (Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()) > 1) {
            if (mSetCount == 0) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SET), MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 1) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_CURRENT_SET), MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 2) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_OF), MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 3) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_MAX), MP4_FORMAT);
                mSetCount = 0;
                mCurrentStage = mKSetMaxEnd;
            }
        } else {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_ONE), MP4_FORMAT);
            mSetCount = 0;
            mCurrentStage = mKSetMaxEnd;
        }

        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        Handler h = new Handler();
        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAfterDuration();
            }
        }), postDelayedTime);
    }

    /**
     * Resumes or pauses the foreground player according to the paused state.
     */
    void playAfterDuration() {

        // Cues loaded with changeTrack start only here. If the workout was paused in the meantime,
        // the cue stays paused.
        if (mIsPaused) {
            mForeGroundPlayer.pausePlayBack();
        } else {
            mForeGroundPlayer.resumePlayBack();
        }
    }

    /**
     * Starts the video and its marker polling. A timed exercise also starts its countdown.
     */
    void playGetReady() {
        mVideoView.start();
        mVideoView.postDelayed(mTimeObserver, 100);

        if (mIsDurationBased) {
            playDurationCount();
        }
    }

    /**
     * Loads the full duration into the counter. It reuses the existing timer if there is one;
     * forwardPressed and revindPressed cancel and clear the timer first, because a cancelled Timer
     * rejects new tasks.
     */
    void playDurationCount() {
        mDurationTimerCount = getExerciseReps();

        MyTask countDownDuration = new MyTask();
        if (mDurationTimer == null) {
            mDurationTimer = new Timer();
        }
        mDurationTimer.scheduleAtFixedRate(countDownDuration, 0, 1000L);
    }

    /**
     * Initalizing the reps
     * Plays the rep count announcement after the set announcement
     */
    void playInitalizeRep() {
        // Step 0 plays the rep number and sets stage 118, so this method runs again. Step 1 plays
        // "rep" or "reps" and sets stage 119, which leads to playGetReady. Example: reps "12"
        // plays Audio-Number-12 and then Audio-Reps-reps.
        String soundFilePath = "";
        if (mRepCount == 0) {
            soundFilePath = getResourceAtPath(getNumericSoundFileName(getExerciseReps()), MP4_FORMAT);
            mCurrentStage = mKRep;
            mRepCount++;
        } else if (mRepCount == 1) {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_REP), MP4_FORMAT);
            mRepCount = 0;
            mCurrentStage = mKRepMaxEnd;
        } else if (mRepCount == 2) {
            mRepCount = 0;
            mCurrentStage = mKRepMaxEnd;
        }

        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playInitalizeRep", e);
        }
        Handler h = new Handler();
        h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAfterDuration();
            }
        }), postDelayedTime);
    }

    /**
     * Increment Sets in the exercise
     */
    void incrementSetExercise() {
        // After the last set, moves to the next exercise: for example, with sets "3" this happens
        // after set 3. Otherwise it advances to the next set and announces it.
        if (mCurrentSet == Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets())) {
            mCurrentExerciseIndex++;
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex));
        } else {
            mCurrentSet++;
            playNextSet();
        }
    }

    /**
     * Next -Set
     * Play the next set
     */
    void playNextSet() {
        // Hides the rest view. Stage 113 restarts the set announcement, which now uses the new
        // mCurrentSet.
        mCurrentStage = mKNextSet;
        mRestView.setVisibility(View.GONE);
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_GET_READY_NEXT_SET),
                MP4_FORMAT);
        try {
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playNextSet", e);
        }
    }

    /**
     * Required Rest time for the exercise to complete
     */
    void playRest() {
        // After the final set of the last exercise, the rest is skipped and incrementSetExercise
        // ends the workout. Otherwise the music advances and the "rest for" cue plays. The stage
        // is set to 110 after ipodNextPressed, so the end of this cue leads on to the rest number.
        mLblTime.setVisibility(View.GONE);
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        if (mCurrentSet == Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()) && !mHasNextExerciseInWorkout) {
            incrementSetExercise();
        } else {
            ipodNextPressed();
            mLblRestText.setVisibility(View.VISIBLE);
            mCurrentStage = mKRestStart;
            String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_REST_FOR), MP4_FORMAT);

            Log.i(TAG, "soundFilePath inside playrest: " + soundFilePath);
            try {
                mForeGroundPlayer.playFile(soundFilePath);
                mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
            } catch (Exception e) {
                Log.e(TAG, "Exception - playRest", e);
            }
            Handler h = new Handler();
            h.postDelayed(() -> WorkoutPlayerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playAfterDuration();
                }
            }), 1000L);
        }
    }

    /**
     * Moves to the next music track, wrapping after 8, and then calls playBeginExercise, which
     * sets stage 101.
     */
    void ipodNextPressed() {
        mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
        mBackGroundPlayer.stopPlayBack();
        loadPlayer(mBackgroundMusicIndex);
        playBeginExercise();
    }

    /**
     * Plays the rep number quietly at 0.1 volume and shows "n/total" in the countdown label. The
     * count wraps after the total, so with 3 reps it goes 1, 2, 3, 1. Stage 107 has no completion
     * case, so the cue chain stops here.
     */
    void playRepsCount() {
        mCurrentStage = mKRepsCount;
        String soundFilePath = getResourceAtPath(getNumericSoundFileName(mRepsCount), MP4_FORMAT);
        try {
            mForeGroundPlayer.setVolume(0.1f, 0.1f);
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG, "Exception - playRepsCount  ", e);
        }

        mLblCountDown.setText(String.format("%d/%d", mRepsCount, getExerciseReps()));
        if (mRepsCount != getExerciseReps()) {
            mRepsCount++;
        } else {
            mRepsCount = 1;
        }
    }

    @SuppressLint("NewApi")
    void loadFTExerciseAtIndex(final int exerciseIndex) {

        // Fitness-test version of loadExerciseAtIndex. It differs in these ways: without a start
        // clip, the timeline begins one loop length in; each marker falls at the end of its loop;
        // no loop is dropped for the end clip; the final marker uses R.string.end; an
        // encouragement clip is added; no silence pads are used.
        int durationSecs = workoutPlayerLoadExercise(exerciseIndex);

        //Updation of Exerise Index
        if (mDataProgramWorkoutExercises.size() > exerciseIndex) {

            float seduation = 0;

            mCurrentSet = 1;
            mRepsCount = 1;
            mDurationRepCount = 1;

            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();

            //Intialising The Video Sync  ;
            //Start Reading the Video Tags
            //Verify Whether VIDEO is Reps based or Duration ;
            double videoStartTime = 0.00;
            double videoEndTime = 0.00;
            double current;

            Track clipAudioTrack;
            Track clipVideoTrack;

            //Start Video Reading for Argus ;
            String startVideoPath = "";
            String vnameStart = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_START);

            if (vnameStart != null && vnameStart.length() > 0) {
                startVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameStart);
                Track track = getVideoTrack(startVideoPath);
                videoStartTime = getTrackTime(track);
                seduation += videoStartTime;
            }
            double loopduration = 0;

            //Loop Video Reading for Argus ;//
            String loopVideoPath = "";
            String vnameLoop = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);

            if (vnameLoop != null && vnameLoop.length() > 0) {
                loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameLoop);
                Track track = getVideoTrack(loopVideoPath);
                loopduration = getTrackTime(track);
            }

            //End Video Reading for Argus ;//
            String endVideoPath = "";
            String vnameEnd = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_END);
            if (vnameEnd != null && vnameEnd.length() > 0) {
                endVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameEnd);
                Track track = getVideoTrack(endVideoPath);
                videoEndTime = getTrackTime(track);
                seduation += videoEndTime;
            }

            // Video Sync jobs completed here ;//
            seduation = durationSecs - seduation;

            ArrayList<VideoData> endTime = new ArrayList<VideoData>();

            String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_GET_READY), MP4_FORMAT);
            clipAudioTrack = getAudioTrack(soundFilePath);
            audioTracks.add(clipAudioTrack);

            if (startVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(startVideoPath);
                videoStartTime = getTrackTime(clipVideoTrack);
                endTime.add(new VideoData(VIDEO_START, videoStartTime));
                videoTracks.add(clipVideoTrack);
                current = videoStartTime;

            } else {
                // With no start clip, current begins at one loop's length, so the first rep marker
                // falls after the second loop.
                clipVideoTrack = getVideoTrack(loopVideoPath);
                current = getTrackTime(clipVideoTrack);
            }

            int reps;
            if (mIsDurationBased) {
                reps = (int) Math.round(seduation / loopduration);
            } else {
                reps = getExerciseReps();
            }

            int max = 0;

            for (int i = 4; i >= 1; i--) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP, mDataProgramWorkoutExercise.getExerciseName(), i), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    max = i;
                    break;
                }
            }

            if (max > 0) {
                Random random = new Random();
                int randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP1, mDataProgramWorkoutExercise.getExerciseName(), max, randomNumber), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }

                // Encouragement clips use a fixed count of 30, and the pick is from 1 to 29.
                max = 30;
                randomNumber = random.nextInt(max - 1) + 1;
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_REPETITION_ENCOURAGEMENT, max, randomNumber), MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }
            }

            if (loopVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(loopVideoPath);
                for (int i = 1; i <= reps; i++) {
                    videoTracks.add(clipVideoTrack);
                    // The marker is added after the loop length. For example, with a 2 s start
                    // clip and a 4 s loop, loop1 falls at 6 and loop2 at 10.
                    current += getTrackTime(clipVideoTrack);
                    endTime.add(new VideoData(String.format(LOOP_D, i), current));
                }
            }

            if (endVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(endVideoPath);
                videoEndTime = getTrackTime(clipVideoTrack);
                current += videoEndTime;
                videoTracks.add(clipVideoTrack);
            }

            // The closing marker is always added, even when there is no end clip, and
            // timeObserver's rep checks do not match it.
            endTime.add(new VideoData(getString(R.string.end), current));
            Random random = new Random();

            if (audioTracks != null && videoTracks != null) {
                loadExerciseVideo(audioTracks, videoTracks);
            }
            mVideoView.setOnPreparedListener(mp -> timeObserver(endTime));
            playBeginExercise();

            mDescriptionPath = "";
            if (exerciseIndex < (mDataProgramWorkoutExercises.size() - 1)) {
                String exName = mDataProgramWorkoutExercises.get(exerciseIndex + 1).getExerciseName().trim();

                max = 0;

                for (int i = 2; i >= 1; i--) {
                    soundFilePath = getResourceAtPath(String.format("Audio-ExerciseDescription-%s-%d-1", exName, i), MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        max = i;
                        break;
                    }
                }

                if (max > 0) {
                    int randomNumber;
                    randomNumber = random.nextInt(Math.max(max - 1, 1)) + 1;
                    mDescriptionPath = getResourceAtPath(String.format("Audio-ExerciseDescription-%s-%d-%d", exName, max, randomNumber), MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                        clipAudioTrack = getAudioTrack(mDescriptionPath);
                        double secs = getTrackTime(clipAudioTrack);
                        int restTime = Integer.parseInt(mDataProgramWorkoutExercise.getExerciseRests()
                                .replace("s", "").replace("min", ""));

                        if (restTime < 5 + secs) {
                            secs = nextCeil(secs, 5);
                            mDataProgramWorkoutExercise.setExerciseRests(String.format("%.0fs", secs));
                        }
                    } else {
                        mDescriptionPath = "";
                    }
                }
            }
        } else {
            playEndWorkout();
            stopTimers();
            if (mWorkoutTimer != null) {
                mWorkoutTimer.cancel();
                mWorkoutTimer = null;
            }
        }
    }

    /**
     * Results build up in order. saveFitnessTest later matches them to exercises by id.
     */
    void addToFitnessResult(Integer exerciseId, String reps, String feedback) {
        mFittestResult.add(new FittestResultModel(exerciseId, reps, feedback));
    }

    /**
     * Saves the fitness test feedback and continues with rest or the next set
     */
    void continuePressed() {
        // Logs the reps chosen on the spinner, records the result for the test log, and hides the
        // feedback view. It then rests, or moves on directly when the rest is "0s".
        saveRep();
        addToFitnessResult(mDataProgramWorkoutExercise.getExerciseUuid(), mRepsItem, mRepsharditem);

        mViewFeedback.setVisibility(View.GONE);
        mMainView.setEnabled(true);
        mLblTime.setVisibility(View.VISIBLE);
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mLblCountDown.setVisibility(View.VISIBLE);
        if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("0s")) {
            incrementSetExercise();
        } else {
            playRest();
        }
    }

    /**
     * Remembers the video position and pauses the workout
     */
    @Override
    protected void onPause() {
        // Saves the video position, stops the music and pauses the workout. onResume only restores
        // the position, so playback waits for the user to press Play.
        super.onPause();
        if (mVideoView != null) {
            lastVideoPosition = mVideoView.getCurrentPosition();
        }

        unloadPlayer();
        pausePressed();
    }

    @Override
    protected void onDestroy() {
        // Timers are stopped before the players are released, so no timer task touches a released
        // player.
        stopTimers();
        if (mWorkoutTimer != null) {
            mWorkoutTimer.cancel();
            mWorkoutTimer = null;
        }
        mBackGroundPlayer.release();
        mForeGroundPlayer.release();
        super.onDestroy();
    }

    /**
     * Sets up the built-in / other music selector of the music view.
     */
    void musicViewActionBar() {

        // Music is paused while "Other" is selected. Otherwise "Built-in" is marked as chosen and
        // the current track is reloaded. The listeners are attached again each time the view
        // opens.
        RelativeLayout musicLayout = (RelativeLayout) findViewById(R.id.musiclayout);
        RelativeLayout otherMusicLayout = (RelativeLayout) findViewById(R.id.otherMusiclayout);
        if (mBtnOther.isSelected()) {
            mBackGroundPlayer.pausePlayBack();
        } else {
            mBtnBuiltIn.setSelected(true);
            mBtnBuiltIn.setTextColor(ContextCompat.getColor(this, R.color.blue));
            mBtnOther.setTextColor(ContextCompat.getColor(this, R.color.white));
            loadPlayer(mBackgroundMusicIndex);
        }

        mBtnBuiltIn.setOnClickListener(v -> {
            mBackGroundPlayer.resumePlayBack();
            if (!mBtnBuiltIn.isSelected()) {
                mBtnBuiltIn.setTextColor(ContextCompat.getColor(this, R.color.blue));
                mBtnOther.setTextColor(ContextCompat.getColor(this, R.color.white));
                musicLayout.setVisibility(View.VISIBLE);
                otherMusicLayout.setVisibility(View.GONE);
                mBtnBuiltIn.setSelected(true);
                mBtnOther.setSelected(false);
            }
        });

        mBtnOther.setOnClickListener(v -> {
            mBackGroundPlayer.pausePlayBack();
            if (!mBtnOther.isSelected()) {
                mBtnBuiltIn.setTextColor(ContextCompat.getColor(this, R.color.white));
                mBtnOther.setTextColor(ContextCompat.getColor(this, R.color.blue));
                musicLayout.setVisibility(View.GONE);
                otherMusicLayout.setVisibility(View.VISIBLE);
                mBtnOther.setSelected(true);
                mBtnBuiltIn.setSelected(false);
            }
        });
    }

    /**
     * System related Method .. Dialog Creation when back pressed
     */
    void showDialog() {
        // The dialog can only be closed with its buttons. Yes posts the workout log and finishes
        // without calling save, so fitness test results and ProgramEngine logging are skipped.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.quit_workout).setCancelable(false)
                .setPositiveButton(getString(R.string.action_yes),
                        (dialog, id) -> {
                            dialog.cancel();
                            postWorkoutLog();
                        })
                .setNegativeButton(R.string.action_no,
                        (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * if user clicked on back button, show dialog.
     */
    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always asks for confirmation through the quit dialog.
        showDialog();
    }

    /**
     * One timeline marker: an event name and the time in seconds from the start of the composed
     * video at which it fires.
     */
    class VideoData {
        public String event;
        public Double time;

        public VideoData(String event, Double time) {
            this.event = event;
            this.time = time;
        }
    }
}
