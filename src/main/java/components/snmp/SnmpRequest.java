/*
 * Opens an SNMP v2c session over UDP to one device using an SnmpSetting and offers a GET of chosen
 * OIDs and a GETBULK subtree walk. Both go through one send helper that turns a missing response
 * or an error status into an IOException. The session listens from construction on, and
 * closeSession releases it.
 */
package components.snmp;

import components.core.configuration.SnmpSetting;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** One SNMP v2c session to a device. */
public class SnmpRequest {
	public final String ipAddress;
	private final Snmp snmp;
	private final CommunityTarget<UdpAddress> target;

	public SnmpRequest(String ipAddress, SnmpSetting setting) throws IOException {
		this.ipAddress = ipAddress;
		// InetAddress.getByName also resolves host names and throws UnknownHostException, which is
		// an IOException, for unknown ones.
		target = new CommunityTarget<>(new UdpAddress(InetAddress.getByName(ipAddress), setting.port),
				new OctetString(setting.community));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(setting.snmpTimeout);
		target.setRetries(setting.retries);
		snmp = new Snmp(new DefaultUdpTransportMapping());
		// listen must run before any send, or responses are not received.
		snmp.listen();
	}

	private PDU send(PDU pdu) throws IOException {
		ResponseEvent<UdpAddress> ev = snmp.send(pdu, target);
		PDU resp = ev.getResponse();
		// A null response means a timeout or a transport failure; an IOException error is rethrown
		// as it is, and anything else becomes a timeout message.
		if (resp == null)
			throw ev.getError() instanceof IOException ? (IOException) ev.getError()
					: new IOException("SNMP timeout: no response from " + target.getAddress());
		if (resp.getErrorStatus() != PDU.noError)
			throw new IOException("SNMP error from " + target.getAddress() + ": " + resp.getErrorStatusText());
		return resp;
	}

	/** The values of the OIDs the device has (missing ones are left out). */
	public Map<String, Variable> get(String... oids) throws IOException {
		PDU pdu = new PDU();
		for (String o : oids)
			pdu.add(new VariableBinding(new OID(o)));
		Map<String, Variable> res = new LinkedHashMap<>();
		// A device answering noSuchObject marks only that binding as an exception, so asking for
		// three OIDs with one unknown returns a map of two.
		for (VariableBinding vb : send(pdu).getVariableBindings())
			if (!vb.isException())
				res.put(vb.getOid().toDottedString(), vb.getVariable());
		return res;
	}

	/** Walks the subtree with GETBULK. */
	public SortedMap<OID, Variable> walk(String rootOid) throws IOException {
		OID root = new OID(rootOid), next = root;
		SortedMap<OID, Variable> res = new TreeMap<>();
		while (true) {
			PDU pdu = new PDU();
			pdu.setType(PDU.GETBULK);
			// Each round asks for up to 25 successors and starts from the last OID received in the
			// previous round.
			pdu.setMaxRepetitions(25);
			pdu.add(new VariableBinding(next));
			PDU resp = send(pdu);
			if (resp.size() == 0)
				return res;
			for (VariableBinding vb : resp.getVariableBindings()) {
				// The walk stops at the first binding that is an exception, lies outside root, or
				// does not move past next, which also ends a device that keeps returning the same
				// OID.
				if (vb.isException() || !vb.getOid().startsWith(root) || vb.getOid().compareTo(next) <= 0)
					return res;
				res.put(vb.getOid(), vb.getVariable());
				next = vb.getOid();
			}
		}
	}

	public void closeSession() {
		try {
			snmp.close();
		} catch (IOException e) {
			// the session is gone either way
		}
	}
}
