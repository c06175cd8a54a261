/*
 * Holds the list of SNMP settings, looked up by id, and the thresholds for alerts and supply-level
 * plausibility. The constructor adds one setting with id "1", so a new config already has an entry
 * to fall back to. Lookup and id creation are synchronized on the config; the setters and the
 * public list are not.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** SNMP settings and the supply plausibility thresholds. */
public class SnmpConfig extends ConfigBase {
	public List<SnmpSetting> snmpSettings = new ArrayList<>();
	public int keepSupplyAlertRounds = 2;
	public int keepWasteAlertRounds = 5;
	/**
	 * These three defaults are what SupplyChangeSettings copies when it is built from this config.
	 */
	public int supplyChangeCeiling = 60;
	public int supplyChangeIncrease = 40;
	public int supplyChangeMinLevel = 30;
	public int supplyMaxIncrease = 20;
	public int supplyMaxDecrease = 20;
	public int supplyMaxDecreasePages = 100;
	public int levelMinus3MinPages = 900;

	public SnmpConfig() {
		SnmpSetting s = new SnmpSetting();
		s.snmpConfigId = "1";
		snmpSettings.add(s);
	}

	@Override
	protected int currentVersion() {
		return 1;
	}

	/** The first one when the id is null or unknown. */
	public synchronized SnmpSetting getSnmpSetting(String snmpConfigId) {
		// Scans the list in order. Entries with a null id never match, and a null argument matches
		// nothing, so both cases fall through to the first entry.
		for (SnmpSetting s : snmpSettings)
			if (s.snmpConfigId != null && s.snmpConfigId.equals(snmpConfigId))
				return s;
		// Returns null only when the list is empty.
		return snmpSettings.isEmpty() ? null : snmpSettings.get(0);
	}

	/** A fresh id on each call, also for settings that are kept in another agent's config. */
	public synchronized String getNewConfigId() {
		// Does not read snmpSettings; uniqueness rests entirely on the random UUID.
		return UUID.randomUUID().toString();
	}

	public void setKeepSupplyAlertRounds(int v) {
		keepSupplyAlertRounds = v;
	}

	public void setKeepWasteAlertRounds(int v) {
		keepWasteAlertRounds = v;
	}

	public void setSupplyChangeCeiling(int v) {
		supplyChangeCeiling = v;
	}

	public void setSupplyChangeIncrease(int v) {
		supplyChangeIncrease = v;
	}

	public void setSupplyChangeMinLevel(int v) {
		supplyChangeMinLevel = v;
	}

	public int getSupplyMaxIncrease() {
		return supplyMaxIncrease;
	}

	public void setSupplyMaxIncrease(int v) {
		supplyMaxIncrease = v;
	}

	public void setSupplyMaxDecrease(int v) {
		supplyMaxDecrease = v;
	}

	public void setSupplyMaxDecreasePages(int v) {
		supplyMaxDecreasePages = v;
	}

	public void setLevelMinus3MinPages(int v) {
		levelMinus3MinPages = v;
	}
}
