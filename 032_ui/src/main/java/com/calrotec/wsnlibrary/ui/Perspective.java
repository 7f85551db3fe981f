package com.calrotec.wsnlibrary.ui;

/**
 * This class represents a perspective, which can be various configurations of views.
 */
public abstract class Perspective {

	/**
	 * Method that is called before the perspective becomes visible.
	 * Use it for initialization of the perspective.
	 * @param layout the layout for adding the views.
	 */
	public abstract void initPerspective(WorkspaceLayout layout);

	/**
	 * Method that is called after the configuration is loaded,
	 * if no configuration is loaded use it to load default views.
	 * @param layout the layout to add the views to.
	 */
	public abstract void loadDefaultViews(WorkspaceLayout layout);
	
	/**
	 * @return name of current perspective
	 */
	public abstract String getName();
	
	/**
	 * @param fileName the name of saved file. If fileName is null perspective name will be used
	 */
	public void setOpenedFileName(String fileName) {
		// The title is "name : file", or the name alone when the file is null.
		if (fileName != null) {
			Workspace.get().getMainFrame().setTitle(getName() + " : " + fileName);
		} else {
			Workspace.get().getMainFrame().setTitle(getName());
		}
	}
}
