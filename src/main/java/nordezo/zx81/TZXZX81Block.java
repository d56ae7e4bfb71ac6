package nordezo.zx81;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold one ZX81 program as found on tape: its name, its bytes and the
 * pause after it.  It is written to and read from a TZX file as a Generalized
 * Data Block (ID 0x19) in the ZX81 timing.
 */
public class TZXZX81Block
{
    /** The signature at the start of a TZX file. */
    private static final String SIGNATURE = "ZXTape!";
    
    /** The end of text marker following the signature. */
    private static final int END_OF_TEXT = 0x1A;
    
    /** The major version of the TZX format written. */
    private static final int MAJOR_VERSION = 1;
    
    /** The minor version of the TZX format written. */
    private static final int MINOR_VERSION = 20;
    
    /** The ID of a Generalized Data Block. */
    private static final int GENERALIZED_DATA_BLOCK = 0x19;
    
    /** The pulses (in T-states at 3.5 MHz) of a 0 bit: 4 waves then the gap. */
    private static final int[] ZERO_PULSES =
    {
        530, 520, 530, 520, 530, 520, 530, 4689
    };
    
    /** The pulses (in T-states at 3.5 MHz) of a 1 bit: 9 waves then the gap. */
    private static final int[] ONE_PULSES =
    {
        530, 520, 530, 520, 530, 520, 530, 520, 530,
        520, 530, 520, 530, 520, 530, 520, 530, 4689
    };
    
    /** The maximum number of pulses of a data symbol. */
    private static final int PULSES_PER_SYMBOL = ONE_PULSES.length;
    
    /** The byte values of the program name. */
    private byte[] mProgramNameBytes;
    
    /** The bytes of the program (not including the program name). */
    private byte[] mBytes;
    
    /** The pause after the program in milliseconds. */
    private int mPause;
    
    /**
     * Constructor to create a TZXZX81Block object.
     * 
     * @param programNameBytes the byte values of the program name.
     * @param bytes the bytes of the program (not including the program name).
     * @param pause the pause after the program in milliseconds.
     */
    public TZXZX81Block( byte[] programNameBytes, byte[] bytes, int pause )
    {
        mProgramNameBytes = programNameBytes;
        mBytes = bytes;
        mPause = pause;
    }
    
    /**
     * Returns the byte values of the program name.
     * 
     * @return the program name bytes.
     */
    public byte[] getProgramNameBytes()
    {
        return mProgramNameBytes;
    }
    
    /**
     * Returns the bytes of the program (not including the program name).
     * 
     * @return the bytes.
     */
    public byte[] getBytes()
    {
        return mBytes;
    }
    
    /**
     * Returns the pause after the program.
     * 
     * @return the pause in milliseconds.
     */
    public int getPause()
    {
        return mPause;
    }
    
    /**
     * Writes a TZX file: its header followed by the block of each program.
     * 
     * @param blocks the TZXZX81Block objects to write.
     * @param out the output stream to write the TZX file to.
     */
    public static void writeFile( List blocks, OutputStream out )
    throws IOException
    {
        for ( int i = 0; i < SIGNATURE.length(); i++ )
        {
            out.write( SIGNATURE.charAt( i ) );
        }
        out.write( END_OF_TEXT );
        out.write( MAJOR_VERSION );
        out.write( MINOR_VERSION );
        
        for ( int i = 0; i < blocks.size(); i++ )
        {
            ( (TZXZX81Block)blocks.get( i ) ).write( out );
        }
    }
    
    /**
     * Writes the program as a Generalized Data Block: the program name, its
     * last byte with the top bit set, followed by the bytes of the program.
     * 
     * @param out the output stream to write the block to.
     */
    public void write( OutputStream out )
    throws IOException
    {
        int dataLength = mProgramNameBytes.length + mBytes.length;
        // One flag byte plus one WORD per pulse gives 1 + 2 * 18 = 37 bytes.
        int symbolLength = 1 + 2 * PULSES_PER_SYMBOL;
        
        out.write( GENERALIZED_DATA_BLOCK );
        // This counts the bytes after this DWORD: 14 bytes of fields, two 37-byte symbol
        // definitions, then the data. A 5-byte name with 100 program bytes gives 14 + 74 + 105 =
        // 193.
        writeDWord( out, 14 + 2 * symbolLength + dataLength );
        // Only the low 16 bits are written, so the caller keeps the pause at or below 0xffff.
        writeWord( out, mPause );
        writeDWord( out, 0 );                // no pilot symbols
        out.write( 0 );                      // pulses per pilot symbol
        out.write( 0 );                      // pilot symbols in the alphabet
        writeDWord( out, dataLength * 8 );   // one symbol a bit
        // This is the 1 bit's 18 pulses. The shorter 0 symbol is padded in writeSymbol.
        out.write( PULSES_PER_SYMBOL );
        out.write( 2 );                      // data symbols in the alphabet
        writeSymbol( out, ZERO_PULSES );
        writeSymbol( out, ONE_PULSES );
        
        for ( int i = 0; i < mProgramNameBytes.length; i++ )
        {
            int value = mProgramNameBytes[ i ];
            if ( i == mProgramNameBytes.length - 1 )
            {
                // The top bit marks the last name byte. readFile splits the name from the program
                // at the first byte with this bit set.
                value = value | 0x80;
            }
            out.write( value );
        }
        out.write( mBytes );
    }
    
