/*
 * Builds a name's key one char at a time: pinyin4j is asked for each char's readings under one
 * shared output format, and either the first reading or the char itself is appended to the result.
 */
package com.peldevia.wei.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort and index key of a name: Han characters become their pinyin, other characters stay.
 */
public class HanziToPinyin {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		// Readings come out in lower case with no tone marks or numbers, and ü is written as v.
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Never empty: a null or empty name gives "#".
	 */
	public static String getPinYin(String input) {
		if (input == null || input.length() == 0) {
			return "#";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : input.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				// A char with several readings adds only the first one listed, so each Han char
				// gives one syllable.
				sb.append(pinyin[0]);
			} else {
				// A char the library has no reading for is copied as it is, and so is any char
				// when the format throws.
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
