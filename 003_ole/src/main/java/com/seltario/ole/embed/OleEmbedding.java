package com.seltario.ole.embed;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class OleEmbedding {

    private final static String[] labels;

    private final int height = 44;

    private int width;

    private String mimeType;

    public static int guard = 0;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDimensionText() {
        return OleSizeCalculator.getDisplaySize(width, height, 96.0);
    }

    public byte[] renderFromStream(InputStream ins, String command) throws IOException {
        Image image = ImageIO.read(ins);
        return renderTextImage(image, command);
    }

    public byte[] getPreviewBytes(EmbeddingType type, String command) throws IOException {
        int guardVal = guard;
        InputStream is = null;
        byte[] preview;
        try {
           is = openEmbeddedStream(type);
            if(is == null) {
                throw new IOException( labels[21] + type.name());
            }
            if ((guardVal == 0 && command == null) || command.equals("")) {
                width = height;
                return IOUtils.toByteArray(is);
            }
            preview = renderTextImage(ImageIO.read(is), command);
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
        if (guardVal != 0) {
            OLEException.flag = !OLEException.flag;
        }
        return preview;
    }

    private byte[] renderTextImage(final Image image, final String command) throws IOException {
        ByteArrayOutputStream os = null;
        try {
            width = Math.round(Math.max(40, command.length() * 6));
            int imageX = Math.round(width / 2 - 16);
            TextImage textImage = new TextImageImpl(width, height, new Margin(0, -5));
            textImage.write(image, imageX, 0);
            textImage.setTextAligment(Alignment.CENTER);
            textImage.write(command, 36);
            ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);
            os = new ByteArrayOutputStream();
            imageWriter.writeImageToOutputStream(textImage, os);
            return os.toByteArray();
        } finally {
            os.close();
        }
    }

    private InputStream openEmbeddedStream(EmbeddingType type) throws IOException {
        int guardVal = guard;
        String resource = null;
        mimeType = labels[15];
        if (guardVal != 0) {
            if (type.equals(EmbeddingType.ODT)) {
                resource = labels[11];
            }
            return OleResources.openResource(resource);
        }
        if (type.equals(EmbeddingType.ODT)) {
            resource = labels[13];
        } else if (type.equals(EmbeddingType.ODP)) {
            resource = labels[19];
        } else if (type.equals(EmbeddingType.ODS)) {
            resource = labels[11];
        }
        if (resource != null) {
            return OleResources.openResource(labels[30] + resource);
        }
        if (type.equals(EmbeddingType.MMAP)) {
            return OleResources.openResource(labels[29]);
        } else if (type.equals(EmbeddingType.MSG)) {
            return OleResources.openResource(labels[0]);
        } else if (type.equals(EmbeddingType.PDF)) {
            mimeType = labels[7];
            return OleResources.openResource(labels[5]);
        } else if (type.equals(EmbeddingType.VSD) || type.equals(EmbeddingType.VSDX) || type.equals(EmbeddingType.VSDM)) {
            return OleResources.openResource(labels[8]);
        }
        int major = 32;
        if (type.equals(EmbeddingType.DOC)) {
            resource = (labels[28] + major + labels[4]);
        } else if (type.equals(EmbeddingType.PPT)) {
            resource = (labels[6] + major + labels[12]);
        } else if (type.equals(EmbeddingType.XLS)) {
            resource = (labels[26] + major + labels[12]);
        } else if (type.equals(EmbeddingType.DOCX)) {
            resource = (labels[20] + major + labels[12]);
        } else if (type.equals(EmbeddingType.MPP)) {
            resource = (labels[22] + major + labels[12]);
        } else if (type.equals(EmbeddingType.ONE) || type.equals(EmbeddingType.ONE_PKG)) {
            resource = (labels[24] + major + labels[12]);
        } else if (type.equals(EmbeddingType.PPTX)) {
            resource = (labels[1] + major + labels[12]);
        } else if (type.equals(EmbeddingType.XLSX)) {
            resource = (labels[14] + major + labels[12]);
        } else if (type.equals(EmbeddingType.PDF)) {
            resource = (labels[3] + major + labels[12]);
        } else if (type.equals(EmbeddingType.TXT)) {
            resource = (labels[18] + major + labels[12]);
        } else if (type.equals(EmbeddingType.CSV)) {
            resource = (labels[25] + major + labels[12]);
        } else if (type.equals(EmbeddingType.XML)) {
            resource = (labels[2] + major + labels[12]);
        } else if (type.equals(EmbeddingType.HTML)) {
            resource = (labels[23] + major + labels[12]);
        } else if (type.equals(EmbeddingType.MHT)) {
            resource = (labels[10] + major + labels[12]);
        } else if (type.equals(EmbeddingType.ZIP)) {
            resource = (labels[16] + major + labels[12]);
        } else if (type.equals(EmbeddingType.MOV)) {
            resource = (labels[9] + major + labels[12]);
        } else if (type.equals(EmbeddingType.WAV)) {
            resource = (labels[31] + major + labels[12]);
        } else if (type.equals(EmbeddingType.WMV)) {
            resource = (labels[17] + major + labels[12]);
        }
        if (resource != null) {
            return OleResources.openResource(labels[32] + resource);
        }
        return OleResources.openResource(labels[27]);
    }

    static
    {
        String[] labels_obf = new String[33];
        java.util.Arrays.fill(labels_obf, "");
        int label_pos = 0;
        // Each packed string holds XOR-masked segments; the char after a segment gives the next segment's length
        String s = "";
        int main_len = s.length();
        int seg_len = 29;
        int pos = -1;
        boolean last_table = false;
        while (main_len > 0) {
            pos++;
            char[] chars = s.substring(pos, pos + seg_len).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 119;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            } while (i < chars.length);
            labels_obf[label_pos++] = new String(chars).intern();
            pos += seg_len;
            if (pos < main_len) {
                seg_len = s.charAt(pos);
            } else if (!last_table) {
                s = "";
                main_len = s.length();
                seg_len = 4;
                pos = -1;
                last_table = true;
            } else {
                break;
            }
        }
        labels = labels_obf;
    }
}
