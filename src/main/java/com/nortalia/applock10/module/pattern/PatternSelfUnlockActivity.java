package com.nortalia.applock10.module.pattern;

/**
 * The pattern screen for this app itself, opened by LockService on screen off.
 */
public class PatternSelfUnlockActivity extends PatternUnlockActivity {
}
