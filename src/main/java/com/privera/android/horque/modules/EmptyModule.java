/*
 * Declares no members of its own, so all of its behaviour comes from BaseModule.
 */
package com.privera.android.horque.modules;

import com.privera.android.horque.BaseModule;

public class EmptyModule extends BaseModule {}
