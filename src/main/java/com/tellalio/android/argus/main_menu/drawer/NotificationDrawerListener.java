/*
 * Receives the count of new notifications from the drawer fragment; NULL is the no-op used when
 * none is set.
 */
package com.tellalio.android.argus.main_menu.drawer;

public interface NotificationDrawerListener {

    public static final NotificationDrawerListener NULL = new NotificationDrawerListener() {
        @Override
        public void setNotificationAmount(int notifications) {

        }
    };

    void setNotificationAmount(int notificationAmount);
}
