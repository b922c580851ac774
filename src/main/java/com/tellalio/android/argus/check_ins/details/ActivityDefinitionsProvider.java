/*
 * Loads every activity definition once from a Smile-encoded raw resource on a background thread,
 * and serves them both as a list in file order and as a map keyed by type-subtype. Each entry is a
 * lazy wrapper around its JSON node. A one-permit semaphore is taken in the constructor and
 * released when parsing ends, so each accessor that acquires it blocks until the data is ready. If
 * loading fails, both collections are empty.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Lazy;
import com.tellalio.android.argus.utils.LazyJsonBasedObject;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import junit.framework.Assert;

/**
 * Data driven source of activity definitions, loaded in the background from a raw resource.
 * <p>
 *     Data set based source:
 *     {@link String } key built from the definition : type-subtype
 *     {@link ActivityDefinition } activity definition with all the fields
 * </p>
 * Only one instance of this Object will be created, for other accesses to the
 * singletons
 */

public class ActivityDefinitionsProvider
{

    private static final String TAG = ActivityDefinitionsProvider.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ActivityDefinitionsProvider sInstance;

    /**
     * Returns singleton instance of this class
     */
    public static ActivityDefinitionsProvider getInstance()
    {
        if (sInstance == null)
        {
            synchronized (ActivityDefinitionsProvider.class)
            {
                // Checked again under the class lock because another thread may have created the
                // instance between the first check and entering the block.
                if (sInstance == null)
                {
                    sInstance = new ActivityDefinitionsProvider();
                }
            }
        }
        return sInstance;
    }

    private ActivityDefinitionsProvider()
    {
        mDeserializationLock = new Semaphore(1, true);
        // Taken before parsing starts, so callers block until the background task below releases
        // it; fairness serves waiting threads in arrival order.
        mDeserializationLock.acquireUninterruptibly();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            parse();
            mDeserializationLock.release();
        });
    }

    private void parse()
    {
        // Fails with an assertion error when run on the main thread, since the read and parse
        // below block.
        Assert.assertFalse("This method should NOT be called on main thread!", Thread.currentThread() == Looper.getMainLooper().getThread());

        ObjectMapper smileMapper = ObjectMapperProvider.getSharedSmileInstance();
        InputStream ins = null;
        InputStream buffIns = null;
        try
        {
            Resources resources = ApplicationContextProvider.getApplicationContext().getResources();
            ins = resources.openRawResource(R.raw.activities2);

            buffIns = new BufferedInputStream(ins);
            final JsonNode data = smileMapper.readTree(buffIns);

            final int dataSize = data.size();
            final List<Lazy<ActivityDefinition>> activities = new ArrayList<>(dataSize);
            final Map<String, Lazy<ActivityDefinition>> activitiesPerType = new HashMap<>(dataSize);
            // Nodes are visited in file order, so the list keeps that order.
            for (JsonNode node : data)
            {
                final LazyJsonBasedObject<ActivityDefinition> activityDefinition =
                        new LazyJsonBasedObject<>(smileMapper, ActivityDefinition.class, node);

                activities.add(activityDefinition);
                // Two nodes with the same key leave only the later one in the map, while both stay
                // in the list.
                activitiesPerType.put(buildKey(node), activityDefinition);
            }

            mActivityDefinitions = Collections.unmodifiableList(activities);
            mActivityDefinitionsByType = Collections.unmodifiableMap(activitiesPerType);
        } catch (Throwable t)
        {
            Log.e(TAG, "ERROR! ", t);
            mActivityDefinitions = Collections.emptyList();
            mActivityDefinitionsByType = Collections.emptyMap();
        } finally
        {
            FileUtils.quietCloseStream(buffIns);
            FileUtils.quietCloseStream(ins);
        }
    }

    @Nullable
    public ActivityDefinition getActivityForType(String type, String subType)
    {
        ActivityDefinition rv = null;
        mDeserializationLock.acquireUninterruptibly();
        // A weather type is looked up under the definition stored as type "date", subtype
        // "Weather"; for example ("weather", anything) becomes the key "date-Weather".
        if ("weather".equals(type))
        {
            type = "date";
            subType = "Weather";
        }
        Lazy<ActivityDefinition> definition = mActivityDefinitionsByType.get(buildKey(type, subType));
        if (definition != null)
        {
            rv = definition.get();
        }
        mDeserializationLock.release();
        return rv;
    }

    private void deserializeAllActivityDefinitions()
    {
        // The unlocked first check skips the semaphore once the full list exists; the second check
        // under the permit stops two threads from building it twice.
        if (mDeserializedActivityDefinitions == null)
        {
            mDeserializationLock.acquireUninterruptibly();
            if (mDeserializedActivityDefinitions == null)
            {
                final ArrayList<ActivityDefinition> array = new ArrayList<>(mActivityDefinitions.size());
                for (Lazy<ActivityDefinition> lazyDefinitions : mActivityDefinitions)
                {
                    array.add(lazyDefinitions.get());
                }
                mDeserializedActivityDefinitions = Collections.unmodifiableList(array);
            }
            mDeserializationLock.release();
        }
    }

    public List<ActivityDefinition> getActivities()
    {
        deserializeAllActivityDefinitions();
        return mDeserializedActivityDefinitions;
    }

    /**
     * Returns the unresolved wrappers, blocking only until parsing has finished.
     */
    public List<Lazy<ActivityDefinition>> getLazyActivities()
    {
        mDeserializationLock.acquireUninterruptibly();

        final List<Lazy<ActivityDefinition>> rv = mActivityDefinitions;
        mDeserializationLock.release();
        return rv;
    }

    private String buildKey(JsonNode node)
    {
        // get returns null for a missing "type", and asText then throws.
        final String type = node.get("type").asText();

        final JsonNode subtypeNode = node.get("subtype");
        final String subtype = subtypeNode != null ? subtypeNode.asText() : null;

        return buildKey(type, subtype);
    }

    private String buildKey(String type, String subtype)
    {
        // ("activity", "run") gives "activity-run", and ("activity", null) gives "activity".
        return subtype != null ? type + "-" + subtype : type;
    }

    /**
     * Built on the first getActivities call and reused afterwards.
     */
    private List<ActivityDefinition> mDeserializedActivityDefinitions;
    private List<Lazy<ActivityDefinition>> mActivityDefinitions;
    private Map<String, Lazy<ActivityDefinition>> mActivityDefinitionsByType;
    /**
     * Holds a single permit, taken during parsing and briefly by each read.
     */
    private Semaphore mDeserializationLock;
}
