/*
 * Contract for running agent commands, either directly by enum or from the queued remote command
 * list.
 */
package components.core.interfaces;

import components.core.sync.RemoteCommandList;

public interface ICommandHandler {
	RemoteCommandList getRemoteCommands();

	String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, boolean isRemoteCmd) throws Exception;

	void runRemoteCommands();
}
