// Plays the B4A host's part: holds the subs for the prefix "Mq" and calls the library.
// Usage: broker topic message [message ...]
import anywheresoftware.b4a.BA;
import com.velreria.mqtt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each latch count stands for one published message still to come back through Mq_MessageArrived,
 * so main can wait for all of them before it unsubscribes.
 */
public class Example {
	private final CountDownLatch arrived;

	Example(int messages) {
		arrived = new CountDownLatch(messages);
	}

	public void Mq_OnInitialized() {
		System.out.println("OnInitialized");
	}

	public void Mq_OnConnect(boolean connected) {
		System.out.println("OnConnect " + connected);
	}

	public void Mq_OnDisconnect(boolean connected) {
		System.out.println("OnDisconnect " + connected);
	}

	/**
	 * The library raises its events under the prefix given to Initialize, so these subs must keep
	 * the "Mq_" prefix to be called.
	 */
	public void Mq_MessageArrived(String topic, String message) {
		System.out.println("MessageArrived " + topic + ": " + message);
		arrived.countDown();
	}

	public void Mq_DeliveryComplete(String token) {
		System.out.println("DeliveryComplete " + token);
	}

	public void Mq_ConnectionLost() {
		System.out.println("ConnectionLost");
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 3) {
			System.err.println("usage: broker topic message [message ...]");
			System.exit(2);
		}
		// One count per message argument: for "broker t a b" there are two messages, so the latch
		// starts at 2.
		Example host = new Example(args.length - 2);
		BA ba = new BA(host);
		mqtt mq = new mqtt();
		System.out.println(mq.Version());
		System.out.println(mq.About());
		mq.Initialize(ba, "Mq");
		// An empty client id makes the library generate one, which is printed below.
		if (!mq.Connect(ba, args[0], "", "", "")) {
			System.err.println("could not connect to " + args[0]);
			System.exit(1);
		}
		System.out.println("generatedClientId " + mq.generatedClientId);
		// Subscribing before publishing lets the client receive its own messages on the same
		// topic.
		mq.Subscribe(ba, args[1]);
		for (int i = 2; i < args.length; i++)
			mq.Publish(ba, args[1], args[i], mqtt.QoS_AtLeastOnce, false);
		// The result of await is ignored, so after five seconds the program unsubscribes and
		// disconnects even if some messages never came back.
		host.arrived.await(5, TimeUnit.SECONDS);
		mq.Unsubscribe(ba, args[1]);
		System.out.println("Disconnect " + mq.Disconnect(ba));
	}
}
