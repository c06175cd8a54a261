/*
 * Holds the supply plausibility thresholds, two alert-round counts and the agent publishing
 * choices as an XML-bindable configuration object, and guards every field with the instance lock
 * through synchronized getters and setters. updateSnmpConfig copies the nine numeric thresholds
 * into an SnmpConfig and leaves the publishing flag and agent list out. update persists through
 * the inherited save only when currentVersion exceeds the stored version, so loading and version
 * bookkeeping stay with ConfigBase.
 */
package components.agent.sync;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.configuration.SnmpConfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SupplyPlausiSettings extends ConfigBase {
    private static final long serialVersionUID = 1L;
    /**
     * The initial values below are the defaults a newly constructed instance carries, and they
     * stay in place for any setting absent from the bound XML.
     */
    @ObjectPropertyChange
    private int keepSupplyAlertRounds               = 2;
    @ObjectPropertyChange
    private int keepWasteAlertRounds               = 5;
    @ObjectPropertyChange
    private int supplyChangeCeiling           = 60;
    @ObjectPropertyChange
    private int supplyChangeIncrease           = 40;
    @ObjectPropertyChange
    private int supplyChangeMinLevel           = 30;
    @ObjectPropertyChange
    private int supplyMaxIncrease           = 20;
    @ObjectPropertyChange
    private int supplyMaxDecrease             = 20;
    @ObjectPropertyChange
    private int supplyMaxDecreasePages = 100;
    @ObjectPropertyChange
    private int levelMinus3MinPages    = 900;
    @ObjectPropertyChange
    private boolean publishToAgents             = false;
    /**
     * Starts empty rather than null, so getAgents on a new instance returns null only after
     * setAgents has stored one.
     */
    @ObjectPropertyChange
    private List<String> agents = new ArrayList<>();

    /**
     * Returning 0 means update saves only when the inherited version is below zero; raising this
     * number makes every configuration stored with a lower version be rewritten on the next
     * update.
     */
    @Override
    protected int currentVersion() {
        return 0;
    }

    public synchronized int getKeepSupplyAlertRounds() {
        return keepSupplyAlertRounds;
    }

    public synchronized void setKeepSupplyAlertRounds(int keepSupplyAlertRounds) {
        this.keepSupplyAlertRounds = keepSupplyAlertRounds;
    }

    public synchronized int getKeepWasteAlertRounds() {
        return keepWasteAlertRounds;
    }

    public synchronized void setKeepWasteAlertRounds(int keepWasteAlertRounds) {
        this.keepWasteAlertRounds = keepWasteAlertRounds;
    }

    public synchronized int getSupplyChangeCeiling() {
        return supplyChangeCeiling;
    }

    public synchronized void setSupplyChangeCeiling(int supplyChangeCeiling) {
        this.supplyChangeCeiling = supplyChangeCeiling;
    }

    public synchronized int getSupplyChangeIncrease() {
        return supplyChangeIncrease;
    }

    public synchronized void setSupplyChangeIncrease(int supplyChangeIncrease) {
        this.supplyChangeIncrease = supplyChangeIncrease;
    }

    public synchronized int getSupplyChangeMinLevel() {
        return supplyChangeMinLevel;
    }

    public synchronized void setSupplyChangeMinLevel(int supplyChangeMinLevel) {
        this.supplyChangeMinLevel = supplyChangeMinLevel;
    }

    public synchronized int getSupplyMaxIncrease() {
        return supplyMaxIncrease;
    }

    public synchronized void setSupplyMaxIncrease(int supplyMaxIncrease) {
        this.supplyMaxIncrease = supplyMaxIncrease;
    }

    public synchronized int getSupplyMaxDecrease() {
        return supplyMaxDecrease;
    }

    public synchronized void setSupplyMaxDecrease(int supplyMaxDecrease) {
        this.supplyMaxDecrease = supplyMaxDecrease;
    }

    public synchronized int getSupplyMaxDecreasePages() {
        return supplyMaxDecreasePages;
    }

    public synchronized void setSupplyMaxDecreasePages(int supplyMaxDecreasePages) {
        this.supplyMaxDecreasePages = supplyMaxDecreasePages;
    }

    public synchronized int getLevelMinus3MinPages() {
        return levelMinus3MinPages;
    }

    public synchronized void setLevelMinus3MinPages(int levelMinus3MinPages) {
        this.levelMinus3MinPages = levelMinus3MinPages;
    }

    public synchronized boolean isPublishToAgents() {
        return publishToAgents;
    }

    public synchronized void setPublishToAgents(boolean publishToAgents) {
        this.publishToAgents = publishToAgents;
    }

    /**
     * Hands out the stored list itself, so any change a caller makes to it happens outside this
     * object's lock.
     */
    public synchronized List<String> getAgents() {
        return agents;
    }

    /**
     * Keeps the caller's list reference as it is, with no copy and no null check.
     */
    public synchronized void setAgents(List<String> agents) {
        this.agents = agents;
    }

    /**
     * Not synchronized as a whole: each getter takes the lock on its own, so a setter running at
     * the same time can leave the SnmpConfig with a mix of old and new values.
     */
    public void updateSnmpConfig(SnmpConfig snmpConfig) {
        snmpConfig.setKeepSupplyAlertRounds(this.getKeepSupplyAlertRounds());
        snmpConfig.setKeepWasteAlertRounds(this.getKeepWasteAlertRounds());
        snmpConfig.setSupplyChangeCeiling(this.getSupplyChangeCeiling());
        snmpConfig.setSupplyChangeIncrease(this.getSupplyChangeIncrease());
        snmpConfig.setSupplyChangeMinLevel(this.getSupplyChangeMinLevel());
        snmpConfig.setSupplyMaxIncrease(this.getSupplyMaxIncrease());
        snmpConfig.setSupplyMaxDecrease(this.getSupplyMaxDecrease());
        snmpConfig.setSupplyMaxDecreasePages(this.getSupplyMaxDecreasePages());
        snmpConfig.setLevelMinus3MinPages(this.getLevelMinus3MinPages());
    }

    /**
     * No field here holds a password, so encoding and decoding have nothing to do.
     */
    @Override
    public void encodePasswords() {
    }

    @Override
    public void decodePasswords(String path) {
    }

    @Override
    public synchronized void update(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
        // Example: with currentVersion 0 and a stored version of 0, nothing is written; only a
        // stored version of -1 or lower triggers save.
        if (this.currentVersion() > this.version) {
            this.save(path, updateTimestamp, writeBak);
        }
    }
}
