package com.caldalin.android.tracking;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * This class represents a Caldalin tracking session (visit).
 * <p>
 * Each object of this class represents the current state of sending data to the
 * tracking server. This class generates a new, random session ID and saves it
 * for the next tracking events.
 * </p>
 * <p>
 * Note: You <b>must</b> call {@link #terminate()} to free its internal
 * resources.
 * </p>
 * 
 */
public final class Session {

    private final static String TAG = Session.class.getName();

    /**
     * Tracking parameter identifying the click
     */
    private final static String PARAMETER_CLICK_ID = "ct";
    private final static String PARAMETER_DATA = "p";
    private final static String PARAMETER_DATA_VERSION = "210";
    /**
     * Tracking parameter identifying the device
     */
    private final static String PARAMETER_EVER_ID = "eid";
    private final static String PARAMETER_SAMPLINGRATE = "ps";
    /**
     * Tracking parameter holding the session identification number for
     * identifying the visit
     */
    private final static String PARAMETER_SESSION_ID = "sid";
    private final static String PARAMETER_USER_AGENT = "X-WT-UA";

    /** The base url which is used for the tracking request, must be non-null */
    private final String baseUrl;

    /** the ever id */
    private final String everId;

    /** the session id made of random digits */
    private String sessionId;

    /** the sampling settings */
    private final String sampling;
    private final String samplingRate;

    /** The pending queue for tracking commands, must be non-null */
    private Queue queue;

    /** <code>true</code>, if object has already been terminated */
    private boolean terminated;

    /**
     * Creates a tracking session object.
     * 
     * @param baseUrl
     *            The tracking base url, must be non-null.
     * @param everId
     *            The ever id, must be non-null.
     * @param queueFile
     *            The queue file, must be non-null.
     * @param sampling
     *            The sampling flag and the sampling rate, separated by '|'.
     */
    public Session(final String baseUrl, final String everId, final File queueFile,
            String sampling) {
        super();

        this.baseUrl = baseUrl;
        this.everId = everId;
        // The brackets are needed because a bare '|' is regex alternation. For example, "false|1"
        // gives flag "false" and rate "1". Without a '|' followed by a non-empty rate, the array
        // has one element and index 1 throws ArrayIndexOutOfBoundsException.
        String[] tSample = sampling.split("[|]");
        this.sampling = tSample[0];
        this.samplingRate = tSample[1];

        setupQueue(queueFile);
        setupSessionId();
    }

    /**
     * Returns the data parameter.
     * 
     * @param contentId
     *            The content id for this track event, may be <code>null</code>.
     * @return The data parameter for this track event.
     */
    private static String dataParameterWithContentId(final String contentId) {
        // The format is the version, the encoded content id, four zero fields and the time in
        // whole seconds. For example, a null id at 12345678 ms gives "210,,0,0,0,0,12345".
        return PARAMETER_DATA_VERSION + ","
                + Utility.urlEncode(contentId != null ? contentId : "") + ","
                + "0,0,0,0,"
                + (System.currentTimeMillis() / 1000);

    }

    /**
     * This is only a fallback. The terminated flag makes sure the queue is terminated at most
     * once, even if terminate was already called.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!isTerminated()) {
            terminate();
        }
        super.finalize();
    }

    /**
     * Returns the base URL string which is used for the tracking request.
     * 
     * @return The base URL.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns <code>true</code> if object has already been terminated. This
     * means, <b>no more</b> events are currently being queued.
     * 
     * @return <code>true</code>, if this object has already been terminated; and
     *         <code>false</code> otherwise.
     */
    private boolean isTerminated() {
        return terminated;
    }

    /**
     * Sets up class' queue.
     * 
     * @param queueFile
     *            The queue file, must be non-null.
     */
    private void setupQueue(final File queueFile) {
        queue = new Queue(queueFile);
    }

    /**
     * Generates a random session ID.
     */
    private void setupSessionId() {
        Random random = new Random();

        // The 19-digit id is built from three zero-padded chunks because 10^19 exceeds the long
        // range. For example, 42, 7 and 123 give "0000420000070000123".
        sessionId = String.format(Locale.US, "%06d%06d%07d", random.nextInt(1000000),
                random.nextInt(1000000), random.nextInt(10000000));

    }

    /**
     * Terminates this object. Terminating an object should free its internal
     * resources.
     */
    public void terminate() {
        // Only terminate object, if not already terminated.
        if (!isTerminated()) {
            terminateQueue();
            // The flag is set only after the queue terminates. If queue.terminate throws, a later
            // call tries again.
            terminated = true;
        }
    }

    /**
     * Terminates objects' queue.
     */
    private void terminateQueue() {
        queue.terminate();
    }

    /**
     * Tracks an URL click.
     * 
     * @param contentId
     *            The content id for the track call, may be <code>null</code>.
     * @param clickId
     *            The click id for the track call, must be non-null.
     * @param additionalParameters
     *            The additional parameters for the track call, may be
     *            <code>null</code>.
     */
    public synchronized void trackClick(final String contentId,
            final String clickId,
            final Map<String, String> additionalParameters) {
        // The null check comes before the termination guard, so a null clickId throws even after
        // terminate.
        if (clickId == null) {
            throw new IllegalArgumentException("'clickId' must not be null.");
        }

        // Guard for termination
        if (isTerminated()) {
            Log.w(TAG,
                    "trackClick(): Session already terminated. Ignoring click event.");
            return;
        }

        final Map<String, String> trackParameters = new LinkedHashMap<String, String>();
        // Insertion order is kept, so "ct" comes first in the URL. An additional parameter named
        // "ct" replaces its value but keeps that position.
        trackParameters.put(PARAMETER_CLICK_ID, clickId);

        if (additionalParameters != null) {
            trackParameters.putAll(additionalParameters);
        }

        trackWithParameters(trackParameters, contentId);
    }

    /**
     * Tracks a content view.
     * 
     * @param contentId
     *            The content id for the track call, must be non-null.
     * @param additionalParameters
     *            The additional parameters for the track call, may be
     *            <code>null</code>.
     */
    public synchronized void trackContent(final String contentId,
            final Map<String, String> additionalParameters) {
        if (contentId == null) {
            throw new IllegalArgumentException("'contentId' must not be null.");
        }

        // Guard for termination
        if (isTerminated()) {
            Log.w(TAG,
                    "trackContent(): Session already terminated. Ignoring content event.");

            return;
        }

        // Additional parameters may be null here, and trackWithParameters accepts null.
        trackWithParameters(additionalParameters, contentId);
    }

    /**
     * Tracks an event.
     * 
     * @param trackParameters
     *            The track parameters for the track call. The
     *            <code>parameters</code> dictionary <b>must</b> have
     *            <code>String</code> keys and <code>String</code> values.
     * @param contentId
     *            The content id for the track call.
     */
    private void trackWithParameters(
            final Map<String, String> trackParameters,
            final String contentId) {
        // Set default parameters
        final String dataParam = dataParameterWithContentId(contentId);
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put(PARAMETER_DATA, dataParam);
        parameters.put(PARAMETER_EVER_ID, everId);
        parameters.put(PARAMETER_SESSION_ID, sessionId);

        // Add parameters passed
        if (trackParameters != null) {
            // Caller parameters are added after the defaults. A caller key "p", "eid" or "sid"
            // replaces the default value and keeps the default's earlier position.
            parameters.putAll(trackParameters);
        }

        // Construct URL
        final StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        url.append('?');

        // Add parameters to URL
        boolean firstParameter = true;
        // The map always holds at least the three defaults, so the URL never ends in a bare '?'.
        for (final String parameterName : parameters.keySet()) {
            if (firstParameter) {
                firstParameter = false;
            } else {
                url.append('&');
            }

            // Add parameter to URL
            final String parameterValue = parameters.get(parameterName);
            url.append(Utility.urlEncode(parameterName));
            url.append('=');

            //Append p value as it is already encoded
            if (parameterName == PARAMETER_DATA) {
                url.append(parameterValue);
            } else {
                url.append(Utility.urlEncode(parameterValue));
            }
        }

        // create sampling
        url.append("&" + PARAMETER_SAMPLINGRATE + "="
                + Utility.urlEncode(samplingRate));

        // create new header
        url.append("&" + PARAMETER_USER_AGENT + "="
                + Utility.urlEncode("Tracking Library 1.1("));
        // The user agent value reads "Tracking Library 1.1(os; Android release; model; locale)",
        // with each piece encoded separately.
        url.append(Utility.urlEncode(System.getProperty("os.name").toString()
                + "; "));
        url.append(Utility.urlEncode("Android " + Build.VERSION.RELEASE + "; "));
        url.append(Utility.urlEncode(Build.MODEL + "; "));
        url.append(Utility.urlEncode(Locale.getDefault().toString()));
        url.append(Utility.urlEncode(")"));

        // Add newly generated URL into pending queue
        if (!Boolean.parseBoolean(sampling)) {
            queue.addUrl(url.toString());
        }
    }
}
