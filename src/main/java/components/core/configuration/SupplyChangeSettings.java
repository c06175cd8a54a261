/*
 * Copies the three supply-change thresholds out of an SnmpConfig. Because they are ints copied at
 * construction, later changes to the config do not reach this object.
 */
package components.core.configuration;

public class SupplyChangeSettings {
	public int supplyChangeCeiling;
	public int supplyChangeIncrease;
	public int supplyChangeMinLevel;

	public SupplyChangeSettings(SnmpConfig snmpConfig) {
		supplyChangeCeiling = snmpConfig.supplyChangeCeiling;
		supplyChangeIncrease = snmpConfig.supplyChangeIncrease;
		supplyChangeMinLevel = snmpConfig.supplyChangeMinLevel;
	}
}
