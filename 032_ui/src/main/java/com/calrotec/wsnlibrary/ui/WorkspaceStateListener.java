/*
 * Callback interface whose single method receives a Workspace instance.
 */
package com.calrotec.wsnlibrary.ui;

public interface WorkspaceStateListener {
	public void workspaceInited(Workspace workspace);
}
