/*
 * Serializable holder for a map from string keys to port numbers, returned as-is by its getter and
 * printed by toString.
 */
package si.elmevo.common.hazelcast;

import java.io.Serializable;
import java.util.Map;

public class HazelcastReplyPackage implements Serializable
{
	private static final long serialVersionUID = 7162366809285486385L;

	private Map<String, Integer> ports;

	public HazelcastReplyPackage(Map<String, Integer> ports)
	{
		this.ports = ports;
	}

	public Map<String, Integer> getPorts()
	{
		return ports;
	}

	@Override
	public String toString()
	{
		return "HazelcastReplyPackage [ports=" + ports + "]";
	}
}
