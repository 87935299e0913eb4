-- Tables and columns that SqlUtil reads. An id written as text is "tag.id" of a node, such as
-- "device.12"; node.parentID may also be "repository", and property.id may be "root".
CREATE TABLE IF NOT EXISTS node (
	nodeKey INT PRIMARY KEY,
	name VARCHAR(255),
	tag VARCHAR(64),
	description VARCHAR(1024),
	deleted BOOLEAN NOT NULL DEFAULT FALSE,
	recycle BOOLEAN NOT NULL DEFAULT FALSE,
	active BOOLEAN NOT NULL DEFAULT TRUE,
	parentID VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS property (
	id VARCHAR(128),
	name VARCHAR(255),
	value VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS operator (
	nodeKey INT,
	email VARCHAR(255),
	phone VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS usergroupmember (
	usergroupKey INT,
	memberID VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS address (
	nodeID VARCHAR(128),
	address VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS device (
	nodeKey INT PRIMARY KEY,
	serialNo VARCHAR(128),
	model VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS alarm (
	nodeKey INT PRIMARY KEY,
	message VARCHAR(1024),
	level INT
);
