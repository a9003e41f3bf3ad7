package com.yy.sdk;

import android.content.Context;

import com.yy.sdk.report.YYGasAnalyseAgent;
import com.yy.sdk.report.YYPasAnalyseAgent;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计组件入口：每种统计（gas / pas）按 key 各保留一个实例
 */
public class YYAnalyseProxy {

	private static final Map<Integer, IAnalyseAgent> sGasAgents = new HashMap<Integer, IAnalyseAgent>();

	private static final Map<Integer, IAnalyseAgent> sPasAgents = new HashMap<Integer, IAnalyseAgent>();

	public static synchronized IAnalyseAgent getGasInstance(int key, Context context) {
		IAnalyseAgent agent = sGasAgents.get(key);
		if (agent == null) {
			agent = new YYGasAnalyseAgent(context);
			sGasAgents.put(key, agent);
		}
		return agent;
	}

	public static synchronized IAnalyseAgent getPasInstance(int key, Context context) {
		IAnalyseAgent agent = sPasAgents.get(key);
		if (agent == null) {
			agent = new YYPasAnalyseAgent(context);
			sPasAgents.put(key, agent);
		}
		return agent;
	}
}
