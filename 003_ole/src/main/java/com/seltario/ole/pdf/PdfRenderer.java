package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.embed.OleSizeCalculator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the first page of PDF data to an image using the JPedal API.
 */
public class PdfRenderer {

    protected static Logger logger;

    private byte[] pdfBytes;

    private int width;
    private int height;

    private final String label = PdfRenderer.texts[2];

    private final static String[] texts;
    static {
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int pos = -1;
        if (encodedLength == 0) {
            texts = strings;
            logger = LoggerFactory.getLogger(PdfRenderer.class);
        } else
        decode: while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            int step;
            if (charCount <= 1) {
                step = 0;
            } else {
                step = 1;
            }
            while (true) {
                if (step == 0) {
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 41;
                            break;
                        case 1:
                            key = 21;
                            break;
                        case 2:
                            key = 69;
                            break;
                        case 3:
                            key = 6;
                            break;
                        case 4:
                            key = 20;
                            break;
                        case 5:
                            key = 19;
                            break;
                        default:
                            key = 100;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                    step = 1;
                    continue;
                }
                if (charCount <= index) {
                    String value = new String(chars).intern();
                    strings[count++] = value;
                    if ((pos += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(pos);
                        break;
                    }
                    texts = strings;
                    logger = LoggerFactory.getLogger(PdfRenderer.class);
                    break decode;
                }
                step = 0;
            }
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public PdfRenderer(byte[] pdf) {
        this.pdfBytes = pdf;
    }

    /**
     * Render an image of the first page of the provided PDF data.
     *
     * @return Rendered image bytes
     * @throws OLEException If the supplied PDF data cannot be interpreted by the PDF API.
     */
    public byte[] renderImage() throws OLEException {
        try {

            PdfDecoder decoder = new PdfDecoder(true);

            FontMappings.setFontReplacements();

            // load the PDF
            decoder.openPdfArray(pdfBytes);

            BufferedImage image;
            try {
                // extract at a scaling of 1
                decoder.setExtractionMode(0, 1.0f);

                // render first page
                image = decoder.getPageAsImage(1);

                height = image.getHeight();
                width = image.getWidth();
            } finally {
                // cleanup
                decoder.closePdfFile();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, texts[0], out);
            out.flush();
            byte[] bytes = out.toByteArray();
            out.close();

            return bytes;

        } catch (Exception exc) {
            throw new OLEException(exc);
        }
    }

    /**
     * Returns the MIME image type.
     *
     * @return the image type
     */
    public String getImageFormat() {
        return texts[1];
    }


    /**
     * Get the display size, see OleSizeCalculator.getDisplaySize.
     *
     * @return A display size object.
     */
    public String getDisplaySize() {
        return OleSizeCalculator.getDisplaySize(width, height, 96.0);
    }

}
