/*
 * Static string tests for variable references, array syntax and numbers.
 */
package com.calrotec.wsnlibrary.structs.xml;

public class XMLChecker {
	public static boolean checkForVar(String str) {
		boolean b = false;
		if(str != null && str.length() >0){
			// A variable reference is any non-empty string starting with '$', e.g. "$len".
			if (str.charAt(0) == '$')
				b = true; 
		}
		return b;
	}
	
	public static boolean checkVarForArray(String str) {
		boolean b=false;
		// Finds '$' only after the first character, e.g. "a$b" is true but "$a" is false.
		if(str != null && str.indexOf("$")>0)
			b=true;
		return b;
	}
	
	public static String[] getArrayAndIndexFromVar(String str) {
		String[] rez=null;
		int arr=str.indexOf("[");
		// Expects a trailing ']': "buf[3]" gives {"buf","3"}, while a '[' at index 0 or none at
		// all returns the whole string.
		if(arr>0)
			rez=new String[]{str.substring(0, arr),str.substring(arr+1, str.length()-1)};
		else
			rez=new String[] {str};
		return rez;
	}
	
	public static boolean checkForNumber(String str) {
		boolean b = false;
		if(str != null && str.length() >0){
			char c = str.charAt(0);
			// Only the first character is checked, so "7abc" counts as a number and "-1" does not.
			if (c >= '0' && c <= '9') b = true;
		}
		return b;
	}
}
