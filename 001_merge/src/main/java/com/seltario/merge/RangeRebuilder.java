/*
 * Renumbers the start markers, end markers and comment references of three marker types in a block
 * range, adding any start, end or comment reference that is missing so each id ends up with a full
 * set. mergeRange runs one processRange pass per marker type. Each pass collects the markers with
 * an ElementCollector, pairs them by id in a map of MarkerInfo, and gives each pair a new id
 * derived from the range's rangeIndex. For the type whose starts are cast to CTBookmark, a pass
 * also drops specially named bookmarks, renames the rest, and rewrites field text and hyperlinks
 * in the range, headers and footers to match. The id getters are cached per instance, so they must
 * be cleared before a pass over another marker type.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renumbers the start/end markers (and comment references) found in a
 * block range, and adds any start or end marker that is missing from it.
 */
public class RangeRebuilder {
	
	/**
	 * Assigned at the end of the static initializer, after the string table is built.
	 */
	protected static Logger log;
	
	// Getter of the id of start markers, resp. end markers
	Method startIdGetter = null;
	/**
	 * Each getter is found by reflection from the first marker of a pass and reused for every
	 * later marker of that pass, which is why mergeRange nulls both between passes.
	 */
	Method endIdGetter = null;
	
	/**
	 * Message texts and element local names used across the class, filled once by the static
	 * initializer below and referred to only by index.
	 */
	private static final String[] STRINGS;
	
	// Decodes the string table
	static {
		// Slots the loop does not reach keep this fill value rather than null.
		String[] decoded = new String[45];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first chunk's length is fixed here; after each chunk, the char that follows it gives
		// the next chunk's length.
		int chunkLength = 20;
		int pos = -1;
		boolean secondBlock = false;
		while (packedLength > 0) {
			// pos starts at -1, so the first chunk begins at index 0; later chunks begin one past
			// their length char.
			pos++;
			decoded[count++] = decodeString(packed.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
			} else if (!secondBlock) {
				// When the first packed string is used up, decoding switches once to a second
				// packed string whose first chunk length is 5; running out of the second ends the
				// loop.
				packed = "";
				packedLength = packed.length();
				chunkLength = 5;
				pos = -1;
				secondBlock = true;
			} else {
				break;
			}
		}
		STRINGS = decoded;
		log = LoggerFactory.getLogger(RangeRebuilder.class);
	}
	