    /**
     * Writes a symbol definition: each pulse starts with an edge.
     * 
     * @param out the output stream to write the symbol to.
     * @param pulses the lengths of the pulses in T-states.
     */
    private static void writeSymbol( OutputStream out, int[] pulses )
    throws IOException
    {
        out.write( 0 );
        for ( int i = 0; i < PULSES_PER_SYMBOL; i++ )
        {
            // Zero-length pulses pad the 0 symbol to the same 18 WORDs. In TZX a pulse of length 0
            // ends the symbol.
            writeWord( out, ( i < pulses.length ) ? pulses[ i ] : 0 );
        }
    }
    
    /**
     * Writes a little-endian WORD.
     * 
     * @param out the output stream to write to.
     * @param value the value to write.
     */
    private static void writeWord( OutputStream out, int value )
    throws IOException
    {
        // OutputStream.write(int) keeps only the low 8 bits, so no masking is needed.
        out.write( value );
        out.write( value >> 8 );
    }
    
    /**
     * Writes a little-endian DWORD.
     * 
     * @param out the output stream to write to.
     * @param value the value to write.
     */
    private static void writeDWord( OutputStream out, int value )
    throws IOException
    {
        writeWord( out, value );
        writeWord( out, value >> 16 );
    }
    
    /**
     * Reads a TZX file written by writeFile.
     * 
     * @param in the input stream to read the TZX file from.
     * @return the TZXZX81Block objects, one for each program.
     * @throws IOException if the file is not a TZX file or holds a block other
     *                     than a Generalized Data Block.
     */
    public static List readFile( InputStream in )
    throws IOException
    {
        DataInputStream dis = new DataInputStream( in );
        
        byte[] header = new byte[ 10 ];
        dis.readFully( header );
        // The header is 7 signature bytes, 0x1A, then the major and minor version, which are not
        // checked. ISO-8859-1 maps each byte to one char.
        if ( !new String( header, 0, 7, "ISO-8859-1" ).equals( SIGNATURE ) || header[ 7 ] != END_OF_TEXT )
        {
            throw new IOException( "Not a TZX file" );
        }
        
        List blocks = new ArrayList();
        
        int id;
        // The end of the stream ends the list. A file with only the header gives an empty list.
        while ( ( id = dis.read() ) != -1 )
        {
            if ( id != GENERALIZED_DATA_BLOCK )
            {
                throw new IOException( "Unsupported TZX block ID 0x" + Integer.toHexString( id ).toUpperCase() );
            }
            
            // As in write(), the length counts the bytes after the DWORD.
            byte[] block = new byte[ readDWord( dis ) ];
            dis.readFully( block );
            
            // The pause is at offset 0. The total data symbols follow the 4-byte pilot count and
            // the two one-byte counts at offsets 6 and 7, so they start at 8.
            int pause = ( block[ 0 ] & 0xff ) | ( block[ 1 ] & 0xff ) << 8;
            int totalSymbols = ( block[ 8 ] & 0xff ) | ( block[ 9 ] & 0xff ) << 8 |
                               ( block[ 10 ] & 0xff ) << 16 | ( block[ 11 ] & 0xff ) << 24;
            
            // The data stream is at the end of the block, one bit a symbol.
            int dataLength = ( totalSymbols + 7 ) / 8;
            // The byte count rounds up: 800 symbols give 100 bytes and 801 give 101.
            int dataOffset = block.length - dataLength;
            
            int nameLength = 0;
            // If no byte has the top bit set, the whole data becomes the name.
            while ( nameLength < dataLength && ( block[ dataOffset + nameLength ] & 0x80 ) == 0 )
            {
                nameLength++;
            }
            // The marked byte is part of the name. The min keeps the length within the data when
            // no byte was marked.
            nameLength = Math.min( nameLength + 1, dataLength );
            
            byte[] programNameBytes = new byte[ nameLength ];
            System.arraycopy( block, dataOffset, programNameBytes, 0, nameLength );
            // Clearing the marker returns the name bytes as they were given to the constructor.
            programNameBytes[ nameLength - 1 ] &= 0x7f;
            
            byte[] bytes = new byte[ dataLength - nameLength ];
            System.arraycopy( block, dataOffset + nameLength, bytes, 0, bytes.length );
            
            blocks.add( new TZXZX81Block( programNameBytes, bytes, pause ) );
        }
        
        return blocks;
    }
    
    /**
     * Reads a little-endian DWORD.
     * 
     * @param in the input stream to read from.
     * @return the value read.
     */
    private static int readDWord( DataInputStream in )
    throws IOException
    {
        byte[] value = new byte[ 4 ];
        in.readFully( value );
        
        return ( value[ 0 ] & 0xff ) | ( value[ 1 ] & 0xff ) << 8 |
               ( value[ 2 ] & 0xff ) << 16 | ( value[ 3 ] & 0xff ) << 24;
    }
}
