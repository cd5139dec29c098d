package com.caldalin.android.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * All session state is static and guarded by the Caldalin.class monitor, which the synchronized
 * static methods take and the termination thread enters before it touches that state.
 */
public final class Caldalin
{
	private static final String		PREFERENCES_FILE_NAME				= "caldalin";
	private static final String		QUEUE_FILE_NAME						= "caldalin-queue";
	private static final String		TAG									= Caldalin.class.getName();
	/**
	 * Default value for session termination delay ( in ms ).
	 * 
	 * See Also: {@link #endSession()}
	 */
	private static final long		SESSION_TERMINATION_DELAY			= 10000;
	private static Session			session;
	private static Thread			sessionTerminationThread;
	
	/**
	 * Do not construct.
	 */
	private Caldalin()
	{}
	
	public static synchronized void setRequestTime( long time )
	{
		Queue.setRequestTime( time );
	}
	
	/**
	 * Interrupts a pending termination of session and makes the thread terminating the session gone.
	 * 
	 * Precondition: {@code sessionTerminationThread != null}.
	 */
	private static void cancelPendingSessionTermination()
	{
		sessionTerminationThread.interrupt();
		sessionTerminationThread = null;
	}
	
	/**
	 * Checks whether a given {@code baseUrl} references the same server and track as the resumable session.
	 * 
	 * @param baseUrl
	 *            A {@link String} giving a URL as far as it identifies a track as in
	 *            {@code "http://server/track/wt.pl"} <b>without</b> trailing slash character. Must not be {@code null}!
	 * @return {@code true} if there is a session and it references the same server and track.
	 */
	private static boolean canResumeSession( String baseUrl )
	{
		return session != null && session.getBaseUrl().equals( baseUrl );
	}
	
	/**
	 * Creates a String for addressing a certain track on server.
	 * 
	 * @param serverUrl
	 *            A {@link String} giving a URL as in {@code "scheme:[//[user:password@]host[:port]]"} <b>without</b>
	 *            trailing slash character. Must not be {@code null}!
	 * 
	 * @param trackId
	 *            A {@link String} giving a track name. Must not be {@code null}!
	 * 
	 * @return A {@link String} built of {@code serverUrl} and {@code trackId} like
	 *         {@code serverUrl + "/" + trackId + "/wt.pl"}.
	 */
	private static String createBaseUrl( String serverUrl, String trackId )
	{
		return serverUrl + "/" + trackId + "/wt.pl";
	}
	
	/**
	 * Returns the stored everId or generates a random id with 19 digits and stores it into permanent Caldalin library
	 * data in the context given.
	 * 
	 * The format is "DDDDDDDDDDDDDDDDDDD" where "D" is a decimal digit.
	 * 
	 * @param context
	 *            The {@link Context} providing access to Caldalin library data.
	 * 
	 * @return A random 19 digit id usable as an everId parameter value in a Caldalin request.
	 */
	private static String createEverId( Context context )
	{
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
		String everId = preferences.getString( "everId", null );
		if ( everId == null )
		{
			Random random = new Random();
			
			// Create three numbers for ( 6 + 6 + 7 = ) 19 digits.
			everId = String.format( Locale.US, "%06d%06d%07d", random.nextInt( 1000000 ), random.nextInt( 1000000 ),
					random.nextInt( 10000000 ) );
			
			// The id is stored once and reused across all later sessions in this context.
			preferences.edit().putString( "everId", everId ).commit();
		}
		
		return everId;
	}
	
