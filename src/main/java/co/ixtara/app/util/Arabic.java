/*
 * Names single char constants for Arabic-script code points, nearly all inside the Unicode Arabic
 * block U+0600–U+06FF, and sorts them into commented groups for signs, diacritics, Arabic-Indic
 * digits, letters and rarer letters. The class holds no state and no methods. Every field is a
 * static final char with a literal value, so each is a compile-time constant that the Java
 * compiler copies into any class using it. Each can also serve as a case label in a switch over a
 * char. A changed value therefore reaches callers only after they are recompiled.
 */
package co.ixtara.app.util;

/**
 * Group headings are loose: several groups hold characters of other Unicode kinds, and values
 * within a group are not always ascending. Pick characters by constant name, not by their place in
 * the list.
 */
public class Arabic {
    // Signs and punctuation - Start.
    public static final char NUMBER_SIGN = '\u0600';
    /**
     * SIGN_SANAH through SIGN_SAMVAT continue NUMBER_SIGN as the run U+0600–U+0604. The next
     * constant starts at U+0606, so a range test over these signs needs two spans.
     */
    public static final char SIGN_SANAH = '\u0601';
    public static final char FOOTNOTE_MARKER = '\u0602';
    public static final char SIGN_SAFHA = '\u0603';
    public static final char SIGN_SAMVAT = '\u0604';
    public static final char INDIC_CUBE_ROOT = '\u0606';
    public static final char INDIC_FOURTH_ROOT = '\u0607';
    public static final char RAY = '\u0608';
    public static final char INDIC_PER_MILLE_SIGN = '\u0609';
    public static final char INDIC_PER_TEN_THOUSAND_SIGN = '\u060A';
    public static final char DATE_SEPARATOR = '\u060D';
    public static final char POETIC_VERSE_SIGN = '\u060E';
    public static final char SIGN_MISRA = '\u060F';
    /**
     * U+0610 to U+0614 are combining marks in Unicode, not standalone punctuation. In a string
     * each one follows the letter it sits on, and a plain char count counts it separately from
     * that letter.
     */
    public static final char SIGN_SALLALLAHOU_ALAYHE_WASSALLAM = '\u0610';
    public static final char SIGN_ALAYHE_ASSALLAM = '\u0611';
    public static final char SIGN_RAHMATULLAH_ALAYHE = '\u0612';
    public static final char SIGN_RADI_ALLAHOU_ANHU = '\u0613';
    public static final char SIGN_TAKHALLUS = '\u0614';
    public static final char TRIPLE_DOT_PUNCTUATION_MARK = '\u061E';
    public static final char FIVE_POINTED_STAR = '\u066D';
    /**
     * FULL_STOP is U+06D4, far from the other signs. It lies between
     * LETTER_YEH_BARREE_WITH_HAMZA_ABOVE at U+06D3 and LETTER_AE at U+06D5 in the Rare Letters
     * group.
     */
    public static final char FULL_STOP = '\u06D4';

    /**
     * These separators differ from ASCII ',' and '.'. Text such as INDIC_DIGIT_ONE,
     * DECIMAL_SEPARATOR, INDIC_DIGIT_FIVE must have the separator mapped to '.' and each digit
     * mapped to ASCII before Double.parseDouble can read it as 1.5.
     */
    public static final char COMMA = '\u060C';
    public static final char DECIMAL_SEPARATOR = '\u066B';
    public static final char THOUSANDS_SEPARATOR = '\u066C';
    /**
     * RTL is the only constant outside the Arabic block. U+200F is the invisible right-to-left
     * mark from General Punctuation, which sets text direction around neutral characters without
     * drawing a glyph.
     */
    public static final char RTL = '\u200F';
    // Signs and punctuation - End.


    // Basic Diacritics
    public static final char SUBSCRIPT_ALEF = '\u0656';
    /**
     * This group also holds SEMICOLON at U+061B and QUESTION_MARK at U+061F, which are
     * punctuation. LETTER_MARK at U+061C is an invisible formatting character for bidirectional
     * text.
     */
    public static final char LETTER_MARK = '\u061C';
    public static final char SEMICOLON = '\u061B';
    public static final char QUESTION_MARK = '\u061F';
    /**
     * HAMZA_ABOVE and HAMZA_BELOW are combining marks. Under java.text.Normalizer NFD,
     * LETTER_ALEF_WITH_HAMZA_ABOVE becomes LETTER_ALEF followed by HAMZA_ABOVE, and
     * LETTER_ALEF_WITH_HAMZA_BELOW becomes LETTER_ALEF followed by HAMZA_BELOW.
     */
    public static final char HAMZA_ABOVE = '\u0654';
    public static final char HAMZA_BELOW = '\u0655';
    // Basic Diacritics - End

