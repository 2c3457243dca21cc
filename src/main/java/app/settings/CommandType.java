/*
 * Command kinds, each tied to a one-byte code stored in its public field.
 */
package app.settings;

public enum CommandType {
    ADD_POINT((byte)0xA2),
    REMOVE_POINT((byte)0xA4),

    START_EXE((byte)0xE),
    STOP_EXE((byte)0xF);

    public byte code;
    CommandType(byte c)
    {
        code = c;
    }

}
