package co.ixtara.app.util;

/**
 * Utility class to normalize Arabic search
 */
public class ArabicSearch {
    public static final char INDEX_SPLIT = 'ظ';//Index split point
    public static final char ENGLISH_INDEX_SPLIT = 'm';// english lowercase

    public final static String ALEF_LAM = new String(new char[]{'ا', 'ل'});//to match with original string

    /**
     * Uses v6 of normalizeArabicWord(String, int)
     */
    public static String normalizeArabicWord(String string) {
        return normalizeArabicWord(string, 6);
    }

    /**
     * Normalize Arabic string by getting rid of non letters and unifying similar letters
     *
     * @param string  String to normalize
     * @param version Version of the normalization algorithm
     * @return A normalized version of the string
     */
    public static String normalizeArabicWord(final String string, int version) {
        if (version < 6)
            return normalizeArabicWordV4(string);
        return normalizeArabicWordV6(string, true);
    }

    private static String normalizeArabicWordV4(final String string) {
        final char[] chars = string.toCharArray();
        StringBuilder result = new StringBuilder(string.length());
        for (char c : chars) {
            if (!isSupported(c))
                continue;
            if (c == 'أ' || c == 'إ' || c == 'آ') {
                result.append('ا');
                continue;
            }

            if (c == 'ـ')//Tatweel
                continue;

            result.append(c);
        }


        String res = result.toString();


        if (res.length() > 3)
            if (res.startsWith(new String(new char[]{})))
                res = res.substring(2);

        if (res.length() > 1)
            if (res.endsWith("")) {
                res = res.substring(0, res.length() - 1);
                res += "";
            }
        return res;
    }

    public static String normalizeArabicWordV6(String string, boolean stripPrefixes) {
        final char[] chars = string.toLowerCase().toCharArray();
        StringBuilder result = new StringBuilder(string.length());


        for (char c : chars) {
            if (!isSupported(c))
                continue;
            if (c == 'أ' || c == 'إ' || c == 'آ') {
                result.append('ا');
                continue;
            }

            if (c == 'ـ')//Tatweel
                continue;

            //Ta marbuta becomes ha
            if (c == 'ة') {
                result.append('ه');
                continue;
            }


            //Unify all sort of ya
            if (c == 'ئ'
                    || ((c == 'ى') || (c == 'ۍ') || (c == 'ێ'))) {
                result.append('ي');
                continue;
            }

            switch (c) {

                case '\u06d1':
                case '\u06d2':
                case '\u06d3':
                    result.append('ي');
                    continue;


            }

            result.append(c);
        }


        String res = result.toString();

        if (stripPrefixes) {
            if (res.startsWith(ALEF_LAM)) {//leading al
                res = res.substring(2);
            }
            if (res.startsWith(String.valueOf('و'))) {//leading waw
                res = res.substring(1);
            }
        }
        return res;
    }

    /**
     * True if words only contains English letters
     */
    public static boolean isEnglish(String word) {
        for (char c : word.toLowerCase().toCharArray()) {
            if (((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) || c == ' ')
                return false;
        }
        return true;
    }

    /**
     * True if letter exists in Arabic or English normalization pool
     */
    private static boolean isSupported(char c) {
        return c >= 'ء' && c <= 'ي'//normal arabic letters
                || c >= '٠' && c <= '٩'//Arabic numerals
                || c >= 'A' && c <= 'Z'//Normal english string
                || c >= 'a' && c <= 'z'
                || c >= '0' && c <= '9';//English numberals
    }


}
