package com.seltario.ole.pdf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.OleHelper;
import com.seltario.ole.embedding.OleEmbedBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

/**
 * An example how to insert embedded or linked PDF files
 * to a docx4j SpreadsheetMLPackage.
 */
public class PdfOleHelperXlsx extends OleHelper {

    protected static Logger logger;


    public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
        super(pkg);
    }

	/**
	 * Embed the bytes of a PDF file into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the embedded PDF file.
	 * @param pdfBytes Bytes from a PDF file.
	 * @param anchorLocation The anchor to bind the embedded file to.
	 * @throws OLEException If storage of the embedded PDF file failed.
	 */
	public void embed(WorksheetPart wbPart, int[] anchorLocation, byte[] pdfBytes) throws OLEException {

        PdfRenderer pdfRenderer = new PdfRenderer(pdfBytes);

        byte[] imageBytes = pdfRenderer.renderImage();
        String imageType = pdfRenderer.getImageFormat();

        // embed PDF
        embedUsingImage(wbPart, anchorLocation, pdfBytes, imageBytes, imageType);
	}

	/**
	 * Embed the bytes of a PDF file as icon into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the embedded PDF file.
	 * @param pdfBytes Bytes from a PDF file.
	 * @param caption A caption which is being displayed under the icon.
	 * @param anchorLocation The anchor to bind the embedded file to.
	 * @throws OLEException If storage of the embedded PDF file failed.
	 */
	public void embedUsingIcon(WorksheetPart wbPart, int[] anchorLocation, byte[] pdfBytes, String caption) throws OLEException {
		
		com.seltario.ole.embed.OleEmbedding oleEmbedding = new com.seltario.ole.embed.OleEmbedding();
		byte[] pictureBytes;
		try {
			pictureBytes = oleEmbedding.getPreviewBytes(EmbeddingType.PDF, caption);
		} catch (IOException exc) {
			throw new OLEException(texts[3], exc);
		}

        boolean isIcon = true;

		addEmbeddedPart(wbPart, anchorLocation, pdfBytes, pictureBytes, isIcon, oleEmbedding.getMimeType());
	}

	/**
	 * Embed the bytes of a PDF file as image into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the embedded PDF file.
	 * @param pdfBytes Bytes from the file that is to be embedded.
	 * @param imageBytes Bytes of the preview image.
	 * @param mime Mime type of the preview image.
	 * @param anchorLocation The anchor to bind the embedded file to.
	 * @throws OLEException If storage of the embedded PDF file failed.
	 */
	public void embedUsingImage(WorksheetPart wbPart, int[] anchorLocation, byte[] pdfBytes, byte[] imageBytes, String mime) throws OLEException {
		
        boolean isIcon = false;

		addEmbeddedPart(wbPart, anchorLocation, pdfBytes, imageBytes, isIcon, mime);
	}

	private void addEmbeddedPart(WorksheetPart wbPart, int[] anchorLocation, byte[] pdfBytes, byte[] imageBytes, boolean isIcon, String mime) throws OLEException {
        // storage and OLE object are always written with the icon flag set
        boolean asIcon = true;
		try {
            // create part that is going to store the embedded data
            OleObjectBinaryPart oleObjectBinaryPart = OleEmbedding.createOleObjectPart();
            Relationship rshipEmbedding = wbPart.addTargetPart(oleObjectBinaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            // takes care that id of related part and type are set correctly
            OleEmbedding oleEmbedding = new OleEmbedding(oleObjectBinaryPart);
            oleEmbedding.setEmbeddingType(EmbeddingType.PDF);
            // writes the OLEStorage
            PdfOleStorage.writePdfBytes(oleObjectBinaryPart, pdfBytes, asIcon);

            if(imageBytes==null) {
                // rendering in this method per default
                PdfRenderer pdfRenderer = new PdfRenderer(pdfBytes);
                imageBytes = pdfRenderer.renderImage();
                mime = pdfRenderer.getImageFormat();
            }

            OleEmbedBuilder oleEmbedBuilder = new OleEmbedBuilder(getAnchorUtil(wbPart));
            prepareOleObject(oleEmbedBuilder, wbPart, anchorLocation, imageBytes, mime);

            // Get CTOleObjects for embedding OLE Objects.
            CTOleObjects oleObjects = wbPart.getContents().getOleObjects();
            if (oleObjects == null) {
                oleObjects = smlObjectFactory.createCTOleObjects();
                wbPart.getContents().setOleObjects(oleObjects);
            }

            // now create the OLE object
            CTOleObject pdfOleObj = oleEmbedBuilder.createOleObject(EmbeddingType.PDF, rshipEmbedding.getId(), asIcon);
            oleObjects.getOleObject().add(pdfOleObj);
        } catch (OLEException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new OLEException(ex);
        }
	}

	/**
	 * Link a PDF file into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the linked PDF file.
	 * @param anchorLocation The anchor to bind the link to.
     * @param targetURL URL of the linked PDF file.
	 * @param imageBytes Bytes from a PDF file, used to render the preview image.
	 * @throws OLEException If linking of the PDF file failed.
	 */
	public void link(WorksheetPart wbPart, int[] anchorLocation, String targetURL, byte[] imageBytes) throws OLEException {

        PdfRenderer pdfRenderer = new PdfRenderer(imageBytes);

        byte[] img = pdfRenderer.renderImage();
        String imageType = pdfRenderer.getImageFormat();

        // link PDF
        linkUsingImage(wbPart, anchorLocation, targetURL, img, imageType);
	}

	/**
	 * Link a PDF file shown as icon into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the linked PDF file.
	 * @param anchorLocation The anchor to bind the link to.
     * @param targetURL URL of the linked PDF file.
	 * @param caption A caption which is being displayed under the icon.
	 * @throws OLEException If linking of the PDF file failed.
	 */
	public void linkUsingIcon(WorksheetPart wbPart, int[] anchorLocation, String targetURL, String caption) throws OLEException {
        com.seltario.ole.embed.OleEmbedding oleEmbedding = new com.seltario.ole.embed.OleEmbedding();
        byte[] pictureBytes;
        try {
            pictureBytes = oleEmbedding.getPreviewBytes(EmbeddingType.PDF, caption);
        } catch (IOException exc) {
            throw new OLEException(texts[0], exc);
        }

        boolean isIcon = true;

        addLinkedPart(wbPart, anchorLocation, targetURL, pictureBytes, isIcon, oleEmbedding.getMimeType());
	}

	/**
	 * Link a PDF file shown as image into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the linked PDF file.
	 * @param anchorLocation The anchor to bind the link to.
     * @param targetURL URL of the linked PDF file.
	 * @param pictureBytes Bytes from the file that should be presented in the object frame of the link (as embedded preview)
	 * @throws OLEException If linking of the PDF file failed.
	 */
	public void linkUsingImage(WorksheetPart wbPart, int[] anchorLocation, String targetURL, byte[] pictureBytes) throws OLEException {
        linkUsingImage(wbPart, anchorLocation, targetURL, pictureBytes, null);
	}

	/**
	 * Link a PDF file shown as image into the given docx4j SpreadsheetML package.
	 *
	 * @param wbPart The worksheet part to add the linked PDF file.
     * @param targetURL URL of the linked PDF file.
	 * @param pictureBytes Bytes from the file that should be presented in the object frame of the link (as linked preview)
	 * @param mime Mime type of the preview image.
	 * @param anchorLocation The anchor to bind the link to.
	 * @throws OLEException If linking of the PDF file failed.
	 */
	public void linkUsingImage(WorksheetPart wbPart, int[] anchorLocation, String targetURL, byte[] pictureBytes, String mime) throws OLEException {

        boolean isIcon = false;

        addLinkedPart(wbPart, anchorLocation, targetURL, pictureBytes, isIcon, mime);
	}

    private void addLinkedPart(WorksheetPart wbPart, int[] anchorLocation, String targetURL, byte[] imageBytes, boolean isIcon, String mime) throws OLEException {

        try {

            // Create external link part
            WorkbookPart wPart = spreadsheetPackage.getWorkbookPart();
            if (wPart==null) throw new OLEException(texts[2]);

            if (imageBytes==null) throw new OLEException(texts[1]);

            int linkId = OleEmbedBuilder.addExternalLink(wPart, targetURL, texts[5]);

            OleEmbedBuilder oleEmbedBuilder = new OleEmbedBuilder(getAnchorUtil(wbPart));
            prepareOleObject(oleEmbedBuilder, wbPart, anchorLocation, imageBytes, mime);

            // Get CTOleObjects for embedding OLE Objects.
            CTOleObjects oleObjects = wbPart.getContents().getOleObjects();
            if (oleObjects == null) {
                oleObjects = smlObjectFactory.createCTOleObjects();
                wbPart.getContents().setOleObjects(oleObjects);
            }

            // now create the linked OLE object
            CTOleObject pdfOleObj = oleEmbedBuilder.createLinkedOleObject(texts[4], linkId);
            oleObjects.getOleObject().add(pdfOleObj);

        } catch (OLEException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new OLEException(ex);
        }
    }

    private static final String[] texts;
    static {
        String[] strings = new String[6];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0015';
        int pos = -1;
        if (encodedLength == 0) {
            texts = strings;
            logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
        } else
        decode: while (true) {
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int step;
                if (charCount <= 1) {
                    step = 0;
                } else {
                    step = 1;
                }
                while (true) {
                    if (step != 0) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (currentStage) {
                                case 0:
                                    strings[count++] = value;
                                    if ((pos += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(pos);
                                        break;
                                    }
                                    texts = strings;
                                    logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
                                    break decode;
                                default:
                                    strings[count++] = value;
                                    if ((pos += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(pos);
                                        continue decode;
                                    }
                                    // continue with the second encoded block
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0013';
                                    pos = -1;
                                    break;
                            }
                            pos++;
                            chunk = encoded.substring(pos, pos + chunkLength);
                            stage = 0;
                            break;
                        }
                        step = 0;
                        continue;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 52;
                            break;
                        case 1:
                            key = 71;
                            break;
                        case 2:
                            key = 68;
                            break;
                        case 3:
                            key = 117;
                            break;
                        case 4:
                            key = 114;
                            break;
                        case 5:
                            key = 112;
                            break;
                        default:
                            key = 12;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    step = 1;
                }
            }
        }
    }
}
