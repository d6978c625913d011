package com.seltario.ole;

import com.seltario.ole.embedding.OleEmbedBuilder;

import java.util.List;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Worksheet;

/**
 * What the helpers that put OLE objects into a worksheet share: the VML drawing
 * of the sheet, with the shape that shows the object, and its preview picture.
 */
public class OleHelper {

	/** VML ClientData object type of a shape that shows a picture. */
	private static final String PICTURE_OBJECT = "Pict";

	protected SpreadsheetMLPackage spreadsheetPackage;

	protected ObjectFactory smlObjectFactory = new ObjectFactory();

	public OleHelper(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}

	/**
	 * The number of the worksheet in its workbook, from 1, which prefixes the ids of its shapes.
	 */
	protected long getAnchorUtil(WorksheetPart worksheetPart) throws Exception {
		WorkbookPart workbookPart = spreadsheetPackage.getWorkbookPart();
		Relationship rel = workbookPart.getRelationshipsPart().getRel(worksheetPart.getPartName());
		List<Sheet> sheets = workbookPart.getContents().getSheets().getSheet();
		for (int i = 0; i < sheets.size(); i++) {
			if (rel != null && rel.getId().equals(sheets.get(i).getId())) {
				return i + 1;
			}
		}
		throw new OLEException(worksheetPart.getPartName().getName());
	}

	/**
	 * Adds the preview picture to the sheet's VML drawing (created and linked from the
	 * sheet when it has none) and a shape showing it at the anchor, whose id the builder keeps.
	 */
	protected void prepareOleObject(OleEmbedBuilder builder, WorksheetPart worksheetPart, int[] anchor,
			byte[] image, String mime) throws Exception {
		Worksheet worksheet = worksheetPart.getContents();
		CTLegacyDrawing legacyDrawing = worksheet.getLegacyDrawing();
		VMLPart vmlPart;
		if (legacyDrawing == null) {
			vmlPart = new VMLPart(new PartName(PartName.generateUniqueName(worksheetPart,
					worksheetPart.getRelationshipsPart().getNextId(), "/xl/drawings/", "vmlDrawing", "vml")));
			legacyDrawing = smlObjectFactory.createCTLegacyDrawing();
			legacyDrawing.setId(worksheetPart.addTargetPart(vmlPart).getId());
			worksheet.setLegacyDrawing(legacyDrawing);
		} else {
			vmlPart = (VMLPart) worksheetPart.getRelationshipsPart().getPart(legacyDrawing.getId());
		}
		BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(spreadsheetPackage, vmlPart,
				image, mime);
		String imageRelId = imagePart.getRelLast().getId();
		if (vmlPart.getJaxbElement() == null) {
			builder.writeVmlShape(vmlPart, PICTURE_OBJECT, anchor, imageRelId);
		} else {
			builder.appendVmlShape(vmlPart, PICTURE_OBJECT, anchor, imageRelId);
		}
	}
}
