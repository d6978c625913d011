package com.seltario.ole;

import com.seltario.ole.extract.Ole10NativeStream;
import com.seltario.ole.extract.ObjectInfoHeader;
import com.seltario.ole.embed.OleResources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core class for OLE embedding. Provides setter/getter methods to manipulate object headers and embed embedded objects.
 *
 */
public class OleEmbedding {
	
	protected static Logger log ;  
	
	private OleObjectBinaryPart binaryPart;
	
	/**
	 * Object creator method.
	 * Creates a new parent OLE object.
	 * 
	 * @return OleObjectBinaryPart, an empty parent OLE object.
	 */
	public static OleObjectBinaryPart createOleObjectPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[8]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Object creator method.
	 * Creates a new parent OLE object.
	 * 
	 * @return OleObjectBinaryPart, the default parent OLE object.
	 */
	public static OleObjectBinaryPart createDefaultOlePart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[2]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates an instance of OleEmbedding with the OLE object binary part.
	 * 
	 * @param oleObjectBinaryPart
	 */
	public OleEmbedding(OleObjectBinaryPart oleObjectBinaryPart) {
		this.binaryPart = oleObjectBinaryPart;
	}
	
	/**
	 * Sets the embedding type of the object.
	 * 
	 * @param typeSet
	 * @throws OLEException
	 */
	public void setEmbeddingType(EmbeddingType typeSet) throws OLEException {
		try {
			this.binaryPart.setBinaryData(OleResources.readResource(strings[11] + typeSet.getResourceName()));
		} catch (IOException e) {
			log.error(strings[5] + typeSet.getResourceName(), e);
			throw new OLEException(strings[0] + typeSet.getResourceName());
		}
	}
	
	/**
	 * Deletes the Ole entry from the object's file system.
	 * 
	 * @return boolean, whether deletion is successful.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean deleteOleEntry() throws IOException, FileNotFoundException {
		boolean success = getFileSystem().getRoot().getEntry(strings[1]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return success;
	}
	
	/**
	 * Getter for the POIFSFileSystem of the OLE object; initialises it when missing.
	 * 
	 * @return POIFSFileSystem, file system for the object, or null without a binary part.
	 * @throws IOException
	 */
	private POIFSFileSystem getFileSystem() throws IOException {
		if (this.binaryPart == null) {
			log.error(strings[3]);
			return null;
		}
		if (this.binaryPart.getFs() == null) {
			this.binaryPart.initPOIFSFileSystem();
		}
		return this.binaryPart.getFs();
	}
	
	/**
	 * Adds a stream version of provided embedded object file contents to embedded objects directory.
	 * 
	 * @param documentName
	 * @param typeSet
	 * @param progId
	 * @param fileContent
	 * @throws OLEException
	 */
	public void setEmbeddedObject(String documentName, String typeSet, String progId, byte[] fileContent) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[4]).delete();
		} catch (Exception e) {
			// the entry did not exist in the first place
		}
		try {
			Ole10NativeStream nativeStream = new Ole10NativeStream(documentName, typeSet, progId, fileContent);
			getFileSystem().getRoot()
				.createDocument(strings[4], new ByteArrayInputStream(nativeStream.toStream().toByteArray()));
			binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
		
	}
	
	/**
	 * Adds only stream version of document name, progId and type to embedded objects directory.
	 * 
	 * @param oleObject
	 * @param typeSet
	 * @param progId
	 * @throws OLEException
	 */
	public void setEmbeddedObject(String oleObject, String typeSet, String progId) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[10]).delete();
		} catch (Exception e) {
			// the entry did not exist in the first place
		}
		try {
			Ole10NativeStream nativeStream = new Ole10NativeStream(oleObject, typeSet, progId);
			getFileSystem().getRoot()
				.createDocument(strings[4], new ByteArrayInputStream(nativeStream.toStream().toByteArray()));
			binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
		
	}
	
	/**
	 * A getter for the OLE object.
	 *  
	 * @return Ole10NativeStream, read from the object's file system.
	 * @throws OLEException
	 * @throws IOException
	 */
	public Ole10NativeStream getEmbeddedObject() throws OLEException, IOException {
		return Ole10NativeStream.fromFileSystem(this.binaryPart.getFs());
	}
	
	/**
	 * Deletes the package entry from the object's file system.
	 * 
	 * @return boolean, whether deletion is successful.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean deletePackageEntry() throws IOException, FileNotFoundException {
		boolean success = getFileSystem().getRoot().getEntry(strings[9]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return success;
	}
	
	/**
	 * Deletes the CompObj entry from the object's file system.
	 * 
	 * @return boolean, whether deletion is successful.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean deleteCompObjEntry() throws IOException, FileNotFoundException {
		boolean success = getFileSystem().getRoot().getEntry(strings[6]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return success;
	}
	
	/**
	 * Deletes the link entry from the object's file system.
	 * 
	 * @return boolean, whether deletion is successful.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public boolean deleteLinkEntry() throws IOException, FileNotFoundException {
		boolean success = getFileSystem().getRoot().getEntry(strings[12]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return success;
	}
	
	/**
	 * Updates the compression of the object.
	 * 
	 * @param compressed
	 * @throws OLEException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void rewriteEmbedding(boolean compressed) throws OLEException, FileNotFoundException, IOException {
		// get the existing stream
		ObjectInfoHeader flags;
		try {
			flags = ObjectInfoHeader.fromFileSystem(getFileSystem());
			flags.setCompressed(compressed);
			byte[] flagsStream = flags.toStream().toByteArray();
			// overwrite the bytestream header
			getFileSystem().getRoot().getEntry(strings[7]).delete();
			getFileSystem().getRoot().createDocument(strings[1], new ByteArrayInputStream(flagsStream));
		} catch (FileNotFoundException e) {
			throw e;
		}
		binaryPart.writePOIFSFileSystem();
	}
	
	/**
	 * Updates the compression flag in the file system of the OLE object.
	 * 
	 * @param fs
	 * @param compressed
	 * @throws OLEException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void rewriteFileSystemEmbedding(POIFSFileSystem fs, boolean compressed) throws OLEException, FileNotFoundException, IOException {
		// get the existing stream
		ObjectInfoHeader flags = ObjectInfoHeader.fromFileSystem(fs);
		flags.setCompressed(compressed);
		byte[] flagsStream = flags.toStream().toByteArray();
		// overwrite the bytestream header
		fs.getRoot().getEntry(strings[1]).delete();
		fs.getRoot().createDocument(strings[1], new ByteArrayInputStream(flagsStream));
	}
	
	
	
	private static final String[] strings;
	
	static {
		String[] decoded = new String[13];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 22;
		int pos = -1;
		boolean secondPart = false;
		// packed strings are length-prefixed chunks, XOR-decoded with a 7-byte key
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 4;
						break;
					case 1:
						key = 61;
						break;
					case 2:
						key = 119;
						break;
					case 3:
						key = 12;
						break;
					case 4:
						key = 21;
						break;
					case 5:
						key = 105;
						break;
					default:
						key = 117;
						break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = 26;
			pos = -1;
			secondPart = true;
		}
		strings = decoded;
		log = LoggerFactory.getLogger(OleEmbedding.class);
	}
}