    // Diacritics options
    public static final char MADDAH_ABOVE = '\u0653';
    /**
     * INVERTED_DAMMA through WAVY_HAMZA_BELOW fill U+0657–U+065F without gaps. MADDAH_ABOVE,
     * declared just before them, is U+0653, next to the hamza marks at U+0654 and U+0655.
     */
    public static final char INVERTED_DAMMA = '\u0657';
    public static final char MARK_NOON_GHUNNA = '\u0658';
    public static final char ZWARAKAY = '\u0659';
    public static final char VOWEL_SIGN_SMALL_V_ABOVE = '\u065A';
    public static final char VOWEL_SIGN_INVERTED_SMALL_V_ABOVE = '\u065B';
    public static final char VOWEL_SIGN_DOT_BELOW = '\u065C';
    public static final char REVERSED_DAMMA = '\u065D';
    public static final char FATHA_WITH_TWO_DOTS = '\u065E';
    public static final char WAVY_HAMZA_BELOW = '\u065F';
    // Diacritics options - End


    // Arabic-Indic digits - Start.
    public static final char INDIC_DIGIT_ZERO = '\u0660';
    /**
     * The digits occupy U+0660–U+0669 in order, so a digit's value is its distance from
     * INDIC_DIGIT_ZERO. For example, INDIC_DIGIT_SEVEN - INDIC_DIGIT_ZERO is 0x0667 - 0x0660 = 7,
     * and Character.digit(c, 10) gives the same result for these chars.
     */
    public static final char INDIC_DIGIT_ONE = '\u0661';
    public static final char INDIC_DIGIT_TWO = '\u0662';
    public static final char INDIC_DIGIT_THREE = '\u0663';
    public static final char INDIC_DIGIT_FOUR = '\u0664';
    public static final char INDIC_DIGIT_FIVE = '\u0665';
    public static final char INDIC_DIGIT_SIX = '\u0666';
    public static final char INDIC_DIGIT_SEVEN = '\u0667';
    public static final char INDIC_DIGIT_EIGHT = '\u0668';
    public static final char INDIC_DIGIT_NINE = '\u0669';
    /**
     * PERCENT_SIGN follows the digits at U+066A. DECIMAL_SEPARATOR and THOUSANDS_SEPARATOR,
     * declared above, continue that run at U+066B and U+066C.
     */
    public static final char PERCENT_SIGN = '\u066A';
    /**
     * LETTER_HAMZA at U+0621 is the first code point of the basic letter run, which continues with
     * LETTER_ALEF_WITH_MADDA_ABOVE at U+0622, although it is declared among the digits.
     */
    public static final char LETTER_HAMZA = '\u0621';

    // Arabic-Indic digits - End.

    // Additional Diacritics - Start
    public static final char TATWEEL = '\u0640';
    /**
     * FATHATAN to SUKUN are the eight consecutive combining vowel marks U+064B–U+0652, so the
     * check c >= FATHATAN && c <= SUKUN finds any of them. KASRA at U+0650 passes that check,
     * while TATWEEL at U+0640 does not.
     */
    public static final char FATHATAN = '\u064B';
    public static final char DAMMATAN = '\u064C';
    public static final char KASRATAN = '\u064D';
    public static final char FATHA = '\u064E';
    public static final char DAMMA = '\u064F';
    public static final char KASRA = '\u0650';
    public static final char SHADDA = '\u0651';
    public static final char SUKUN = '\u0652';
    /**
     * The three stop marks are U+06EA–U+06EC. The small letters after them are listed out of
     * order: SMALL_LOW_SEEN at U+06E3 and SMALL_HIGH_MADDA at U+06E4 are declared after SMALL_YEH
     * at U+06E6.
     */
    public static final char EMPTY_CENTRE_LOW_STOP = '\u06EA';
    public static final char EMPTY_CENTRE_HIGH_STOP = '\u06EB';
    public static final char ROUNDED_HIGH_STOP_WITH_FILLED_CENTRE = '\u06EC';
    public static final char SMALL_HIGH_DOTLESS_HEAD_OF_KHAH = '\u06E1';
    public static final char SMALL_WAW = '\u06E5';
    public static final char SMALL_YEH = '\u06E6';
    public static final char SMALL_LOW_SEEN = '\u06E3';
    public static final char SMALL_HIGH_MADDA = '\u06E4';
    // Additional Diacritics - END

