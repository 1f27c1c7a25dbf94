/*
 * Singleton that pushes settings and status values to a watch app through PebbleKit, one
 * PebbleDictionary per message, in strict order. Each send method builds a dictionary and hands it
 * to MessageManager. MessageManager queues it and, on its own Looper thread, sends only the head
 * of the queue and then waits: an ack removes the head and sends the next message, while a nack
 * clears the pending flag and resends the same head. Most setting senders compare the current
 * preference with a stored "last" value and send only when the watch is connected and the value
 * changed or force is set, then store what was sent. getInstance must be called first, because it
 * sets the static context that the constructor and the senders use.
 */
package de.elteLio.allInOne;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton
 *
 */
public class PebbleConnection {

	/* keys for dictionary*/
	
	public final static int WEATHER_KEY = 0;
	/**
	 * Integer keys under which values are placed in each dictionary. Changing a number changes
	 * which field the receiving side sees.
	 */
	public final static int SEC_WEATHER_KEY = 2;
	public final static int BATTERY_KEY = 3;
	public final static int RING_MODE_KEY = 4;
	public final static int UPPER_TEXT_KEY = 5;
	public final static int LOWER_TEXT_KEY = 6;
	public final static int VIBRATE_ON_CONNECT_KEY = 8;
	public final static int VIBRATE_ON_DISCONNECT_KEY = 9;
	public final static int TEMP_KEY = 10;
	public final static int SIGNAL_STRENGTH_KEY = 11;
	public final static int WEEKDAY_KEY = 12;
	public final static int HOUR_FORMAT_KEY = 13;
	public final static int GESTURES_ENABLE_KEY = 14;
	public final static int INTERNET_CONNECTION_KEY = 15;
	public final static int VIBRATE_HOURLY_KEY = 16;
	public final static int COLOR_SCHEME_KEY = 17;
	public final static int DATE_FORMAT_KEY = 18;	
	public final static int FORECAST_KEY = 19;
	public final static int SECOND_UPPER_TEXT_KEY = 20;
	public final static int SECOND_LOWER_TEXT_KEY = 21;
	
	/**
	 * Serialises outgoing messages so at most one is in flight. All state changes except the
	 * enqueue in offer run as Runnables posted to its own Looper thread.
	 */
	private class MessageManager implements Runnable {
		/**
		 * FIFO of outgoing dictionaries. The head stays in the queue until an ack arrives.
		 */
		private final BlockingQueue<PebbleDictionary> messageQueue = new LinkedBlockingQueue<PebbleDictionary>();
		/**
		 * True from the moment the head is sent until an ack or nack arrives for it.
		 */
		private Boolean isMessagePending = false;
		/**
		 * Created on the manager's thread in run(). Runnables posted to it execute one at a time
		 * on that thread.
		 */
		public Handler messageHandler;
		// Counted down once run() has created messageHandler.
		private final CountDownLatch handlerCreated = new CountDownLatch(1);
		
		@Override
		public void run() {
			// Looper.prepare is required before a Handler can be created on a plain thread.
			Looper.prepare();
			// Messages are only logged and left unhandled; all real work arrives as posted
			// Runnables.
			this.messageHandler = new Handler(new Handler.Callback() {				
				@Override
				public boolean handleMessage(Message msg) {
					Log.w("de.elteLio.pebbleGestureHandlerDebug", "Please post() your blocking runnables to Mr Manager, don't use sendMessage()");
					return false;
				}
			});
			// Counted down before loop(), because loop() does not return while the thread is
			// serving messages.
			this.handlerCreated.countDown();
			Looper.loop();
		}
		/**
		 * Posts a step that returns without sending if a message is pending or the queue is empty.
		 * Otherwise it sends the head and marks it pending.
		 */
		private void consumeAsync() {
				this.messageHandler.post(new Runnable() {				
					@Override
					public void run() {	
						synchronized (MessageManager.this.isMessagePending) {
							if(MessageManager.this.isMessagePending) {
								Log.i("de.elteLio.pebbleGestureHandlerDebug", "Message is pending!");
								return;
							}
							synchronized (MessageManager.this.messageQueue) {
								if(MessageManager.this.messageQueue.size() == 0) {
									Log.i("de.elteLio.pebbleGestureHandlerDebug", "Message is pending!");
									return;
								}
								// peek, not remove, keeps the head in the queue so a nack can
								// resend it.
								PebbleKit.sendDataToPebble(PebbleConnection.context, PEBBLE_APP_UUID, MessageManager.this.messageQueue.peek());
								Log.i("de.elteLio.pebbleGestureHandlerDebug", MessageManager.this.messageQueue.peek().toJsonString());
							}
							// Set after sending, so later consume calls do nothing until an ack or
							// nack clears it.
							MessageManager.this.isMessagePending = true;
						}
					}
				});
		}
		
