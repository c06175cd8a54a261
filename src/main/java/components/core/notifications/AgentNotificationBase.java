package components.core.notifications;

import components.common.notifications.NotificationBase;

/** A notification as the agent's store keeps it. */
public class AgentNotificationBase extends NotificationBase {
}
