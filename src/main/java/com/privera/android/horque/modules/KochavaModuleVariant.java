package com.privera.android.horque.modules;

/**
 * Declares no members, so it behaves exactly like KochavaModule.
 */
public class KochavaModuleVariant extends KochavaModule {}
