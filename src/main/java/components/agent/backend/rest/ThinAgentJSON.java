/*
 * Serves a JSON REST interface for thin agents over HTTP GET, PUT, DELETE and POST, covering
 * device lists, device walks, per-agent configuration sections and locations. Every handler works
 * the same way: it sets the locale and thread priority, splits the path info into a base section
 * and a sub-path, builds AgentRequestParams from the request, and dispatches through two nested
 * switches. Exceptions from any step go into one ErrorCollector per request, so a failing branch
 * never throws out of the handler. After dispatch, the handler streams either an error JSONResult
 * built from the collector or the branch's own result. PUT, DELETE and POST then ask the agent
 * data to clean up its store handlers.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.thinagent.ThinAgentCore;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.mapper.JSONMapper;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SupplyChangeSettings;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Location;
import components.core.device.DeviceInfoShort;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.DeviceList;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.agent.manager.AgentManager;
import components.core.netscan.ScanResult;
import components.core.snmp.DeviceWalker;
import components.core.snmp.LoggedUnknownHostException;
import components.core.sync.RemoteCommand;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet for one thin-agent REST mount point; it keeps no per-request state in fields, so all
 * request data lives in locals of each handler.
 */
public class ThinAgentJSON extends HttpServlet

{

	/**
	 * Resolves the UserLogin of a request; device listing, export, update, delete, import and
	 * location handlers use it to scope data and to name the user in log lines.
	 */
	public IBackendLogin agentLogin;

	public ThinAgentJSON(IBackendLogin backendLogin)
	{

		// The login resolver is supplied by whoever builds the servlet and is shared by all four
		// HTTP methods.
		this.agentLogin = backendLogin;

	}

	// Process HTTP Get request

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException

