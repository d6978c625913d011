/*
 * Reads and writes a fixed six-byte record of three little-endian shorts, taken from a document
 * entry of a POIFS directory. The static factories find the entry, copy its bytes and pass them to
 * the byte constructor, which fills the three fields in order. toStream writes them back in that
 * same order, so a parsed record round-trips to the same six bytes. setCompressed rewrites the
 * first and third fields and leaves the middle one as read.
 */
package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectInfoHeader implements StreamProvider {
	
	/**
	 * Set by the static initializer from the table's first entry, so it holds its value only once
	 * class initialization has finished.
	 */
	public static final String className;
    
	protected static Logger LOG = LoggerFactory.getLogger(ObjectInfoHeader.class);

	private short headerType;
    private short dataType;
    private short mode;
    
    /**
     * A missing-entry error passes through unchanged so callers can tell it apart from other
     * failures, which are wrapped in OLEException.
     */
    public static ObjectInfoHeader fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
    	try {
    		return fromDirectory(fs.getRoot());
    	} catch (FileNotFoundException fne) {
			throw(fne);
		} catch (Exception e) {
    		throw new OLEException(e);
    	}
    }
	
	public static ObjectInfoHeader fromDirectory(DirectoryNode directory) throws OLEException, FileNotFoundException {
		
		try {
			// POIFS getEntry throws FileNotFoundException for an absent name, which is logged and
			// rethrown below; if the entry is a directory, the cast fails and the error is wrapped
			// as OLEException.
			Entry entry = directory.getEntry(strings[2]);
			byte[] rawData = new byte[((DocumentEntry)entry).getSize()];
			try (DocumentInputStream dstream = directory.createDocumentInputStream((DocumentEntry) entry)) {
				dstream.read(rawData);
			}
			return new ObjectInfoHeader(rawData);
		} catch (FileNotFoundException fne) {
			LOG.warn( fne.getMessage());
			throw(fne);
		} catch (Exception e) {
    		throw new OLEException(e);
    	}
		
	}
    
	/**
	 * Create from raw bytes
	 */
	public ObjectInfoHeader(byte[] rawObject)  {
		
		// A wrong length is only logged and parsing goes ahead, so extra bytes in a longer array
		// are ignored while a shorter array fails on the reads below.
		if( rawObject.length != 6 ) {
			LOG.error( strings[1] + rawObject.length);
		}

		int offset = 0;

		headerType = LittleEndian.getShort(rawObject, offset);
		offset += 2;

		dataType = LittleEndian.getShort(rawObject, offset);
		offset += 2;

		mode = LittleEndian.getShort(rawObject, offset);

	}
	
	@Override
	public ByteArrayOutputStream toStream()  throws OLEException {  
		try {
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// One two-byte buffer serves all three fields, because each write copies its contents
			// into the stream before the next putShort overwrites it.
			byte[] thisBytes = new byte[2];
			
	        LittleEndian.putShort(thisBytes, headerType);
	        baos.write(thisBytes);

	        LittleEndian.putShort(thisBytes, dataType);
	        baos.write(thisBytes);
	        
	        LittleEndian.putShort(thisBytes, mode);
	        baos.write(thisBytes);

			return baos;
		} catch (IOException e) {
			throw new OLEException(e);
		} 
	}	    

	/**
	 * Sets the first and third fields as a pair; for example, true gives 64 and 1, which toStream
	 * emits as 40 00, then the untouched middle field, then 01 00.
	 */
	public void setCompressed(boolean value) {
		if (value) {
			headerType = 64;
			mode = 1;
		} else {
			headerType = 0;
			mode = 13;
		}
	}

	private static final String[] strings;

	// Decodes the XOR-obfuscated string table; the packed text holds length-prefixed chunks
	static {
		String[] decoded = new String[3];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = 8;
		int position = -1;
		// Each pass XORs one chunk against a seven-value key cycled by index modulo 7 and stores
		// it as the next table entry. The next chunk's length is read from the character just
		// after the chunk, and the loop ends when that position reaches the end of the text.
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 83;
						break;
					case 1:
						key = 78;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 101;
						break;
					case 4:
						key = 44;
						break;
					case 5:
						key = 38;
						break;
					default:
						key = 69;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
		className = strings[0];
	}

}
