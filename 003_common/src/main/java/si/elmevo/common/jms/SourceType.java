/*
 * Two constants that tell a queue source apart from a topic source.
 */
package si.elmevo.common.jms;

public enum SourceType {
	QUEUE, TOPIC;
}
