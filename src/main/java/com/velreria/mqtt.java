/*
 * Wraps a Paho MqttClient so a B4A program can connect to a broker, subscribe, publish and get
 * broker events as B4A subs. Initialize stores the BA object and a lowercased event prefix that
 * every later event name is built from, so it must run before Connect or any callback. Connect
 * builds options from the public CleanSession and KeepAliveInterval fields, creates the client and
 * registers this object as its callback. Subscribe, Unsubscribe, Publish and Disconnect then act
 * on that shared client field, and callbacks from Paho's thread are passed to the B4A thread
 * through raiseEventFromDifferentThread.
 */
package com.velreria;

import android.util.Log;

import anywheresoftware.b4a.BA;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * ShortName is the type name B4A code uses for this class, and Hide keeps the marked members out
 * of the B4A side.
 */
@BA.Version(1.05f)
@BA.Author("Sample Author - author@mail.example")
@BA.ShortName("MQTT") 

public class mqtt implements MqttCallback {
	    @BA.Hide 
	    private BA objba;
		@BA.Hide 
	    private String eventName;
		/**
		 * When not empty, this text is put in front of every published payload and appended to the
		 * Version string.
		 */
		private String msgDEMO = "** DONATIONWARE **";

		/**
		 * Null until the first Connect, and Subscribe, Unsubscribe and Publish use it directly, so
		 * they need a prior Connect.
		 */
		private MqttClient client = null;
	    private MqttConnectOptions options;

		/**
		 * Holds the id used by the last Connect: either the caller's id or a generated one when
		 * the caller passed an empty string, so the caller can read it back.
		 */
		public String generatedClientId = "";
		public boolean JavaDebug = false;
		//  Connection Options
		public boolean CleanSession = false;
		/**
		 * Only values above zero are passed to the options; zero or negative keeps the Paho
		 * default.
		 */
		public int KeepAliveInterval = 0;

	    /**
	     * These three constants match the MQTT QoS levels accepted by Subscribe2 and Publish.
	     */
	    public static final int QoS_AtMostOnce = 0;
	    public static final int QoS_AtLeastOnce = 1;
	    public static final int QoS_ExactlyOnce = 2;

	    /**
	     * One in-memory store is shared by every client that Connect creates, so in-flight state
	     * lasts only as long as this object.
	     */
	    MemoryPersistence persistence = new MemoryPersistence();
	    
	    // This method will initialize the library with information 
	    // needed to make it work.
	    public void Initialize(BA objba, String eventName)  
	    {  
	        this.objba = objba;
	        // Lowercasing with BA.cul makes the event names built below match B4A sub names, e.g.
	        // "Broker" gives "broker_oninitialized".
	        this.eventName = eventName.toLowerCase(BA.cul);
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [Initialize] eventname = " + eventName);
	        if (objba.subExists(this.eventName + "_oninitialized")) {
	            // Raised at once on the calling thread, with no arguments.
	            objba.raiseEvent2(null, true, this.eventName + "_oninitialized", false, (Object[]) null);
	        }
	    }
	    
