/*
 * Runs MessageManager on its own thread and plays the watch's side by hand. PebbleWatch records
 * what arrives, and the test feeds acks and nacks back using the transaction ids read from it.
 * Every count of received messages follows watch.settle(). The cases cover one message in flight,
 * dropping after three nacks, resending after two seconds of silence, skipping an unforced repeat
 * of the last acked content, and stopTransmission dropping queued NETDL_DATA messages.
 */
package de.elteLio.allInOne.connection;

import com.getpebble.android.kit.util.PebbleDictionary;

import de.elteLio.allInOne.stubs.Host;
import de.elteLio.allInOne.stubs.PebbleWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The queue's rules, with a watch that stays silent so that the test answers in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    private PebbleWatch watch;
    private MessageManager manager;

    @Before
    public void setUp() throws Exception {
        watch = new PebbleWatch(Host.app(), true);
        // SILENT keeps the watch from answering on its own, so each ack or nack here comes from
        // the test.
        watch.answer(PebbleWatch.Answer.SILENT);
        manager = new MessageManager(Host.app());
        new Thread(manager).start();
        // Waits for the manager's handler before any test offers a message.
        manager.awaitHandler();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the manager's thread so it does not outlive the test.
        Host.endMessageThread(manager);
    }

    private static AllInOneDictionary text(int key, String value) {
        AllInOneDictionary data = new AllInOneDictionary();
        data.addString(key, value);
        return data;
    }

    private List<Integer> ids() {
        return watch.transactionIds();
    }

    private String lastText(int key) {
        List<PebbleDictionary> all = watch.received();
        return all.get(all.size() - 1).getString(key);
    }

    @Test
    public void oneMessageInFlightAndAnAckSendsTheNext() {
        manager.offer(text(5, "a"), true);
        manager.offer(text(6, "b"), true);
        manager.offer(text(7, "c"), true);
        watch.settle();
        // Three are queued, but only the first goes out until it is acked.
        assertEquals(1, watch.received().size());

        // Acking the first id releases the second message.
        manager.notifyAckReceivedAsync(ids().get(0));
        watch.settle();
        assertEquals(2, watch.received().size());
        assertEquals("b", lastText(6));
    }

    @Test
    public void threeNacksDropTheMessage() {
        manager.offer(text(5, "a"), true);
        manager.offer(text(6, "b"), true);
        watch.settle();
        int first = ids().get(0);

        for (int nack = 1; nack <= 3; nack++) {
            manager.notifyNackReceivedAsync(first);
            watch.settle();
        }

        // Sent, resent after the first and second nack, then dropped for the next one.
        assertEquals(4, watch.received().size());
        // The first three ids match because a resend keeps its id; the message with "b" has its
        // own.
        assertEquals("[" + first + ", " + first + ", " + first + ", " + ids().get(3) + "]", ids().toString());
        assertEquals("b", lastText(6));
    }

    @Test
    public void noAnswerWithinTwoSecondsSendsTheMessageAgain() throws Exception {
        manager.offer(text(5, "a"), true);
        watch.settle();
        assertEquals(1, watch.received().size());

        // Waits past the two-second timeout with 300 ms to spare.
        Thread.sleep(2300);
        watch.settle();

        assertEquals(2, watch.received().size());
        assertEquals(ids().get(0), ids().get(1));
    }

    @Test
    public void anUnforcedMessageEqualToTheLastAckedOneIsNotSent() {
        manager.offer(text(5, "a"), false);
        watch.settle();
        manager.notifyAckReceivedAsync(ids().get(0));
        watch.settle();

        // Same key and value as the acked message and not forced, so nothing goes out.
        manager.offer(text(5, "a"), false);
        watch.settle();
        assertEquals(1, watch.received().size());

        manager.offer(text(5, "b"), false);
        watch.settle();
        assertEquals(2, watch.received().size());
    }

    @Test
    public void stopTransmissionDropsTheQueuedImageMessages() {
        manager.offer(text(5, "a"), true);
        AllInOneDictionary chunk = new AllInOneDictionary();
        chunk.addBytes(PebbleConnection.NETDL_DATA_KEY, new byte[]{1, 2, 3});
        manager.offer(chunk, true);
        manager.offer(text(6, "b"), true);
        watch.settle();

        // Called while "a" is in flight; the ack then skips the data chunk and sends "b".
        manager.stopTransmission();
        manager.notifyAckReceivedAsync(ids().get(0));
        watch.settle();

        assertEquals(2, watch.received().size());
        assertEquals("b", lastText(6));
    }
}
