package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class provides the means to store and access application 
 * preferences.  It knows how to persist preferences to a file and 
 * notifies interested parties of preference changes.
 * <p>
 * Access to the preferences is via a key-value pair model where the 
 * values have to be strings.
 */
public class Preferences
{
    /** The properties to be loaded, saved and accessed. */
    private Properties mProperties;
    
    /** The header line to write to the preferences file. */
    private String mFileHeader;

    /** The local file to store the properties in. */
    private File mPreferencesFile;
    
    /** The last time the preferences were saved. */
    private long mLastSaveTime = 0;
    
    /** The listeners that are interested in preference updates. */
    private Set mListeners = new HashSet();
    
    /**
     * Constructor to create the preferences and load them in from a file.
     * 
     * @param fileName the name of the file to store the preferences in.
     * @param fileHeader the header text for the preferences file
     */
    public Preferences( String fileName, String fileHeader ) 
    throws IOException
    {
        mFileHeader = fileHeader;
        
        mProperties = new Properties();
        
        // Initialize preferences from file.
        String userDir = System.getProperty( "user.dir" );
        
        // Without "user.dir", mPreferencesFile stays null: nothing is loaded and save() never
        // writes.
        if ( userDir != null )
        {
            mPreferencesFile = new File( userDir, fileName );

            if ( mPreferencesFile.exists() )
            {
                FileInputStream fis = new FileInputStream( mPreferencesFile );
                
                try
                {
                    // Properties.load reads ISO 8859-1, which matches the charset save() writes
                    // with.
                    mProperties.load( fis );
                }
                finally
                {
                    fis.close();
                }
            }
        }
    }
    
    /**
     * Returns the property associated with the specified key.
     * 
     * @param key the name of the property to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public String get( String key, String defaultValue )
    {
        return mProperties.getProperty( key, defaultValue );
    }

    /**
     * Returns the property associated with the specified key.
     * 
     * @param key the name of the property to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public boolean get( String key, boolean defaultValue )
    {
        // Only the exact text "true" after trimming counts as true, so "TRUE" or "yes" read as
        // false.
        return mProperties.getProperty( key, defaultValue + "" ).trim().equals( "true" );
    }

    /**
     * Returns the property associated with the specified key.
     * 
     * @param key the name of the property to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public int get( String key, int defaultValue )
    {
        try
        {
            // The value is not trimmed, so " 5" fails to parse and the default is returned. The
            // default itself always parses, so only a bad stored value reaches the catch.
            return Integer.parseInt( mProperties.getProperty( key, defaultValue + "" ) );
        }
        catch ( NumberFormatException exc )
        {
            // A key stored with an empty value falls back to the default silently; any other bad
            // value is reported.
            if ( mProperties.getProperty( key ) != null && mProperties.getProperty( key ).length() > 0 )
            {
                System.err.println( "Error: property " + key + 
                                    " value " + mProperties.getProperty( key ) + 
                                    " should be an integer" );
            }
    
            return defaultValue;
        }
    }

    /**
     * Returns the property associated with the specified key.
     * 
     * @param key the name of the property to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public float get( String key, float defaultValue )
    {
        try
        {
            return Float.parseFloat( mProperties.getProperty( key, defaultValue + "" ) );
        }
        catch ( NumberFormatException exc )
        {
            if ( mProperties.getProperty( key ) != null && mProperties.getProperty( key ).length() > 0 )
            {
                System.err.println( "Error: property " + key + 
                                    " value " + mProperties.getProperty( key ) + 
                                    " should be a floating point number" );
            }
    
            return defaultValue;
        }
    }

    /**
     * Returns the property associated with the specified key.
     * 
     * @param key the name of the property to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public File get( String key, File defaultValue )
    {
        // defaultValue must be non-null. A stored path is used as written, and a relative one
        // resolves against the working directory.
        return new File( mProperties.getProperty( key, defaultValue.getAbsolutePath() + "" ) );
    }

    /**
     * Sets the value of a preference.
     * 
     * @param source the source of the preference change.
     * @param key the name of the property to set.
     * @param value the new value of the property.
     */
    public boolean set( Object source, String key, String value )
    {
        String current = mProperties.getProperty( key );

        // value must be non-null. An unchanged value fires no event and triggers no save, and
        // still returns true.
        if ( value.equals( current ) )
        {
            return true;
        }
        
        mProperties.setProperty( key, value );
        
        // Listeners are notified before the save, so they see the change even if writing the file
        // then fails.
        firePreferenceUpdateEvent( source, key );
        
        try 
        { 
            // This save is not forced, so changes made within 10 seconds of the last save stay in
            // memory until a later or forced save.
            save( false ); 
        }
        catch ( IOException exc )
        {
            exc.printStackTrace();
            
            return false;
        }            
        
        return true;
    }
    
