/*
 * Builds a sectioned list of remote services for an Android ListView: the constructor splits the
 * given definitions into connected and not-connected lists, and position arithmetic puts a header
 * row before each non-empty section. getView inflates or recycles one of three row layouts and
 * fills in status, last-sync time, details and icon. It also stores the row position in the view
 * holder kept as the row root's tag. Four shared click listeners walk up from the clicked button
 * to that tag, look up the item and pass it to the one registered item-click listener. The date
 * and time formatters and the tint helper are created on the first getView, because only then is a
 * Context available.
 */
package com.tellalio.android.argus.devices_and_apps;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceStatus;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Row layout, in order: connected header, connected services, other header, available services; a
 * section and its header are both left out when its list is empty.
 */
public class DevicesAndApplicationsAdapter extends BaseAdapter {
    private static final String LOG_TAG = "DevicesAndApplicationsAdapter";

    /**
     * View type ids returned by getItemViewType; they must stay within 0..getViewTypeCount()-1, so
     * adding a type means raising that count too.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CONNECTED_SERVICE = 1;
    private static final int VIEW_TYPE_AVAILABLE_SERVICE = 2;

    /**
     * Fallback icons keyed by the service string, used only when a definition has no icon URI.
     */
    private static final Map<String, Integer>
            SERVICE_TO_ICON_MAP = createServiceToIconMap();

    /**
     * Filled once by the constructor and never changed afterwards; when the input is null or empty
     * both are immutable empty lists.
     */
    private final List<DeviceRemoteServiceDefinition> mConnectedList;
    private final List<DeviceRemoteServiceDefinition> mAvailableList;
    /**
     * Created on the first getView from the parent's Context and reused for every later row.
     */
    private TintDrawableHelper mTintDrawableHelper;
    /**
     * Built together by setupDataFormatters on the first getView; mDateFormat being null means
     * neither formatter is built yet.
     */
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    /**
     * Optional receiver of row button clicks; while it is null, clicks are ignored.
     */
    private OnDevicesAndApplicationsAdapterItemClickListener
            mOnDevicesAndApplicationsAdapterItemClickListener;

