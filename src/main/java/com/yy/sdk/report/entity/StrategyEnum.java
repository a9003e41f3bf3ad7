/*
 * Report timing strategies (immediate, periodic, at startup). toString gives a short lowercase
 * label for each, and no constant yields the starting value "other".
 */
package com.yy.sdk.report.entity;

public enum StrategyEnum {

	/**
	 * 立即上報
	 */
	STRATEGY_OF_IMMEDITALY,
	
	/**
	 * 周期上报
	 */
	STRATEGY_OF_SCHEDUAL,

	/**
	 * 启动上报
	 */
	STRATEGY_OF_STARTUP;

	@Override
	public String toString() {
		String strategyOfString = "other";
		switch (this) {
		case STRATEGY_OF_IMMEDITALY:
			strategyOfString = "immediate";
			break;
		case STRATEGY_OF_SCHEDUAL:
			strategyOfString = "schedual";
			break;
		case STRATEGY_OF_STARTUP:
			strategyOfString = "startup";
			break;
		}
		return strategyOfString;
	}
}
