package com.seltario.ole.embed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the OLE templates and preview pictures kept as classpath resources.
 */
public class OleResources {

	/**
	 * The bytes of the named resource.
	 *
	 * @throws IOException when there is no such resource
	 */
	public static byte[] readResource(String name) throws IOException {
		try (InputStream in = openResource(name)) {
			if (in == null) {
				throw new FileNotFoundException(name);
			}
			return IOUtils.toByteArray(in);
		}
	}

	/**
	 * A stream of the named resource, or null when there is none.
	 */
	public static InputStream openResource(String name) {
		return name == null ? null : OleResources.class.getClassLoader().getResourceAsStream(name);
	}
}
