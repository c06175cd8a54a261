package components.core.sync;

import components.base.mapper.TimestampAdapter;
import components.core.interfaces.CommandEnum;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A command from the sync server; agentId empty = run here, else the thin agent to forward to. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteCommand {
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	public String deviceId;
	public String tonerId;
	public String stringValue;
	public CommandEnum remoteCmd;
	public String agentId;
	/** Lower runs first. */
	public int prio;
}
