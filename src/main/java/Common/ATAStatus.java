/*
 * Decodes an ATA status byte and error byte into one boolean per bit, then judges whether the
 * combination looks sane and whether the device is ready. Objects are immutable. Create reuses the
 * three preset ready, busy and error instances when the bytes match exactly and allocates a new
 * one otherwise. The raw bytes stay available, together with a packed 16-bit form.
 */
package Common;

public class ATAStatus {

    public final boolean Error;
    public final boolean Index;
    public final boolean Corr;
    public final boolean Dreq;
    public final boolean Drsc;
    public final boolean Wrflt;
    public final boolean Ready;
    public final boolean Busy;

    public final boolean Eramnf;
    public final boolean Ert0nf;
    public final boolean Erabrt;
    public final boolean Eridnf;
    public final boolean Erunc;
    public final boolean Erbbk;

    private final byte __StatusByte;
    private final byte __ErrorByte;

    /**
     * The ready pattern sets Ready and Drsc. The error pattern adds the Error bit and sets bit 0
     * of the error byte. The busy pattern adds Busy on top of the ready pattern.
     */
    private static final ATAStatus __ReadyStatus = new ATAStatus((byte) 0b01010000, (byte) 0b0);
    private static final ATAStatus __ErrorStatus = new ATAStatus((byte) 0b01010001, (byte) 0b1);
    private static final ATAStatus __BusyStatus = new ATAStatus((byte) 0b11010000, (byte) 0b0);

    private ATAStatus(byte reg_alt_value, byte reg_error) {
        __StatusByte = reg_alt_value;
        __ErrorByte = reg_error;

        // Status bits, from bit 0 upward: Error, Index, Corr, Dreq, Drsc, Wrflt, Ready, Busy.
        Error = (reg_alt_value & 0b00000001) != 0;
        Index = (reg_alt_value & 0b00000010) != 0;
        Corr = (reg_alt_value & 0b00000100) != 0;
        Dreq = (reg_alt_value & 0b00001000) != 0;
        Drsc = (reg_alt_value & 0b00010000) != 0;
        Wrflt = (reg_alt_value & 0b00100000) != 0;
        Ready = (reg_alt_value & 0b01000000) != 0;
        Busy = (reg_alt_value & 0b10000000) != 0;

        // Bits 3 and 5 of the error byte are not decoded, so they affect only ErrorByte() and
        // AsInt().
        Eramnf = (reg_error & 0b00000001) != 0;
        Ert0nf = (reg_error & 0b00000010) != 0;
        Erabrt = (reg_error & 0b00000100) != 0;
        Eridnf = (reg_error & 0b00010000) != 0;
        Erunc = (reg_error & 0b01000000) != 0;
        Erbbk = (reg_error & 0b10000000) != 0;
    }

    public String ToString() {
        String R = "[";
        if (Error) {
            R += "ERR: 1; ";
        } else {
            R += "ERR: 0; ";
        }
        if (Index) {
            R += "INDX: 1; ";
        } else {
            R += "INDX: 0; ";
        }
        if (Corr) {
            R += "CORR: 1; ";
        } else {
            R += "CORR: 0; ";
        }

        if (Dreq) {
            R += "DRQ: 1; ";
        } else {
            R += "DRQ: 0; ";
        }
        if (Drsc) {
            R += "DRSC: 1; ";
        } else {
            R += "DRSC: 0; ";
        }
        if (Wrflt) {
            R += "WRFLT: 1; ";
        } else {
            R += "WRFLT: 0; ";
        }
        if (Ready) {
            R += "RDY: 1; ";
        } else {
            R += "RDY: 0; ";
        }
        if (Busy) {
            R += "BSY: 1; ";
        } else {
            R += "BSY: 0; ";
        }

        if (Eramnf) {
            R += "ERAMNF: 1; ";
        } else {
            R += "ERAMNF: 0; ";
        }
        if (Ert0nf) {
            R += "ERT0NF: 1; ";
        } else {
            R += "ERT0NF: 0; ";
        }
        if (Erabrt) {
            R += "ERABRT: 1; ";
        } else {
            R += "ERABRT: 0; ";
        }
        if (Eridnf) {
            R += "ERIDNF: 1; ";
        } else {
            R += "ERIDNF: 0; ";
        }
        if (Erunc) {
            R += "ERUNC: 1; ";
        } else {
            R += "ERUNC: 0; ";
        }
        if (Erbbk) {
            // The Erbbk flag (bit 7 of the error byte) is printed under the ERICRC label.
            R += "ERICRC: 1; ";
        } else {
            R += "ERICRC: 0; ";
        }

        return R + "]";
    }

