/*
 * Builds the menu fragment from a JSON description: the only registered entry yields a
 * ListMenuFragment whose arguments are the JSON converted to a Bundle.
 */
package com.ixvabex.android.reagepro.music.menu;

import com.ixvabex.android.lib.utils.JSONConverter;

import org.json.JSONObject;

public final class MenuFactory {

	private final static MenuInfo[] _menuInfos = {
		new MenuInfo("list"){
			AbstructMenuFragment createFragment(){
				return new ListMenuFragment();
			}
		}
	};
	
	public static AbstructMenuFragment create(JSONObject json){
		// Entry 0 is the only one, so the JSON never changes which fragment type is built.
		MenuInfo targetInfo = _menuInfos[0];
		AbstructMenuFragment f = targetInfo.createFragment();			
		f.setArguments(JSONConverter.toBundle(json));
		return f;
	}
	
	private static abstract class MenuInfo{
		String id;
		MenuInfo(String id){ this.id = id; };
		abstract AbstructMenuFragment createFragment();
	}
}
