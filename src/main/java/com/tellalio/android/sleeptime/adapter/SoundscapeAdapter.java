/*
 * Binds a list of soundscape wrappers to rows, each showing an image, title, caption, preview
 * button, radio button, premium crown and a play, pause or download control with a progress bar.
 * Instances come only from Builder, which collects the list, context, premium flag and listener
 * and passes them to the private constructor. Taps in a row are sent to the listener: preview to
 * onItemClick, the radio button to onItemChoosen, and the crown to onCrownClicked. setPremium
 * changes the flag for rows bound afterwards.
 */
package com.tellalio.android.sleeptime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;
import com.tellalio.android.sleeptime.activity.SleepTimeSoundscapesActivity;
import com.tellalio.android.sleeptime.viewholder.SoundscapeViewHolder;

import java.util.List;

public class SoundscapeAdapter extends BaseAdapter {

    /**
     * Keys passed to ArgusIconMap to get the glyph shown on the action control.
     */
    public static final String PLAY = "play";
    public static final String PAUSE = "pause";
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private List<SoundscapeDataItemWrapper> mSoundscapeMusicModel;
    private final Context context;
    private boolean isPremium;
    private SleepTimeSoundscapesActivity.AdapterListener listener;

    @Override
    public int getCount() {
        return mSoundscapeMusicModel != null ? mSoundscapeMusicModel.size() : 0;
    }

    @Override
    public SoundscapeDataItemWrapper getItem(int position) {
        return mSoundscapeMusicModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Private, so Builder.build is the only way to create an adapter.
     */
    private SoundscapeAdapter(
            List<SoundscapeDataItemWrapper> musicModel,
            Context context,
            boolean isPremium,
            SleepTimeSoundscapesActivity.AdapterListener listener) {
        this.mSoundscapeMusicModel = musicModel;
        this.context = context;
        this.isPremium = isPremium;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SoundscapeViewHolder holder;
        if (convertView == null) {
            holder = new SoundscapeViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.st_soundscape_list_row,
                    null);
            // ButterKnife fills the holder's annotated view fields once, from the freshly inflated
            // row, before the holder is cached in the tag.
            ButterKnife.bind(holder, convertView);

            convertView.setTag(holder);
        } else {
            holder = (SoundscapeViewHolder) convertView.getTag();
        }

        final SoundscapeDataItemWrapper wrapper = getItem(position);

        String img = wrapper.item.getImage();
        PicassoHttps.getInstance()
                .load(img)
                .transform(new BitmapBorderTransformation(0, 0))
                .into(holder.musicImg);

        holder.title.setText(wrapper.item.getTitle());
        holder.description.setText(wrapper.item.getCaption());

        // Listeners are set again on every bind, so a recycled row reports its current wrapper
        // rather than the one it first showed.
        holder.preview.setOnClickListener(view -> {
            listener.onItemClick(wrapper);
        });

        holder.premiumCrown.setText(ArgusIconMap.getInstance().get("premium"));

        // The first row always shows its radio button and never the crown, whatever the premium
        // flag; other rows show the radio button for premium users and the crown otherwise.
        if (position == 0) {
            holder.separater1.setVisibility(View.VISIBLE);
            holder.separater.setVisibility(View.GONE);
            holder.radioBtn.setVisibility(View.VISIBLE);
            holder.premiumCrown.setVisibility(View.GONE);
        } else {
            if (isPremium) {
                //premium user
                holder.radioBtn.setVisibility(View.VISIBLE);
                holder.premiumCrown.setVisibility(View.GONE);
            } else {
                //not premium user
                holder.separater1.setVisibility(View.GONE);
                holder.separater.setVisibility(View.VISIBLE);
                holder.premiumCrown.setVisibility(View.VISIBLE);
                holder.radioBtn.setVisibility(View.GONE);
            }
        }

        // A progress of -1 means no download is running: the control shows pause while the item is
        // active and play when its file exists, and download when it does not. Any other value
        // shows the bar at that value with the play glyph; for example, 40 shows the bar at 40.
        if (wrapper.progress == -1) {
            // hide indicator
            String actionBtn;
            if (wrapper.item.fileExists()) {
                actionBtn = wrapper.isActive() ? PAUSE : PLAY;
            } else {
                actionBtn = "download";
            }

            holder.playPauseDownload.setText(ArgusIconMap.getInstance().get(actionBtn));
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // show indicator
            holder.playPauseDownload.setText(ArgusIconMap.getInstance().get(PLAY));
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(wrapper.progress);
        }

        holder.radioBtn.setOnClickListener(v -> listener.onItemChoosen(wrapper));
        // The checked state is reset from the wrapper on every bind, so recycled rows do not keep
        // a stale selection.
        holder.radioBtn.setChecked(wrapper.isChecked());
        holder.premiumCrown.setOnClickListener(view -> listener.onCrownClicked());

        return convertView;
    }

    /**
     * Rows already on screen keep their old state until they are bound again, for example after
     * notifyDataSetChanged.
     */
    public void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    /**
     * Setters return the builder so calls can be chained; any field left unset reaches the adapter
     * as null or false.
     */
    public static class Builder {
        private List<SoundscapeDataItemWrapper> mMusicModel;
        private Context mContext;
        private boolean mIsPremium;
        private SleepTimeSoundscapesActivity.AdapterListener mListener;


        public Builder setMusicModel(List<SoundscapeDataItemWrapper> musicModel) {
            mMusicModel = musicModel;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setIsPremium(boolean isPremium) {
            mIsPremium = isPremium;
            return this;
        }

        public Builder setListener(SleepTimeSoundscapesActivity.AdapterListener listener) {
            mListener = listener;
            return this;
        }

        public SoundscapeAdapter build() {
            return new SoundscapeAdapter(mMusicModel, mContext, mIsPremium, mListener);
        }
    }
}
