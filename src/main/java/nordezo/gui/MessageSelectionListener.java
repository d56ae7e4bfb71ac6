package nordezo.gui;

public interface MessageSelectionListener
{
  public void messageSelected(int fileOffset, int fileLength);
}