	{

		// Localization is set from the request's language before routing, so it is in place before
		// any localized REST text below is looked up.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());

		try {
			// Resets the worker thread to normal priority; the empty catch means a refused
			// priority change never stops the request.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		catch (Exception e)

		{

		}

		// The path info holds the section and the operation together, e.g.
		// "/devices/printDevicesPaging".
		String path = req.getPathInfo();

		// Exports write into this per-session directory, and the attribute is read before routing,
		// so every GET on this servlet needs a session that already carries sessionTemp.
		String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams params = null;
		String basePath = "";

		// Splits the path into section and operation, e.g. "/devices/printDevicesPaging" gives
		// basePath "/devices" and path "/printDevicesPaging"; a path with no known prefix keeps
		// basePath empty and ends in the outer default branch.
		if (path.startsWith("/devices"))
		{
			basePath = "/devices";
			path = path.replace("/devices", "");
		}
		if (path.startsWith("/system"))
		{
			basePath = "/system";
			path = path.replace("/system", "");
		}
		// Only GET knows the "/definition" section; the other methods send such paths to their
		// invalid-call default.
		if (path.startsWith("/definition"))
		{
			basePath = "/definition";
			path = path.replace("/definition", "");
		}
		// The contacts section is reached through "/master/contacts", e.g.
		// "/master/contacts/locations" gives basePath "/contacts" and path "/locations".
		if (path.startsWith("/master/contacts"))
		{
			basePath = "/contacts";
			path = path.replace("/master/contacts", "");
		}

		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		try {
			// If parsing the parameters throws, params stays null, no branch runs, and the error
			// path below answers with the collected exception.
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		}
		catch (Exception e)

		{
			// The raw request is logged after a parse failure even when request logging is
			// switched off, so the failing input can be traced.
			errorCollector.handleException(e);
			LogManager.logger.getLog().info(req.toString());
		}

		if (params != null)

		{

			switch (basePath)
			{

				case "/definition":
				{

					switch (path) {

						// Triggers a device walk, either as a queued command on the server site or
						// directly on this agent by device id or by host address.
						case "/doWalk":

						{

							try {
								result = new JSONResult(req, resp);

								// On the server site the walk goes through the command handler
								// with the caller's e-mail, so all three ids are mandatory there.
								if (AgentManager.getInstance().isServerSite())
								{
									if (!params.hasParameter("agentId"))

										throw new LoggedException("Required Parameters: agentId");

									if (!params.hasParameter("deviceId"))

										throw new LoggedException("Required Parameters: deviceId");

									if (!params.hasParameter("eMail"))

										throw new LoggedException("Required Parameters: eMail");

									// The command handler's reply text becomes the response
									// message; the GET success path keeps it because it only fills
									// in "success" when the message is empty.
									result.message = params.getAgentData().getCommandHandler().runCmd(
											CommandEnum.DoDeviceWalk, params.getParameter("deviceId"), "",
											params.getParameter("eMail"), false);

								}
								else
								{
									String deviceId = null;
									if (params.hasParameter("deviceId"))
									{
										deviceId = params.getParameter("deviceId");
									}
									// A deviceId of null, empty or zero counts as absent, e.g.
									// deviceId "0" falls through to the hostIp branch.
									if (!StringUtils.isNullOrEmptyOrZero(deviceId))
									{
										result.message = params.getAgentData().getCommandHandler().runCmd(
												CommandEnum.DoDeviceWalk, params.getParameter("deviceId"), "", "",
												false);
									}
									else
									{
										if (params.hasParameter("hostIp"))
										{
											String hostIp = params.getParameter("hostIp");
											// Walks the host directly by address; the saved walk's
											// file name is returned to the client in fileName, and
											// a later /getWalk call can use that name to download
											// it.
											DeviceWalker walker = params.getAgentData().getDefinitionHandler()
													.mibWalk(hostIp, null, null, true);
											// A null walker leaves fileName unset but the request
											// still reports success.
											if (walker != null)
											{
												result.fileName = walker.saveWalk();
											}

										}
										else
										{

											throw new Exception("Required Parameters: deviceId or hostIp");

										}
									}
								}
							}
							catch (LoggedUnknownHostException e)

							{
								// Unknown hosts are passed to the collector with false, the same
								// flag used for invalid calls, while other failures use the
								// one-argument form.
								errorCollector.handleException(e, false);

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						// Streams a saved walk file as a download instead of a JSON answer.
						case "/getWalk":

						{

							try {
								String walkFile = "";

								if (params.hasParameter("walkFile"))
								{
									walkFile = params.getParameter("walkFile");
								}

								// With no walkFile parameter nothing is written, and the return
								// below still skips the JSON response, leaving an empty body.
								if (!StringUtils.isNullOrEmpty(walkFile))
								{

									// Headers must be set before the output stream is written,
									// because the body is copied straight into the response.
									resp.setHeader("Pragma", "public");

									resp.setHeader("Content-type", "text/scsf");

									resp.setHeader("Content-Disposition",
											"attachment;filename=\"" + FileUtils.getFileName(walkFile) + "\"");

									// Only the file-name part of walkFile is kept and joined to
									// the configured walks directory, e.g. "a/b/x.walk" reads
									// x.walk from that directory.
									FileUtils.rewrite(Paths.get(params.getAgentData().getConfigHandler().getSystemConfig().getWalksPath(),
											FileUtils.getFileName(walkFile)).toString(), resp.getOutputStream());

								}

								// Returning here skips the common JSON response, since the body
								// already holds the file; only an exception reaches the break and
								// the error response.
								return;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}
						}

							break;
						default:
							// Unknown operations in a section are reported through the localized
							// invalidRestCall text, formatted with the remaining sub-path.
							errorCollector.handleException(new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path)), false);

					}

					break;
				}

				case "/devices":
				{

					switch (path) {

						// Returns one page of devices visible to the user; the managed parameter
						// picks the source: absent gives all print devices, true gives managed
						// devices, false gives unmanaged ones.
						case "/printDevicesPaging":

						{

							try {

								result = new JSONResult(req, resp);

								DeviceList resList = null;

								int end = 0;

								UserLogin login = agentLogin.getLogin(req);

								if (!params.hasParameter("managed"))
								{
									// Each branch narrows the same way: restrict to the user,
									// apply any filters, then keep only the devices of the
									// requested thin agent.
									resList = params.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);

									if (params.filters.size() > 0)
										resList = resList.getFiltered(params.filters);

									resList = params.getAgentData().getThinAgentClients()
											.getThinAgentDevices(params.thinAgentId, resList);

									// The end index is clamped to the list size, e.g. start 40,
									// limit 20 and 50 devices give end 60, clamped to 50, so the
									// page is items 40 to 49.
									end = params.start + params.limit;

									// total is the full count after filtering and before paging,
									// so the client can work out the number of pages.
									result.total = resList.size();

									if (end > result.total)
										end = result.total;

								}
								else
								{

									if (params.getParameterAsBoolean("managed"))
									{
										resList = params.getAgentData().getDeviceHandler().getManagedDevices()
												.getByUser(login);

										if (params.filters.size() > 0)
											resList = resList.getFiltered(params.filters);

										resList = params.getAgentData().getThinAgentClients()
												.getThinAgentDevices(params.thinAgentId, resList);

										end = params.start + params.limit;

										result.total = resList.size();

										if (end > result.total)
											end = result.total;

									}
									else
									{
										resList = params.getAgentData().getDeviceHandler().getUnmanagedDevices()
												.getByUser(login);

										if (params.filters.size() > 0)
											resList = resList.getFiltered(params.filters);

										resList = params.getAgentData().getThinAgentClients()
												.getThinAgentDevices(params.thinAgentId, resList);

										end = params.start + params.limit;

										result.total = resList.size();

										if (end > result.total)
											end = result.total;

									}

								}

								// Sorting runs before slicing so that pages follow the requested
								// order across requests.
								if (params.sorts.size() > 0)

									resList.sortBy(params.sorts);

								// Math.min keeps the slice valid when start is past the end, e.g.
								// start 70 with 50 devices gives subList(50, 50), an empty page.
								result.data = resList.subList(Math.min(params.start, end), end);

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						// Writes all of the user's print devices for the thin agent into a CSV or
						// Excel file in the session directory and returns its name.
						case "/exportDeviceList": {

							OutputStream out = null;

							try {

								result = new JSONResult(req, resp);

								UserLogin login = agentLogin.getLogin(req);

								String suffix = ".csv";

								RenderType renderType = RenderType.csv;

								// Any format value other than "excel" yields CSV.
								if (params.getParameter("format").equals("excel"))
								{
									renderType = RenderType.excel;
									suffix = ".xlsx";
								}
								// The file name carries the current date and time, e.g.
								// sessionTemp/DeviceList_<short timestamp>.csv.
								result.fileName = sessionTemp + "/DeviceList_" + StringUtils.FormatDateTimeShort(new Date())
										+ suffix;

								DeviceList deviceList = params.getAgentData().getDeviceHandler().getPrintDevices()
										.getByUser(login);

								if (params.filters.size() > 0)

									deviceList = deviceList.getFiltered(params.filters);

								deviceList = params.getAgentData().getThinAgentClients()
										.getThinAgentDevices(params.thinAgentId, deviceList);

								out = new FileOutputStream(result.fileName);

								// The column layout comes from a renderer template loaded by this
								// relative name through the notification handler.
								String defFile = "../import/DeviceList";

								FieldRenderer outFile =

										params.getAgentData().getNotificationHandler().loadRendererTemplate(defFile, "",
												renderType);

								// The report name is the output file name without directory or
								// extension.
								outFile.setReportName(FileUtils.getFileNameWithoutExtension(result.fileName));

								((IORenderer)outFile).openOut(out);

								// Each device becomes one rendered line built from the device, its
								// print device, its contract type name, its group and its
								// contract.
								for (NetworkDevice device : deviceList)
								{

									// Values are cleared first so that fields missing on one
									// device do not keep the previous device's values.
									outFile.clearFieldValues();

									outFile.fillFieldValues(device, null);

									outFile.fillFieldValues(device.printDevice, null);

									outFile.setFieldValueBySourceName("", "contractTypeName",

											DeviceContractTypes.get(device.contractType).name());

									outFile.fillFieldValues(device.getGroup(), null);

									outFile.fillFieldValues(device.printDevice.contract, null);

									((IORenderer)outFile).renderLine();

								}

								((IORenderer)outFile).closeOut();

								// The stream is closed after the renderer has finished its output.
								out.close();

								result.success = true;

								// This break leaves the switch on success; the later break only
								// runs after the catch has handled a failure.
								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
								// On failure the partly written file stream is closed here, since
								// the success-path close was skipped.
								if (out != null)
									out.close();
							}

						}

							break;

						default:
							try {
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}

							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

					break;
				}

				case "/system": {

					switch (path) {

						// The system section reads configuration from the thin agent's own config
						// data, not from the local agent's config.
						case "/snmpSettings": {
							try {

								result = new JSONResult(req, resp);
								result.setData(params.getThinAgentData().configData.snmpConfig.snmpSettings);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}
						}

							break;

						case "/supplyChangeSettings": {
							try {

								result = new JSONResult(req, resp);
								// The supply-change view is derived from the thin agent's SNMP
								// config rather than stored on its own.
								SupplyChangeSettings s = new SupplyChangeSettings(
										params.getThinAgentData().configData.snmpConfig);
								result.setData(s);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}
						}

							break;

						case "/snmpConfig": {
							try {

								result = new JSONResult(req, resp);

								// A missing config section is reported as an error instead of an
								// empty result.
								if (params.getThinAgentData().configData.snmpConfig != null)
								{

									// The response holds the value from getSnmpConfigSafe, not the
									// snmpConfig field that was checked.
									result.data.add(params.getThinAgentData().configData.getSnmpConfigSafe());
								}
								else
								{
									throw new Exception(
											"ThinAgent snmp config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/networkConfig": {
							try {

								result = new JSONResult(req, resp);

								if (params.getThinAgentData().configData.networkConfig != null)
								{

									// The client gets a GUI clone of the network config instead of
									// the stored object.
									result.data.add(params.getThinAgentData().configData.networkConfig.buildGuiClone());

								}
								else
								{
									throw new Exception(
											"ThinAgent network config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/syncConfig": {
							try {

								result = new JSONResult(req, resp);

								if (params.getThinAgentData().configData.syncConfig != null)
								{
									AmqSyncConfig config = params.getThinAgentData().configData.syncConfig;
									// The thin agent's last up and down sync timestamps are
									// written into the stored config object itself before it is
									// returned.
									config.setUpSyncTimestamp(params.getThinAgentData().upSyncTimestamp);
									config.setDownSyncTimestamp(params.getThinAgentData().downSyncTimestamp);

									result.data.add(config);

								}
								else
								{
									throw new Exception(
											"ThinAgent sync config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/updateConfig": {
							try {

								result = new JSONResult(req, resp);

								if (params.getThinAgentData().configData.updateConfig != null)
								{

									result.data.add(params.getThinAgentData().configData.updateConfig);

								}
								else
								{
									throw new Exception(
											"ThinAgent update config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/backupConfig": {
							try {

								result = new JSONResult(req, resp);

								if (params.getThinAgentData().configData.backupConfig != null)
								{

									// Like the network config, the backup config goes out as a GUI
									// clone.
									result.data.add(params.getThinAgentData().configData.backupConfig.buildGuiClone());
								}
								else
								{
									throw new Exception(
											"ThinAgent backup config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/trackingConfig": {
							try {

								result = new JSONResult(req, resp);

								if (params.getThinAgentData().configData.trackingConfig != null)
								{

									result.data.add(params.getThinAgentData().configData.trackingConfig);
								}
								else
								{
									throw new Exception(
											"ThinAgent tracking config data currently not available");
								}

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						// Asks the thin agent to sync, with a full sync when force is true and a
						// normal one otherwise.
						case "/syncAgentData":
						{
							result = new JSONResult(req, resp);
							boolean force = params.getParameterAsBoolean("force");

							try {

								// agentId picks the agent core that sends the command, and
								// thinAgentId is the command's target, so both must be present.
								if (StringUtils.isNullOrEmpty(params.agentId))

									throw new LoggedException("Required Parameters: agentId");

								if (StringUtils.isNullOrEmpty(params.thinAgentId))

									throw new LoggedException("Required Parameters: thinAgentId");

								RemoteCommand rcmd = new RemoteCommand();

								// The command is stamped with the current time when it is created.
								rcmd.recordTimestamp = new Timestamp(new Date().getTime());

								rcmd.agentId = params.thinAgentId;

								if (force)

									rcmd.remoteCmd = CommandEnum.Syncfull;

								else

									rcmd.remoteCmd = CommandEnum.SyncNow;

								// Off the server site the command is sent at once through the
								// agent core; on the server site it is queued in the command
								// handler's remote command list.
								if (!AgentManager.getInstance().isServerSite())

									ThinAgentCore.getInstance(params.agentId).sendRemoteCmd(rcmd, false);

								else

								{

									params.getAgentData().getCommandHandler().getRemoteCommands().add(rcmd);

								}

								// The reply only confirms that the command was requested, not that
								// it ran.
								result.message = ThreadLocalizer.getRestLocalizer().remoteCmdRequested;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						// Same flow as syncAgentData with an AgentUpdate command; this case has no
						// block braces, so its locals live in the switch's scope.
						case "/checkForAgentUpdate":

							result = new JSONResult(req, resp);

							try {

								if (StringUtils.isNullOrEmpty(params.agentId))

									throw new LoggedException("Required Parameters: agentId");

								if (StringUtils.isNullOrEmpty(params.thinAgentId))

									throw new LoggedException("Required Parameters: thinAgentId");

								RemoteCommand rcmd = new RemoteCommand();

								rcmd.recordTimestamp = new Timestamp(new Date().getTime());

								rcmd.agentId = params.thinAgentId;

								rcmd.remoteCmd = CommandEnum.AgentUpdate;

								if (!AgentManager.getInstance().isServerSite())

									ThinAgentCore.getInstance(params.agentId).sendRemoteCmd(rcmd, false);

								else

								{

									params.getAgentData().getCommandHandler().getRemoteCommands().add(rcmd);

								}

								result.message = ThreadLocalizer.getRestLocalizer().remoteCmdRequested;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

							break;

						// Same flow as syncAgentData with a ModelUpdate command.
						case "/checkForModelUpdate":

							result = new JSONResult(req, resp);

							try {

								if (StringUtils.isNullOrEmpty(params.agentId))

									throw new LoggedException("Required Parameters: agentId");

								if (StringUtils.isNullOrEmpty(params.thinAgentId))

									throw new LoggedException("Required Parameters: thinAgentId");

								RemoteCommand rcmd = new RemoteCommand();

								rcmd.recordTimestamp = new Timestamp(new Date().getTime());

								rcmd.agentId = params.thinAgentId;

								rcmd.remoteCmd = CommandEnum.ModelUpdate;

								if (!AgentManager.getInstance().isServerSite())

									ThinAgentCore.getInstance(params.agentId).sendRemoteCmd(rcmd, false);

								else

								{

									params.getAgentData().getCommandHandler().getRemoteCommands().add(rcmd);

								}

								result.message = ThreadLocalizer.getRestLocalizer().remoteCmdRequested;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}
							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}
					break;
				}

				case "/contacts":
				{

					switch (path) {

						case "/locations": {
							try {

								result = new JSONResult(req, resp);

								// Returns the thin agent's single location record.
								result.addData(params.getThinAgentData().location);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}
							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

				}

					// This break belongs to the contacts case; the inner switch's default has no
					// break of its own and falls out of the inner switch.
					break;

				default:

					try {
						
							throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
						
					}

					catch (Exception e)

					{
						errorCollector.handleException(e, false);
					}

			}    

		}

		// Any collected error replaces the normal result: the last message, its nested message and
		// the full error list are sent, and the handler's partial result is dropped.
		if (errorCollector.hasError())

		{
			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			// lastError is read without a null check, so hasError is expected to mean that
			// lastError is set.
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());

			try {

				// If even the error JSON cannot be written, the client gets a plain HTTP 500 with
				// the last collected message.
				errResult.stream2Json();
			}

			catch (Exception e)

			{
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}

		}
		else
		{
			try {
				// GET keeps a message set by the handler, such as the remote-command text, and
				// only falls back to "success" when none was set.
				result.success = true;
				if (StringUtils.isNullOrEmpty(result.message))
					result.message = "success";
				result.stream2Json();

			}
			catch (Exception e)

			{
				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}

	}

	// Process HTTP Put Request

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException,

			IOException

	{

		// PUT has the same prefix routing as GET minus the definition section, and it updates
		// stored data from a JSON body.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());

		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		catch (Exception e)

		{

		}

		String path = req.getPathInfo();

		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams params = null;

		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		String inString = "";

		String basePath = "";

		if (path.startsWith("/devices"))

		{

			basePath = "/devices";

			path = path.replace("/devices", "");

		}

		if (path.startsWith("/system"))

		{

			basePath = "/system";

			path = path.replace("/system", "");

		}
		if (path.startsWith("/master/contacts"))
		{
			basePath = "/contacts";
			path = path.replace("/master/contacts", "");
		}

		try {

			// The body is read as text first; each branch decodes it into a JSONResult of its own
			// element type.
			inString = StreamUtils.getStringFromRequest(req);

			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(inString);

			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		}
		catch (Exception e)

		{
			errorCollector.handleException(e);
		}

		if (params != null)

		{

			switch (basePath) {

				case "/devices": {

					switch (path) {

						// All six device list paths share one update handler; the case labels fall
						// through to the same block.
						case "/printDevices":

						case "/printDevicesPaging":

						case "/foundPrintDevices":

						case "/missingPrintDevices":

						case "/foundPrintDevicesPaging":

						case "/missingPrintDevicesPaging": {
							try {

								result = new JSONResult(req, resp);

								UserLogin login = agentLogin.getLogin(req);

								// The body is a JSONResult whose data list holds the devices to
								// update.
								JSONResult<NetworkDevice> inList = JSONMapper.fromJSON(inString, JSONResult.class,
										NetworkDevice.class);

								for (NetworkDevice device : inList.data)
								{

									// Each incoming device is bound to the requesting agent before
									// it is updated, whatever agentId the body carried.
									device.agentId = params.agentId;

									device.updateLocationFromBFR();

									if (!StringUtils.isNullOrEmpty(result.nestedMessage))

										result.message = ThreadLocalizer.getRestLocalizer().snmpSetFailed;

									// The device handler merges the incoming bean into the stored
									// device under the user's login and returns the device that is
									// then saved.
									NetworkDevice updatedDevice =

											params.getAgentData().getDeviceHandler().updateDeviceBean(device,

													login.userLogin);

									// The timestamp is refreshed before persisting so that the
									// store records the time of this change.
									updatedDevice.updateTimestamp();

									params.getAgentData().getStoreHandler().persistDevice(updatedDevice);

									// The response lists the devices as stored after the update,
									// not the submitted ones.
									result.addData(updatedDevice);

								}

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}

							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

					break;
				}

				case "/system": {

					switch (path) {

						case "/snmpConfig": {
							try {

								// The decoded request object is reused as the response; req and
								// resp are attached because a deserialized JSONResult has neither.
								result = JSONMapper.fromJSON(inString, JSONResult.class, SnmpConfig.class);
								result.setReq(req);
								result.setResp(resp);

								// Only the first element is used, and data is cleared so the
								// response holds the saved config alone.
								SnmpConfig config = (SnmpConfig)result.data.get(0);
								result.data.clear();
								for (SnmpSetting se : config.snmpSettings)
								{
									// Settings with an empty or zero id get a fresh id from the
									// local agent's SNMP config, so new entries from the client
									// become distinct settings.
									if (StringUtils.isNullOrEmptyOrZero(se.getSnmpConfigId()))
									{

										se.setSnmpConfigId(
												params.getAgentData().getConfigHandler().getSnmpConfig().getNewConfigId());

									}

									// The phase-two timeout is always twice the submitted timeout,
									// e.g. 3000 gives 6000, whatever the client sent for it.
									se.setSnmpPhase2Timeout(se.getSnmpTimeout() * 2);

								}

								// The config is stored first, then saved to disk, then the changed
								// items are saved; both saves read the stored field, so this order
								// matters.
								params.getThinAgentData().configData.setSnmpConfigSafe(config);

								// The thin-agent data directory comes from the master agent's
								// system config, and each thin agent keeps its files in a
								// subdirectory named by its agentId.
								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.snmpConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);
								result.data.add(params.getThinAgentData().configData.getSnmpConfigSafe());

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/networkConfig": {
							try {

								result = JSONMapper.fromJSON(inString, JSONResult.class, NetworkConfig.class);
								result.setReq(req);
								result.setResp(resp);

								NetworkConfig config = (NetworkConfig)result.data.get(0);

								// The placeholder "############" means the password was not
								// changed, so the stored proxy password is kept, e.g. a form that
								// only edits the port keeps the old password.
								if (config.getProxyPassword().equals("############"))
								{
									config.setProxyPassword(params.getThinAgentData().configData.getNetworkConfig()
											.getProxyPassword());
								}

								params.getThinAgentData().configData.setNetworkConfig(config, false);

								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.networkConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);

								// The reply rebuilds a GUI clone from the stored config instead of
								// echoing the body.
								result.data.clear();
								result.data
										.add(params.getThinAgentData().configData.getNetworkConfig().buildGuiClone());

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/trackingConfig": {
							try {

								result = JSONMapper.fromJSON(inString, JSONResult.class, TrackingConfig.class);
								result.setReq(req);
								result.setResp(resp);

								TrackingConfig config = (TrackingConfig)result.data.get(0);

								params.getThinAgentData().configData.setTrackingConfig(config, false);

								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.trackingConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);

								result.data.clear();
								result.data.add(params.getThinAgentData().configData.trackingConfig);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/syncConfig": {
							try {

								result = JSONMapper.fromJSON(inString, JSONResult.class, AmqSyncConfig.class);
								result.setReq(req);
								result.setResp(resp);

								AmqSyncConfig config = (AmqSyncConfig)result.data.get(0);

								params.getThinAgentData().configData.setSyncConfig(config, false);

								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.syncConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);

								result.data.clear();
								result.data.add(params.getThinAgentData().configData.getSyncConfig());

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/updateConfig": {
							try {

								result = JSONMapper.fromJSON(inString, JSONResult.class, UpdateConfig.class);
								result.setReq(req);
								result.setResp(resp);

								UpdateConfig config = (UpdateConfig)result.data.get(0);

								params.getThinAgentData().configData.setUpdateConfig(config, false);

								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.updateConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);

								result.data.clear();
								result.data.add(params.getThinAgentData().configData.updateConfig);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						case "/backupConfig": {
							try {

								result = JSONMapper.fromJSON(inString, JSONResult.class, BackupConfig.class);
								result.setReq(req);
								result.setResp(resp);

								BackupConfig config = (BackupConfig)result.data.get(0);

								// Same placeholder rule as the proxy password: "############"
								// keeps the stored backup password.
								if (config.getBackupPassword().equals("############"))
								{
									config.setBackupPassword(params.getThinAgentData().configData.getBackupConfig()
											.getBackupPassword());

								}

								params.getThinAgentData().configData.setBackupConfig(config, false);

								String thinDataPath = AgentManager.getInstance()
										.getConfigHandler(params.getThinAgentData().masterAgentId).getSystemConfig()
										.getThinAgentDataPath();

								params.getThinAgentData().configData.backupConfig
										.save(Paths.get(thinDataPath, params.getThinAgentData().agentId).toString(),
												true, false);

								params.getThinAgentData().configData.saveChangedItems(params
										.getThinAgentData().masterAgentId, params.getThinAgentData().agentId);
								result.data.clear();
								result.data
										.add(params.getThinAgentData().configData.getBackupConfig().buildGuiClone());

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						// This PUT ignores the body and only returns the derived supply-change
						// settings, the same as the GET.
						case "/supplyChangeSettings": {
							try {

								result = new JSONResult(req, resp);

								SupplyChangeSettings s = new SupplyChangeSettings(
										params.getThinAgentData().configData.snmpConfig);
								result.setData(s);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}
						}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}
							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

					break;
				}
				case "/contacts":
				{
					switch (path) {

						case "/locations": {
							try {

								result = new JSONResult(req, resp);
								UserLogin login = agentLogin.getLogin(req);
								// The result built two lines above is replaced by the decoded
								// body; that earlier result is only used if getLogin fails.
								result = JSONMapper.fromJSON(inString, JSONResult.class, Location.class);
								result.setReq(req);
								result.setResp(resp);
								// Each submitted location is added or updated in the contact
								// handler and then becomes the thin agent's location, so with
								// several entries the last one wins.
								for (Location location : (java.util.List<Location>) result.data)
								{
									params.getAgentData().getContactHandler().addUpdateLocation(location);
									params.getThinAgentData().location = location;
									LogManager.logger.getLog().info("Location: " + location.city + " / "
											+ location.street + " added/updated state by user: " + login.userLogin);
								}

								result.data.clear();
								// The reply holds only the thin agent's current location after the
								// updates.
								result.addData(params.getThinAgentData().location);

								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}
							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

					break;
				}

				default:

					try {
						
							throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
						
					}

					catch (Exception e)

					{
						errorCollector.handleException(e, false);
					}

			}

		}

		if (errorCollector.hasError())

		{

			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);

			errResult.success = false;

			errResult.message = errorCollector.lastMessage;

			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();

			errResult.setData(errorCollector.getErrors());

			try {

				errResult.stream2Json();

			}

			catch (Exception e)

			{

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}
		else

		{

			try {

				result.success = true;

				// Unlike GET, PUT always replaces the message with "success".
				result.message = "success";

				result.stream2Json();

			}

			catch (Exception e)

			{

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}

		try
		{
			// Store handlers are cleaned up after the response is sent; any exception here,
			// including one from a null params, is swallowed so it cannot change a reply already
			// written.
			params.getAgentData().cleanupStoreHandlers();
		}
		catch (Exception e)
		{
		}

	}

	// Process HTTP Delete Request

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException,

			IOException

	{

		// DELETE only supports device removal, routed with the same prefix rules as PUT.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());

		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		catch (Exception e)

		{

		}

		String path = req.getPathInfo();

		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams params = null;
		String basePath = "";

		if (path.startsWith("/devices"))

		{

			basePath = "/devices";

			path = path.replace("/devices", "");

		}

		if (path.startsWith("/system"))

		{

			basePath = "/system";

			path = path.replace("/system", "");

		}
		if (path.startsWith("/master/contacts"))
		{
			basePath = "/contacts";
			path = path.replace("/master/contacts", "");
		}

		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		String inString = "";

		try {

			inString = StreamUtils.getStringFromRequest(req);

			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(inString);

			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		}
		catch (Exception e)

		{
			errorCollector.handleException(e);
		}

		if (params != null)

		{

			switch (basePath) {

				case "/devices": {

					switch (path) {

						case "/printDevices":

						case "/printDevicesPaging": {
							try {

								// The body lists the devices to remove; it is decoded into the
								// result, which is then sent back as the reply.
								result = JSONMapper.fromJSON(inString, JSONResult.class, NetworkDevice.class);
								result.setReq(req);
								result.setResp(resp);
								UserLogin login = agentLogin.getLogin(req);
								for (NetworkDevice device : (java.util.List<NetworkDevice>) result.data)
								{
									// Each device is bound to the requesting agent before
									// deletion, and the user's login is passed to the device
									// handler.
									device.agentId = params.agentId;
									params.getAgentData().getDeviceHandler().deleteDevice(device, login.userLogin);
								}

								// On success this break leaves the switch with result still
								// holding the decoded devices, so the client gets its own list
								// back.
								break;

							}
							catch (Exception e)

							{
								errorCollector.handleException(e);
							}

						}

							break;

						default:

							try {
								
									throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
								
							}
							catch (Exception e)

							{
								errorCollector.handleException(e, false);
							}

					}

					break;
				}

				default:

					try {
						
							throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
						
					}

					catch (Exception e)

					{
						errorCollector.handleException(e, false);
					}

			}

		}

		if (errorCollector.hasError())

		{

			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);

			errResult.success = false;

			errResult.message = errorCollector.lastMessage;

			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();

			errResult.setData(errorCollector.getErrors());

			try {

				errResult.stream2Json();

			}

			catch (Exception e)

			{

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}
		else

		{

			try {

				result.success = true;

				result.message = "success";

				result.stream2Json();

			}

			catch (Exception e)

			{

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}

		try
		{
			params.getAgentData().cleanupStoreHandlers();
		}
		catch (Exception e)
		{
		}

	}

	// Process HTTP Post Request

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,

			IOException

	{

		// POST handles device imports and additions, and it accepts multipart uploads.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());

		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		catch (Exception e)

		{

		}

		String path = req.getPathInfo();

		// POST always reports these fixed texts on success; no branch changes them.
		String message = "success";

		String nestedMessage = "";

		String basePath = "";

		if (path.startsWith("/devices"))

		{

			basePath = "/devices";

			path = path.replace("/devices", "");

		}

		if (path.startsWith("/system"))

		{

			basePath = "/system";

			path = path.replace("/system", "");

		}
		if (path.startsWith("/master/contacts"))
		{
			basePath = "/contacts";
			path = path.replace("/master/contacts", "");
		}

		// The temporary directory is used as the multipart location for uploaded parts.
		MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(

				System.getProperty("java.io.tmpdir"));

		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data"))

		{

			// Jetty reads this request attribute to enable multipart parsing, and it is set only
			// for multipart/form-data requests, before anything reads the parts.
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);

		}

		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult result = null;
		AgentRequestParams params = null;

		if (RuntimeUtils.getInstance().logRestRequests)
			LogManager.logger.getLog().info(req.toString());

		try {

			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams)
				LogManager.logger.getLog().info(params.toString());
		}

		catch (Exception e)

		{
			errorCollector.handleException(e);
		}

		if (params != null)

		{

			switch (basePath) {

				case "/devices": {

					switch (path) {

						// Imports a device list from the uploaded "fileUpload" part under the
						// user's login and returns the scan result.
						case "/importDeviceList": {

							result = new JSONResult(req, resp);

							try {

								// The result is sent as text/html, which suits the form-based
								// upload that calls this path.
								result.contentType = "text/html";

								Part part = req.getPart("fileUpload");

								// Only the last part of the submitted name is kept, e.g.
								// "dir/list.csv" gives "list.csv".
								Path uploadPath = Paths.get(part.getSubmittedFileName());

								// The file name is set before the import, so the error response
								// below can still report which file failed.
								result.fileName = uploadPath.getFileName().toString();

								ScanResult res = null;

								UserLogin login = agentLogin.getLogin(req);

								res = params.getAgentData().getDeviceHandler().importDeviceList(

										part.getInputStream(), result.fileName, login.userLogin);

								result.data.add(res);

							}

							catch (Exception e)

							{

								errorCollector.handleException(e);

							}

						}

							break;

						case "/addDevice": {

							result = new JSONResult(req, resp);

							try {

								if (params.getParameter("deviceIp").equals("0.0.0.0"))

									throw new Exception("Invalid Parameter deviceIp");

								result.contentType = "text/html";

								if (params.hasParameter("deviceIp"))
								{

									ScanResult res = null;

									boolean force = false;

									if (params.hasParameter("forcePrinter"))

										force = params.getParameterAsBoolean("forcePrinter");
									// With the development GUI switched on the printer is never
									// forced, whatever forcePrinter says.
									if (RuntimeUtils.getInstance().useDevGUI)
									{
										res = params.getAgentData().getDeviceHandler().addThinAgentDevice(
												params.getParameter("deviceIp"), false, params.thinAgentId);

									}
									else

									{
										res = params.getAgentData().getDeviceHandler().addThinAgentDevice(
												params.getParameter("deviceIp"), force, params.thinAgentId);

									}
									// The scan result is returned for every result code; only code
									// 0 is logged as an added device.
									result.data.add(res);
									if (res.resultCode == 0)
									{
										UserLogin login = agentLogin.getLogin(req);
										LogManager.logger.getLog()
												.info("Device with ip: " + params.getParameter("deviceIp")
														+ " added by user: " + login.userLogin);
									}
								}
								else
								{
									throw new Exception("Missing Parameter deviceIp");
								}

							}

							catch (Exception e)

							{

								errorCollector.handleException(e);

							}

						}

							break;

						// Adds a batch of devices from a body of DeviceInfoShort entries, one at a
						// time.
						case "/addDeviceByInfoShort": {

							result = new JSONResult(req, resp);

							try {
								String inString = "";
								UserLogin login = agentLogin.getLogin(req);
								inString = StreamUtils.getStringFromRequest(req);

								if (RuntimeUtils.getInstance().logRestParams)
									LogManager.logger.getLog().info(inString);
								// params is rebuilt here after the body has been read as text.
								params = new AgentRequestParams(req);
								if (RuntimeUtils.getInstance().logRestParams)
									LogManager.logger.getLog().info(params.toString());

								JSONResult<DeviceInfoShort> inList = JSONMapper.fromJSON(inString, JSONResult.class,
										DeviceInfoShort.class);
								// A device that fails to convert or add is logged and skipped, so
								// the batch goes on and the reply lists only devices that were
								// added.
								for (DeviceInfoShort device : inList.data)
								{
									device.agentId = params.agentId;
									try
									{
										NetworkDevice addDevice = device.getNetworkDevice();
										params.getAgentData().getDeviceHandler().addDevice(addDevice);
										// The id assigned by the device handler is copied back so
										// the client learns the new device id.
										device.deviceId = addDevice.deviceId;
										result.addData(device);
										LogManager.logger.getLog().info("Device with ip: " + device.ipAddress
												+ " added by user: " + login.userLogin);
									}
									catch (Exception e)
									{
										// An empty address is replaced only for the warning text;
										// this device is not added to the result.
										if (StringUtils.isNullOrEmpty(device.ipAddress))
										{
											device.ipAddress = "missing ip";
										}
										LogManager.logger.getLog().warning("Failed to add Device with ip: "
												+ device.ipAddress + " by user: " + login.userLogin);
									}
								}
							}

							catch (Exception e)

							{

								errorCollector.handleException(e);

							}

						}

							break;

						default:

							try {

								throw new Exception(
										String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));

							}

							catch (Exception e)

							{

								errorCollector.handleException(e, false);

							}

					}

					break;
				}

				default:

					try {

						// Any path outside the devices section ends here, since POST has no system
						// or contacts operations.
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));

					}

					catch (Exception e)

					{

						errorCollector.handleException(e, false);

					}

			}

		}

		if (errorCollector.hasError())

		{

			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);

			errResult.success = false;

			errResult.message = errorCollector.lastMessage;

			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();

			// The error response keeps the upload's file name, so the client can tell which file
			// failed to import.
			if (result != null)

				errResult.fileName = result.fileName;

			errResult.setData(errorCollector.getErrors());

			try {

				errResult.stream2Json();

			}

			catch (Exception e) {

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}
		else

		{

			try {

				result.success = true;

				// The success reply always carries the fixed message and nested message set at the
				// start of the method.
				result.message = message;

				result.nestedMessage = nestedMessage;

				result.stream2Json();

			}

			catch (Exception e)

			{

				errorCollector.handleException(e);

				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);

			}

		}

		try
		{
			// Same cleanup as PUT and DELETE; failures are ignored.
			params.getAgentData().cleanupStoreHandlers();
		}
		catch (Exception e)
		{
		}

	}

}
