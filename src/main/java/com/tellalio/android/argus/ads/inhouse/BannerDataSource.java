/*
 * Builds a BannerData from the map returned by AZB.getMonitorBannerSet(), or returns null when
 * that map is null. Missing keys fall back to defaults, and the install-day fields are left at
 * zero.
 */
package com.tellalio.android.argus.ads.inhouse;

import com.tellalio.android.argus.utils.AZB;

import java.util.HashMap;

public class BannerDataSource {

    public BannerData bannerData() {
        HashMap<String, Object> map = AZB.getMonitorBannerSet();
        if (map == null) {
            return null;
        }
        int randomize = -1;
        int rotationRule = -1;
        int rotationPeriod = -1;
        if (map != null) {
            randomize = map.containsKey("randomize") ? (Integer) map.get("randomize") : 0;
            rotationRule = map.containsKey("rotationRule") ? (Integer) map.get("rotationRule") : -1;
            // The period is read only for the timer rule (code 2); for other rules it stays -1.
            if (rotationRule == 2) {
                rotationPeriod = map.containsKey("rotationPeriod") ? (Integer) map.get("rotationPeriod") : 0;
            }
        }

        BannerData bannerData = new BannerData();
        // Any positive value turns randomizing on, so 1 gives true, while 0 or a missing key gives
        // false.
        bannerData.randomize = randomize > 0;
        bannerData.rotationPeriod = rotationPeriod;
        bannerData.rotationRule = BannerData.RotationRule.valueOf(rotationRule);
        return bannerData;
    }

}
