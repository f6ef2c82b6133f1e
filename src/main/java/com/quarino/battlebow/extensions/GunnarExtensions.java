/*
 * Static helpers for the game: named ccColor3B constants with role aliases, a channel-by-channel
 * colour comparison, a strict point-in-rectangle test, two level-driven scale curves, node size
 * and world-rectangle measurements, and small index, percent, angle and tier conversions. The
 * methods keep no state and can be called in any order; geometry helpers read the node's size,
 * scale and transform at call time.
 */
package com.quarino.battlebow.extensions;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class GunnarExtensions {
	/**
	 * Components are red, green, blue from 0 to 255; some entries share values, such as
	 * colorPaleYellow and colorCream or colorRose and colorBlush, so colorsEqual treats them as
	 * equal.
	 */
	public static final ccColor3B colorBlack = new ccColor3B(0, 0, 0);
	public static final ccColor3B colorWhite = new ccColor3B(255, 255, 255);

	public static final ccColor3B colorRed = new ccColor3B(255, 0, 0);
	public static final ccColor3B colorOrange = new ccColor3B(255, 144, 0);
	public static final ccColor3B colorYellow = new ccColor3B(255, 210, 0);
	public static final ccColor3B colorCyan = new ccColor3B(0, 222, 255);
	public static final ccColor3B colorLightPink = new ccColor3B(255, 166, 166);
	public static final ccColor3B colorMaroon = new ccColor3B(126,0,0);
	public static final ccColor3B colorLightBlue = new ccColor3B(166, 166, 255);
	public static final ccColor3B colorNavy = new ccColor3B(0, 0, 126);
	public static final ccColor3B colorBlue = new ccColor3B(0, 0, 180);
	public static final ccColor3B colorLightGreen = new ccColor3B(166, 255, 166);
	public static final ccColor3B colorDarkGreen = new ccColor3B(0, 126, 0);
	public static final ccColor3B colorPaleYellow = new ccColor3B(255, 255, 166);
	public static final ccColor3B colorCopper = new ccColor3B(204, 102, 0);
	public static final ccColor3B colorCream = new ccColor3B(255, 255, 166);
	public static final ccColor3B colorOlive = new ccColor3B(126, 126, 0);
	public static final ccColor3B colorLightMagenta = new ccColor3B(255, 166, 255);
	public static final ccColor3B colorPurple = new ccColor3B(126, 0, 126);
	public static final ccColor3B colorGray = new ccColor3B(126, 126, 126);
	public static final ccColor3B colorSilver = new ccColor3B(200, 200, 200);
	public static final ccColor3B colorMediumGray = new ccColor3B(166, 166, 166);
	public static final ccColor3B colorDarkGray = new ccColor3B(63, 63, 63);
	public static final ccColor3B colorMidGray = new ccColor3B(127,127,127);
	public static final ccColor3B colorRose = new ccColor3B(255,200,200);
	public static final ccColor3B colorLavender = new ccColor3B(200,200,255);
	public static final ccColor3B colorMint = new ccColor3B(200,255,200);
	public static final ccColor3B colorGold = new ccColor3B(255,230,120);
	public static final ccColor3B colorIvory = new ccColor3B(255,255,200);
	public static final ccColor3B colorOrchid = new ccColor3B(255,200,255);
	public static final ccColor3B colorSlate = new ccColor3B(166,166,166);
	public static final ccColor3B colorMagenta = new ccColor3B(255,155,255);
	public static final ccColor3B colorHotPink = new ccColor3B(255,128,164);
	public static final ccColor3B colorTan = new ccColor3B(190,148,87);
	public static final ccColor3B colorBlush = new ccColor3B(255,200,200);
	public static final ccColor3B colorBurgundy = new ccColor3B(96,0,0);
	public static final ccColor3B colorForest = new ccColor3B(0,96,0);
	public static final ccColor3B colorAmber = new ccColor3B(238,216,72);
	public static final ccColor3B colorUmber = new ccColor3B(184,103,60);
	public static final ccColor3B colorLime = new ccColor3B(0,255,0);
	public static final ccColor3B colorKhaki = new ccColor3B(240,230,140);

	// Damage numbers over enemies, critical hits, heals, hits taken by a player, and the screen
	// fade on a map change.
	public static final ccColor3B DAMAGE_COLOR = colorWhite;
	/**
	 * Each alias is the same object as its palette entry, so == matches it as well as colorsEqual.
	 */
	public static final ccColor3B CRIT_COLOR = colorOrange;
	public static final ccColor3B HEAL_COLOR = colorLime;
	public static final ccColor3B PLAYER_DAMAGE_COLOR = colorRed;
	public static final ccColor3B FADE_COLOR = colorBlack;


	/**
	 * Compares r, g and b separately, so two different objects with equal channels count as equal;
	 * a null on either side gives false, even when both are null.
	 */
	public static boolean colorsEqual(ccColor3B color, ccColor3B otherColor){
		if(color == null || otherColor == null)
			return false;
		if(color.r == otherColor.r && color.g == otherColor.g && color.b == otherColor.b)
			return true;
		return false;
	}

	/**
	 * All four edges are exclusive: with min (0,0) and max (10,10), (5,5) is inside but (0,5) and
	 * (10,5) are not; if min and max are swapped, no point passes.
	 */
	public static boolean isPointInBounds(CGPoint min_bounds, CGPoint max_bounds, CGPoint point){
		if(point.x > min_bounds.x && point.x < max_bounds.x && point.y > min_bounds.y && point.y < max_bounds.y)
			return true;
		return false;
	}

	// level-dependent minimum scale, never below 0.02
	public static float calcMinScale(float level) {
		// Levels below 1 count as 1; at level 1 the bracket is 0.5 - 5 + about 4.1, roughly -0.37,
		// giving 0.2 - 0.019, about 0.18, while the 1.1-based power term grows with level.
		float min_scale = (float) (0.2 + 0.05 * (-5+0.5*MathLib.max(level,1)+100*(MathLib.pow(1.1,0.8*MathLib.max(level,1)-30)/(0.5+MathLib.pow(1,0.8*MathLib.max(level,1)-30)))));
		min_scale = MathLib.max(min_scale, 0.02f);
		return min_scale;
	}

	// level-dependent scale, never below 0.1
	public static float calcLevelScale(float level) {
		// Levels below 1 count as 1 and the linear part leads early: level 1 gives about 0.105 and
		// level 10 about 0.58.
		float scale = (float) (0.1 * (0.5+0.5*MathLib.max(level, 1) + 100 * (MathLib.pow(1.3, 0.8*MathLib.max(level, 1) - 30) / (1 + MathLib.pow(1.21, 0.7*MathLib.max(level, 1) - 30)))));
		scale = MathLib.max(scale, 0.1f);
		return scale;
	}

	/**
	 * Uses only the node's own scaleX, so a node 100 wide at scale 0.5 reports 50 whatever its
	 * parents' scale.
	 */
	public static float getScaledWidth(CCNode node){
		return node.getContentSize().width*node.getScaleX();
	}

	public static float getScaledHeight(CCNode node){
		return node.getContentSize().height*node.getScaleY();
	}

	/**
	 * Times 1.5 minus 1, truncated toward zero: 4 gives 5, 3 gives 3.5 then 3, 0 gives -1.
	 */
	public static int expandIndex(int index){
		return (int)(index*(3f/2f) - 1f);
	}

	/**
	 * 0.5 gives -40 and 1 gives 10.
	 */
	public static float toPercentOffset(float percent){
		return percent*100 - 90;
	}

	/**
	 * Turns the counter-clockwise radian angle from the x axis into clockwise degrees from the y
	 * axis: (0,1) gives 0, (1,0) gives 90, (0,-1) gives 180.
	 */
	public static float getAngleFromPoint(CGPoint point){
		return (float) (90.0+-1.0*MathLib.toDegrees(CGPoint.ccpToAngle(point)));
	}

	/**
	 * Divides by 1.5, adds one and floors: 0 gives 1, 4 gives 3.67 and then 3.
	 */
	public static int computeTierCount(int growthItems){
		int shortenByTierOffset = 1;
		return (int) MathLib.floor((growthItems/(float)1.5)+shortenByTierOffset);
	}

	/**
	 * The size stays as getBoundingBox returns it, while the origin becomes the world position of
	 * the node's local (0,0) corner.
	 */
	public static CGRect getWorldBoundingBox(CCNode node){
		CGRect r = node.getBoundingBox();
		r.origin = node.convertToWorldSpace(0.0f, 0.0f);
		return r;
	}

}
