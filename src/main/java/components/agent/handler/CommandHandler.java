/*
 * Runs the agent's manual and remote commands and returns a status string for each. On a server
 * site runCmd runs nothing: it records the command in the remoteCommands queue, which
 * runRemoteCommands later drains in priority order, either running each entry locally or
 * forwarding it to a thin agent client. Device commands for devices whose extServiceTypes is 5 are
 * forwarded through ThinAgentCore. Other devices are read over SNMP or a local agent while
 * LockManager's SNMP and local agent locks are held, and the results are persisted through the
 * agent's device or store handler. Maintenance commands run the system updater, a sync cycle or a
 * delayed service restart.
 */
package components.agent.handler;

import components.agent.amq.AmqManager;
import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.sync.AgentSyncHandler;
import components.agent.thinagent.ThinAgentCore;
import components.agent.update.SystemUpdater;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.ICommandHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentRequest;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.snmp.DeviceWalker;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Dispatcher bound to one agentId; every per-agent handler (device, config, store, license, thin
 * agent clients) is looked up through AgentManager with that id on each call, so none is cached
 * here.
 */
public class CommandHandler implements ICommandHandler {

	// *********************************************************************
	// constructors
	// *********************************************************************

	protected String agentId;

	/**
	 * Queue of commands recorded by addRemoteCommand and consumed by runRemoteCommands, which
	 * removes every entry it visits.
	 */
	private RemoteCommandList remoteCommands;

	/**
	 * Private so that instances come only from getNewInstance, which sets agentId and an empty
	 * queue.
	 */
	private CommandHandler() {
	}

	/**
	 * Creates a handler for the given agent id with an empty remote command queue.
	 */
	public static ICommandHandler getNewInstance(String agentId)
			throws Exception {
		CommandHandler instance = new CommandHandler();

		instance.agentId = agentId;
		instance.remoteCommands = new RemoteCommandList();

		return instance;
	}

	/**
	 * Returns the queue object itself, so whatever a caller adds or removes is what
	 * runRemoteCommands will see.
	 */
	@Override
	synchronized public RemoteCommandList getRemoteCommands() {
		return this.remoteCommands;
	}

	/**
	 * Appends without checking for an equal entry already queued, so a command added twice is run
	 * twice.
	 */
	public void addRemoteCommand(CommandEnum cmd, String deviceId,
			String tonerId, String stringValue) {
		RemoteCommand rcmd = createRemoteCommand(cmd, deviceId, tonerId,
				stringValue);

		this.remoteCommands.add(rcmd);
	}

	/**
	 * Builds a command record from the arguments; agentId is not set here, and runRemoteCommands
	 * uses agentId to decide between running locally and forwarding to a thin agent.
	 */
	private RemoteCommand createRemoteCommand(CommandEnum cmd, String deviceId,
			String tonerId, String stringValue) {

		RemoteCommand rcmd = new RemoteCommand();

		// Record time is the current wall-clock time in milliseconds.
		rcmd.recordTimestamp = new Timestamp(new Date().getTime());

		rcmd.deviceId = deviceId;
		rcmd.tonerId = tonerId;
		rcmd.stringValue = stringValue;
		rcmd.remoteCmd = cmd;

		return rcmd;
	}

	// *********************************************************************
	// public methods
	// *********************************************************************

	@Override
	public String runCmd(CommandEnum cmd, String deviceId, String tonerId,
			String stringValue, boolean isRemoteCmd) throws Exception {
		// Overload for callers without a session; delegates with a null sessionId.
		return runCmd(cmd, deviceId, tonerId, stringValue, isRemoteCmd, null);
	}