    // Uncommon Ayat diacritics - Start
    public static final char SMALL_HIGH_YEH = '\u06E7';
    /**
     * This group draws on two separate ranges, U+0615–U+061A and U+06D6–U+06ED. SMALL_FATHA,
     * SMALL_DAMMA and SMALL_KASRA at U+0618–U+061A are distinct from FATHA, DAMMA and KASRA, so a
     * vowel test on U+064B–U+0652 does not match them.
     */
    public static final char SMALL_HIGH_NOON = '\u06E8';
    public static final char PLACE_OF_SAJDAH = '\u06E9';
    public static final char SMALL_HIGH_TAH = '\u0615';
    public static final char SMALL_HIGH_LIGATURE_ALEF_WITH_LAM_WITH_YEH = '\u0616';
    public static final char SMALL_HIGH_ZAIN = '\u0617';
    public static final char SMALL_FATHA = '\u0618';
    public static final char SMALL_DAMMA = '\u0619';
    public static final char SMALL_KASRA = '\u061A';
    public static final char SMALL_HIGH_LIGATURE_QAF_WITH_LAM_WITH_ALEF_MAKSURA = '\u06D7';
    public static final char SMALL_HIGH_LIGATURE_SAD_WITH_LAM_WITH_ALEF_MAKSURA = '\u06D6';
    public static final char SMALL_LOW_MEEM = '\u06ED';
    public static final char SMALL_HIGH_MEEM_ISOLATED_FORM = '\u06E2';
    public static final char SMALL_HIGH_ROUNDED_ZERO = '\u06DF';
    public static final char SMALL_HIGH_UPRIGHT_RECTANGULAR_ZERO = '\u06E0';
    public static final char SMALL_HIGH_SEEN = '\u06DC';
    public static final char SMALL_HIGH_JEEM = '\u06DA';
    public static final char SMALL_HIGH_THREE_DOTS = '\u06DB';
    public static final char SMALL_HIGH_MEEM_INITIAL_FORM = '\u06D8';
    public static final char SMALL_HIGH_LAM_ALEF = '\u06D9';
    /**
     * END_OF_AYAH and START_OF_RUB_EL_HIZB are U+06DD and U+06DE. END_OF_AYAH is a format
     * character in Unicode that encloses the digits following it.
     */
    public static final char END_OF_AYAH = '\u06DD';
    public static final char START_OF_RUB_EL_HIZB = '\u06DE';
    // Uncommon Ayat diacritics - END

