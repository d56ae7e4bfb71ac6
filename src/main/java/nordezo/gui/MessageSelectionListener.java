/*
 * Callback run when a message is chosen, given its sample number and message number.
 */
package nordezo.gui;

public interface MessageSelectionListener
{
  public void messageSelected(int sampleNumber, int messageNumber);
}
