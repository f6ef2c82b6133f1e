/*
 * A menu that can be laid out in a row or column and, once given non-empty bounds, dragged with
 * the finger and left to coast. A tick scheduled every 0.03 seconds moves the menu by its velocity
 * while no touch is tracked, then measures a new velocity from the node's movement while one is.
 * The touch handlers select items; after the finger travels a threshold distance they move the
 * menu instead. Each movement ends in clampToBounds, and the inherited CCMenu state decides which
 * path runs.
 */
package com.quarino.battlebow.loadout;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.MathUtils;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.javolution.MathLib;

public class CCMenuAdvanced extends CCMenu {

	/**
	 * Boundaries the menu position is clamped to
	 */
	CGRect bounds;

	/**
	 * Distance from first touch after which the menu starts moving
	 */
	float dragThreshold;
	/**
	 * Path length the finger has travelled since the touch began, summed over each move step;
	 * ccTouchesBegan resets it.
	 */
	float dragDistance;

	/**
	 * Velocity for paning the menu
	 */
	CGPoint velocity;
	// Last position, used for velocity calculation
	CGPoint lastPosition;
	/**
	 * Last touch in GL coordinates, updated on every move so each step applies only its own delta.
	 */
	CGPoint lastTouch;
	private boolean locked;

	public CCMenuAdvanced(CCMenuItem... menuItems) {
		super(menuItems);
		init(menuItems);
	}

	public static CCMenuAdvanced create() {
		// A null varargs array makes init skip the vertical alignment.
		return new CCMenuAdvanced(null);
	}

	public void layoutVertically(float padding, boolean from_top){
		// Starting at -padding leaves n − 1 gaps for n items. Example: two items 40 high with
		// padding 10 give a height of 90; without from_top the centers land at 20 and 70, with
		// from_top at 70 and 20.
		float width= 0.0f;
		float height = -padding;

		for( CCNode item : menuItems ) {
			if( item != null ) {
				height += item.getContentSize().height * item.getScaleY() + padding;
				width = MathLib.max(item.getScaleX()* item.getContentSize().width, width);
			}					
		}		
		this.setContentSize(CGSize.make(width, height));

		// Without from_top, y grows, so the first item gets the lowest y. In the example above,
		// centers are at 20 and 70, with from_top at 70 and 20.
		float y = from_top ? height : 0.0f;
		for( CCNode item : menuItems ) {
			if( item != null ) {							
				CGSize s = item.getContentSize();
				if (!from_top)
					y += s.height * item.getScaleY();
				// Each item is centered horizontally within the widest item's width.
				item.setPosition(CGPoint.ccp(width/2,  y - (s.height * item.getScaleY()) / 2  ));
				if(!from_top)
					y	+= padding;
				else
					y -= s.height * item.getScaleY() + padding;
			}					
		}		
		//Don't align one item to the very bottom
		if(menuItems.size() ==1){
			menuItems.get(0).setPosition(CGPoint.ccp(width/2, height/2));
		}
	}

	protected void init(CCMenuItem... menuItems) {
		setRelativeAnchorPoint(true);
		// An empty rectangle switches off both dragging and clamping until bounds is given a size.
		bounds = CGRect.make(0, 0, 0, 0);
		dragThreshold = 30;
		this.velocity = CGPoint.ccp(0, 0);

		if (menuItems != null) {
			alignItemsVertically();
		}

		// The scheduler passes the elapsed time to tick, which hands it to applyPhysics and
		// updateVelocity.
		schedule("tick", 0.03f);
	}	

	public void alignItemsHorizontallyWithPadding(float padding) {
		layoutHorizontally(padding, true);
	}

	public void alignItemsVerticallyWithPadding(float padding) {
		layoutVertically(padding, true);
	}

	public void applyPhysics(float delta) {
	
			// Physics runs only while no touch is tracked, so coasting never moves the menu during
			// a drag.
			if(state == CCMenu.MenuState.kMenuStateWaiting) {
				
				// Each velocity component is limited to ±1000 per second; at a 0.03-second tick, a
				// velocity of 333 moves the menu 10 units.
				velocity =	CGPoint.ccpClamp(velocity, CGPoint.ccp(-1000,-1000),CGPoint.ccp(1000,1000));				
				CGPoint nextPosition = CGPoint.ccpMult(velocity, delta);
				
				setPosition(CGPoint.ccpAdd(getPosition(), nextPosition));		
					
				clampToBounds();		
			}		
	}

	public void clampToBounds() {
		if(!CGRect.isEmptyRect(bounds)) {

			
			// Rectangle of the current menu position
			CGRect current = getBoundingBox();

			// Top-right corner of the menu's bounding box; the clamp below works on this corner.
			CGPoint currentPoint = CGPoint.ccp(current.origin.x + current.size.width, current.origin.y + current.size.height);

			CGSize size = current.size;
			CGSize bottomUpSize = CCDirector.sharedDirector().winSize();
			// A menu narrower than the window is not clamped. It is placed at half the window
			// width, with y at the window height minus the bounds height.
			if (size.width < bottomUpSize.width){
				// re-align in horizontal axis
				float posX = bottomUpSize.width * .5f;
				float posY = bottomUpSize.height - bounds.size.height;
				setPosition(posX, posY);
			}
			else{

				// Just clamp the needed bounds
				float minX = bounds.origin.x + bounds.size.width;
				float maxX = bounds.origin.x + MathLib.max(size.width, bounds.size.width);
				float minY = bounds.origin.y + bounds.size.height;
				float maxY = bounds.origin.y + MathLib.max(size.height, bounds.size.height);

				CGPoint nextPoint = CGPoint.ccp(
						MathUtils.clamp(currentPoint.x, minX, maxX),
						MathUtils.clamp(currentPoint.y, minY, maxY));

				CGPoint delta = CGPoint.ccpSub(nextPoint, currentPoint);

				setPosition(CGPoint.ccpAdd(getPosition(), delta));
			}
		}

	}

