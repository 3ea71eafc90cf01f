/*
 * Called with each received datagram; the buffer arrives unflipped, its position after the data.
 */
package pl.solrivo.restserver.server;

import java.nio.ByteBuffer;

public interface UDPNotificationServerCmdInterface {
	ByteBuffer process(ByteBuffer data);
}
