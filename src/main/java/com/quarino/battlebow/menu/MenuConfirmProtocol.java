package com.quarino.battlebow.menu;

import java.util.Map;

/**
 * Implemented by the receiver passed to InfoLayer.create or GradeLayer.create, which is kept as the layer's listener.
 */
public interface MenuConfirmProtocol {

	/**
	 *
	 * @param obj 	pass values from callee back to caller
	 */
	public void onConfirm(final Map obj);
}