		/**
		 * Clears the pending flag and drops the acknowledged head, then tries the next message.
		 */
		public void notifyAckReceivedAsync() {
				this.messageHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (MessageManager.this.isMessagePending) {
							MessageManager.this.isMessagePending = false;
						}
						// Guards against removing from an empty queue.
						if(!MessageManager.this.messageQueue.isEmpty()) { // remove message
							MessageManager.this.messageQueue.remove();
						}
					}
				});
				
				// Posted after the clearing Runnable on the same handler, so it runs only after
				// the flag is cleared and the head is removed. For example, with queue [A, B] and
				// A pending, an ack removes A, and this call then sends B.
				consumeAsync();	// try next message
		}
		
		/**
		 * On a nack only the pending flag is cleared; the head remains.
		 */
		public void notifyNackReceivedAsync() {
				this.messageHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (MessageManager.this.isMessagePending) {
							Log.i("de.elteLio.pebbleGestureHandlerDebug", "Received Nack");
							MessageManager.this.isMessagePending = false;
						}
					}
				});
				
				// Because the head was not removed, this resends the same dictionary.
				consumeAsync(); // try to send same message again
		}
		
		/**
		 * LinkedBlockingQueue built without a capacity is bounded only by Integer.MAX_VALUE, so
		 * offer normally returns true. The consume attempt does nothing if a message is already
		 * pending.
		 */
		public boolean offer(PebbleDictionary data) {
			boolean ret = this.messageQueue.offer(data);
			if(ret) this.consumeAsync();
			return ret;
		}
	}
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEdit;		
	/**
	 * Its thread is started in the constructor and keeps looping for the life of the process.
	 */
	private final MessageManager messageManager = new MessageManager();;

	/**
	 * Identifies the watch app, both as the target of sends and as the filter for acks and nacks.
	 */
	public static UUID PEBBLE_APP_UUID = UUID.fromString("f31847fe-e0e9-4c05-8d88-c6df3f81727b");	
	private PebbleKit.PebbleAckReceiver ackReceiver;
	private PebbleKit.PebbleNackReceiver nackReceiver;
	
	/**
	 * Replaced on every getInstance call, so senders use the most recently supplied context.
	 */
	private static Context context;
	
	private static PebbleConnection instance = null;	
	
	/**
	 * Only the first call creates the instance; later calls only swap the context.
	 */
	public static PebbleConnection getInstance(Context ctx) {
		PebbleConnection.context = ctx;
		if(instance == null) {
			instance = new PebbleConnection();
		}
		return instance;
	}
	
	/**
	 * Blocks until the manager's handler exists, so an offer made right after construction cannot
	 * hit a null handler.
	 */
	public PebbleConnection() {			
		new Thread(this.messageManager).start(); 					
		// Sends may follow at once, so the manager's handler is waited for.
		try {
			this.messageManager.handlerCreated.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
		ackReceiver = new PebbleKit.PebbleAckReceiver(PEBBLE_APP_UUID) {
			
			@Override
			public void receiveAck(Context context, int transactionId) {
				PebbleConnection.this.messageManager.notifyAckReceivedAsync();
			}
		};
		// Acks and nacks for PEBBLE_APP_UUID are routed into the manager, which drives the queue
		// forward.
		PebbleKit.registerReceivedAckHandler(context, this.ackReceiver);
		nackReceiver = new PebbleKit.PebbleNackReceiver(PEBBLE_APP_UUID) {			
			@Override
			public void receiveNack(Context context, int transactionId) {
					PebbleConnection.this.messageManager.notifyNackReceivedAsync();
			}
		};
		PebbleKit.registerReceivedNackHandler(context, nackReceiver);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.prefsEdit = this.prefs.edit();
	}	
	

	public void sendUpperTextInformation(final String text) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Upper Text "+text);
		PebbleDictionary data = new PebbleDictionary(); 
		data.addString(PebbleConnection.UPPER_TEXT_KEY, text);
		this.messageManager.offer(data);
	}
	
	public void sendLowerTextInformation(final String text) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Lower Text "+text);
		PebbleDictionary data = new PebbleDictionary(); 
		data.addString(PebbleConnection.LOWER_TEXT_KEY, text);	
		this.messageManager.offer(data);
	}
	
	public void sendTextInformation(final String upperText, final String lowerText) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Sende Text "+upperText+","+lowerText);
		PebbleDictionary data = new PebbleDictionary(); 
		data.addString(PebbleConnection.UPPER_TEXT_KEY, upperText);
		data.addString(PebbleConnection.LOWER_TEXT_KEY, lowerText);	
		this.messageManager.offer(data);
	}
	
	public void sendSecondTextInformation(final String text1, final String text2) {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Sende Second Text "+text1+","+text2);
		PebbleDictionary data = new PebbleDictionary(); 
		data.addString(PebbleConnection.SECOND_UPPER_TEXT_KEY, text1);
		data.addString(PebbleConnection.SECOND_LOWER_TEXT_KEY, text2);	
		this.messageManager.offer(data);
	}
	
	public void sendBatteryInformation(final int state) {
		final PebbleDictionary data = new PebbleDictionary();
		// The state is narrowed to a byte and sent as an unsigned 8-bit value.
		data.addUint8(PebbleConnection.BATTERY_KEY, (byte) state);			
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Battery Update: "+state);
		this.messageManager.offer(data);
	}
	
	public void sendRingMode(final boolean force) {
		final byte mode = (byte)this.prefs.getInt("ringerModeKey", AudioManager.RINGER_MODE_NORMAL);
		// The last value is stored only when sent. A change made while the watch is disconnected
		// therefore goes out on the first call after it reconnects.
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getInt("lastRingerModeKey", AudioManager.RINGER_MODE_NORMAL) != mode || force)) {
			PebbleDictionary data = new PebbleDictionary();		
			data.addUint8(PebbleConnection.RING_MODE_KEY, mode);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send ringer mode "+mode);
			this.messageManager.offer(data);
			this.prefsEdit.putInt("lastRingerModeKey", mode);
			this.prefsEdit.commit();			
		}
	}
	
	public void sendWeather(final WeatherResult wr, final String tempUnit) {	
		// Nothing is sent, and no update time is stored, when the second string is "N/A".
		if(!wr.getSecondString().equals("N/A")) {
			String wforecast = "";
			final String formatString = "/";
			char between = ';';
			int i = 0;
			
			// Short weekday names in the device's locale.
			final SimpleDateFormat formatter = new SimpleDateFormat("EE", context.getResources().getConfiguration().locale);
			
			final PebbleDictionary data = new PebbleDictionary();
			
			Date date;
			// three forecast days, each "icon;min/max;weekday"
			while(i < 3) {					
				// Reads indices 0 to 2 of the icon, min and max lists, so each list must hold at
				// least three entries.
				wforecast += wr.getForecastIcons().get(i);					
				wforecast += between;								
				wforecast += wr.getForecastMins().get(i)+formatString+wr.getForecastMaxs().get(i);
				wforecast += between;	
				// 86400000 ms is one day, so i + 1 gives tomorrow through three days ahead. The
				// largest product, 259200000, fits in an int.
				date = new Date(System.currentTimeMillis()+86400000*(i+1));
				wforecast += formatter.format(date);
				// The separator is omitted after the last day, so the string holds eight
				// semicolons: three, three, then two.
				if(i < 2) {
					wforecast += between;
				}
				i++;
			}		
										
			data.addUint8(PebbleConnection.WEATHER_KEY, (byte)wr.getState()); 
			data.addString(PebbleConnection.TEMP_KEY, wr.getTemp() +"°"+tempUnit);
			data.addString(PebbleConnection.SEC_WEATHER_KEY, wr.getSecondString());
			data.addString(PebbleConnection.FORECAST_KEY, wforecast);
			
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Weather Status: "+wr.getState());
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Weather Temp: "+wr.getTemp() +"°"+tempUnit);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Sec Weather: "+wr.getSecondString());
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Forecast: "+wforecast);		
			
			this.messageManager.offer(data);
			
			// Records when weather was last queued for sending.
			this.prefsEdit.putLong("lastWeatherUpdateKey", System.currentTimeMillis());
			this.prefsEdit.commit();
		}				
	}
	
	public void sendVibrateOnConnect(final boolean force) {
		final boolean on = this.prefs.getBoolean("vibrateOnConnectKey", false);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastVibrateOnConnectKey", false) != on || force)) {
			PebbleDictionary data = new PebbleDictionary();		
			// The boolean is encoded as 1 or 0.
			byte so = (byte)(on ? 1 : 0);
			data.addUint8(PebbleConnection.VIBRATE_ON_CONNECT_KEY, (byte)so);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Vibrate on connect: "+so);
			this.messageManager.offer(data);
			this.prefsEdit.putBoolean("lastVibrateOnConnectKey", on);
			this.prefsEdit.commit();			
		}				
	}
	
	public void sendVibrateOnDisconnect(final boolean force) {
		final boolean on = this.prefs.getBoolean("vibrateOnDisconnectKey", false);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastVibrateOnDisconnectKey", false) != on || force)) {
			PebbleDictionary data = new PebbleDictionary();		
			byte so = (byte)(on ? 1 : 0);	
			data.addUint8(PebbleConnection.VIBRATE_ON_DISCONNECT_KEY, so);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Vibrate on disconnect: "+so);
			this.messageManager.offer(data);	
			this.prefsEdit.putBoolean("lastVibrateOnDisconnectKey", on);
			this.prefsEdit.commit();			
		}		
	}
	
	public void sendVibrateHourly(final boolean force) {
		final boolean on = this.prefs.getBoolean("vibrateHourly", false);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastVibrateHourlyKey", false) != on || force)) {
			PebbleDictionary data = new PebbleDictionary();		
			byte so = (byte)(on ? 1 : 0);					
			data.addUint8(PebbleConnection.VIBRATE_HOURLY_KEY, so);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Vibrate Hourly: "+so);
			this.messageManager.offer(data);
			this.prefsEdit.putBoolean("lastVibrateHourlyKey", on);
			this.prefsEdit.commit();	
		}
	}
	
	public void sendSignalStrength(final boolean force) {
		// The value defaults to 1 but the last-sent value defaults to 4. On a first run with
		// nothing stored, 1 != 4, so a connected watch receives the value.
		final int signist = this.prefs.getInt("signalStrengthKey", 1);
		final byte signal = (byte)signist;
		try {
			// A NullPointerException here is logged and swallowed; nothing is sent or stored in
			// that case.
			if(PebbleKit.isWatchConnected(context) && (this.prefs.getInt("lastSignalStrengthKey", 4) != signal || force)) {		
				final PebbleDictionary data = new PebbleDictionary();							
				data.addUint8(PebbleConnection.SIGNAL_STRENGTH_KEY, signal);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Signal Strength Update: "+signal);
				this.messageManager.offer(data);
				this.prefsEdit.putInt("lastSignalStrengthKey", signal);
				this.prefsEdit.commit();							
			}
		} catch(NullPointerException ex) {
			ex.printStackTrace();
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "This shouldn't happen - fault of SDK");
		}
	}
	
	public void sendInternetConnection(final boolean force) {
		final int conn = this.prefs.getInt("internetConnectionKey", 1);
		final byte conb = (byte)conn;
		try {
			// Both defaults are 1, so on a first run nothing is sent unless force is set.
			if(PebbleKit.isWatchConnected(context) && (this.prefs.getInt("lastInternetConnectionKey", 1) != conb || force)) {		
				final PebbleDictionary data = new PebbleDictionary();							
				data.addUint8(PebbleConnection.INTERNET_CONNECTION_KEY, conb);
				Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Internet Connection State Update: "+conb);
				this.messageManager.offer(data);
				this.prefsEdit.putInt("lastInternetConnectionKey", conb);
				this.prefsEdit.commit();							
			}
		} catch(NullPointerException ex) {
			ex.printStackTrace();
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "This shouldn't happen - fault of SDK");
		}
	}
	
	public void sendWeekDay(final boolean force) {
		// The full weekday name is compared with the last one sent, so it normally goes out once
		// per day change.
		final String weekDay = (String) DateFormat.format("EEEE", new Date(System.currentTimeMillis()));
		if(PebbleKit.isWatchConnected(context) && (!weekDay.equals(this.prefs.getString("lastWeekdayKey", "")) || force)) {
			PebbleDictionary dic = new PebbleDictionary();
			dic.addString(PebbleConnection.WEEKDAY_KEY, weekDay);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Weekday: "+weekDay);
			this.messageManager.offer(dic);
			this.prefsEdit.putString("lastWeekdayKey", weekDay);
			this.prefsEdit.commit();
		}
	}
	
	public void sendHourFormat(final boolean force) {
		final boolean hourFormat = this.prefs.getBoolean("hourFormatKey", true);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastHourFormatKey", true) != hourFormat || force)) {
			PebbleDictionary dic = new PebbleDictionary();
			byte format = (byte) (hourFormat ? 1 : 0);
			// A 1 or 0 byte is sent as an unsigned 16-bit value.
			dic.addUint16(PebbleConnection.HOUR_FORMAT_KEY, format);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Hour Format: "+format);
			this.messageManager.offer(dic);
			this.prefsEdit.putBoolean("lastHourFormatKey", hourFormat);
			this.prefsEdit.commit();
		}
	}
	
	public void sendDateFormat(final boolean force) {
		final byte format = (byte)this.prefs.getInt("dateFormatKey", 0);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getInt("lastDateFormatKey", 0) != format || force)) {
			PebbleDictionary dic = new PebbleDictionary();
			dic.addUint8(PebbleConnection.DATE_FORMAT_KEY, format);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Date Format: "+format);
			this.messageManager.offer(dic);
			this.prefsEdit.putInt("lastDateFormatKey", format);
			this.prefsEdit.commit();
		}
	}
	
	public void sendEnableGestures(final boolean force) {
		// Follows Util.isPlaying rather than a preference, and is sent whenever it differs from
		// the last value sent.
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastGestureKey", false) != Util.isPlaying || force)) {
			PebbleDictionary dic = new PebbleDictionary();
			byte enable = (byte)(Util.isPlaying ? 1 : 0);
			dic.addUint16(PebbleConnection.GESTURES_ENABLE_KEY, enable);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Enable Gestures: "+enable);
			this.messageManager.offer(dic);
			this.prefsEdit.putBoolean("lastGestureKey", enable == 1 ? true : false);
			this.prefsEdit.commit();
		}
	}								
	
	public void sendColorScheme(final boolean force) {
		final boolean colorScheme = this.prefs.getBoolean("colorSchemeKey", true);
		if(PebbleKit.isWatchConnected(context) && (this.prefs.getBoolean("lastColorSchemeKey", true) != colorScheme || force)) {
			PebbleDictionary dic = new PebbleDictionary();
			byte b = (byte) (colorScheme ? 1 : 0);
			dic.addUint16(PebbleConnection.COLOR_SCHEME_KEY, b);
			Log.i("de.elteLio.pebbleGestureHandlerDebug", "Send Color Scheme: "+colorScheme);
			this.messageManager.offer(dic);
			this.prefsEdit.putBoolean("lastColorSchemeKey", colorScheme);
			this.prefsEdit.commit();
		}
	}
	
	/**
	 * Launches the watch app identified by PEBBLE_APP_UUID.
	 */
	public static void showApp(final Context ctx) {		
		PebbleKit.startAppOnPebble(ctx, PEBBLE_APP_UUID);
	}
	
	public void watchfaceOpened() {
		Log.i("de.elteLio.pebbleGestureHandlerDebug", "watchface was opened");
		// Sends the queue head if nothing is pending. If a message is still marked pending, this
		// does nothing.
		this.messageManager.consumeAsync(); //re-try to send old messages
	}
}