	    @SuppressWarnings("deprecation")
		public boolean Subscribe(final BA ba, String pTopic) {
			
			try {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Subscribe] Topic = " + pTopic);
				// Uses Paho's default QoS for the subscription; Subscribe2 takes the QoS
				// explicitly.
				this.client.subscribe(pTopic);
				return true;
			} catch (MqttException e) {
				e.printStackTrace();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Subscribe]:MqttException:" + e);
			}
			return false;
		}
	    
	    @SuppressWarnings("deprecation")
		public boolean Subscribe2(final BA ba, String pTopic, int QoS) {
			
			try {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Subscribe2] Topic = " + pTopic);
				this.client.subscribe(pTopic, QoS);
				return true;
			} catch (MqttException e) {
				e.printStackTrace();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Subscribe2]:MqttException:" + e);
			}
			return false;
		}
	    
	    @SuppressWarnings("deprecation")
		public boolean Unsubscribe(final BA ba, String pTopic) {
			
			try {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Unsubscribe] Topic = " + pTopic);
				this.client.unsubscribe(pTopic);
				return true;
			} catch (MqttException e) {
				e.printStackTrace();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Unsubscribe]:MqttException:" + e);
			}
			return false;
		}

	    @SuppressWarnings("deprecation")
		public boolean Publish(final BA ba, String pTopic, String pMessage, int Qos, boolean Retained) {
			
			try {
				// With msgDEMO set, publishing "hello" sends "** DONATIONWARE ** hello".
				if (!this.msgDEMO.equals("")) {
					pMessage = this.msgDEMO + " " + pMessage;
				}
		    	if (this.JavaDebug) {
		    		Log.d("B4A", "JAVA [Publish] Message = " + pMessage);
		    	}
		    	MqttMessage message = new MqttMessage();
		        // getBytes encodes the text with the platform default charset.
		        message.setPayload(pMessage.getBytes());
		        message.setQos(Qos);
		        message.setRetained(Retained);
				// A true return means the client accepted the message; delivery completion is also
				// reported through deliveryComplete.
				this.client.publish(pTopic, message);
				return true;
			} catch (MqttException e) {
				e.printStackTrace();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Publish]:MqttException:" + e);
			}
			return false;
		}
	    
		public boolean Connect(final BA ba, String pBroker, String pClientId, String pUserName, String pPassword) {
			
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [Connect]");

			// Fresh options are built on every call, so changes to CleanSession or
			// KeepAliveInterval take effect at the next Connect.
			this.options = new MqttConnectOptions();
			this.options.setCleanSession(this.CleanSession);
			if (this.KeepAliveInterval > 0)
				this.options.setKeepAliveInterval(this.KeepAliveInterval);
			// An empty user name or password leaves that credential unset, so passing "" for both
			// reaches a broker without authentication.
			if (!pUserName.equals(""))
				this.options.setUserName(pUserName);
			if (!pPassword.equals(""))
				this.options.setPassword(pPassword.toCharArray());
			
			try {
				if (pClientId.equals("")) {
					this.generatedClientId = MqttClient.generateClientId();
				} else {
					this.generatedClientId = pClientId;
				}
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Connect] generatedClientId = " + this.generatedClientId);
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Connect] broker = " + pBroker);
				// A client from an earlier Connect is disconnected and closed before it is replaced.
				if (this.client != null) {
					if (this.client.isConnected())
						this.client.disconnect();
					this.client.close();
				}
				// pBroker is passed straight to Paho as the server URI.
				this.client = new MqttClient(pBroker, this.generatedClientId, this.persistence);
				// The callback is attached before connect, so messages that the broker sends
				// straight after connecting (those queued for the session) are not lost.
				this.client.setCallback(this);
				// connect blocks until the broker accepts or rejects the connection; a rejection
				// lands in the catch below and skips the onconnect event.
				this.client.connect(this.options);
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Connect]:Connected = " + this.client.isConnected());
		        if (objba.subExists(this.eventName + "_onconnect")) {
		            // The event carries the connection state read after connect returns.
		            objba.raiseEvent2(null, true, this.eventName + "_onconnect", false, new Object[] {this.client.isConnected()});
		        }
			} catch (MqttException e) {
				e.printStackTrace();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Connect]:MqttException:" + e);
			}
			return this.client.isConnected();
		}

		@SuppressWarnings("deprecation")
		public boolean Disconnect(final BA ba) {
			
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [Disconnect]");
			try {
				// The ondisconnect event is raised only when disconnect returns normally; an
				// MqttException, or any other exception such as one from a missing client, is only
				// logged.
				this.client.disconnect();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Disconnect]");
		        if (objba.subExists(eventName + "_ondisconnect")) {
		            objba.raiseEvent2(null, true, eventName + "_ondisconnect", false, new Object[] {this.client.isConnected()});
		        }
			} catch (MqttException e) {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [Disconnect]:MqttException:" + e);
			} catch (Exception e) {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [isConnected]:MqttException:" + e);
			}
			// Read through isConnected, which turns a missing client into false.
			return this.isConnected();
		}
		
		public boolean isConnected() {
			
			// Stays false if reading the client throws, for example while client is still null
			// before the first Connect.
			boolean _isConnected = false;
			try {
				_isConnected = this.client.isConnected();
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [isConnected]");
			} catch (Exception e) {
				if (this.JavaDebug)
					Log.d("B4A", "JAVA [isConnected]:MqttException:" + e);
			}
			
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [return isConnected]" + _isConnected);
			return _isConnected;
		}
	    
	    @BA.Hide
	    public void connectionLost(Throwable cause) {
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [connectionLost]");
            if (objba.subExists(eventName + "_connectionlost")) {
                // Paho calls these callbacks on its own thread, so events go through
                // raiseEventFromDifferentThread to run on the B4A thread with this object as
                // sender.
                objba.raiseEventFromDifferentThread(this, null, 0, eventName + "_connectionlost", false, (Object[]) null);
            }
	    }
	    
	    @BA.Hide
	    public void messageArrived(String topic, MqttMessage message) throws Exception {
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [messageArrived] topic = " + topic);
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [messageArrived] message = " + message);
	    	// The payload is handed to the sub as text, together with the topic.
	    	String msg = message.toString();
            if (objba.subExists(eventName + "_messagearrived")) {
                objba.raiseEventFromDifferentThread(this, null, 0, eventName + "_messagearrived", false, new Object[] {topic, msg});
            }
	    }
	    
	    @BA.Hide
	    public void deliveryComplete(IMqttDeliveryToken token) {
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [deliveryComplete]" + token);
	    	// The token is passed only as its string form, not as an object the sub could query.
	    	String tk = token.toString();
            if (objba.subExists(eventName + "_deliverycomplete")) {
                objba.raiseEventFromDifferentThread(this, null, 0, eventName + "_deliverycomplete", false, new Object[] {tk});
            }
	    }	    
	    
	    public String Version() {
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [Version]");
	    	// Returns "1.0.5", followed by a space and msgDEMO when that field is not empty.
	    	String ver = "1.0.5";
			if (!this.msgDEMO.equals("")) {
				ver = ver + " " + this.msgDEMO;
			}
	        return ver;
	    }
	    
	    public String About() {
			if (this.JavaDebug)
				Log.d("B4A", "JAVA [About]");
	    	return "MQTT Library - By Sample Author (author@mail.example)";
	    }

}
