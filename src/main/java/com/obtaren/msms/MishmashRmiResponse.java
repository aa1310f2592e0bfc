/*
 * Wraps one serializable payload for Java serialization and optionally sends it as a compressed
 * nested stream. Whether writing compresses is a class-wide setting. The writer emits a boolean
 * flag first, and the reader chooses its layout from that flag, not from its own setting, so both
 * sides decode correctly even when their settings differ.
 */
package com.obtaren.msms;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.CompressionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;

public class MishmashRmiResponse<T extends Serializable> implements Externalizable
{

    static final transient Logger log = Logger.getLogger(MishmashRmiResponse.class);
    T innerData;
    /**
     * Read once from configuration when the class loads, defaulting to true. Later changes to the
     * property have no effect.
     */
    static boolean isCompressEnabled = Boolean.parseBoolean(
    MSMSConf.getConf().getProperty("rmi_compress_enabled", "true"));
    
    public MishmashRmiResponse()
    {
        
    }
    
    public MishmashRmiResponse(T innerData)
    {
        setInnerData(innerData);
    }
    
    public T getInnerData()
    {
        return innerData;
    }

    public void setInnerData(T innerData)
    {
        this.innerData = innerData;
    }
    
    /**
     * Serializes only the payload into its own stream. flush runs before toByteArray so buffered
     * data is included.
     */
    private byte[] encode() throws IOException
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(byteOut); 
        oos.writeObject(innerData);
        oos.flush();
        byte[] ret = byteOut.toByteArray();
        oos.close();
        byteOut.close();
        return ret;
    }
    
    @SuppressWarnings({"unchecked"})
    private void decode(byte[] data) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        ObjectInputStream objectIn = new ObjectInputStream(byteIn);
        // Because of generic erasure, this cast is not checked, so a payload of the wrong type
        // fails only later, when a caller uses it as T.
        innerData = (T)objectIn.readObject();
        objectIn.close();
        byteIn.close();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Written as a boxed Boolean so readExternal can read it back with readObject and a cast.
        out.writeObject(isCompressEnabled);
        if (!isCompressEnabled)
        {
            out.writeObject(innerData);
            return;
        }
        
        byte[] encodedObject = encode();
        byte[] compressedObject = CompressionUtils.compress(encodedObject);
        
        if (log.isDebugEnabled())
        {
            log.debug(String.format("Serialize compressed object [encoded_length=%d, compressed_length = %d]", encodedObject.length, compressedObject.length));
        }
        encodedObject = null;
        
        out.writeObject(compressedObject);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The stream's own flag decides the layout, so data written with compression off can still
        // be read while compression is enabled.
        boolean isCompressed = (Boolean)in.readObject();
        if(!isCompressed)
        {
            innerData = (T)in.readObject();
            return;
        }
        
        byte[] compressedObject = (byte[])in.readObject();
        byte[] encodedObject = null;
        
        try
        {
            encodedObject = CompressionUtils.uncompress(compressedObject);
        }
        catch (DataFormatException e) 
        {
            log.error("Failed to uncompress data.", e);
            // DataFormatException cannot leave readExternal, so it is logged and rethrown as an
            // IOException without its cause.
            throw new IOException("Failed to decompress data.");
        }
        
        decode(encodedObject);

    }

}
