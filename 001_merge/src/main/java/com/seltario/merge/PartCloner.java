/*
 * Builds detached copies of docx4j package parts and feeds them into a merge into a target
 * WordprocessingMLPackage. Each static clone method picks a constructor for the concrete part
 * type. It then copies the content as raw bytes, as a JAXB deep copy under a matching context, or
 * as a deep-cloned DOM. The copy is passed to PartRenamer with a PartName built from the source's
 * name. The instance methods share relationshipMap: createRelationship stores the map PartRenamer
 * returns, and mergePart passes it to PackageMerger. Log and error messages come from a string
 * table built once in the static initializer.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.Docx4JRuntimeException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartColorStylePart;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.DrawingML.ChartStylePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Clone each part, so as to yield a new package
 */
public class PartCloner {

	/**
	 * Assigned at the end of the static initializer, after the string table is in place.
	 */
	protected static Logger log;

	/**
	 * Written by createRelationship and read by mergePart; null until createRelationship has run
	 * on this instance, and each call replaces the previous map.
	 */
	Map<PartName, PartName> relationshipMap = null;

	/**
	 * Fifteen-slot table filled by the static initializer; slots 4, 11 and 13 are compared with or
	 * loaded as class names rather than logged.
	 */
	private static final String[] strings;

	/**
	 * Collects the parts reachable from source and copies them into target with the current
	 * relationshipMap; any exception from either step, checked or not, is rethrown as
	 * InvalidFormatException with the cause kept.
	 */
	void mergePart(Part source, WordprocessingMLPackage target) throws InvalidFormatException {

		try {
			PackageMerger merger = new PackageMerger();

			List<Part> todo = merger.collectParts(source);

			// Now copyParts
			merger.copyParts(target, todo, relationshipMap);

		} catch (Exception e) {

			throw new InvalidFormatException(strings[14], e);
		}
	}

	/**
	 * Renames source against container's relationships part and target, and keeps the returned map
	 * for a later mergePart. It then adds source as a related part of container and returns the
	 * new relationship.
	 */
	Relationship createRelationship(Part source, WordprocessingMLPackage target, Part container)
			throws InvalidFormatException {

		log.debug(strings[7] + source.getPartName().getName());

		relationshipMap = PartRenamer.renameParts(container.getRelationshipsPart(), source, target);


		return PartRenamer.addRelatedPart(target, container, source);
	}

