package com.zalnoren.mprm.example;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

/**
 * Example bundle: binds socket://:PORT (system property mprm.example.port, 0 for any free port),
 * registers an echo handler as a service, connects to the binding, sends a sync message and
 * prints the reply. Then it stops the framework.
 */
public class EchoExample implements BundleActivator, MessageHandler {

	private ServiceRegistration reg;
	private Binding binding;
	private Connection connection;

	public void start(BundleContext bc) throws Exception {
		Hashtable props = new Hashtable();
		props.put(MessageHandler.MESSAGE_TYPE, "example.echo");
		reg = bc.registerService(MessageHandler.class.getName(), this, props);

		CommunicationService service = (CommunicationService) bc.getService(
				bc.getServiceReference(CommunicationService.class.getName()));
		binding = service.bind("socket://:" + Integer.getInteger("mprm.example.port", 0));
		connection = service.openConnection(binding.getClientURL("localhost"));
		Message request = connection.createMessage("example.echo", true);
		request.setData("Hello over " + connection.getURL());
		Message reply = connection.sendSync(request);
		System.out.println("Reply: " + reply.getDataAsString());

		// The example is done: stop the framework, which ends the start command.
		final Bundle system = bc.getBundle(0);
		new Thread() {
			public void run() {
				try {
					system.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void stop(BundleContext bc) {
		connection.close();
		binding.close();
		reg.unregister();
	}

	public void processMessage(Connection c, Message m, Packet reply) {
		try {
			Message echo = reply.beginMessage(m.getType());
			echo.getOutput().write(m.getData());
			reply.flushMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openChannel(Connection c, Channel ch) {
		ch.close();
	}
}
