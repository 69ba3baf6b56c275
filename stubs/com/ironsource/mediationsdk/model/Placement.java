/*
 * Stand-in for the IronSource SDK's Placement: the placement a rewarded video was shown for, as
 * the IronSource stand-in hands it to onRewardedVideoAdRewarded.
 */
package com.ironsource.mediationsdk.model;

public class Placement
{
	private final String name;

	public Placement(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return "placement name: " + name;
	}
}