    // Letters - Start
    public static final char LETTER_HIGH_HAMZA = '\u0674';
    /**
     * The hamza and madda letters have canonical decompositions. Under NFD,
     * LETTER_ALEF_WITH_MADDA_ABOVE becomes LETTER_ALEF plus MADDAH_ABOVE,
     * LETTER_WAW_WITH_HAMZA_ABOVE becomes LETTER_WAW plus HAMZA_ABOVE, and
     * LETTER_YEH_WITH_HAMZA_ABOVE becomes LETTER_YEH plus HAMZA_ABOVE. NFC joins each pair back
     * into one char.
     */
    public static final char LETTER_ALEF_WITH_MADDA_ABOVE = '\u0622';
    public static final char LETTER_ALEF_WITH_HAMZA_ABOVE = '\u0623';
    public static final char LETTER_WAW_WITH_HAMZA_ABOVE = '\u0624';
    public static final char LETTER_ALEF_WITH_HAMZA_BELOW = '\u0625';
    public static final char LETTER_YEH_WITH_HAMZA_ABOVE = '\u0626';
    /**
     * LETTER_ALEF through LETTER_GHAIN run U+0627–U+063A, and LETTER_FEH resumes at U+0641, past
     * the extended letters at U+063B–U+063F and TATWEEL at U+0640. A test for these basic letters
     * therefore needs the spans U+0621–U+063A and U+0641–U+064A.
     */
    public static final char LETTER_ALEF = '\u0627';
    public static final char LETTER_BEH = '\u0628';
    public static final char LETTER_TEH_MARBUTA = '\u0629';
    public static final char LETTER_TEH = '\u062A';
    public static final char LETTER_THEH = '\u062B';
    public static final char LETTER_JEEM = '\u062C';
    public static final char LETTER_HAH = '\u062D';
    public static final char LETTER_KHAH = '\u062E';
    public static final char LETTER_DAL = '\u062F';
    public static final char LETTER_THAL = '\u0630';
    public static final char LETTER_REH = '\u0631';
    public static final char LETTER_ZAIN = '\u0632';
    public static final char LETTER_SEEN = '\u0633';
    public static final char LETTER_SHEEN = '\u0634';
    public static final char LETTER_SAD = '\u0635';
    public static final char LETTER_DAD = '\u0636';
    public static final char LETTER_TAH = '\u0637';
    public static final char LETTER_ZAH = '\u0638';
    public static final char LETTER_AIN = '\u0639';
    public static final char LETTER_GHAIN = '\u063A';
    public static final char LETTER_FEH = '\u0641';
    public static final char LETTER_QAF = '\u0642';
    public static final char LETTER_KAF = '\u0643';
    public static final char LETTER_LAM = '\u0644';
    public static final char LETTER_MEEM = '\u0645';
    public static final char LETTER_NOON = '\u0646';
    public static final char LETTER_HEH = '\u0647';
    public static final char LETTER_WAW = '\u0648';
    public static final char LETTER_ALEF_MAKSURA = '\u0649';
    public static final char LETTER_YEH = '\u064A';
    /**
     * LETTER_SUPERSCRIPT_ALEF at U+0670 is a combining mark in Unicode even though it is named as
     * a letter, so it attaches to the letter before it.
     */
    public static final char LETTER_SUPERSCRIPT_ALEF = '\u0670';
    /**
     * LETTER_TEH_MARBUTA_GOAL is U+06C3, which falls inside the span of the Rare Letters group;
     * that group jumps from U+06C2 to U+06C4 around it.
     */
    public static final char LETTER_TEH_MARBUTA_GOAL = '\u06C3';
    /**
     * LETTER_ALEF_WASLA, the two wavy-hamza alefs and LETTER_HIGH_HAMZA_ALEF fill U+0671–U+0675,
     * together with LETTER_HIGH_HAMZA at U+0674 at the top of this group.
     */
    public static final char LETTER_ALEF_WASLA = '\u0671';
    public static final char LETTER_HIGH_HAMZA_ALEF = '\u0675';
    public static final char LETTER_ALEF_WITH_WAVY_HAMZA_ABOVE = '\u0672';
    public static final char LETTER_ALEF_WITH_WAVY_HAMZA_BELOW = '\u0673';
    // Letters - end

