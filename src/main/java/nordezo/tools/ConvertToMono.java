/*
 * Command-line tool that turns each WAV input into an 8-bit signed big-endian mono WAV in an
 * output directory, showing progress in a small AWT window. main parses and checks the arguments,
 * then the constructor builds the window, runs every conversion on the calling thread and disposes
 * the window when done. convertToMono reads all frames, reduces each one to a single signed byte
 * taken from the most significant byte of a chosen channel, and writes the result at the input's
 * sample rate. usage prints help and ends the process, so any argument check or conversion error
 * stops the run.
 */
package nordezo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;

import nordezo.gui.ProgressBar;

/**
 * Command line program to convert a stereo WAV file to mono.
 */
public class ConvertToMono
implements WindowListener
{
    /**
     * The window shows the current file name above a progress bar; closing it ends the process
     * through windowClosing, even mid-conversion.
     */
    private Frame mFrame = new Frame( "WAV File Mono Converter" );
    private Label mFileNameLabel;
    private ProgressBar mProgressBar;
    
    public static final String FRAME_ICON_FILE = "/images/TapeConverterFrameIcon.gif";

    /**
     * Main method.
     */
    public static void main( String[] args )
    {
        String input = "";
        String output = "";
        boolean overwrite = false;
        boolean leftOnly = false;
        boolean rightOnly = false;

        for ( int aPos = 0; aPos < args.length; aPos++ )
        {
            // Value-taking options consume the next argument only when one is left, so a trailing
            // "-i" with nothing after it falls through to usage.
            if ( ( args[ aPos ].equals( "-input" ) || args[ aPos ].equals( "-i" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                input = args[ aPos ];
            }
            else if ( ( args[ aPos ].equals( "-output" ) || args[ aPos ].equals( "-o" ) ) && aPos + 1 < args.length )
            {
                aPos++;
                output = args[ aPos ];
            }
            else if ( ( args[ aPos ].equals( "-overwrite" ) || args[ aPos ].equals( "-y" ) ) && aPos < args.length )
            {
                overwrite = true;
            }
            else if ( args[ aPos ].equals( "-left" ) && ! rightOnly )
            {
                // When -right was already given this branch is not taken, so -left after -right
                // reaches usage and exits; the same holds for -right after -left.
                leftOnly = true;
            }
            else if ( args[ aPos ].equals( "-right" ) && ! leftOnly )
            {
                rightOnly = true;
            }
            else
            {
                // Any unrecognised argument prints help and exits with status -1, so parsing never
                // continues past it.
                usage();
            }
        }

        File inputFile = new File( input );

        // The input may be a single file or a directory of WAV files; either way it must exist.
        if ( ! inputFile.exists() )
        {
            System.err.println( "File " + inputFile + " does not exist." );
            usage();
        }

        File outputDir = new File( output );

        // Outputs are written only into an existing directory; it is never created here.
        if ( ! outputDir.exists() || ! outputDir.isDirectory() )
        {
            System.err.println( "File " + outputDir + " is not directory." );
            usage();
        }

        // All the work happens inside the constructor; main returns once it finishes.
        new ConvertToMono( inputFile, outputDir, overwrite, leftOnly, rightOnly );
    }
    
    /**
     * Private constructor.
     * 
     * @param inputFile the file to process.
     * @param outputDir the output directory to create the file in.
     * @param overwrite whether to overwrite existing files or not.
     * @param leftOnly whether only the left channel should be used for the mono stream output.
     * @param rightOnly whether only the right channel should be used for the mono stream output.
     */
    private ConvertToMono( File inputFile, File outputDir, 
                           boolean overwrite,
                           boolean leftOnly, boolean rightOnly )
    {
        mFrame.addWindowListener( this );
        mFrame.setLayout( new BorderLayout() );

        Image iconImage = new ImageIcon( getClass().getResource( FRAME_ICON_FILE ) ).getImage();
        mFrame.setIconImage( iconImage );

        mFileNameLabel = new Label( "", Label.CENTER );
        mFrame.add( "North", mFileNameLabel );
        mFileNameLabel.setSize( 400, 50 );

        mProgressBar = new ProgressBar( Color.cyan );
        mProgressBar.setPercentageText( false );
            
        mFrame.add( "Center", mProgressBar );
        mProgressBar.setSize( 400, 50 );

        mFrame.pack();
        mFrame.setVisible( true );
    
        if ( inputFile.isDirectory() )
        {
            // list() returns bare names, so each one is resolved against the directory before
            // conversion.
            String[] files = inputFile.list();
            
            // The counter i + 1 and the total count every directory entry, including non-WAV ones,
            // so "Converting 2/5" can appear even when fewer than five files get converted.
            for ( int i = 0; i < files.length; i++ )
            {
                // Matching is case-insensitive, so ".WAV" files are included.
                if ( files[ i ].toLowerCase().endsWith( ".wav" ) )
                {
                    File conv = new File( inputFile, files[ i ] );
                    mFileNameLabel.setText( "Converting " + ( i + 1 ) + "/" + 
                                            files.length + ": " + conv );
                     convertToMono( conv, outputDir, overwrite, leftOnly, rightOnly );
                }                    
            }
        }
        else
        {
            mFileNameLabel.setText( "Converting " + inputFile );
            convertToMono( inputFile, outputDir, overwrite, leftOnly, rightOnly );
        }

        // Reached only when every conversion returned normally, since a failed conversion exits
        // through usage.
        mFrame.dispose();
    }
    
    /**
     * Converts a stereo signal to a mono signal.
     * 
     * @param inputFile the file to process.
     * @param outputDir the output directory to create the file in.
     * @param overwrite whether to overwrite existing files or not.
     * @param leftOnly whether only the left channel should be used for the mono stream output.
     * @param rightOnly whether only the right channel should be used for the mono stream output.
     */
    private void convertToMono( File inputFile, File outputDir, 
                                boolean overwrite,
                                boolean leftOnly, boolean rightOnly )
    {
        String inputFileName = inputFile.getName();
        // The last six characters (a two-character tag plus ".wav") are replaced with ".A.wav"
        // when the tag is "_0" and with ".B.wav" otherwise; for example "tape_0.wav" (length 10)
        // keeps "tape" and becomes "tape.A.wav", while "tape_1.wav" becomes "tape.B.wav".
        String outputFileName = inputFileName.substring( 0, inputFileName.length() - 6 ) +
                                ( ( inputFileName.substring( inputFileName.length() - 6, inputFileName.length() - 4 ).equals( "_0" ) ) ? ".A.wav" : ".B.wav" );
        
        File outputFile = new File( outputDir, outputFileName );

        // An existing output is skipped with a message unless overwrite is set, and a directory
        // batch then carries on with the next file.
        if ( outputFile.exists() && ! overwrite )
        {
            System.err.println( "Output file " + outputFile + " already exists." );
            return;
        }

        try
        {
            // Buffering provides the mark/reset support that AudioSystem.getAudioInputStream may
            // need while it probes the file format.
            InputStream in = new BufferedInputStream( new FileInputStream( inputFile ) );

            AudioInputStream ais = AudioSystem.getAudioInputStream(in);

            AudioFormat inputFormat = ais.getFormat();
            int channels = inputFormat.getChannels();
            boolean bigEndian = inputFormat.isBigEndian();
            boolean unsigned = inputFormat.getEncoding().equals( AudioFormat.Encoding.PCM_UNSIGNED );
            
            int frameSize = inputFormat.getFrameSize();
            
            // available() is taken as the byte count of the audio data; dividing by frameSize
            // gives the frame count, which sizes monoData at one output byte per frame.
            int numberOfSamples = ais.available() / frameSize;
         
            // Bytes per single-channel sample; for example 16-bit stereo has a frameSize of 4, so
            // sampleSize is 2.
            int sampleSize = frameSize / channels;

            byte[] monoData = new byte[ numberOfSamples ];
            
            // Each pass reads up to 200000 frames and then updates the progress bar once.
            byte[] buffer = new byte[ 200000 * frameSize ];
            
            int dataPos = 0;
            
            int numRead = ais.read( buffer );
            
            System.out.println( "Number of channels: " + channels + 
                                " samplesize " + sampleSize + " framesize " + frameSize );
            
            while ( numRead != -1 )
            {
                for ( int pos = 0; pos < numRead; pos += frameSize )
                {
                    int value = 0;
                    
                    for ( int c = 0; c < channels; c++ )
                    {
                        int cval = 0;
                        
                        if ( sampleSize == 1 )
                         {
                            // 8-bit unsigned samples are centred by subtracting 128, which maps
                            // 0..255 to -128..127; signed 8-bit bytes are used as they are.
                            cval = ( unsigned ? ( buffer[ pos + c * sampleSize ] & 0xFF ) - 128 : buffer[ pos + c * sampleSize ] );
                        }
                        else
                        {
                            // Wider samples keep only their most significant byte, read as signed:
                            // the first byte of the sample when big-endian, the last byte when
                            // little-endian. For 16-bit little-endian stereo, channel 1 of the
                            // frame at pos reads buffer[pos + 2 - 1 + 2] = buffer[pos + 3].
                            cval = ( bigEndian ? buffer[ pos + c * sampleSize ] : buffer[ pos + sampleSize - 1 + c * sampleSize ] );
                        }
                        
                        // With -left only channel 0 is kept and with -right only channel 1; for a
                        // mono input with -right, value stays 0 in every frame.
                        if ( leftOnly )
                        {
                            if ( c == 0 )
                            {
                                value = cval;
                            }
                        }
                        else if ( rightOnly )
                        {
                            if ( c == 1 )
                            {
                                value = cval;
                            }
                        }
                        else if ( Math.abs( cval ) > Math.abs( value ) )
                        {
                            // Without a channel option the channel with the larger magnitude wins
                            // and ties keep the earlier channel; for example left -20 and right 15
                            // give -20.
                            value = cval;
                        }
                    }
                    
                    // The cast keeps the low 8 bits, and every value computed above already fits
                    // in -128..127.
                    monoData[ dataPos++ ] = (byte)value;
                }
                
                // Percentage of frames converted so far; for example 50000 of 200000 frames gives
                // 25.
                int percentage = (int)( ( (float)dataPos / (float)numberOfSamples ) * 100.0 );
                mProgressBar.setBarText( "Converted " + dataPos + " / " + numberOfSamples + 
                                         " = " + percentage + "%" );
                mProgressBar.setCurrentValue( percentage );

                numRead = ais.read( buffer );
            }            
            
            // Sample rate copied from the input, 8 bits, 1 channel, signed, big-endian, matching
            // the signed bytes stored in monoData.
            AudioFormat outputFormat = new AudioFormat( inputFormat.getSampleRate(), 8, 1, true, true );

            OutputStream out = new FileOutputStream( outputFile );
        
            ByteArrayInputStream bais = new ByteArrayInputStream( monoData );
        
            // The length is given in frames; with one byte per frame it equals the byte count.
            AudioInputStream aisOut = new AudioInputStream( bais, outputFormat, monoData.length );
        
            AudioSystem.write( aisOut, AudioFileFormat.Type.WAVE, out );
        
            // Both streams are closed only on success, because on an exception usage() ends the
            // process.
            in.close();
            out.close();
        }
        catch ( Exception exc )
        {
            System.err.println( "Error processing " + inputFile + " : " + exc.getMessage() );
            
            exc.printStackTrace();
            
            // A failure ends the whole run, including any files still left in a directory batch.
            usage();
        }    
    }
    
    /**
     * Displays usage information for this tool.
     */
    private static void usage()
    {
        System.out.println( "Usage: " );
        System.out.println( "java " + ConvertToMono.class.getName() );
        System.out.println( "   {-input  | -i} {fileName|directoryName}  The name of the .WAV file or directory to process." );
        System.out.println( "   {-output | -o} directoryName             The name of the output directory." );
        System.out.println( "   [-overwrite | -y]                        Overwrite existing output files." );
        System.exit( -1 );
    }

    /**
     * Closing the window exits at once with status 0 and abandons any conversion still in
     * progress.
     */
    public void windowClosing( WindowEvent evt )
    {
        mFrame.dispose();

        System.exit( 0 );
    }

    public void windowClosed( WindowEvent evt )
    {
    }

    public void windowActivated( WindowEvent evt )
    {
    }

    public void windowDeactivated( WindowEvent evt )
    {
    }

    public void windowDeiconified( WindowEvent evt )
    {
    }

    public void windowIconified( WindowEvent evt )
    {
    }

    public void windowOpened( WindowEvent evt )
    {
    }
}
