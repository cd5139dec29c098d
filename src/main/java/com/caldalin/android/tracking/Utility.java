package com.caldalin.android.tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for building tracking URLs.
 */
final class Utility
{
	private Utility()
	{}
	
	/**
	 * Encodes a value for a URL query in UTF-8, with spaces as %20. A null value (the analytics
	 * calls pass unset titles as they are) gives "".
	 */
	static String urlEncode( String value )
	{
		try
		{
			return value == null ? "" : URLEncoder.encode( value, "UTF-8" ).replace( "+", "%20" );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
