package nordezo.zx81;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Tests the reading of TZX files by TZXZX81Block.
 */
public class TZXZX81BlockTest
{
    /**
     * A block other than a Generalized Data Block is refused, naming its ID.
     */
    @Test
    public void testUnknownBlockId()
    {
        // Signature, version 1.20, then a block with ID 0x10. Only a Generalized Data Block (0x19
        // in TZX) is read.
        byte[] file = { 'Z', 'X', 'T', 'a', 'p', 'e', '!', 0x1A, 1, 20, 0x10, 0, 0 };
        
        IOException exc = assertThrows( IOException.class,
                                        () -> TZXZX81Block.readFile( new ByteArrayInputStream( file ) ) );
        assertTrue( exc.getMessage().contains( "0x10" ), exc.getMessage() );
    }
    
    /**
     * A file without the TZX signature is refused.
     */
    @Test
    public void testWrongSignature()
    {
        // '?' in place of '!', so only the signature is wrong.
        byte[] file = { 'Z', 'X', 'T', 'a', 'p', 'e', '?', 0x1A, 1, 20 };
        
        assertThrows( IOException.class,
                      () -> TZXZX81Block.readFile( new ByteArrayInputStream( file ) ) );
    }
}
