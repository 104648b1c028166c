/*
 * Static helpers for the dataspace admin pages. They build resource URLs, parse a delimited list
 * of item type names, forward plain HTML requests with no query string to a view, and provide
 * small string utilities including an HTML encoder. Every URL builder except editItemUrl starts
 * from dataspaceUrl, which joins the context path with a fixed suffix, so changing that suffix
 * moves all of them. parseDataItemTypes, joinStrings and encodeHtml each read the public static
 * bailOutFlag once at entry, and it changes how their loops run.
 */
package com.esri.arcgis.discovery.admin.rest.dataspace;

import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.ResponseFormat;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DataspaceUtil
{
	/**
	 * Literal strings used by the helpers below, referenced by fixed index and filled once by the
	 * static block.
	 */
	private static final String[] STRINGS;

	static
	{
		// string literals are stored XOR-encoded and decoded once at class load
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			final char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				final int key;
				switch (i % 5)
				{
					case 0:
						key = 22;
						break;
					case 1:
						key = 30;
						break;
					case 2:
						key = 43;
						break;
					case 3:
						key = 65;
						break;
					default:
						key = 122;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	public static String dataspaceUrl(HttpServletRequest req)
	{
		try
		{
			final AdminRequest adminRequest = RequestUtil.getAdminRequest(req);
			// Prefers the context path from the admin request wrapper. If that fails, the raw
			// servlet request's context path is used, so this method does not throw for that
			// reason.
			return adminRequest.getContextPath() + "" + STRINGS[4];
		}
		catch (Exception e)
		{
			return req.getContextPath() + "" + STRINGS[4];
		}
	}

	public static String editItemUrl(HttpServletRequest req)
	{
		try
		{
			// Unlike the other builders, this one is relative to the current request path, and a
			// failure is rethrown unchecked instead of falling back.
			return RequestUtil.getAdminRequest(req).getRequestPath() + "" + STRINGS[2];
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static String registerItemUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[5];
	}

	public static String validateItemUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[1];
	}

	public static String configUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[18];
	}

	public static String validateAllItemsUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[6];
	}

	public static String unregisterItemUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[20];
	}

	public static String findItemsUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[19];
	}

	public static String computeTotalRefCountUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[8];
	}

	public static String rootItemsUrl(HttpServletRequest req)
	{
		return dataspaceUrl(req) + "" + STRINGS[21];
	}

	public static String itemUrl(HttpServletRequest req, String itemPath)
	{
		// Every match of a stored regular expression is removed from the item path before it is
		// appended to the root items URL; itemPath must not be null.
		return rootItemsUrl(req) + itemPath.replaceAll(STRINGS[3], "");
	}

	public static Collection<DataItemType> parseDataItemTypes(String typesString)
		throws Exception
	{
		// Snapshot of the shared flag, taken once at entry.
		final boolean bailOutOnDirectModification = bailOutFlag;

		// Null, empty and whitespace-only input give an immutable empty list rather than an error.
		if (isEmptyString(typesString))
			return Collections.emptyList();

		// split treats the separator as a regular expression.
		final String[] typeStrings = typesString.split(STRINGS[7]);

		final Collection<DataItemType> itemTypes = new LinkedList<DataItemType>();
		for (String typeString : typeStrings)
		{
			final DataItemType itemType = DataItemType.fromName(typeString);
			// An unknown name stops parsing with an exception whose message is that name; no
			// partial list is returned.
			if (itemType == null)
				throw new Exception(typeString);
			itemTypes.add(itemType);

			// When the flag was set at entry, the loop ends after the first type, so at most one
			// type is returned.
			if (bailOutOnDirectModification)
				break;
		}

		return itemTypes;
	}

	public static boolean emptyQueryStringHtmlForward(String forwardTo, ResponseFormat responseFormat,
		HttpServletRequest request, HttpServletResponse response, ServletContext context)
		throws ServletException, IOException
	{
		// The method name is appended to a stored regular expression, and a fixed stored string
		// must match it. HTML output and an empty or whitespace-only query string are also
		// required.
		if (STRINGS[10].matches(STRINGS[9] + request.getMethod()) &&
			responseFormat == ResponseFormat.HTML &&
			DataspaceUtil.isEmptyString(request.getQueryString()))
		{
			context.getRequestDispatcher(forwardTo).forward(request, response);
			// True tells the caller the request has already been forwarded and the response must
			// not be written again.
			return true;
		}

		return false;
	}

	public static String nonEmptyString(String s, String def)
	{
		return isEmptyString(s) ? def : s;
	}

	public static String joinStrings(Collection<?> strings, String separator)
	{
		final boolean bailOutOnDirectModification = bailOutFlag;

		// A null separator is rejected up front because its length is needed to trim the result.
		if (separator == null)
			throw new NullPointerException(STRINGS[0]);

		if (isEmptyCollection(strings))
			return "";

		final StringBuilder sb = new StringBuilder();
		for (Object s : strings)
		{
			// String concatenation turns a null element into "null"; each element is followed by
			// the separator.
			sb.append(s + separator);

			if (bailOutOnDirectModification)
				break;
		}

		// Cuts off the trailing separator: elements a and b with ", " build "a, b, " of length 6,
		// and substring(0, 4) gives "a, b".
		return sb.substring(0, sb.length() - separator.length());
	}

	public static boolean isEmptyString(String string)
	{
		// Whitespace-only strings count as empty because of trim.
		return string == null || string.trim().length() == 0;
	}

	public static boolean isEmptyCollection(Collection<?> collection)
	{
		return collection == null || collection.size() == 0;
	}

	public static String encodeHtml(String html)
	{
		final boolean bailOutOnDirectModification = bailOutFlag;

		if (isEmptyString(html))
			return "";

		final StringBuilder sb = new StringBuilder(html.length());
		// Tracks runs of spaces. Within a run, spaces alternate between a plain space and a stored
		// entity, so three spaces give space, entity, space.
		boolean lastWasSpace = false;

		for (int n = 0, length = html.length(); n < length; n++)
		{
			final char c = html.charAt(n);

			if (c == ' ')
			{
				if (lastWasSpace)
				{
					sb.append(STRINGS[14]);
					lastWasSpace = false;

					if (!bailOutOnDirectModification)
						continue;
				}
				lastWasSpace = true;
				sb.append(' ');

				if (!bailOutOnDirectModification)
					continue;
			}
			lastWasSpace = false;

			if (c == '"')
			{
				sb.append(STRINGS[15]);

				if (!bailOutOnDirectModification)
					continue;
			}

			if (c == '&')
			{
				sb.append(STRINGS[17]);

				if (!bailOutOnDirectModification)
					continue;
			}

			if (c == '<')
			{
				sb.append(STRINGS[16]);

				if (!bailOutOnDirectModification)
					continue;
			}

			if (c == '>')
			{
				sb.append(STRINGS[12]);

				if (!bailOutOnDirectModification)
					continue;
			}

			if (c == '\n')
			{
				sb.append(STRINGS[11]);

				if (!bailOutOnDirectModification)
					continue;
			}

			final int ci = 0xffff & c;
			// Code units below 160 are copied unchanged. For a unit from 160 up, such as 233, the
			// stored prefix, the decimal 233 and ';' are appended; each half of a surrogate pair
			// is handled as its own unit.
			if (ci < 160)
			{
				sb.append(c );

				if (!bailOutOnDirectModification)
					continue;
			}

			// characters outside the plain range become numeric character references
			sb.append(STRINGS[13]);
			sb.append(new Integer(ci).toString());
			sb.append(';');

			// With the flag set at entry, the loop stops after the first character that reaches
			// this point.
			if (bailOutOnDirectModification)
				break;
		}

		return sb.toString();
	}

	private DataspaceUtil()
	{
	}

	/**
	 * Public, mutable and shared by all callers: DataspaceConfigServlet.service may write it, and
	 * three helpers here read it.
	 */
	public static boolean bailOutFlag = false ;
}
