package ikey.device;

/**
 * What every device model offers to the link that moves its bytes: answers from the device are
 * pushed in, commands wait in the model's writeBuffer.
 */
public interface iKeyDevice {

    /**
     * Receives the next answer of the device; the model holds one watcher at a time.
     */
    interface AnswerWatcher {
        void onReadAnswer(byte[] data);
    }

    interface VersionListener {
        void onVersion(String version);
    }

    interface UpdateListener {
        void onWriteBlock(int packetCount, int blockNumber, boolean finished);
        void onCleanMemory(boolean state);
        void onCheckCRC(String text, boolean state);
        void onCheckUpdate(boolean state);
    }

    void push(byte[] data);

    void clearHeapBuffer();

    void clearAll();
}
