/*
 * Binds timeline objects to hexagon-shaped item views in a one-section CollectionView. A host must
 * call buildAndRegisterItemViewFactoriesIntoCollectionView before items are filled, since it sets
 * the hexagon size, corner radius, default color, Picasso transformation and map callback that
 * fillView relies on. The view then asks getItemViewFactoryId and fillView per item, and
 * subclasses supply getTimelineObject, item counts and validity. fillView casts the view's tag to
 * the holder interface for each object kind, loads images through Picasso and finishes with a
 * colored hexagon background from a static per-color cache. Map images not yet cached are
 * requested through the map object and written into the view later by the inner listener, if the
 * same object is still at that path.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.MapUriCreationTask;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.DrinkTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.DummyTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.ImageTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.MultilineTextTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.TitleSubtitleBackgroundImageTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.TitleSubtitleTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.adapters.item_view_factories.WeatherTimelineItemViewFactory;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.objects.BackgroundIconTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.MapTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TextWithBackgroundIconTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.WeatherTimelineObject;
import com.tellalio.android.argus.drawable.HexagonDrawable;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.HexagonTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.squareup.picasso.Transformation;

import hell.views.CollectionAdapter;
import hell.views.CollectionView;
import hell.views.DataSetObservable;
import hell.views.DataSetObserver;
import hell.views.ItemPath;
import hell.views.Size;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Base implementation of a collection adapter that shows timeline objects as hexagons.
 * <p/>
 * Extenders have to implement the remaining abstract methods of {@link hell.views.CollectionAdapter}
 * and {@link #getTimelineObject(ItemPath)}.
 */
public abstract class BaseTimelineCollectionAdapter implements CollectionAdapter {
    /**
     * fillView casts view.getTag() to these interfaces, so the tag of every view it fills must
     * implement the ones matching that object's kind, or the cast throws a ClassCastException.
     */
    public interface TimelineItemViewHolder {
        public ViewGroup getContainer();
    }

    public interface TitleSubtitleTimelineItemViewHolder extends TimelineItemViewHolder {
        public TextView getTitleTextView();

        public TextView getSubtitleTextView();
    }

    public interface MultilineTextTimelineItemViewHolder extends TimelineItemViewHolder {
        public TextView getMultilineTextView();
    }

    public interface ImageTimelineItemViewHolder extends TimelineItemViewHolder {
        public ImageView getImageView();
    }

    /**
     * Drink items use this holder because getItemViewFactoryId routes every "drink" type to the
     * drink factory.
     */
    public interface DrinkTimelineItemViewHolder extends TitleSubtitleTimelineItemViewHolder {
        public ImageButton getConsumptionButton();

        public ViewGroup getConsumptionButtonContainer();
    }

    /**
     * Weather items need title, subtitle, image and icon text at once, hence the combined
     * interface.
     */
    public interface WeatherTimelineItemViewHolder extends TitleSubtitleTimelineItemViewHolder, ImageTimelineItemViewHolder {
        public TextView getWeatherIconView();
    }

    /**
     * Static, so shared by every adapter instance; it is keyed by color only, so the corner radius
     * of whichever adapter first creates a color's drawable stays with that color.
     */
    protected static Map<Integer, Drawable> CACHED_BACKGROUNDS = new HashMap<>();
    /**
     * These fields stay unset until buildAndRegisterItemViewFactoriesIntoCollectionView runs;
     * fillView and getBackgroundDrawable read them.
     */
    protected Size mHexagonSize;
    protected int mHexagonCornerRadius;
    protected int mDefaultItemViewBackgroundColor;
    protected Transformation mHexagonTransformation;
    protected DataSetObservable mDataSetObservable = new DataSetObservable();
    protected OnMapUriCreatedListener mOnMapUriCreatedListener;
    protected CheckInsFragmentsLoader mCheckInsFragmentsLoader;

    protected BaseTimelineCollectionAdapter() {
    }

