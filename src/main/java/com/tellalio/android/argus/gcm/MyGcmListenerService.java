package com.tellalio.android.argus.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Aps;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.Observer;
import com.facebook.FacebookSdk;
import com.facebook.notifications.NotificationsManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * @brief Recieve push notification from gcm.
 * If message is not silent - then show notification to user.
 * Also inform clients to reload data from server if "data_changed" extra is provided in push(used in silent notifications)
 */
public class MyGcmListenerService extends GcmListenerService {
    /**
     * Extras type
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    private static final String LOG_TAG = "MyGcmListenerService";
    private static final String DATA_CHANGED_KEY = "data_changed";

    public static final String SHARED_PREFERENCES_NAME = "GcmNotifications";
    public static final String SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS = "OtherNotificationsIds";
    public static final String SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES = "NewSocialMessages";
    public static final String SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT = "NewSocialMessagesCount";
    public static final String SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID = "SocialMessagesId";
    
    /**
     * Maximum number of displayed notifications at the same time.
     */
    private final static int OTHER_NOTIFICATIONS_LIMIT = 3;
    
    /**
     * Maximum number of lines in external social notifications.
     */
    private final static int SOCIAL_NOTIFICATION_LINES_LIMIT = 4;
    
    /**
     * Social notifications group name.
     */
    private final static String SOCIAL_NOTIFICATION_GROUP = "com.tellalio.android.argus:social";
    
    /**
     * Static, so observers registered from anywhere in the process receive every non-silent
     * notification parsed by any instance of this service.
     */
    private static LooperAwareObservable<Notification> sLooperAwareObservable =
        new LooperAwareObservable<Notification>();
    
    /**
     * Adds observer that will be called whenever new notification has arrived.
     * The observers will be called for each notification not just for silent ones.
     *
     * @param observer Observer that will be called upon receiving new notification.
     * @see #addOnNotificationReceivedObserver(Observer, Looper)
     * @see #deleteOnNotificationReceivedObserver(Observer)
     */
    public static void addOnNotificationReceivedObserver(Observer<Notification> observer) {
        // A null looper is passed here; see the two-argument overload for choosing a looper.
        sLooperAwareObservable.addObserver(observer, null);
    }
    
    /**
     * Adds observer that will be called whenever new notification has arrived. The observers will be called for each
     * notification.
     *
     * @param observer Observer that will be called upon receiving new notification.
     * @param looper Optional {@link Looper} on which the observer should be notified.
     */
    public static void addOnNotificationReceivedObserver(Observer<Notification> observer, Looper looper) {
        sLooperAwareObservable.addObserver(observer, looper);
    }
    
    /**
     * Removes the observer.
     *
     * @param observer Observer to delete.
     * @see #addOnNotificationReceivedObserver(Observer)
     * @see #addOnNotificationReceivedObserver(Observer, Looper)
     */
    public static void deleteOnNotificationReceivedObserver(Observer<Notification> observer) {
        sLooperAwareObservable.deleteObserver(observer);
    }
    
    /**
     * Helper method that retrieves array of integers stored in shared preferences and transforms it into {@link List} of
     * integers.
     *
     * @param sharedPreferences The source {@link SharedPreferences} store.
     * @param property Key of property stored in the preferences store.
     * @param list The {@link List} object that the integers should be appended to. Parameter must not be
     * <code>null</code>.
     */
    public static void getIntArrayIntoListFromSharedPreferences(SharedPreferences sharedPreferences, String property,
            List<Integer> list) {
        // An absent key leaves the list unchanged, so callers get an empty list the first time.
        String rvStr = sharedPreferences.getString(property, null);
        if (rvStr != null) {
            try {
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                int[] rv = objectMapper.readValue(rvStr, int[].class);
                if (rv != null) {
                    if (rv.length > 0) {
                        for (int i : rv) {
                            list.add(i);
                        }
                    }
                }
            }
            catch (Throwable th) {
                Log.w(LOG_TAG, "Could not deserialize int array for property \"" + property + "\"!", th);
            }
        }
    }
    
