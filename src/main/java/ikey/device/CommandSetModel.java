package ikey.device;

/**
 * The command set a model speaks.
 */
public class CommandSetModel {

    public enum CommandSetType {
        TMD5
    }

    public final CommandSetType type;

    public CommandSetModel(CommandSetType type) {
        this.type = type;
    }
}
