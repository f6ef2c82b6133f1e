/*
 * Subclass of the cocos2d bitmap font atlas that callers build through the static create factory
 * and can cast to, as CoinsShelf does.
 */
package com.quarino.battlebow.labels;

import org.cocos2d.opengl.CCBitmapFontAtlas;

public class CCLabelBMFont extends CCBitmapFontAtlas{
	protected CCLabelBMFont(CharSequence characters, String atlasName) {
		super(characters, atlasName);
	}

	public static CCLabelBMFont create(CharSequence characters, String atlasName) {
		return new CCLabelBMFont(characters, atlasName);
	}
}