    /**
     * Sets the value of a preference.
     * 
     * @param source the source of the preference change.
     * @param key the name of the property to set.
     * @param value the new value of the property.
     */
    public void set( Object source, String key, boolean value )
    {
        set( source, key, value + "" );
    }

    /**
     * Sets the value of a preference.
     * 
     * @param source the source of the preference change.
     * @param key the name of the property to set.
     * @param value the new value of the property.
     */
    public void set( Object source, String key, int value )
    {
        set( source, key, value + "" );
    }

    /**
     * Sets the value of a preference.
     * 
     * @param source the source of the preference change.
     * @param key the name of the property to set.
     * @param value the new value of the property.
     */
    public void set( Object source, String key, float value )
    {
        set( source, key, value + "" );
    }

    /**
     * Saves the preference settings.  Unless forced, the settings are only 
     * saved if more than 10 seconds have passed since the last save.
     * 
     * @param force whether to force a save rather than wait 10 seconds.
     */
    public void save( boolean force ) 
    throws IOException
    {
        if ( mPreferencesFile != null )
        {
            long currentTime = System.currentTimeMillis();
            
            // The first save always writes, because mLastSaveTime starts at 0.
            if ( force || mLastSaveTime == 0 || ( currentTime - mLastSaveTime > 10000 ) )
            {
                // Copying into a TreeMap writes keys in sorted order, so the file layout is stable
                // between saves.
                TreeMap tm = new TreeMap();
        
                tm.putAll( mProperties );
        
                // FileWriter replaces the whole file on every save.
                PrintWriter writer = new PrintWriter( new FileWriter( mPreferencesFile, StandardCharsets.ISO_8859_1 ) );
        
                writer.println( "# " + mFileHeader ); 
                writer.println( "# " + new Date().toString() );
        
                for ( Iterator i = tm.entrySet().iterator(); i.hasNext(); )
                {
                    // Properties.load treats a backslash as an escape, so each one is doubled.
                    // C:\tmp is written as C:\\tmp and loads back as C:\tmp.
                    Map.Entry e = (Map.Entry)i.next();
            
                    // Escape single backslashes with double backslashes.
                    writer.println( e.getKey() + "=" + ((String)e.getValue()).replaceAll( "\\\\", "\\\\\\\\" ) );
                }
        
                writer.flush();
                writer.close();
        
                // PrintWriter does not throw on write errors; checkError is the only way a failed
                // write is detected.
                if ( writer.checkError() )
                {
                    throw new IOException( "Error writing " + mPreferencesFile );
                }
        
                // The time is recorded only after a successful write, so a failed save is retried
                // on the next call.
                mLastSaveTime = currentTime;
            }
        }
    }

    /**
     * Adds a preference listener to the set.
     * 
     * @param l the listener to add.
     */
    public void addPreferenceListener( PreferenceListener l )
    {
        // A HashSet ignores a listener added twice, and notification order is not defined.
        mListeners.add( l );
    }
    
    /**
     * Removes a preference listener from the set.
     * 
     * @param l the listener to remove.
     */
    public void removePreferenceListener( PreferenceListener l )
    {
        mListeners.remove( l );
    }
    
    /**
     * Fires off a preference updated event to all interested parties.
     * 
     * @param source the originator of the preference change.
     * @param key the key who's value has changed.
     */
    public void firePreferenceUpdateEvent( Object source, String key )
    {
        // The HashSet iterator is fail-fast, so a listener must not add or remove listeners from
        // inside preferenceUpdated.
        Iterator i = mListeners.iterator();
        
        while ( i.hasNext() )
        {
            ((PreferenceListener)i.next()).preferenceUpdated( source, key );
        }
    }
}
