/*
 * Callback contract that receives a transport state along with a reason string.
 */
package com.syterio.transport.protocol;

import com.syterio.transport.transport;

public interface ProtocolInterface
{
	void processState(transport.STATE state,String aReason);
}
