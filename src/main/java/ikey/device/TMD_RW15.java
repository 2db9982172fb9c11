/*
 * Sets up one device model on top of TMD5 with its own IDs and names, the TMD5 command-set model,
 * two key types, and memory-key mode held at MAIN.
 */
package ikey.device;

public class TMD_RW15 extends TMD5 {

    TMD_RW15(){
        this.productID = 0x25;
        this.vendorID = 0x04D8;
        this.name = "TMD-RW15";
        this.updateName = "**TMD-RW15**";
        this.extraCommandSet = false;
        // Turns on the RW15 command-set flag that RFD4 leaves off.
        this.rw15CommandSet = true;
        this.commandSetModel = new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
        this.keyTypes = new KeyTypes.KeyType[]{
                new KeyTypes.Metakom(),
                new KeyTypes.KeyType(0x04,"CYFRAL",false,0x02,0x01),
        };
        setMemoryKeyModeDefault();
    }

    @Override
    public void setMemoryKeyMode(MemoryKeyMode mode){
        // режим памяти не переключается, всегда MAIN
        setMemoryKeyModeDefault();
    }

}
