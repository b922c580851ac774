/*
 * Wraps the workout-plan server calls behind one shared instance. Each public method builds an API
 * request and sends it through API.getInstance().asyncCallRequest. The callback then either writes
 * the result into the TPUserSettings held by WorkoutPlansPreferences or hands it to a listener
 * from the three nested interfaces. Settings are changed by reading TPUserSettings, setting fields
 * and storing the object back with setTPUserSettings. The cancel, check-state, log and update
 * calls read the schedule id from WorkoutPlansManager at call time. downloadNextWorkout reads the
 * state that checkState stores in settings, and failed workout logs are queued for
 * processWorkoutQueue to retry.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.DataProgramWorkouts;
import com.tellalio.android.argus.api.model.WorkoutPlanActiveScheduleModel;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.tellalio.android.argus.api.model.WorkoutPlanPostServerModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.DataProgramWorkoutsRequest;
import com.tellalio.android.argus.api.request.FreePlayWorkoutsRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanActiveScheduleRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanCancelProgramRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanCheckStateRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadNextWorkoutDetailRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadNextWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanLogWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanPostServerRequest;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class makes all the requests for fetching data program.
 *
 */
public class ProgramEngine {

    private static final String TAG = ProgramEngine.class.getSimpleName();
    /**
     * Preference key written by getSubscription: it is set to true for premium users and removed
     * otherwise, so an absent key means not subscribed.
     */
    public static final String SUBSCRIBED = "subscribed";

    public static final  String HOST = "static.workouts.example";
    public static final String URL_SITE = "https://" + HOST;
    public static final String ACCOUNT_ID = "1";
    /**
     * Base for content requests; both fetch methods pass it through
     * SecretSettingsPreferences.getContentUrl and parse the result as the request Uri.
     */
    public static final String PROGRAM_URL = "https://images.workouts.example/workout_programs/";
    public static final String PROGRAM_ASSET_URL = PROGRAM_URL + "assets_android/";
    /**
     * Same value as PROGRAM_ASSET_URL under a second name.
     */
    public static final String PROGRAM_DOWNLOAD_URL = PROGRAM_ASSET_URL;
    public static String assset_zip_name = "audio_assets_mp4.zip";
    public static String EXCEPTION_NO_ACTIVE_SCHEDULE = "No active schedule";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ProgramEngine sharedInstance = null;
    /**
     * Count of logWorkout calls started by processWorkoutQueue whose callbacks have not returned
     * yet; it is static, so every call of processWorkoutQueue shares it.
     */
    static int i = 0;
    /**
     * getSubscription returns this field, not the flag it reports to its listener.
     */
    private boolean success=false;
    /**
     * Holds the workout from the first step of downloadNextWorkout until the details request
     * finishes; as a field of the singleton, overlapping downloads share it.
     */
    DataProgramWorkout work = null;

    private ProgramEngine() {
    }

