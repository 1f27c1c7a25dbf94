package de.elteLio.allInOne.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;

import de.elteLio.allInOne.control.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages our connection to the pebble.
 * All Messages are eventually handled by this class
 */
@SuppressWarnings("CheckStyle")
class MessageManager implements Runnable {
	//the messageQueue
	private final BlockingQueue<AllInOneDictionary> messageQueue = new LinkedBlockingQueue<>();
	//Boolean pendingMessage
	private Boolean isMessagePending = false;
	//number of retries
	private int retries = 0;
	private int nacks = 0;
	private Integer id = 0;
	private Set<Integer> lastSentKeys = new HashSet<>();
	private final HashMap<Integer, Object> lastSent = new HashMap<>();
    private Timer timer = new Timer();

	//the context used to send messages
	private final Context context;
	//the handler Object in own Thread
	private Handler messageHandler;
	//counted down once run() has created messageHandler
	private final CountDownLatch handlerCreated = new CountDownLatch(1);

	/**
	 * Standard Constructor
	 *
	 * @param context we need a valid context to send messages
	 */
	public MessageManager(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// messageHandler is null until below, so callers wait for it through awaitHandler.
		Looper.prepare();

		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only posted runnables are used, and plain messages are logged and dropped.
				Log.w(Util.LOG_TAG, "Please post() your blocking runnables to Mr Manager, don't use sendMessage()");
				return false;
			}
		});
		handlerCreated.countDown();
		Looper.loop();
	}

	/**
	 * Blocks until run(), started on its own thread, has created messageHandler.
	 */
	public void awaitHandler() {
		try {
			handlerCreated.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private int getNextId(){
		synchronized (id) {
			id++;
			// Returned values run 1, 2, …, 254, 0, 1, …, so 255 is never returned.
			if (id >= 255) {
				id = 0;
			}
			return id;
		}
	}

	public void consumeAsync() {
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (isMessagePending) {
					if (PebbleKit.isWatchConnected(context) && !isMessagePending) {
						if (messageQueue.peek() != null) {
							Set<Integer> keys = messageQueue.peek().getKeySet();
							// An image message (keys 30 to 32) gets one attempt. After a timeout,
							// every queued image entry is dropped instead of retried.
							if (retries >= 1 && (keys.contains(PebbleConnection.NETDL_DATA_KEY) || keys.contains(PebbleConnection.NETDL_BEGIN_KEY) || keys.contains(PebbleConnection.NETDL_END_KEY))) {
								Log.d(Util.LOG_TAG, "Image related data was not acked or nacked - calling stopTransmission");
								stopTransmission();
								retries = 0;
							}
							// Other heads get three timeouts before being discarded.
							if (retries >= Util.SEND_RETRIES) {
								Log.d(Util.LOG_TAG, "Too many retries, will remove first Object");
								messageQueue.remove();
								retries = 0;
							}
						}
						synchronized (messageQueue) {
							if (messageQueue.size() == 0) {
								return;
							}
							// The head stays queued until acked or dropped. If neither ack nor
							// nack arrives within 2000 ms, the timer counts a retry and resends
							// it.
							PebbleKit.sendDataToPebbleWithTransactionId(context, PebbleConnection.PEBBLE_APP_UUID, messageQueue.peek(), messageQueue.peek().getTransactionId());
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Counted on the handler's thread, where acks and nacks are
									// handled too; a timeout that an ack overtook counts nothing.
									messageHandler.post(new Runnable() {
										@Override
										public void run() {
											if (isMessagePending) {
												retries++;
												isMessagePending = false;
												consumeAsync();
											}
										}
									});
								}
							}, 2000);
                        }
						isMessagePending = true;
						if(messageQueue.peek() != null){
							// Keys of the message awaiting an ack, so offer() does not remove it
							// as a duplicate.
							lastSentKeys = messageQueue.peek().getKeySet();
						}
					}
				}
			}
		});
	}

	public void notifyAckReceivedAsync(final int id) {
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				// Acks for any id other than the head's are ignored.
				if (messageQueue.peek() != null && messageQueue.peek().getTransactionId() == id) {
					synchronized (isMessagePending) {
						isMessagePending = false;
						// The recorded values let offer() discard later data that repeats them.
						lastSent.putAll(getMapFromDict(messageQueue.peek()));
						if(!messageQueue.isEmpty()) {
							messageQueue.remove();
						}
                        timer.cancel();
                        timer.purge();
						retries = 0;
						nacks = 0;
						consumeAsync();
					}
				}
			}
		});

	}

	public void notifyNackReceivedAsync(final int id) {
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				if (messageQueue.peek() != null && messageQueue.peek().getTransactionId() == id) {
					synchronized (isMessagePending) {
						isMessagePending = false;
						// A nack resets the timeout retries. Three nacks for the head drop it.
						nacks++;
						timer.cancel();
						timer.purge();
						retries = 0;
						if(nacks >= 3){
							Log.d(Util.LOG_TAG, "Too many nacks, will remove first of queue");
							if(!messageQueue.isEmpty()) {
								messageQueue.remove();
							}
							nacks = 0;
						}
						consumeAsync();
					}
				}
			}
		});
	}

	public void stopTransmission() {
		Log.d(Util.LOG_TAG, "Removing everything image related from queue");
		synchronized (messageQueue) {
			// LinkedBlockingQueue iterators are weakly consistent, so removing during iteration
			// does not throw.
			for (AllInOneDictionary dic : messageQueue) {
				if (dic != null) {
					for (Integer i : dic.getKeySet()) {
						// keys 30, 31 and 32 carry image data
						if(i == PebbleConnection.NETDL_BEGIN_KEY || i == PebbleConnection.NETDL_DATA_KEY || i == PebbleConnection.NETDL_END_KEY){
							messageQueue.remove(dic);
						}
					}
				}
			}
		}
	}

	/**
	 * converts a dictionary to a hashMap
	 *
	 * @param dic dictionary to convert
	 * @return hashMap
	 */
	private HashMap<Integer, Object> getMapFromDict(final AllInOneDictionary dic) {
		// Unknown types map to null. On a JSON error, the entries parsed so far are returned.
		final HashMap<Integer, Object> map = new HashMap<>();
		try {
			final JSONArray arr = new JSONArray(dic.toJsonString());
			for (int i = 0; i < arr.length(); i++) {
				final JSONObject obj = arr.getJSONObject(i);
				final int key = obj.getInt("key");
				final String type = obj.getString("type");
				Object value = null;

				switch (type) {
					case "bytes":
						value = dic.getBytes(key);
						break;
					case "string":
						value = dic.getString(key);
						break;
					case "uint":
						value = dic.getUnsignedIntegerAsLong(key);
						break;
					case "int":
						value = dic.getInteger(key);
						break;
					default:
						break;
				}
				map.put(key, value);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return map;
	}


	/**
	 * Enqueues the Message-Object if it is not already in the queue and not discarded.
	 * @param data Data to queue
	 * @param force if set to true the Message-Object is enqueued without checking for duplicates
	 */
	public void offer(AllInOneDictionary data, boolean force) {
		synchronized (messageQueue) {
			//check for duplicates in queue
			for (AllInOneDictionary dic : messageQueue) {
				for (int i : dic.getKeySet()) {
					for (int j : data.getKeySet()) {
						// Without force, a queued message sharing a key with the new data is
						// removed, unless it is the one awaiting an ack.
						if (i == j && !force && (!isMessagePending || !lastSentKeys.contains(i))) {
							Log.i(Util.LOG_TAG, "Element with Key " + i + " already in queue");
							messageQueue.remove(dic);
						}
					}
				}
			}
			//check to discard duplicate messages
			boolean shouldAdd = false;

			// Without force, data is queued only if at least one value differs from the last acked
			// value for that key, so empty data is never queued. The removal above has already run
			// even when the new data ends up discarded.
			if(!force) {
				HashMap<Integer, Object> map = getMapFromDict(data);
				for (int key : map.keySet()) {
					if (lastSent.containsKey(key) && lastSent.get(key).equals(map.get(key))) {
						//already sent
					} else {
						shouldAdd = true;
						break;
					}
				}
			}

			if(shouldAdd || force) {
				// The id is fixed at enqueue and reused for every resend.
				data.setTransactionId(getNextId());
				boolean success = messageQueue.offer(data);
				if (success) {
					consumeAsync();
				} else {
					Log.e(Util.LOG_TAG, "Could not offer data to queue");
				}
			}
		}
	}
}
