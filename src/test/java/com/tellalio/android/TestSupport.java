package com.tellalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, as Android does it for an installed app (see {@link #startHost()}),
 * and the tests' shared steps: the server replacement behind the secret settings' server setting,
 * an account made through the app's own requests, waiting for asynchronous work, what a screen
 * shows, and a food in the app's units (nutrients per gram, grams stored in kg).
 */
public final class TestSupport {

    /**
     * The namespace of the android: attributes read from the framework manifest.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The services of the manifest that the app binds to; the others it only starts. */
    private static final List<Class<? extends Service>> BOUND_SERVICES =
            Arrays.asList(CheckInsSyncService.class, MotionMonitorService.class, SleepTimeService.class);

    /**
     * Service instances by class, shared by binds and by started intents so that both reach the
     * same object; startHost clears it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset, so each start delivered in a run has its own id, beginning at 1.
     */
    private static int startId;

    private TestSupport() {
    }

    public static StubServer startServer() {
        return startServer(StubServer.defaultDataDir());
    }

    /**
     * A fresh install with the host's part done, and the server replacement (with the given data
     * directory) as the app's server, as the secret settings screen sets it.
     */
    public static StubServer startServer(File dataDir) {
        // A fresh install: no session or profile left from an earlier test in this sandbox.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
        UserProfile.setPremiumStatus(null);
        // Port 0 lets the server take a free port; the URI below uses the port it got.
        StubServer server = StubServer.start(0, dataDir);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        SecretSettingsPreferences.getInstance(RuntimeEnvironment.getApplication()).setServerUri(uri);
        API.getInstance().setServerUri(uri);
        // and the content host (soundscapes, workout files) on the same machine
        SecretSettingsPreferences.getInstance(RuntimeEnvironment.getApplication()).setContentHostUri(uri);
        // The host's part comes after both URIs are stored, so the services it creates find them
        // already set.
        startHost();
        return server;
    }

    /**
     * What Android gives an installed app and Robolectric does not by itself: the permissions granted
     * at install, mounted shared storage, the battery state every device broadcasts, and each service the app binds to,
     * created and answering bindService with its binder. A device keeps a bound service bound: an
     * unbind does not call the client's onServiceDisconnected.
     */
    public static void startHost() {
        Application app = RuntimeEnvironment.getApplication();
        grantInstallTimePermissions(app);
        // Sent sticky, as on a device, so a receiver registered later still gets it at once: a
        // full charge at level 100 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // A device has its shared storage mounted, and keeps the public folders (Pictures) and the
        // app's external files under the external storage root; Robolectric keeps that root apart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty type gives the root of the public folders, which then also serves as the
        // external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // Instances from an earlier test are dropped; each test's sandbox gets new ones.
        services.clear();
        for (Class<? extends Service> serviceClass : BOUND_SERVICES) {
            ComponentName component = new ComponentName(app, serviceClass);
            // setupService creates the service and runs its onCreate before onBind is asked for
            // the binder.
            Service service = Robolectric.setupService(serviceClass);
            Intent bind = new Intent().setComponent(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
            // a bind by the action of the service's intent filter
            Intent byAction = new Intent(serviceClass.getName()).setPackage(app.getPackageName());
            ResolveInfo resolved = app.getPackageManager().resolveService(byAction, 0);
            // A bind by action is answered only when the manifest resolves that action to this
            // same service.
            if (resolved != null && serviceClass.getName().equals(resolved.serviceInfo.name)) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byAction, component, service.onBind(byAction));
            }
            services.put(serviceClass, service);
        }
    }

    /**
     * Hands each intent the app started one of its services with to that service, as Android does
     * (creating the service the first time); StartMain does it while the app runs.
     */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of started-service intents, so each intent is delivered once.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            // Intents that resolve to no service, or to a service of another package, are dropped.
            if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
                continue;
            }
            try {
                // The class comes from the resolved service, so implicit intents work too.
                Class<? extends Service> serviceClass = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
                Service service = services.get(serviceClass);
                // A service that is only started is created on its first start and kept, so later
                // starts reach the same instance, as on a device.
                if (service == null) {
                    service = Robolectric.setupService(serviceClass);
                    services.put(serviceClass, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Grants the manifest's permissions that Android grants at install: the normal ones and the app's own. */
    private static void grantInstallTimePermissions(Application app) {
        try {
            Map<String, Integer> framework = new HashMap<>();
            XmlResourceParser parser = Resources.getSystem().getAssets().openXmlResourceParser(1, "AndroidManifest.xml");
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "permission".equals(parser.getName())) {
                    framework.put(parser.getAttributeValue(ANDROID_NS, "name"),
                            parser.getAttributeIntValue(ANDROID_NS, "protectionLevel", 0) & PermissionInfo.PROTECTION_MASK_BASE);
                }
            }
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                boolean own = false;
                for (PermissionInfo declared : info.permissions) {
                    // The app's own declared permissions are granted whatever their protection
                    // level.
                    own |= declared.name.equals(permission);
                }
                // Integer.valueOf(...).equals avoids unboxing null for a permission that the
                // framework manifest does not declare.
                if (own || Integer.valueOf(PermissionInfo.PROTECTION_NORMAL).equals(framework.get(permission))) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs up on the server with the app's requests and keeps the session as sign-in does. */
    public static Session signUp(String email, String password) throws Exception {
        Session session = API.getInstance().callRequest(new SignRequest(email, password, SignRequest.Mode.UP));
        SessionController.setDefaultSession(session);
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        UserProfileManager.setLoggedUserProfile(profile);
        return session;
    }

    /** Signs up and gives the name others see (the e-mail's local part), as the social setup asks for it. */
    public static Session signUp(String email) throws Exception {
        // A fixed password; callers choose only the e-mail.
        Session session = signUp(email, "secret123");
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        profile.setName(email.substring(0, email.indexOf('@')));
        UserProfile saved = API.getInstance().callRequest(new UpdateUserProfileRequest(session, profile));
        // Keeps the locally named profile if the update returns no profile.
        UserProfileManager.setLoggedUserProfile(saved != null ? saved : profile);
        return session;
    }

    /** Signs the user of an earlier sign-up in again: the session and profile become the app's. */
    public static void signIn(Session session) throws Exception {
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(session)));
    }

    /** Runs the main looper until the condition holds (at most about fifteen seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each advancing the looper by 50 ms and sleeping 50 ms; the final
        // assert fails if the condition never held.
        for (int i = 0; i < 300 && !Boolean.TRUE.equals(condition.call()); i++) {
            // Advances the looper's clock too, so posted delays and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    public static void idle() {
        // Runs only what is due now; unlike waitFor, it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's check-in sync service, as the host created it for the app's binds. */
    public static CheckInsSyncService syncService() {
        // Null until startHost has run.
        return (CheckInsSyncService) services.get(CheckInsSyncService.class);
    }

    /** Hands the intents the app started for the sync service to it, as Android would. */
    public static int deliverStartedIntents(CheckInsSyncService service) {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        // Drains the whole queue: intents for other services are taken out and lost, not kept for
        // deliverStartedServices.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && CheckInsSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // Start ids here count from 1 on each call.
                service.onStartCommand(intent, 0, ++delivered);
            }
        }
        return delivered;
    }

    /** Makes the user premium on the server and lets the app learn it, as it does at start. */
    public static void premium(StubServer server, String email, Session session) throws Exception {
        server.setPremium(email, true);
        AtomicBoolean known = new AtomicBoolean();
        // Waits only until the callback comes, whether it brings a status or an error.
        new PremiumStatusHandler().checkUserStatus(session, (status, error) -> known.set(true));
        waitFor(known::get);
    }

    /** Starts, as Android would, the screen the given one started last, which must be of the class. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing next intent fails as a class mismatch, with null as the actual name.
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        // setup() runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Where the view stands in its window: x at [0], y at [1]. */
    public static int[] inWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Whether a shown text view under root contains the text. */
    public static boolean shows(View root, String text) {
        // Every view on the way down must be VISIBLE, so a text inside a hidden or gone parent
        // does not count.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The nutrient values go in as given: calories per gram and carbs in kg per gram. grams is the
     * serving weight as text; null leaves the food without a serving size.
     */
    public static FoodSearchData food(String name, double kcalPerGram, double carbsKgPerGram, String grams, double servings) {
        FoodSearchData food = new FoodSearchData();
        // The id comes from the lowercased name, so names that differ only in case give the same
        // id.
        food.setId("food-" + name.toLowerCase());
        food.setName(name);
        food.setType(CaloriesManager.LOG_TYPE_FOOD);
        HashMap<String, Double> nutrition = new HashMap<>();
        nutrition.put(CaloriesManager.CALORIES, kcalPerGram);
        nutrition.put(CaloriesManager.TOTAL_CARBS, carbsKgPerGram);
        food.setNutrition(nutrition);
        if (grams != null) {
            ServingSizeData serving = new ServingSizeData();
            serving.setUnit("g");
            serving.setServingWeight(grams);
            food.setServingSize(serving);
        }
        food.setNumberOfServings(servings);
        return food;
    }

    /** The foods of a meal in the stored consumed-calories check-in (none if there is none). */
    public static List<FoodSearchData> meal(CheckInsSyncService sync, String meal) {
        // A null selection reads every consumed-calories check-in; only the first row is used.
        CheckInsCursor cursor = sync.queryCheckInsByType("consumedcalories", null);
        try {
            if (cursor.getCount() == 0) {
                return Collections.emptyList();
            }
            CheckIn day = new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues());
            return CaloriesManager.logsGroupByMealType(day).get(meal).getData();
        } finally {
            cursor.close();
        }
    }
}
