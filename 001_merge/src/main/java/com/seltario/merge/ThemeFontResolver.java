/*
 * Replaces theme font references in run font settings with concrete font names, one script slot at
 * a time. The two static helpers fetch a package's theme part and theme font language, and a
 * resolver is built from them. resolveFonts then asks lookupThemeFont for each slot that has a
 * theme but no explicit font. If there is no theme part, the lookup picks a fallback name from a
 * table unpacked at class load, by major or minor theme.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Figure out what font is being used when the theme part
 * is used to specify fonts.
 * 
 */
public class ThemeFontResolver {
	
	protected static Logger log;
	
	private CTLanguage language;
	
	private ThemePart themePart = null;

	/**
	 * Indexes 0 and 3 hold log texts and indexes 1 and 2 hold fallback font names; any slot that
	 * unpacking does not fill keeps the value set by fill.
	 */
	private static final String[] messages;

	static {
		messages = new String[4];
		java.util.Arrays.fill(messages, "");
		// The second call starts at the count the first returns, so its strings follow the first
		// call's strings in the array.
		int count = unpackStrings("", 46, messages, 0);
		unpackStrings("", 7, messages, count);
		log = LoggerFactory.getLogger(ThemeFontResolver.class);
	}

	ThemeFontResolver(ThemePart themePart, CTLanguage language) {
		this.themePart = themePart;
		this.language = language;
	}
	
	/*
	 * Replaces each theme font reference that has no explicit font set
	 * with the font name it resolves to.
	 */
	protected void resolveFonts(RFonts rFonts) {
		
		// A slot changes only when the lookup succeeds; on null the theme attribute stays, so the
		// reference is not lost.
		if (rFonts.getAscii()==null && rFonts.getAsciiTheme()!=null) {
			
			String fontName = lookupThemeFont(rFonts.getAsciiTheme(), language);
			if (fontName!=null) {		
				rFonts.setAsciiTheme(null);
			    rFonts.setAscii(fontName);
			}				
		}
		
		if (rFonts.getEastAsia()==null && rFonts.getEastAsiaTheme()!=null) {
			
			String fontName = lookupThemeFont(rFonts.getEastAsiaTheme(), language);
			if (fontName!=null) {		
				rFonts.setEastAsiaTheme(null);
			    rFonts.setEastAsia(fontName);
			}				
		}
		
		if (rFonts.getHAnsi()==null && rFonts.getHAnsiTheme()!=null) {
			
			String fontName = lookupThemeFont(rFonts.getHAnsiTheme(), language);
			if (fontName!=null) {		
				rFonts.setHAnsiTheme(null);
			    rFonts.setHAnsi(fontName);
			}				
		}
		
		// The early return is the method's last step anyway, so the complex-script slot follows
		// the same rule as the three above.
		if (rFonts.getCs()!=null) {
			return;
		} else if (rFonts.getCstheme()!=null) {
			
			String fontName = lookupThemeFont(rFonts.getCstheme(), language);
			if (fontName!=null) {
				rFonts.setCstheme(null);
			    rFonts.setCs(fontName);
			}
		}		
	}

	
	private String lookupThemeFont(STTheme theme, org.docx4j.wml.CTLanguage language) {

		try {

			if (themePart==null) {
				if (isMajorTheme(theme) ) {
					log.debug(messages[0]);
					return messages[1];
				} else {
					log.debug(messages[3]);
					return messages[2];					
				}
			}
			
			// A Docx4JException from the theme part yields null, and resolveFonts then changes
			// nothing.
			return themePart.getFont(theme, language);
		} catch (Docx4JException e) {
			
			log.info(e.getMessage());
			return null;
		}
		
	}
	
	private boolean isMajorTheme(STTheme theme) {
		if (theme==STTheme.MAJOR_ASCII ||
			theme==STTheme.MAJOR_BIDI ||
			theme==STTheme.MAJOR_EAST_ASIA ||
			theme==STTheme.MAJOR_H_ANSI) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the package has no settings part or reading it fails.
	 */
	public static CTLanguage getThemeFontLang(WordprocessingMLPackage wmlp) {
		
		CTSettings templateSettings;
		try {
			DocumentSettingsPart settingsPart = wmlp.getMainDocumentPart().getDocumentSettingsPart();			
			if (settingsPart!=null) {
				templateSettings = wmlp.getMainDocumentPart().getDocumentSettingsPart().getContents();
			} else {
				return null;
			}
			return templateSettings.getThemeFontLang();
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e );
			return null;
		}
	}

	/**
	 * May return null; the constructor accepts that, and lookupThemeFont then uses the fallback
	 * names.
	 */
	public static ThemePart getThemePart(WordprocessingMLPackage wmlp) {
		return wmlp.getMainDocumentPart().getThemePart();
	}
	
	/*
	 * Decodes length-prefixed encoded strings from packed into target, starting
	 * at index; returns the next free index.
	 */
	private static int unpackStrings(String packed, int firstLength, String[] target, int index) {
		// Each chunk after the first starts with one char that gives its length. For example, with
		// firstLength 3 and a six-char value whose position 3 holds 2, positions 0-2 and then 4-5
		// are decoded and index plus 2 is returned.
		if (packed.isEmpty()) {
			return index;
		}
		int length = firstLength;
		int pos = 0;
		while (true) {
			target[index++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ maskFor(i));
		}
		return new String(chars).intern();
	}

	private static int maskFor(int position) {
		switch (position % 7) {
			case 0: return 59;
			case 1: return 1;
			case 2: return 118;
			case 3: return 12;
			case 4: return 126;
			case 5: return 102;
			default: return 27;
		}
	}
}
