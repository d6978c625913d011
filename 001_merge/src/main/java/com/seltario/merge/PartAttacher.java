package com.seltario.merge;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * Registers a part, just put into a package's parts, with that package.
 */
public class PartAttacher {

	/**
	 * Gives the part's content type to the package, so the part is saved as what it is.
	 */
	static void attachPart(OpcPackage pkg, Part part) {
		pkg.getContentTypeManager().addOverrideContentType(part.getPartName().getURI(), part.getContentType());
	}
}