	/**
	 * Returns "success", "", "failed", "no update", "invalid command" or a localized text,
	 * depending on the command; handler exceptions propagate to the caller except where syncAgent
	 * and restartService catch them.
	 */
	public String runCmd(CommandEnum cmd, String deviceId, String tonerId,
			String stringValue, boolean isRemoteCmd, String sessionId)
			throws Exception {

		// On a server site no command is executed: it is queued and the localized
		// remoteCmdRequested text is returned at once.
		if (AgentManager.getInstance().isServerSite()) {
			addRemoteCommand(cmd, deviceId, tonerId, stringValue);
			return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
		}

		Logger logger = null;

		// Remote commands log to the sync log; if that logger is null, or the command is not
		// remote, the general log is used, and with both null the per-case logging is skipped.
		if (isRemoteCmd) {
			logger = LogManager.logger.getLogSync();
		}

		if (logger == null) {
			logger = LogManager.logger.getLog();
		}

		// Each case logs the call with its arguments and returns the handler's result directly;
		// deviceId and tonerId are passed through unchanged.
		switch (cmd) {
		case AcceptIncLevels:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "acceptLevels(" + deviceId + ", " + tonerId + ")");
			}
			return acceptLevels(deviceId, tonerId);
		case ChangeSupply:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "changeSupply(" + deviceId + ", " + tonerId + ")");
			}
			return changeSupply(deviceId, tonerId);
		case OrderSupply:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "orderSupply(" + deviceId + ", " + tonerId + ")");
			}
			return orderSupply(deviceId, tonerId);
		// ResetSupplyOrder and CancelSupplyOrder differ only in the flag passed to
		// Toner.clearLastOrder: true for reset, false for cancel.
		case ResetSupplyOrder:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "clearLastOrder(" + deviceId + ", " + tonerId + ")");
			}
			return clearLastOrder(deviceId, tonerId);
		case CancelSupplyOrder:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "clearLastOrder(" + deviceId + ", " + tonerId + ")");
			}
			return cancelLastOrder(deviceId, tonerId);
		case UpdateDevice:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "updateDevice(" + deviceId + ")");
			}
			// Both device update commands receive sessionId; the other commands take only the
			// device, toner or string arguments.
			return updateDevice(deviceId, sessionId);
		case UpdateDeviceFull:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "updateDeviceFull(" + deviceId + ")");
			}
			return updateDeviceFull(deviceId, sessionId);
		case AgentUpdate:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "agentUpdate()");
			}
			return agentUpdate();
		case ModelUpdate:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "modelUpdate()");
			}
			return modelUpdate();
		case KeyUpdate:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "keyUpdate()");
			}
			return keyUpdate();
		case ResetSupplyChange:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "clearLastChange(" + deviceId + ", " + tonerId + ")");
			}
			return clearLastChange(deviceId, tonerId);
		case DoDeviceWalk:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "doDeviceWalk(" + deviceId + ", " + stringValue
						+ ")");
			}
			// For a device walk, stringValue carries the e-mail address that the walk file is
			// mailed to.
			return doDeviceWalk(deviceId, stringValue);
		case SendLogFiles:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "sendLogFiles()");
			}
			return sendLogFiles();
		case ReasignParts:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "reasignParts()");
			}
			return reasignParts();
		case SyncNow:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "syncNow()");
			}
			// SyncNow and Syncfull share syncAgent; the boolean selects the full variant.
			return syncAgent(false);
		case Syncfull:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "syncfull()");
			}
			return syncAgent(true);
		// The restart is scheduled on a separate thread, so "success" here means the restart was
		// started, not finished.
		case RestartService:
			if (logger != null) {
				logger.info("CommandHandler executing "
						+ (isRemoteCmd ? "RemoteCmd: " : "Cmd: ")
						+ "restartService()");
			}
			return restartService();

		default:
			break;
		}

		// Any enum value without a case ends here, returning a status instead of throwing.
		return "invalid command";
	}

	// *********************************************************************
	// public methods
	// *********************************************************************

	@Override
	public void runRemoteCommands() {

		// The array is sized from the current queue, and the sorted entries are copied into it, so
		// the loop walks a fixed array while the finally block removes entries from the live
		// queue.
		RemoteCommand[] cmdArray = new RemoteCommand[remoteCommands.size()];

		for (RemoteCommand cmd : remoteCommands.sortByPrio().toArray(cmdArray)) {
			try {
				// An entry without agentId runs locally as a remote command; only the exact result
				// "success" sets the push sync request on this agent's config handler, so
				// localized texts, "" or "no update" leave it unset.
				if (StringUtils.isNullOrEmpty(cmd.agentId)) {
					if (this.runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId,
							cmd.stringValue, true).equals("success")) {
						AgentManager.getInstance().getConfigHandler(this.agentId)
								.setPushSyncRequested(true);
					}
				} else if (AgentManager.getInstance()
						.getAgentHandlerHolder(this.agentId)
						.getThinAgentClients()
						.getThinAgentClient(cmd.agentId) != null) {
					ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(cmd,
							false);
				}
			} catch (Exception e) {
				// A failing command is logged to the sync log and the loop continues with the next
				// entry.
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e,
						true);
			} finally {
				// Removal happens on every path, so a command that failed or was skipped is not
				// retried.
				this.remoteCommands.remove(cmd);
			}
		}
	}

	public void runRemoteCommand(RemoteCommand rcmd) {
	}

	// *********************************************************************
	// private methods
	// *********************************************************************

	private String doDeviceWalk(String deviceId, String email) throws Exception {
		// deviceId must not be null, empty or zero; otherwise the method throws the "Required
		// Parameters" exception at the end.
		if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {
			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);
			// Stays empty on the thin agent path, where no walk file is saved locally.
			String fileName = "";
			// Devices with extServiceTypes 5 have the walk done by their thin agent; all other
			// devices are walked here.
			if (device.extServiceTypes == 5) {
				// When hasConsumer for the device's thin agent id returns anything but 2, the
				// command is sent with false as the second argument and the localized
				// remoteCmdRequested text is returned without checking the device.
				if (AmqManager
						.getInstance()
						.hasConsumer(
								AgentManager
										.getInstance()
										.getAgentHandlerHolder(this.agentId)
										.getThinAgentClients()
										.getDeviceAgentId(deviceId)) != 2) {
					ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
							createRemoteCommand(CommandEnum.DoDeviceWalk,
									deviceId, "", email), false);

					return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
				}

				// With a consumer result of 2 the command is sent with true, and the device's
				// reachability is then checked.
				ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
						createRemoteCommand(CommandEnum.DoDeviceWalk, deviceId,
								"", email), true);
				if (!device.isReachable) {
					// The localized deviceNotReachable exception gets as its cause whatever
					// SnmpApiExceptions.pop returns for the device's IP, if anything, and is then
					// wrapped in a second LoggedException before being thrown.
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}
			} else {
				// mibWalk may return null, in which case no file is saved and no mail is sent, yet
				// the method still returns "success".
				DeviceWalker walker = AgentManager.getInstance()
						.getDefinitionHandler(this.agentId)
						.mibWalk(device, null, null, true);
				// A device that does not answer throws "device not reachable", so "success" means
				// the walk was written.
				if (walker != null) {
					// The saved walk's file name becomes the attachment passed to sendMibWalk.
					fileName = walker.saveWalk();
					// send SupportMail
					if ((AgentManager.getInstance()
							.getConfigHandler(this.agentId).getSmtpConfig()
							.checkConfig() || AgentManager.getInstance()
							.getConfigHandler(this.agentId).getSyncConfig()
							.checkManagerMailConfig())
							&& !StringUtils.isNullOrEmpty(email)) {
						AgentManager
								.getInstance()
								.getNotificationHandler(this.agentId)
								.sendMibWalk(
										fileName,
										email,
										"SupportFile: " + device.manufacturer
												+ " - " + device.model);
					}
				}
			}

			return "success";
		}

		throw new Exception("Required Parameters: deviceId");
	}

	/**
	 * fetch device system, counter and consumable data
	 * 
	 * @param deviceId
	 * @return status
	 * @throws Exception
	 */
	private String updateDevice(String deviceId, String sessionId)
			throws Exception {
		// Same deviceId guard as doDeviceWalk; a null, empty or zero id falls through to the
		// thrown exception.
		if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {
			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);

			// Thin agent devices follow the same forwarding rule as doDeviceWalk: a consumer
			// result other than 2 returns remoteCmdRequested, and a result of 2 sends the update
			// and then checks the device state.
			if (device.extServiceTypes == 5) {
				if (AmqManager
						.getInstance()
						.hasConsumer(
								AgentManager
										.getInstance()
										.getAgentHandlerHolder(this.agentId)
										.getThinAgentClients()
										.getDeviceAgentId(deviceId)) != 2) {
					ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
							createRemoteCommand(CommandEnum.UpdateDevice,
									deviceId, "", ""), false);

					return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
				}

				ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
						createRemoteCommand(CommandEnum.UpdateDevice, deviceId,
								"", ""), true);

				// A set DeviceValidate bit in trackingWarningFlags, whatever other bits are set,
				// makes the masked value nonzero and raises deviceMacInvalid; this check comes
				// before the reachability check.
				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
						.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceMacInvalid);
				}

				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}

			} else {

				// Printers and scanners need a license; checkKeys runs first so that hasLicense
				// and useLicense are read after the keys are checked.
				if (device.isPrinter() || device.isScanner()) {

					AgentManager.getInstance().getLicenseHandler(this.agentId)
							.checkKeys();
					// Order of outcomes: hasLicense false with useLicense true gives noLicense;
					// useLicense false gives licenseDeactivated whatever hasLicense is; only both
					// true continues to the fetch.
					if (!device.hasLicense && device.useLicense) {
						throw new LoggedException(ThreadLocalizer
								.getRestLocalizer().noLicense);
					}
					if (!device.useLicense) {
						throw new LoggedException(ThreadLocalizer
								.getRestLocalizer().licenseDeactivated);
					}

					// Licensed device types are fetched with the full update options and saved
					// through persistFetchedDeviceData, while other types use the add options and
					// the store handler's persistDeviceFull.
					NetworkDevice.setFullUpdateOptions(device);

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.fetchDeviceData(device, "manual Device update");

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.persistFetchedDeviceData(device);

				} else {

					NetworkDevice.setDeviceAddOptions(device);

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.fetchDeviceData(device, "manual Device update");

					AgentManager.getInstance().getStoreHandler(this.agentId)
							.persistDeviceFull(device);
				}

				// These checks run after the fetch, which is what refreshes the flags and
				// isReachable; the data has already been persisted when either exception is
				// thrown.
				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
						.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceMacInvalid);
				}

				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}
			}

			return "success";
		}

		throw new Exception("Required Parameters: deviceId");
	}

	/**
	 * fetch device system, counter and consumable data use clean updateOptions
	 * 
	 * @param deviceId
	 * @return status
	 * @throws Exception
	 */
	private String updateDeviceFull(String deviceId, String sessionId)
			throws Exception {
		// Same flow as updateDevice, with two differences on the local path: the device's update
		// cache is cleared first, and printers and scanners use the add options instead of the
		// full update options.
		if (!StringUtils.isNullOrEmptyOrZero(deviceId)) {
			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);

			if (device.extServiceTypes == 5) {
				if (AmqManager
						.getInstance()
						.hasConsumer(
								AgentManager
										.getInstance()
										.getAgentHandlerHolder(this.agentId)
										.getThinAgentClients()
										.getDeviceAgentId(deviceId)) != 2) {
					ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
							createRemoteCommand(CommandEnum.UpdateDeviceFull,
									deviceId, "", ""), false);

					return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
				}

				ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
						createRemoteCommand(CommandEnum.UpdateDeviceFull,
								deviceId, "", ""), true);

				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
						.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceMacInvalid);
				}

				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}

			} else {

				// Clears the update cache that DefinitionCache keeps for this device before
				// anything is fetched.
				DefinitionCache.getInstance(this.agentId).clearUpdateCache(
						device);

				if (device.isPrinter() || device.isScanner()) {
					AgentManager.getInstance().getLicenseHandler(this.agentId)
							.checkKeys();
					if (!device.hasLicense && device.useLicense) {
						throw new LoggedException(ThreadLocalizer
								.getRestLocalizer().noLicense);
					}

					if (!device.useLicense) {
						throw new LoggedException(ThreadLocalizer
								.getRestLocalizer().licenseDeactivated);
					}

					NetworkDevice.setDeviceAddOptions(device);

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.fetchDeviceData(device,
									"manual full Device update");

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.persistFetchedDeviceData(device);

				} else {

					NetworkDevice.setDeviceAddOptions(device);

					AgentManager.getInstance().getDeviceHandler(this.agentId)
							.fetchDeviceData(device,
									"manual full Device update");

					AgentManager.getInstance().getStoreHandler(this.agentId)
							.persistDeviceFull(device);
				}

				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
						.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceMacInvalid);
				}

				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}
			}

			return "success";
		}

		throw new Exception("Required Parameters: deviceId");
	}

	/**
	 * quick order supply order new Toner
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String orderSupply(String deviceId, String tonerId)
			throws Exception {
		// Kept outside the try so the finally block can close the SNMP session on every exit.
		SnmpRequest request = null;

		try {

			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);

			// An unknown device id yields "" rather than an exception; the finally block still
			// runs.
			if (device == null) {
				return "";
			}

			// Only devices not served by a thin agent are read here: the SNMP lock is taken, then
			// the local agent lock; the finally block frees them in the opposite order.
			if (device.extServiceTypes != 5) {
				// lock Snmp Sessions
				LockManager.getInstance().getSnmpLock();
				LockManager.getInstance().getLocalAgentLock();

				// getNewValidatedRequest may return null, in which case no fresh counters or
				// levels are read and the checks below use the device's current values.
				request = SnmpCore.getInstance().getNewValidatedRequest(device,
						device.getSnmpSetting());
				if (request != null) {

					SnmpCore.getInstance().getDevicePrintCounters(device,
							request, false);
					// Reads levels for the requested toner only, with the two flags false and
					// true; acceptLevels passes them the other way round.
					SnmpCore.getInstance().getDeviceTonersLevels(device,
							request, tonerId, false, true);
				}
			}

			if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
					.getValue()) > 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer()
						.deviceMacInvalid);
			}

			// An order already placed and not canceled is refused with supplyAllreadyOrdered, so a
			// second order needs a prior cancel or clear.
			Toner toner = device.printDevice.toners.getById(tonerId);

			if (toner.isTonerOrdered && !toner.isOrderCanceled) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer()
						.supplyAllreadyOrdered);
			}

			// The freshly read counters and levels are persisted before buildTonerOrder creates
			// the order for the looked-up toner.
			AgentManager.getInstance().getDeviceHandler(this.agentId)
					.persistFetchedDeviceData(device, true, true, false, false,
							false, false, false, false);

			AgentManager
					.getInstance()
					.getDeviceHandler(this.agentId)
					.buildTonerOrder(
							device,
							device.printDevice.toners.getById(tonerId), true,
							false, null);

			// The supply order is logged only if the SNMP log handler exists.
			if ((device != null)
					&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
				LogHandler
						.getHandler(LogManager.logger)
						.logSnmp
						.info("Manual SupplyOrder executed for device: "
								+ device.getDeviceLogShort() + " Supply: "
								+ toner.tonerIndex + " - "
								+ toner.tonerDescription);
			}

			// Thin agent devices got no local read, so the changed device data is sent to their
			// thin agent with sendSyncData.
			if (device.extServiceTypes == 5) {
				ThinAgentCore.getInstance(this.agentId).sendSyncData(
						device,
						AgentManager.getInstance()
								.getAgentHandlerHolder(this.agentId)
								.getThinAgentClients()
								.getDeviceAgentId(device.deviceId),
						AgentManager.getInstance().getStoreHandler(this.agentId),
						0, null);
			}

			return "success";

		} finally {
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();

			if (request != null) {
				request.closeSession();
			}
			request = null;
		}
	}

	/**
	 * quick clear last order
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String clearLastOrder(String deviceId, String tonerId)
			throws Exception {
		// A missing device or toner still returns "success"; in that case nothing is changed or
		// logged.
		NetworkDevice device = AgentManager.getInstance()
				.getDeviceHandler(this.agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);

			if (toner != null)
				toner.clearLastOrder(true);

			if ((toner != null)
					&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
				LogHandler
						.getHandler(LogManager.logger)
						.logSnmp
						.info("Clear Last Order executed for device: "
								+ device.getDeviceLogShort() + " Supply: "
								+ toner.tonerIndex + " - "
								+ toner.tonerDescription);
			}

			// Thin agent devices get the updated device data pushed to their thin agent.
			if (device.extServiceTypes == 5) {
				ThinAgentCore.getInstance(this.agentId).sendSyncData(
						device,
						AgentManager.getInstance()
								.getAgentHandlerHolder(this.agentId)
								.getThinAgentClients()
								.getDeviceAgentId(device.deviceId),
						AgentManager.getInstance().getStoreHandler(this.agentId),
						0, null);
			}
		}

		return "success";
	}

	/**
	 * quick cancel last order
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String cancelLastOrder(String deviceId, String tonerId)
			throws Exception {
		// Same as clearLastOrder except that clearLastOrder receives false.
		NetworkDevice device = AgentManager.getInstance()
				.getDeviceHandler(this.agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner != null)
				toner.clearLastOrder(false);

			if ((toner != null)
					&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
				LogHandler
						.getHandler(LogManager.logger)
						.logSnmp
						.info("Cancel Last Order executed for device: "
								+ device.getDeviceLogShort() + " Supply: "
								+ toner.tonerIndex + " - "
								+ toner.tonerDescription);
			}

			if (device.extServiceTypes == 5) {
				ThinAgentCore.getInstance(this.agentId).sendSyncData(
						device,
						AgentManager.getInstance()
								.getAgentHandlerHolder(this.agentId)
								.getThinAgentClients()
								.getDeviceAgentId(device.deviceId),
						AgentManager.getInstance().getStoreHandler(this.agentId),
						0, null);
			}
		}

		return "success";
	}

	/**
	 * quick clear last change order
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String clearLastChange(String deviceId, String tonerId)
			throws Exception {
		// Same pattern as the order methods, but it resets the toner's last change with
		// clearLastChange.
		NetworkDevice device = AgentManager.getInstance()
				.getDeviceHandler(this.agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);
			if (toner != null)
				toner.clearLastChange();

			if ((toner != null)
					&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
				LogHandler
						.getHandler(LogManager.logger)
						.logSnmp
						.info("Clear Last Change executed for device: "
								+ device.getDeviceLogShort() + " Supply: "
								+ toner.tonerIndex + " - "
								+ toner.tonerDescription);
			}

			if (device.extServiceTypes == 5) {
				ThinAgentCore.getInstance(this.agentId).sendSyncData(
						device,
						AgentManager.getInstance()
								.getAgentHandlerHolder(this.agentId)
								.getThinAgentClients()
								.getDeviceAgentId(device.deviceId),
						AgentManager.getInstance().getStoreHandler(this.agentId),
						0, null);
			}
		}

		return "success";
	}

	/**
	 * quick change supply
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String changeSupply(String deviceId, String tonerId)
			throws Exception {
		// Same read, lock and persist sequence as orderSupply, without the already-ordered check;
		// it ends by building a toner change instead of an order.
		SnmpRequest request = null;

		try {

			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);
			if (device == null) {
				return "";
			}

			if (device.extServiceTypes != 5) {
				// lock Snmp Sessions
				LockManager.getInstance().getSnmpLock();
				LockManager.getInstance().getLocalAgentLock();

				request = SnmpCore.getInstance().getNewValidatedRequest(device,
						device.getSnmpSetting());
				if (request != null) {

					SnmpCore.getInstance().getDevicePrintCounters(device,
							request, false);
					SnmpCore.getInstance().getDeviceTonersLevels(device,
							request, tonerId, false, true);
				}
			}

			if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
					.getValue()) > 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer()
						.deviceMacInvalid);
			}

			// Persisted before the toner is looked up and buildTonerChange runs.
			AgentManager.getInstance().getDeviceHandler(this.agentId)
					.persistFetchedDeviceData(device, true, true, false, false,
							false, false, false);

			Toner toner = device.printDevice.toners.getById(tonerId);
			AgentManager.getInstance().getDeviceHandler(this.agentId)
					.buildTonerChange(device, toner, true, null);

			if ((device != null)
					&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
				LogHandler
						.getHandler(LogManager.logger)
						.logSnmp
						.info("Manual SupplyChange executed for device: "
								+ device.getDeviceLogShort() + " Supply: "
								+ toner.tonerIndex + " - "
								+ toner.tonerDescription);
			}

			if (device.extServiceTypes == 5) {
				ThinAgentCore.getInstance(this.agentId).sendSyncData(
						device,
						AgentManager.getInstance()
								.getAgentHandlerHolder(this.agentId)
								.getThinAgentClients()
								.getDeviceAgentId(device.deviceId),
						AgentManager.getInstance().getStoreHandler(this.agentId),
						0, null);
			}

			return "success";

		} finally {
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();

			if (request != null) {
				request.closeSession();
			}
			request = null;
		}
	}

	/**
	 * quick accept incoming consumable level
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return status
	 * @throws Exception
	 */
	private String acceptLevels(String deviceId, String tonerId)
			throws Exception {
		// Either an SNMP session or a local agent session is opened, depending on the device type;
		// the finally block closes whichever is non-null.
		SnmpRequest request = null;
		LocalAgentRequest laRequest = null;

		try {

			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(this.agentId).getDeviceById(deviceId);
			if (device == null) {
				return "";
			}

			// On the thin agent path a consumer result of 2 ends, after the validation and
			// reachability checks pass, with "" rather than "success"; any other result returns
			// remoteCmdRequested.
			if (device.extServiceTypes == 5) {

				if (AmqManager
						.getInstance()
						.hasConsumer(
								AgentManager
										.getInstance()
										.getAgentHandlerHolder(this.agentId)
										.getThinAgentClients()
										.getDeviceAgentId(deviceId)) != 2) {
					ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
							createRemoteCommand(CommandEnum.AcceptIncLevels,
									deviceId, tonerId, ""), false);

					return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
				}

				ThinAgentCore.getInstance(this.agentId).sendRemoteCmd(
						createRemoteCommand(CommandEnum.AcceptIncLevels,
								deviceId, tonerId, ""), true);

				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
						.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceMacInvalid);
				}
				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer
							.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}

				return "";
			}

			// lock Snmp Sessions
			LockManager.getInstance().getSnmpLock();
			LockManager.getInstance().getLocalAgentLock();

			// SCLocalAgent devices are read through LocalAgentCore; if connectAgent returns false
			// the method returns "failed", while an exception from it is passed to
			// AgentErrorHandler and the update goes on.
			if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
				laRequest = LocalAgentCore.getInstance(this.agentId)
						.getNewRequest(device);
				if (laRequest != null) {

					try {
						if (!LocalAgentCore.getInstance(this.agentId)
								.connectAgent(device, laRequest, true)) {
							return "failed";
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e, device);
					}

					// Counters, toners and toner levels are switched on before updateLocalDevice,
					// so those parts are refreshed for the given toner.
					device.updateOptions.counters = true;
					device.updateOptions.toners = true;
					device.updateOptions.tonerLevels = true;
					LocalAgentCore.getInstance(this.agentId).updateLocalDevice(
							device, laRequest, true, tonerId);
				}

			} else {
				request = SnmpCore.getInstance().getNewValidatedRequest(device,
						device.getSnmpSetting());
				if (request != null) {

					SnmpCore.getInstance().getDevicePrintCounters(device,
							request, false);
					SnmpCore.getInstance().getDeviceTonersLevels(device,
							request, tonerId, true, false);
				}
			}

			// Unlike the thin agent path, reachability is checked before MAC validation here, and
			// no cause is attached to the exception.
			if (!device.isReachable) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer()
						.deviceNotReachable);
			}

			if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate
					.getValue()) > 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer()
						.deviceMacInvalid);
			}

			AgentManager.getInstance().getDeviceHandler(this.agentId)
					.persistFetchedDeviceData(device, true, true, false, false,
							false, false, false);

			// With an empty tonerId the acceptance applies to the whole device, and the log line
			// names only the device.
			if (!StringUtils.isNullOrEmpty(tonerId)) {
				Toner toner = device.printDevice.toners.getById(tonerId);

				if ((device != null)
						&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
					LogHandler
							.getHandler(LogManager.logger)
							.logSnmp
							.info("Accept inconsistent Levels executed for device: "
									+ device.getDeviceLogShort()
									+ " Supply: "
									+ toner.tonerIndex
									+ " - "
									+ toner.tonerDescription);
				}
			} else {
				if ((device != null)
						&& (LogHandler.getHandler(LogManager.logger).logSnmp != null)) {
					LogHandler
							.getHandler(LogManager.logger)
							.logSnmp
							.info("Accept inconsistent Levels executed for device: "
									+ device.getDeviceLogShort());
				}
			}

			return "success";

		} finally {
			// Frees both locks and closes the session that was opened.
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();

			if (request != null) {
				request.closeSession();
			}
			if (laRequest != null) {
				laRequest.closeSession();
			}

			request = null;
			laRequest = null;
		}
	}

	private String agentUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance()
				.getAgentHandlerHolder(this.agentId);

		LogHandler.getHandler(LogManager.logger).getLog()
				.info("Checking for available Agent Update");

		// A new SystemUpdater per call, so no updater state is kept between commands.
		SystemUpdater systemUpdater = new SystemUpdater();

		UpdateRequest uResponse = systemUpdater.checkForUpdatePackage(
				agentData, true);

		// productType 1 needs the package to be both available and usable before getAgentUpdate
		// runs.
		if (uResponse.updateAvailable && uResponse.updateUseable
				&& (uResponse.productType == 1)) {
			systemUpdater.getAgentUpdate(agentData, uResponse);
			return "success";
		}

		// productType 98 needs only updateAvailable before getJREUpdate runs; every other response
		// returns "no update".
		if (uResponse.updateAvailable && (uResponse.productType == 98)) {
			systemUpdater.getJREUpdate(agentData, uResponse,
					AgentBackendService.getInstance());
			return "success";
		}

		return "no update";
	}

	private String modelUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance()
				.getAgentHandlerHolder(this.agentId);

		LogHandler.getHandler(LogManager.logger).getLog()
				.info("Checking for available Model Update");

		SystemUpdater systemUpdater = new SystemUpdater();

		UpdateRequest uResponse = systemUpdater.checkForModelUpdate(agentData,
				true);

		if (uResponse.updateAvailable && uResponse.updateUseable) {
			// The model update gets the temp path from the agent's system config.
			systemUpdater.getModelUpdate(agentData, uResponse, agentData
					.getConfigHandler().getSystemConfig().getTempPath());
			return "success";
		}

		return "no update";
	}

	private String keyUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance()
				.getAgentHandlerHolder(this.agentId);

		LogHandler.getHandler(LogManager.logger).getLog()
				.info("Checking for available License Key Update");

		SystemUpdater systemUpdater = new SystemUpdater();

		UpdateRequest uResponse = systemUpdater.checkForKeyUpdate(agentData,
				true);

		// Key updates, like model updates, need updateAvailable and updateUseable both true.
		if (uResponse.updateAvailable && uResponse.updateUseable) {
			systemUpdater.getKeyUpdate(agentData, uResponse);
			return "success";
		}

		return "no update";
	}

	private String sendLogFiles() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance()
				.getAgentHandlerHolder(this.agentId);

		LogHandler.getHandler(LogManager.logger).getLog()
				.info("Initiating Sending Agent Logfiles to Server");

		// Only sets logSyncRequested on the config handler; nothing is sent here before "success"
		// is returned.
		agentData.getConfigHandler().setLogSyncRequested(true);

		return "success";
	}

	private String reasignParts() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance()
				.getAgentHandlerHolder(this.agentId);

		LogHandler.getHandler(LogManager.logger).getLog()
				.info("Reasigning Parts");

		// Delegates to the device handler's reasignParts and reports "success" unless it throws.
		agentData.getDeviceHandler().reasignParts();
		return "success";
	}

	private String syncAgent(boolean full) {
		AgentSyncHandler syncHandler;
		// Stays "failed" unless every sync step that runs returns true.
		String result = "failed";
		boolean syncRes;

		try {

			// The upstream lock is taken before the downstream lock and both stay held for the
			// whole cycle; the finally block frees them on every exit.
			LockManager.getInstance().getUpstreamTaskLock();
			LockManager.getInstance().getDownstreamTaskLock();

			// The sync handler is created for the agent id of ConfigManager's current config, not
			// this.agentId.
			syncHandler = AgentSyncHandler.getNewInstance(ConfigManager
					.getCurrentConfig().getAgentId());

			if (RuntimeUtils.getInstance().isRaspberry()) {
				syncHandler.syncTime();
			}

			// Build, send and receive run in sequence, each only if the previous one returned
			// true; for example, a failed send skips the receive and leaves the result "failed".
			syncRes = syncHandler.buildSyncData(full, true);
			if (syncRes) {
				syncRes = syncHandler.sendSyncData(full, true);
			}
			if (syncRes) {
				syncRes = syncHandler.receiveBidiSyncData(full, true);
			}

			// After a successful cycle a pending full or push sync request triggers a second,
			// incremental pass with a fresh handler, using false for both flags.
			if (syncRes
					& (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager
							.getCurrentConfig().isPushSyncRequested())) {
				if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
					LogManager.logger.getLogSync().info(
							"Full Upstream Sync requested");
				}

				syncHandler = AgentSyncHandler.getNewInstance(ConfigManager
						.getCurrentConfig().getAgentId());

				if (syncHandler.buildSyncData(false, false)) {
					syncRes = syncHandler.sendSyncData(false, false);
				}
			}

			// The localized success text is set only when no step failed or threw.
			if (syncRes) {
				result = ThreadLocalizer.getRestLocalizer().syncSuccess;
			}

		} catch (Exception e) {
			// Exceptions are handled here, so the caller gets "failed" instead of an exception.
			ErrorHandler.handleException(e);
		} finally {
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}

		return result;
	}

	private String restartService() {

		try {
			// The stop runs on its own thread after a one-second sleep, so runCmd can return
			// "success" to its caller before the server is stopped.
			final Thread thread = new Thread("Shutdown") {
				public void run() {
					try {
						Thread.sleep(1000);
						AgentBackendService.getInstance().stopServer(
								"restartservice", "restartservice",
								"restartservice", "restartservice");
					} catch (Exception e) {
						// Errors while stopping are handled inside the thread and never reach the
						// caller, which has already received "success".
						ErrorHandler.handleException(e);
					}
				}
			};
			thread.start();

		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}

		return "success";
	}
}
