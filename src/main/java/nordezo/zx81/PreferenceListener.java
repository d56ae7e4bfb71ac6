package nordezo.zx81;

/**
 * Interface that receives notifications of preference updates.
 */
public interface PreferenceListener
{
    /**
     * Notification of preference change.
     * 
     * @param source the source of the preference updates.
     * @param key the key whose value has been updated.
     */
    public void preferenceUpdated( Object source, String key );
}
