package com.seltario.merge;

import java.math.BigInteger;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleNormalizer {
	
	protected static Logger log;

	private WordprocessingMLPackage docPackage;
	
	private ThemeFontResolver themeFontHelper;
	
	public StyleNormalizer(WordprocessingMLPackage docPackage) {

		this.docPackage = docPackage;
		
		CTLanguage themeLang = ThemeFontResolver.getThemeFontLang(docPackage);
		ThemePart themePart = ThemeFontResolver.getThemePart(docPackage);
		themeFontHelper = new ThemeFontResolver(themePart, themeLang); 
		
	}
	
	public void normalizeStyles(Styles styles) {
		
		// copy the docDefaults pPr and rPr, where present
        Style defaultParagraphStyle = 
        		docPackage.getMainDocumentPart().getStyleDefinitionsPart().getDefaultParagraphStyle();
        PPr defaultPPr = null; 
		RPr defaultRPr = null;
		if (styles.getDocDefaults()==null) {
			
			
		} else {
			if (styles.getDocDefaults().getPPrDefault()==null) {
				
			} else {
				if (styles.getDocDefaults().getPPrDefault().getPPr()==null) {
					
				} else {
					defaultPPr = XmlUtils.deepCopy(styles.getDocDefaults().getPPrDefault().getPPr());
				}
			}
			if (styles.getDocDefaults().getRPrDefault()==null) {
				
			} else {
				if (styles.getDocDefaults().getRPrDefault().getRPr()==null) {
					
				} else {
					defaultRPr = XmlUtils.deepCopy(styles.getDocDefaults().getRPrDefault().getRPr());
				}
			}				
		}

		
		// do we have xml attributes for DocDefaults?
		if (defaultRPr==null) {
			defaultRPr = new RPr();
		}
		
		// Does docDefaults include default fonts?
		RFonts rf = defaultRPr.getRFonts();
		if (rf==null) {
			rf = createDefaultFonts();				
			defaultRPr.setRFonts(rf);
		} else {
			themeFontHelper.resolveFonts(rf);
		}

		// Does docDefaults include a default sz?
		HpsMeasure size = defaultRPr.getSz();
		if (size==null) {
			size = Context.getWmlObjectFactory().createHpsMeasure();
			defaultRPr.setSz(size);
			size.setVal(BigInteger.valueOf(20)); 
		}
		HpsMeasure csSize = defaultRPr.getSzCs();
		if (csSize==null) {
			csSize = Context.getWmlObjectFactory().createHpsMeasure();
			defaultRPr.setSzCs(csSize);
			csSize.setVal(BigInteger.valueOf(20)); 					
		} 

		
		for (Style style : styles.getStyle()) {
			
			// resolve font theme references
			if (style.getRPr()!=null && style.getRPr().getRFonts()!=null) {
				themeFontHelper.resolveFonts(style.getRPr().getRFonts());
			}
			
			// Skip the following unless style is a root style
			if (style.getBasedOn()!=null) {
				continue;
			}
			
			if (style.getType()==null) {
				
				log.debug(lookupStrings[0]); 
				continue;
			} else if (style.getType().equals(lookupStrings[3]) || style.getType().equals(lookupStrings[5])) { 
				// Normalise w:ppr
				if (defaultPPr!=null) {
					PPr normalizedPPr = new PPr();
					StyleUtil.apply(defaultPPr, normalizedPPr);
					StyleUtil.apply(style.getPPr(), normalizedPPr);
					style.setPPr(normalizedPPr);
				}
				
				// then w:rPr
				if (defaultRPr!=null) {
					RPr normalizedRPr = new RPr();
					StyleUtil.apply(defaultRPr, normalizedRPr);
					StyleUtil.apply(style.getRPr(), normalizedRPr);
					style.setRPr(normalizedRPr);
				}
				
				
			} else if (style.getType().equals(lookupStrings[2])) { 
				
				if (defaultRPr!=null) {
					
					RPr stylesRPr = new RPr();
					StyleUtil.apply(defaultRPr, stylesRPr);
					
					// Now that we have docDefaults inheritance applied
					// if we have default paragraph style, use that to override it
					if (defaultParagraphStyle!=null) {
						if (defaultParagraphStyle.getRPr()!=null) {
							StyleUtil.apply(defaultParagraphStyle.getRPr(), stylesRPr);
						}
					}

					StyleUtil.apply(style.getRPr(), stylesRPr);
					style.setRPr(stylesRPr);
				}
				
			}
			
			
		}
	}

	private static final String[] lookupStrings;
	static {
		String[] stringTable = new String[6];
		java.util.Arrays.fill(stringTable, "");
		int i1 = 0;
		String encoded = "";
		int n = encoded.length();
		int start = -1;
		int state = 23;
		// the table is read from two encoded sources, one after the other
		boolean secondSource = false;

		while (n > 0) {
			start++;
			String encodedSubstr = encoded.substring(start, start + state);
			char[] encChars = encodedSubstr.toCharArray();
			int i0 = 0;
			do {
				char c = encChars[i0];
				switch(i0%7){
					case 0:
						c ^= '\u0049';
						break;
					case 1:
						c ^= '\u0060';
						break;
					case 2:
						c ^= '\u002d';
						break;
					case 3:
						c ^= '\u0050';
						break;
					case 4:
						c ^= '\u007c';
						break;
					case 5:
						c ^= '\u0065';
						break;
					default:
						c ^= '\u000c';
				}
				encChars[i0] = c;
				i0++;
			} while (i0 < encChars.length);
			String s = new String(encChars).intern();
			stringTable[i1++] = s;
			start += state;
			if(start < n){
				state = encoded.charAt(start);
				continue;
			}
			if (secondSource) {
				break;
			}
			encoded = "";
			n = encoded.length();
			state = 15;
			start = -1;
			secondSource = true;
		}
		lookupStrings = stringTable;
		log = LoggerFactory.getLogger(StyleNormalizer.class);
	}

		public RFonts createDefaultFonts() {
		RFonts result = new RFonts();
		result.setAscii(lookupStrings[1]); 
		result.setHAnsi(lookupStrings[4]); 
		result.setEastAsia(lookupStrings[4]); 
		result.setCs(lookupStrings[4]); 
		return result;
	}
	
}