    public static ProgramEngine getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ProgramEngine();
        }
        return sharedInstance;
    }

    /**
     * Fetches the active schedule and mirrors it into the stored settings, using the first entry
     * of the response data and ignoring later ones. With no entry, every schedule setting is
     * cleared and the listener gets failure with EXCEPTION_NO_ACTIVE_SCHEDULE, so callers can tell
     * that case from a network error by its message.
     */
    public void getSchedule(final ScheduleListener schedule) {
        API.getInstance().asyncCallRequest(new WorkoutPlanActiveScheduleRequest(), new API.OnAPIAsyncResponse<WorkoutPlanActiveScheduleModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<WorkoutPlanActiveScheduleModel> apiRequest, WorkoutPlanActiveScheduleModel response) {
                Log.v(TAG, "response inside getschedule " + response);
                ActiveScheduleData activeData = null;
                try {
                    // A null or empty data list leaves activeData null and takes the clearing
                    // branch below.
                    if (response.getData() != null && response.getData().size() > 0) {
                        activeData = response.getData().get(0);
                    }
                    if (activeData != null) {
                        TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                        DataProgram prog = new DataProgram();
                        prog.setProgramId(activeData.getProgramId());
                        // serverId is the decimal text of the program id; for example, 1234
                        // becomes "1234".
                        prog.serverId = String.format("%d", activeData.getProgramId());
                        prog.programName = activeData.getProgramName();
                        prog.programDescription = activeData.getProgramDesc();
                        settings.setProg(prog);
                        // Days are stored as their toString text, not as a list.
                        settings.setScheduleDays(activeData.getDays().toString());
                        settings.setGoal(activeData.getGoal());
                        settings.setWorkoutExperience(activeData.getExperience());
                        // The start date must match this exact pattern, as in
                        // "2020-01-06T08:00:00Z". The 'Z' is matched as a literal, so the
                        // formatter is set to UTC explicitly. A parse
                        // failure lands in the catch below and reaches the listener as a failure.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = sdf.parse(activeData.getStartDate());
                        // Stored as epoch milliseconds; for example, 2020-01-06T08:00:00Z becomes
                        // 1578297600000.
                        settings.setScheduleStartDate(date.getTime());
                        settings.setScheduleData(activeData);
                        settings.setScheduleId(activeData.getId());
                        // Settings are written back only after every field, including the parsed
                        // date, has been set; a parse failure skips both this save and the success
                        // call.
                        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                        schedule.success(activeData);
                    } else {
                        // Every schedule field is nulled so that no earlier program, days or start
                        // date remain once the server reports no active schedule.
                        TPUserSettings setttings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                        setttings.setScheduleId(null);
                        setttings.setScheduleDays(null);
                        setttings.setGoal(null);
                        setttings.setWorkoutExperience(null);
                        setttings.setScheduleData(null);
                        setttings.setProg(null);
                        setttings.setScheduleStartDate(null);
                        WorkoutPlansPreferences.getInstance().setTPUserSettings(setttings);
                        schedule.failure(new Exception(EXCEPTION_NO_ACTIVE_SCHEDULE));
                    }
                } catch (Exception e) {
                    schedule.failure(e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<WorkoutPlanActiveScheduleModel> apiRequest, APIException exception) {
                Log.w(TAG, "Exception in API failure: WorkoutplanActiveSchedule", exception);
                schedule.failure(exception);
            }
        });
    }

    /**
     * Sends the stored settings to the server. Method POST creates a schedule at the collection
     * path, and any other method targets the current schedule id. On a valid response the upload
     * field in settings is cleared and saved before success is called. The API callbacks skip a
     * null listener.
     */
    public void postToServer(String method, final POSTListener pschedule) {
        try {
            final TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            String url;
            // The match ignores case, so "post" also takes the create path; "PUT" with schedule id
            // 42 gives /programs/v1/schedules/42.
            if (method.equalsIgnoreCase("POST")) {
                url = String.format("/programs/v1/schedules");
            } else {
                url = String.format("/programs/v1/schedules/%s", WorkoutPlansManager.getInstance().getScheduleId());
            }
            API.getInstance().asyncCallRequest(new WorkoutPlanPostServerRequest(url, method, dicSettings), new API.OnAPIAsyncResponse<WorkoutPlanPostServerModel>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<WorkoutPlanPostServerModel> apiRequest, WorkoutPlanPostServerModel response) {
                    try {
                        // A null or invalid response is reported as a failure.
                        if (response == null) {
                            if (pschedule != null) {
                                pschedule.failure(new Exception("Error occurred"));
                            }
                        } else if (response.isValid()) {
                            // Clearing the upload field only after a valid response keeps the
                            // pending changes in settings when the request fails or is rejected.
                            dicSettings.setUpload(null);
                            WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                            if (pschedule != null) {
                                pschedule.success(response);
                            }
                        } else if (pschedule != null) {
                            pschedule.failure(new Exception("Error occurred"));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception while processing Success response - APIRequest<WorkoutPlanPostServerModel> ", e);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<WorkoutPlanPostServerModel> apiRequest, APIException exception) {
                    Log.w(TAG, "APIRequestFailure WorkoutPlanPostServerRequest", exception);
                    if (pschedule != null) {
                        pschedule.failure(exception);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Exception while post to server", e);
            pschedule.failure(e);
        }
    }

    /**
     * Retries every queued workout id by calling logWorkout once per entry. The shared counter i
     * goes up per request and down in each callback. When it drops to zero or below, the entries
     * still in array are added back through addWorkoutToQueue. For example, with queue [a, b], i
     * becomes 2; if a succeeds and b fails, array becomes [b], and after the second callback i is
     * 0 and b is added again. An empty queue sends no request and re-adds nothing.
     */
    public void processWorkoutQueue(Context context) {
        // The callbacks change this list in place, and the final add-back stores what remains of
        // it.
        final ArrayList<String> array = WorkoutPlansPreferences.getInstance().getWorkoutQueue();
        // The loop iterates a copy, so success callbacks can remove entries from array.
        for (final String s : new ArrayList<>(array)) {
            i++;
            logWorkout(new SubscriptionListener() {
                @Override
                public void success(boolean success) {
                    array.remove(s);
                    // Decremented in both callbacks so the add-back runs once the last outstanding
                    // request has answered.
                    i--;
                    if (i <= 0) {
                        // The entries not logged yet are stored again, one queue item each.
                        for (String r : array) WorkoutPlansPreferences.getInstance().addWorkoutToQueue(r);
                    }
                }

                @Override
                public void failure(Exception error) {
                    i--;
                    if (i <= 0) {
                        for (String r : array) WorkoutPlansPreferences.getInstance().addWorkoutToQueue(r);
                    }
                }
            }, context, s);
        }
    }

    /**
     * Cancels the schedule whose id WorkoutPlansManager holds at call time. Any server response,
     * true or false, is reported as success(true); only a request failure reaches failure.
     */
    public void cancelProgram(final SubscriptionListener listener) {
        API.getInstance().asyncCallRequest(new WorkoutPlanCancelProgramRequest(WorkoutPlansManager.getInstance().getScheduleId()), new API.OnAPIAsyncResponse<Boolean>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<Boolean> apiRequest, Boolean response) {
                Log.v(TAG, "response inside cancelProgram: " + response.toString());
                listener.success(true);
            }

            @Override
            public void onAPIRequestFailure(APIRequest<Boolean> apiRequest, APIException exception) {
                Log.w(TAG, "onAPIRequestFailure exception", exception);
                listener.failure(exception);
            }
        });
    }

    /**
     * Fetches the server-side state of the current schedule and stores the whole model in
     * settings. downloadNextWorkout later reads that stored state to find which workout to fetch.
     */
    public void checkState(final SubscriptionListener listener) {
        Log.v(TAG, "schedule id check state : " + WorkoutPlansManager.getInstance().getScheduleId());
        API.getInstance().asyncCallRequest(new WorkoutPlanCheckStateRequest(WorkoutPlansManager.getInstance().getScheduleId()), new API.OnAPIAsyncResponse<WorkoutPlanCheckStateModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<WorkoutPlanCheckStateModel> apiRequest, WorkoutPlanCheckStateModel response) {
                Log.v(TAG, "onAPIRequestSuccess response : " + response.toString());
                try {
                    TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                    settings.setState(response);
                    WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                    listener.success(true);
                } catch (Exception e) {
                    listener.failure(e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<WorkoutPlanCheckStateModel> apiRequest, APIException exception) {
                Log.w(TAG, "onAPIRequestFailure WorkoutPlanCheckStateRequest Exception ", exception);
                listener.failure(exception);
            }
        });
    }

    /**
     * Records the premium flag under SUBSCRIBED in the app preferences, then reports it:
     * success(true) for premium and success(false) otherwise. The listener never receives failure
     * here.
     */
    public boolean getSubscription(boolean isPremium, SubscriptionListener listener, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), 0);
        if(isPremium){
            // commit writes synchronously, so the stored value is in place before the listener
            // runs.
            prefs.edit().putBoolean(SUBSCRIBED, true).commit();
            listener.success(true);
        }else{
            prefs.edit().remove(SUBSCRIBED).commit();
            listener.success(false);
        }
        return success;
    }


    /**
     * Logs the workout WorkoutPlansManager currently holds; when there is none, a null id is
     * passed, and the overload sends nothing and never calls the listener.
     */
    public void logWorkout(final SubscriptionListener listener, final Context context) {
        DataProgramWorkout current = WorkoutPlansManager.getInstance().getCurrentWorkout();
        logWorkout(listener, context, current != null ? current.getId() : null);
    }

    /**
     * Logs the given workout of the active schedule; on failure it is queued for
     * processWorkoutQueue.
     */
    public void logWorkout(final SubscriptionListener listener, final Context context, final String workoutId) {
        // A null id sends no request and calls neither listener method.
        if (workoutId != null) {
            final String scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
            if(WorkoutPlansManager.getInstance()==null){
                WorkoutPlansManager.initialize(context);
            }
            API.getInstance().asyncCallRequest(new WorkoutPlanLogWorkoutRequest(scheduleId, workoutId), new API.OnAPIAsyncResponse<Boolean>() {
                // Preference key removed after a successful log, from the same preference file
                // that holds SUBSCRIBED.
                public static final String WORKOUT_QUEUE = "workout_queue";

                @Override
                public void onAPIRequestSuccess(APIRequest<Boolean> apiRequest, Boolean response) {
                    try {
                        Log.v(TAG, "onAPIRequestSuccess WorkoutPlanLogWorkoutRequest: " + response.toString());
                        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), 0);
                        // apply writes in the background, unlike the commit used in
                        // getSubscription.
                        prefs.edit().remove(WORKOUT_QUEUE).apply();
                        listener.success(true);
                    } catch (Exception e) {
                        // An exception here, including one from the listener, is only logged, and
                        // failure is not reported for it.
                        Log.w(TAG, "Exception while processing success response of WorkoutPlanLogWorkoutRequest ", e);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<Boolean> apiRequest, APIException exception) {
                    Log.w(TAG, "onAPIRequestFailure in WorkoutPlanLogWorkoutRequest Exception: ", exception);
                    try {
                        // On failure the workout id is queued for processWorkoutQueue to
                        // retry. If queuing throws, failure is delivered twice: once with that
                        // exception and once with the API exception.
                        WorkoutPlansPreferences.getInstance().addWorkoutToQueue(workoutId);
                    } catch (Exception e) {
                        Log.e(TAG, "onAPIRequestFailure in WorkoutPlanLogWorkoutRequest Exception", e);
                        listener.failure(e);
                    }
                    listener.failure(exception);
                }
            });
        }
    }


    /**
     * A two-step download: the workout itself first, then its "<id>/details" exercises. Settings
     * are saved only after both succeed. Nothing happens without a stored state and workout id,
     * and a failure of the first request is reported to the listener.
     */
    public void downloadNextWorkout(final SubscriptionListener listener, final Context context) {
        try {
            final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            if (settings.getState() != null) {
                final WorkoutPlanCheckStateModel dicState = settings.getState();
                if (dicState.getWorkout() != null) {
                    // The workout field of the state is the request id and, with "/details"
                    // appended, the detail path; for an id w1 the second request asks for
                    // w1/details.
                    API.getInstance().asyncCallRequest(new WorkoutPlanDownloadNextWorkoutRequest(dicState.getWorkout()), new API.OnAPIAsyncResponse<DataProgramWorkout>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> apiRequest, DataProgramWorkout response) {
                            try {
                                // Kept in the work field so the nested callback can attach the
                                // exercises before saving.
                                work = response;
                                API.getInstance().asyncCallRequest(new WorkoutPlanDownloadNextWorkoutDetailRequest(String.format("%s/details", dicState.getWorkout())), new API.OnAPIAsyncResponse<WorkoutPlanDownloadNextWorkoutDetailModel>() {
                                    @Override
                                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> apiRequest, WorkoutPlanDownloadNextWorkoutDetailModel response) {
                                        try {
                                            // With no exercises in the details, the workout is
                                            // still saved as current, with only what the first
                                            // response carried.
                                            if (response.getWorkoutExercises() != null && response.getWorkoutExercises().size() > 0) {
                                                work.setWorkoutExerciseses(response.getWorkoutExercises());
                                                response.getWorkoutExercises();
                                            }
                                            // settings is the object read before the first
                                            // request; it is saved here together with the new
                                            // current workout.
                                            settings.setCurrentWorkout(work);
                                            WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                                            listener.success(true);
                                        } catch (Exception e) {
                                            listener.failure(e);
                                        }
                                    }

                                    @Override
                                    public void onAPIRequestFailure(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> apiRequest, APIException exception) {
                                        Log.w(TAG, "onAPIRequestFailure  WorkoutPlanDownloadNextWorkoutRequest Exception: ", exception);
                                        listener.failure(exception);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "Exception while downloadNextWorkout: ", e);
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<DataProgramWorkout> apiRequest, APIException exception) {
                            Log.e(TAG, "onAPIRequestFailure  WorkoutPlanDownloadNextWorkoutRequest Exception: ", exception);
                            listener.failure(exception);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Errors while reading settings are logged and not reported to the listener.
            Log.e(TAG, "Exception while downloadNextWorkout: ", e);
        }
    }

    /**
     * Ensures that workoutlist available with user.
     *
     * @param handler handle the response
     */
    public void fetchDataProgramWorkouts(final IDataProgramWorkoutsHandler handler) {
        // The list path is fixed and resolved against the content base built from PROGRAM_URL.
        final String path = "freeplay-workouts/freeplay_list.json";
        final Uri uri = Uri.parse(SecretSettingsPreferences.getInstance(handler.getContext()).getContentUrl(PROGRAM_URL));
        // The loading dialog is shown before the request and cleared in either callback.
        handler.getDialog().setMessage(handler.getContext().getString(R.string.loading));
        handler.getDialog().show();
        API.getInstance().asyncCallRequest(uri, new DataProgramWorkoutsRequest(path), new API.OnAPIAsyncResponse<DataProgramWorkouts>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<DataProgramWorkouts> apiRequest, DataProgramWorkouts response) {
                try {
                    if(handler!=null){
                                // The handler gets the parsed list, and the dialog is cleared only
                                // while it still exists.
                                handler.setWorkoutList(response.getDataProgramWorkouts());
                                if (handler.getDialog() != null) {
                                    handler.clearDialog();
                                }
                            }
                } catch (Exception e) {
                    Log.e(TAG, "Exception :", e);
                }
            }
            @Override
            public void onAPIRequestFailure(APIRequest<DataProgramWorkouts> apiRequest, APIException exception) {
                try {
                    if(handler!=null){
                        // On failure the handler receives null instead of a list, so
                        // setWorkoutList must accept null.
                        handler.setWorkoutList(null);
                        handler.clearDialog();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception :", e);
                }
            }
        });
    }

    /**
     * Fetch the workout details for workouts that were already fetched.
     *
     * @param handler             program workout handler
     * @param dataProgramWorkout dataProgramWorkout
     */
    public void fetchDataProgramWorkoutDetail(final IDataProgramWorkoutsHandler handler, final DataProgramWorkout dataProgramWorkout) {
        final Uri uri = Uri.parse(SecretSettingsPreferences.getInstance(handler.getContext()).getContentUrl(PROGRAM_URL));
        // The detail file is the workout's uuid plus .json under freeplay-workouts; uuid abc gives
        // freeplay-workouts/abc.json.
        final String path = "freeplay-workouts/" + dataProgramWorkout.uuid + ".json";
        handler.getDialog().setMessage(handler.getContext().getString(R.string.loading));
        handler.getDialog().show();
        // The request is given the application context rather than the handler's context.
        API.getInstance().asyncCallRequest(uri, new FreePlayWorkoutsRequest(path,handler.getContext().getApplicationContext()), new API.OnAPIAsyncResponse<DataProgramWorkout>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> apiRequest, DataProgramWorkout response) {
                try {
                    if(handler!=null){
                        // Only the exercise list is copied onto the caller's object, and that
                        // object is passed back; other fields of the response are dropped.
                        dataProgramWorkout.exerciseList = response.exerciseList;
                        handler.clearDialog();
                        // The callback is skipped when the handler no longer has a context, though
                        // the dialog has already been cleared.
                        if (handler.getContext() != null) {
                            handler.onFetchDataProgramWorkoutDetails(dataProgramWorkout);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing  success response of FreePlayWorkoutsRequest :", e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<DataProgramWorkout> apiRequest, APIException apiException) {
                try {
                    if(handler!=null){
                        handler.clearDialog();
                        if (handler.getContext() != null) {
                            // On failure no handler callback runs; the manager's failedConnection
                            // is called instead.
                            WorkoutPlansManager.getInstance().failedConnection(handler.getContext());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing failure response of FreePlayWorkoutsRequest:", e);
                }
            }

        });

    }

    /**
     * Reports getSchedule's outcome: the first active schedule, or the exception, including the
     * no-schedule case.
     */
    public interface ScheduleListener {
        void success(ActiveScheduleData schedule);

        void failure(Exception error);
    }

    /**
     * Used by postToServer; success carries the server's response model.
     */
    public interface POSTListener {
        void success(APIObject schedule);

        void failure(Exception error);
    }

    /**
     * Shared by the cancel, state, subscription, log and download methods. The boolean is the
     * premium flag in getSubscription and true in the others.
     */
    public interface SubscriptionListener {
        void success(boolean success);

        void failure(Exception error);
    }




}
