/*
 * Two caches, filled on demand and keyed by the caller's int key. The first call for a key creates
 * the agent with the given Context, and later calls return that agent and ignore their own
 * Context.
 */
package com.yy.sdk;

import android.content.Context;

import com.yy.sdk.report.YYGasAnalyseAgent;
import com.yy.sdk.report.YYPasAnalyseAgent;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the analytics: each kind of agent (gas and pas) keeps one instance per key.
 */
public class YYAnalyseProxy {

    /**
     * Entries are never removed, so each agent, and the Context it was built with, lasts as long
     * as the class.
     */
    private static final Map<Integer, IAnalyseAgent> sGasAgents = new HashMap<Integer, IAnalyseAgent>();

    private static final Map<Integer, IAnalyseAgent> sPasAgents = new HashMap<Integer, IAnalyseAgent>();

    /**
     * synchronized makes the lookup and creation atomic, so two threads asking for the same key
     * get the same agent.
     */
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
