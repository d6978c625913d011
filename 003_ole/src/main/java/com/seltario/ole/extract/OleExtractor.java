/*
 * Parses an embedded OLE binary stream into a fixed header and the payload that follows it. It
 * also provides a command-line entry point that pulls such an object out of a package and writes
 * the payload to a file. The static factories find a named document entry in a POIFS directory,
 * copy its bytes and pass them to the constructor. The constructor reads the 28-byte header and
 * then the payload block from byte 28 on. Names, paths and messages come from a table built in the
 * static initializer.
 */
package com.seltario.ole.extract;

import com.seltario.ole.OLEException;
import com.seltario.ole.header.OleHeader;
import com.seltario.ole.header.PayloadBlock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleExtractor implements StreamProvider {
	
	protected static Logger LOG = LoggerFactory.getLogger(OleExtractor.class);

	public static final String outputName;
	

    @Override
	public ByteArrayOutputStream toStream() throws OLEException {
    	// Always throws an unchecked exception, so the StreamProvider view of this class yields no
    	// data; main reaches the payload through the body field instead.
    	throw new UnsupportedOperationException(strings[4]);
	}

	public static OleExtractor fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
    	try {
    		return fromDirectory(fs.getRoot());
    	} catch (FileNotFoundException fne) {
			throw(fne);
		} catch (Exception e) {
    		throw new OLEException(e);
    	}
    }
	
	public static OleExtractor fromDirectory(DirectoryNode directory) throws OLEException, FileNotFoundException {
		
		try {
			Entry entry = directory.getEntry(strings[2]);
			byte[] rawData = new byte[((DocumentEntry)entry).getSize()];
			try (DocumentInputStream dstream = directory.createDocumentInputStream((DocumentEntry) entry)) {
				dstream.read(rawData);
			}
			return new OleExtractor(rawData);
		} catch (FileNotFoundException fne) {
			LOG.warn( fne.getMessage());
			throw(fne);
		} catch (Exception e) {
    		throw new OLEException(e);
    	}
	}
	
	public OleExtractor(byte[] rawObject) throws OLEException {
        // OleHeader rejects arrays shorter than 28 bytes with OLEException, which stops
        // construction before the payload is read.
        header = new OleHeader(rawObject);
        System.out.println(strings[8] + header.getVersion());
        System.out.println(strings[5] + header.getSize());
        // 28 is the sum of the header field widths, 2+4+2+4+4+4+4+4, so the payload starts right
        // where the header ends.
        body = new PayloadBlock(rawObject, 28);
	}

	private OleHeader header;
    private PayloadBlock body;
    
	public static void main(String[] args) throws Exception {
		
        // The input path is a system property value with a fixed suffix appended. The part is then
        // looked up by name and cast, so a missing part or a part of another type fails before
        // extraction starts.
        OpcPackage pkg = OpcPackage.load(new File(System.getProperty(strings[9]) + strings[6]));
        
        OleObjectBinaryPart obp = (OleObjectBinaryPart)pkg.getParts().get(new PartName(strings[1]));
		
		OleExtractor extracted =fromFileSystem(obp.getFs());
        try {
        	File output = new File(System.getProperty(strings[7]) + strings[0]);
        	
			FileUtils.writeByteArrayToFile(output, extracted.body.toStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static final String[] strings;

	// Decodes the XOR-obfuscated string table; each packed text holds length-prefixed chunks
	static {
		String[] decoded = new String[10];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = 8;
		int position = -1;
		boolean lastPacked = false;
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 47;
						break;
					case 1:
						key = 89;
						break;
					case 2:
						key = 46;
						break;
					case 3:
						key = 6;
						break;
					case 4:
						key = 125;
						break;
					case 5:
						key = 52;
						break;
					default:
						key = 56;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// After each chunk, the next chunk's length is the character that follows it. When the
			// first text runs out, the loop restarts once on a second text with a starting chunk
			// length of 15, and lastPacked stops it when that second text ends.
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPacked) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 15;
			position = -1;
			lastPacked = true;
		}
		strings = decoded;
		// Assigned only after the whole table is built, since it reads the fourth entry.
		outputName = strings[3];
	}
    
}
