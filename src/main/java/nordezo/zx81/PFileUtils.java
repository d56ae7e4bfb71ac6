/*
 * Command-line front end that loads a ZX81 P file into PFile and then does exactly one of three
 * things: writes it as a WAV sample file, plays it, or lists its BASIC program with optional
 * system variables, display and variables. main parses the flags, checks the file paths and picks
 * the action. usage prints help and exits, so nothing runs after a failed check.
 */
package nordezo.zx81;

import java.io.File;

/**
 * Command line utilities for ZX81 pFiles.
 */
public class PFileUtils
{
    public static void main( String[] args )
    {
        String pFileName = null;
        boolean outputSystem = false;
        boolean outputVariables = false;
        boolean outputDisplay = false;
        boolean dumpNumberValues = false;
        boolean play = false;
        String sampleFileName = null;
        String zx81Name = null;
        // Default rate for both writing and playing unless -r gives another.
        float sampleRate = 22050f;
        // A sine wave is the default; -q switches to a square wave.
        boolean squareWave = false;
        
        for ( int aPos = 0; aPos < args.length; aPos++ )
        {
            // Value-taking flags consume the following argument only when there is one; when such
            // a flag comes last it falls through to usage.
            if ( ( args[ aPos ].equals( "-pFile" ) || args[ aPos ].equals( "-p" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                pFileName = args[ aPos ];
            }                
            else if ( ( args[ aPos ].equals( "-sampleFile" ) || args[ aPos ].equals( "-f" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                sampleFileName = args[ aPos ];
            }                
            else if ( ( args[ aPos ].equals( "-sampleRate" ) || args[ aPos ].equals( "-r" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                // A value such as 44100 replaces the 22050 default.
                sampleRate = Float.parseFloat( args[ aPos ] );
            }                
            else if ( ( args[ aPos ].equals( "-zx81Name" ) || args[ aPos ].equals( "-z" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                // zx81Name may stay null, in which case PFile prints no program name when listing,
                // and the same value is passed on to the sample generator.
                zx81Name = args[ aPos ];
            }                
            else if ( args[ aPos ].equals( "-sysVars" ) || args[ aPos ].equals( "-s" ) )
            {
                outputSystem = true;
            }
            else if ( args[ aPos ].equals( "-vars" ) || args[ aPos ].equals( "-v" ) )
            {
                outputVariables = true;
            }
            else if ( args[ aPos ].equals( "-display" ) || args[ aPos ].equals( "-d" ) )
            {
                outputDisplay = true;
            }
            else if ( args[ aPos ].equals( "-numberValues" ) || args[ aPos ].equals( "-n" ) )
            {
                dumpNumberValues = true;
            }
            else if ( args[ aPos ].equals( "-play" ) )
            {
                play = true;
            }
            else if ( args[ aPos ].equals( "-square" ) || args[ aPos ].equals( "-q" ) )
            {
                squareWave = true;
            }
            else
            {
                // Any unrecognised argument prints help and exits with status -1.
                usage();
            }
        }
        
        // -p is the only required option.
        if ( pFileName == null )
        {
            usage();
        }
        
        File pFile = new File( pFileName );
        
        if ( ! pFile.exists() )
        {
            System.err.println( "P file " + pFile + " does not exist." );
            usage();
        }
        else if ( pFile.isDirectory() )
        {
            System.err.println( "Cannot list directory." );
            usage();
        }
            
        File sampleFile = null;

        if ( sampleFileName != null )
        {
            sampleFile = new File( sampleFileName );
        
            // An existing sample file is never overwritten; the run stops instead.
            if ( sampleFile.exists() )
            {
                System.err.println( "Sample file " + sampleFile + " already exists." );
                usage();
            }
        }
        
        try
        {
            PFile p = new PFile( pFile, zx81Name );
            
            // Writing a sample takes priority over -play, and -play over listing, so the listing
            // flags are ignored when -f or -play is given.
            if ( sampleFile != null )
            {
                p.writeSampleToFile( sampleRate, sampleFile, squareWave );
            }
            else if ( play )
            {
                p.play( sampleRate, squareWave );
                // Exits with status 0 as soon as playback returns.
                System.exit( 0 );
            }
            else
            {
                // The BASIC listing is always printed; the three flags only add sections to it.
                p.list( outputSystem, outputVariables, outputDisplay, dumpNumberValues );
            }
        }
        catch ( Exception exc )
        {
            System.err.println( "Error loading " + pFile + " : " + exc.getMessage() );
            
            exc.printStackTrace();
            
            // Any load, write or playback error ends the run with status -1 after the stack trace
            // is printed.
            usage();
        }
    }
    
    /**
     * Displays usage information.
     */
    private static void usage()
    {
        System.out.println( "Usage: " );
        System.out.println( "java " + PFileUtils.class.getName() );
        System.out.println( "  [ -play            ]             Play the file rather than listing." );
        System.out.println( "   {-pFile       |-p}  fileName    .P File name." );
        System.out.println( "  [{-sysVars     |-s}]             Output system variables." );
        System.out.println( "  [{-vars        |-v}]             Output program variables." );
        System.out.println( "  [{-display     |-d}]             Output display file." );
        System.out.println( "  [{-numberValues|-n}]             Dump number values in BASIC listing." );
        System.out.println( "  [{-sampleFile  |-f}  fileName]   The name of the file to write the sample to." );
        System.out.println( "  [{-sampleRate  |-r}  frequency]  The sample rate to be used (default is 22050Hz)." );
        System.out.println( "  [{-zx81Name    |-z}  name]       The name of the ZX81 file (not needed for list)." );
        System.out.println( "  [{-square      |-q}]             Output a square wave." );
        System.exit( -1 );
    }
}
