// Stand-in for com.google.android.gms.fitness.data.DataSource of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * Where fitness data comes from: app, device, stream and data type.
 */
public final class DataSource {
    /**
     * The library also declares TYPE_DERIVED (1); this stub has TYPE_RAW only.
     */
    public static final int TYPE_RAW = 0;

    final DataType dataType;
    private final int type;
    private final String appPackageName;
    private final Device device;
    private final String streamName;
    private final String name;

    /**
     * Only the data type is read back, and only by this package; the library's DataSource has
     * public getters such as getType.
     */
    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        appPackageName = builder.appPackageName;
        device = builder.device;
        streamName = builder.streamName;
        name = builder.name;
    }

    public static final class Builder {
        private DataType dataType;
        private int type = -1;
        private String appPackageName;
        private Device device;
        private String streamName = "";
        private String name;

        public Builder setAppPackageName(Context context) {
            appPackageName = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder setStreamName(String streamName) {
            if (streamName == null) {
                throw new IllegalArgumentException("Must specify a valid stream name");
            }
            this.streamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            if (type < 0) {
                throw new IllegalStateException("Must set data source type");
            }
            return new DataSource(this);
        }
    }
}
