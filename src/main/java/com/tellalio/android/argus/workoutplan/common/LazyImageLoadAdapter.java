/*
 * Adapter that fills one list row per DataProgramWorkout. Each row shows the duration and
 * calories, a background image loaded through PicassoHttps, and a lock icon chosen by the plan
 * type. The Activity is held weakly, and if it has been collected, getView returns convertView
 * unchanged, which may be null. A row click calls the AdpaterListerner with the row position and
 * its workout, so the listener has to be set before rows are tapped.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LazyImageLoadAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * The plan type is compared with this value ignoring case, so "UNSUB" also shows the locked
     * icon.
     */
    private static final String UNSUB = "unsub";
    /**
     * A weak reference lets the Activity be collected even while the list still holds this
     * adapter.
     */
    private WeakReference<Activity> mWeakActivity;

    private static final String FREEPLAY_BACKGROUNDS = "freeplay-backgrounds";
    private ArrayList<DataProgramWorkout> mDataProgramWorkouts;
    /**
     * Overwritten on every getView call, so it only reflects the row bound most recently. Click
     * handling looks the workout up by position instead.
     */
    private DataProgramWorkout mDataProgramWorkout;
    private String mPlanType;

    private AdpaterListerner mAdpaterListerner;
    public interface AdpaterListerner {
        void onItemClick(int position, DataProgramWorkout dataProgramWorkout);
    }

    public AdpaterListerner getAdpaterListerner() {
        return mAdpaterListerner;
    }

    public void setAdpaterListerner(AdpaterListerner adpaterListerner) {
        mAdpaterListerner = adpaterListerner;
    }

    public LazyImageLoadAdapter(Activity activity, ArrayList<DataProgramWorkout> d, String planType) {
        if (activity == null) {
            throw new NullPointerException("Activity cannot be null!");
        }
        mWeakActivity = new WeakReference<>(activity);
        mDataProgramWorkouts = d;
        mPlanType = planType;
    }


    @Override
    public int getCount() {
        // A null list shows as zero rows, so no lookups run in getView.
        return mDataProgramWorkouts != null ? mDataProgramWorkouts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the workout, and callers get the workout through the
        // item-click listener.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Row clicks do not come here; they are handled by the OnItemClickListener attached in
     * getView.
     */
    @Override
    public void onClick(View arg0) {

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Activity activity = (Activity) mWeakActivity.get();
        if (activity != null) {
            ViewHolder holder;
            // The row is inflated only when no recycled view is offered. Its child views are
            // looked up once and cached in the view's tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                vi = layoutInflater.inflate(R.layout.cell_subs_main_view, parent, false);
                holder = new ViewHolder();
                holder.workout_met = (TextView) vi.findViewById(R.id.workoutMet);
                holder.workout_calorie = (TextView) vi.findViewById(R.id.workoutCalories);
                holder.image = (ImageView) vi.findViewById(R.id.mainImg);
                holder.lockimg = (ImageView) vi.findViewById(R.id.lockImg);
                vi.setTag(holder);
            } else
                holder = (ViewHolder) vi.getTag();

            mDataProgramWorkout = mDataProgramWorkouts.get(position);


            // Splits the duration, which is in minutes. For 95, hours is 1 and minutes is 35,
            // giving "1 hour 35 mins". For 60, minutes is 0, so the else branch prints "60 mins".
            // For 45, hours is 0 and the text is "45 mins".
            int hours = mDataProgramWorkout.workoutDuration / 60;
            int minutes = mDataProgramWorkout.workoutDuration - hours * 60;

            if (hours > 0 && minutes > 0) {
                holder.workout_calorie.setText(String.format("%d hour %d mins, %s cal",
                        hours, minutes, mDataProgramWorkout.calories));
            } else {
                holder.workout_calorie.setText(String.format("%d mins, %s cal",
                        mDataProgramWorkout.workoutDuration, mDataProgramWorkout.calories));
            }
            ImageView image = holder.image;

            // The image is named after the workout uuid, and the URL goes through getContentUrl
            // before Picasso loads it into the row.
            String URL = "http://fitness-buddy-images-v2.0.s3.amazonaws.com/workout_programs/" +
                    FREEPLAY_BACKGROUNDS + File.separator + mDataProgramWorkout.uuid + ".jpg";


            PicassoHttps.getInstance()
                    .load(SecretSettingsPreferences.getInstance(activity).getContentUrl(URL))
                    .into(image);

            // Any plan type other than "unsub", ignoring case, shows the unlocked icon.
            if (mPlanType.equalsIgnoreCase(UNSUB)) {
                Drawable drawable = ResourcesCompat.getDrawable(((Activity) activity).getResources(), R.drawable.playpen_locked, ((Activity) activity).getTheme());
                holder.lockimg.setImageDrawable(drawable);
            } else {
                Drawable drawable = ResourcesCompat.getDrawable(((Activity) activity).getResources(), R.drawable.playpen_unlocked, ((Activity) activity).getTheme());
                holder.lockimg.setImageDrawable(drawable);
            }

            // A new listener is attached on every bind, capturing the current position. A recycled
            // view therefore reports the row it now shows, not the one it was built for.
            vi.setOnClickListener(new OnItemClickListener(position));
        }

        return vi;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            mAdpaterListerner.onItemClick(mPosition, mDataProgramWorkouts.get(mPosition));
        }
    }

    /**
     * Caches the row's child views so findViewById runs only once for each inflated row.
     */
    public static class ViewHolder {
        public TextView workout_met;

        public TextView workout_calorie;
        public ImageView image;
        ImageView lockimg;
    }

}
