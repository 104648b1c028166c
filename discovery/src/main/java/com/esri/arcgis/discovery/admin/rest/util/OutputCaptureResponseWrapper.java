/*
 * Wraps a response so that body output from getOutputStream or getWriter is captured in memory
 * rather than sent to the wrapped response. Content type and headers still go to the wrapped
 * response. The writer encodes text with the same charset that getOutputAsString uses to decode
 * it. Text written through the writer stays in its buffer until flushBuffer is called, so callers
 * must flush before reading the output.
 */
package com.esri.arcgis.discovery.admin.rest.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class OutputCaptureResponseWrapper extends HttpServletResponseWrapper 
{
    /**
     * Shared by the writer and getOutputAsString, so captured text round-trips with one encoding.
     */
    private static final String charsetName = decode("");

    private ByteArrayServletOutputStream servletOutput;
    private PrintWriter writer;
    private String contentType;

    // Reverses the XOR encoding applied to the stored string literal
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * OutputStreamWriter throws UnsupportedEncodingException, an IOException, if the charset name
     * is not supported.
     */
    public OutputCaptureResponseWrapper(HttpServletResponse response) throws IOException 
    {
        super(response);
        servletOutput = new ByteArrayServletOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(servletOutput, charsetName));
    }

    /**
     * Kept locally because getContentType returns this field, which stays null until a type is set
     * here.
     */
    public void setContentType(String sContentType)
    {
        this.contentType = sContentType;
        super.setContentType(sContentType);
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setHeader(String sName, String sValue)
    {
        super.setHeader(sName, sValue);
    }

    /**
     * Reads only bytes already in the buffer and does not flush the writer first.
     */
    public String getOutputAsString()
    {
        return servletOutput.getByteArrayOutputStream().toString(Charset.forName(charsetName));
    }

    public byte[] getOutputAsByteArray()
    {
        return servletOutput.getByteArrayOutputStream().toByteArray();
    }

    /**
     * Moves pending writer text into the capture buffer only; nothing is committed to the wrapped
     * response.
     */
    public void flushBuffer() throws IOException
    {
        writer.flush();
    }

    /**
     * Reports the number of bytes captured so far, not a capacity.
     */
    public int getBufferSize()
    {
        return servletOutput.getSize();
    }

    public ServletOutputStream getOutputStream()
    {
        return servletOutput;
    }

    public PrintWriter getWriter() throws IOException
    {
        return writer;
    }

    public void reset()
    {
        // Captured bytes are cleared first, then the wrapped response resets its own status and
        // headers.
        resetBuffer();
        super.reset();
    }

    public void resetBuffer()
    {
        servletOutput.reset();
    }

    public void setBufferSize(int nSize) throws IllegalStateException
    {
        try
        {
            // Existing captured bytes are kept while the buffer is rebuilt with the new starting
            // capacity.
            servletOutput.setSize(nSize);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
