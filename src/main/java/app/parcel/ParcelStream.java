/*
 * Writes and reads tagged, length-prefixed fields in an Android Parcel for the ParcelWriter base.
 * startField closes any open field through finishLength, records where the new field begins, and
 * writes a zero size and the tag; finishLength later patches that size in place. On reading,
 * seekTag walks field headers from position toward endPosition, using each stored size to jump to
 * the next field, and the read methods then decode the payload. createChild opens a nested stream
 * over the same parcel that shares the method and class maps.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

public class ParcelStream extends ParcelWriter {
    public final Parcel parcel;
    /**
     * Maps each tag passed to startField to the parcel offset of its size placeholder, which
     * finishLength overwrites.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public final int startPosition;
    public final int endPosition;
    public final String prefix;

    public int position;
    /**
     * Tag of the field still open for writing; -1 means none, so finishLength does nothing.
     */
    public int markKey = -1;
    /**
     * Tag of the last header read by seekTag; -1 before any header has been read.
     */
    public int readTag = -1;

    public ParcelStream(Parcel parcel) {
        this(
                parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Class>()
        );
    }

    public ParcelStream(
            Parcel parcel, int position, int endPosition, String prefix,
            ArrayMap<String, Method> writeMethods, ArrayMap<String, Method> readMethods,
            ArrayMap<String, Class> classes
    ) {
        super(writeMethods, readMethods, classes);
        this.parcel = parcel;
        startPosition = position;
        this.endPosition = endPosition;
        this.position = position;
        this.prefix = prefix;
    }

    @Override
    public void writeBoolean(boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeString(String string) {
        parcel.writeString(string);
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }

    @Override
    public void writeByteArray(byte[] byteArray) {
        // Null is written as a length of -1, which readByteArray turns back into null; otherwise
        // this length precedes the Parcel's own array encoding.
        if (byteArray != null) {
            parcel.writeInt(byteArray.length);
            parcel.writeByteArray(byteArray);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void finishLength() {
        if (markKey >= 0) {
            int index = offsets.get(markKey);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(index);
            // The stored size spans the size int, the tag int and the payload: a field started at
            // offset 100 holding one int ends at 112, so 12 is written at 100, which is exactly
            // the step seekTag takes from one field start to the next.
            parcel.writeInt(dataPosition - index);
            parcel.setDataPosition(dataPosition);
        }
    }

    @Override
    public ParcelWriter createChild() {
        // The child starts at the current write position, and its prefix is indented by two more
        // spaces. Its end bound is the parent's end if the parent has not read yet, else the
        // parent's read position.
        return new ParcelStream(
                parcel, parcel.dataPosition(),
                position == startPosition ? endPosition : position,
                prefix + "  ",
                writeMethods, readMethods, classes
        );
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public boolean readBoolean() { return parcel.readInt() != 0;
    }

    @Override
    public int readInt() {  return parcel.readInt();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public byte[] readByteArray() { int b = parcel.readInt();
        // A negative length means null, matching the -1 that writeByteArray writes.
        byte[] ints=b<0?null:new byte[b];
        if(ints!=null) { parcel.readByteArray(ints);
        }
        return ints;
    }

    // Skips forward through length-prefixed fields until the given tag is reached;
    // tags are compared by their string form.
    @Override
    public boolean seekTag(int tag) {
        while (position < endPosition && readTag != tag) {
            // Fields are expected in ascending order, so once the last read tag sorts after the
            // requested one (for example 7 when seeking 5), the search stops with false and
            // position is left unchanged.
            if (String.valueOf(readTag).compareTo(String.valueOf(tag)) > 0) {
                return false;
            }
            // Each step reads the header at position and leaves the parcel just after the tag, so
            // on a match the payload can be read directly.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            readTag = parcel.readInt();
            position += size;
        }
        return readTag == tag;
    }

    @Override
    public void startField(int tag) {
        finishLength();
        markKey = tag;
        // The placeholder zero is replaced by finishLength, which runs when the next field starts
        // or when the caller closes the field.
        offsets.put(tag, parcel.dataPosition());
        writeInt(0);
        writeInt(tag);
    }
}
