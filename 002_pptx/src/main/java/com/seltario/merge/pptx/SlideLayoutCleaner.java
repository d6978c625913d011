/*
 * Prunes slide layout parts that no slide points to from a PresentationML package.
 * removeUnusedSlideLayouts collects every SlideLayoutPart by part name and strikes out each layout
 * a SlidePart refers to. For each layout left, it drops, from every slide master that holds one,
 * the relationship, the sldLayoutId entry and the content type override. Last, it deletes those
 * parts from the package's part map.
 */
package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the slide layouts which aren't used by any slide.
 */
public class SlideLayoutCleaner {
	
	protected static Logger log = LoggerFactory.getLogger(SlideLayoutCleaner.class);
	/**
	 * Log text table, filled once by the static block below and read by index in the log calls.
	 */
	private static final String[] messages;
	static {
		// Decode the packed message table
		String[] decoded = new String[8];
		// Pre-fills every slot so any slot unpack does not reach is still non-null.
		java.util.Arrays.fill(decoded, "");
		// The second call starts at the slot count returned by the first, so both packed tables
		// fill the array back to back.
		int count = unpack("", 18, decoded, 0);
		unpack("", 15, decoded, count);
		messages = decoded;
	}

	/**
	 * Splits packed into segments: the first is firstLength chars long, and each later one is
	 * preceded by one char whose code gives its length. For example, with firstLength 18, a string
	 * of 18 chars, then a char of code 5, then 5 chars yields two entries and returns count + 2.
	 */
	private static int unpack(String packed, int firstLength, String[] out, int count) {
		if (packed.isEmpty()) {
			return count;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			out[count++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * XORs each char with a key that repeats every seven positions, and interns the result.
	 */
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ keyAt(i));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 76;
			case 1:
				return 104;
			case 2:
				return 115;
			case 3:
				return 83;
			case 4:
				return 126;
			case 5:
				return 85;
			default:
				return 102;
		}
	}
		
	public void removeUnusedSlideLayouts(PresentationMLPackage pmlp) {
		
		log.info(SlideLayoutCleaner.messages[2]);
		
		
		// Starts as every layout in the package; the next loop removes the used ones, leaving the
		// unused.
		Map<PartName, SlideLayoutPart> slideLayouts = new HashMap<PartName, SlideLayoutPart>();
		Collection<Part> c = pmlp.getParts().getParts().values();
		for (Part part : c ) {
			boolean t = part instanceof SlideLayoutPart;
			if (t) {
				slideLayouts.put( part.getPartName(), (SlideLayoutPart)part );
			}
		}		
		
		// Remove the slide layouts which are used by an existing slide
		for (Part part : c ) {
			boolean t = part instanceof SlidePart;
			if (t) {
				
				SlidePart sp = (SlidePart) part;
				SlideLayoutPart layout = sp.getSlideLayoutPart();
				log.debug(part.getPartName() + SlideLayoutCleaner.messages[1]
						+ layout.getPartName());
				// A layout shared by several slides is removed on the first hit, and later
				// removals of the same name do nothing.
				slideLayouts.remove(layout.getPartName());
			}			
			
		}
		
		log.debug(SlideLayoutCleaner.messages[7] + slideLayouts.size());
		
		ContentTypeManager ctm = pmlp.getContentTypeManager();
		
		
		// The rest need to be removed from ALL slide masters.
		for (Part part : c ) {
			boolean t = part instanceof SlideMasterPart;
			if (t) {
				
				SlideMasterPart slideMaster = (SlideMasterPart) part;
				SlideLayoutIdList  sldLayoutIdList = slideMaster.getJaxbElement().getSldLayoutIdLst();


				for (PartName slideLayoutPartName : slideLayouts.keySet())  {
					log.debug(SlideLayoutCleaner.messages[0] + slideLayoutPartName.getName());
					// Only a master holding a relationship to this layout has anything to detach,
					// so masters without one are skipped.
					Relationship rel = slideMaster.getRelationshipsPart().getRel(slideLayoutPartName);
					if (rel==null ) {
						log.debug(slideLayoutPartName + SlideLayoutCleaner.messages[5]);
						continue;
					}
					log.debug(slideLayoutPartName + SlideLayoutCleaner.messages[3]);
					slideMaster.getRelationshipsPart().removeRelationship(rel);
					
					
					// Remove the SldLayoutId
					removeSldLayoutId(sldLayoutIdList, rel);	
					
					// Remove override
					ctm.getOverrideContentType().remove(slideLayoutPartName.getURI());
					
				}
			}
		}		

		// Deletion from the package runs after all loops because c is a view of this same part map
		// and the loops iterate over it.
		removeSlideLayoutParts( pmlp, slideLayouts);
		

	}		
	
	/**
	 * Linear search for the first sldLayoutId whose r:id equals the relationship id; with no match
	 * it only logs.
	 */
	private void removeSldLayoutId(SlideLayoutIdList  sldLayoutIdList, Relationship rel) {
		
		SlideLayoutIdList.SldLayoutId found = null;
		List<SlideLayoutIdList.SldLayoutId> sldLayoutIds =  sldLayoutIdList.getSldLayoutId();
		for ( SlideLayoutIdList.SldLayoutId id : sldLayoutIds ) {					
			if (id.getRid().equals(rel.getId())) {
				found = id;
				break;
			}
		}
		if (found==null) {
			log.info(rel.getId() + SlideLayoutCleaner.messages[6]);
			return;
		}
		sldLayoutIds.remove(found);
		log.info(rel.getId() + SlideLayoutCleaner.messages[4]);                    			
				
	}

	private void removeSlideLayoutParts( PresentationMLPackage pmlp, Map<PartName, SlideLayoutPart> slideLayouts) {
		
		for (PartName slideLayoutPartName : slideLayouts.keySet()) {
			pmlp.getParts().getParts().remove(slideLayoutPartName);
		}		
		
	}		
}
