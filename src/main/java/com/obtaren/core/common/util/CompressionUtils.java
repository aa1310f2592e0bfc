package com.obtaren.core.common.util;

import com.obtaren.core.common.Constants;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.MishmashMapResponse;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class CompressionUtils {
	/**
	 * Inflates zlib data, such as the output of compress. The result grows in 1024-byte chunks.
	 */
	public static byte[] uncompress(byte[] compressedData) throws DataFormatException {
		 
		//Create a Decompressor  
	    Inflater inflater = new Inflater();  

	    //Create an output stream to hold the uncompressed data  
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();   

	    try {
	    	
	    	//Pass the compressed data to the Decompressor  
            inflater.setInput(compressedData);  
            
            //Create the byte array to temporarily hold the decompressed data  
            byte[] buffer = new byte[1024];  
            
            // inflate returns 0 when it needs more input or a dictionary. The loop stops there and
            // returns what it has decompressed so far, so truncated input yields partial output
            // rather than an exception.
            while (!inflater.finished()) {  
      
                     //Decompress the data     
			         int n = inflater.inflate(buffer); 
			         
			         //Write the decompressed data to the output stream 
			         if (n > 0) {
					     stream.write(buffer,0,n);
			         } else {
			        	 Logger.getLogger(CompressionUtils.class).error("Not all data was passed to the uncompress method."); 
			        	 System.out.println("No all data was passed to the uncompress method.");
			        	 break;
			         }
			         
                     
            }  
		         
		} finally {
			//End inflation  
            inflater.end(); 
		}
	   
        return stream.toByteArray();
	}
	
	public static byte[] compress(byte[] dataToCompress) {
		/* Create a new compressor  */
		Deflater deflater = new Deflater();
		
        /* Give the compressor the data to compress  */
		deflater.setInput(dataToCompress);
		// finish() must be called before the loop. Without it, finished() never becomes true.
		deflater.finish();
		
		/*
		 * Create an expandable byte array to hold the compressed data.
		 * You cannot use an array that's the same size as the orginal because
		 * there is no guarantee that the compressed data will be smaller than
		 * the uncompressed data.
		 */
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	
		// Compress the data
		byte[] buffer = new byte[1024];
		// Runs until all output is drained. Even empty input produces a few bytes of zlib header
		// and trailer.
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			if (n > 0) {
				 stream.write(buffer,0,n);
			}
		}
		
		// Frees the native zlib memory held by the deflater.
		deflater.end();
		
		return stream.toByteArray();
	}
	
	public static void handleCompressStatus(SystemState system, SystemResponseData response){
		handleCompressStatus(system, response.getStatusStr());
	}

	public static void handleCompressStatus(SystemState system, MishmashMapResponse response){
		handleCompressStatus(system, response.getStatusStr());
	}

	private static void handleCompressStatus(SystemState system, String statusStr) {
		if (system == null){
			return;
		}
		
		String upper = statusStr.toUpperCase();
		// Only a status starting with BAD_OPTION turns compression off for this system. Nothing
		// here turns it back on.
		if (upper.startsWith(Constants.BAD_OPTION)){
			Logger.getLogger(CompressionUtils.class).info("Compression turned off due to bad option response.");
			system.setCompressEnabled(false);
		}
	}
	

}
