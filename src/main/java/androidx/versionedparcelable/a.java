/*
 * Reads and writes VersionedParcel fields in an Android Parcel. Each field is laid out as a size
 * int, a field-id int, then the payload, where the size counts from the size slot to the end of
 * the field. Writing starts a field with c(id), which first closes the previous field through b()
 * by patching its size slot. Reading calls b(id), which walks the headers from position j up to
 * end g and skips each field by its size. c() makes a nested instance over the same Parcel that
 * shares the three caches.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

class a extends VersionedParcel {
    /**
     * Id of the field being written, or -1 before the first c(id).
     */
    private int i;
    private final int g;
    /**
     * Id from the last header read, or -1 before any.
     */
    private int k;
    /**
     * Position of the next field header to read, starting at f.
     */
    private int j;
    private final int f;
    private final Parcel e;
    /**
     * Maps each written field id to the offset of its size slot.
     */
    private final SparseIntArray d;
    /**
     * Gains two spaces for each nesting level created by c().
     */
    private final String h;

    /**
     * Covers the Parcel from its current position to its data size, with empty caches for read
     * methods, write methods and classes.
     */
    a(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new androidx.a.a<String, Method>(),
                new androidx.a.a<String, Method>(), new androidx.a.a<String, Class>());
    }

    private a(Parcel parcel, int start, int end, String indent, androidx.a.a<String, Method> readCache, androidx.a.a<String, Method> writeCache, androidx.a.a<String, Class> categoryCache) {
        super(readCache, writeCache, categoryCache);
        this.d = new SparseIntArray();
        this.i = -1;
        this.j = 0;
        this.k = -1;
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = this.f;
        this.h = indent;
    }

    /**
     * On success the Parcel position sits just past the matched header, so the payload read comes
     * next.
     */
    public boolean b(int fieldId) {
        // Skip over size-prefixed fields until the requested id is reached or passed.
        while (true) {
            if (this.j >= this.g) {
                return this.k == fieldId;
            } else {
                if (this.k == fieldId) {
                    return true;
                }
                // Ids are compared as decimal strings, so 10 sorts before 9. With k=10 and
                // fieldId=9, "10".compareTo("9") is negative and scanning continues.
                if (String.valueOf(this.k).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                this.e.setDataPosition(this.j);
                int size = this.e.readInt();
                this.k = this.e.readInt();
                // The size includes both header ints. A field holding one int payload has size
                // 4+4+4=12.
                this.j += size;
            }
        }
    }

    /**
     * The field is opened only after the previous one has been closed.
     */
    public void c(int fieldId) {
        b();
        this.i = fieldId;
        this.d.put(this.i, this.e.dataPosition());
        // Placeholder for the field size, patched in by b().
        a(0);
        a(this.i);
    }

    /**
     * Writes the distance from the size slot to the current position into that slot, then restores
     * the position.
     */
    public void b() {
        if (this.i >= 0) {
            int offset = this.d.get(this.i);
            int pos = this.e.dataPosition();
            this.e.setDataPosition(offset);
            this.e.writeInt(pos - offset);
            this.e.setDataPosition(pos);
        }
    }

    /**
     * The nested reader ends at j, the next field header, so it cannot read past the current
     * field. While j still equals f, it ends at g instead.
     */
    protected VersionedParcel c() {
        return new a(this.e, this.e.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
    }

    /**
     * A null array is written as length -1, which f() reads back as null.
     */
    public void a(byte[] val) {
        if (val != null) {
            this.e.writeInt(val.length);
            this.e.writeByteArray(val);
            return;
        }
        this.e.writeInt(-1);
    }

    public void a(int val) {
        this.e.writeInt(val);
    }

    public void a(String val) {
        this.e.writeString(val);
    }

    public void a(Parcelable val) {
        this.e.writeParcelable(val, 0);
    }

    /**
     * Stored as 1 or 0; i() treats any nonzero int as true.
     */
    public void a(boolean val) {
        this.e.writeInt(val ? 1 : 0);
    }

    protected void a(CharSequence val) {
        TextUtils.writeToParcel(val, this.e, 0);
    }

    public int d() {
        return this.e.readInt();
    }

    public String e() {
        return this.e.readString();
    }

    public byte[] f() {
        int bytes = this.e.readInt();
        if (bytes < 0) {
            return null;
        }
        byte[] b = new byte[bytes];
        this.e.readByteArray(b);
        return b;
    }

    protected CharSequence g() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    /**
     * The Parcelable is resolved with this class's own class loader.
     */
    public <T extends Parcelable> T h() {
        return this.e.readParcelable(getClass().getClassLoader());
    }

    public boolean i() {
        return this.e.readInt() != 0;
    }
}
