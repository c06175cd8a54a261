/*
 * Turns a servlet request into paging, filter and sort fields, and resolves the agent and thin
 * agent handlers that a REST call works on.
 */
package components.agent.backend;

import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.common.mapper.JSONMapper;
import components.core.manager.ConfigManager;
import components.core.thinagent.ThinAgentClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** A REST call's parameters; filters are [{property, value}], sorts [{property, direction}]. */
public class AgentRequestParams {
	public String agentId;
	public String thinAgentId;
	public int start;
	public int limit;
	public List<Map<String, Object>> filters = new ArrayList<>();
	public List<Map<String, Object>> sorts = new ArrayList<>();
	private final Map<String, String> parameters = new HashMap<>();

	public AgentRequestParams(HttpServletRequest req) throws Exception {
		// Only the first value of a repeated parameter is kept.
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
			parameters.put(e.getKey(), e.getValue()[0]);
		// Without an agentId parameter, the agent of the current config is used.
		agentId = hasParameter("agentId") ? getParameter("agentId") : ConfigManager.getCurrentConfig().getAgentId();
		thinAgentId = getParameter("thinAgentId");
		start = hasParameter("start") ? Integer.parseInt(getParameter("start")) : 0;
		// The default limit is Integer.MAX_VALUE minus start, so start + limit cannot overflow:
		// start 10 gives limit 2147483637 and a sum of exactly MAX_VALUE. A non-numeric start or
		// limit makes the constructor throw NumberFormatException.
		limit = hasParameter("limit") ? Integer.parseInt(getParameter("limit")) : Integer.MAX_VALUE - start;
		if (hasParameter("filters"))
			filters = JSONMapper.fromJSON(getParameter("filters"), List.class, Map.class);
		if (hasParameter("sorts"))
			sorts = JSONMapper.fromJSON(getParameter("sorts"), List.class, Map.class);
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	/** The value, "" when missing. */
	public String getParameter(String name) {
		return parameters.getOrDefault(name, "");
	}

	public boolean getParameterAsBoolean(String name) {
		// A missing parameter reads as "" and therefore false; "TRUE" in any case reads as true.
		return Boolean.parseBoolean(getParameter(name));
	}

	public IAgentHandlers getAgentData() {
		return AgentManager.getInstance().getAgentHandlerHolder(agentId);
	}

	public ThinAgentClient getThinAgentData() {
		return getAgentData().getThinAgentClients().getThinAgentClient(thinAgentId);
	}

	@Override
	public String toString() {
		return "AgentRequestParams " + parameters;
	}
}