	/**
	 * Each char is XORed with one of seven fixed keys chosen by its position modulo 7, and the
	 * result is interned.
	 */
	private static String decodeString(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 7) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 7;
					break;
				case 4:
					key = 93;
					break;
				case 5:
					key = 19;
					break;
				default:
					key = 90;
					break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Runs three passes over the same range, one per marker type. Only the first pass gets a
	 * reference type, so comment references are handled there. Only the second gets the header and
	 * footer tables, which processRange reads only when its start type equals STRINGS[42].
	 */
	protected void mergeRange(BlockRange blockRange, 
			Map<String, HeaderPart> fromHeaderTable,
			Map<String, FooterPart> fromFooterTable ) throws Exception {
		processRange(blockRange, 
				STRINGS[36], STRINGS[4], STRINGS[9], 
				null, null);
		// the getters depend on the marker type
		startIdGetter = null;
		endIdGetter = null;
		
		processRange(blockRange, 
				STRINGS[21], STRINGS[38], null, 
				fromHeaderTable, fromFooterTable);
		startIdGetter = null;
		endIdGetter = null;
		
		processRange(blockRange, 
				STRINGS[0], STRINGS[30], null, 
				null, null);
		
	}
	
	
	/**
	 * Gathers this pass's markers from the range, pairs them by id, then gives each pair one new
	 * id, creating any missing start, end or comment reference; the bookmark-only steps run before
	 * the pairing.
	 */
	private void processRange(
			BlockRange blockRange, 
			String startTypeLocalName, 
			String endTypeLocalName, 
			String referenceTypeLocalName,
			Map<String, HeaderPart> fromHeaderTable,
			Map<String, FooterPart> fromFooterTable) throws Exception {

		List<Object> objectsInRange = blockRange.getBlockContent();
		// The collector matches only this pass's start, end and reference classes; TraversalUtil
		// then walks the range and fills its lists.
		ElementCollector traverser = new ElementCollector(
				blockRange.getUnderlyingPkg().getMainDocumentPart(), 
				startTypeLocalName, endTypeLocalName, referenceTypeLocalName);
		new TraversalUtil(objectsInRange, traverser);
		
		// Header and footer parts are traversed as well
			
		List<ElementCollector> allTraversers = null; 
		List<DocumentBuilder.HyperlinkFinder> hyperlinkFinders = new ArrayList<DocumentBuilder.HyperlinkFinder>();
		// Header and footer collection, hyperlink collection and removal of specially named
		// bookmarks run only for the start type STRINGS[42], whose markers are later cast to
		// CTBookmark.
		if (startTypeLocalName.equals(STRINGS[42]) ) {	
			
			// These collectors are used only to rewrite field text after a rename; header and
			// footer markers are not renumbered.
			allTraversers = collectHeaderFooterMarkers(fromHeaderTable, fromFooterTable);
				
			// Finders are built only when this property (default true) is on; otherwise the list
			// stays empty and the rename step touches no hyperlinks.
			if (Docx4jProperties.getProperty(STRINGS[13], true)) {
				
				// collect the hyperlinks, so they can follow renamed bookmarks
				DocumentBuilder.HyperlinkFinder finder = new DocumentBuilder.HyperlinkFinder(
						blockRange.getUnderlyingPkg().getMainDocumentPart());
				hyperlinkFinders.add(finder);
				new TraversalUtil(objectsInRange, finder);
				
				for (HeaderPart part : fromHeaderTable.values()) {
					finder = new DocumentBuilder.HyperlinkFinder(part);
					hyperlinkFinders.add(finder);
					new TraversalUtil(part.getContent(), finder);
				}
				for (FooterPart part : fromFooterTable.values()) {
					finder = new DocumentBuilder.HyperlinkFinder(part);
					hyperlinkFinders.add(finder);
					new TraversalUtil(part.getContent(), finder);
				}
			}
			
			// Runs before the map is built, so the ends of the removed bookmarks are gone from
			// endMarkers and are not treated as orphan ends needing a new start.
			removeBookmarkElements(traverser, objectsInRange, fromHeaderTable, fromFooterTable);				
		}
		
		// Keyed by the marker's own id, a BigInteger or a String; a start and an end with equal
		// ids meet in one entry.
		Map<Object, MarkerInfo> markers = new HashMap<Object, MarkerInfo>();
		// Counts every start, orphan end and orphan reference in this pass, so each gets a
		// distinct suffix in its new id.
		int markerCount = 0;  //For generating new numeric id simply

		// Identify the markers in range for this type
		for (Object o : traverser.startMarkers) {
			
			markerCount++;
			
			Object id;  // BigInteger, or String
			
			if (startIdGetter==null) {
				startIdGetter = findIdGetter(o);
			}
			try {
				// invokeIdGetter's cast throws ClassCastException when the id is a String, and the
				// same getter is then re-invoked as a name getter.
				id = invokeIdGetter(startIdGetter, o );					
				log.debug(STRINGS[28] + toIdString(id));					
			} catch (ClassCastException e) {
				log.debug(STRINGS[5]);
				// the id isn't a BigInteger
				id = invokeNameGetter(startIdGetter, o );		
			}
			
			MarkerInfo mi = new MarkerInfo();
			mi.startMarker=o;
						
			mi.idValue = id;  
			if (o instanceof CommentRangeStart) {
				// Comment range starts keep their existing id. Other types get rangeIndex * 100000
				// + markerCount: the third marker in range 4 becomes 400003, so ids from different
				// ranges stay apart while a range has fewer than 100000 markers.
				mi.numericId = ((BigInteger)id).longValue();
			} else {
				mi.numericId = blockRange.rangeIndex * 100000 + markerCount;
			}		
			
			// A second start with the same id replaces the first in the map, so only the last one
			// is renumbered below.
			if (markers.containsKey(id)) {
				log.warn(STRINGS[32] + toIdString(id));
			}
			markers.put(id, mi);
			
		}

		// Add the ends
		for (Object o : traverser.endMarkers) {
			Object id;
			
			if (endIdGetter==null) {
				endIdGetter = findIdGetter(o);
			}
			try {
				id = invokeIdGetter(endIdGetter, o );
			} catch (ClassCastException e) {
				id = invokeNameGetter(endIdGetter, o );		
			}
			// An end joins the entry of the start with an equal id; without one it gets its own
			// entry, and a start is created for it below.
			MarkerInfo mi = markers.get(id);
			if (mi==null) {
				
				// there is no start
				
				markerCount++;
				log.debug(STRINGS[12]);
				mi = new MarkerInfo();
				mi.startMarker=null;
				mi.endMarker=o;
				mi.idValue = id;				
				if (o instanceof CommentRangeEnd) {
					mi.numericId = ((BigInteger)id).longValue();
				} else {
					mi.numericId = blockRange.rangeIndex * 100000 + markerCount;
				}		
				markers.put(id, mi);
				
			} else {
				// With duplicate ends, the last one seen becomes the entry's end marker.
				if (mi.endMarker!=null) {
					log.warn(STRINGS[16] + toIdString(id));
				}
				mi.endMarker=o;
			}
		}				
	
		if (referenceTypeLocalName!=null) {
			
			for (Object ref : traverser.references) {
				
				// The cast to R.CommentReference fits only the pass that passes a reference type,
				// the first in mergeRange.
				R.CommentReference cref = (R.CommentReference) ref;
				BigInteger id = cref.getId();
				// A reference with no matching start or end gets an entry with both markers null,
				// so both are created below around the whole range, using the reference's own id.
				MarkerInfo mi = markers.get(id);
				if (mi==null) {
					markerCount++;
					log.debug(STRINGS[2]);
					
					mi = new MarkerInfo();
					mi.startMarker=null;
					mi.endMarker=null;
					if (mi.commentReference!=null) {
						log.warn(STRINGS[8] + toIdString(id));
					}
					mi.commentReference=cref;	
					
					mi.idValue = id;
					mi.numericId = id.longValue();
					markers.put(id, mi);
				} else {
					
					if (mi.commentReference!=null) {
						log.warn(STRINGS[10] + toIdString(id));
					}
					mi.commentReference=cref;
				}
			}
		}
					
		// add or renumber the markers
		for ( MarkerInfo mi : markers.values() ) {
			
			// Entries come in HashMap order, so the order of several inserted starts is
			// unspecified. Each new start goes to index 0 and each new end to the end of the list,
			// so it spans the whole range.
			if (mi.startMarker==null) {
				
				log.debug(STRINGS[20] + startTypeLocalName);
				
				// The RangePermissionStart is built directly because its id is set as a String (""
				// + numericId), which createJaxbElement's coercion (only Long to BigInteger)
				// cannot produce. It is then wrapped as a body-level JAXBElement.
				if (startTypeLocalName.equals(STRINGS[33]) ) {			
					
					RangePermissionStart jb = Context.getWmlObjectFactory()
							.createRangePermissionStart();
					jb.setId(""+mi.numericId);
					
					JAXBElement<RangePermissionStart> bsJaxb = 
							Context.getWmlObjectFactory()
							.createBodyPermStart(jb);
					
					objectsInRange.add(0, bsJaxb);							
					
				} else if (startTypeLocalName.equals(STRINGS[42]) ) {
					
					// A created start of this type has no name of its own, so it is named from
					// rangeIndex, STRINGS[40] and the numeric id.
					Object start = createJaxbElement(startTypeLocalName, Long.valueOf(mi.numericId));
					objectsInRange.add(0, start);
					
					if (start instanceof CTBookmark) {
						String newName = blockRange.rangeIndex + STRINGS[40] + mi.numericId;
						((CTBookmark)start).setName(newName);
						log.info(STRINGS[15] + newName);
					}
					
				} else {
					// Other types use the factory method that createJaxbElement finds by name,
					// with the id set through the element's own setter.
					objectsInRange.add(0, createJaxbElement(startTypeLocalName, Long.valueOf(mi.numericId)));
				}
				
			} else if (startTypeLocalName.equals(STRINGS[33]) ) {
				
				((RangePermissionStart)mi.startMarker).setId(""+mi.numericId);
				
			} else if (startTypeLocalName.equals(STRINGS[42]) ) {
				
				// Existing starts of this type are renumbered through the reflected setter with a
				// BigInteger.
				findIdSetter(mi.startMarker).invoke(mi.startMarker, BigInteger.valueOf(mi.numericId));
				
				// Optionally, rename bookmark to ensure uniqueness
				if (Docx4jProperties.getProperty(STRINGS[14], true )) {
					
					// The range index is appended to the old name, so "intro" in range 2 becomes
					// "intro2". Field text in the range, headers and footers, and every collected
					// hyperlink, are then pointed at the new name.
					String bookmarkName = ((CTBookmark)mi.startMarker).getName();
					String newBookmarkName = bookmarkName +""+ blockRange.rangeIndex;
					((CTBookmark)mi.startMarker).setName(newBookmarkName);
					
					// Now replace field codes referencing this bookmark
					// Main doc contents 
					replaceText(traverser, bookmarkName, newBookmarkName);
					// Header/Footer
					for (ElementCollector collector : allTraversers) {
						// allTraversers is non-null here because this branch shares its
						// STRINGS[42] condition with the code that built it.
						replaceText(collector, bookmarkName, newBookmarkName);
					}
					
					for (DocumentBuilder.HyperlinkFinder finder : hyperlinkFinders) {
						if (log.isDebugEnabled()) {
							log.debug(STRINGS[26] + bookmarkName + STRINGS[1]
									+ String.valueOf(finder.part.getPartName()));	
						}
						updateHyperlinks(finder, bookmarkName, newBookmarkName);
					}
				}
			} else {
				findIdSetter(mi.startMarker).invoke(mi.startMarker, BigInteger.valueOf(mi.numericId));
			}
			
			// Missing ends are appended to the range. Only the comment-end branch stores the new
			// end in mi, because the reference step below reads its parent.
			if (mi.endMarker==null) {	
				
				log.debug(STRINGS[18] + endTypeLocalName);
				
				// STRINGS[44] builds a CTMarkupRange wrapped as a body-level end. STRINGS[24]
				// builds a CTPerm with a String id, for the same reason as the permission start
				// above.
				if (endTypeLocalName.equals(STRINGS[44]) ) {
					
					CTMarkupRange mr = Context.getWmlObjectFactory().createCTMarkupRange();
					mr.setId(BigInteger.valueOf(mi.numericId));
					JAXBElement<CTMarkupRange> jb = Context.getWmlObjectFactory().createBodyBookmarkEnd(mr);
					objectsInRange.add(jb); 
					
				} else if (endTypeLocalName.equals(STRINGS[24]) ) {
					
					CTPerm jb = Context.getWmlObjectFactory().createCTPerm();
					jb.setId(""+mi.numericId);
					
					JAXBElement<CTPerm> beJaxb = 
							Context.getWmlObjectFactory()
							.createBodyPermEnd(jb);
					
					objectsInRange.add(beJaxb);
					
				} else {
					
					CommentRangeEnd end = (CommentRangeEnd)createJaxbElement(endTypeLocalName, Long.valueOf(mi.numericId));
					mi.endMarker=end;
					objectsInRange.add(end);
				}
				
			} else if (endTypeLocalName.equals(STRINGS[44]) ) {
				((CTMarkupRange)mi.endMarker).setId(BigInteger.valueOf(mi.numericId));
			} else if (endTypeLocalName.equals(STRINGS[24]) ) {
				((CTPerm)mi.endMarker).setId(""+mi.numericId);
			} else {
				((CommentRangeEnd)mi.endMarker).setId(BigInteger.valueOf(mi.numericId));
			}
			
			// In the reference-bearing pass, each entry without a comment reference gets one in a
			// new run, carrying the same numeric id.
			if (referenceTypeLocalName!=null		
					&& mi.commentReference==null) {
				// Make a new comment reference.
				
				R commentRef = Context.getWmlObjectFactory().createR();
				R.CommentReference crf = 
					Context.getWmlObjectFactory().createRCommentReference();
				crf.setId(BigInteger.valueOf(mi.numericId));
				commentRef.getContent().add(crf);
				
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[35] + XmlUtils.marshaltoString(commentRef));
				}
				
				// The run joins the paragraph holding the end marker and is cast to P. When
				// getParent returns null, it goes into a new paragraph appended to the range.
				Object parent = ((CommentRangeEnd)mi.endMarker).getParent();
				if (parent ==null) {
					// Add to a new paragraph at the end of range.
					P p = new P();
					p.getContent().add(commentRef);
					objectsInRange.add(p);
				} else {
					parent = ((CommentRangeEnd)mi.endMarker).getParent();
					((P)parent).getContent().add(commentRef);
				}
				
			}
		}			
	}


	/**
	 * Points hyperlinks (anchor or relationship target) at the renamed bookmark.
	 */
	private void updateHyperlinks(DocumentBuilder.HyperlinkFinder finder, String bookmarkName,
			String newBookmarkName) {
		// Each hyperlink is checked two ways: its anchor and, when it has a relationship id, that
		// relationship's target. Each is compared to the old name exactly.
		for (Object o : finder.hyperlinks ) {
			
			P.Hyperlink h = (P.Hyperlink) o;
			if (h.getAnchor()!=null
					&& h.getAnchor().equals(bookmarkName)) {  
				h.setAnchor(newBookmarkName);
				if(log.isDebugEnabled())
					log.debug(STRINGS[39] + newBookmarkName);
			}
			
			String relId = h.getId();
			if (relId!=null) {					
				
				Relationship r = finder.part
					.getRelationshipsPart().getRelationshipByID(relId);
				
				if (r.getTarget().equals("" + bookmarkName) ) {
					
					if (log.isDebugEnabled()) {
						log.debug(STRINGS[25] + r.getTarget() + STRINGS[43] + newBookmarkName);
					}
					
					r.setTarget("" + newBookmarkName);
				}
			}
			
		}
	}
	
	
	/**
	 * Renders a map key for log messages; an id of another type is logged as an error and falls
	 * back to toString.
	 */
	private String toIdString(Object id) {
		String idString;
		if (id instanceof String) { 
			 idString = (String)id;
		} else if (id instanceof BigInteger) { 
			 idString = ((BigInteger)id).toString();							 
		} else {
			log.error(STRINGS[11] + id.getClass().getName() );
			 idString = id.toString();
		}
		return idString;
	}
	
	/** Replaces the old name in field code text which refers to it. 
	 */
	protected static void replaceText(
			ElementCollector collector, 
			String oldText, String newText) {
		
		// Only texts containing STRINGS[7] and the old name with a space on each side are changed,
		// such as field text holding " intro ". Every occurrence of the old name in that text is
		// then replaced.
		for (Object o : collector.references) {			
			// The cast expects a collector whose references hold Text, as added by the JAXBElement
			// branch of apply.
			Text t = (Text) o;
			String orig = t.getValue();
			if (orig.contains(STRINGS[7]) && orig.contains(" " + oldText + " ")) {
				t.setValue(orig.replace(oldText, newText));
			}
		}
		
	}	
	
	/**
	 * One entry per id: the start, end and comment reference sharing it, the original id, and the
	 * numeric id they all receive.
	 */
	private static class MarkerInfo {
		Object idValue;  // BigInteger or String
		long numericId;
		Object startMarker;
		Object endMarker;
		R.CommentReference commentReference;
	}

	/**
	 * Returns the first public method, inherited ones included, named STRINGS[3]. If there is none
	 * it logs and returns null, and the invoke helpers then return a null id.
	 */
	private static Method findIdGetter(Object o) throws Exception {
		for (Method method : o.getClass().getMethods() ) {
			if (method.getName().equals(STRINGS[3])) {
				return method;
			}
		}	
		log.error(STRINGS[23] + o.getClass().getName());
		return null;
	}
	
	/**
	 * Same lookup for the setter named STRINGS[41]; callers invoke the result directly.
	 */
	private static Method findIdSetter(Object o) throws Exception {
		for (Method method : o.getClass().getMethods() ) {
			
			if (method.getName().equals(STRINGS[41])) {
				return method;
			}
		}	
		log.error(STRINGS[34] + o.getClass().getName());
		return null;
	}
	
	/** Invoke the getter; throws ClassCastException if the id isn't a BigInteger.
	 */
	private static BigInteger invokeIdGetter( Method getter, Object v) throws Exception {
		
		if (getter == null)  {										 
			return null;
		}
		// The ClassCastException that callers catch comes from this cast when the getter returns a
		// String.
		return (BigInteger)getter.invoke(v);		
	}
	
	private static String invokeNameGetter( Method getter, Object v) throws Exception {
		
		if (getter == null)  {										 
			return null;
		}
		return (String)getter.invoke(v);		
	}
	
	/**
	 * Calls the declared no-argument ObjectFactory method named STRINGS[22] plus the local name,
	 * then sets the new element's id through findIdSetter, converting the value with coerceValue.
	 */
	private static Object createJaxbElement(String localPart, Object o) throws Exception {
		
		ObjectFactory wmlFactory = Context.getWmlObjectFactory();
		
		log.debug(STRINGS[31] + localPart);
		
		// find the factory's create method by name
		Method m = wmlFactory.getClass().getDeclaredMethod(STRINGS[22] + localPart );			
		Object newObject =  m.invoke(wmlFactory);
		
		Method setter = findIdSetter(newObject);
		if (setter==null) {
			log.error(STRINGS[27] + newObject.getClass().getName());
		} else {
			log.debug(STRINGS[19] + newObject.getClass().getName());
		}
		// The setter's single parameter type decides the conversion: a BigInteger parameter turns
		// Long 300003 into BigInteger 300003.
		Class formalParameter = setter.getParameterTypes()[0];
		setter.invoke(newObject, coerceValue(o, formalParameter) );
		
		return newObject;
	}
	
	private static Object coerceValue(Object o, Class type) throws Docx4JException {
		// A value that already fits passes through. The only conversion is Long to BigInteger, and
		// any other pairing throws Docx4JException naming both classes.
		if (type.isAssignableFrom( o.getClass() ) ) {
			return o;
		} else if (type==BigInteger.class 
				&& o instanceof Long) {
			return BigInteger.valueOf( (Long)o );
		}
		throw new Docx4JException(STRINGS[17] + o.getClass().getName() + STRINGS[37] + type.getName() );
	}

	
    /**
     * Collects the start markers, end markers and references of one type.
     */
    static class ElementCollector extends TraversalUtil.CallbackImpl {
    	
		/**
		 * Filled by apply during one traversal, then read by processRange, removeBookmarkElements
		 * and replaceText.
		 */
		List<Object> startMarkers = new ArrayList<Object>();
		List<Object> endMarkers = new ArrayList<Object>();
		List<Object> references = new ArrayList<Object>();
		/**
		 * CTBookmark starts whose name equals NAMES[1]; they are kept out of startMarkers and
		 * later removed rather than renumbered.
		 */
		List<CTBookmark> bookmarks = new ArrayList<CTBookmark>();
		
		JaxbXmlPart jaxbPart;
		/**
		 * Fully qualified class names, compared with getClass().getName() in apply.
		 */
		String startTypeName;
		String endTypeName;
		String referenceTypeName;
		
		private static final String[] NAMES;
		
		// Decodes the string table
		static {
			// Same chunked layout as the outer table, with a first chunk length of 15 and a second
			// block starting at 9.
			String[] decoded = new String[6];
			java.util.Arrays.fill(decoded, "");
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			int chunkLength = 15;
			int pos = -1;
			boolean secondBlock = false;
			while (packedLength > 0) {
				pos++;
				decoded[count++] = decodeName(packed.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos < packedLength) {
					chunkLength = packed.charAt(pos);
				} else if (!secondBlock) {
					packed = "";
					packedLength = packed.length();
					chunkLength = 9;
					pos = -1;
					secondBlock = true;
				} else {
					break;
				}
			}
			NAMES = decoded;
		}
		
		/**
		 * Same XOR scheme as decodeString, but with its own seven keys.
		 */
		private static String decodeName(String chunk) {
			char[] chars = chunk.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 74;
						break;
					case 1:
						key = 112;
						break;
					case 2:
						key = 103;
						break;
					case 3:
						key = 44;
						break;
					case 4:
						key = 7;
						break;
					case 5:
						key = 89;
						break;
					default:
						key = 26;
						break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			return new String(chars).intern();
		}
    	
    	ElementCollector (
    			JaxbXmlPart part, 
    			String startTypeLocalName, 
    			String endTypeLocalName, 
    			String referenceTypeLocalName) {
    				
			jaxbPart = part;
			// Starts use the prefix NAMES[0], while ends and references use NAMES[2]. A null
			// reference type is concatenated as the text "null".
			startTypeName = NAMES[0] + startTypeLocalName;
			endTypeName = NAMES[2] + endTypeLocalName;
			referenceTypeName = NAMES[2] + referenceTypeLocalName;				
    	}
								
		/**
		 * This is called as we walk the content
		 */
		public List<Object> apply(Object o) {
			
			// One node can match the start and end names independently. Only a reference match
			// returns early, which skips the JAXBElement check below.
			if (o.getClass().getName().equals(this.startTypeName)) {
				if ( o instanceof CTBookmark) {
					if (((CTBookmark)o).getName().equals(NAMES[1]) ) {
						bookmarks.add((CTBookmark)o);
					} else {
						startMarkers.add(o);
					}
				} else {
					startMarkers.add(o);
				}
			}

			if (o.getClass().getName().equals(this.endTypeName)) {
				endMarkers.add(o);
			}
									
			if (o.getClass().getName().equals(this.referenceTypeName)) {
				references.add(o);
				return null;
			}
			
			// When the start name equals NAMES[3], JAXBElements whose local name is NAMES[5] have
			// their unwrapped values added to references.
			if (startTypeName.equals(NAMES[3]) ) {
				if (o instanceof JAXBElement) {
					if ( ((JAXBElement)o).getName().getLocalPart()
							.equals(NAMES[5])) {
						references.add((XmlUtils.unwrap(o)));						
					}
				}
			}			
										
			return null;
		}

		/**
		 * Overrides the default walk so that JAXBElements with local name NAMES[4] reach apply
		 * still wrapped, letting its JAXBElement check see their name. Every other child is
		 * unwrapped first, and children are descended when shouldTraverse allows.
		 */
		@Override
		public void walkJAXBElements(Object parent) {
	
			List children = getChildren(parent);
			if (children != null) {
				for (Object o : children) {

					// Unwrap, except for one kind of JAXBElement which is kept wrapped
					if (!(o instanceof JAXBElement) 
							|| !((JAXBElement)o ).getName().getLocalPart().equals(NAMES[4]) 
							) {
						o = XmlUtils.unwrap(o);
					}

					apply(o);

					if (this.shouldTraverse(o)) {

						walkJAXBElements(o);
					}
				}
			}
		}		
    }
	
    
	/** Collects the elements in each header and footer part. */
	private static List<ElementCollector> collectHeaderFooterMarkers(
			Map<String, HeaderPart> fromHeaderTable,
			Map<String, FooterPart> fromFooterTable
			)
			throws InvalidFormatException {
		
		// Builds one collector per header part and one per footer part, each with no reference
		// type and traversed over the part's block-level elements.
		List<ElementCollector> collectors = new ArrayList<ElementCollector>();
		ElementCollector t;
		for (HeaderPart part : fromHeaderTable.values() ) {
			t = new ElementCollector(part,
					STRINGS[42], STRINGS[6], null);
			collectors.add(t);
			new TraversalUtil(part.getJaxbElement().getEGBlockLevelElts(), t);
		}		
		for (FooterPart part : fromFooterTable.values() ) {
			t = new ElementCollector(part,
					STRINGS[42], STRINGS[29], null);
			collectors.add(t);
			new TraversalUtil(part.getJaxbElement().getEGBlockLevelElts(), t);
		}				
		
		return collectors;
	}

	
	// Remove the collected bookmarks, and their matching end elements
	private void removeBookmarkElements(ElementCollector traverser,
			List<Object> objectsInRange, 
			Map<String, HeaderPart> fromHeaderTable,
			Map<String, FooterPart> fromFooterTable) throws Exception {
		
		// For each set-aside bookmark, finds the list holding it: the parent itself if a List, an
		// SdtElement's content, or a ContentAccessor's content. It removes the entry whose
		// unwrapped value equals the bookmark, so a JAXBElement wrapper goes too. Any other parent
		// type raises ClassCastException, which is logged, and the bookmark stays.
		for(CTBookmark cb : traverser.bookmarks) {
			
			BigInteger id = cb.getId();
			try {
				List<Object> relevantList;
				if (cb.getParent() instanceof List) {
					relevantList = (List<Object>)cb.getParent();
				} else if (cb.getParent() instanceof SdtElement) {
					relevantList = ((SdtElement)cb.getParent()).getSdtContent().getContent();						
				} else {
					relevantList = ((ContentAccessor)cb.getParent()).getContent();
				}
				Object toRemove = null;
				for ( Object item : relevantList) {
					Object unwrapped = XmlUtils.unwrap(item);
					if (unwrapped.equals(cb) ) {
						toRemove = item;
						break;
					}
				}
				if (toRemove!=null) {
					relevantList.remove(toRemove);
				}
			} catch (ClassCastException cce) {
				log.error(cce.getMessage(), cce);
			}  

			
			// And its end element
			for (Object rangeEl : traverser.endMarkers) {
				// The end with the same id is removed the same way and dropped from endMarkers.
				// The break right after leaves the for-each before it reads the changed list
				// again. The getter cached here is reused by processRange.
				if (endIdGetter==null) {
					endIdGetter = findIdGetter(rangeEl);
				}			
				try {
					BigInteger rangeId = invokeIdGetter(endIdGetter, rangeEl);

					if (id.compareTo(rangeId)==0) {				
						try {
							CTMarkupRange markupRange = (CTMarkupRange)rangeEl;
							List<Object> relevantList;
							if (markupRange.getParent() instanceof List) {
								relevantList = (List<Object>)markupRange.getParent();
							} else if (markupRange.getParent() instanceof SdtElement) {
								relevantList = ((SdtElement)markupRange.getParent()).getSdtContent().getContent();						
							} else {
								relevantList = ((ContentAccessor)markupRange.getParent()).getContent();
							}
							Object toRemove = null;
							for ( Object item : relevantList) {
								Object unwrapped = XmlUtils.unwrap(item);
								if (unwrapped.equals(markupRange) ) {
									toRemove = item;
									break;
								}
							}
							if (toRemove!=null) {
								relevantList.remove(toRemove);
							}
						} catch (ClassCastException cce) {
							log.error(cce.getMessage(), cce);
						}
						traverser.endMarkers.remove(rangeEl);
						
						break;
					}
				} catch (ClassCastException cce) {
					
					// the id isn't a BigInteger
					String nameId = invokeNameGetter(endIdGetter, rangeEl);
					// String-id ends match when the bookmark's id as text equals the name: id 7
					// matches "7".
					if (id.toString().equals(nameId) ) {
						
						try {
							CTMarkupRange markupRange = (CTMarkupRange)rangeEl;
							List<Object> relevantList;
							if (markupRange.getParent() instanceof List) {
								relevantList = (List<Object>)markupRange.getParent();
							} else if (markupRange.getParent() instanceof SdtElement) {
								relevantList = ((SdtElement)markupRange.getParent()).getSdtContent().getContent();						
							} else {
								relevantList = ((ContentAccessor)markupRange.getParent()).getContent();
							}
							Object toRemove = null;
							for ( Object item : relevantList) {
								Object unwrapped = XmlUtils.unwrap(item);
								if (unwrapped.equals(markupRange) ) {
									toRemove = item;
								}
							}
							if (toRemove!=null) {
								relevantList.remove(toRemove);
							}
						} catch (ClassCastException cce2) {
							log.error(cce2.getMessage(), cce2);
						}
						traverser.endMarkers.remove(rangeEl);
						
						break;

					}
				}  			
			}
			
		} 
	}

}
