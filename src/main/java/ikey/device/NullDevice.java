package ikey.device;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * State shared by every device model: its USB ids and names, the answer watcher, the heap buffer
 * where bytes from the device gather, and the queue of packets waiting to be sent to it.
 */
public class NullDevice implements iKeyDevice {

    public int productID = 0;
    public int vendorID = 0;
    public String name = "";
    public String updateName = "";
    public String version = "";
    public boolean bootMode = false;
    public CommandSetModel commandSetModel = null;
    public UpdateData updateData = null;

    protected iKeyDevice.AnswerWatcher answerWatcher = null;
    protected iKeyDevice.VersionListener versionListener = null;

    /** Packets for the link to send, oldest first. */
    public final ConcurrentLinkedQueue<Packet> writeBuffer = new ConcurrentLinkedQueue<>();
    /** Bytes received from the device that do not yet fill a whole answer. */
    protected final ByteArrayOutputStream heapBuffer = new ByteArrayOutputStream();

    /**
     * The firmware image being written and how far the writing has come.
     */
    public static class UpdateData {
        public final int blockSize;
        public byte[] file = null;
        public int packetCount = 0;
        public int blockNumber = 0;

        public UpdateData(int blockSize) {
            this.blockSize = blockSize;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * An answer arrived: the answer watcher, if any, gets it.
     */
    @Override
    public void push(byte[] data) {
        iKeyDevice.AnswerWatcher watcher = answerWatcher;
        if (watcher != null) watcher.onReadAnswer(data);
    }

    @Override
    public void clearHeapBuffer() {
        synchronized (heapBuffer) {
            heapBuffer.reset();
        }
    }

    @Override
    public void clearAll() {
        clearHeapBuffer();
        writeBuffer.clear();
        answerWatcher = null;
        version = "";
        bootMode = false;
    }
}
