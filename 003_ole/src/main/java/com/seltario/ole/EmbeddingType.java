package com.seltario.ole;

import java.util.Locale;

/**
 * The kinds of file that can be embedded, each with the ProgID of the OLE server
 * that opens it and a label for people.
 */
public enum EmbeddingType {

	DOC("Word.Document.8", "Microsoft Word 97-2003 Document"),
	DOCX("Word.Document.12", "Microsoft Word Document"),
	PPT("PowerPoint.Show.8", "Microsoft PowerPoint 97-2003 Presentation"),
	PPTX("PowerPoint.Show.12", "Microsoft PowerPoint Presentation"),
	XLS("Excel.Sheet.8", "Microsoft Excel 97-2003 Worksheet"),
	XLSX("Excel.Sheet.12", "Microsoft Excel Worksheet"),
	PDF("AcroExch.Document.DC", "Adobe Acrobat Document"),
	ODT("Word.OpenDocumentText.12", "OpenDocument Text"),
	ODP("PowerPoint.OpenDocumentPresentation.12", "OpenDocument Presentation"),
	ODS("Excel.OpenDocumentSpreadsheet.12", "OpenDocument Spreadsheet"),
	MMAP("MindManager.Document", "MindManager Map"),
	MSG("Package", "Outlook Item"),
	VSD("Visio.Drawing.11", "Microsoft Visio 2003-2010 Drawing"),
	VSDX("Visio.Drawing.15", "Microsoft Visio Drawing"),
	VSDM("Visio.DrawingMacroEnabled.15", "Microsoft Visio Macro-Enabled Drawing"),
	MPP("MSProject.Project.9", "Microsoft Project Document"),
	ONE("OneNote.File", "Microsoft OneNote Section"),
	ONE_PKG("OneNote.Package", "Microsoft OneNote Package"),
	TXT("Package", "Text Document"),
	CSV("Package", "Comma Separated Values"),
	XML("Package", "XML Document"),
	HTML("Package", "HTML Document"),
	MHT("Package", "MHTML Document"),
	ZIP("Package", "ZIP Archive"),
	MOV("Package", "QuickTime Movie"),
	WAV("Package", "Wave Sound"),
	WMV("Package", "Windows Media Video");

	private final String progId;
	private final String label;

	EmbeddingType(String progId, String label) {
		this.progId = progId;
		this.label = label;
	}

	public String getProgId() {
		return progId;
	}

	public String getLabel() {
		return label;
	}

	/** The name of the type's OLE template, a resource beside the other templates. */
	public String getResourceName() {
		return name().toLowerCase(Locale.ROOT) + ".bin";
	}
}
