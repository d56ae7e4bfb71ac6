package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.LineUnavailableException;

import sinclair.basic.ZX81Basic;
import sinclair.basic.ZX81SysVars;

import nordezo.SampleGenerator;
import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * Class to hold information about a ZX81 P file.
 */
public class PFile
{
    /** Contents of the P file. */
    private byte[] mFileBytes;
    
    /** The relative offset in the file where the variables start. */
    private int mVarsOffset;
    
    /** The relative offset in the file where the program starts. */
    private int mProgramOffset;
    
    /** The relative offset in the file where the variables end. */
    private int mVarsEndOffset;
    
    /** The relative offset in the file where the display file starts. */
    private int mDisplayOffset;
    
    /** The length of the P file. */
    private int mLength;
    
    /** The name of the ZX81 program. */
    private String mProgramName;
    
    /**
     * Constructor to create a PFile object.
     * 
     * @param pFile the P file to load.
     * @param programName the name of the ZX81 program. A name can only be 
     *                    from A to Z - characters other than this are not valid.
     */
    public PFile( File pFile, String programName )
    throws IOException
    {
        mProgramName = programName;
        
        FileInputStream fis = new FileInputStream( pFile );
        
        try
        {
            // The array is sized from available() and filled by a single read.
            mFileBytes = new byte[ fis.available() ];
        
            fis.read( mFileBytes );
        }
        finally
        {
            fis.close();
        }
        
        // initialize reads offsets from mFileBytes, so the bytes must be set before it runs.
        initialize();
    }

    /**
     * Constructor to create a PFile object.
     * 
     * @param fileBytes the contents of the P file.
     * @param programName the name of the ZX81 program. A name can only be 
     *                    from A to Z - characters other than this are not valid.
     */
    public PFile( byte[] fileBytes, String programName )
    {
        // The caller's array is kept as is, so later changes to it show up in this object.
        mFileBytes = fileBytes;
        
        mProgramName = programName;
        
        initialize();
    }
    
    /**
     * Initialize the P file object.
     */
    private void initialize()
    {
        // Program lines always start at this fixed offset in the file.
        mProgramOffset = 0x74;
        
        // Section boundaries come from the D_FILE, VARS and E_LINE system variables, each read as
        // 2 bytes.
        mDisplayOffset = ZX81SysVars.getVariableValueOffset( mFileBytes, ZX81SysVars.D_FILE, 2 );
        mVarsOffset = ZX81SysVars.getVariableValueOffset( mFileBytes, ZX81SysVars.VARS, 2 );
        mVarsEndOffset = ZX81SysVars.getVariableValueOffset( mFileBytes, ZX81SysVars.E_LINE, 2 );
        
        // A negative display offset falls back to VARS. The program listing then runs up to VARS
        // and the display range has zero length.
        if ( mDisplayOffset < 0 )
        {
            mDisplayOffset = mVarsOffset;
        }
        
        // The file length is taken as the E_LINE offset. Bytes after it are never written or
        // copied.
        mLength = mVarsEndOffset;
    }
    
    /**
     * Lists the contents of the P file.
     * 
     * @param outputSystem whether to list the system variables.
     * @param outputVariables whether to list the program variables.
     * @param outputDisplay whether to list the display file.
     * @param dumpNumberValues whether to dump number values in the BASIC listing.
     */
    public void list( boolean outputSystem, boolean outputVariables, boolean outputDisplay, boolean dumpNumberValues )
    {
        if ( mProgramName != null )
        {
            System.out.println( "Program name: '" + mProgramName + "'" );
        }
        
        if ( outputSystem )
        {
            listSystemVariables( true );
        }
    
        // The program is always listed; the other sections depend on their flags.
        listProgram( true, dumpNumberValues );
        
        if ( outputDisplay )
        {
            listDisplay( true );
        }
        
        if ( outputVariables )
        {
            listVariables( true );
        }
    }
    
