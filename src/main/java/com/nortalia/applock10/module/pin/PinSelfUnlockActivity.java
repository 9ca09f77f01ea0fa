package com.nortalia.applock10.module.pin;

/**
 * The PIN screen for this app itself, opened by LockService on screen off.
 */
public class PinSelfUnlockActivity extends PinUnlockActivity {
}
