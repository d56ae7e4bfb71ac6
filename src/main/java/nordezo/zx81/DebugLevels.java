/*
 * Reads the tape-converter debug switches and a start/end range from Preferences. A log writer is
 * opened only when at least one switch is true; otherwise mWriter stays null.
 */
package nordezo.zx81;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class encapsulating the various debug settings.
 */
public class DebugLevels
{
    public PrintWriter mWriter;
    
    public boolean mDebugWave;
    public boolean mDebugBit;
    public boolean mDebugByte;
    public boolean mDebugGeneral;
    public int mStart;
    public int mEnd;
    
    /**
     * Constructor to set up the debug levels.
     * 
     * @param prefs the preferences for settings of debug levels.
     */
    public DebugLevels( Preferences prefs )
    throws IOException
    {
        mDebugWave = prefs.get( "TapeConverter.debugWave", false );
        mDebugBit = prefs.get( "TapeConverter.debugBit", false );
        mDebugByte = prefs.get( "TapeConverter.debugByte", false );
        mDebugGeneral = prefs.get( "TapeConverter.debugGeneral", false );
        mStart = prefs.get( "TapeConverter.debugStart", 0 );
        // Without stored values the range runs from 0 through 999999999.
        mEnd = prefs.get( "TapeConverter.debugEnd", 999999999 );
        
        if ( mDebugWave || mDebugBit || mDebugByte || mDebugGeneral )
        {
            File f = new File( prefs.get( "TapeConverter.debugFile", "ZTCDebug.log" ) );
            // FileWriter truncates any existing log at this path, which defaults to ZTCDebug.log
            // relative to the working directory.
            mWriter = new PrintWriter( new FileWriter( f ) );
        }
    }
}
