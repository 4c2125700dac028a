/* Stand-in for the Cocos2d-x engine's native library "game": empty, so that Main's
 * System.loadLibrary("game") succeeds where no engine is built. */