	/**
	 * Copies a binary part. The first matching instanceof branch chooses the class, so a subclass
	 * must be tested before any type it extends. Parts whose class name equals strings[11], and
	 * unlisted subclasses, also get their content and relationship types copied.
	 */
	protected static BinaryPart cloneBinaryPart(BinaryPart o) {

		log.debug(strings[6] + o.getClass().getName());

		BinaryPart imgPart = null;
		PartName pn = o.getPartName();
		try {
			// Create the binary part		
			if (o instanceof AlternativeFormatInputPart ) {
				imgPart = new AlternativeFormatInputPart(pn);
        		imgPart.setContentType(new ContentType( o.getContentType()));
			} else if (o instanceof ImageEpsPart) {
				imgPart = new ImageEpsPart(pn);
			} else if (o instanceof ImageGifPart) {
				imgPart = new ImageGifPart(pn);
			} else if (o instanceof ImageJpegPart) {
				imgPart = new ImageJpegPart(pn);
			} else if (o instanceof ImagePngPart) {
				imgPart = new ImagePngPart(pn);
			} else if (o instanceof ImageTiffPart) {
				imgPart = new ImageTiffPart(pn);
			} else if (o instanceof ObfuscatedFontPart) {
				imgPart = new ObfuscatedFontPart(pn);
			} else if (o instanceof MetafileEmfPart) {
				imgPart = new MetafileEmfPart(pn);
			} else if (o instanceof MetafileWmfPart) {
				imgPart = new MetafileWmfPart(pn);
			} else if (o instanceof ImageBmpPart) {
				imgPart = new ImageBmpPart(pn);
			} else if (o.getClass().getName().equals(strings[11])) {
        		imgPart = new BinaryPart(pn);
        		imgPart.setContentType(new ContentType( o.getContentType()));
        		imgPart.setRelationshipType( o.getRelationshipType()  );
			} else {
				// Reflective no-argument construction; if the subclass lacks one or it throws,
				// control drops to the plain BinaryPart fallback in the catch block.
				imgPart = o.getClass().newInstance();
        		imgPart.setContentType(new ContentType( o.getContentType()));
        		imgPart.setRelationshipType( o.getRelationshipType()  );
			}
		} catch (Exception e) {
			log.error(strings[12] + o.getClass().getName());
			log.warn(e.getMessage());

			log.info(strings[1]);

			// The fallback keeps the part name and both types but yields a plain BinaryPart; if
			// this also fails, the error is only logged.
			try {
				// Try instantiating it, to avoid null pointer exception.
				// This will lose any custom logic implemented by the
				// exotic BinaryPart subclass
        		imgPart = new BinaryPart(pn);
        		imgPart.setContentType(new ContentType( o.getContentType()));
        		imgPart.setRelationshipType( o.getRelationshipType()  );

				log.info(strings[0]);

			} catch (InvalidFormatException e1) {
				log.error(e1.getMessage(), e1);
			}

		}
		ByteBuffer buffer = o.getBuffer();
		// Copies limit() bytes into a new array, so the clone does not share the source's array; a
		// limit of 2048 gives a 2048-byte array.
		byte[] data = new byte[buffer.limit()];
		buffer.get(data);
        imgPart.setBinaryData(data);
		log.debug(strings[10] + imgPart.getClass().getName());

		try {
			// Renaming gets a new PartName built from the source's name string rather than the
			// source's PartName object; a rename failure is printed and the clone is still
			// returned.
			PartRenamer.renamePart(imgPart, new PartName(o.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return imgPart;
	}

	/**
	 * A new relationships part with a deep copy of the relationships.
	 */
	protected static RelationshipsPart cloneRelationshipsPart(RelationshipsPart o) {
		// The cast holds because the RelationshipsPart branch of cloneJaxbXmlPart instantiates o's
		// own class.
		return (RelationshipsPart) cloneJaxbXmlPart(o);
	}

	/**
	 * Builds an empty part of the source's type, deep-copies its JAXB tree under a context that
	 * fits that type, then renames it. Construction failures become the unchecked
	 * Docx4JRuntimeException, while rename failures are only logged.
	 */
	protected static JaxbXmlPart cloneJaxbXmlPart(JaxbXmlPart o) {

		log.debug(strings[6] + o.getClass().getName());
		JaxbXmlPart part = null;
		PartName pn = o.getPartName();

		try {
			// Create the part in the same way
			// as we would for BinaryPart
			if (o instanceof ComponentsPart) {
				part = new ComponentsPart(pn);
			} else if (o instanceof ConditionsPart) {
				part = new ConditionsPart(pn);
			} else if (o instanceof QuestionsPart) {
				part = new QuestionsPart(pn);
			} else if (o instanceof XPathsPart) {
				part = new XPathsPart(pn);
			} else if (o.getClass().getName().equals(strings[4])) {
				// The class named by strings[13] is loaded by name and built through its
				// constructor that takes the part name's class.
				Class clazz = Class.forName(strings[13]);
		        Constructor<?> ctor = clazz.getConstructor( pn.getClass() );
				part = (JaxbXmlPart)ctor.newInstance( new Object[] {pn } );
			} else if (o instanceof DocPropsCoverPagePart) {
				part = new DocPropsCoverPagePart(pn);
			} else if (o instanceof RelationshipsPart) {
				
				// Built with no arguments, so no part name is passed at construction.
				part = (JaxbXmlPart)o.getClass().newInstance();
				
			} else if (o instanceof Chart) {
				
				part = new Chart(pn);
			} else if (o instanceof ChartColorStylePart) {
				
				part = new ChartColorStylePart(pn);
			} else if (o instanceof ChartExSpacePart) {
				
				part = new ChartExSpacePart(pn);
			} else if (o instanceof ChartStylePart) {
				
				part = new ChartStylePart(pn);
			} else {
				// The generic path needs a public no-argument constructor; in this method the
				// relationship type is copied only here, not in the explicit branches above.
				part = o.getClass().newInstance();
				part.setRelationshipType( o.getRelationshipType()  );
			}

		} catch (Exception e) {
			throw new Docx4JRuntimeException(e.getMessage(), e);
		}

		if (o instanceof RelationshipsPart) {
			
			// Relationships, custom XML properties and themes get fixed contexts; the theme copy
			// also has its context assigned before the element is set.
			part.setJaxbElement(XmlUtils.deepCopy(o.getJaxbElement(), Context.jcRelationships));
		} else if (o instanceof CustomXmlDataStoragePropertiesPart) {

			part.setJaxbElement(XmlUtils.deepCopy(o.getJaxbElement(), Context.jcCustomXmlProperties));
		} else if (o instanceof ThemePart) {
			
			part.setJAXBContext( Context.jcThemePart);
			part.setJaxbElement(XmlUtils.deepCopy(o.getJaxbElement(), Context.jcThemePart));
			
		} else {

			// Copy the jaxb content
			copyJaxbContent(o, part);

		}

		log.debug(strings[10] + part.getClass().getName());
		try {
			PartRenamer.renamePart(part, new PartName(o.getPartName().getName()));
		} catch (InvalidFormatException e) {
			log.error(e.getMessage(), e);
		}
		return part;
	}

	/**
	 * Copy the jaxb content of o into part
	 */
	private static void copyJaxbContent(JaxbXmlPart o, JaxbXmlPart part) {

		// Looks up a public method named strings[8] on the source's class; if several share the
		// name, the last one in getMethods order is kept.
		Method valueMethod = null;

		Method[] methods = o.getClass().getMethods();
		for ( int j =0; j < methods.length; j++) {
			 if ( methods[j].getName().equals(strings[8]) ) {
				 valueMethod = methods[j];
			 }
		 }
		 if (valueMethod==null) {

			// No such method was found, so the copy falls back to the default context of XmlUtils.
			Object source = o.getJaxbElement();
			
			// Just try with default jaxb context
			part.setJaxbElement(XmlUtils.deepCopy(source));
			 
		 } else {
			 
			 JAXBContext jc;
			try {
				// Invoked with no arguments and its result cast to JAXBContext; any reflective or
				// copy failure becomes Docx4JRuntimeException.
				jc = (JAXBContext)valueMethod.invoke(o);

				Object source = o.getJaxbElement();
				part.setJaxbElement(XmlUtils.deepCopy(source, jc));
			} catch (Exception e) {
				throw new Docx4JRuntimeException(e.getMessage(), e);
			} 
		 }
		
		// Mc choice namespaces are held as one space-separated string; "a b" leads to
		// addMcChoiceNamespace("a"), then ("b"), and an empty string adds nothing.
		if (o.getMcChoiceNamespaces().length()>0) {
			StringTokenizer st = new StringTokenizer(o.getMcChoiceNamespaces(), " ");
			while(st.hasMoreTokens()) {
				part.addMcChoiceNamespace(st.nextToken());
			}
		}
	}

	/**
	 * Same shape as cloneJaxbXmlPart, but only Chart has an explicit constructor; every other type
	 * uses reflection, and content always goes through copyJaxbContent.
	 */
	protected static JaxbDmlPart cloneJaxbDmlPart(JaxbDmlPart o) {

		log.debug(strings[3] + o.getClass().getName());

		JaxbDmlPart part = null;
		PartName pn = o.getPartName();

		try {
			// Create the part in the same way
			// as we would for BinaryPart
			if (o instanceof Chart) {
				part = new Chart(pn);
			} else {
				part = o.getClass().newInstance();
				part.setRelationshipType( o.getRelationshipType()  );
			}

		} catch (Exception e) {
			throw new Docx4JRuntimeException(e.getMessage(), e);
		}

		// Copy the jaxb content
		copyJaxbContent(o, part);

		log.debug(strings[2] + part.getClass().getName());
		try {
			PartRenamer.renamePart(part, new PartName( o.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return part;
	}

	/**
	 * Clones a DOM-backed part; unlike the JAXB clones, construction and DOM failures surface as
	 * the checked InvalidFormatException.
	 */
	protected static XmlPart cloneXmlPart(XmlPart o) throws InvalidFormatException {

			log.debug(strings[6] + o.getClass().getName());
		XmlPart part = null;

		try {
			// Create the part in the same way
			// as we would for BinaryPart
			if (o instanceof DefaultXmlPart) {
				PartName pn = o.getPartName();
				part = new DefaultXmlPart(pn);
				part.setContentType(new ContentType( o.getContentType()));
			} else {
				part = o.getClass().newInstance();
			}
			// The relationship type is copied on both branches, while the content type is set only
			// for DefaultXmlPart.
			part.setRelationshipType( o.getRelationshipType()  );
		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}

		// Copy the XML content
		Document sourceDoc;
		try {
			sourceDoc = o.getDocument();
			// cloneNode(true) copies the whole tree, so edits to the clone do not reach the source
			// document.
			org.w3c.dom.Document targetDoc = (org.w3c.dom.Document)sourceDoc.cloneNode(true);
			part.setDocument(targetDoc);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException(strings[5], e1);
		}

		try {
			PartRenamer.renamePart(part, new PartName( o.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return part;
	}

	/**
	 * Unlike the other clones, the new part receives the source's PartName object itself, and its
	 * data is a fresh storage holding a deep clone of the source document.
	 */
	protected static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart o) throws InvalidFormatException {

		log.debug(strings[6] + o.getClass().getName());

		// Create the part in the same way
		// as we would for BinaryPart
		CustomXmlDataStoragePart part = new CustomXmlDataStoragePart(o.getPartName());
		CustomXmlDataStorage dataStorage = new CustomXmlDataStorageImpl();

		// Copy the XML content
		Document sourceDoc;
		try {
			sourceDoc = o.getData().getDocument();
			org.w3c.dom.Document targetDoc = (org.w3c.dom.Document)sourceDoc.cloneNode(true);
			dataStorage.setDocument(targetDoc);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException(strings[9], e1);
		}

		part.setData(dataStorage);

		try {
			PartRenamer.renamePart(part, new PartName( o.getPartName().getName()) );
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return part;
	}

	// Decode the packed strings used by this class
	static {
		// Every slot starts with an empty string, so no entry is null whatever the loop fills.
		String[] decoded = new String[15];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		// The loop runs only while the current packed source has length; each pass decodes one
		// chunk into the next slot.
		int packedLength = "".length();
		// A chunk length is a char read as a number; the first comes from this literal, and later
		// ones are read from the packed text.
		char chunkLength = '#';
		int pos = -1;
		boolean secondPart = false;
		while (packedLength > 0) {
			// pos starts at -1, so this increment starts the first chunk at 0; on later passes it
			// steps over the length char just read.
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int key;
				// Keys repeat every seven chars: index 0 and 7 use the same key, as do 1 and 8.
				switch (index % 7) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 98;
					break;
				case 4:
					key = 79;
					break;
				case 5:
					key = 78;
					break;
				default:
					key = 105;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			// Interned and stored in order, so the nth decoded chunk becomes strings[n].
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			// If text remains, the char at pos gives the next chunk's length; a length char with
			// code 4 makes the following four chars the next entry.
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			// At the end of the first packed source, the state resets to the second one with its
			// own first length; at the end of the second, the loop stops.
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '?';
			pos = -1;
			secondPart = true;
		}
		strings = decoded;
		// The logger is created last, after the table is published.
		log = LoggerFactory.getLogger(PartCloner.class);
	}

}
