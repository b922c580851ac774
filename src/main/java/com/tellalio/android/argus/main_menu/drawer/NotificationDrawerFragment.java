/*
 * Shows the notification list in the drawer and reports the number of new notifications to a
 * listener. A NotificationsRequest is sent on start while visible, on becoming visible while
 * started, and on each push from MyGcmListenerService while both hold. Each response is counted
 * against the stored drawer-close time and handed to a fresh NotificationAdapter. Closing the
 * drawer stores the current time, zeroes the count and redraws rows so their highlight clears.
 * NotificationDatabase is opened on attach and closed on detach, bracketing every read and write.
 */
package com.tellalio.android.argus.main_menu.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.NotificationsRequest;
import com.tellalio.android.argus.gcm.MyGcmListenerService;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotificationDrawerFragment extends Fragment implements API.OnAPIAsyncResponseWeak<List<Notification>> {

    private static final String LOG_TAG = NotificationDrawerFragment.class.getSimpleName();

    private ListView listView;
    private TextView emptyList;
    private NotificationDatabase notificationDatabase;
    /**
     * True only between onStart and onStop; it gates refreshes so no request is sent while
     * stopped.
     */
    private boolean running;
    /**
     * Defaults to the no-op listener, so calls need no null checks.
     */
    private NotificationDrawerListener listener = NotificationDrawerListener.NULL;
    private Observer<Notification> notificationsObserver = new Observer<Notification>() {
        @Override
        public void update(LooperAwareObservable<Notification> o, Notification arg) {
            // Push arrivals trigger a reload only while started and visible to the user.
            if (running && getUserVisibleHint()) {
                refreshNotifications();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onAttach reopens the database with each
        // new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.notificationDatabase = NotificationDatabase.getInstance();
        notificationDatabase.open(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        notificationDatabase.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.running = true;
        if (getUserVisibleHint()) {
            refreshNotifications();
        }

        // Registered after the first refresh and removed in onStop, so pushes are observed only
        // while started.
        MyGcmListenerService.addOnNotificationReceivedObserver(notificationsObserver);

    }

    @Override
    public void onStop() {
        MyGcmListenerService.deleteOnNotificationReceivedObserver(notificationsObserver);
        this.running = false;
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && running) {
            refreshNotifications();
        }
    }

    private void refreshNotifications() {
        API.getInstance().asyncCallRequest(new NotificationsRequest(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_right_drawer, container, false);
        this.listView = (ListView) view.findViewById(R.id.fragment_right_drawer_listview);
        this.emptyList = (TextView) view.findViewById(R.id.fragment_right_drawer_emptylist);
        return view;
    }

    /**
     * Example: closing at time 5000 stores 5000, and a notification at 4000 then counts as seen
     * and gets the muted background.
     */
    public void onNotificationDrawerClose() {
        Log.d(LOG_TAG, "onNotificationDrawerClose");
        notificationDatabase.updateTimestamp(new Date().getTime());
        boolean isFromMain = getActivity() != null && getActivity() instanceof MainActivity;
        if (isFromMain) {
            // Only MainActivity hosts the count, so other hosts skip the reset.
            listener.setNotificationAmount(0);
        }
        // Redrawing makes getView reread the new timestamp, so the rows lose their new highlight
        // without a reload.
        if (listView != null && listView.getAdapter() != null && listView.getAdapter() instanceof NotificationAdapter) {
            ((NotificationAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<List<Notification>> request, List<Notification> response) {
        // A response that arrives after detach is ignored.
        if (getActivity() != null) {
            boolean isFromMain = getActivity() instanceof MainActivity;
            if (isFromMain) {
                long lastTime = notificationDatabase.getTimestamp();
                Log.v(LOG_TAG, "Last time when right drawer was opened: " + lastTime);
                int amountOfNewNotification = 0;
                for (Notification notification: response) {
                    // Example: last close 1000 and timestamps 900, 1200, 1500 give a count of 2.
                    if (notification.getTimestamp() > lastTime) {
                        Log.v(LOG_TAG, "New notification: " + notification.toString());
                        amountOfNewNotification++;
                    }
                }

                // The count uses the full response, including notifications that removeEmptyAps
                // drops from the list shown.
                listener.setNotificationAmount(amountOfNewNotification);
            }

            listView.setEmptyView(emptyList);
            // A new adapter is built per response rather than updating the old one.
            listView.setAdapter(new NotificationAdapter(getActivity(), removeEmptyAps(response), notificationDatabase));
        }
    }

    /**
     * Copies the list so the caller's list is untouched, then drops entries with null aps, because
     * the adapter reads getAps().getAlert() on every row.
     */
    private ArrayList<Notification> removeEmptyAps(List<Notification> response) {
        ArrayList<Notification> arrayList = new ArrayList<>(response);
        Iterator<Notification> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            Notification current = iterator.next();
            if (current.getAps() == null) {
                iterator.remove();
            }
        }
        return arrayList;
    }

    /**
     * Failures leave the current list and count as they are.
     */
    @Override
    public void onAPIRequestFailure(APIRequest<List<Notification>> request, APIException exception) {

    }

    public void setListener(NotificationDrawerListener listener) {
        // Passing null restores the no-op listener.
        this.listener = listener == null ? NotificationDrawerListener.NULL : listener;
    }
}
