package com.tellalio.android.argus.utils;

import java.util.Collection;
import java.util.HashMap;

/**
 * Logging utility class with support for {@link Logger}s allowing, for example,
 * the logs to be stored in a file. In order to set  loggers, use {@link #setLogger(String, Logger)}.
 * <p/>
 * Improved version of the Android {@link android.util.Log} class.
 * <p/>
 */
public final class Log
{
    /**
     * Levels 2 to 7 match the android.util.Log priority constants, which is why callLogger can
     * hand the byte straight to android.util.Log.println. NONE (8) sits one above ASSERT so that
     * setting it as the loggable level filters out every real level.
     */
    public final static byte LOG_LEVEL_NONE = 8;

    public final static byte LOG_LEVEL_ASSERT = 7;

    public final static byte LOG_LEVEL_ERROR = 6;

    public final static byte LOG_LEVEL_WARN = 5;

    public final static byte LOG_LEVEL_INFO = 4;

    public final static byte LOG_LEVEL_DEBUG = 3;

    public final static byte LOG_LEVEL_VERBOSE = 2;

    /**
     * Both thresholds start at VERBOSE, so by default every message is printed and gets the caller
     * prefix. Both are volatile so a change made on one thread is seen by logging threads without
     * locking.
     */
    private volatile static byte sLoggableStackTrackLevel = LOG_LEVEL_VERBOSE;
    private volatile static byte sLoggableLevel = LOG_LEVEL_VERBOSE;
    /**
     * Maps every byte a logger can receive to a java.util.logging level. Keys 0 and 1 are below
     * VERBOSE and callLogger clamps them up, so they are never looked up from there. NONE (8) has
     * no entry, so a lookup for it returns null.
     */
    private final static HashMap<Byte, java.util.logging.Level> LOG_LEVEL_TO_LOGGER_LEVEL;

