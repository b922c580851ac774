/*
 * Configures the sleep check-in detail screen by overriding hooks of CheckInFragmentsDescriptor
 * with fixed values: the ordered fragment tags, colour and string resource ids, and the stat
 * elements for the header and the details grid. Each getter returns a constant or builds a fresh
 * list, so repeated calls give equal results and share no state. The only behaviour is
 * wireFragments, which looks fragments up by the same tags that getFragmentsTags lists and
 * connects them. Those tag strings must therefore stay in step between the two methods.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.BarGraphFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DetailsGridFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeaderStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.LabelWithGoalFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.AlarmRingHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.AlarmSetHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.AwakeHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.DeepRemHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.LightSleepHandler;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.SnoozedHandler;

import java.util.ArrayList;
import java.util.List;

public class SleepDetailDescriptor extends CheckInFragmentsDescriptor {

    /**
     * Returned by getTagEditScreenIconId as the icon identifier; it is a plain name string, not a
     * resource id like the colour and string getters return.
     */
    private static final String COMMON_ICONS_FONT_NAME = "Not my bed";
    public static final String NAME = "AZAggSleep";

    @Override
    protected List<String> getFragmentsTags() {
        // A new ArrayList is built on every call, so each caller gets its own mutable list. The
        // literal "LabelWithGoalFragment" here must match the literal that wireFragments passes to
        // getFragment, or the label lookup finds nothing.
        List<String> fragmentsTags = new ArrayList<>();
        fragmentsTags.add(BarGraphFragment.TAG);
        fragmentsTags.add("LabelWithGoalFragment");
        fragmentsTags.add(HeaderStatsFragment.TAG);
        fragmentsTags.add(DetailsGridFragment.TAG);
        fragmentsTags.add("NoteFragment");
        fragmentsTags.add(TagFragment.TAG);
        return fragmentsTags;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getDividerColorId() {
        return R.color.divider_light;
    }

    @Override
    public int getLeftIconColorId() {
        return R.color.white_50_alpha;
    }

    @Override
    public ArrayList<StatElement> getHeaderStatsElements() {
        return statElements();
    }

    @Override
    public ArrayList<StatElement> getDetailGridStatsElements() {
        return getDetailGridElement();
    }

    @Override
    public int getTagDialogTextId() {
        return R.string.add_tags_fragment_information_sleep;
    }

    @Override
    public int getTagTextId() {
        return R.string.sleep_tagging;
    }

    @Override
    public int getTagTextFormatId() {
        return R.string.sleep_tagging_format;
    }

    @Override
    public int getNoteTextColorId() {
        return R.color.white;
    }

    @Override
    public int getOvalAndTagColorId() {
        return R.color.white;
    }

    @Override
    public int getTagTextColorId() {
        return R.color.white;
    }

    private ArrayList<StatElement> statElements() {
        ArrayList<StatElement> statElements = new ArrayList<>();
        // Bed time and rise time share the sleeptime type and efficiency uses percent; the fourth
        // argument is empty for all three, unlike the sport and steps headers.
        statElements.add(new StatElement("start", "Bed time", "sleeptime", ""));
        statElements.add(new StatElement("end", "Rise time", "sleeptime", ""));
        statElements.add(new StatElement("efficiency", "Efficiency", "percent", ""));
        return statElements;
    }

    private ArrayList<StatElement> getDetailGridElement() {
        ArrayList<StatElement> statElements = new ArrayList<>();
        // Each grid element is built from a sleeptime handler's TAG alone, with none of the label
        // or type strings the header elements carry; the six are returned in this order.
        statElements.add(new StatElement(AlarmRingHandler.TAG));
        statElements.add(new StatElement(AwakeHandler.TAG));
        statElements.add(new StatElement(AlarmSetHandler.TAG));
        statElements.add(new StatElement(LightSleepHandler.TAG));
        statElements.add(new StatElement(SnoozedHandler.TAG));
        statElements.add(new StatElement(DeepRemHandler.TAG));
        return statElements;
    }

    @Override
    public String getTagEditScreenIconId() {
        return COMMON_ICONS_FONT_NAME;
    }

    @Override
    public void wireFragments() {
        CheckinDetailFragment barGraphFragment = getFragment(BarGraphFragment.TAG);
        CheckinDetailFragment labelWithGoalFragment = getFragment("LabelWithGoalFragment");
        // Both lookups must succeed with the expected concrete classes. If either fragment is
        // absent (null) or of another type, instanceof is false and no listeners are attached,
        // without any exception.
        if (barGraphFragment instanceof BarGraphFragment
                && labelWithGoalFragment instanceof LabelWithGoalFragment) {
            BarGraphFragment barGraph = (BarGraphFragment) barGraphFragment;
            LabelWithGoalFragment sleepLabel = (LabelWithGoalFragment) labelWithGoalFragment;
            // Clearing first means that if wireFragments runs more than once, the label and the
            // bar graph are not added a second time.
            barGraph.clearUpdateLayoutListeners();
            barGraph.addUpdateLayoutListener(sleepLabel);
            // The bar graph registers itself as well as the label, which the steps descriptor does
            // not do.
            barGraph.addUpdateLayoutListener(barGraph);
        }
        CheckinDetailFragment headerFragment = getFragment(HeaderStatsFragment.TAG);
        // Divider hiding does not depend on the bar graph wiring, so it still happens when the
        // graph or the label is missing. View.GONE removes the divider from layout entirely,
        // taking no space.
        if (headerFragment instanceof HeaderStatsFragment) {
            HeaderStatsFragment headerStatsFragment = (HeaderStatsFragment) headerFragment;
            headerStatsFragment.setDividerVisibility(View.GONE);
        }
    }
}
