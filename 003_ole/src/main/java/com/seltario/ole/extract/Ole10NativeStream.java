package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The native data stream of an embedded file (MS-OLEDS): its name, type and ProgID, with its content.
 */
public class Ole10NativeStream extends Ole10Native implements StreamProvider {

	public Ole10NativeStream(String documentName, String type, String progId, byte[] content) {
		super(documentName, type, progId, content);
	}

	public Ole10NativeStream(String documentName, String type, String progId) {
		this(documentName, type, progId, new byte[0]);
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeOut(out);
		} catch (IOException e) {
			throw new OLEException(e);
		}
		return out;
	}

	/**
	 * Reads the native data stream of an OLE object's file system.
	 */
	public static Ole10NativeStream fromFileSystem(POIFSFileSystem fs) throws OLEException {
		try {
			Ole10Native stream = Ole10Native.createFromEmbeddedOleObject(fs);
			return new Ole10NativeStream(stream.getLabel(), stream.getFileName(), stream.getCommand(), stream.getDataBuffer());
		} catch (IOException | Ole10NativeException e) {
			throw new OLEException(e);
		}
	}
}
