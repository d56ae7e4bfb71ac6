package sinclair.basic;

/***
 * Translates between ZX81 character codes and text.
 * <p/>
 * Block graphics are written as a backslash and two characters for the left
 * and right halves of the square (' top, . bottom, : both, space neither;
 * ## grey, ,, grey bottom, ~~ grey top; inverted: :: black, @@ grey, ;; and !!
 * the inverted grey halves). Other inverse characters are written as % and the
 * character. Codes the ZX81 has no character for are written as ?, as the ZX81
 * lists them.
 */
public class ZX81Translate {

    /**
     * The NEWLINE code.
     */
    final static int NEWLINE = 118;

    /**
     * Text of unknown and control codes.
     */
    private final static String UNKNOWN = "?";

    /**
     * Marker written before an inverse character.
     */
    private final static String INVERSE_MARKER = "%";

    /**
     * Text of the characters 0-63.
     */
    private final static String[] CHARACTERS = {
        " ", "\\' ", "\\ '", "\\''", "\\. ", "\\: ", "\\.'", "\\:'", "\\##", "\\,,", "\\~~",
        "\"", "\u00a3", "$", ":", "?", "(", ")", ">", "<", "=", "+", "-", "*", "/", ";", ",", ".",
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    /**
     * Text of the inverse block graphics 128-138.
     */
    private final static String[] INVERSE_GRAPHICS = {
        "\\::", "\\.:", "\\:.", "\\..", "\\':", "\\ :", "\\'.", "\\ .", "\\@@", "\\;;", "\\!!"
    };

    /**
     * Text of the function tokens 64-66.
     */
    private final static String[] FUNCTIONS = {
        "RND", "INKEY$", "PI"
    };

    /**
     * Text of the keyword tokens 192-255, with the spaces the ZX81 shows around them.
     */
    private final static String[] KEYWORDS = {
        "\"\"", "AT ", "TAB ", "?", "CODE ", "VAL ", "LEN ", "SIN ", "COS ", "TAN ", "ASN ", "ACS ",
        "ATN ", "LN ", "EXP ", "INT ", "SQR ", "SGN ", "ABS ", "PEEK ", "USR ", "STR$ ", "CHR$ ", "NOT ",
        "**", " OR ", " AND ", "<=", ">=", "<>", " THEN ", " TO ", " STEP ", "LPRINT ", "LLIST ", "STOP ",
        "SLOW ", "FAST ", "NEW ", "SCROLL ", "CONT ", "DIM ", "REM ", "FOR ", "GOTO ", "GOSUB ", "INPUT ", "LOAD ",
        "LIST ", "LET ", "PAUSE ", "NEXT ", "POKE ", "PRINT ", "PLOT ", "RUN ", "SAVE ", "RAND ", "IF ", "CLS ",
        "UNPLOT ", "CLEAR ", "RETURN ", "COPY "
    };

    /**
     * Translate a ZX81 character code to text.
     * @param code ZX81 character code; only its low 8 bits are used.
     * @return the text; always the same for the same code.
     */
    public static String translateZX81ToASCII(int code) {
        // Any int, including a negative or sign-extended byte, lands in 0-255, so every array
        // index below stays in range.
        code = code & 0xff;
        if (code < 64) {
            // CHARACTERS has exactly 64 entries, one for each code 0-63.
            return CHARACTERS[code];
        }
        else if (code < 64 + FUNCTIONS.length) {
            // Codes 64-66 only.
            return FUNCTIONS[code - 64];
        }
        else if (code == NEWLINE) {
            // Checked before the fallback below, because 118 lies inside the 67-127 range that
            // otherwise lists as unknown.
            return "\n";
        }
        else if (code < 128) {
            // Codes 67-117 and 119-127.
            return UNKNOWN;
        }
        else if (code < 128 + INVERSE_GRAPHICS.length) {
            // Codes 128-138, the inverse block graphics, have their own text rather than a marker.
            return INVERSE_GRAPHICS[code - 128];
        }
        else if (code < 192) {
            // Codes 139-191 are the inverse of codes 11-63. For example, 166 gives "%" plus
            // CHARACTERS[38], "%A".
            return INVERSE_MARKER + CHARACTERS[code - 128];
        }
        else {
            // 192-255 is exactly the 64 entries of KEYWORDS.
            return KEYWORDS[code - 192];
        }
    }

    /**
     * Translate a text character to its ZX81 character code.
     * @param c character.
     * @return the ZX81 code 0-63, or -1 if the ZX81 has no such character.
     */
    public static int translateASCIIToZX81(char c) {
        String s = String.valueOf(c);
        // Only single-character entries can equal s, so block graphics never match and the result
        // is always 0-63.
        for (int i = 0; i < CHARACTERS.length; i++) {
            if (CHARACTERS[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Translate text to ZX81 character codes.
     * @param text text to translate.
     * @param buff buffer to which each character's ZX81 code is appended as a char.
     */
    public static void translateASCIIToZX81(String text, StringBuffer buff) {
        for (int i = 0; i < text.length(); i++) {
            buff.append((char) translateASCIIToZX81(text.charAt(i)));
        }
    }

    /**
     * Expand a ZX81 character code to the ZX81 codes of the text it is listed as:
     * tokens expand to the codes of their letters and spaces, characters stay as they are.
     * @param code ZX81 character code.
     * @return the ZX81 codes, each as a char.
     */
    public static String expandZX81(int code) {
        code = code & 0xff;
        // Characters, NEWLINE and inverse codes pass through unchanged. Tokens and unknown codes
        // are expanded through their text.
        if (code < 64 || code == NEWLINE || (code >= 128 && code < 192)) {
            return String.valueOf((char) code);
        }
        StringBuffer buff = new StringBuffer();
        // Spaces in a keyword become code 0, and an unknown code becomes 15 ("?"). For example,
        // RND (64) gives 55, 51, 41.
        translateASCIIToZX81(translateZX81ToASCII(code), buff);
        return buff.toString();
    }

    /**
     * Check whether every character of the text has a ZX81 character code.
     * @param text text to check.
     * @return true if the whole text can be translated.
     */
    public static boolean checkTranslatableToZX81(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Empty text returns true.
            if (translateASCIIToZX81(text.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }
}
