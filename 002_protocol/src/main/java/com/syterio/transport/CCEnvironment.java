package com.syterio.transport;

/**
 * The relay environments a client can be pointed at; sent to the gateway when registering.
 */
public enum CCEnvironment
{
	LIVE,
	STAGING,
	TEST,
	DEV
}
