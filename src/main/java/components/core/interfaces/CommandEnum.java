package components.core.interfaces;

/** The commands CommandHandler runs. */
public enum CommandEnum {
	AcceptIncLevels, ChangeSupply, OrderSupply, ResetSupplyOrder, CancelSupplyOrder, UpdateDevice, UpdateDeviceFull,
	AgentUpdate, ModelUpdate, KeyUpdate, ResetSupplyChange, DoDeviceWalk, SendLogFiles, ReasignParts, SyncNow, Syncfull,
	RestartService,
	/** A command this agent does not know (e.g. from a newer server); answered with "invalid command". */
	Unknown
}
