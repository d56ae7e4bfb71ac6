/*
 * Checks that ZX81Basic.comparePrograms finds no difference between equal generated .P programs
 * and a count of one when one character changes.
 */
package sinclair.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import nordezo.zx81.TestRecordings;

/**
 * ZX81Basic.comparePrograms: how many bytes two programs differ by.
 */
public class ZX81BasicTest {

    @Test
    public void comparedProgramsDifferByTheBytesThatDiffer() {
        byte[] program = TestRecordings.program(46);
        assertEquals(0, ZX81Basic.comparePrograms(program, TestRecordings.program(46), true, 100));
        // Character codes 46 and 52 change only the one byte inside the PRINT string, so one byte
        // differs.
        assertEquals(1, ZX81Basic.comparePrograms(program, TestRecordings.program(52), true, 100));
    }
}