    /**
     * Helper method that stores {@link List} of {@link Integer} objects in shared preferences under specified key.
     *
     * @param editor Editor for the preferences store.
     * @param property Key which the stored value will be associated with.
     * @param list List of integers to be stored.
     */
    public static void putListAsIntArrayIntoSharedPreference(SharedPreferences.Editor editor, String property,
            List<Integer> list) {
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // Stored as a JSON array, e.g. [12345, 67890], the format read back by
            // getIntArrayIntoListFromSharedPreferences.
            String rvStr = objectMapper.writeValueAsString(list);
            
            editor.putString(property, rvStr);
        }
        catch (Throwable th) {
            Log.w(LOG_TAG, "Could not serialize int array for property \"" + property + "\"!", th);
        }
    }
    
    /**
     * Helper method that retrieves array of strings stored in shared preferences and transforms it into {@link List} of
     * strings.
     *
     * @param sharedPreferences The source {@link SharedPreferences} store.
     * @param property Key of property stored in the preferences store.
     * @param list The {@link List} object that the strings should be appended to. Parameter must not be
     * <code>null</code>.
     */
    public static void getStringArrayIntoListFromSharedPreferences(SharedPreferences sharedPreferences, String property,
            List<String> list) {
        // Same contract as the int variant: absent or unreadable data leaves the list untouched.
        String rvStr = sharedPreferences.getString(property, null);
        if (rvStr != null) {
            try {
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                String[] rv = objectMapper.readValue(rvStr, String[].class);
                if (rv != null) {
                    if (rv.length > 0) {
                        for (String i : rv) {
                            list.add(i);
                        }
                    }
                }
            }
            catch (Throwable th) {
                Log.w(LOG_TAG, "Could not deserialize string array for property \"" + property + "\"!", th);
            }
        }
    }
    
    /**
     * Helper method that stores {@link List} of {@link String} objects in shared preferences under specified key.
     *
     * @param editor Editor for the preferences store.
     * @param property Key which the stored value will be associated with.
     * @param list List of strings to be stored.
     */
    public static void putListAsStringArrayIntoSharedPreference(SharedPreferences.Editor editor, String property,
            List<String> list) {
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // Stored as a JSON array of strings, readable by
            // getStringArrayIntoListFromSharedPreferences.
            String rvStr = objectMapper.writeValueAsString(list);
            
            editor.putString(property, rvStr);
        }
        catch (Throwable th) {
            Log.w(LOG_TAG, "Could not serialize string array for property \"" + property + "\"!", th);
        }
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     * For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // Any failure while reading the session is treated like a logged-out user, and the push is
        // dropped.
        Session session = null;
        try {
            session = SessionController.getDefaultSession();
        }
        catch (Throwable th) {
            Log.e(LOG_TAG, "Could not get session data!", th);
        }
        
        if(session == null) {
            Log.w(LOG_TAG, "User not logged in! Notification skipped!");
        } else {
            // Pushes that the Facebook notifications library can present as cards are handed to it
            // and skip the app's own handling.
            if (NotificationsManager.canPresentCard(bundle)) {
                NotificationsManager.presentNotification(this, bundle,
                    new Intent(getApplicationContext(), MainActivity.class));
            } else {
            	// An empty bundle carries nothing to show or sync, so it is only logged.
            	if(!bundle.isEmpty()) {
                handleGcmMessage(bundle);
            	} else {
                	Log.w(LOG_TAG, "Received new push notification  with no extras!");
                }
            }
        }
    }
    
    /**
     * Handls the message.
     *
     * @param bundle The bundle with the gcm data set.
     * Should contain all the fields send by API server
     * inside 'data' object of GCM notification.
     * For instance {@code {sid_check_in=4002315, type=post_comment, accepted_at=1421450317}}
     */
    private void handleGcmMessage(Bundle bundle) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        // A data changed push asks the sync service to load newer check-ins;
        // the same push may still be presented as a regular message below.
        if (bundle.containsKey(DATA_CHANGED_KEY)) {
            // The key is removed so the notification parser below does not report it as an
            // unhandled property.
            bundle.remove(DATA_CHANGED_KEY);
            
            Intent intent = new Intent(this, CheckInsSyncService.class);
            intent.putExtra("ACTION TYPE", "LOAD NEWER");
            startService(intent);
        }
        
        // A push with neither "aps" nor "data" is treated as silent and goes through
        // showSilentNotification, which shows a notification only when title or body is present.
        if (!(bundle.containsKey("aps")) && !bundle.containsKey("data")) {
            Log.d(LOG_TAG, "Received new silent push notification (without aps)");
            showSilentNotification(bundle);
        } else {
            // This strips the parsed keys from the bundle, so later readers of the bundle see only
            // the remaining keys such as title and body.
            Notification notification = createNotificationFromBundle(bundle);
            
            // Observers are notified before the notification is displayed, whichever display path
            // is taken below.
            sLooperAwareObservable.notifyObservers(notification);
            
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Summarized social notifications need JELLY_BEAN or later; older versions show social
            // pushes as ordinary notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isSocialNotification(notification)) {
                showSocialNotification(sharedPreferences, notification, notificationManager);
            } else {
                showAndroidNotification(sharedPreferences, notification, notificationManager, bundle);
            }
        }
    }
    
    /**
     * Show new notification for social site messages (likes and comments) summarized in one notification message.
     *
     * @param sharedPreferences Shared preferences to retrieve/store last messages.
     * @param notification Object of the new notification.
     * @param notificationManager Android's manager of notifications.
     */
    private void showSocialNotification(SharedPreferences sharedPreferences, Notification notification,
        NotificationManager notificationManager) {
        
        // in case of no previous social notifications, lets create a new notification...
        int notificationId = Long.valueOf(System.currentTimeMillis()).intValue();
        notificationId = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, notificationId);
        
        android.app.Notification newAndroidNotification = createSocialAndroidNotification(notificationId,
            sharedPreferences, notification);
        if (newAndroidNotification != null) {
            // Reusing the stored id replaces the existing summary in place rather than adding a
            // second social notification.
            notificationManager.notify(notificationId, newAndroidNotification);
            // The id is saved only after a notification was built, so a null result leaves no
            // stale id.
            sharedPreferences.edit().putInt(SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, notificationId).apply();
        }
    }
    
    /**
     * Show new notification into android's notification area/list.
     * Parameter {@code notification} is filled from other fields,
     * but {@code originalBundle} should have the source of the notification.
     *
     * @param sharedPreferences Android variant shared preferences.
     * @param notification Object of the new notification.
     * @param notificationManager Android's manager of notifications.
     * @param originalBundle Original bundle received from GCM.
     */
    private void showAndroidNotification(SharedPreferences sharedPreferences, Notification notification,
        NotificationManager notificationManager, Bundle originalBundle) {
        
        // Each ordinary notification gets its own id from the millisecond clock truncated to int,
        // so pushes in different milliseconds do not replace each other.
        int notificationId = Long.valueOf(System.currentTimeMillis()).intValue();
        android.app.Notification androidNotification = createNewAndroidNotification(notificationId, notification,
            originalBundle);
        
        List<Integer> list = new LinkedList<Integer>();
        getIntArrayIntoListFromSharedPreferences(sharedPreferences, SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, list);
        
        // Newest ids go to the front, so trimming from the back cancels the oldest first.
        list.add(0, notificationId);
        
        // With a limit of 3, a fourth push cancels the oldest one, leaving at most three visible.
        while (list.size() > OTHER_NOTIFICATIONS_LIMIT) {
            int id = list.remove(list.size() - 1);
            notificationManager.cancel(id);
        }
        
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The trimmed list is stored before notify so the receiver's cleanup sees the new id.
        putListAsIntArrayIntoSharedPreference(editor, SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, list);
        editor.apply();
        notificationManager.notify(notificationId, androidNotification);
    }
    
    /**
     * Displays a notification for a silent push that has a {@code title} or a {@code body};
     * a missing one is replaced by a default text.
     *
     * @param bundle - received bundle from server
     */
    private void showSilentNotification(Bundle bundle) {
        // The Facebook SDK is initialized here, before the notification is built.
        FacebookSdk.sdkInitialize(MyGcmListenerService.this.getApplicationContext());
        Context context = getApplicationContext();
        // The whole push bundle goes along as the "push" extra, which MainActivity passes to
        // FacebookCampaignHelper when the app is opened from this intent.
        Intent intent = new Intent(context, LaunchHelper.getLauncherClass())
                .setAction(Intent.ACTION_VIEW)
                .putExtra(FacebookCampaignHelper.EXTRA_PUSH, bundle);
        
        String title = bundle.getString(EXTRA_TITLE);
        String body = bundle.getString(EXTRA_BODY);
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            // nothing to show without a title or a body
            return;
        }
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                .setContentText(TextUtils.isEmpty(body) ? getString(R.string.notification_unknown_message) : body)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The fixed id 123 makes each new silent notification replace the previous one.
        mNotificationManager.notify(123, mBuilder.build());
    }
    
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Both branches return the same icon.
        if(useWhiteIcon) {
        }
        return R.drawable.ic_argus;
    }
    
    /**
     * Creates {@link Notification} object based on bundle extras.
     * This method removes all keys from {@code extras} bundle.
     *
     * @param extras Extras received from GCM service.
     * @return Fully initialized notification object.
     */
    private Notification createNotificationFromBundle(Bundle extras) {
        String type, subtype, from;
        long ts;
        String url;
        List<String> tags;
        long timeout = 0;
        List<String> images;
        Aps aps = null;
        
        type = extras.getString("type");
        extras.remove("type");
        subtype = extras.getString("subtype");
        extras.remove("subtype");
        from = extras.getString("from");
        extras.remove("from");
        try {
            // "ts" arrives as a string; a missing or non-numeric value falls back to 0.
            ts = Long.valueOf(extras.getString("ts", "0"));
        }
        catch (Throwable th) {
            Log.e(LOG_TAG, "Could not parse property \"ts\"!", th);
            ts = 0;
        }
        extras.remove("ts");
        url = extras.getString("url");
        extras.remove("url");
        tags = extras.getStringArrayList("tags");
        extras.remove("tags");
        try {
            // Parsed the same way as "ts": anything unparseable becomes 0.
            timeout = Long.valueOf(extras.getString("timeout", "0"));
        }
        catch (Throwable th) {
            Log.e(LOG_TAG, "Could not parse property \"timeout\"!", th);
            timeout = 0;
        }
        extras.remove("timeout");
        images = extras.getStringArrayList("images");
        extras.remove("images");
        // When both "aps" and "data" are present, "data" is parsed last and its Aps and URL win.
        if (extras.containsKey("aps")) {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            try {
                JsonNode apsNode = mapper.readTree(extras.getString("aps"));
                aps = mapper.treeToValue(apsNode, Aps.class);
                // A URL inside the parsed Aps overrides the top-level "url" value.
                url = aps.getURL();
            }
            catch (Throwable th) {
                Log.e(LOG_TAG, "Could extract property \"aps\" from notification!", th);
            }
            extras.remove("aps");
        }

        if(extras.containsKey("data")) {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            try {
                JsonNode apsNode = mapper.readTree(extras.getString("data"));
                aps = mapper.treeToValue(apsNode, Aps.class);
                url = aps.getURL();
            }
            catch (Throwable th) {
                Log.e(LOG_TAG, "Could extract property \"data\" from notification!", th);
            }
            extras.remove("data");
        }
        
        // Whatever remains was not consumed by the parser and is only logged; title and body stay
        // and are read later by the display code.
        if (extras.size() > 0) {
            // the wakelock id element added to the bundle by the system is not reported
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                // The system adds this wakelock id key itself, so logging it would only be noise.
                if (!"android.support.content.wakelockid".equals(key)) {
                    Log.w(LOG_TAG, "Property \"" + key + "\" with value \"" + extras.get(key) + "\"" +
                                                 " has not been handled!");
                }
            }
        }
        
        return new Notification(type, subtype, from, ts, url, tags, timeout, images, aps);
    }
    
    /**
     * Identify if the notification is from external social networks (types like "comments" and "likes").
     *
     * @param notification Notification object to be checked.
     * @return <code>true</code> for {@link Notification} parameter indicating that the notification is from external
     * social networks, <code>false</code> otherwise.
     */
    private static boolean isSocialNotification(Notification notification) {
        boolean rv;
        
        // getURL is called before the null check below, so a null notification fails here.
        String url = notification.getURL();
        
        // Detection is a substring match on the URL: any URL containing "comments" or "likes"
        // counts as social.
        rv = notification != null && !TextUtils.isEmpty(url) && (url.contains("comments") || url.contains("likes"));
        
        return rv;
    }
    
    /**
     * Creates android {@link android.app.Notification} object for the social site notification (like or comment).
     * <p/>
     * This method returns <code>null</code> if {@code notification} parameter indicates that it is
     * not the social site notification (see {@link #isSocialNotification(Notification)}).
     *
     * @param notificationId If previous social notification exists provide its id here.
     * @param sharedPreferences Shared preferences to retrieve/store last messages.
     * @param notification Object of the new notification.
     * @return {@link android.app.Notification} object or <code>null</code> if the {@code notification}
     * parameter is not the social site notification.
     * @see #isSocialNotification(Notification)
     */
    private android.app.Notification createSocialAndroidNotification(int notificationId,
        SharedPreferences sharedPreferences, Notification notification) {
        
        android.app.Notification rv = null;
        
        String uri = notification.getURL();
        if (!TextUtils.isEmpty(uri) && (uri.contains("comments") || uri.contains("likes"))) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_argus);
            builder.setTicker(null);
            
            // The count keeps growing past the stored lines, so the summary can show a total
            // larger than the line limit.
            int count = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT, 0);
            String line;
            List<String> lines = new LinkedList<String>();
            getStringArrayIntoListFromSharedPreferences(sharedPreferences, SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES,
                lines);
            
            line = null;
            if (notification.getAps() != null) {
                line = notification.getAps().getAlert();
                // Only a non-empty alert adds a line and raises the count; a push without an alert
                // rebuilds the existing summary unchanged.
                if (!TextUtils.isEmpty(line)) {
                    ++count;
                    lines.add(0, line);
                }
            }
            
            // With a limit of 4, only the four newest lines are kept, and older ones are dropped
            // from storage as well.
            while (lines.size() > SOCIAL_NOTIFICATION_LINES_LIMIT) {
                lines.remove(lines.size() - 1);
            }
            
            Intent notificationIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
            notificationIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
            notificationIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CLICKED);
            
            Intent deleteIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
            deleteIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
            deleteIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CANCELLED);
            
            NotificationCompat.Style style = null;
            Uri notificationUri;
            // A single message opens its own URL; two or more open the generic notifications deep
            // link.
            if (count > 1) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (String l : lines) {
                    inboxStyle.addLine(l);
                }
                // For example, a count of 6 with 4 stored lines shows those lines plus an "and
                // more" line.
                if (count > SOCIAL_NOTIFICATION_LINES_LIMIT) {
                    inboxStyle.addLine(getString(R.string.notification_and_more));
                }
                inboxStyle.setBigContentTitle(getString(R.string.app_name));
                // For multiple messages the collapsed text becomes the "x new messages" summary
                // instead of the latest alert.
                line = getString(R.string.notification_x_new_messages, count);
                inboxStyle.setSummaryText(line);
                style = inboxStyle;
                notificationUri = DeepLinkUtils.URI_NOTIFICATIONS;
            } else {
                if (!TextUtils.isEmpty(uri)) {
                    notificationUri = Uri.parse(notification.getURL());
                } else {
                    notificationUri = DeepLinkUtils.URI_NOTIFICATIONS;
                }
            }
            // Reached when count is at most 1 and the new push had no alert.
            if (line == null) {
                line = getString(R.string.notification_unknown_message);
            }
            // The same data is set on the delete intent; PendingIntents that differ only in extras
            // would otherwise match, and setting data keeps the click and cancel intents
            // consistent.
            notificationIntent.setData(notificationUri);
            deleteIntent.setData(notificationUri);
            
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            putListAsStringArrayIntoSharedPreference(editor, SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES, lines);
            editor.putInt(SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT, count);
            
            editor.apply();
            
            builder.setContentTitle(getString(R.string.app_name)).setContentText(line)
                    .setGroup(SOCIAL_NOTIFICATION_GROUP).setGroupSummary(true);
            
            if (style != null) {
                builder.setStyle(style);
            }
            
            // The request code is the notification id, so each notification keeps its own click
            // and delete PendingIntents.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, notificationId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(deletePendingIntent);
            builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            rv = builder.build();
        }
        return rv;
    }
    
    /**
     * Creates new android {@link android.app.Notification} object filled with values from {@code notification}
     * parameter.
     * <p/>
     * This call will <i>not</i> associate the new notification with new notification group.
     *
     * @param notificationId New ID for the notification
     * @param notification Object of the new notification. The notification parameter must not be <code>null</code>.
     * @param originalBundle The notification bundle set send from api
     * @return Fully prepared {@link android.app.Notification} object.
     */
    private android.app.Notification createNewAndroidNotification(int notificationId, Notification notification,
        Bundle originalBundle) {
        
        Uri uri;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_argus);
        builder.setTicker(null);
        
        builder.setContentTitle(createNotificationTitle(originalBundle));
        
        builder.setContentText(createNotificationMessage(notification, originalBundle));
        
        Intent notificationIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
        notificationIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CLICKED);
        
        Intent deleteIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
        deleteIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        deleteIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CANCELLED);
        
        // The URL is attached only when an Aps was parsed; without it a click falls back to the
        // launcher activity in the receiver.
        if (notification.getAps() != null) {
            if (!TextUtils.isEmpty(notification.getURL())) {
                uri = Uri.parse(notification.getURL());
                notificationIntent.setData(uri);
            }
        }
        
        // The click and delete intents have different actions, so the same request code still
        // yields two distinct PendingIntents.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, notificationId, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, notificationId, deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deletePendingIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
        android.app.Notification rv = builder.build();
        return rv;
    }
    
    /**
     * Helper method that creates title to be displayed for notification.
     *
     * @param originalBundle Not null data set send by api on push
     * @return Title that will be displayed for the notification.
     */
    private CharSequence createNotificationTitle(Bundle originalBundle) {
        CharSequence rv;
        
        // A missing or empty title falls back to the app name.
        String title = originalBundle.getString(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        rv = title;
        return rv;
    }
    
    /**
     * Helper method that creates text to be displayed for notification.
     * Creates message to be displayed for the new notification.
     * Note: This method always returns not null string.
     *
     * @param notification Object of the new notification.
     * @param originalBundle Original bundle set send from api on push
     * @return Message for the notification.
     */
    private CharSequence createNotificationMessage(Notification notification, Bundle originalBundle) {
        // A body in the bundle is used first, then the Aps alert, then a default text, so the
        // result is never empty.
        String rv = originalBundle.getString(EXTRA_BODY);
        if (TextUtils.isEmpty(rv)) {
            if (notification.getAps() != null && !TextUtils.isEmpty(notification.getAps().getAlert())) {
                rv = notification.getAps().getAlert();
            } else {
                rv = getString(R.string.notification_unknown_message);
            }
        }
        return rv;
    }
}
