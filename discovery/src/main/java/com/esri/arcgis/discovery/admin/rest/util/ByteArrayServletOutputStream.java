/*
 * Holds everything a servlet writes in a growable in-memory byte buffer instead of sending it
 * anywhere. Bytes enter only through write(int), and the other methods read, measure, clear or
 * rebuild that one buffer.
 */
package com.esri.arcgis.discovery.admin.rest.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ByteArrayServletOutputStream extends ServletOutputStream 
{
    private ByteArrayOutputStream buffer;

    public ByteArrayOutputStream getByteArrayOutputStream()
    {
        return buffer;
    }

    @Override
    public String toString()
    {
        return buffer.toString();
    }

    public ByteArrayServletOutputStream() 
    {
        super();
        buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(int b) 
    {
        buffer.write(b);
    }
    
    public void reset()
    {
        buffer.reset();
    }
    
    public int getSize()
    {
        return buffer.size();
    }

    /**
     * Swaps in a new buffer with nSize as its starting capacity and copies the old bytes into it,
     * so the content is kept and only later growth changes; for example, 10 bytes held with
     * setSize(64) still leaves size 10.
     */
    public void setSize(int nSize) throws IOException
    {
        ByteArrayOutputStream oldBuffer = buffer;
        buffer = new ByteArrayOutputStream(nSize);
        buffer.write(oldBuffer.toByteArray());
    }
}
