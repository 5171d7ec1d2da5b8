/*
 * Runs the mqtt library against a live broker under Robolectric, which records Android log calls
 * for the debug-log check. Each Host plays the B4A host: a BA bound to it, its own client, and
 * subs that append one string per event to a shared list. Tests drive the client from the test
 * thread and poll that list, since events come from the library's own threads. The assertions show
 * that message payloads arrive with "** DONATIONWARE ** " in front of them.
 */
package com.velreria;

import static org.junit.Assert.*;

import anywheresoftware.b4a.BA;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
	/**
	 * The broker can be changed with -Dbroker=...; every test except the no-broker ones needs it
	 * running.
	 */
	static final String BROKER = System.getProperty("broker", "tcp://localhost:1883");

	public static class Host {
		/**
		 * The library's threads add to this list while the test thread reads it, hence a
		 * copy-on-write list.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final BA ba = new BA(this);
		final mqtt mq = new mqtt();

		public void Mq_OnInitialized() { events.add("initialized"); }
		public void Mq_OnConnect(boolean connected) { events.add("connect " + connected); }
		public void Mq_OnDisconnect(boolean connected) { events.add("disconnect " + connected); }
		public void Mq_MessageArrived(String topic, String message) { events.add(topic + " " + message); }
		public void Mq_DeliveryComplete(String token) { events.add("delivered"); }
		public void Mq_ConnectionLost() { events.add("lost"); }

		/**
		 * Asserts that the connection succeeded and returns this, so a test can chain calls; an
		 * empty id makes the library generate one.
		 */
		Host connect(String id) {
			mq.Initialize(ba, "Mq");
			assertTrue(mq.Connect(ba, BROKER, id, "", ""));
			return this;
		}

		/**
		 * Polls every 20 ms for up to 500 rounds, about ten seconds, and then fails with the full
		 * event list in the message.
		 */
		void await(String event) throws InterruptedException {
			for (int i = 0; i < 500 && !events.contains(event); i++)
				Thread.sleep(20);
			assertTrue(event + " in " + events, events.contains(event));
		}
	}

	@Test
	public void initializeRaisesOnInitializedUnderLowercasedPrefix() {
		Host host = new Host();
		host.mq.Initialize(host.ba, "Mq");
		// The event list is checked right after Initialize returns, so OnInitialized has to be
		// raised before Initialize returns.
		assertEquals(List.of("initialized"), host.events);
	}

	@Test
	public void connectThenDisconnect() {
		Host host = new Host().connect("");
		assertFalse(host.mq.generatedClientId.isEmpty());
		assertTrue(host.mq.isConnected());
		// Disconnect returns false once the client is disconnected, matching the "disconnect
		// false" event.
		assertFalse(host.mq.Disconnect(host.ba));
		assertFalse(host.mq.isConnected());
		assertEquals(List.of("initialized", "connect true", "disconnect false"), host.events);
		// A client id that is given is kept as it is, not replaced by a generated one.
		assertEquals("mqtt-test-given-id", new Host().connect("mqtt-test-given-id").mq.generatedClientId);
	}

	@Test
	public void connectToNoBrokerAndDisconnectBeforeConnectReturnFalse() {
		Host host = new Host();
		host.mq.Initialize(host.ba, "Mq");
		assertFalse(host.mq.Disconnect(host.ba));
		assertFalse(host.mq.isConnected());
		// Nothing listens on port 1, so Connect fails; the event list shows that this raises no
		// OnConnect or OnDisconnect.
		assertFalse(host.mq.Connect(host.ba, "tcp://localhost:1", "", "", ""));
		assertEquals(List.of("initialized"), host.events);
	}

	@Test
	public void publishedMessagesArriveAtEachQoS() throws Exception {
		Host host = new Host().connect("");
		host.mq.Subscribe(host.ba, "mqtt-test/qos0");
		host.mq.Subscribe2(host.ba, "mqtt-test/qos2", mqtt.QoS_ExactlyOnce);
		host.mq.Publish(host.ba, "mqtt-test/qos0", "zero", mqtt.QoS_AtMostOnce, false);
		host.mq.Publish(host.ba, "mqtt-test/qos2", "two", mqtt.QoS_ExactlyOnce, false);
		host.await("mqtt-test/qos0 ** DONATIONWARE ** zero");
		host.await("mqtt-test/qos2 ** DONATIONWARE ** two");
		// At least one of the two publishes must also raise DeliveryComplete.
		host.await("delivered");
	}

	@Test
	public void messagesQueuedForSessionArriveOnReconnect() throws Exception {
		// Queued messages come straight after connect: a callback set too late loses them only
		// now and then, hence the runs.
		for (int run = 0; run < 5; run++) {
			// A fresh id on each run keeps an earlier run's session and message from matching; the
			// id is also the payload, so the awaited event belongs to this run alone.
			String id = "mqtt-test-queued-" + System.nanoTime();
			Host first = new Host().connect(id);
			first.mq.Subscribe2(first.ba, "mqtt-test/queued", mqtt.QoS_AtLeastOnce);
			// The message is sent while this id is offline, so it can only arrive later if the
			// broker kept it for this session.
			first.mq.Disconnect(first.ba);
			Host sender = new Host().connect("");
			sender.mq.Publish(sender.ba, "mqtt-test/queued", id, mqtt.QoS_AtLeastOnce, false);
			sender.mq.Disconnect(sender.ba);
			// A new client with the same id must receive the queued message.
			new Host().connect(id).await("mqtt-test/queued ** DONATIONWARE ** " + id);
		}
	}

	@Test
	public void retainedMessageReachesLaterSubscriber() throws Exception {
		// A fresh payload keeps a message retained by an earlier run from passing the test.
		String kept = "kept " + System.nanoTime();
		Host first = new Host().connect("");
		first.mq.Publish(first.ba, "mqtt-test/retained", kept, mqtt.QoS_AtLeastOnce, true);
		Host later = new Host().connect("");
		later.mq.Subscribe(later.ba, "mqtt-test/retained");
		// The later client subscribes only after the publish, so it can only get the message
		// because it was retained.
		later.await("mqtt-test/retained ** DONATIONWARE ** " + kept);
	}

	@Test
	public void unsubscribedTopicNoLongerArrives() throws Exception {
		Host host = new Host().connect("");
		host.mq.Subscribe(host.ba, "mqtt-test/gone");
		host.mq.Subscribe(host.ba, "mqtt-test/marker");
		host.mq.Unsubscribe(host.ba, "mqtt-test/gone");
		host.mq.Publish(host.ba, "mqtt-test/gone", "late", mqtt.QoS_AtMostOnce, false);
		// Both publishes go over the same connection, so once the marker arrives the message on
		// the unsubscribed topic would already have arrived if it were still subscribed.
		host.mq.Publish(host.ba, "mqtt-test/marker", "after", mqtt.QoS_AtMostOnce, false);
		host.await("mqtt-test/marker ** DONATIONWARE ** after");
		assertFalse(host.events.contains("mqtt-test/gone ** DONATIONWARE ** late"));
	}

	@Test
	public void takenOverClientIdRaisesConnectionLost() throws Exception {
		Host first = new Host().connect("mqtt-test-taken-over");
		// A second client with the same id takes over the session, and the first one must see its
		// connection lost.
		new Host().connect("mqtt-test-taken-over");
		first.await("lost");
	}

	@Test
	public void versionAndDebugLog() {
		Host host = new Host();
		// With JavaDebug set, the library logs its calls under the tag "B4A", and ShadowLog
		// captures them.
		host.mq.JavaDebug = true;
		assertEquals("1.0.5 ** DONATIONWARE **", host.mq.Version());
		// The connect fails because no broker is listening, yet it must still write the debug
		// line.
		host.mq.Connect(host.ba, "tcp://localhost:1", "", "", "");
		assertTrue(ShadowLog.getLogsForTag("B4A").stream().anyMatch(l -> l.msg.equals("JAVA [Connect]")));
	}
}
