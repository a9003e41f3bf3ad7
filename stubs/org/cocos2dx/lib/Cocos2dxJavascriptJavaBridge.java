package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine's Java-to-JavaScript bridge (the engine is not rebuilt):
 * evalString keeps each line of script it is handed, in order, so a run can read them.
 */
public class Cocos2dxJavascriptJavaBridge {
	private static final List<String> sEvaluated = new ArrayList<String>();

	public static int evalString(String value) {
		synchronized (sEvaluated) {
			sEvaluated.add(value);
		}
		return 0;
	}

	/** Every line handed over so far. */
	public static List<String> evaluated() {
		synchronized (sEvaluated) {
			return new ArrayList<String>(sEvaluated);
		}
	}
}