    /**
     * Needed for map items: when it is null, a map item without a cached URI is left blank and no
     * URI is requested.
     */
    public void setCheckInsFragmentsLoader(CheckInsFragmentsLoader checkInsFragmentsLoader) {
        mCheckInsFragmentsLoader = checkInsFragmentsLoader;
    }

    public CheckInsFragmentsLoader getCheckInsFragmentsLoader() {
        return mCheckInsFragmentsLoader;
    }

    /**
     * With a null collection view the fields are still set, but no factories are registered and
     * the map listener holds a reference to nothing, so its callbacks do nothing.
     */
    public void buildAndRegisterItemViewFactoriesIntoCollectionView(CollectionView collectionView, HexagonDimension hexagonDimension, int defaultItemViewBackgroundColor) {
        mHexagonSize = hexagonDimension.getHexagonSize();
        mHexagonCornerRadius = hexagonDimension.getHexagonCornersRadius();
        mDefaultItemViewBackgroundColor = defaultItemViewBackgroundColor;
        mOnMapUriCreatedListener = new OnMapUriCreatedListener(collectionView);
        // One transformation instance is reused by every image load so each image is clipped to
        // the same rounded hexagon.
        mHexagonTransformation = new HexagonTransformation(mHexagonSize.getWidth(), mHexagonSize.getHeight(), mHexagonCornerRadius);
        if (collectionView != null) {
            collectionView.registerItemViewFactory(new TitleSubtitleTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new TitleSubtitleBackgroundImageTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new ImageTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new MultilineTextTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new DrinkTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new WeatherTimelineItemViewFactory(hexagonDimension));
            collectionView.registerItemViewFactory(new DummyTimelineItemViewFactory(hexagonDimension));
        }
    }