    // Rare Letters - Start
    public static final char LETTER_AIN_WITH_THREE_DOTS_ABOVE = '\u06A0';
    /**
     * The Rare Letters group mostly runs from U+06A0 to U+06D5 in ascending order, then continues
     * with U+0679–U+069F. It also holds LETTER_KASHMIRI_YEH at U+0620, just before LETTER_HAMZA.
     */
    public static final char LETTER_DOTLESS_FEH = '\u06A1';
    public static final char LETTER_FEH_WITH_DOT_MOVED_BELOW = '\u06A2';
    public static final char LETTER_FEH_WITH_DOT_BELOW = '\u06A3';
    public static final char LETTER_VEH = '\u06A4';
    public static final char LETTER_FEH_WITH_THREE_DOTS_BELOW = '\u06A5';
    public static final char LETTER_PEHEH = '\u06A6';
    public static final char LETTER_QAF_WITH_DOT_ABOVE = '\u06A7';
    public static final char LETTER_QAF_WITH_THREE_DOTS_ABOVE = '\u06A8';
    public static final char LETTER_KEHEH = '\u06A9';
    public static final char LETTER_SWASH_KAF = '\u06AA';
    public static final char LETTER_KAF_WITH_RING = '\u06AB';
    public static final char LETTER_KAF_WITH_DOT_ABOVE = '\u06AC';
    public static final char LETTER_NG = '\u06AD';
    public static final char LETTER_KAF_WITH_THREE_DOTS_BELOW = '\u06AE';
    public static final char LETTER_GAF = '\u06AF';
    public static final char LETTER_GAF_WITH_RING = '\u06B0';
    public static final char LETTER_NGOEH = '\u06B1';
    public static final char LETTER_GAF_WITH_TWO_DOTS_BELOW = '\u06B2';
    public static final char LETTER_GUEH = '\u06B3';
    public static final char LETTER_GAF_WITH_THREE_DOTS_ABOVE = '\u06B4';
    public static final char LETTER_LAM_WITH_SMALL_V = '\u06B5';
    public static final char LETTER_LAM_WITH_DOT_ABOVE = '\u06B6';
    public static final char LETTER_LAM_WITH_THREE_DOTS_ABOVE = '\u06B7';
    public static final char LETTER_LAM_WITH_THREE_DOTS_BELOW = '\u06B8';
    public static final char LETTER_NOON_WITH_DOT_BELOW = '\u06B9';
    public static final char LETTER_NOON_GHUNNA = '\u06BA';
    public static final char LETTER_RNOON = '\u06BB';
    public static final char LETTER_NOON_WITH_RING = '\u06BC';
    public static final char LETTER_NOON_WITH_THREE_DOTS_ABOVE = '\u06BD';
    public static final char LETTER_HEH_DOACHASHMEE = '\u06BE';
    public static final char LETTER_TCHEH_WITH_DOT_ABOVE = '\u06BF';
    public static final char LETTER_HEH_WITH_YEH_ABOVE = '\u06C0';
    public static final char LETTER_HEH_GOAL = '\u06C1';
    public static final char LETTER_HEH_GOAL_WITH_HAMZA_ABOVE = '\u06C2';
    public static final char LETTER_WAW_WITH_RING = '\u06C4';
    public static final char LETTER_KIRGHIZ_OE = '\u06C5';
    public static final char LETTER_OE = '\u06C6';
    public static final char LETTER_U = '\u06C7';
    public static final char LETTER_YU = '\u06C8';
    public static final char LETTER_KIRGHIZ_YU = '\u06C9';
    public static final char LETTER_WAW_WITH_TWO_DOTS_ABOVE = '\u06CA';
    public static final char LETTER_VE = '\u06CB';
    public static final char LETTER_FARSI_YEH = '\u06CC';
    public static final char LETTER_YEH_WITH_TAIL = '\u06CD';
    public static final char LETTER_YEH_WITH_SMALL_V = '\u06CE';
    public static final char LETTER_WAW_WITH_DOT_ABOVE = '\u06CF';
    public static final char LETTER_KASHMIRI_YEH = '\u0620';
    public static final char LETTER_E = '\u06D0';
    public static final char LETTER_YEH_WITH_THREE_DOTS_BELOW = '\u06D1';
    public static final char LETTER_YEH_BARREE = '\u06D2';
    public static final char LETTER_YEH_BARREE_WITH_HAMZA_ABOVE = '\u06D3';
    public static final char LETTER_AE = '\u06D5';
    public static final char LETTER_TTEH = '\u0679';
    public static final char LETTER_TTEHEH = '\u067A';
    public static final char LETTER_BEEH = '\u067B';
    /**
     * LETTER_TEHEH at U+067F is declared before LETTER_PEH at U+067E. Declaration order has no
     * effect on lookups, which compare values.
     */
    public static final char LETTER_TEHEH = '\u067F';
    public static final char LETTER_PEH = '\u067E';
    public static final char LETTER_TEH_WITH_RING = '\u067C';
    public static final char LETTER_TEH_WITH_THREE_DOTS_ABOVE_DOWNWARDS = '\u067D';
    public static final char LETTER_DDAL = '\u0688';
    public static final char LETTER_DAL_WITH_RING = '\u0689';
    public static final char LETTER_DAL_WITH_DOT_BELOW = '\u068A';
    public static final char LETTER_DAL_WITH_DOT_BELOW_AND_SMALL_TAH = '\u068B';
    public static final char LETTER_DAHAL = '\u068C';
    public static final char LETTER_DDAHAL = '\u068D';
    public static final char LETTER_DUL = '\u068E';
    public static final char LETTER_DAL_WITH_THREE_DOTS_ABOVE_DOWNWARDS = '\u068F';
    public static final char LETTER_DAL_WITH_FOUR_DOTS_ABOVE = '\u0690';
    /**
     * From LETTER_DDAL at U+0688 to LETTER_TAH_WITH_THREE_DOTS_ABOVE at U+069F the values are
     * consecutive, so that span can be tested with a single range check.
     */
    public static final char LETTER_RREH = '\u0691';
    public static final char LETTER_REH_WITH_SMALL_V = '\u0692';
    public static final char LETTER_REH_WITH_RING = '\u0693';
    public static final char LETTER_REH_WITH_DOT_BELOW = '\u0694';
    public static final char LETTER_REH_WITH_SMALL_V_BELOW = '\u0695';
    public static final char LETTER_REH_WITH_DOT_BELOW_AND_DOT_ABOVE = '\u0696';
    public static final char LETTER_REH_WITH_TWO_DOTS_ABOVE = '\u0697';
    public static final char LETTER_JEH = '\u0698';
    public static final char LETTER_REH_WITH_FOUR_DOTS_ABOVE = '\u0699';
    public static final char LETTER_SEEN_WITH_DOT_BELOW_AND_DOT_ABOVE = '\u069A';
    public static final char LETTER_SEEN_WITH_THREE_DOTS_BELOW = '\u069B';
    public static final char LETTER_SEEN_WITH_THREE_DOTS_BELOW_AND_THREE_DOTS_ABOVE = '\u069C';
    public static final char LETTER_SAD_WITH_TWO_DOTS_BELOW = '\u069D';
    public static final char LETTER_SAD_WITH_THREE_DOTS_ABOVE = '\u069E';
    public static final char LETTER_TAH_WITH_THREE_DOTS_ABOVE = '\u069F';
    // Rare Letters - End

