/*
 * Converts a single Chinese character to its pinyin reading using the pinyin4j library, in
 * lowercase and without tones, so 中 yields "zhong". The format is built once in the constructor
 * and reused by every call. For a character with several readings only the first is kept, and null
 * comes back when there is no usable reading.
 */
package dorlavo.solomo.qinmi.utils;

import android.annotation.SuppressLint;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音工具类
 */
public final class Hanzi2Pinyin {

    /**
     * Set up only in the constructor and never changed afterward, so the output style is fixed for
     * the instance.
     */
    private HanyuPinyinOutputFormat defaultFormat;

    public Hanzi2Pinyin() {

        this.defaultFormat = new HanyuPinyinOutputFormat();

        this.defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);

        this.defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

    }

    /**
     * 说明：单个汉字转拼音
     */
    @SuppressLint("DefaultLocale")
    public String hanzi2Pinyin(char hanzi) {
        String pinyinName = null;
        try {
            // Null or empty for characters with no Hanyu Pinyin reading, such as Latin letters or
            // digits.
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(hanzi, defaultFormat);
            // A first entry equal to "none0" is rejected the same way as having no reading,
            // leaving the result null.
            if (pinyins != null && pinyins.length > 0 && !"none0".equals(pinyins[0])) {

                pinyinName = pinyins[0];

            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // A format error is only printed; the method then returns null, the same as for a
            // character with no reading, so callers cannot tell the two cases apart.
            e.printStackTrace();
        }
        return pinyinName;
    }

}
