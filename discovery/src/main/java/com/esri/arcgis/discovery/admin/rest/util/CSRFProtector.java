/*
 * Builds a form fragment by placing the request's token cookie value between two fixed text
 * pieces. The token is looked up from the admin request on each call.
 */
package com.esri.arcgis.discovery.admin.rest.util;

import javax.servlet.http.HttpServletRequest;

public class CSRFProtector
{
	public static final String CSRF_TOKEN_NAME = "";
	
	/**
	 * Both pieces are decoded once, when the class is initialised, and then reused by every
	 * generateCSRFFormTag call.
	 */
	private static final String[] formTagParts = new String[] { decode(""), decode("") };

	// Reverses the XOR encoding applied to the stored string literals
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles every five characters by index, so index 7 uses key 115 and index 10
			// uses key 51.
			switch (i % 5)
			{
				case 0:
					key = 51;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 78;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static String generateCSRFFormTag(HttpServletRequest req)
	{
		return new String(formTagParts[0] + getCSRFToken(req) + formTagParts[1]);
	}

	public static String getCSRFToken(HttpServletRequest req)
	{
		try
		{
			// Any exception along this lookup chain, including a null returned on the way, yields
			// an empty token, so the form tag is still built.
			return RequestUtil.getAdminRequest(req).getTokenCookie().getValue();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