    // Extended letters - Start
    public static final char LETTER_TCHEH = '\u0686';
    /**
     * Extended letters cover U+0680–U+0687 in mixed order. They also include LETTER_DOTLESS_BEH
     * and LETTER_DOTLESS_QAF at U+066E and U+066F, which follow FIVE_POINTED_STAR at U+066D.
     */
    public static final char LETTER_TCHEHEH = '\u0687';
    public static final char LETTER_NYEH = '\u0683';
    public static final char LETTER_HAH_WITH_HAMZA_ABOVE = '\u0681';
    public static final char LETTER_BEHEH = '\u0680';
    public static final char LETTER_HAH_WITH_TWO_DOTS_VERTICAL_ABOVE = '\u0682';
    public static final char LETTER_DYEH = '\u0684';
    public static final char LETTER_HAH_WITH_THREE_DOTS_ABOVE = '\u0685';
    public static final char LETTER_DOTLESS_BEH = '\u066E';
    public static final char LETTER_DOTLESS_QAF = '\u066F';

    /**
     * The remaining constants come from U+06FA–U+06FF, U+06EE–U+06EF, U+063B–U+063F (listed in
     * descending order) and U+0676–U+0678. SIGN_SINDHI_AMPERSAND and SIGN_SINDHI_POSTPOSITION_MEN
     * among them are signs, not letters.
     */
    public static final char LETTER_SHEEN_WITH_DOT_BELOW = '\u06FA';
    public static final char LETTER_DAD_WITH_DOT_BELOW = '\u06FB';
    public static final char LETTER_GHAIN_WITH_DOT_BELOW = '\u06FC';
    public static final char SIGN_SINDHI_AMPERSAND = '\u06FD';
    public static final char SIGN_SINDHI_POSTPOSITION_MEN = '\u06FE';
    public static final char LETTER_HEH_WITH_INVERTED_V = '\u06FF';
    public static final char LETTER_DAL_WITH_INVERTED_V = '\u06EE';
    public static final char LETTER_REH_WITH_INVERTED_V = '\u06EF';
    public static final char LETTER_FARSI_YEH_WITH_THREE_DOTS_ABOVE = '\u063F';
    public static final char LETTER_FARSI_YEH_WITH_TWO_DOTS_ABOVE = '\u063E';
    public static final char LETTER_FARSI_YEH_WITH_INVERTED_V = '\u063D';
    public static final char LETTER_KEHEH_WITH_THREE_DOTS_BELOW = '\u063C';
    public static final char LETTER_KEHEH_WITH_TWO_DOTS_ABOVE = '\u063B';
    /**
     * Under NFKD, LETTER_HIGH_HAMZA_YEH splits into LETTER_YEH plus LETTER_HIGH_HAMZA, and
     * LETTER_HIGH_HAMZA_WAW splits into LETTER_WAW plus LETTER_HIGH_HAMZA. NFD leaves both
     * unchanged.
     */
    public static final char LETTER_HIGH_HAMZA_YEH = '\u0678';
    public static final char LETTER_HIGH_HAMZA_WAW = '\u0676';
    public static final char LETTER_U_WITH_HAMZA_ABOVE = '\u0677';
    // Extended letters - End

}
