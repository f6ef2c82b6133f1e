package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameState;

public class Debris extends Entity
{
	public static Debris create()
    {
		return new Debris();
    }

	@Override
	public void accumulateForces(float lastTimestep)
	{
		// Once the debris is above ground height minus 5 scaled units, it is marked behind ground;
		// nothing here clears the flag.
		if(isAboveGround((int) (GameState.getInstance().getMainGameLayer().getGroundHeight() - (5 * GameState.getInstance().getScaleForDevice()))) && behindGround == false)
		{
			behindGround = true;
		}
	}
	@Override
	public void applyConstraints(float lastTimestep)
	{
		// Debris behind the ground skips the ground bounce.
		if(behindGround == false) super.applyConstraints(lastTimestep);
	}
}
