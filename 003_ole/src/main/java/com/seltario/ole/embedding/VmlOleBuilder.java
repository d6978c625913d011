package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.util.Random;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Class responsible for VML OLE object construction
 *
 */
public class VmlOleBuilder {
	
    final static ObjectFactory objectFactory = new ObjectFactory();
    final static org.docx4j.vml.officedrawing.ObjectFactory officeObjectFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
    final static Random random = new Random();
	
	/**
	 * Object generation method.
	 * Creates a new VmlOle object.
	 * 
	 * @param addShapeType whether template has to be added to object
	 * @param type type of ole file
	 * @param progId progId of embedded file
	 * @param rId part's ID
	 * @param displayIcon icon or embedded file
	 * @return <b>CTObject</b> VML OLE object.
	 * @throws OLEException
	 */
	public static JAXBElement<CTObject> createObjectElement(boolean addShapeType, EmbeddingType type, String progId, String rId, boolean displayIcon) throws OLEException {
		return createObjectElementWithId(addShapeType, type, progId, rId, null, displayIcon);
	}
	
	/**
	 * Object generation method.
	 * Creates a new VmlOle object.
	 * 
	 * @param addShapeType
	 * @param type
	 * @param progId
	 * @param rId
	 * @param styleId
	 * @param displayIcon
	 * @return
	 * @throws OLEException
	 */
	public static JAXBElement<CTObject> createObjectElementWithId(boolean addShapeType, EmbeddingType type, String progId, String rId, String styleId, boolean displayIcon) throws OLEException {
		return buildObjectElement(addShapeType, type.getProgId(), progId, rId, styleId, displayIcon);
	}

	private static JAXBElement<CTObject> buildObjectElement(boolean addShapeType, String type, String progId, String rId, String styleId, boolean displayIcon) throws OLEException {
		
		org.docx4j.wml.ObjectFactory factory = new org.docx4j.wml.ObjectFactory();
		CTObject binaryObject = factory.createCTObject();
		JAXBElement<CTObject> wrappedBinaryObject = factory.createRObject(binaryObject);
		try {
			if (addShapeType) {
				JAXBElement<CTShapetype> shapeType = createShapeTypeTemplate();
				binaryObject.getAnyAndAny().add(shapeType);
			}
		} catch (JAXBException e) {
			throw new OLEException(e);
		}
		
		CTShape ctShape = createShape(styleId, rId);
		String shapeId = ctShape.getVmlId();
		JAXBElement<CTShape> shape = objectFactory.createShape(ctShape);
		binaryObject.getAnyAndAny().add(shape);
		
		CTOLEObject oleObj = createOleObject(shapeId, type, progId, displayIcon);
		JAXBElement<CTOLEObject> oleObject = officeObjectFactory.createOLEObject(oleObj);
		binaryObject.getAnyAndAny().add(oleObject);
		
		return wrappedBinaryObject;
	}
	
	private static CTOLEObject createOleObject(String shapeId, String progId, String rId, boolean displayIcon) {
		CTOLEObject oleObj = officeObjectFactory.createCTOLEObject();
		if (displayIcon) {
			oleObj.setDrawAspect(STOLEDrawAspect.ICON);
		} else {
			oleObj.setDrawAspect(STOLEDrawAspect.CONTENT);
		}
		oleObj.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
		oleObj.setProgID(progId);
		oleObj.setShapeID(shapeId);
		oleObj.setId(rId);
		oleObj.setType(STOLEType.EMBED);
		return oleObj;
	}
	
	@SuppressWarnings("unchecked")
	private static JAXBElement<CTShapetype> createShapeTypeTemplate() throws JAXBException {
		return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(strings[2]);
	}
	
	private static CTShape createShape(String styleId, String rId) {
		CTShape ctShape = objectFactory.createCTShape();
		ctShape.setStyle(styleId);
		int vmlIdRand = random.nextInt(Integer.MAX_VALUE);
		ctShape.setVmlId(strings[0] + vmlIdRand);
		ctShape.setHralign(STHrAlign.LEFT);
		ctShape.setInsetmode(STInsetMode.CUSTOM);
		ctShape.setConnectortype(STConnectorType.STRAIGHT);
		ctShape.setOle("");
		CTImageData ctImageData = objectFactory.createCTImageData();
		JAXBElement<CTImageData> imageData = objectFactory.createImagedata(ctImageData);
		ctShape.getPathOrFormulasOrHandles().add(imageData);
		ctImageData.setTitle("");
		ctImageData.setId(rId);
		ctShape.setType(strings[1]);
		return ctShape;
	}
	
	private static final String[] strings;
	
	static {
		String[] decoded = new String[3];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 2;
		int pos = -1;
		// packed strings are length-prefixed chunks, XOR-decoded with a 7-byte key
		while (packedLength > 0) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 111;
						break;
					case 1:
						key = 85;
						break;
					case 2:
						key = 61;
						break;
					case 3:
						key = 7;
						break;
					case 4:
						key = 30;
						break;
					case 5:
						key = 114;
						break;
					default:
						key = 3;
						break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
