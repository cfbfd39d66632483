package com.ixvabex.android.reagepro.music.menu;

/**
 * Funktion for submenu 
 */
public interface ContainSubmenu{

	/**
	 * Funktion for submenu
	 */
	void subMenuItemClick(int position);
	
}
