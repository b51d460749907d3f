package TorneTix;

/**
 * Listener that receives progress messages.
 */
public interface ProgressSMTPListener
{
	
	/** Receives a message describing the current state.
	 * @param s The information about the state
	 */
	public void progressText(String s);
}
