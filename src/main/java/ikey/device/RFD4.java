/*
 * Sets up one device model on top of TMD5: fixed product and vendor IDs, display and update names,
 * the TMD5 command-set model, two key types, and memory-key mode held at MAIN.
 */
package ikey.device;

@SuppressWarnings({"unused","RedundantSuppression"})
public class RFD4 extends TMD5{

    RFD4(){
        this.productID = 0x24;
        this.vendorID = 0x04D8;
        this.name = "RFD-4";
        this.updateName = "**RFD4**";
        // Both the extra and the RW15 command sets stay off.
        this.extraCommandSet = false;
        this.rw15CommandSet = false;
        this.commandSetModel = new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
        this.keyTypes = new KeyTypes.KeyType[]{
                new KeyTypes.Texkom(),
                new KeyTypes.KeyType(0x0B,"FACTORIAL",false,0x08,0x00),
        };
        setMemoryKeyModeDefault();
    }

    @Override
    public void setMemoryKeyMode(MemoryKeyMode mode){
        // режим памяти не переключается, всегда MAIN
        setMemoryKeyModeDefault();
    }

}
