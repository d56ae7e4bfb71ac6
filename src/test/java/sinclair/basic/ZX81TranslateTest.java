/*
 * Checks that characters translate between ASCII and ZX81 codes in both directions, that keyword
 * codes expand, that tokenized lines are listed as text, and that Distance counts edits.
 */
package sinclair.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/***
 * Tests of ZX81Translate and Distance.
 */
public class ZX81TranslateTest {

    @Test
    public void charactersTranslateBothWays() {
        // Each of these characters must come back as the same one-character string after going to
        // a ZX81 code and back.
        String text = " \"\u00a3$:?()><=+-*/;,.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < text.length(); i++) {
            int code = ZX81Translate.translateASCIIToZX81(text.charAt(i));
            assertEquals(text.substring(i, i + 1), ZX81Translate.translateZX81ToASCII(code));
        }
        // 'A' is 38 and '0' is 28, so 'A' sits ten codes after '0'.
        assertEquals(38, ZX81Translate.translateASCIIToZX81('A'));
        assertEquals(28, ZX81Translate.translateASCIIToZX81('0'));
        assertTrue(ZX81Translate.checkTranslatableToZX81("MY PROG"));
    }

    @Test
    public void untranslatableCharacterIsRefused() {
        // Lowercase letters have no code and give -1, and one character like '!' makes a whole
        // name fail.
        assertEquals(-1, ZX81Translate.translateASCIIToZX81('a'));
        assertFalse(ZX81Translate.checkTranslatableToZX81("PROG!"));
    }

    @Test
    public void keywordExpandsToItsLetterCodes() {
        // Keyword 245 expands to the letter codes of PRINT (A is 38, so P is 53 and T is 57),
        // followed by a 0.
        assertEquals(new String(new char[] {53, 55, 46, 51, 57, 0}), ZX81Translate.expandZX81(245));
        // 166 is not a keyword, so it comes back as a single character with that code.
        assertEquals("\u00a6", ZX81Translate.expandZX81(166));
    }

    @Test
    public void lineIsListedAsTheZX81ShowsIt() {
        StringBuffer buff = new StringBuffer();
        // Token 250 lists as IF, 221 as <>, 222 as THEN, 236 as GOTO, code 29 as the digit 1, and
        // 118 ends the line; the number 10 is padded to four places.
        ZX81Basic.dumpLine(new byte[] {(byte) 250, 38, (byte) 221, 39, (byte) 222, (byte) 236, 29, 118}, 10, false, buff);
        // Inside quotes, code 1 is listed as \' and 166 as %A.
        ZX81Basic.dumpLine(new byte[] {(byte) 245, 11, 1, (byte) 166, 11, 118}, 20, false, buff);
        assertEquals("  10 IF A<>B THEN GOTO 1\n  20 PRINT \"\\' %A\"\n", buff.toString());
    }

    @Test
    public void distanceCountsEdits() {
        byte[] abc = {1, 2, 3};
        assertEquals(0, Distance.getDistance(abc, new byte[] {1, 2, 3}, 10));
        assertEquals(1, Distance.getDistance(abc, new byte[] {1, 9, 3}, 10));
        assertEquals(1, Distance.getDistance(abc, new byte[] {1, 2, 9, 3}, 10));
        assertEquals(1, Distance.getDistance(abc, new byte[] {1, 3}, 10));
        assertEquals(3, Distance.getDistance(abc, new byte[] {}, 10));
        // Three substitutions are needed here, but with a limit of 2 the result stops at 2.
        assertEquals(2, Distance.getDistance(abc, new byte[] {7, 8, 9}, 2));
    }
}