	public void layoutHorizontally(float padding, boolean from_left){
		//update positions of our children

		float height = 0.0f;
		// Same scheme as layoutVertically. With from_left false, x starts at the full width and
		// walks left, so the first item ends up rightmost.
		float width= -padding;
		for( CCNode item : menuItems ) {
			if( item != null ) {
				width += item.getContentSize().width * item.getScaleX() + padding;
				height = MathLib.max(item.getScaleY() * item.getContentSize().height, height);
			}					
		}

		this.setContentSize(CGSize.make(width, height));

		float x = from_left ? 0.0f : width;
		for( CCNode item : menuItems ) {
			if( item != null ) {							
				CGSize s = item.getContentSize();
				CGPoint pos = CGPoint.ccp(s.width*item.getScaleX()/2 + x,height/2);
				if(!from_left)
					pos.x = x-(s.width*item.getScaleX()/2);
				item.setPosition(pos);
				if(from_left)
					x	+= s.width*item.getScaleX() + padding;
				else
					x -= s.width*item.getScaleX() + padding;
			}					
		}		
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {

		// Only a touch that lands on an item is claimed and starts tracking; a touch on empty
		// space returns false and cannot drag the menu.
		if( state == CCMenu.MenuState.kMenuStateWaiting && visible_ && !locked ) {


			dragDistance = 0;

			CGPoint point = CGPoint.ccp(event.getX(), event.getY());
			// convertToGL turns the view coordinate into cocos2d GL coordinates with y pointing
			// up, matching the node's positions.
			lastTouch = CCDirector.sharedDirector().convertToGL(point);

			CCMenuItem hitItem = itemForTouch(event);
			setSelectedItem(hitItem);
			if(getSelectedItem() != null) {
				getSelectedItem().selected();
				state = CCMenu.MenuState.kMenuStateTrackingTouch;
				return true;
			}		

		}

		return false;

	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event){
		if(state == CCMenu.MenuState.kMenuStateTrackingTouch) {

			CCMenuItem currentItem;
			currentItem = itemForTouch(event);

			// While the finger is over no item, nothing is dragged and the move is not reported as
			// handled.
			if(currentItem != null) {
				if(currentItem != getSelectedItem()) {
					if(getSelectedItem() != null) {
						getSelectedItem().unselected();

					}
					setSelectedItem(currentItem);
					getSelectedItem().selected();
				}

				//Drag the menu around once the touch moved far enough
				if(!CGRect.isEmptyRect(bounds)) {

					CGPoint point = CGPoint.ccp(event.getX(), event.getY());
					CGPoint touchLocation = CCDirector.sharedDirector().convertToGL(point);
					CGPoint delta = CGPoint.ccpSub(touchLocation, lastTouch);
					lastTouch = touchLocation;

					dragDistance += CGPoint.ccpLength(delta);

					// Once the summed path reaches 30 units the selection is dropped and the menu
					// follows the finger. Movement before the threshold is never applied to the
					// position.
					if(dragDistance >= dragThreshold){

						if(getSelectedItem() != null) {

							getSelectedItem().unselected();

						}						
						setSelectedItem(null);		



						setPosition(CGPoint.ccpAdd(getPosition(), delta));

						clampToBounds();
					}

				}
				return true;			
			}

		}
		return false;
	}

	@Override
	public int keyWillReachEndOfMenu(int keyCode, KeyEvent event) {
		int nextDirection;
		nextDirection = super.keyWillReachEndOfMenu(keyCode, event);
		// Up on the direction pad returns 0; every other key keeps what CCMenu computed.
		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_UP:
			nextDirection = 0;
			break;

		default:
			break;
		}
		return nextDirection;
	}

	public void tick(float delta) {
		// Physics runs before the velocity update, so velocity measured during a drag only takes
		// effect on ticks after the touch ends.
		applyPhysics(delta);
		//Store last non physical moved position for velocity calculation
		updateVelocity(delta);

	}

	public void updateVelocity(float delta) {
		if(state == CCMenu.MenuState.kMenuStateTrackingTouch) {
			// For example, a 10-unit move with delta 0.03 gives 10 / 0.03 = 333.
			velocity = CGPoint.ccpMult(CGPoint.ccpSub(getPosition(), lastPosition), (float) (1.0 / delta));
		}
		// Damped by 0.8 on every tick, tracking or not: a velocity of 333 measured this tick is
		// stored as about 267 and drops to about 213 one tick later.
		velocity = CGPoint.ccpMult(velocity, 0.8f);
		// Stored on every tick, so the next tracking tick measures exactly one tick of movement.
		lastPosition = getPosition();
	}
}