    static
    {
        // Filled in a local map first and published once, so the static final field is never seen
        // half filled.
        final HashMap<Byte, java.util.logging.Level> lLogLevelToLoggerLevel = new HashMap<>();
        lLogLevelToLoggerLevel.put((byte) 0, java.util.logging.Level.FINEST);
        lLogLevelToLoggerLevel.put((byte) 1, java.util.logging.Level.FINEST);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_VERBOSE, java.util.logging.Level.FINER);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_DEBUG, java.util.logging.Level.FINE);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_INFO, java.util.logging.Level.INFO);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_WARN, java.util.logging.Level.WARNING);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_ERROR, java.util.logging.Level.SEVERE);
        lLogLevelToLoggerLevel.put(LOG_LEVEL_ASSERT, java.util.logging.Level.SEVERE);

        LOG_LEVEL_TO_LOGGER_LEVEL = lLogLevelToLoggerLevel;
    }

    /**
     * Keyed by caller-chosen name, so calling setLogger again with the same key replaces the
     * earlier logger. Every read and write of this map holds its monitor.
     */
    private final static HashMap<String, Logger> sLoggers = new HashMap<>();

    /** Specifies the default tag to use when logging if no tag is specified. */
    private volatile static String sDefaultTag = "Logger";

    /** Specifies the default stack trace's depth to use. */
    private volatile static byte sDepth = 4;

    /**
     * Initializes the default tag to use.
     *
     * @param aDefaultTag The default tag to use.
     */
    public static void setDefaultTag(String aDefaultTag)
    {
        sDefaultTag = (aDefaultTag == null ? "Logger" : aDefaultTag);
    }

    /**
     * Returns the default tag to use.
     *
     * @return The default tag to use.
     */
    public static String getDefaultTag()
    {
        return sDefaultTag;
    }

    /**
     * Initializes the loggable level to use. Only logs with level equal to or
     * higher than the loggable level will trigger an actual log by calling
     * {@link #callLogger(byte, String, String, Throwable)}. Will also triggered the loggers.
     *
     * @param aLoggableLevel The loggable level to use.
     */
    public static void setLoggableLevel(byte aLoggableLevel)
    {
        // Clamps the level into VERBOSE..NONE. For example, 0 becomes 2 and 20 becomes 8, so a bad
        // value can neither enable nor disable logging past the defined range.
        if (aLoggableLevel >= LOG_LEVEL_VERBOSE)
        {
            if (aLoggableLevel > LOG_LEVEL_NONE)
            {
                aLoggableLevel = LOG_LEVEL_NONE;
            }
        }
        else
        {
            aLoggableLevel = LOG_LEVEL_VERBOSE;
        }

        sLoggableLevel = aLoggableLevel;
    }

    /**
     * Returns the loggable level to use.
     *
     * @return The loggable level to use.
     */
    public static byte getLoggableLevel()
    {
        return sLoggableLevel;
    }

    /**
     * Initializes the loggable stack trace level to use. Only logs with level equal to or
     * higher than the loggable stack trace level will have their stack trace logged.
     *
     * @param aLoggableStackTraceLevel The loggable stack trace level to use.
     */
    public static void setLoggableStackTraceLevel(byte aLoggableStackTraceLevel)
    {
        // Same clamping as setLoggableLevel. NONE (8) turns off the caller prefix for every real
        // level.
        if (aLoggableStackTraceLevel >= LOG_LEVEL_VERBOSE)
        {
            if (aLoggableStackTraceLevel > LOG_LEVEL_NONE)
            {
                aLoggableStackTraceLevel = LOG_LEVEL_NONE;
            }
        }
        else
        {
            aLoggableStackTraceLevel = LOG_LEVEL_VERBOSE;
        }

        sLoggableStackTrackLevel = aLoggableStackTraceLevel;
    }

    /**
     * Returns the loggable stack trace level to use.
     *
     * @return The loggable stack trace level to use.
     */
    public static byte getLoggableStackTraceLevel()
    {
        return sLoggableStackTrackLevel;
    }

    /**
     * Indicates if the provided log level can be logged or not.
     *
     * @param aLogLevel The log level to test.
     *
     * @return {@code true} if an actual log can be outputted for the provided
     * log level, {@code false} otherwise.
     */
    public static boolean isLevelLoggable(byte aLogLevel)
    {
        return (aLogLevel >= sLoggableLevel);
    }

    /**
     * Indicates if the caller's stack trace info is prepended to logs of the provided level.
     *
     * @param aLogLevel The log level to test.
     *
     * @return {@code true} if the caller's stack trace info is prepended for the provided log level, {@code false} otherwise.
     */
    public static boolean isStackTraceLoggable(byte aLogLevel)
    {
        return (aLogLevel >= sLoggableStackTrackLevel);
    }

    //******************************************
    //**************** VERBOSE *****************
    //******************************************

    /**
     * Will trigger a VERBOSE log.
     */
    public static void v(String aMessage)
    {
        callLogger(LOG_LEVEL_VERBOSE, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a VERBOSE log.
     */
    public static void v(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_VERBOSE, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a VERBOSE log.
     */
    public static void v(String aTag, String aMessage)
    {
        callLogger(LOG_LEVEL_VERBOSE, aTag, aMessage, null);
    }

    /**
     * Will trigger a VERBOSE log.
     */
    public static void v(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_VERBOSE, aTag, null, aThrowable);
    }

    /**
     * Will trigger a VERBOSE log.
     */
    public static void v(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_VERBOSE, aTag, aMessage, aThrowable);
    }

    /**
     * In order to use any loggers, the developer needs to pass their own {@link Logger}.
     *
     * @param key
     * @param logger
     */
    public static void setLogger(String key, Logger logger)
    {
        final HashMap<String, Logger> loggers = sLoggers;
        synchronized (loggers)
        {
            // A null logger is ignored rather than stored. Because of that, this method cannot
            // remove a logger and the iteration in callLogger never sees a null entry.
            if (logger != null)
            {
                loggers.put(key, logger);
            }
        }
    }

    //******************************************
    //***************** DEBUG ******************
    //******************************************

    /**
     * Will trigger a DEBUG log.
     */
    public static void d(String aMessage)
    {
        callLogger(LOG_LEVEL_DEBUG, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a DEBUG log.
     */
    public static void d(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_DEBUG, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a DEBUG log.
     */
    public static void d(String aTag, String aMessage)
    {
        callLogger(LOG_LEVEL_DEBUG, aTag, aMessage, null);
    }

    /**
     * Will trigger a DEBUG log.
     */
    public static void d(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_DEBUG, aTag, null, aThrowable);
    }

    /**
     * Will trigger a DEBUG log.
     */
    public static void d(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_DEBUG, aTag, aMessage, aThrowable);
    }

    //******************************************
    //******************* INFO *****************
    //******************************************

    /**
     * Will trigger a INFO log.
     */
    public static void i(String aMessage)
    {
        callLogger(LOG_LEVEL_INFO, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a INFO log.
     */
    public static void i(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_INFO, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a INFO log.
     */
    public static void i(String aTag, String aMessage)
    {
        callLogger(LOG_LEVEL_INFO, aTag, aMessage, null);
    }

    /**
     * Will trigger a INFO log.
     */
    public static void i(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_INFO, aTag, null, aThrowable);
    }

    /**
     * Will trigger a INFO log.
     */
    public static void i(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_INFO, aTag, aMessage, aThrowable);
    }

    //******************************************
    //****************** WARNING ***************
    //******************************************

    /**
     * Will trigger a WARNING log.
     */
    public static void w(String aMessage)
    {
        callLogger(LOG_LEVEL_WARN, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a WARNING log.
     */
    public static void w(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_WARN, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a WARNING log.
     */
    public static void w(String aTag, String aMessage)
    {
        callLogger(LOG_LEVEL_WARN, aTag, aMessage, null);
    }

    /**
     * Will trigger a WARNING log.
     */
    public static void w(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_WARN, aTag, null, aThrowable);
    }

    /**
     * Will trigger a WARNING log.
     */
    public static void w(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_WARN, aTag, aMessage, aThrowable);
    }

    //******************************************
    //******************* ERROR ****************
    //******************************************

    /**
     * Will trigger a ERROR log.
     */
    public static void e(String aMessage)
    {
        callLogger(LOG_LEVEL_ERROR, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a ERROR log.
     */
    public static void e(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ERROR, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a ERROR log.
     */
    public static void e(String aTag, String aMessage)
    {
        // A null message logs nothing here, unlike the other overloads. A non-null message is
        // wrapped in a new RuntimeException so the output carries the stack trace of this call.
        if (aMessage != null)
        {
            callLogger(LOG_LEVEL_ERROR, aTag, aMessage, new RuntimeException(aMessage));
        }
    }

    /**
     * Will trigger a ERROR log.
     */
    public static void e(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ERROR, aTag, null, aThrowable);
    }

    /**
     * Will trigger a ERROR log.
     */
    public static void e(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ERROR, aTag, aMessage, aThrowable);
    }

    //******************************************
    //******************** WTF *****************
    //******************************************

    /**
     * Will trigger a WTF log.
     */
    public static void wtf(String aMessage)
    {
        callLogger(LOG_LEVEL_ASSERT, sDefaultTag, aMessage, null);
    }

    /**
     * Will trigger a WTF log.
     */
    public static void wtf(Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ASSERT, sDefaultTag, null, aThrowable);
    }

    /**
     * Will trigger a WTF log.
     */
    public static void wtf(String aTag, String aMessage)
    {
        callLogger(LOG_LEVEL_ASSERT, aTag, aMessage, null);
    }

    /**
     * Will trigger a WTF log.
     */
    public static void wtf(String aTag, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ASSERT, aTag, null, aThrowable);
    }

    /**
     * Will trigger a WTF log.
     */
    public static void wtf(String aTag, String aMessage, Throwable aThrowable)
    {
        callLogger(LOG_LEVEL_ASSERT, aTag, aMessage, aThrowable);
    }

    //******************************************
    //************* CALLER METHOD **************
    //******************************************

    /**
     * Calls a logger with the provided arguments if the corresponding {@code aLogLevel} is loggable.
     *
     * @param aLogLevel The log's level.
     * @param aTag      The tag to use.
     * @param aMessage  The message to log.
     * @param aThrowable The throwable exception object that is asociated with exception on logged data
     */
    public static void callLogger(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable)
    {
        // Clamps out-of-range levels the same way the setters do, so println and the
        // LOG_LEVEL_TO_LOGGER_LEVEL lookup only ever see values from 2 to 8.
        if (aLogLevel < LOG_LEVEL_VERBOSE)
        {
            aLogLevel = LOG_LEVEL_VERBOSE;
        }
        else if (aLogLevel > LOG_LEVEL_NONE)
        {
            aLogLevel = LOG_LEVEL_NONE;
        }

        // Any failure while formatting or dispatching is caught below and handed to the custom
        // loggers, so logging never throws into the caller.
        try
        {
            if (isLevelLoggable(aLogLevel))
            {
                //Fix tag
                if (aTag == null)
                {
                    aTag = sDefaultTag;
                }

                //Fix message
                if (aMessage == null)
                {
                    aMessage = "";
                }

                //Append the stack trace to the message if their was an exception
                if (aThrowable != null)
                {
                    // The trace text is appended to the message, and the same Throwable is also
                    // passed on to each custom logger. A logger that prints both will therefore
                    // show the trace twice.
                    aMessage += '\n' + android.util.Log.getStackTraceString(aThrowable);
                }

                //Prepends the caller's class, method and line number if stack traces are loggable for this level
                if (isStackTraceLoggable(aLogLevel))
                {
                    try
                    {
                        // The caller frame is found at index sDepth of this array. If the array is
                        // shorter than that, the exception is swallowed and the message goes out
                        // without the prefix.
                        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        aMessage = getTrace(ste) + aMessage;
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                //Calls the android logging method
                android.util.Log.println(aLogLevel, aTag, aMessage);

                //Calls each custom loggers
                final HashMap<String, Logger> loggers = sLoggers;
                // Custom loggers run while the map's lock is held. A logger that calls setLogger
                // from another thread, or blocks, will stall every thread that logs. A logger that
                // calls Log.* on this same thread re-enters the lock; if it adds or replaces a
                // logger at that point, the iteration below throws
                // ConcurrentModificationException.
                synchronized (loggers)
                {
                    final Collection<Logger> loggers2 = loggers.values();
                    for (Logger logger : loggers2)
                    {
                        logger.log(aLogLevel, aTag, aMessage, aThrowable);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            final HashMap<String, Logger> loggers = sLoggers;
            synchronized (loggers)
            {
                final Collection<Logger> loggers2 = loggers.values();
                for (Logger logger : loggers2)
                {
                    // Reached after a failure. The loggers get the error at ASSERT level, with an
                    // empty message and the throwable that was caught. aTag may still be null here
                    // if the failure happened before the tag was filled in. An exception thrown by
                    // a logger inside this block does escape to the caller.
                    logger.log(LOG_LEVEL_ASSERT, aTag, "", t);
                }
            }
        }
    }

    /**
     * Returns the stack trace info for the logging method from the stack trace elements list.
     *
     * @param aStackTraceElement The stack trace elements list.
     *
     * @return The stack trace info for the logging method from the stack trace elements list.
     */
    protected static String getTrace(StackTraceElement[] aStackTraceElement)
    {
        // Produces a prefix of the form "[SimpleClass][method][line] ". For example,
        // "[MainActivity][onCreate][42] ".
        return "[" + getClassName(aStackTraceElement) + "][" + getMethodName(aStackTraceElement) + "][" + getLineNumber(aStackTraceElement) + "] ";
    }

    /**
     * Returns the package name of the class of the method that called the logging method.
     *
     * @param aStackTraceElement The stack trace elements list.
     *
     * @return The package name of the class of the method that called the logging method.
     */
    protected static String getClassPackage(StackTraceElement[] aStackTraceElement)
    {
        return aStackTraceElement[sDepth].getClassName();
    }

    /**
     * Returns the class name of the class of the method that called the logging method.
     *
     * @param aStackTraceElement The stack trace elements list.
     *
     * @return The class name of the class of the method that called the logging method.
     */
    protected static String getClassName(StackTraceElement[] aStackTraceElement)
    {
        // Keeps only the part after the last dot. For example, "a.b.Outer$Inner" becomes
        // "Outer$Inner".
        final String[] temp = aStackTraceElement[sDepth].getClassName().split("\\.");
        return temp[temp.length - 1];
    }

    /**
     * Returns the name of the method that called the logging method.
     *
     * @param aStackTraceElement The stack trace elements list.
     *
     * @return The name of the method that called the logging method.
     */
    protected static String getMethodName(StackTraceElement[] aStackTraceElement)
    {
        return aStackTraceElement[sDepth].getMethodName();
    }

    /**
     * Returns the line number where the logging method was called.
     *
     * @param aStackTraceElement The stack trace elements list.
     *
     * @return The line number where the logging method was called.
     */
    protected static int getLineNumber(StackTraceElement[] aStackTraceElement)
    {
        return aStackTraceElement[sDepth].getLineNumber();
    }

    /**
     * Interface to implement in order to send the log to a custom {@link Logger}.
     * <p/>
     * <b>Warning:</b> {@link #log(byte, String, String, Throwable)} is called inside a lock, it is necessary to correctly handle input data.
     */
    public interface Logger
    {
        /**
         * Stores the log message.
         *
         * @param aLogLevel    The log level of the message to store
         * @param aTag         The Tag aka "Class" where the logging occurred
         * @param aMessage     The message to store
         * @param aThrowable   The exception associated with the message
         */
        void log(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable);
    }

    /**
     * Logger that redirects the log messages to a Java Logger.
     */
    static public class JavaLoggerWrapper implements Logger
    {
        /** The Java Logger. */
        private java.util.logging.Logger mJavaLogger;

        /**
         * Initializes the Java Logger.
         *
         * @param aJavaLogger The Java Logger to use.
         */
        public JavaLoggerWrapper(java.util.logging.Logger aJavaLogger)
        {
            if (aJavaLogger == null)
            {
                throw new NullPointerException("Java logger cannot be null!");
            }

            mJavaLogger = aJavaLogger;
        }

        /**
         * Stores the logs into the Java logger.
         *
         * @param aLogLevel    The log level of the message to store
         * @param aTag         The Tag aka "Class" where the logging occurred
         * @param aMessage     The message to store
         * @param aThrowable   The exception associated with the message
         */
        @Override
        public void log(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable)
        {
            // No source method is passed; the tag is sent as the source class. The level is
            // converted through LOG_LEVEL_TO_LOGGER_LEVEL.
            mJavaLogger.logp(LOG_LEVEL_TO_LOGGER_LEVEL.get(aLogLevel), aTag, "", aMessage);
        }
    }
}
