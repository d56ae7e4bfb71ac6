package nordezo.zx81;

import java.io.File;
import java.io.IOException;

/**
 * Class that knows how to persist preference details and notify interested
 * parties of updates.
 */
public class PreferenceAccessor
{
    /** The preferences object to store and retrieve data from. */
    private Preferences mPreferences;
    
    /** Who is updating the preferences. */
    private Object mAccessor;
    
    /**
     * Constructor to create a PreferenceAccessor.
     * 
     * @param accessor who is accessing the preferences.
     * @param preferences the object to store and retrieve data from.
     */
    public PreferenceAccessor( Object accessor, Preferences preferences )
    {
        // Every set call passes this accessor as the source, so listeners can tell which accessor
        // made a change.
        mPreferences = preferences;
        
        mAccessor = accessor;
    }
    
    /**
     * Adds a preference listener to the object.
     * 
     * @param l the listener to add.
     */
    public void addPreferenceListener( PreferenceListener l )
    {
        // Listeners are registered on the shared Preferences, so they hear changes made through
        // every accessor, not just this one.
        mPreferences.addPreferenceListener( l );
    }
    
    /**
     * Removes a preference linstener from the object.
     * 
     * @param l the listener to remove.
     */
    public void removePreferenceListener( PreferenceListener l )
    {
        mPreferences.removePreferenceListener( l );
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
        // The 10-second throttle lives in the shared Preferences. A recent save through another
        // accessor makes a non-forced save here do nothing.
        mPreferences.save( force );
    }
    
    /**
     * Returns the preferences associated with the specified key.
     * 
     * @param key the name of the preference to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public String get( String key, String defaultValue )
    {
        return mPreferences.get( key, defaultValue );
    }
    
    /**
     * Returns the preferences associated with the specified key.
     * 
     * @param key the name of the preference to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public boolean get( String key, boolean defaultValue )
    {
        return mPreferences.get( key, defaultValue );
    }
    
    /**
     * Returns the preferences associated with the specified key.
     * 
     * @param key the name of the preference to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public int get( String key, int defaultValue )
    {
        return mPreferences.get( key, defaultValue );
    }
    
    /**
     * Returns the preferences associated with the specified key.
     * 
     * @param key the name of the preference to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public float get( String key, float defaultValue )
    {
        return mPreferences.get( key, defaultValue );
    }

    /**
     * Returns the preferences associated with the specified key.
     * 
     * @param key the name of the preference to get.
     * @param defaultValue the value to return if there is not value in the 
     *                     preferences.
     * @return the preference value.
     */
    public File get( String key, File defaultValue )
    {
        // defaultValue must be non-null, because Preferences calls getAbsolutePath on it.
        return mPreferences.get( key, defaultValue );
    }
    
    /**
     * Sets the value of a preference.
     * 
     * @param key the name of the preference to set.
     * @param value the new value of the preference.
     */
    public void set( String key, String value )
    {
        // The success flag from Preferences.set is discarded here. A failed save shows up only as
        // a printed stack trace.
        mPreferences.set( mAccessor, key, value );
    }
    
    /**
     * Sets the value of a preference.
     * 
     * @param key the name of the preference to set.
     * @param value the new value of the preference.
     */
    public void set( String key, boolean value )
    {
        mPreferences.set( mAccessor, key, value );
    }

    /**
     * Sets the value of a preference.
     * 
     * @param key the name of the preference to set.
     * @param value the new value of the preference.
     */
    public void set( String key, int value )
    {
        mPreferences.set( mAccessor, key, value );
    }

    /**
     * Sets the value of a preference.
     * 
     * @param key the name of the preference to set.
     * @param value the new value of the preference.
     */
    public void set( String key, float value )
    {
        mPreferences.set( mAccessor, key, value );
    }
}
