package com.privera.android.horque;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A module slot of the activity. Every lifecycle call does nothing unless a module overrides it.
 */
public class BaseModule
{
	/**
	 * Every body is empty, so a module overrides only the calls it needs and never has to call
	 * super.
	 */
	public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {}
	public void onStart() {}
	public void onRestart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onReceive(Context context, Intent intent) {}
}
