CREATE TABLE IF NOT EXISTS devices (deviceId VARCHAR PRIMARY KEY, agentId VARCHAR, device CLOB);
CREATE TABLE IF NOT EXISTS counters (deviceId VARCHAR, counterCheckDate TIMESTAMP, totalCounter BIGINT);
CREATE TABLE IF NOT EXISTS tonerlevels (deviceId VARCHAR, tonerId VARCHAR, tonerLevelCheckDate TIMESTAMP, "level" INT);
CREATE TABLE IF NOT EXISTS alerts (deviceId VARCHAR, alertRealTime TIMESTAMP, text VARCHAR);
CREATE TABLE IF NOT EXISTS objectchanges (agentId VARCHAR, objectName VARCHAR, recordTimestamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS notifications (notificationId VARCHAR PRIMARY KEY, isSend BOOLEAN, sentDate TIMESTAMP, notification CLOB);
