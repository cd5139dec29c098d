package com.caldalin.android.tracking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Pending tracking requests. The URLs are kept in the queue file, one a line, so that requests not
 * yet sent survive the process; a background thread sends them one after the other, waiting the
 * request time between two sends, and drops each from the file once it was sent.
 */
final class Queue
{
	private static final String			TAG				= Queue.class.getName();
	private static volatile long		requestTime		= 5000;
	private final File					file;
	private final LinkedList<String>	urls			= new LinkedList<String>();
	private final Thread				sender;
	private volatile boolean			terminated;
	
	Queue( File file )
	{
		this.file = file;
		load();
		sender = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				send();
			}
		}, TAG );
		sender.setDaemon( true );
		sender.start();
	}
	
	/**
	 * Sets the time in ms between two requests.
	 */
	static void setRequestTime( long time )
	{
		requestTime = time;
	}
	
	synchronized void addUrl( String url )
	{
		urls.add( url );
		store();
		notifyAll();
	}
	
	/**
	 * Stops sending; what was not sent stays in the queue file for the next queue.
	 */
	void terminate()
	{
		synchronized ( this )
		{
			terminated = true;
			notifyAll();
		}
		sender.interrupt();
	}
	
	private void send()
	{
		while ( !terminated )
		{
			String url;
			synchronized ( this )
			{
				while ( urls.isEmpty() && !terminated )
				{
					try
					{
						wait();
					}
					catch ( InterruptedException e )
					{
						return;
					}
				}
				if ( terminated )
				{
					return;
				}
				url = urls.getFirst();
			}
			if ( request( url ) )
			{
				synchronized ( this )
				{
					urls.remove( url );
					store();
				}
			}
			try
			{
				Thread.sleep( requestTime );
			}
			catch ( InterruptedException e )
			{
				return;
			}
		}
	}
	
	private boolean request( String url )
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
			try
			{
				return connection.getResponseCode() < 500;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch ( IOException e )
		{
			Log.w( TAG, "Sending failed: " + url, e );
			return false;
		}
	}
	
	private void load()
	{
		if ( !file.exists() )
		{
			return;
		}
		try
		{
			BufferedReader reader = new BufferedReader( new FileReader( file ) );
			try
			{
				for ( String line = reader.readLine(); line != null; line = reader.readLine() )
				{
					if ( line.length() > 0 )
					{
						urls.add( line );
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch ( IOException e )
		{
			Log.w( TAG, "Reading the queue failed", e );
		}
	}
	
	private void store()
	{
		try
		{
			Writer writer = new FileWriter( file );
			try
			{
				for ( String url : urls )
				{
					writer.write( url );
					writer.write( '\n' );
				}
			}
			finally
			{
				writer.close();
			}
		}
		catch ( IOException e )
		{
			Log.w( TAG, "Writing the queue failed", e );
		}
	}
}
