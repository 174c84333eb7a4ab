package com.syterio.transport;

/**
 * How the wizard carries the protocol; CUSTOM is its own line protocol over TCP.
 */
public enum CCTransportType
{
	CUSTOM
}
