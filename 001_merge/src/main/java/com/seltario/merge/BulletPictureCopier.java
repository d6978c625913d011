/*
 * Points picture-bullet image references at image parts related to a target part.
 * copyBulletPictures walks each bullet's pict content and, for each shape, gets its image data
 * through findImageData. It resolves the image id against the source package's numbering
 * definitions part and asks PartFinder.findEquivalentPart for a matching or newly cloned image
 * under targetPart. It then writes that part's relationship id back into the image data in place.
 * STRINGS, used for log text and reflective method names, is filled once at class load through
 * decodeStrings and keyAt.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulletPictureCopier {
		
	protected static Logger logger = LoggerFactory.getLogger(BulletPictureCopier.class);						

	private static final String[] STRINGS;

	static {
		// The fill gives every slot a non-null value even when a decode call writes nothing.
		String[] strings = new String[9];
		java.util.Arrays.fill(strings, "");
		int count = decodeStrings(strings, 0, "", '\u0011');
		decodeStrings(strings, count, "", '\f');
		STRINGS = strings;
	}

	/**
	 * Decodes the length-prefixed chunks of data into target, starting at index.
	 * 
	 * @return the next free index in target
	 */
	private static int decodeStrings(String[] target, int index, String data, int firstLength) {
		// On empty data nothing is written and index is returned unchanged, so the second call can
		// continue from the same slot.
		if (data.isEmpty()) {
			return index;
		}
		int pos = 0;
		int length = firstLength;
		while (true) {
			// Each chunk is XORed with keyAt of its position inside the chunk, so the key restarts
			// at 0 for every chunk. Length must be at least 1, because the do-while reads chars[0]
			// before testing.
			char[] chars = data.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ keyAt(k));
				k++;
			} while (k < chars.length);
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return index;
			}
			// the next chunk's length precedes it
			length = data.charAt(pos);
			pos++;
		}
	}

	private static int keyAt(int position) {
		// The key repeats every 7 positions; for example, position 9 gives 9 % 7 = 2, so key 72.
		switch (position % 7) {
		case 0:
			return 14;
		case 1:
			return 24;
		case 2:
			return 72;
		case 3:
			return 87;
		case 4:
			return 20;
		case 5:
			return 79;
		default:
			return 102;
		}
	}

	/**
	 * Copy the bullet numbering pictures from the source
	 * numbering part into the target part.
	 * 
	 * @param sourcePackage
	 * @param numPicBulletList
	 * @param targetPackage
	 * @param targetPart
	 * @throws Docx4JException
	 */
	protected static void copyBulletPictures(WordprocessingMLPackage sourcePackage,  List<Numbering.NumPicBullet> numPicBulletList,
			WordprocessingMLPackage targetPackage,  Part targetPart) throws Docx4JException {

		// For each numPicBullet
		for (Numbering.NumPicBullet numPicBullet : numPicBulletList) {
			
			if (numPicBullet.getPict()!=null) {

				for ( Object obj : numPicBullet.getPict().getAnyAndAny() ) {
					
					// Unwrapping removes any JAXBElement wrapper so the CTShape test below can
					// match.
					obj = XmlUtils.unwrap(obj);
					if (obj instanceof CTShape ) {
						CTShape ctShape = (CTShape)obj;
						
						CTImageData ctImageData = findImageData( ctShape );
						if (ctImageData==null) {
							logger.debug(STRINGS[3]);
							continue;
						}
						// Image data without an id has nothing to remap and is skipped.
						if (ctImageData.getId()==null) continue;
						String imageId = ctImageData.getId();
						
						// The id belongs to the source numbering part's relationships, and the
						// cast below requires that part to be an image.
						Part sourcePart = sourcePackage.getMainDocumentPart().getNumberingDefinitionsPart().getRelationshipsPart().getPart(imageId);
						Part newValue = PartFinder.findEquivalentPart(
								(BinaryPartAbstractImage)sourcePart, targetPackage, targetPart);
						// Assuming a BinaryPart, need to set rId accordingly
						ctImageData.setId(newValue.getSourceRelationship().getId() );
						
						// Only the first shape with usable image data in each pict is rewritten.
						break;
						
					}
					
				}
				
			}

		}					
		
	}

	private static CTImageData findImageData(CTShape ctShape) {
		
		// The shape's child content is read reflectively; a second
		// accessor is tried if the first one is missing.
		List<Object> sList = null;
		try {
			Method contentGetter;
			// A no-argument content getter is looked up by name. If it is missing, the alternative
			// name is tried. Invocation errors leave sList null.
			contentGetter = ctShape.getClass().getMethod(STRINGS[5]);
			try {
				sList = (List<Object>)contentGetter.invoke(ctShape);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}  
		} catch (java.lang.NoSuchMethodException e1) {
			logger.warn(STRINGS[4]);
			
			try {
				sList = (List)ctShape.getClass().getMethod(STRINGS[1]).invoke(ctShape);
			} catch (Exception e) {
				logger.error(STRINGS[8], e);
			}
		}
		
		// With no content list, the shape is logged at debug level and null tells the caller to
		// skip it.
		if (sList==null) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[2] + XmlUtils.marshaltoString(ctShape, true, true));
			}
			return null;
		}
		
		// The first CTImageData found wins; other children are only logged.
		for (Object o : sList) {
			o = XmlUtils.unwrap(o);
			
			if (o instanceof CTImageData ) {
				logger.debug(STRINGS[0]);
				return (CTImageData)o;
			} else {
				logger.debug(STRINGS[7] + o.getClass().getName());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[6] + XmlUtils.marshaltoString(ctShape, true, true));
		}
		return null;
	}	

    
	}
