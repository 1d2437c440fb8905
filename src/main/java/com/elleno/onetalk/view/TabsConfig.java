/*
 * Shared tab styling constants: opaque ARGB colors for normal, selected and border states, plus
 * border width and text size numbers.
 */
package com.elleno.onetalk.view;

public class TabsConfig {
	public static final int COLOR_NORMAL_BG = 0xffffffff;
	public static final int COLOR_NORMAL_TEXT = 0xFF222222;
	public static final int COLOR_SELECT_BG = 0xFFF3F3F3;
	public static final int COLOR_SELECT_TEXT = 0xFF1C82D3;
	
	public static final int COLOR_BORDER = 0xFFDDDDDD;
	public static final int DIP_BORDER = 1;
	
	public static final int DIP_TEXT_SIZE = 14;
	
}
