package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Helper class with static methods for storing embedded PDF data in the
 * POIFSFileSystem of an OleObjectBinaryPart.
 */
public class PdfOleStorage {


	/**
	 * Write the PDF bytes into the file system of the OleObjectBinaryPart
	 * and rewrite the embedding data.
	 *
	 * @param oleObjectBinaryPart The part to store the embedded PDF file.
	 * @param pdfBytes Bytes from a PDF file.
	 * @param isIcon Indicates whether the PDF file is represented as icon or picture.
	 * @throws OLEException If storage of the embedded PDF file failed.
	 */
	public static void writePdfBytes(OleObjectBinaryPart oleObjectBinaryPart, byte[] pdfBytes, boolean isIcon) throws OLEException {
		try {

			POIFSFileSystem newFS = getFileSystem(oleObjectBinaryPart);

			// delete an existing entry, if there is one
            try {
                newFS.getRoot().getEntry(texts[1]).delete();
            } catch (FileNotFoundException e) {
                // no such entry - ignore
            }

			// now add the current data
			getFileSystem(oleObjectBinaryPart).getRoot().createDocument(
                    texts[0], new ByteArrayInputStream(pdfBytes));

			// rewrite embedding data
			OleEmbedding.rewriteFileSystemEmbedding(newFS, isIcon);

			oleObjectBinaryPart.writePOIFSFileSystem();

		} catch (Exception exc) {
			throw new OLEException(exc.getMessage(), exc);
		}
	}

	/**
	 * Read embedded PDF data from the OleObjectBinaryPart and write the bytes to
	 * the supplied OutputStream.
	 *
	 * @param oleObjectBinaryPart The part to read the embedded PDF file from.
	 * @param out An empty OutputStream to write the embedded PDF data to.
	 * @throws java.io.IOException If reading of the embedded PDF data or writing to
	 *                               the OutputStream fails.
	 */
	public static void readPdfBytes(OleObjectBinaryPart oleObjectBinaryPart, OutputStream out) throws IOException {
		DocumentInputStream docIS = getFileSystem(oleObjectBinaryPart).createDocumentInputStream(texts[0]);
		int bufLength = 1024;
		byte[] buf = new byte[bufLength];
		int read;
		try {
			while ((read = docIS.read(buf)) > 0) {
				out.write(buf, 0, read);
			}
		} finally {
			out.close();
			docIS.close();
		}
	}
	

	
	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart oleObjectBinaryPart) throws IOException {
		
		POIFSFileSystem fs = oleObjectBinaryPart.getFs();

		if(fs!=null) return fs;
		
		try {
			oleObjectBinaryPart.initPOIFSFileSystem();
		} catch (IOException ex) {
			throw ex;
		}
		
		return oleObjectBinaryPart.getFs();
		
	}
	    
	private final static String[] texts;
	static {
		String[] strings = new String[2];
		java.util.Arrays.fill(strings, "");
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		if (encodedLength == 0) {
			texts = strings;
		} else
		decode: while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int charCount = chars.length;
			int index = 0;
			int step;
			if (charCount <= 1) {
				step = 0;
			} else {
				step = 1;
			}
			while (true) {
				if (step == 0) {
					int key;
					switch (index % 7) {
						case 0:
							key = 101;
							break;
						case 1:
							key = 81;
							break;
						case 2:
							key = 35;
							break;
						case 3:
							key = 36;
							break;
						case 4:
							key = 74;
							break;
						case 5:
							key = 116;
							break;
						default:
							key = 34;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
					step = 1;
					continue;
				}
				if (charCount <= index) {
					String value = new String(chars).intern();
					strings[count++] = value;
					if ((pos += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(pos);
						break;
					}
					texts = strings;
					break decode;
				}
				step = 0;
			}
		}
	}
	    

}
