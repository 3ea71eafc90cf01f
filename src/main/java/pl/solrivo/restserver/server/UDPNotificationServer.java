package pl.solrivo.restserver.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UDPNotificationServer {

	private static Logger		log	= Logger.getLogger(UDPNotificationServer.class);

	private DatagramChannel			server;
	private Selector				selector;

	@Autowired
	private UDPNotificationServerCmdInterface receiver;
	final int BufferSize = 2048;
	
	@Value("${UDPNotificationServer.listenPort:4321}")
	private int port;

    @Value("${UDPNotificationServer.listenAddress:0.0.0.0}")
    private String	ipAddress;

	private volatile boolean	running;

	/**
	 * Worker thread for handling incoming packages
	 */
	private Thread			networkThread	= new Thread() {
												@Override
												public void run() {
													super.setName("UDPNotificationServerThread");
													try {
														while (running)
															listen();
														server.socket().close();
														
													} catch (InterruptedException e) {
														// ignored, happens when destroying bean
													} catch (IOException e) {
														e.printStackTrace();
													} catch (Exception e) {
														e.printStackTrace();
													} finally {
														running = false;
														try {
															selector.close();
														} catch (IOException e) {
															e.printStackTrace();
														}
														server.socket().close();
													}
												}
											};

	@PreDestroy
	public void beanDestroyed() {
		if (!running)
			return;
		running = false;// set flag to stop worker thread
		selector.wakeup(); // wakeup select() method
		networkThread.interrupt(); // stop the sleep, if any
		try { // wait for worker thread termination
			networkThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits for incoming packages until and when data is ready for processing
	 * @throws Exception in case of failure
	 */
	private void listen() throws Exception {
		if (selector.select() == 0)
			return; // woken up without any ready channel

		Set<SelectionKey> keys = selector.selectedKeys(); // keys of channels ready for reading

		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext()) {
			SelectionKey key = i.next();
			i.remove(); // Remove Key; that means you have to take care of him (process)
			if (key.isReadable() && key.channel() instanceof DatagramChannel) {
				try {
					DatagramChannel client = (DatagramChannel) key.channel();
					ByteBuffer buffer = ByteBuffer.allocate(BufferSize); // with 2KB inside
					InetSocketAddress clientAddress = (InetSocketAddress) client.receive(buffer);	
					if (clientAddress != null && receiver != null)
						receiver.process(buffer); // call to Facade Receiver
				} catch (Exception e) {
					log.error("UDPNotificationServer: failed to process packet", e);
				}
			}
		}
	}

	@PostConstruct
	public void init() {
		log.debug("UDPNotificationServer: ip: " + ipAddress + ", port: " + port);
		if (port == 0){
			log.debug("UDPNotificationServer: disabled, not starting");
			return;
		}
		
		try {
			server = DatagramChannel.open(); // create channel (socket that wait for packet)
			server.socket().setReuseAddress(true); // reuse address
			server.configureBlocking(false); // non-blocking mode
			server.socket().setReuseAddress(true); // reuse address
			server.socket().bind(new InetSocketAddress(ipAddress, port)); // init server address to listening
			selector = Selector.open(); // open selector
			server.register(selector, SelectionKey.OP_READ); 
			running = true;
			networkThread.start(); // start thread for receive package
		} catch (Exception e) {
			e.printStackTrace();
			log.error("UDPNotificationServer: failed to start", e);
			running = false;
			try {
				if (selector != null)
					selector.close();
				if (server != null)
					server.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
