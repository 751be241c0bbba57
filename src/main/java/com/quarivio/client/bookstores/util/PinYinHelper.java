package com.quarivio.client.bookstores.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 城市名的拼音首字母
 * */
public class PinYinHelper {

	/**
	 * The lower-case pinyin initial of the first character, e.g. "s" for 苏州; a polyphonic
	 * character takes pinyin4j's first reading (长 gives "z"). A first character that is not a
	 * Chinese character is returned in lower case; an empty name gives null.
	 */
	public static String converterToIndex(String name) {
		if (name.length() == 0) {
			return null;
		}
		char first = name.charAt(0);
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first, format);
			// pinyin4j returns null for a character that is not Chinese, which falls through to
			// the plain character.
			if (pinyin != null && pinyin.length > 0) {
				return pinyin[0].substring(0, 1);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}
		// The first character itself, lower-cased, is the fallback both for a non-Chinese
		// character and for a format error.
		return String.valueOf(first).toLowerCase();
	}

	//首字母转大写，null仍为null
	public static String changeCharBig(String index) {
		if (index == null) {
			return null;
		}
		return index.toUpperCase();
	}
}
