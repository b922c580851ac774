/*
 * Holds one shared instance of each of the 16 DetailedViewDecorator types, keyed by the name each
 * decorator reports. All of them are created once, when the single factory is first requested.
 * Lookups by name return that same instance every time, or null for a name that was never
 * registered.
 */
package com.tellalio.android.argus.check_ins.gps;

import com.tellalio.android.argus.check_ins.gps.decorators.AverageHeartRateTextViewHolderDecor;
import com.tellalio.android.argus.check_ins.gps.decorators.AveragePaceTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.AverageSpeedTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.CadenceTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.CaloriesTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.ClockTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.DistanceTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.DurationTextViewHolderDecor;
import com.tellalio.android.argus.check_ins.gps.decorators.ElevationGainTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.ElevationLossTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.ElevationTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.HeartRateTextViewHolderDecor;
import com.tellalio.android.argus.check_ins.gps.decorators.MaxSpeedTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.PaceTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.SpeedTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.StepsTextViewHolderDecorator;

import java.util.HashMap;

public class TextViewDecoratorsFactory {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TextViewDecoratorsFactory instance;

    /**
     * Filled only by register, which is called from the constructor; it has package access, so
     * classes in the same package can reach it directly.
     */
    HashMap<String, DetailedViewDecorator> nameToDecoratorMap = new HashMap<String, DetailedViewDecorator>();

    public static TextViewDecoratorsFactory getInstance() {
        if (instance == null) {
            instance = new TextViewDecoratorsFactory();
        }
        return instance;
    }

    /**
     * Every decorator is created here, once. If two decorators ever report the same name, the one
     * registered later replaces the earlier one in the map.
     */
    private TextViewDecoratorsFactory() {
        register(new AveragePaceTextViewHolderDecorator());
        register(new AverageSpeedTextViewHolderDecorator());
        register(new CadenceTextViewHolderDecorator());
        register(new CaloriesTextViewHolderDecorator());
        register(new DistanceTextViewHolderDecorator());
        register(new DurationTextViewHolderDecor());
        register(new ElevationGainTextViewHolderDecorator());
        register(new PaceTextViewHolderDecorator());
        register(new SpeedTextViewHolderDecorator());
        register(new StepsTextViewHolderDecorator());
        register(new HeartRateTextViewHolderDecor());
        register(new ElevationLossTextViewHolderDecorator());
        register(new MaxSpeedTextViewHolderDecorator());
        register(new ElevationTextViewHolderDecorator());
        register(new AverageHeartRateTextViewHolderDecor());
        register(new ClockTextViewHolderDecorator());
    }

    private void register(DetailedViewDecorator detailedViewDecorator) {
        // The key is the decorator's own getName() value, so a lookup must pass exactly that
        // string.
        nameToDecoratorMap.put(detailedViewDecorator.getName(), detailedViewDecorator);
    }

    /**
     * Returns the shared decorator for this name, or null when no decorator registered that name;
     * callers must handle the null case.
     */
    public DetailedViewDecorator getDecorator(String name) {
        return nameToDecoratorMap.get(name);
    }
}
