/*
 * Wraps check-in queries on the sync service in RxJava Observables. Each public method builds an
 * Observable that starts a query when subscribed to and hands the returned cursor to one of two
 * readers. extractCheckins emits a new CheckIn for every non-null row and then completes.
 * extractCheckin keeps only the last row for the single calories result. Every query except the
 * today query is asynchronous and emits from the service's listener.
 */
package com.tellalio.android.argus.check_ins.sync.helpers;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.Date;

public class CheckinServiceHelper {

    /**
     * Emits at most one check-in, for the day value that countTimeStampInDays derives from
     * timestamp: the stored consumed-calories row if the query finds one, otherwise a new food
     * check-in, followed by completion.
     */
    public static Observable<CheckIn> getCaloriesCheckin(CheckInsSyncService service, long timestamp) {
        return Observable.create(subscriber -> {

            CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> onQueryResultsListener = (resultObject) -> {
                // extractCheckin returns its second argument unchanged for a null, empty or
                // failing cursor, so starting from null lets the fallback below detect all three
                // cases.
                CheckIn checkin = null;
                checkin = extractCheckin(resultObject, checkin);
                if(checkin == null) {
                    // With no stored row for that day, a new food check-in is built for the
                    // requested timestamp.
                    checkin = CaloriesManager.createCheckinForFood(new Date(timestamp));
                }
                if (checkin != null) {
                    subscriber.onNext(checkin);
                }
                subscriber.onComplete();
            };
            // The subtype is null and the day count is the time argument; nothing is emitted until
            // the service calls the listener.
            service.queryCheckInsByTypeAsynchronously("consumedcalories", null, CaloriesManager.countTimeStampInDays(timestamp, null), onQueryResultsListener);
        });
    }


    /**
     * Every row whose remoteid matches is emitted, so a duplicated id gives several items.
     */
    public static Observable<ICheckIn> getCheckinById(CheckInsSyncService service, String id) {
       return getCheckinByProperty(service, "remoteid", id);
    }


    /**
     * Same lookup keyed on groupRemoteId; every row sharing that value is emitted.
     */
    public static  Observable<ICheckIn> getCheckinByGroupId(CheckInsSyncService service, String groupRemoteId) {
       return getCheckinByProperty(service, "groupRemoteId", groupRemoteId);
    }


    /**
     * Shared by both id lookups; the Observable stays open until the listener runs and
     * extractCheckins completes it.
     */
    private static Observable<ICheckIn> getCheckinByProperty(CheckInsSyncService service, String property, String id) {
        return Observable.create(subscriber -> {
            CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> onQueryResultsListener = (resultObject) -> {
                extractCheckins(resultObject, subscriber);
            };
            service.queryCheckInsByPropertyAsynchronously(property, id, onQueryResultsListener);
        });
    }


    /**
     * Rows that read as null are skipped, so a three-row cursor whose middle row is null emits two
     * items and then completes.
     */
    private static void extractCheckins(CheckInsCursor resultObject, ObservableEmitter<ICheckIn> subscriber) {
        if (resultObject != null) {
            try {
                if (resultObject.getCount() > 0) {
                    for (int i = 0; i < resultObject.getCount(); i++) {

                        ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(i);
                        if (immutableCheckIn != null) {
                            subscriber.onNext(new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues()));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                subscriber.onError(ex);
            } finally {
                // The cursor is closed here, so callers must not read it again after this method
                // returns.
                if (!resultObject.isClosed()) {
                    resultObject.close();
                }
                // A null cursor skips this block and completes in the else branch below.
                subscriber.onComplete();
            }
        } else {
            subscriber.onComplete();
        }
    }


    /**
     * Keeps only the last non-null row: with rows A, null, B the result is built from B.
     * Exceptions are printed and swallowed, and whatever was read before the failure is returned.
     */
    private static CheckIn extractCheckin(CheckInsCursor resultObject, CheckIn checkin) {

        if (resultObject != null) {
            try {
                if (resultObject.getCount() > 0) {
                    for (int i = 0; i < resultObject.getCount(); i++) {

                        ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(i);
                        if (immutableCheckIn != null) {
                            checkin = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (!resultObject.isClosed()) {
                    resultObject.close();
                }
            }
        }
        return checkin;
    }

    /**
     * The query runs synchronously inside subscribe, on the subscribing thread, and "today" is
     * taken from the clock at the moment of subscription.
     */
    public static Observable<ICheckIn> getTodayCheckinsByTypeAndSubtype(CheckInsSyncService service, String type, String subtype) {
        return Observable.create(subscriber -> {

            CheckInsCursor resultObject = service.queryCheckInsByType(type, subtype, CaloriesManager.countTimeStampInDays(System.currentTimeMillis(), null));
            extractCheckins(resultObject, subscriber);

        });
    }


    public static Observable<ICheckIn> getCheckinsByTypeAndTimeRange(CheckInsSyncService service, String type, Long to, Long from) {
        return Observable.create(subscriber -> {

            CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> onQueryResultsListener = (resultObject) -> {
                extractCheckins(resultObject, subscriber);
            };
            // The two bounds are forwarded in the order received, with a null subtype.
            service.queryCheckInsByTypeAsynchronously(type, null, to, from, onQueryResultsListener);
        });
    }
}