    /**
     * One listener instance serves every connected row's settings button; it finds the row at
     * click time, so it keeps no per-row state.
     */
    private View.OnClickListener mOnDeviceRemoteServiceSettingsClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no ancestor carries a DevicesViewHolder tag this is -1, getItem returns
                    // null, and the callback still fires with a null definition and -1.
                    int position = getViewPosition(v);
                    DeviceRemoteServiceDefinition serviceDefinition = getItem(position);
                    if (mOnDevicesAndApplicationsAdapterItemClickListener != null) {
                        mOnDevicesAndApplicationsAdapterItemClickListener
                                .onDevicesAndApplicationsAdapterSettingsClick(
                                DevicesAndApplicationsAdapter.this, serviceDefinition, position);
                    }
                }
            };
    /**
     * Shared by every available row's connect button, resolving the row the same way as the
     * settings listener.
     */
    private View.OnClickListener mOnDeviceRemoteServiceConnectClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getViewPosition(v);
                    DeviceRemoteServiceDefinition serviceDefinition = getItem(position);
                    if (mOnDevicesAndApplicationsAdapterItemClickListener != null) {
                        mOnDevicesAndApplicationsAdapterItemClickListener
                                .onDevicesAndApplicationsAdapterConnectClick(
                                DevicesAndApplicationsAdapter.this, serviceDefinition, position);
                    }
                }
            };
    /**
     * Shared by every available row's info button; that button is hidden when the item has no
     * details page URI.
     */
    private View.OnClickListener mOnDeviceRemoteServiceInfoClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getViewPosition(v);
                    DeviceRemoteServiceDefinition serviceDefinition = getItem(position);
                    if (mOnDevicesAndApplicationsAdapterItemClickListener != null) {
                        mOnDevicesAndApplicationsAdapterItemClickListener
                                .onDevicesAndApplicationsAdapterInfoClick(
                                DevicesAndApplicationsAdapter.this, serviceDefinition, position);
                    }
                }
            };
    /**
     * Shared by every connected row's sync button.
     */
    private View.OnClickListener mOnDeviceRemoteServiceSyncClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getViewPosition(v);
                    DeviceRemoteServiceDefinition serviceDefinition = getItem(position);
                    if (mOnDevicesAndApplicationsAdapterItemClickListener != null) {
                        mOnDevicesAndApplicationsAdapterItemClickListener
                                .onDevicesAndApplicationsAdapterSyncClick(
                                DevicesAndApplicationsAdapter.this, serviceDefinition, position);
                    }
                }
            };

    /**
     * Builds the static fallback icon table; lookup matches the whole service string exactly, so
     * heartrate-mio and heartrate are separate keys.
     */
    private static final Map<String, Integer> createServiceToIconMap() {
        HashMap<String, Integer> map = new HashMap<>();
        {
            map.put("fitbit", R.drawable.device_icon_fitbit);
            map.put("healthkit", R.drawable.device_icon_healthkit);
            map.put("heartrate-mio", R.drawable.device_icon_heartrate_mio);
            map.put("heartrate", R.drawable.device_icon_heartrate);
            map.put("jawbone", R.drawable.device_icon_jawbone);
            map.put("mapmyrun", R.drawable.device_icon_mapmyrun);
            map.put("newbalance-lifetrak", R.drawable.device_icon_newbalance_lifetrak);
            map.put("pebble", R.drawable.device_icon_pebble);
            map.put("runkeeper", R.drawable.device_icon_runkeeper);
            map.put("salutron-lifetrak", R.drawable.device_icon_salutron_lifetrak);
            map.put("shine", R.drawable.device_icon_shine);
            map.put("withings", R.drawable.device_icon_withings);
        }
        return map;
    }

    /**
     * Routes each definition by isConnected() into one of the two output lists and keeps input
     * order within each; a null output list drops the services meant for it, and null or empty
     * input adds nothing.
     */
    private static final void splitRemoteServices(
            List<DeviceRemoteServiceDefinition> inAllServices,
            List<DeviceRemoteServiceDefinition> outConnectedServices,
            List<DeviceRemoteServiceDefinition> outAvailableServices
    ) {
        if (inAllServices != null && !inAllServices.isEmpty()) {
            for (DeviceRemoteServiceDefinition service : inAllServices) {
                if (service.isConnected()) {
                    if (outConnectedServices != null) {
                        outConnectedServices.add(service);
                    }
                } else {
                    if (outAvailableServices != null) {
                        outAvailableServices.add(service);
                    }
                }
            }
        }
    }

    /**
     * Walks from the clicked view up through its parents until one carries a DevicesViewHolder
     * tag, which getView sets on each service row root, and returns the position last stored
     * there; reaching a parent that is not a View ends the walk with -1.
     */
    private static int getViewPosition(View v) {
        int position = -1;
        while (v != null) {
            if (v.getTag() instanceof DevicesViewHolder) {
                DevicesViewHolder viewHolder = (DevicesViewHolder) v.getTag();
                position = viewHolder.getPosition();
                break;
            } else {
                ViewParent vp = v.getParent();
                if (vp instanceof View) {
                    v = (View) vp;
                } else {
                    v = null;
                }
            }
        }
        return position;
    }

    /**
     * Splits the input once, so adding or removing entries in the passed list later does not
     * change the adapter.
     */
    public DevicesAndApplicationsAdapter(List<DeviceRemoteServiceDefinition> list) {
        if (list == null || list.isEmpty()) {
            mConnectedList = Collections.emptyList();
            mAvailableList = Collections.emptyList();
        } else {
            int size = list.size();
            // Each list is sized for the whole input, the most either one can receive.
            mConnectedList = new ArrayList<>(size);
            mAvailableList = new ArrayList<>(size);
            splitRemoteServices(list, mConnectedList, mAvailableList);
        }
    }

    /**
     * Builds a numeric date pattern from the user's preferred field order, and a time pattern that
     * follows the 24-hour setting.
     */
    private void setupDataFormatters(Context context) {

        char[] order;
        // The OS call is guarded so that any failure falls back to a fixed order instead of
        // breaking getView.
        try {
            order = DateFormat.getDateFormatOrder(context);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Bad order exception returned by OS method!", t);
            order = "MM dd yyyy".toCharArray();
        }

        // Each order character is written twice, and 'y' twice more, with '/' between fields;
        // order M, d, y gives MM/dd/yyyy, and d, M, y gives dd/MM/yyyy.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < order.length; ++i) {
            b.append(order[i]).append(order[i]);
            if ('y' == order[i]) {
                b.append(order[i]).append(order[i]);
            }
            if (i < order.length - 1) {
                b.append('/');
            }
        }
        mDateFormat = new SimpleDateFormat(b.toString());

        // With the 24-hour setting a sync at 14:05 shows as 14:05; otherwise it shows as 02:05
        // followed by the locale's AM/PM marker.
        if (DateFormat.is24HourFormat(context)) {
            mTimeFormat = new SimpleDateFormat("HH:mm");
        } else {
            mTimeFormat = new SimpleDateFormat("hh:mm a");
        }
    }

    public void setOnDevicesAndApplicationsAdapterItemClickListener(
            OnDevicesAndApplicationsAdapterItemClickListener onDevicesAndApplicationsAdapterItemClickListener
    ) {
        mOnDevicesAndApplicationsAdapterItemClickListener =
                onDevicesAndApplicationsAdapterItemClickListener;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, so header rows are not clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are at 0 and at the start of the available section; when there are no
        // connected services both indexes are 0, so only one row is disabled.
        return position != 0 && position != availableListStartIndex();
    }

    @Override
    public int getCount() {
        // Each non-empty list adds its items plus one header row; 2 connected and 3 available give
        // 3 + 4 = 7, and an empty list adds nothing, not even its header.
        int count = 0;
        int connectedSize = mConnectedList.size();
        int availableSize = mAvailableList.size();
        if (connectedSize > 0) {
            count += connectedSize + 1;
        }
        if (availableSize > 0) {
            count += availableSize + 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Headers get the negative ids -1 and -2, and services use their hashCode; hasStableIds is
        // false, so these ids need not survive data changes.
        long id;
        int s = availableListStartIndex();
        // Checked before position 0 so that, when there are no connected services, the lone header
        // at 0 gets -2 like the other-section header.
        if (position == s) {
            // Header
            id = -2;
        } else if (position == 0) {
            // Header
            id = -1;
        } else if (position < s) {
            id = mConnectedList.get(position - 1).hashCode();
        } else {
            // Example: with 2 connected services s is 3, so position 5 maps to available index 5 -
            // 1 - 3 = 1.
            id = mAvailableList.get(position - 1 - s).hashCode();
        }
        return id;
    }

    @Override
    public DeviceRemoteServiceDefinition getItem(int position) {
        // Returns null for header rows and for any position outside 0..getCount()-1, including the
        // -1 that getViewPosition reports when no row is found.
        DeviceRemoteServiceDefinition rv;
        int s = availableListStartIndex();
        if (position < 0 || position >= getCount()) {
            rv = null;
        } else if (position == s) {
            // Header
            rv = null;
        } else if (position == 0) {
            // Header
            rv = null;
        } else if (position < s) {
            rv = mConnectedList.get(position - 1);
        } else {
            rv = mAvailableList.get(position - 1 - s);
        }
        return rv;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The Context is taken from the parent because the adapter is built without one.
        Context context = parent.getContext();

        if (mTintDrawableHelper == null) {
            mTintDrawableHelper = new TintDrawableHelper(context);
        }

        if (mDateFormat == null) {
            setupDataFormatters(context);
        }

        View view;

        int s = availableListStartIndex();

        if (position == 0 || position == s) {

            // This cast works only because getItemViewType gives headers their own type, so the
            // list hands header views back only for header positions.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) inflater.inflate(
                        R.layout.listview_devices_and_applications_header,
                        parent,
                        false
                );
            }
            // Position s is tested first, so with no connected services the single header at 0
            // gets the other-services title.
            if (position == s) {
                textView.setText(R.string.fragment_devices_and_applications_header_other);
            } else {
                textView.setText(R.string.fragment_devices_and_applications_header_connected);
            }

            view = textView;

        } else {

            DevicesViewHolder devicesViewHolder;
            DeviceRemoteServiceDefinition serviceDefinition;

            if (position < s) {

                // Connected rows start after the header at 0, so position 1 maps to index 0.
                serviceDefinition = mConnectedList.get(position - 1);
                ConnectedDevicesViewHolder connectedDevicesViewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.listview_devices_and_applications_connected,
                            parent,
                            false
                    );
                    ImageView iconImageView = (ImageView)
                            convertView.findViewById(R.id.image_view_icon);
                    TextView titleTextView = (TextView)
                            convertView.findViewById(R.id.text_view_title);
                    TextView statusTextView = (TextView)
                            convertView.findViewById(R.id.text_view_status);
                    TextView lastSyncTimeTextView = (TextView)
                            convertView.findViewById(R.id.text_view_last_sync_time);
                    Button syncButton = (Button) convertView.findViewById(R.id.button_sync);
                    Button settingsButton = (Button) convertView.findViewById(R.id.button_settings);
                    {
                        // The sync and settings buttons get backgrounds built from the same
                        // shadowed mask, differing only in the second argument to the helper; this
                        // runs only at inflation, and recycled rows keep these backgrounds.
                        Drawable drawable = mTintDrawableHelper.getControlDrawable(
                                null,
                                Integer.valueOf(-11457112),
                                null,
                                R.drawable.button_mask_with_shadows,
                                PorterDuff.Mode.MULTIPLY);
                        ViewUtils.setBackground(syncButton, drawable);
                        drawable = mTintDrawableHelper.getControlDrawable(
                                null,
                                Integer.valueOf(-1),
                                null,
                                R.drawable.button_mask_with_shadows,
                                PorterDuff.Mode.MULTIPLY);
                        ViewUtils.setBackground(settingsButton, drawable);
                    }
                    connectedDevicesViewHolder = new ConnectedDevicesViewHolder(
                            iconImageView,
                            titleTextView,
                            statusTextView,
                            lastSyncTimeTextView,
                            syncButton,
                            settingsButton
                    );
                    // The holder set as the root's tag is what getViewPosition looks for when a
                    // row button is clicked, and what the recycling branch reads back.
                    convertView.setTag(connectedDevicesViewHolder);
                    {
                        // Listeners are attached once per inflated row; they read the current
                        // position from the tag at click time.
                        connectedDevicesViewHolder.settingsButton.setOnClickListener(
                                mOnDeviceRemoteServiceSettingsClickListener);
                        connectedDevicesViewHolder.syncButton.setOnClickListener(
                                mOnDeviceRemoteServiceSyncClickListener);
                    }
                } else {
                    connectedDevicesViewHolder = (ConnectedDevicesViewHolder) convertView.getTag();
                }
                devicesViewHolder = connectedDevicesViewHolder;
                // The position is rewritten on every bind because a recycled row may last have
                // shown another position, and its clicks would otherwise report the old one.
                devicesViewHolder.setPosition(position);
                {
                    DeviceRemoteServiceStatus status = serviceDefinition.getStatus();
                    // Defaults shown when the status is missing; in that case the text is also not
                    // upper-cased.
                    String lastSyncText = "?";
                    String statusText = "&#8230;";
                    int statusColor =  ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_unknown);
                    if (status != null) {
                        // The value is passed straight to Date, so it is read as milliseconds
                        // since the epoch.
                        Long lastSyncTime = status.getLastSyncTime();
                        if (lastSyncTime != null) {
                            Date date = new Date(lastSyncTime);
                            String datePart = mDateFormat.format(date);
                            String timePart = mTimeFormat.format(date);
                            lastSyncText = context.getString(
                                    R.string.fragment_devices_and_applications_last_sync_time_format,
                                    datePart, timePart);
                        }
                        int code = status.getCode();
                        String message = status.getMessage();
                        // A non-empty message from the status always replaces the built-in text;
                        // the switch then only chooses the color.
                        boolean empty = TextUtils.isEmpty(message);
                        if (!empty) {
                            statusText = message;
                        }
                        // Codes 0, 1 and 4 use the positive color and 2 and 3 the negative one;
                        // any other code keeps the unknown color and either the message or the
                        // default text.
                        switch (code) {
                            case 0:
                                if (empty) {
                                    statusText = context.getString(R.string.fragment_devices_and_applications_status_connected);
                                }
                                statusColor = ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_positive);
                                break;
                            case 1:
                                if (empty) {
                                    statusText = context.getString(R.string.fragment_devices_and_applications_status_in_progress);
                                }
                                statusColor = ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_positive);
                                break;
                            case 2:
                                if (empty) {
                                    statusText = context.getString(R.string.fragment_devices_and_applications_status_error);
                                }
                                statusColor = ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_negative);
                                break;
                            case 3:
                                if (empty) {
                                    statusText = context.getString(R.string.fragment_devices_and_applications_status_not_authorized);
                                }
                                statusColor = ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_negative);
                                break;
                            case 4:
                                if (empty) {
                                    statusText = context.getString(R.string.fragment_devices_and_applications_status_paired);
                                }
                                statusColor = ContextCompat.getColor(context, R.color.devices_and_applications_activity_details_status_color_positive);
                                break;
                        }
                        // Upper-cased with the device locale, so this applies to status messages
                        // as well as built-in strings.
                        statusText = statusText.toUpperCase(Locale.getDefault());
                    }
                    connectedDevicesViewHolder.lastSyncTimeTextView.setText(lastSyncText);
                    connectedDevicesViewHolder.statusTextView.setText(statusText);
                    connectedDevicesViewHolder.statusTextView.setTextColor(statusColor);
                }

            } else {

                // Example: with no connected services s is 0, so position 1 is the first available
                // service at index 1 - 1 - 0 = 0.
                serviceDefinition = mAvailableList.get(position - 1 - s);
                AvailableDevicesViewHolder availableDevicesViewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.listview_devices_and_applications_available,
                            parent,
                            false
                    );
                    ImageView iconImageView = (ImageView)
                            convertView.findViewById(R.id.image_view_icon);
                    ImageButton infoImageButton = (ImageButton)
                            convertView.findViewById(R.id.image_view_info);
                    TextView titleTextView = (TextView)
                            convertView.findViewById(R.id.text_view_title);
                    TextView detailsTextView = (TextView)
                            convertView.findViewById(R.id.text_view_details);
                    Button connectButton = (Button)
                            convertView.findViewById(R.id.button_connect);
                    {
                        Drawable drawable = mTintDrawableHelper.getControlDrawable(
                                null,
                                Integer.valueOf(-1),
                                null,
                                R.drawable.button_mask_with_shadows,
                                PorterDuff.Mode.MULTIPLY);
                        ViewUtils.setBackground(connectButton, drawable);
                        // The info button's image is tinted with the helper's normal control
                        // color, while the connect button gets a background built from the
                        // shadowed mask.
                        drawable = mTintDrawableHelper.getControlDrawable(
                                null,
                                Integer.valueOf(mTintDrawableHelper.getControlNormalColor()),
                                null,
                                R.drawable.info_button_mask);
                        infoImageButton.setImageDrawable(drawable);
                    }
                    availableDevicesViewHolder = new AvailableDevicesViewHolder(
                            iconImageView,
                            titleTextView,
                            detailsTextView,
                            infoImageButton,
                            connectButton
                    );
                    convertView.setTag(availableDevicesViewHolder);
                    {
                        availableDevicesViewHolder.infoImageButton.setOnClickListener(
                                mOnDeviceRemoteServiceInfoClickListener);
                        availableDevicesViewHolder.connectButton.setOnClickListener(
                                mOnDeviceRemoteServiceConnectClickListener);
                    }
                } else {
                    availableDevicesViewHolder = (AvailableDevicesViewHolder) convertView.getTag();
                }

                // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or
                // not a details page exists; it is set on every bind because a recycled row may
                // have had the other state.
                boolean visible = serviceDefinition.getDetailsPageUri() != null;
                availableDevicesViewHolder.infoImageButton.setVisibility(
                        visible ? View.VISIBLE : View.INVISIBLE);

                devicesViewHolder = availableDevicesViewHolder;
                devicesViewHolder.setPosition(position);
                availableDevicesViewHolder.detailsTextView.setText(
                        serviceDefinition.getDetails());
            }

            // Title and icon are set for both row kinds through the shared base holder.
            devicesViewHolder.titleTextView.setText(
                    serviceDefinition.getTitle());
            loadServiceIcon(serviceDefinition, devicesViewHolder.iconImageView);

            view = convertView;

        }

        return view;
    }

    /**
     * A remote icon URI takes priority and is loaded asynchronously through PicassoHttps into an
     * ImageViewTarget wrapping the row's image view; otherwise the icon comes from the static
     * table by service name.
     */
    private void loadServiceIcon(
            DeviceRemoteServiceDefinition serviceDefinition,
            ImageView iconImageView
    ) {
        Uri uri = serviceDefinition.getIconUri();
        if (uri != null) {
            PicassoHttps.getInstance().
                    load(uri).
                    into(new ImageViewTarget(iconImageView));
        } else {
            Integer iconId = SERVICE_TO_ICON_MAP.get(serviceDefinition.getService());
            if (iconId != null) {
                iconImageView.setImageResource(iconId);
            } else {
                // Clearing the image matters for recycled rows, which would otherwise keep the
                // previous service's icon.
                iconImageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Must agree with the branches in getView, which casts recycled views according to this type.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        int s = availableListStartIndex();

        if (position == 0 || position == s) {
            viewType = VIEW_TYPE_HEADER;
        } else if (position < s) {
            viewType = VIEW_TYPE_CONNECTED_SERVICE;
        } else {
            viewType = VIEW_TYPE_AVAILABLE_SERVICE;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three VIEW_TYPE constants.
        return 3;
    }

    @Override
    public boolean isEmpty() {
        // Checks the lists directly; this is the same as getCount() being zero.
        return mConnectedList.isEmpty() && mAvailableList.isEmpty();
    }

    /**
     * Index of the other-services header: 0 when there are no connected services, else one past
     * the last connected row, for example 3 for two connected services; when the available list is
     * empty this index equals getCount(), so no header appears there.
     */
    private int availableListStartIndex() {
        return mConnectedList.isEmpty() ? 0 : mConnectedList.size() + 1;
    }

    /**
     * Callbacks for the four row buttons; each gets the adapter, the definition from getItem and
     * the row position, which are null and -1 when the row could not be found.
     */
    public interface OnDevicesAndApplicationsAdapterItemClickListener {
        void onDevicesAndApplicationsAdapterConnectClick(
                DevicesAndApplicationsAdapter adapter,
                DeviceRemoteServiceDefinition serviceDefinition,
                int position
        );

        void onDevicesAndApplicationsAdapterInfoClick(
                DevicesAndApplicationsAdapter adapter,
                DeviceRemoteServiceDefinition serviceDefinition,
                int position
        );

        void onDevicesAndApplicationsAdapterSettingsClick(
                DevicesAndApplicationsAdapter adapter,
                DeviceRemoteServiceDefinition serviceDefinition,
                int position
        );

        void onDevicesAndApplicationsAdapterSyncClick(
                DevicesAndApplicationsAdapter adapter,
                DeviceRemoteServiceDefinition serviceDefinition,
                int position
        );
    }

    /**
     * Base holder shared by both service row kinds; it holds the icon and title views and the most
     * recently bound row position, which the click listeners read.
     */
    public static class DevicesViewHolder {
        public final ImageView iconImageView;
        public final TextView titleTextView;

        private int mPosition;

        public DevicesViewHolder(
                ImageView iconImageView,
                TextView titleTextView
        ) {
            super();
            this.iconImageView = iconImageView;
            this.titleTextView = titleTextView;
        }

        /**
         * Called by getView on each bind; the value is an adapter position counting header rows,
         * not an index into either list.
         */
        public void setPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    /**
     * Holder for not-connected rows, with the details text and the info and connect buttons.
     */
    public static class AvailableDevicesViewHolder extends DevicesViewHolder {
        public final TextView detailsTextView;
        public final ImageButton infoImageButton;
        public final Button connectButton;

        public AvailableDevicesViewHolder(
                ImageView iconImageView,
                TextView titleTextView,
                TextView detailsTextView,
                ImageButton infoImageButton,
                Button connectButton
        ) {
            super(iconImageView, titleTextView);
            this.detailsTextView = detailsTextView;
            this.infoImageButton = infoImageButton;
            this.connectButton = connectButton;
        }
    }

    /**
     * Holder for connected rows, with the status and last-sync text and the sync and settings
     * buttons.
     */
    public static class ConnectedDevicesViewHolder extends DevicesViewHolder {
        public final TextView statusTextView;
        public final TextView lastSyncTimeTextView;
        public final Button syncButton;
        public final Button settingsButton;

        public ConnectedDevicesViewHolder(
                ImageView iconImageView,
                TextView titleTextView,
                TextView statusTextView,
                TextView lastSyncTimeTextView,
                Button syncButton,
                Button settingsButton
        ) {
            super(iconImageView, titleTextView);
            this.statusTextView = statusTextView;
            this.lastSyncTimeTextView = lastSyncTimeTextView;
            this.syncButton = syncButton;
            this.settingsButton = settingsButton;
        }
    }
}
