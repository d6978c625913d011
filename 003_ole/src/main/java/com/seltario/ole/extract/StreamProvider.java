package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;

/**
 * Something that writes itself as the bytes of an OLE stream.
 */
public interface StreamProvider {

	ByteArrayOutputStream toStream() throws OLEException;
}