	/**
	 * Determines the sampling setting for the given sampling rate.<br>
	 * This method:<br>
	 * - compares the given rate to the stored rate.<br>
	 * - stores the given rate to the shared preferences, if there was no stored rate or it was not the same.<br>
	 * - if there is no stored sampling setting or the rate has changed, uses the given sampling rate to decide which
	 * setting of the sampling should be used <b>"true"</b> or <b>"false"</b> and stores it to the shared
	 * preferences.<br>
	 * <br>
	 * This method will be called every time when a session has started.<br>
	 * 
	 * @param context
	 *            The {@link Context} providing access to Caldalin library data.
	 * @param samplingRate
	 *            The rate given to calculate whether sampling is enabled.
	 * @return A String in the format "samplingSetting" "|" "samplingRate" usable as a sampling parameter value in a
	 *         Caldalin request.
	 */
	private static String checkSampling( Context context, String samplingRate )
	{
		boolean samplingRateHasChanged = false;
		
		SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
		String str_samplingRate = prefs.getString( "samplingRate", null );
		if ( str_samplingRate == null )
		{
			prefs.edit().putString( "samplingRate", samplingRate ).commit();
		}
		else
		{
			// Non-numeric rates throw NumberFormatException. The comparison is numeric, so "05"
			// and "5" count as the same rate, and the stored string is kept.
			int orign_samplingRate = Integer.parseInt( str_samplingRate );
			int comp_samplingRate = Integer.parseInt( samplingRate );
			
			if ( orign_samplingRate != comp_samplingRate )
			{
				samplingRateHasChanged = true;
				
				prefs.edit().putString( "samplingRate", samplingRate ).commit();
				Log.w( TAG, "checkSampling(): " + "New sampling rate = " + samplingRate + "." );
			}
		}
		
		String sampling = prefs.getString( "sampling", null );
		// A new decision is drawn only on the first run or after a rate change. Otherwise the
		// stored decision carries over to every session.
		if ( sampling == null || samplingRateHasChanged )
		{
			// Only the exact strings "0" and "1" take this branch, and both always give "false".
			if ( "0".equals( samplingRate ) || "1".equals( samplingRate ) )
			{
				sampling = "false";
				prefs.edit().putString( "sampling", sampling ).commit();
			}
			else
			{
				Random rand = new Random();
				
				int tSamplingRate = Integer.parseInt( samplingRate );
				// The draw lies in 0 to tSamplingRate - 1, and only a draw of 0 gives "false", so
				// one in tSamplingRate gets "false".
				int tSample = rand.nextInt( tSamplingRate );
				
				if ( tSample == 0 )
				{
					sampling = "false";
					prefs.edit().putString( "sampling", sampling ).commit();
				}
				else
				{
					sampling = "true";
					prefs.edit().putString( "sampling", sampling ).commit();
				}
			}
		}
		
		// sampling is never null here, because it was either read from storage or set just above.
		// The result looks like "true|10".
		if ( Boolean.parseBoolean( sampling ) == false )
		{
			Log.w( TAG, "checkSampling(): " + "( " + "false" + " | " + samplingRate + " )." );
			return "false" + "|" + samplingRate;
		}
		else
		{
			Log.w( TAG, "checkSampling(): " + "( " + "true" + " | " + samplingRate + " )." );
			return "true" + "|" + samplingRate;
		}
	}
	
	private static File createQueueFile( Context context )
	{
		// The queue file lives in the app cache directory, which the system may clear.
		return new File( context.getCacheDir(), QUEUE_FILE_NAME );
	}
	
	/**
	 * Terminates the current session.
	 * <p>
	 * Terminating the session cannot be done immediately as still page and click requests may follow. Thus it is
	 * scheduled after some delay for shutdown.
	 * <p>
	 * The default delay is {@value #SESSION_TERMINATION_DELAY} ms but may be overridden within this class by
	 * {@link #endSession(long)}.
	 */
	public static void endSession()
	{
		endSession( SESSION_TERMINATION_DELAY );
	}
	
	/**
	 * Terminates the current session after the delay given.
	 * 
	 * @see #endSession()
	 * @param delay
	 *            The delay in milliseconds before session is actually closing. Negative values result in an immediate
	 *            closing.
	 */
	private static synchronized void endSession( long delay )
	{
		// If a termination is already pending, this returns and the earlier delay still applies.
		if ( !isSessionRunning() )
		{
			Log.w( TAG, "endSession(): " + "There is no session running." );
			return;
		}
		
		terminateSessionDelayed( delay );
	}
	
	/**
	 * A session awaiting delayed termination does not count as running, so track calls are ignored
	 * during that delay.
	 */
	private static boolean isSessionRunning()
	{
		return session != null && !isSessionTerminationPending();
	}
	
	private static boolean isSessionTerminationPending()
	{
		return sessionTerminationThread != null;
	}
	
	/**
	 * Ends the session in progress of shutting down.
	 */
	protected static void performPendingSessionTermination()
	{
		// The field is cleared first so that, once terminated, no termination counts as pending.
		// Callers must hold the Caldalin.class lock.
		sessionTerminationThread = null;
		terminateSession();
	}
	
	/**
	 * Initializes the session instance with the values given.
	 * 
	 * See {@link Session#Session(String, String, File, String)} for further details and preconditions about the
	 * parameters.
	 */
	private static void setupSession( String baseUrl, String everId, File queueFile, String samplingSetting )
	{
		session = new Session( baseUrl, everId, queueFile, samplingSetting );
	}
	
	/**
	 * Asks Caldalin to start a new session and expects the values needed to initialize it. Uses {@code "0"} as
	 * sampling rate, which deactivates sampling.
	 * <p>
	 * As this is a class-level operation it will (re)start any session running or currently closing. However, if a
	 * closing session addresses the same server and track, its pending termination is cancelled and it is kept.
	 * </p>
	 * <p>
	 * Any session started should be ended by {@link #endSession()}. Otherwise data loss may occur.
	 * 
	 * @see #endSession()
	 * @see #canResumeSession(String)
	 * @param context
	 *            The {@link Context} providing access to Caldalin library data. Must not be {@code null}!
	 * @param serverUrl
	 *            A {@link String} like {@code "scheme:[//[user:password@]host[:port]]"} <b>without</b> trailing slash
	 *            character. Must not be {@code null}!
	 * @param trackId
	 *            A {@link String} giving a track name. Must not be {@code null}!
	 * @exception IllegalArgumentException
	 *                if an parameter passed in is not valid
	 */
	public static synchronized void startSession( Context context, String serverUrl, String trackId )
	{
		startSession( context, serverUrl, trackId, "0" );
	}
	
