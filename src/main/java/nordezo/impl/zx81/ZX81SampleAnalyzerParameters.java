/*
 * Holds five integer tuning values for a ZX81 sample analyzer, stored by index in the Parameters
 * base class through the parallel KEYS and DEFAULTS tables. The no-argument constructor builds a
 * plain defaults instance. The other constructor passes such a defaults instance to the base and
 * then loads values from Properties under a key root made of the property key followed by the file
 * name. Renaming the file rebuilds that root through updatePropertyKeyRoot. Each typed getter and
 * setter just maps to its index.
 */
package nordezo.impl.zx81;

import java.util.Properties;

import nordezo.Parameters;

public class ZX81SampleAnalyzerParameters
       extends Parameters
{
 // Properties
 
 private final static int NOISE_THRESHOLD  = 0;
 private final static int MIN_GAP          = 1;
 private final static int MAX_GAP          = 2;
 private final static int MAX_WAVE_LENGTH  = 3;
 private final static int NUM_DATA_BYTES   = 4;

 /**
  * Order must match the index constants, so NOISE_THRESHOLD 0 reads ".noise" and NUM_DATA_BYTES 4
  * reads ".numDataBytes".
  */
 private static final String[] KEYS = 
 {
  ".noise"        ,
  ".minGap"       ,
  ".maxGap"       ,
  ".maxWaveLength",
  ".numDataBytes" ,
 };
 
 /**
  * Built-in defaults in the same order as KEYS; the max wave length default 13+5 evaluates to 18.
  */
 private static final int[] DEFAULTS = 
 {
  5    ,
  48   ,
  76   ,
  13+5 ,
  0    ,
 };

 // Instance Data

 String mFileRoot;
 /**
  * Stays null in an instance built by the no-argument constructor, which setFileName uses to
  * refuse renaming it.
  */
 String mFileName;
 ZX81SampleAnalyzerParameters mDefaults;

 // Constructors
  
 public ZX81SampleAnalyzerParameters()
 {
  // No file root or name is set and no Properties are read here.
  super( KEYS, DEFAULTS );
 }
 
 public ZX81SampleAnalyzerParameters( ZX81SampleAnalyzerParameters defaults,
                                      Properties props,
                                      String propertyKey,
                                      String fileName )
 {
  super( KEYS, defaults );
  // Both fields must be set before init, because init builds the key root from them.
  mFileRoot = propertyKey;
  mFileName = fileName;
  init( props );
 }
 
 private void init( Properties props )
 {
  // The two parts are joined with no separator, so root "zx81" and name "a.wav" give "zx81a.wav".
  init( props, mFileRoot+mFileName );
 }

 // Methods

 public boolean setFileName( String newValue )
 {
  boolean ret = false;

  // A null name marks the defaults-only instance.
  if( mFileName == null )
  {
   throw new IllegalArgumentException( "Cannot set filename on " +
                               "default analyzer parameters." );
  }

  if( newValue == null )
  {
   throw new IllegalArgumentException( "Cannot " +
                                       "set null filename." );
  }

  // An unchanged name returns false without touching the key root; otherwise the result is
  // whatever updatePropertyKeyRoot reports.
  if( !newValue.equals( mFileName ) )
  {
   mFileName = newValue;
   ret = updatePropertyKeyRoot( mFileRoot+mFileName );
  }

  return ret;
 }
      
 public String getPropertyKey()
 {   
  return mFileRoot + mFileName;
 }
 
 public String getFileName()
 {   
  return mFileName;
 }

 public boolean setNoiseThreshold( int newValue )
 {   
  return setValue( NOISE_THRESHOLD, newValue );
 }
 
 public boolean setMinGap( int newValue )
 {   
  return setValue( MIN_GAP, newValue );
 }
 
 public boolean setMaxGap( int newValue )
 {   
  return setValue( MAX_GAP, newValue );
 }
 
 public boolean setMaxWaveLength( int newValue )
 {   
  return setValue( MAX_WAVE_LENGTH, newValue );
 }
 
 public boolean setNumDataBytes( int newValue )
 {   
  return setValue( NUM_DATA_BYTES, newValue );
 }
 
 public int getNoiseThreshold()
 {   
  return getValue( NOISE_THRESHOLD );
 }
 
 /**
  * The isDefault array goes unchanged to the base getValue; the same pattern holds for every
  * overload below.
  */
 public int getNoiseThreshold( boolean[] isDefault )
 {   
  return getValue( NOISE_THRESHOLD, isDefault );
 }
 
 public int getMinGap()
 {   
  return getValue( MIN_GAP );
 }
 
 public int getMinGap( boolean[] isDefault )
 {   
  return getValue( MIN_GAP, isDefault );
 }
 
 public int getMaxGap()
 {   
  return getValue( MAX_GAP );
 }
 
 public int getMaxGap( boolean[] isDefault )
 {   
  return getValue( MAX_GAP, isDefault );
 }
 
 public int getMaxWaveLength()
 {   
  return getValue( MAX_WAVE_LENGTH );
 }
 
 public int getMaxWaveLength( boolean[] isDefault )
 {   
  return getValue( MAX_WAVE_LENGTH, isDefault );
 }
 
 public int getNumDataBytes()
 {   
  return getValue( NUM_DATA_BYTES );
 }
 
 public int getNumDataBytes( boolean[] isDefault )
 {   
  return getValue( NUM_DATA_BYTES, isDefault );
 }
}
