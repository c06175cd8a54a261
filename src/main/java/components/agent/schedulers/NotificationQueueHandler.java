/*
 * Reuses DeviceTracking's self-rescheduling executor, but start is overridden so only the three
 * mail tasks run. The static tracking-task field is not set here. The warning counters are static
 * and shared by every instance.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.MailInQueue;
import components.agent.schedulers.tasks.MailOutQueue;
import components.agent.schedulers.tasks.NotifyTrayLevels;

/** Schedules the mail tasks (MailOutQueue, MailInQueue, NotifyTrayLevels) and holds their warning counters. */
public class NotificationQueueHandler extends DeviceTracking {
	public static int mailInQueueWarnings;
	public static int mailOutQueueWarnings;

	public NotificationQueueHandler(String agentId) {
		super(agentId);
	}

	@Override
	public void start() {
		schedule(new MailOutQueue(agentId), new MailInQueue(agentId), new NotifyTrayLevels(agentId));
	}
}
