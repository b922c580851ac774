package com.tellalio.android.argus.utils;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Utility related to the current device information.
 * <p>
 * Utility follows Lazy Singleton pattern. Use {@link #getInstance()} for having access to an instance.
 * </p>
 */
public class DeviceInformation {

    private static final String LOG_TAG = "DeviceInformation";

    public static final String VALUE_UNKNOWN = "Unknown";

    /**
     * Stores a reference of {@link DeviceInformation}'s unique instance.
     */
    private static volatile DeviceInformation sInstance;

    /**
     * Hold the device model.
     */
    private final String mDeviceModel;

    /**
     * The hardware identifier from {@link Build#HARDWARE}.
     */
    private final String mDeviceHardware;

    /**
     * The device name.
     */
    private final String mDeviceName;

    /**
     * Extracts the device name.
     * @return the device name, currently always {@link #VALUE_UNKNOWN}.
     */
    public String extractDeviceName() {
        // Always yields VALUE_UNKNOWN; the try block cannot fail.
        String deviceName = null;

        if (null == deviceName) {
            try {
                deviceName = VALUE_UNKNOWN;

            } catch (final Throwable t) {
                Log.w(LOG_TAG, "Could not extract device name!", t);
                deviceName = VALUE_UNKNOWN;
            }
        }

        return deviceName;
    }


    /**
     * Create new DeviceInformation.
     */
    private DeviceInformation() {

        // Builds a lowercase "manufacturer model" string and appends the brand when it differs.
        // Example: "samsung sm-g900f (brand: verizon)".
        @NonNull  String deviceModel = "Unknown";
        String manufacturer = Build.MANUFACTURER;
        final String brand = Build.BRAND;
        final String model = Build.MODEL;

        // Build device model
        if (model != null) {
            deviceModel = model.toLowerCase(Locale.US);

            if (manufacturer != null) {
                manufacturer = manufacturer.toLowerCase(Locale.US);


                // Avoids doubling the manufacturer when the model already starts with it.
                if (!deviceModel.startsWith(manufacturer)) {
                    deviceModel = manufacturer + " " + deviceModel;
                }

            }
        }

        // Append device brand if it's not equal (not pretty clean yet)
        if (brand != null) {
            final String brandLowercase = brand.toLowerCase(Locale.US);


            if ((manufacturer == null) || (!brandLowercase.equals(manufacturer))) {
                deviceModel = deviceModel + " (brand: " + brandLowercase + ")";
            }
        }

        mDeviceModel = deviceModel;
        // This can be null even though the getter is annotated @NonNull.
        mDeviceHardware = (Build.HARDWARE != null) ? Build.HARDWARE : null;
        mDeviceName = extractDeviceName();
    }


    /**
     * Default methods for accessing an instance of DeviceInformation.
     *
     * @return a singleton instance of DeviceInformation.
     */
    @NonNull
    public static final DeviceInformation getInstance() {
        // Double-checked locking; it relies on sInstance being volatile.
        if (sInstance == null) {
            synchronized (DeviceInformation.class) {
                if (sInstance == null) {
                    sInstance = new DeviceInformation();
                }
            }
        }

        return sInstance;
    }

    /**
     * Retrieve the device hardware
     * @return device hardware.
     */
    @NonNull
    public String getDeviceHardware() {
        return mDeviceHardware;
    }

    @NonNull
    public String getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Retrieve the device name.
     * @return the device name found.
     */
    @NonNull
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append("\n{\n");
        builder.append("  DeviceName = '").append(mDeviceName).append("'");
        builder.append(",\n  DeviceModel = '").append(mDeviceModel).append("'");
        builder.append(",\n  DeviceHardware = '").append(mDeviceHardware).append("'");
        builder.append("\n}");

        return builder.toString();
    }
}