    /**
     * Example: the first call with red creates a HexagonDrawable with the current corner radius
     * and stores it; every later call with red returns that same instance, which is then shared by
     * all views using that color.
     */
    public Drawable getBackgroundDrawable(int color) {
        Drawable drawable = CACHED_BACKGROUNDS.get(color);
        if (drawable == null) {
            HexagonDrawable hexagonDrawable = new HexagonDrawable();
            hexagonDrawable.setCornersRadius(mHexagonCornerRadius);
            hexagonDrawable.setForegroundColor(color);
            CACHED_BACKGROUNDS.put(color, hexagonDrawable);
            drawable = hexagonDrawable;
        }
        return drawable;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getSectionsCount() {
        // The whole timeline is one section; the bounds check in the map callback and the
        // drink-button rule both depend on this count.
        return 1;
    }

    @Override
    public int getItemViewFactoryId(CollectionView collectionView, ItemPath itemPath) {
        // A missing object gets the dummy factory; the "drink" type overrides the object's own
        // factory id so its view carries the drink holder.
        TimelineObject timelineObject = getTimelineObject(itemPath);

        return timelineObject == null ? R.id.dummy_hexagon_view_factory :
                    "drink".equals(timelineObject.getType()) ?
                            R.id.drink_hexagon_view_factory :
                            timelineObject.getFactoryId();
    }

    @Override
    public void fillView(CollectionView collectionView, View view, ItemPath itemPath) {
        // Stays the default color when there is no object or no activity definition for its type
        // and subtype.
        int backgroundColor = mDefaultItemViewBackgroundColor;
        TimelineObject timelineObject = getTimelineObject(itemPath);
        if (timelineObject != null) {
            // The definition may be null; every use below checks for that before reading colors.
            final ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType(timelineObject.getType(), timelineObject.getSubtype());

            // weather items are filled completely here:
            if (timelineObject instanceof WeatherTimelineObject) {
                WeatherTimelineObject weatherTimelineObject = (WeatherTimelineObject) timelineObject;
                WeatherTimelineItemViewHolder weatherTimelineItemViewHolder = (WeatherTimelineItemViewHolder) view.getTag();

                CharSequence lowTemperaturePrefix = collectionView.getContext().getText(R.string.timeline_hexagon_subtitle_low_temperature_prefix);
                CharSequence lowTemperatureSuffix = collectionView.getContext().getText(R.string.timeline_hexagon_subtitle_low_temperature_suffix);

                SpannableStringBuilder subtitleBuilder = new SpannableStringBuilder();
                // An empty prefix or suffix is skipped together with its separating space; for
                // example prefix "Lo", low temperature "5" and an empty suffix give "Lo 5".
                if (lowTemperaturePrefix.length() > 0) {
                    subtitleBuilder.append(lowTemperaturePrefix);
                    subtitleBuilder.append(" ");
                }
                if (weatherTimelineObject.getLowTemperature() != null) {
                    subtitleBuilder.append(weatherTimelineObject.getLowTemperature());
                }
                if (lowTemperatureSuffix.length() > 0) {
                    subtitleBuilder.append(" ");
                    subtitleBuilder.append(lowTemperatureSuffix);
                }


                weatherTimelineItemViewHolder.getSubtitleTextView().setText(subtitleBuilder);
                weatherTimelineItemViewHolder.getSubtitleTextView().setTextColor(Color.WHITE);
                weatherTimelineItemViewHolder.getSubtitleTextView().setAlpha(0.8f);

                CharSequence highTemperature = weatherTimelineObject.getHighTemperature();
                TextView textView = weatherTimelineItemViewHolder.getTitleTextView();
                if (highTemperature != null) {
                    // "100*F" is five characters long, so a high temperature of five or more
                    // characters is passed a 0.75 factor; "72°F" gets factor 1, "101°F" gets 0.75.
                    ViewUtils.adjustTextSize(textView, highTemperature.length() >= "100*F".length() ?
                            0.75 : 1);
                    textView.setText(highTemperature);
                }
                textView.setTextColor(Color.WHITE);
                if (weatherTimelineObject.getWeatherIconName() != null) {
                    weatherTimelineItemViewHolder.getWeatherIconView().setText(ArgusIconMap.getInstance().get(weatherTimelineObject.getWeatherIconName()));
                }
                weatherTimelineItemViewHolder.getWeatherIconView().setTextColor(Color.WHITE);
                // backgroundColor is still the default here, so the placeholder and error drawable
                // use the default-color hexagon.
                Drawable drawable = getBackgroundDrawable(backgroundColor);
                PicassoHttps.getInstance().load(weatherTimelineObject.getBackgroundResourceId())
                        .centerCrop()
                        .resize(mHexagonSize.getWidth(), mHexagonSize.getHeight())
                        .transform(mHexagonTransformation)
                        .error(drawable)
                        .placeholder(drawable)
                        .into(weatherTimelineItemViewHolder.getImageView());

                // Returning here skips the rest of fillView, including the container background
                // step at the end.
                return;
            }

            // show the drink button only in the first section:
            if ("drink".equals(timelineObject.getType())) {
                DrinkTimelineItemViewHolder drinkTimelineItemViewHolder = (DrinkTimelineItemViewHolder) view.getTag();
                // With the single section reported by getSectionsCount this is always 0 and the
                // button shows; only a subclass reporting more sections would hide it.
                drinkTimelineItemViewHolder.getConsumptionButton().setVisibility(itemPath.getSection() == 0 ? View.VISIBLE : View.GONE);
            }

            if (timelineObject instanceof PhotoTimelineObject) {
                PhotoTimelineObject photoTimelineObject = (PhotoTimelineObject) timelineObject;
                ImageTimelineItemViewHolder imageTimelineItemViewHolder = (ImageTimelineItemViewHolder) view.getTag();
                String photoUri = photoTimelineObject.getPhotoUri();
                if (photoUri != null) {
                    // Example: with a hexagon height of 300, a URI ending in "=s0" loses its last
                    // character and gains "300", becoming "...=s300".
                    if (photoUri.endsWith("=s0")) {
                        // request the photo sized to the hexagon height instead of the original size:
                        photoUri = photoUri.substring(0, photoUri.length() - 1) + String.valueOf(mHexagonSize.getHeight());
                    }
                    // The request is sized to the larger hexagon side, then center-cropped to the
                    // hexagon size and clipped by the transformation.
                    PicassoHttps.loadResized(photoUri, Math.max(mHexagonSize.getWidth(), mHexagonSize.getHeight()), true)
                            .transform(mHexagonTransformation)
                            .centerCrop()
                            .resize(mHexagonSize.getWidth(), mHexagonSize.getHeight())
                            .into(imageTimelineItemViewHolder.getImageView());
                } else {
                    // Cancelling first stops an earlier request for this ImageView from landing
                    // after the image is cleared.
                    PicassoHttps.getInstance().cancelRequest(imageTimelineItemViewHolder.getImageView());
                    imageTimelineItemViewHolder.getImageView().setImageDrawable(null);
                }
            }


            if (timelineObject instanceof MapTimelineObject) {
                MapTimelineObject mapTimelineObject = (MapTimelineObject) timelineObject;
                ImageTimelineItemViewHolder imageTimelineItemViewHolder = (ImageTimelineItemViewHolder) view.getTag();
                // The icon color is part of the map cache key together with the width and height;
                // it is transparent when no definition exists.
                int iconColor = definition != null ? definition.getIconColor() : Color.TRANSPARENT;
                String mapUri = mapTimelineObject.getCachedMapUri(mHexagonSize.getWidth(), mHexagonSize.getHeight(), iconColor);
                if (mapUri != null) {
                    PicassoHttps.loadResized(mapUri, Math.max(mHexagonSize.getWidth(), mHexagonSize.getHeight()), true)
                            .centerCrop()
                            .resize(mHexagonSize.getWidth(), mHexagonSize.getHeight())
                            .transform(mHexagonTransformation)
                            .into(imageTimelineItemViewHolder.getImageView());
                } else {
                    PicassoHttps.getInstance().cancelRequest(imageTimelineItemViewHolder.getImageView());
                    imageTimelineItemViewHolder.getImageView().setImageDrawable(null);
                    if (mCheckInsFragmentsLoader != null) {
                        // The ItemPath goes along as userInfo so the callback can locate this view
                        // once the URI exists.
                        mapTimelineObject.createMapUri(mCheckInsFragmentsLoader, mHexagonSize.getWidth(), mHexagonSize.getHeight(), iconColor, mOnMapUriCreatedListener, itemPath);
                    }
                }
            }
            // Uses a local drawable resource; no network load is involved.
            if (timelineObject instanceof BackgroundIconTimelineObject) {
                ImageTimelineItemViewHolder imageTimelineItemViewHolder = (ImageTimelineItemViewHolder) view.getTag();
                int resourceId = ((BackgroundIconTimelineObject) timelineObject).getBackgroundIconResourceId();
                imageTimelineItemViewHolder.getImageView().setImageResource(resourceId);
            }

            if (timelineObject instanceof TextWithBackgroundIconTimelineObject) {
                TextWithBackgroundIconTimelineObject textWithBackgroundIconTimelineObject = (TextWithBackgroundIconTimelineObject) timelineObject;
                MultilineTextTimelineItemViewHolder multilineTextTimelineItemViewHolder = (MultilineTextTimelineItemViewHolder) view.getTag();
                int color = Color.WHITE;
                final CharSequence text = textWithBackgroundIconTimelineObject.getText();

                // A definition title color of 0 counts as unset and falls back to white, as does a
                // missing definition.
                if (definition != null) {
                    if (definition.getTitleColor() != 0) {
                        color = definition.getTitleColor();
                    } else {
                        color = Color.WHITE;
                    }
                }

                multilineTextTimelineItemViewHolder.getMultilineTextView().setText(text);
                multilineTextTimelineItemViewHolder.getMultilineTextView().setTextColor(color);
            }

            if (timelineObject instanceof TitleSubtitleTimelineObject) {
                TitleSubtitleTimelineItemViewHolder titleSubtitleTimelineItemViewHolder = (TitleSubtitleTimelineItemViewHolder) view.getTag();
                int color = Color.WHITE;
                final CharSequence title = ((TitleSubtitleTimelineObject) timelineObject).getTitle();
                final CharSequence subtitle = ((TitleSubtitleTimelineObject) timelineObject).getSubtitle();

                if (definition != null) {
                    if (definition.getTitleColor() != 0) {
                        color = definition.getTitleColor();
                    } else {
                        color = Color.WHITE;
                    }
                }

                titleSubtitleTimelineItemViewHolder.getTitleTextView().setText(title);
                titleSubtitleTimelineItemViewHolder.getTitleTextView().setTextColor(color);
                titleSubtitleTimelineItemViewHolder.getSubtitleTextView().setText(subtitle);
                titleSubtitleTimelineItemViewHolder.getSubtitleTextView().setTextColor(color);
            }

            // Backgrounds follow the definition's icon color, except that "status" items keep the
            // default color.
            if (definition != null) {
                backgroundColor = definition.getIconColor();
                if ("status".equals(timelineObject.getType())) {
                    backgroundColor = mDefaultItemViewBackgroundColor;
                }
            }
        }

        Drawable drawable = getBackgroundDrawable(backgroundColor);
        // Every non-weather path reaches this step, including a null object, which gets the
        // default-color hexagon.
        TimelineItemViewHolder timelineItemViewHolder = (TimelineItemViewHolder) view.getTag();
        ViewUtils.setBackground(timelineItemViewHolder.getContainer(), drawable);
    }

    /**
     * Non-static so it can call the adapter's getTimelineObject and counts; the weak reference
     * keeps a pending map request from holding the collection view in memory.
     */
    protected class OnMapUriCreatedListener implements MapUriCreationTask.OnMapUriCreatedListener {
        private WeakReference<CollectionView> mCollectionViewWeakReference;

        public OnMapUriCreatedListener(CollectionView collectionView) {
            mCollectionViewWeakReference = new WeakReference<>(collectionView);
        }

        @Override
        public void onMapUriCreated(MapTimelineObject mapTimelineObject, String mapUri, Object userInfo) {
            // userInfo must be the ItemPath that fillView passed to createMapUri.
            ItemPath itemPath = (ItemPath) userInfo;
            CollectionView collectionView = mCollectionViewWeakReference.get();
            if (collectionView != null) {
                final View view = collectionView.getItemViewAtPath(itemPath);
                // The data may have changed while the URI was being built, so the path is checked
                // against the current counts and the view must still exist.
                if (view != null &&
                        itemPath.getSection() < getSectionsCount() &&
                        itemPath.getItem() < getItemsCount(itemPath.getSection())) {
                    TimelineObject timelineObject = getTimelineObject(itemPath);
                    // Matching ids ensures the path still holds the same map object; if an item
                    // was removed and another object moved into this path, the ids differ and
                    // nothing is loaded.
                    if (timelineObject != null && timelineObject.getId().equals(mapTimelineObject.getId())) {
                        ImageTimelineItemViewHolder imageTimelineItemViewHolder = (ImageTimelineItemViewHolder) view.getTag();
                        // Unlike the load in fillView, this one applies only the hexagon
                        // transformation, with no center crop or resize.
                        PicassoHttps.loadResized(mapUri)
                                .transform(mHexagonTransformation)
                                .into(imageTimelineItemViewHolder.getImageView());
                    }
                }
            }
        }
    }

    /**
     * Returning null for a path makes it a dummy hexagon drawn with the default background.
     */
    public abstract TimelineObject getTimelineObject(ItemPath itemPath);

    @Override
    public abstract boolean isDataValid();
}
