/*
 * Binds each Notification into a recycled list row, showing the sender avatar, a formatted time,
 * the alert text (styled when tags exist), an optional first image and an icon badge chosen from
 * the type and subtype. A row is painted white when its timestamp is later than the one stored in
 * NotificationDatabase and muted otherwise. Storing a new time and calling notifyDataSetChanged
 * therefore re-highlights rows. getConvertView builds each row view and its listeners once and
 * keeps them in a ViewHolder tag, and getView only rebinds data. The adapter's context must be an
 * AppCompatActivity, because both paths cast it.
 */
package com.tellalio.android.argus.main_menu.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.SpannableTags;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.NotificationBadge;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    /**
     * Used to pull the type and subtype values out of the deep link's type/subtype part when the
     * notification carries no explicit type.
     */
    public static final String TYPE_PREFIX = "type=";
    public static final String SUBTYPE_PREFIX = "subtype=";
    private static final String LOG_TAG = "NotificationAdapter";

    /**
     * Supplies the new/old cutoff and is read on every getView, so an updated timestamp shows
     * after notifyDataSetChanged.
     */
    private NotificationDatabase notificationDatabase;
    private static final int LAYOUT_ID = R.layout.listview_notification_element;

    /**
     * One listener shared by all avatars; it reads the sender ID from the clicked view's tag,
     * which getView sets per position.
     */
    private View.OnClickListener goToUserDetailsActivity = view -> {
        String userID = (String) view.getTag();
        UserDetailsActivity.start((AppCompatActivity) getContext(), view, userID);
    };

    public NotificationAdapter(Context context, List<Notification> notifications, NotificationDatabase notificationDatabase) {
        super(context, LAYOUT_ID, notifications);
        this.notificationDatabase = notificationDatabase;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast throws if the adapter was built with a context that is not an
        // AppCompatActivity.
        convertView = getConvertView(convertView, ((AppCompatActivity) getContext()));
        Notification notification = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Uri uri = API.getUserProfilePictureUrl(notification.getFrom(), getContext().getResources().getDimensionPixelSize(R.dimen.avatar_size_notification));

        PicassoHttps.buildAvatarRequest(
                uri,
                holder.avatar);
        // Rows are recycled, so the sender ID tag must be rebound for every position before an
        // avatar click reads it.
        holder.avatar.setTag(notification.getFrom());

        holder.timestamp.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(notification.getTimestamp())));
        // With tags, SpannableTags builds styled text around the alert; without them the alert is
        // shown as plain text.
        if (!notification.getTags().isEmpty()) {
            holder.message.setText(SpannableTags.build(String.valueOf(notification.getAps().getAlert()), notification.getTags(), false));
        } else {
            holder.message.setText(String.valueOf(notification.getAps().getAlert()));
        }

        // The row's listener was created once with the view, so it is repointed at this
        // notification's URL each bind.
        holder.notificationClickListener.setUrl(notification.getURL());
        
        // Only the first image is shown; with none the view is set to GONE, so a recycled row
        // cannot keep a stale picture.
        if (notification.getImages() != null && !notification.getImages().isEmpty()) {
            String mainImage = notification.getImages().get(0);
            PicassoHttps.getInstance().load(mainImage).fit().centerCrop().into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // Example: stored close time 1000; a notification at 1500 gets white, and one at 1000 or
        // earlier gets the muted colour.
        if (notification.getTimestamp() > notificationDatabase.getTimestamp()) {
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.newsfeed_comment_background));
        }

        // Cleared first so a recycled row shows no leftover badge when no activity definition is
        // found below.
        holder.notificationBadge.setText("");
        holder.notificationBadge.setVisibility(View.GONE);
        
        String type = notification.getType();
        String subType = notification.getSubtype();

        String typeSubTypeValue = DeepLinkUtils.getTypeSubTypeString(notification.getURL());
        // The URL is parsed only when there is no explicit type; in that case the subtype also
        // comes from the URL, replacing any explicit one.
        if (type == null) {
            if (!TextUtils.isEmpty(typeSubTypeValue)) {
                type = DeepLinkUtils.getPrefixFromPart(TYPE_PREFIX, typeSubTypeValue);
                subType = DeepLinkUtils.getPrefixFromPart(SUBTYPE_PREFIX, typeSubTypeValue);
            } else {
                Log.w(LOG_TAG, "Could not extract type from notification: " + notification);
            }
        }

        if (type != null) {
            // The badge shows the glyph that ArgusIconMap maps to the definition's icon name,
            // filled with the definition's colour.
            ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subType);
            if (activityDefinition != null) {
                String activityIcon = activityDefinition.getIcon();
                holder.notificationBadge.setText(ArgusIconMap.getInstance().get(activityDefinition.getIcon()).toString());
                holder.notificationBadge.setVisibility(View.VISIBLE);
                holder.notificationBadge.setFillColor(activityDefinition.getIconColor());
            } else {
                Log.e(LOG_TAG, "Could not get activity definition for notification: " + notification);
            }
        }

        return convertView;
    }

    /**
     * Inflates with the application context and no parent, then binds the click listener to the
     * given activity; a non-null convertView is returned untouched.
     */
    private View getConvertView(View convertView, AppCompatActivity actionBarActivity) {
        if (convertView == null) {
            convertView = LayoutInflater.from(ApplicationContextProvider.getApplicationContext())
                    .inflate(R.layout.listview_notification_element, null);
            ViewHolder holder = new ViewHolder();

            holder.avatar = (HexImageView) convertView.findViewById(R.id.listview_notification_avatar);
            holder.message = (TextView) convertView.findViewById(R.id.listview_notification_message);
            holder.timestamp = (TextView) convertView.findViewById(R.id.listview_notification_timestamp);
            holder.notificationBadge = (NotificationBadge) convertView.findViewById(R.id.listview_notification_badge);
            holder.image = (ImageView) convertView.findViewById(R.id.listview_notification_avatar_image);

            // Set once at inflation because the colour does not depend on the item.
            holder.timestamp.setTextColor(ContextCompat.getColor(actionBarActivity, R.color.black_50_alpha));

            holder.notificationClickListener = new NotificationClickListener(actionBarActivity);
            convertView.setOnClickListener(holder.notificationClickListener);
            holder.avatar.setOnClickListener(goToUserDetailsActivity);

            convertView.setTag(holder);
        }

        return convertView;
    }

    /**
     * Caches the row's child views and its click listener so rebinding skips findViewById.
     */
    private static class ViewHolder {
        HexImageView avatar;
        TextView message;
        TextView timestamp;
        NotificationBadge notificationBadge;
        ImageView image;
        NotificationClickListener notificationClickListener;
    }

    /**
     * Holds the activity weakly so that a row's listener does not keep the activity reachable.
     */
    private static class NotificationClickListener implements View.OnClickListener {

        private Uri uri;
        private WeakReference<Activity> weakActivity;

        public NotificationClickListener(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        public void setUrl(final String url) {
            uri = Uri.parse(url);
        }

        @Override
        public void onClick(View view) {
            // Does nothing until setUrl has run, or after the activity has been collected.
            if (uri != null) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    ParseDeepLinkActivity.launchDeepLinkActivity(activity, uri);
                }
            }
        }
    }
}
