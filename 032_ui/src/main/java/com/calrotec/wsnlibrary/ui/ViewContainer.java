/*
 * Declares a public class with no fields or methods.
 */
package com.calrotec.wsnlibrary.ui;

public class ViewContainer {

}
