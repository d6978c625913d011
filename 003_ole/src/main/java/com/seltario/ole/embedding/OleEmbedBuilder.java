package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;

/**
 * Builder for a &lt;o:OLEObject&gt; element, most likely for wrapping inside a &lt;v:shape&gt;
 * 
 * <p>In some cases it is necessary to create structures in the vml part; in
 * this case several shapeIds are generated.</p>
 * 
 */
public class OleEmbedBuilder {
	static final ObjectFactory objectFactory;

	// current shapeId.
	private int shapeId;
	// workbook number, used as the prefix of generated shape ids.
	long workbookNumber;

	public static int guard;

	private static final String[] strings;

	static {
		String[] decoded = new String[18];
		java.util.Arrays.fill(decoded, "");
		int count = unpack("", 8, decoded, 0);
		unpack("", 2, decoded, count);
		strings = decoded;
		objectFactory = new ObjectFactory();
	}

	/**
	 * Splits a blob of length-prefixed segments and de-obfuscates each segment
	 * into the target array.
	 * 
	 * @return the next free index in the target array
	 */
	private static int unpack(String blob, int firstLength, String[] target, int count) {
		if (blob.isEmpty()) {
			return count;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			target[count++] = deobfuscate(blob.substring(pos, pos + length));
			pos += length;
			if (pos >= blob.length()) {
				return count;
			}
			length = blob.charAt(pos);
			pos++;
		}
	}

