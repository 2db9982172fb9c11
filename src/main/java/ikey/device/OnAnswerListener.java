package ikey.device;

/**
 * An answer watcher written as a single onAnswer method.
 */
public abstract class OnAnswerListener implements iKeyDevice.AnswerWatcher {

    public abstract void onAnswer(byte[] answer);

    @Override
    public void onReadAnswer(byte[] data) {
        onAnswer(data);
    }
}
