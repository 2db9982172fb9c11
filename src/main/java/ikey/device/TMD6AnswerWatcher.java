package ikey.device;

import android.util.Log;

import utils.Utils;

@SuppressWarnings({"RedundantSuppression","unused"})
class TMD6AnswerWatcher implements iKeyDevice.AnswerWatcher {

    final TMD6 owner;

    TMD6AnswerWatcher(TMD6 device) {
        owner = device;
    }

    @Override
    public void onReadAnswer(byte[] data) {

        // Each watcher handles one answer: it and the heap buffer are dropped before the checks,
        // so a rejected answer also ends it.
        owner.removeAnswerWatcher();
        owner.clearHeapBuffer();
        Log.i("TMD6", "Get Archive Data 2 --> "+ Utils.getCode(data));

        // ждем ответ с сигнатурой 0x55, командой 3 и статусом 3
        if (data.length < 15 || data[0] != (byte)0x55 || data[1] != 3 || data[2] != 3) return;

        int CellSize = Utils.toUnsignedInt(data[8]);

        int status;
        int type = 0x66;
        int pos;
        if (owner.archiveRecord != null) {
            status = owner.archiveRecord[0] == 0 ? 0 : 1;
            // тип 0x0C заменяется на 0x66
            if (owner.archiveRecord[1] != 0x0C) type = Utils.toUnsignedInt(owner.archiveRecord[1]);
            // дописываем последние данные в конец буфера archiveRecord
            int dataLength = CellSize - 5;
            // Index of the last dataLength bytes of archiveRecord. For example, CellSize 20 gives
            // 15 bytes, and a 67-byte archiveRecord is overwritten from index 52; the loop also
            // stops at the end of either array.
            int index = owner.archiveRecord.length - dataLength;
            Log.i("TMD6", "Get Archive Data 3a --> "+ index + "  " +owner.archiveRecord.length + "  " +dataLength);
            int copied = 0;
            pos = 9;
            while (copied < dataLength && pos < data.length && index < owner.archiveRecord.length) {
                owner.archiveRecord[index++] = data[pos++];
                copied++;
            }
        }
        else {
            status = 0;
            // The time bytes always start at pos, which is 9 here or just past the copied bytes
            // above.
            pos = 9;
        }

        // код ключа без двух байт заголовка
        byte[] buffer = new byte[65];
        // Bytes are zero where archiveRecord is null or shorter than 67.
        for (int i = 0; owner.archiveRecord != null && i < buffer.length && i < owner.archiveRecord.length - 2; i++) {
            buffer[i] = owner.archiveRecord[i + 2];
        }

        // преобразуем время
        byte time[] = new byte[5];
        Log.i("TMD6", "Get Archive Data 3 --> " + pos);
        for (int i = 0; i < time.length && pos < data.length; i++) {
            time[i] = data[pos++];
        }
        // Each byte is printed as an unsigned decimal padded to two digits, e.g. 9 gives "09".
        String timeText = String.format("%02d:%02d %02d.%02d.%02d", Utils.toUnsignedInt(time[0]), Utils.toUnsignedInt(time[1]), Utils.toUnsignedInt(time[2]), Utils.toUnsignedInt(time[3]), Utils.toUnsignedInt(time[4]));

        Log.i("TMD6", "Get Archive Data 3 Code--> "+ Utils.getCode(buffer));
        // Queued after every accepted answer, before the listener is called.
        owner.writeBuffer.add(new Packet(new byte[]{(byte) 0xaa, 0x03, 0x00, 0x01, 0x00}));
        if (owner.cellDataListener != null)
            owner.cellDataListener.onGetCellData(status, timeText, type, buffer);
    }


}
