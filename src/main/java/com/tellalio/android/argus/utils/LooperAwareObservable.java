package com.tellalio.android.argus.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Observable utility class that allows notifying observers in the threads from which they have been added.
 * This ensures that the call to {@link Observer#update(LooperAwareObservable, Object)}
 * is done from the observer's looper and not the thread that changed the Observable.
 *
 * @param <T> The type of data to notify observers.
 * @see java.util.Observable
 */
public class LooperAwareObservable<T>
{
    private static final String LOG_TAG = "LooperAwareObservable";

    /** The handlers linked to their Observer. */
    private LinkedHashSet<ObserverHandlerPair<T>> mObservers = new LinkedHashSet<>();

    /**
     * Adds an observer to the set of observers for this object, provided that it is not the same as some observer
     * already in the set. The order in which notifications will be delivered to multiple observers is not
     * specified. See the class comment.
     *
     * @param aObserver      the observer to be added.
     * @param aLooper        the looper to notify the observer from; the current or main looper if {@code null}.
     */
    public void addObserver(@NonNull Observer<T> aObserver, Looper aLooper)
    {
        if (aObserver == null)
        {
            throw new NullPointerException("observer == null");
        }
        if (aLooper == null)
        {
            aLooper = Looper.myLooper();
            if (aLooper == null)
            {
                aLooper = Looper.getMainLooper();
            }
        }
        // A new handler is created for every call. Equality ignores the handler, so an observer
        // that is already registered keeps its first looper and this one is dropped.
        final ObserverHandlerPair<T> observerLooperPair = new ObserverHandlerPair<>(aObserver, new NotifyingHandler<T>(aLooper));
        synchronized (this)
        {
            if (!mObservers.contains(observerLooperPair))
            {
                mObservers.add(observerLooperPair);
            }
        }
    }

    /**
     * Returns the number of registered observers.
     *
     * @return The number of registered observers.
     */
    public int countObservers()
    {
        // Read without the lock, so the count can be out of date while another thread adds or
        // removes observers.
        return mObservers.size();
    }

    /**
     * Deletes an observer from the set of observers of this object.
     *
     * @param aObserver the observer to be deleted.
     */
    public synchronized void deleteObserver(Observer<T> aObserver)
    {
        // Works because pair equality and the hash code depend only on the observer. The handler
        // argument can be null.
        final ObserverHandlerPair<T> observerLooperPair = new ObserverHandlerPair<>(aObserver, null);
        mObservers.remove(observerLooperPair);
    }

    /**
     * Removes all observers from the set of observers of this object.
     */
    public synchronized void deleteObservers()
    {
        mObservers.clear();
    }

    /**
     * Notifies all observers with the provided data. Observers added on the current looper are notified
     * directly, the others through their own looper.
     *
     * @param aData Will be sent to observers along with the reference to this {@code LooperAwareObservable}
     */
    public void notifyObservers(T aData)
    {
        ArrayList<Pair<Observer<T>, NotifyingHandler<T>>> observers = null;
        synchronized (this)
        {
        /*
         * We don't want the Observer doing callbacks into arbitrary code
         * while holding its own Monitor.
         * The code where we extract each Observable from
         * the ArrayList and store the state of the Observer
         * needs synchronization, but notifying observers
         * does not (should not).
         * The worst result of any potential
         * race-condition here is that:
         * 1) a newly-added Observer will miss a
         *   notification in progress
         * 2) a recently unregistered Observer will be
         *   wrongly notified when it doesn't care
         */
            final int size = mObservers.size();
            if (size > 0)
            {
                observers = new ArrayList<>(size);

                final Iterator<ObserverHandlerPair<T>> iterator = mObservers.iterator();

                while (iterator.hasNext())
                {
                    final ObserverHandlerPair<T> observerLooperPair = iterator.next();
                    if (observerLooperPair == null)
                    {
                        iterator.remove();
                    }
                    else
                    {
                        final Observer<T> observer = observerLooperPair.getObserver();
                        final NotifyingHandler<T> handler = observerLooperPair.getNotifyingHandler();

                        //Remove the pair if its observer has been garbage collected or it has no handler.
                        if ((observer == null) || (handler == null))
                        {
                            iterator.remove();
                        }
                        else
                        {
                            observers.add(new Pair<>(observer, handler));
                        }
                    }
                }
            }
        }
        if (observers != null)
        {
            for (Pair<Observer<T>, NotifyingHandler<T>> observerLooperPair : observers)
            {
                try
                {
                    final Observer<T> observer = observerLooperPair.first;
                    final NotifyingHandler<T> handler = observerLooperPair.second;

                    // An observer on the current looper is called synchronously, before this
                    // method returns. Any other observer is called later, on its own looper.
                    if (handler.getLooper() == Looper.myLooper())
                    {
                        observer.update(this, aData);
                    }
                    else
                    {
                        handler.notifyObserver(new Triplet<LooperAwareObservable<T>, Observer<T>, T>(this, observer, aData));
                    }
                }
                catch (Throwable e)
                {
                    Log.e(LOG_TAG, "Could not inform observer!", e);
                }
            }
        }
    }

    /**
     * The {@link Handler} notifying the {@link Observer observer} from the right thread.
     *
     * @param <T>
     */
    private static class NotifyingHandler<T> extends Handler
    {
        private NotifyingHandler(Looper aLooper)
        {
            super(aLooper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Only what 0 carries a triplet; any other message is ignored.
            if (msg.what == 0)
            {
                final Triplet<LooperAwareObservable<T>, Observer<T>, T> observerDataTriplet = (Triplet<LooperAwareObservable<T>, Observer<T>, T>) msg.obj;
                observerDataTriplet.second.update(observerDataTriplet.first, observerDataTriplet.third);
            }
        }

        public void notifyObserver(Triplet<LooperAwareObservable<T>, Observer<T>, T> aObserverDataPair)
        {
            sendMessage(obtainMessage(0, aObserverDataPair));
        }
    }

    /**
     * Class used to associate an {@link Observer} with its {@link NotifyingHandler}.
     *
     * @param <T>
     */
    private static class ObserverHandlerPair<T>
    {
        /**
         * The {@link Observer observer} to notify in the right thread.
         * <b>Important:</b> It is a {@link WeakReference} in order to avoid memory leaks.
         */
        private WeakReference<Observer<T>> mWeakObserver;
        /** The {@link Handler handler} linked to the observer. */
        private NotifyingHandler mNotifyingHandler;
        /** The hash code to save for the whole object. */
        private int mHashCode;
        /** {@link Log} information regarding the {@link #mWeakObserver}. */
        private String mObserverDebugInfo;

        /**
         * Initializes the {@link #mWeakObserver observer} and the {@link #mNotifyingHandler notifying handler}.
         *
         * @param aObserver         The {@link #mWeakObserver observer} to link to its handler.
         * @param aNotifyingHandler The {@link #mNotifyingHandler handler} to notify the observer through.
         */
        private ObserverHandlerPair(@NonNull Observer<T> aObserver, NotifyingHandler aNotifyingHandler)
        {
            mWeakObserver = new WeakReference<>(aObserver);
            mNotifyingHandler = aNotifyingHandler;

            // The hash is captured while the observer is strongly reachable, so it stays stable
            // after the reference is cleared and the pair can still be found in the set.
            mHashCode = aObserver.hashCode();
            mObserverDebugInfo = aObserver.toString();
        }

        /**
         * Returns the linked {@link #mWeakObserver observer}.
         *
         * @return The linked observer.
         */
        @Nullable
        public Observer<T> getObserver()
        {
            final Observer<T> observer = mWeakObserver.get();
            if (observer == null)
            {
                Log.w(LOG_TAG, String.format("Observer %s has been garbage collected and will no longer receive notifications", mObserverDebugInfo));

                //Reset debug info to avoid spamming the console.
                mObserverDebugInfo = "";
            }
            return observer;
        }

        /**
         * Returns the linked {@link #mNotifyingHandler handler}.
         *
         * @return The linked handler.
         */
        @Nullable
        public NotifyingHandler getNotifyingHandler()
        {
            return mNotifyingHandler;
        }

        @Override
        public boolean equals(Object o)
        {
            boolean r = false;
            Observer thatObserver = null;

            if (this == o)
            {
                r = true;
            }
            else if (o instanceof Observer)
            {
                thatObserver = (Observer) o;
            }
            else if (o instanceof ObserverHandlerPair)
            {
                final ObserverHandlerPair that = (ObserverHandlerPair) o;
                thatObserver = that.getObserver();
            }
            else
            {
                return false;
            }

            if (!r)
            {
                final Observer<T> observer = getObserver();
                if (observer != null)
                {
                    // If this pair's observer has been collected and the other side's has not, the
                    // two are unequal. If both have been collected, they compare equal, so cleared
                    // pairs match each other.
                    r = observer.equals(thatObserver);
                }
                else if (thatObserver == null)
                {
                    r = true;
                }
            }

            return r;
        }

        @Override
        public int hashCode()
        {
            return mHashCode;
        }
    }
}