	private static String deobfuscate(String segment) {
		char[] chars = segment.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 98;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 49;
					break;
				case 4:
					mask = 48;
					break;
				case 5:
					mask = 30;
					break;
				default:
					mask = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public OleEmbedBuilder(long workbookNumber) {
		this.workbookNumber = workbookNumber;
	}
	
	/**
	 * @param type for selection of ProgId
	 * @param relId relationship id of the embedded object
	 * @param asIcon show the object as an icon instead of its content
	 * @return OleObject
	 */
	public CTOleObject createOleObject(EmbeddingType type, String relId, boolean asIcon) {
		return buildOleObject(type.getProgId(), type.getLabel(), relId, asIcon);
	}

	private CTOleObject buildOleObject(String progId, String typeLabel, String relId, boolean asIcon) {
		final CTOleObject oleObject = objectFactory.createCTOleObject();
		if (asIcon) {
			oleObject.setDvAspect(STDvAspect.DVASPECT_ICON);
		} else {
			oleObject.setDvAspect(STDvAspect.DVASPECT_CONTENT);
		}
		oleObject.setShapeId(shapeId);
		oleObject.setProgId(progId);
		oleObject.setId(relId);
		return oleObject;
	}


	/**
	 * Create a version of the ole object which refers to an external link.
	 * 
	 * @param progId
	 * @param linkId
	 * @return OleObject
	 */
	public CTOleObject createLinkedOleObject(String progId, int linkId) {
		final CTOleObject oleObject = objectFactory.createCTOleObject();
		final String oleLinkFormat = "" + linkId + strings[14];
		oleObject.setLink(oleLinkFormat);
		oleObject.setShapeId(shapeId);
		oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
		oleObject.setProgId(progId);
		return oleObject;
	}

	/**
	 * @param workbookPart
	 * @param linkTarget
	 * @param progId
	 * @return number of external links in the workbook
	 * @throws OLEException
	 * @throws InvalidFormatException
	 */
	public static int addExternalLink(WorkbookPart workbookPart, String linkTarget, String progId) throws OLEException, InvalidFormatException {
		final String linkRelId =  workbookPart.getRelationshipsPart(true).getNextId();
		final String pathName = PartName.generateUniqueName(workbookPart, linkRelId, strings[2], "", strings[7]);
		final ExternalLinkPart linkPart = new ExternalLinkPart(new PartName(pathName));
		final CTExternalLink externalLink = objectFactory.createCTExternalLink();
		linkPart.setJaxbElement(externalLink);

		final CTOleLink oleLink = objectFactory.createCTOleLink();
		externalLink.setOleLink(oleLink);

		final CTOleItems oleItems = objectFactory.createCTOleItems();
		oleLink.setOleItems(oleItems);

		final CTOleItem oleItem = objectFactory.createCTOleItem();
		oleItems.getOleItem().add(oleItem);
		oleItem.setName("");
		oleItem.setAdvise(Boolean.TRUE);
		oleItem.setPreferPic(Boolean.TRUE);

		CTExternalReferences externalReferences;
		try {
			externalReferences = workbookPart.getContents().getExternalReferences();
			if (externalReferences == null) {
				externalReferences = objectFactory.createCTExternalReferences();
				workbookPart.getContents().setExternalReferences(externalReferences);
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		final CTExternalReference externalReference = objectFactory.createCTExternalReference();
		Relationship linkRel = workbookPart.addTargetPart(linkPart);
		externalReference.setId(linkRel.getId());

		externalReferences.getExternalReference().add(externalReference);
		final Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
		rel.setType(strings[10]);
		rel.setTarget(linkTarget);
		rel.setTargetMode(strings[6]);
		linkPart.getRelationshipsPart(true).addRelationship(rel);

		oleLink.setId(rel.getId());
		oleLink.setProgId(progId);

		return externalReferences.getExternalReference().size();
	}

	/**
	 * Write &lt;v:shape&gt; Xml to the part of the given table cell.
	 * 
	 * @param part
	 * @param shapeType
	 * @param coordinates
	 * @param cellAddress
	 * @throws OLEException
	 */
	public void writeVmlShape(final VMLPart part, final String shapeType, final int[] coordinates, final String cellAddress) throws OLEException {
		try {
			shapeId = buildId(25);
			part.setJaxbElement(buildVmlXml(shapeType, joinCoordinates(coordinates), cellAddress));
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}
	
	private static String joinCoordinates(final int[] coordinates) throws OLEException {
		if (coordinates == null || coordinates.length != 8) {
			throw new OLEException(strings[9]);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < coordinates.length; i++) {
			if (i <= 6) {
				sb.append("" + coordinates[i] + strings[16]);
			} else {
				sb.append(coordinates[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Append &lt;v:shape&gt; Xml to the vml part in the given table cell.
	 * 
	 * @param part
	 * @param shapeType
	 * @param coordinates
	 * @param cellAddress
	 * @throws OLEException
	 */
	public void appendVmlShape(final VMLPart part, final String shapeType, final int[] coordinates, final String cellAddress) throws OLEException {
		try {
			shapeId = nextFreeShapeId(part.getContents().getAny());
			final var shape = XmlUtils.unmarshalString(buildVmlMarkup(shapeType, joinCoordinates(coordinates), cellAddress));
			part.getContents().getAny().add(shape);
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	/**
	 * Search the vml part for a free shapeId.
	 * 
	 * <p>Counts up from 26 until no shape in the part carries the vml id built
	 * from the workbook number and the counter.</p>
	 * 
	 * @param shapes
	 * @return the free shapeId
	 */
	private int nextFreeShapeId(final List<Object> shapes) {
		int baseValue = 25;
		int next = baseValue;
		do {
			next++;
		} while(containsShapeId(shapes, buildPrefixedId(next)));
		return buildId(next);
	}

	private int buildId(final int next) {
		return Integer.parseInt(StringUtils.rightPad("" + this.workbookNumber, 3, '0') + StringUtils.leftPad("" + next, 3, '0'));
	}

	private String buildPrefixedId(final int next) {
		if (this.workbookNumber > 999) {
			throw new RuntimeException(strings[8]);
		}
		final String prefix = StringUtils.rightPad("" + this.workbookNumber, 3, '0');
		return strings[13] + prefix + StringUtils.leftPad("" + next, 3, '0');
	}

	/**
	 * Format shapeId generated in this builder.
	 * 
	 * @return formatted shapeId
	 */
	private String formatShapeId() {
		return strings[0] + shapeId;
	}
	
	/**
	 * Check for existence of the shapeId in the shapes vml part.
	 * 
	 * @param shapes
	 * @param shapeId
	 * @return true, if the shapeId already exists
	 */
	private static boolean containsShapeId(final List<Object> shapes, final String shapeId) {
		for (Object obj : shapes) {
			obj = XmlUtils.unwrap(obj);
			if (obj instanceof CTShape && ((CTShape) obj).getVmlId() != null && ((CTShape) obj).getVmlId().equals(shapeId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Create &lt;vml&gt; xml for the new &lt;v:shape&gt;.
	 * 
	 * @param shapeType the type of the object to build - image or OLE objects
	 * @param cellAddress 
	 * @return
	 * @throws JAXBException 
	 */
	private Xml buildVmlXml(final String shapeType, final String coords, final String cellAddress) throws JAXBException {
		String markup = buildVmlMarkup(shapeType, coords, cellAddress);
		return (Xml) XmlUtils.unmarshalString(strings[5] + markup + strings[1]);
	}

	/**
	 * Create &lt;v:shape&gt; xml as markup.
	 * 
	 * @param shapeType the type of the object to build - image or OLE objects
	 * @param cellAddress 
	 * @return
	 */
	private String buildVmlMarkup(final String shapeType, final String coords, String cellAddress) {
		if (cellAddress == null) {
			cellAddress = strings[3];
		}
		final String formattedShapeId = formatShapeId();
		final String markup = strings[11]
				+ formattedShapeId
				+ strings[4]
				+ cellAddress
				+ strings[12]
				+ shapeType
				+ strings[17]
				+ coords
				+ strings[15];
		return markup;
	}
}
