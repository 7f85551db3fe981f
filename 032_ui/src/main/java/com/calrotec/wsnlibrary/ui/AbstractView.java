package com.calrotec.wsnlibrary.ui;

import javax.swing.JComponent;

/**
 * <p>
 * Abstract implementation of {@link View} interface. All implementations of the above interface
 * should inherit this class to avoid multiple instantiations of view and simplify construction of
 * new views.
 * </p>
 * <p>
 * Simply derive view implementation class from this abstract class and implement method
 * {@link AbstractView#constructView()}, which will construct the whole view component structure.
 * </p>
 */
public abstract class AbstractView implements View {
  
  /** Internal view component */
  private transient JComponent component = null;

  /** Associated view block */
  private ViewBlock viewBlock = null;

  /**
   * Initializes view. This method should be used in all actions that manipulate the view
   * in workspace. Triggers creation of view components. This action is applied only
   * when getComponent was not called yet.
   */
  @Override
  public void init() {
    // The view is built once and reused until close() drops it; the next init or getComponent
    // builds it again.
    if (component == null) {
      component = constructView();
    }
  }

  /**
   * This action should construct the whole structure of view components.
   * 
   * @return The main panel of this view.
   */
  protected abstract JComponent constructView();

  /**
   * Always goes through init, so the result is never null unless constructView returns null.
   */
  public JComponent getComponent() {
    init();
    return component;
  }

  /**
   * The close of component is done only by removing the whole structure of components from the
   * workspace. The components can be restored when the view is re-selected again (getComponent is
   * called again).
   */
  @Override
  public void close() {
    // Only the component reference is dropped; the view block stays attached.
    component = null;
  }

  @Override
  public boolean isShowHeader() {
    return true;
  }

  /**
   * @return the viewBlock
   */
  public ViewBlock getViewBlock() {
    return viewBlock;
  }

  /**
   * @param viewBlock the viewBlock to set
   */
  public void setViewBlock(ViewBlock viewBlock) {
    this.viewBlock = viewBlock;
  }

}