    /**
     * Returns true for any invalid combination, for a status with none of Busy, Ready or Drsc set,
     * and for any status with Wrflt set.
     */
    public boolean IsSuspiсious() {
        if (!IsValid())
            return true;

        if ((Busy == false) && (Ready == false) && (Drsc == false))
            return true;

        if (Wrflt)
            return true;

        return false;
    }

    /**
     * Rejects a fixed set of bit combinations. For example, 0x00 fails the all-clear branch, and
     * 0x10 (Drsc alone) fails the last branch. Ready with Drsc (0x50) passes. The two six-bit
     * branches reject the ready, fault and seek bits set together with Index, Corr and either Dreq
     * or Error.
     */
    public boolean IsValid() {
        if ((Corr && Wrflt && Busy && Ready && Drsc)
                || (!Corr && !Busy && !Ready && !Drsc)
                || (Ready && Wrflt && Drsc && Dreq && Corr && Index)
                || (Ready && Wrflt && Drsc && Error && Corr && Index)
                || (!Ready && Drsc && !Busy)) {
            return false;
        }

        return true;
    }

    /**
     * For example, 0x50 gives true, while 0xD0 gives false because Busy is set, even though Ready
     * is also set.
     */
    public boolean IsReady() {
        return !Busy && Ready && IsValid();
    }

    public byte ErrorByte() {
        return __ErrorByte;
    }

    public byte StatusByte() {
        return __StatusByte;
    }

    /**
     * The status byte goes in the high half and the error byte in the low half. Masking the error
     * byte stops its sign extension from overwriting the status bits. For example, status 0x50
     * with error 0x01 gives 0x5001, and status 0xD0 with error 0 gives 0xD000, which is negative
     * as a short.
     */
    public short AsInt() {
        return (short) ((__StatusByte << 8) | (__ErrorByte & 0xFF));
    }

    /**
     * Compares only the decoded flags, so two objects whose error bytes differ only in the
     * undecoded bits 3 or 5 are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ATAStatus other = (ATAStatus) obj;
        if (this.Error != other.Error) {
            return false;
        }
        if (this.Index != other.Index) {
            return false;
        }
        if (this.Corr != other.Corr) {
            return false;
        }
        if (this.Dreq != other.Dreq) {
            return false;
        }
        if (this.Drsc != other.Drsc) {
            return false;
        }
        if (this.Wrflt != other.Wrflt) {
            return false;
        }
        if (this.Ready != other.Ready) {
            return false;
        }
        if (this.Busy != other.Busy) {
            return false;
        }
        if (this.Eramnf != other.Eramnf) {
            return false;
        }
        if (this.Ert0nf != other.Ert0nf) {
            return false;
        }
        if (this.Erabrt != other.Erabrt) {
            return false;
        }
        if (this.Eridnf != other.Eridnf) {
            return false;
        }
        if (this.Erunc != other.Erunc) {
            return false;
        }
        if (this.Erbbk != other.Erbbk) {
            return false;
        }
        return true;
    }

    /**
     * Leaves out bits 3 and 5 of the error byte, as equals does.
     */
    @Override
    public int hashCode() {
        return ((__StatusByte & 0xFF) << 8) | (__ErrorByte & 0b11010111);
    }

    public static ATAStatus ReadyStatus() {
        return __ReadyStatus;
    }

    public static ATAStatus BusyStatus() {
        return __BusyStatus;
    }

    public static ATAStatus ErrorStatus() {
        return __ErrorStatus;
    }

    /**
     * The checks compare the raw bytes against each preset; the first exact match returns that
     * shared instance.
     */
    public static ATAStatus Create(byte status, byte error) {
        if (status == ATAStatus.__BusyStatus.StatusByte() && error == ATAStatus.__BusyStatus.ErrorByte()) {
            return __BusyStatus;
        }

        if (status == ATAStatus.__ReadyStatus.StatusByte() && error == ATAStatus.__ReadyStatus.ErrorByte()) {
            return __ReadyStatus;
        }

        if (status == ATAStatus.__ErrorStatus.StatusByte() && error == ATAStatus.__ErrorStatus.ErrorByte()) {
            return __ErrorStatus;
        }

        return new ATAStatus(status, error);
    }
}