    /**
     * Lists the contents of the system variables in P file.
     * 
     * @param print whether to print the contents of the system variables.  Note 
     *              that the system variables are always returned as a string.
     * @return the contents of the system variables as a string.
     */
    public String listSystemVariables( boolean print )
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "System variables:\n" );
        // System variables span from offset 0 up to SAVE_START.
        ZX81SysVars.dumpSystemVariables( mFileBytes, 0, ZX81SysVars.SAVE_START, sb );

        String result = sb.toString();
        
        if ( print ) System.out.println( sb );
        
        return result;
    }
    
    /**
     * Lists the contents of the program in the P file.
     * 
     * @param print whether to print the contents of the program.  Note 
     *              that the program is always returned as a string..
     * @return the contents of the program as a string.
     */
    public String listProgram( boolean print, boolean dumpNumberValues )
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "Basic program:\n" );
        ZX81Basic.dumpProgramLines( mFileBytes, mProgramOffset, mDisplayOffset, dumpNumberValues, sb );

        String result = sb.toString();
        
        if ( print ) System.out.println( sb );
        
        return result;
    }
    
    /**
     * Lists the contents of the display in the P file.
     * 
     * @param print whether to print the contents of the display.  Note 
     *              that the display is always returned as a string.
     * @return the contents of the display as a string.
     */
    public String listDisplay( boolean print )
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "Display:\n" );
        ZX81Basic.dumpDisplay( mFileBytes, mDisplayOffset, mVarsOffset, sb );

        String result = sb.toString();
        
        if ( print ) System.out.println( sb );
        
        return result;
    }

    /**
     * Lists the contents of the variables in the P file.
     * 
     * @param print whether to print the contents of the variables.  Note 
     *              that the variables are always returned as a string..
     * @return the contents of the variables as a string.
     */
    public String listVariables( boolean print )
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append( "Variables:\n" );
        ZX81Basic.dumpVariables( mFileBytes, mVarsOffset, mVarsEndOffset, sb );

        String result = sb.toString();

        if ( print ) System.out.println( sb );
        
        return result;
    }
    
    /**
     * Returns the total length of the P file.
     * 
     * @return the total length of the P file.
     */
    public int getTotalFileLength()
    {
        return mLength;
    }
    
    /**
     * Returns the end offset of the program.
     * 
     * @return the end offset of the program.
     */
    public int getProgramEndOffset()
    {
        // The program ends where the display file starts.
        return mDisplayOffset;
    }
    
    /**
     * Returns the end offset of the display file.
     * 
     * @return the end offset of the display file.
     */
    public int getDisplayEndOffset()
    {
        // The display file ends where the variables start.
        return mVarsOffset;
    }

    /**
     * Writes the P file tot he specified output stream.
     * 
     * @param output the output stream to write the P file to.
     */
    public void write( OutputStream output )
    throws IOException
    {
        // Writing is capped at the array length, so a file shorter than E_LINE suggests writes
        // only the bytes it has.
        output.write( mFileBytes, 0, Math.min( mLength, mFileBytes.length ) );
    }

    /**
     * Returns the byte at the specified position in the P file.
     * 
     * @param index the position of the byte to get.
     * @return the byte at the position.
     */
    public byte getByte( int index )
    {
        return mFileBytes[ index ];
    }

    /**
     * Returns the bytes from the file as an array.
     *
     * @return the bytes.
     */
    public byte[] getBytes()
    {
        // If mLength exceeds the loaded bytes, the tail stays zero. For example, mLength 100 with
        // 90 bytes leaves the last 10 as 0.
        byte[] result = new byte[ mLength ];
        
        System.out.println( "Length = " + mLength + " filebytes = " + mFileBytes.length );
        
        System.arraycopy( mFileBytes, 0, result, 0, Math.min( mLength, mFileBytes.length ) );
        
        return result;
    }

    /**
     * Writes the program to a WAV format file with the specified sample rate.
     * 
     * @param sampleRate the sample rate to write the samples at.
     * @param sampleFile the file to write the samples to.
     * @param squareWave whether to write square wave or sine wave.
     */
    public void writeSampleToFile( float sampleRate, File sampleFile,
                                   boolean squareWave )
    throws IOException
    {
        // mProgramName can be null when no name was given on the command line.
        SampleGenerator gen = new ZX81SampleGenerator( this, mProgramName );

        gen.write( sampleRate, squareWave, sampleFile );
    }

    /**
     * Plays the program.
     * 
     * @param sampleRate the sample rate to play at.
     * @param squareWave whether to write square wave or sine wave.
     */
    public void play( float sampleRate, boolean squareWave )
    throws LineUnavailableException
    {
        SampleGenerator gen = new ZX81SampleGenerator( this, mProgramName );

        gen.play( sampleRate, squareWave );
    }
}
