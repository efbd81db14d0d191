/*
 * Callback that gives a receiver a new action bar title string.
 */
package se.bradavo.fovea.connection;

public interface UpdateActionBarTitleInterface {

	public void updateActionBarTitle(String newTitle);
	
}
