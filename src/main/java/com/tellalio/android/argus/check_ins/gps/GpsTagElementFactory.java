/*
 * Builds the catalogue of GPS tiles and splits it into two keyboard pages. The constructor runs
 * four steps in a fixed order: create the tiles with sample values, disable tiles that have no
 * decorator, fill the two pages with their "more"/"back" tiles and record each id's page, then
 * collect the tiles that do have a decorator. The instance is a lazily created singleton, so the
 * units and the sample clock time are fixed by the first getInstance call. Callers then look tiles
 * up by id, by page position or by page number.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GpsTagElementFactory
{
    /**
     * Lazily created shared instance; see getInstance.
     */
    private static GpsTagElementFactory instance;

    private ArrayList<GpsTextViewHolderElement> itemsData;
    private ArrayList<GpsTextViewHolderElement> firstFragmentData;
    private ArrayList<GpsTextViewHolderElement> secondFragmentData;
    /**
     * Maps a tile id to page 1 or 2. All placeholders share one id, so that key ends up holding 2,
     * the page of the last placeholder written.
     */
    private Map<String, Integer> tagKeyToPageIndex;
    /**
     * Tiles whose id has a decorator in TextViewDecoratorsFactory; filled by the last constructor
     * step.
     */
    private ArrayList<GpsTextViewHolderElement> listHoldersWithValidators;

    /**
     * The order matters: the decorator check needs itemsData to exist, and the page split reads
     * itemsData by index, so fillItemData must run first.
     */
    public GpsTagElementFactory(UnitsType unitsType, Context context)
    {
        this.tagKeyToPageIndex = new HashMap<>();
        fillItemData(unitsType,context);
        disableTilesWithoutDecorator();
        fillFragmentData(context);
        fillListHoldersWithValidators();
    }

    /**
     * Only the first call builds the instance, so its unitsType wins. A later call with other
     * units still gets the same tile units.
     */
    public static GpsTagElementFactory getInstance(UnitsType unitsType)
    {
        if(GpsTagElementFactory.instance == null)
            GpsTagElementFactory.instance = new GpsTagElementFactory(unitsType,ApplicationContextProvider.getApplicationContext());
        return GpsTagElementFactory.instance;
    }

    private void fillListHoldersWithValidators()
    {
        this.listHoldersWithValidators = new ArrayList<>();
        for (GpsTextViewHolderElement element:itemsData)
        {
            // Uses the same test as disableTilesWithoutDecorator. At construction time it
            // therefore collects exactly the tiles that step left enabled. Pager tiles are not in
            // itemsData, so they are never included.
            if(TextViewDecoratorsFactory.getInstance().getDecorator(element.getId())!=null)
            {
                this.listHoldersWithValidators.add(element);
            }
        }
    }

    /**
     * The order fixes the page split. Indices 0-14 hold the 15 metrics from duration to cadence,
     * 15-17 are placeholders, 18 is calories, 19-22 are placeholders, 23 is clock and 24-27 are
     * placeholders, 28 tiles in all. The value strings are samples shown in the customisation
     * preview.
     */
    private void fillItemData(UnitsType unitsType, Context context)
    {
        this.itemsData =  new ArrayList<>();
        String shortDistance = UnitsUtils.getShortDistanceUnit(context, unitsType);
        String longDistance = UnitsUtils.getLongDistanceUnit(context, unitsType);
        String longSpeedUnit = UnitsUtils.getLongSpeedUnit(context, unitsType);

        itemsData.add(new GpsTextViewHolderElement("duration", context.getString(R.string.customize_gps_tile_duration),"0:26:03",""));
        itemsData.add(new GpsTextViewHolderElement("pace",context.getString(R.string.customize_gps_tile_pace),"5:31",""));
        itemsData.add(new GpsTextViewHolderElement("speed",context.getString(R.string.customize_gps_tile_speed),"33",longSpeedUnit));
        itemsData.add(new GpsTextViewHolderElement("elevation",context.getString(R.string.customize_gps_tile_elevation),"24",shortDistance));
        itemsData.add(new GpsTextViewHolderElement("heartrate2",context.getString(R.string.customize_gps_tile_heart_rate),"44","bpm"));
        itemsData.add(new GpsTextViewHolderElement("distance2",context.getString(R.string.customize_gps_tile_distance),"14.2",longDistance));
        itemsData.add(new GpsTextViewHolderElement("avg-pace",context.getString(R.string.customize_gps_tile_avg_pace),"4:22",longDistance));
        itemsData.add(new GpsTextViewHolderElement("avg-speed",context.getString(R.string.customize_gps_tile_avg_speed),"5:22",longSpeedUnit));
        itemsData.add(new GpsTextViewHolderElement("elev-gain",context.getString(R.string.customize_gps_tile_elev_gain),"22",shortDistance));
        itemsData.add(new GpsTextViewHolderElement("avg-HR",context.getString(R.string.customize_gps_tile_avg_heart_rate),"123","bpm"));
        itemsData.add(new GpsTextViewHolderElement("steps",context.getString(R.string.customize_gps_tile_steps),"2214",""));
        itemsData.add(new GpsTextViewHolderElement("split-pace",context.getString(R.string.customize_gps_tile_split_pace),"3:21",longDistance));
        itemsData.add(new GpsTextViewHolderElement("max-speed",context.getString(R.string.customize_gps_tile_max_speed),"3:20",longSpeedUnit));
        itemsData.add(new GpsTextViewHolderElement("elev-loss",context.getString(R.string.customize_gps_tile_elev_loss),"1",shortDistance));
        itemsData.add(new GpsTextViewHolderElement("cadence",context.getString(R.string.customize_gps_tile_cadence),"153","spm"));

        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());

        itemsData.add(new GpsTextViewHolderElement("calories",context.getString(R.string.customize_gps_tile_calories),"4234",""));

        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());

        // The clock tile's sample value is the current time formatted once here, so it shows the
        // time when the singleton was built.
        SimpleDateFormat timeFormatter = DateUtils.getSimpleLocaleHourWithTimeZoneFormat(context);

        itemsData.add(new GpsTextViewHolderElement("clock",context.getString(R.string.customize_gps_tile_clock),timeFormatter.format(new Date()),""));

        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
        itemsData.add(GpsTextViewHolderElement.createPlaceholder());
    }

    /**
     * Every tile starts enabled, so any id with no registered decorator, such as a placeholder id
     * without one, ends up disabled and is drawn grey by GpgViewHolder.
     */
    private void disableTilesWithoutDecorator()
    {
        for (GpsTextViewHolderElement gpsTextViewHolderElement:itemsData)
        {
            DetailedViewDecorator decor = TextViewDecoratorsFactory.getInstance().getDecorator(gpsTextViewHolderElement.getId());
            if(decor==null) {
                gpsTextViewHolderElement.setEnabled(false);
            }
        }
    }

    private void fillFragmentData(Context context)
    {
        createFirstFragmentData(context);
        createSecondFragmentData(context);
    }


    /**
     * Indices 0-13 plus the "more" tile give 15 entries. Cadence, at index 14, therefore falls on
     * page 2.
     */
    private void createFirstFragmentData(Context context)
    {
        this.firstFragmentData = new ArrayList<>();
        // the first 14 tiles go on page 1, followed by a "more" tile
        for(int i = 0; i < 14; ++i )
        {
            GpsTextViewHolderElement element = itemsData.get(i);
            firstFragmentData.add(element);
            tagKeyToPageIndex.put(element.getId(),1);
        }
        GpsTextViewHolderElement moreTile = GpsTextViewHolderElement.createPagerFlow("arrow-forward",context.getString(R.string.gps_custom_keyboard_more));
        // Set explicitly, because pager tiles are made after the decorator-based disabling and
        // must stay tappable.
        moreTile.setEnabled(true);
        this.firstFragmentData.add(moreTile);
    }

    /**
     * Indices 14-27 give 14 tiles, and the "back" tile inserted at index 0 makes 15, matching the
     * first page.
     */
    private void createSecondFragmentData(Context context)
    {
        this.secondFragmentData = new ArrayList<>();
        // the remaining tiles go on page 2, preceded by a "back" tile
        for(int i = 14; i < itemsData.size(); ++i )
        {
            GpsTextViewHolderElement element = itemsData.get(i);
            secondFragmentData.add(element);
            tagKeyToPageIndex.put(element.getId(),2);
        }
        GpsTextViewHolderElement backTile = GpsTextViewHolderElement.createPagerFlow("arrow-back",context.getString(R.string.gps_custom_keyboard_back));
        backTile.setEnabled(true);
        this.secondFragmentData.add(0,backTile);
    }

    /**
     * Returns the first tile whose id matches, so the first placeholder is returned for the
     * placeholder id. An unknown name falls back to the duration tile at index 0 rather than null.
     */
    public GpsTextViewHolderElement getElement(String name)
    {
        GpsTextViewHolderElement element = itemsData.get(0);
        for(GpsTextViewHolderElement checkIn : this.itemsData)
        {
            if(checkIn.getId().equals(name))
            {
                element = checkIn;
                break;
            }
        }
        return element;
    }

    public ArrayList<GpsTextViewHolderElement> getItemsData()
    {
        return itemsData;
    }

    /**
     * Position 0 gives page one and 1 gives page two; any other value returns null.
     */
    @Nullable
    public ArrayList<GpsTextViewHolderElement> getFragmentDataByPosition(int positon)
    {
        if(positon<0 || positon>= 2 )
            return null;
        else
        {
            if(positon == 0)
            {
                return  this.firstFragmentData;
            }
            return this.secondFragmentData;
        }
    }

    /**
     * A null tag returns 0; otherwise the value is the page number stored at construction, 1 or 2.
     */
    public int getFragmentIndexWithTag(String tag)
    {
        if(tagKeyToPageIndex==null||tag==null)
            return 0;
        return tagKeyToPageIndex.get(tag);
    }

    public ArrayList<GpsTextViewHolderElement> getListHoldersWithValidators()
    {
        return listHoldersWithValidators;
    }
}
