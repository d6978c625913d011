package com.seltario.merge.pptx;

import java.net.URI;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;

/**
 * Carries the content types of a source package into the target.
 */
public class ContentTypeMerger {

	/**
	 * Adds to <code>to</code> the Default and Override entries of <code>from</code> that it lacks.
	 */
	public static void merge(ContentTypeManager from, ContentTypeManager to) {

		for (Map.Entry<String, CTDefault> entry : from.getDefaultContentType().entrySet()) {
			if (!to.getDefaultContentType().containsKey(entry.getKey())) {
				to.addDefaultContentType(entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<URI, CTOverride> entry : from.getOverrideContentType().entrySet()) {
			if (!to.getOverrideContentType().containsKey(entry.getKey())) {
				to.addOverrideContentType(entry.getKey(), entry.getValue());
			}
		}
	}
}