	/**
	 * 
	 * Additionally to the {@link #startSession(Context context, String serverUrl, String trackId)} you can submit the
	 * sampling rate.
	 * <p>
	 * Use {@code "0"} or {@code "1"} as sampling rate for deactivating sampling.
	 * 
	 * @see #endSession()
	 * @see #canResumeSession(String)
	 * @param context
	 *            The {@link Context} providing access to Caldalin library data. Must not be {@code null}!
	 * @param serverUrl
	 *            A {@link String} like {@code "scheme:[//[user:password@]host[:port]]"} <b>without</b> trailing slash
	 *            character. Must not be {@code null}!
	 * @param trackId
	 *            A {@link String} giving a track name. Must not be {@code null}!
	 * @param samplingRate
	 *            A {@link String} giving the sampling rate as an integer number. Must not be {@code null}!
	 * @exception IllegalArgumentException
	 *                if an parameter passed in is not valid
	 */
	public static synchronized void startSession( Context context, String serverUrl, String trackId, String samplingRate )
	{
		if ( context == null )
		{
			throw new IllegalArgumentException( "'context' must not be null." );
		}
		if ( serverUrl == null )
		{
			throw new IllegalArgumentException( "'serverUrl' must not be null." );
		}
		if ( trackId == null )
		{
			throw new IllegalArgumentException( "'trackId' must not be null." );
		}
		String baseUrl = createBaseUrl( serverUrl, trackId );
		
		if ( isSessionTerminationPending() )
		{
			if ( canResumeSession( baseUrl ) )
			{
				cancelPendingSessionTermination();
				return;
			}
			
			// Cancel before terminating, so the sleeping thread cannot later end the session set
			// up below.
			cancelPendingSessionTermination();
			terminateSession();
		}
		else if ( isSessionRunning() )
		{
			Log.w( TAG, "startSession(): " + "Did you forget to end the previous session? Will do that for you..." );
			// A session still running is ended at once, without the delay.
			terminateSession();
		}
		
		String everId = createEverId( context );
		String samplingSetting = checkSampling( context, samplingRate );
		// The everId and the sampling decision are persisted before the session object is created.
		File queueFile = createQueueFile( context );
		setupSession( baseUrl, everId, queueFile, samplingSetting );
	}
	
	/**
	 * Ends the session.
	 */
	private static void terminateSession()
	{
		// Precondition is session != null. Every caller checks for a session or a pending
		// termination first.
		session.terminate();
		session = null;
	}
	
	/**
	 * Terminates the session after the delay given.
	 * 
	 * This creates a thread that terminates the session after the delay given. Thus the thread is terminable by
	 * {@code Thread#interrupt()} as well as may wake up to terminate the session given.
	 * 
	 * @param delay
	 *            The delay in milliseconds before session is to terminate. If {@code delay < 0} the session is
	 *            terminated immediately without creating a thread.
	 */
	private static void terminateSessionDelayed( long delay )
	{
		// A delay of 0 still goes through the thread. Only negative values terminate
		// synchronously.
		if ( delay < 0 )
		{
			terminateSession();
			return;
		}
		
		sessionTerminationThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep( delay );
				}
				catch ( InterruptedException e )
				{
					// An interrupt during the sleep means the termination was cancelled, so the
					// thread exits without touching the session.
					return;
				}
				
				synchronized ( Caldalin.class )
				{
					// Thread.interrupted() checks the current thread and clears its flag. Checking
					// it under the class lock catches a cancel that arrives after the sleep ended
					// but before the lock was won, so a session started meanwhile is not
					// terminated.
					if ( !interrupted() )
					{
						performPendingSessionTermination();
					}
				}
			}
		};
		
		sessionTerminationThread.start();
	}
	
	/**
	 * This overload is not synchronized itself; it takes the lock through the overload it
	 * delegates to.
	 */
	public static void trackClick( String contentId, String clickId )
	{
		trackClick( contentId, clickId, null );
	}
	
	public static synchronized void trackClick( String contentId, String clickId,
			Map<String, String> additionalParameters )
	{
		// Only clickId is required; contentId is passed on as is, even when null.
		if ( clickId == null )
		{
			throw new IllegalArgumentException( "'clickId' must not be null." );
		}
		
		if ( !isSessionRunning() )
		{
			Log.w( TAG, "trackClick(): " + "There is no session running. Ignoring click event." );
			return;
		}
		
		session.trackClick( contentId, clickId, additionalParameters );
	}
	
	public static void trackContent( String contentId )
	{
		trackContent( contentId, null );
	}
	
	public static synchronized void trackContent( String contentId, Map<String, String> additionalParameters )
	{
		if ( contentId == null )
		{
			throw new IllegalArgumentException( "'contentId' must not be null." );
		}
		
		if ( !isSessionRunning() )
		{
			Log.w( TAG, "trackContent(): " + "There is no session running. Ignoring content event." );
			return;
		}
		
		session.trackContent( contentId, additionalParameters );
	}
}
