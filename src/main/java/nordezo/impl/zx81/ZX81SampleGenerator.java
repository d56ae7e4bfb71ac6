/*
 * Turns one or more ZX81 programs (name bytes, data bytes and an optional pause after each) into
 * 8-bit signed mono audio, which play sends to a sound line and write saves as an audio file. The
 * constructors fill three parallel per-program arrays. convertToSample first counts bits to size
 * the buffer exactly and then encodes. Each bit becomes a burst of sine or squared waves, 9 for a
 * one and 4 for a zero, followed by silence. Silent leader and trailer stretches surround the
 * whole signal.
 */
package nordezo.impl.zx81;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import sinclair.basic.ZX81Translate;

import nordezo.SampleGenerator;
import nordezo.zx81.PFile;
import nordezo.zx81.TZXZX81Block;

public class ZX81SampleGenerator
                  implements SampleGenerator
{
 private byte[][] mProgramBytes;
 private int[] mProgramGaps;
 private byte[][] mProgramNameBytes;
 /**
  * Sample counts below are given at this rate and scaled by rate/22050 at encode time.
  */
 private final static double DEFAULT_SAMPLE_RATE = 22050.0;
 private final static int WAVE_LENGTH = 7;
 private final static int WAVE_AMPLITUDE = 127;
 /**
  * Phase step per sample, 2π/7, so one full sine period spans WAVE_LENGTH samples.
  */
 private static double WAVE_ANGLE;
 /**
  * Silent samples after each bit, before the first program and after the last, all at the default
  * rate.
  */
 private int mBitGap = 26;
 private int mLeader = 5000;
 private int mTrailer = 500;

 static
 {
  WAVE_ANGLE =
   2 * Math.PI / WAVE_LENGTH;
 }

 //
 // Constructors
 //

 public ZX81SampleGenerator( PFile pFile,
                             String programName ) 
 {
  mProgramBytes = new byte[1][];
  mProgramBytes[0] = pFile.getBytes();

  // With no gaps, the p < mProgramGaps.length checks add no pause after the single program.
  mProgramGaps = new int[0];

  mProgramNameBytes = new byte[1][];
  mProgramNameBytes[0] = 
   getZX81ProgramName( programName );
 }
 
 private byte[] getZX81ProgramName( String programName )
 {
  // Names are capped at 127 characters; a character with no ZX81 code (-1) throws.
  int length = Math.min( 127, programName.length() ); 
  byte[] result = new byte[length];
  for( int i = 0 ; i < length ; i++ )
  {
   int value = ZX81Translate.translateASCIIToZX81( programName.charAt(i) );
   if( value == -1 )
   {
    throw new IllegalArgumentException( "Error: program name contains " +
                                        "invalid characters: " +
                                         programName );
   }
   result[i] = (byte)(value);
  }

  return result;
 }

 /**
  * Arrays are used as given; names need at least as many entries as programData, while gaps may be
  * shorter.
  */
 public ZX81SampleGenerator( byte[][] programData,
                             byte[][] programNameBytes,
                             int[] programGaps )
 {
  mProgramBytes = programData;
  mProgramGaps = programGaps;
  
  mProgramNameBytes = programNameBytes;
  checkProgramNameBytes();
 }

 /**
  * Each element must be a TZXZX81Block, or the cast throws ClassCastException.
  */
 public ZX81SampleGenerator( List blocks )
 {
  mProgramBytes = new byte[blocks.size()][];
  mProgramGaps = new int[blocks.size()];
  mProgramNameBytes = new byte[blocks.size()][];
  
  for( int i = 0 ; i < blocks.size() ; i++ )
  {
   TZXZX81Block block = (TZXZX81Block)( blocks.get(i) );
   mProgramBytes[i] = block.getBytes();
   mProgramGaps[i] = block.getPause();
   mProgramNameBytes[i] = block.getProgramNameBytes();
  }

  checkProgramNameBytes();
 }

 private void checkProgramNameBytes()
 {
  for( int i = 0 ; i < mProgramNameBytes.length ; i++ )
  {
   // Longer names keep only their first 127 bytes.
   if( mProgramNameBytes[i].length > 127 )
   {
    byte[] newBytes = new byte[127];
    System.arraycopy( mProgramNameBytes[i],0,newBytes,0,127 );
    mProgramNameBytes[i] = newBytes;
   }
  }
 }

 //
 //  SampleGenerator interface Methods 
 //   
 
 @Override
 public void play( float frequency, boolean squareWave )
  throws LineUnavailableException
 {
  // Signed, big-endian 8-bit mono at the requested rate, matching the bytes convertToSample
  // produces.
  AudioFormat format = new AudioFormat(
                            frequency, 8, 1, true, true );
  
  DataLine.Info sourceInfo = new DataLine.Info( 
                                 SourceDataLine.class, 
                                 format );

  byte[] sample = convertToSample( frequency, squareWave );

  SourceDataLine line = 
   (SourceDataLine)(AudioSystem.getLine( sourceInfo ));
  line.open( format, 10000 );
  
  if( line.isControlSupported( FloatControl.Type.MASTER_GAIN ) )
  {
   FloatControl gainControl = 
    (FloatControl)line.getControl( FloatControl.Type.MASTER_GAIN );
   // Gain is set just under its maximum when the line supports it.
   gainControl.setValue( gainControl.getMaximum() - 0.01f );
  }
  
  line.start();
  line.write( sample, 0, sample.length );
  // drain blocks until the queued audio has played, so closing afterwards does not cut it off.
  line.drain();
  line.stop();
  line.close();
 }

 @Override
 public void write( float frequency, boolean squareWave, File sampleFile )
  throws IOException
 {
  AudioFormat format = new AudioFormat(
                            frequency, 8, 1, true, true );

  byte [] sample = convertToSample( frequency, squareWave );  

  // Wrap it in a "Audio Input Stream"
  ByteArrayInputStream bais = new ByteArrayInputStream( sample );
  AudioInputStream ais = new AudioInputStream( 
                             bais, format, sample.length ); 
 
  AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;

  // A matching extension, compared case-insensitively against the types AudioSystem offers for
  // this stream, picks the file type; otherwise WAVE is used.
  int extPos = sampleFile.getName().lastIndexOf(".");
  if( extPos != -1 ) 
  {
   String extension = sampleFile.getName().substring( extPos+1 );
   AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes( ais );
   for( int i = 0 ; i < types.length ; i++ )
   {
    if( extension.equalsIgnoreCase( types[i].getExtension() ) )
    {
     fileType = types[i];
     break;
    }
   }
  }

  AudioSystem.write( ais, fileType, sampleFile ); 
 }

 public byte[] convertToSample( double rate, boolean squareWave )
  throws IllegalArgumentException
 {
  int totalOnes   = 0;
  int totalZeros  = 0;
  int totalGap    = 0;
      
  for( int p = 0 ; p < mProgramBytes.length ; p++ )
  {
   for( int i = 0 ; i < mProgramBytes[p].length ; i++ )
   {
    // The byte is sign-extended, but the masks only test its low eight bits.
    int value = mProgramBytes[p][i];

    //  Count the eight bits of the value
    for( int mask = 0x80 ; mask > 0 ; mask >>= 1 )
    {
     if( ( value & mask ) != 0 )
     {
      totalOnes++;
     } 
     else
     {
      totalZeros++;
     }
    }
   }

   if( p < mProgramGaps.length )
   {
    totalGap += mProgramGaps[p];
   }

   for( int i = 0 ; i < mProgramNameBytes[p].length ; i++ )
   {
    int value = mProgramNameBytes[p][i];

    //  Count the eight bits of the value
    for( int mask = 0x80 ; mask > 0 ; mask >>= 1 )
    {
     if( ( value & mask ) != 0 )
     {
      totalOnes++;
     } 
     else
     {
      totalZeros++;
     }
    }
   }
  }
  
  // For example, 44100 gives mult 2.0, so every timing doubles.
  double mult = rate / DEFAULT_SAMPLE_RATE;

  // Example at 22050 with one data byte 0x80 and no name: 1 one and 7 zeros give (9+28)*7 = 259
  // wave samples, plus (8*26 + 5000 + 500) = 5708 silent samples, so 5967 in total.
  int totalSize = (int)((totalOnes*9 + totalZeros*4) * Math.ceil(WAVE_LENGTH*mult) +
                   ((totalOnes + totalZeros)*mBitGap + 
                   mLeader + mTrailer) * mult) +
                   (int)(totalGap*rate/1000);
  byte[] buffer = new byte[totalSize];

  // New arrays are zero-filled, so the skipped leader and the unwritten tail are silence.
  int pos = (int)(mLeader * mult);
  
  //  Then the name and data of each program

  for( int p = 0 ; p < mProgramBytes.length ; p++ )
  {
   for( int i = 0 ; i < mProgramNameBytes[p].length ; i++ )
   {
    int value = mProgramNameBytes[p][i];
    // The last name byte gets bit 7 set and every earlier one has it cleared, marking where the
    // name ends.
    if( i == ( mProgramNameBytes[p].length - 1 ) )
    {
     value = 0x80 | value;
    }
    else
    {
     value = 0x7f & value;
    }
    pos = writeByte( buffer, pos, value, mult, squareWave );
   }

   for( int i = 0 ; i < mProgramBytes[p].length ; i++ )
   {
    pos = writeByte( buffer, pos, mProgramBytes[p][i], mult, squareWave );
   }
   
   if( p < mProgramGaps.length )
   {
    // The pause is in milliseconds, so 1000 ms at 22050 skips 22050 zero samples.
    int gap = (int)( mProgramGaps[p] * rate / 1000.0 );
    pos += gap;
   }
  }

  return( buffer );
 }

 private int writeByte( byte buffer[], int pos, int value,
                        double mult, boolean squareWave )
 {
  for( int mask = 0x80 ; mask > 0 ; mask >>= 1 )
  {
   pos = writeBit( buffer, pos, value & mask, mult, squareWave );
   // The compound assignment truncates pos plus the scaled gap back to int.
   pos += mBitGap*mult;
  }

  return pos;
 }
  
 private int writeBit( byte buffer[], int pos, int bitValue,
                       double mult, boolean squareWave )
 {
  int waves = (bitValue!=0)?9:4;
  
  for( int p = 0 ; p < waves ; p++ )
  {
   // Steps of 1 write ceil(7*mult) samples per wave, and dividing w by mult keeps one sine period
   // per wave at any rate.
   for( float w = 0 ; w < WAVE_LENGTH*mult ; w+=1 )
   {
    byte val = (byte)(WAVE_AMPLITUDE*
                      Math.sin(WAVE_ANGLE*w/mult));
    if( squareWave )
    {
     // Negative samples map to -127, positive ones to 127, and zero stays 0.
     buffer[pos++] = (byte)((val<0)?-WAVE_AMPLITUDE:
                            (val>0)? WAVE_AMPLITUDE:
                                     0);
    }
    else
    {
     buffer[pos++] = val;
    }
   }
  }
  
  return pos;
 }
}
