package com.seltario.ole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.embedding.OleEmbedBuilder;
import com.seltario.ole.embedding.VmlOleBuilder;
import com.seltario.ole.extract.ObjectInfoHeader;
import com.seltario.ole.extract.OleExtractor;
import com.seltario.ole.header.OleHeader;
import com.seltario.ole.pdf.PdfOleHelperXlsx;
import com.seltario.ole.pdf.PdfRenderer;

import jakarta.xml.bind.JAXBElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.wml.CTObject;
import org.junit.Test;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;

public class OleTest {

	/** A one-page PDF, 200 by 100 points, with a filled rectangle. */
	static byte[] onePagePdf() {
		String content = "0 0 1 rg 10 10 80 40 re f";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pdfFirstPageIsRenderedAtItsSize() throws Exception {
		PdfRenderer renderer = new PdfRenderer(onePagePdf());
		renderer.renderImage();
		assertEquals(200, renderer.getWidth());
		assertEquals(100, renderer.getHeight());
		assertEquals("width:150.00pt;height:75.00pt", renderer.getDisplaySize());
	}

	@Test
	public void brokenPdfIsAnOleException() {
		try {
			new PdfRenderer("not a pdf".getBytes(StandardCharsets.US_ASCII)).renderImage();
			fail();
		} catch (OLEException expected) {
			// the PDF API could not read it
		}
	}

	@Test
	public void captionedPreviewIsAPngAsWideAsItsCaption() throws Exception {
		BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(4, 4, 24, 24);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);

		com.seltario.ole.embed.OleEmbedding preview = new com.seltario.ole.embed.OleEmbedding();
		byte[] bytes = preview.renderFromStream(new ByteArrayInputStream(png.toByteArray()), "quarterly-report.pdf");

		BufferedImage rendered = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(120, rendered.getWidth());
		assertEquals(44, rendered.getHeight());
		assertEquals(120, preview.getWidth());
		assertEquals("width:90.00pt;height:33.00pt", preview.getDimensionText());

		// a short caption keeps the minimum width
		preview.renderFromStream(new ByteArrayInputStream(png.toByteArray()), "a.pdf");
		assertEquals(40, preview.getWidth());
	}

	@Test
	public void wordObjectCarriesTheRelationshipAndProgId() throws Exception {
		JAXBElement<CTObject> object = VmlOleBuilder.createObjectElement(false, EmbeddingType.PDF, "rId7", "rId8", true);
		CTShape shape = null;
		CTOLEObject ole = null;
		for (Object o : object.getValue().getAnyAndAny()) {
			Object value = XmlUtils.unwrap(o);
			if (value instanceof CTShape) {
				shape = (CTShape) value;
			} else if (value instanceof CTOLEObject) {
				ole = (CTOLEObject) value;
			}
		}
		assertEquals(EmbeddingType.PDF.getProgId(), ole.getProgID());
		assertEquals("rId7", ole.getId());
		assertEquals("rId8", ((CTImageData) XmlUtils.unwrap(shape.getPathOrFormulasOrHandles().get(0))).getId());
		assertEquals(STOLEDrawAspect.ICON, ole.getDrawAspect());
		assertEquals(shape.getVmlId(), ole.getShapeID());

		JAXBElement<CTObject> content = VmlOleBuilder.createObjectElementWithId(false, EmbeddingType.DOCX, "rId9",
				"rId10", "width:10pt;height:5pt", false);
		CTOLEObject contentOle = (CTOLEObject) XmlUtils.unwrap(content.getValue().getAnyAndAny().get(1));
		assertEquals(EmbeddingType.DOCX.getProgId(), contentOle.getProgID());
		assertEquals(STOLEDrawAspect.CONTENT, contentOle.getDrawAspect());
		assertEquals("width:10pt;height:5pt", ((CTShape) XmlUtils.unwrap(content.getValue().getAnyAndAny().get(0))).getStyle());
	}

	@Test
	public void worksheetOleObjectsEmbedOrLink() {
		OleEmbedBuilder builder = new OleEmbedBuilder(1);
		CTOleObject embedded = builder.createOleObject(EmbeddingType.XLSX, "rId3", true);
		assertEquals(EmbeddingType.XLSX.getProgId(), embedded.getProgId());
		assertEquals("rId3", embedded.getId());
		assertEquals(STDvAspect.DVASPECT_ICON, embedded.getDvAspect());
		assertEquals(STDvAspect.DVASPECT_CONTENT, builder.createOleObject(EmbeddingType.PDF, "rId4", false).getDvAspect());

		CTOleObject linked = builder.createLinkedOleObject("Package", 2);
		assertEquals("Package", linked.getProgId());
		assertEquals(STOleUpdate.OLEUPDATE_ALWAYS, linked.getOleUpdate());
		assertTrue(linked.getLink().startsWith("2"));
	}

	@Test
	public void linkWithoutPictureIsRefusedBeforeTheWorkbookChanges() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		int parts = pkg.getParts().getParts().size();
		try {
			new PdfOleHelperXlsx(pkg).linkUsingImage(sheet, new int[8], "file:///tmp/a.pdf", null);
			fail();
		} catch (OLEException expected) {
			assertEquals(parts, pkg.getParts().getParts().size());
			assertEquals(null, pkg.getWorkbookPart().getContents().getExternalReferences());
		}
	}

	@Test
	public void objectInfoHeaderSwitchesBetweenCompressedAndPlain() throws Exception {
		byte[] raw = { 0, 0, 3, 0, 13, 0 };
		ObjectInfoHeader header = new ObjectInfoHeader(raw);
		assertArrayEquals(raw, header.toStream().toByteArray());

		header.setCompressed(true);
		assertArrayEquals(new byte[] { 64, 0, 3, 0, 1, 0 }, header.toStream().toByteArray());
		header.setCompressed(false);
		assertArrayEquals(raw, header.toStream().toByteArray());
	}

	@Test
	public void oleHeaderIsReadAndAShortOneRefused() throws Exception {
		byte[] raw = new byte[40];
		LittleEndian.putShort(raw, 0, (short) 2);
		LittleEndian.putInt(raw, 8, 12);
		OleHeader header = new OleHeader(raw);
		assertEquals(2, header.getVersion());
		assertEquals(12, header.getSize());
		new OleExtractor(raw);

		try {
			new OleExtractor(new byte[27]);
			fail();
		} catch (OLEException expected) {
			// a header is 28 bytes
		}
	}
}
