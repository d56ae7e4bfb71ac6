package nordezo;

/**
 * Class containing a message to display.
 * 
 */
public class Message {
	
	/** Set to true if it's an error otherwise assume warning **/
	boolean mError = false;
	
	/** Index of the error or warning **/
	int mIndex;
	
	/** Text describing the message **/
	String mText;
	 
	/**
	 * Stores the values as given. Text is not checked for null and index is not range checked.
	 */
	public Message(boolean error, int index, String text) {
		this.mError = error;
		this.mIndex = index;
		this.mText = text;
	}
	 
	public boolean isError() {
		return mError;
	 }

	public int getIndex() {
		return mIndex;
	}

	public String getText() {
		return mText;
	}	 
}
