/*
 * Immutable-result-plus-mutable-context holder for one ATA command: the constructors fix the
 * result code, time, sector info and payload, while setters later attach the LBA, sector count,
 * feature and device registers. The IsOK, IsError and IsTimeout predicates classify only the
 * result code. The two static factories hand out shared preset instances.
 */
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData {

    private ATAResult __Result;
    private long __Time;
    private long __SectorInfo;
    private byte[] __Data;

    private long __LBA;
    private int __SectorCount;
    private int __Feature;
    private byte __Device;

    /**
     * Built once in the static block; EmptyOkResult() and Error() return this same instance on
     * every call.
     */
    private static final ATAResultWithData __EmptyOkResult;

    private static final ATAResultWithData __Error;

    static {
        __EmptyOkResult = new ATAResultWithData(ATAResult.ataOk, 0);
        __Error = new ATAResultWithData(ATAResult.ataERR, 0);
    }

    public ATAResultWithData(ATAResult ataResult, long time) {
        this(ataResult, time, 0, new byte[0]);
    }

    public ATAResultWithData(ATAResult ataResult, long time, long sectorInfo) {
        this(ataResult, time, sectorInfo, new byte[0]);
    }

    /**
     * This overload takes sectorInfo as its second argument, not time; time is always 0 here.
     */
    public ATAResultWithData(ATAResult ataResult, long sectorInfo, byte[] data) {
        this(ataResult, 0, sectorInfo, data);
    }

    public ATAResultWithData(ATAResult ataResult, long time, long sectorInfo, byte[] data) {
        __Result = ataResult;
        __Time = time;
        __SectorInfo = sectorInfo;
        // A null payload is replaced with an empty array, so Data() never returns null.
        if (data == null) {
            data = new byte[0];
        }
        __Data = data;
    }

    public ATAResult Result() {
        return __Result;
    }

    public long Time() {
        return __Time;
    }

    public long SectorInfo() {
        return __SectorInfo;
    }

    public byte[] Data() {
        return __Data;
    }

    public void SetTime(long value) {
        __Time = value;
    }

    public void SetSectorInfo(long value) {
        __SectorInfo = value;
    }

    public void SetSectorCount(int value) {
        __SectorCount = value;
    }

    public void SetLBA(long value) {
        __LBA = value;
    }

    public long LBA() {
        return __LBA;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public int Feature() {
        return __Feature;
    }

    public byte Device() {
        return __Device;
    }

    public void SetShadowRegisters(int feature, long lba, int sectorCount, byte device) {
        __Feature = feature;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Device = device;
    }

    /**
     * Both the DRQ and RDY timeout codes count as a timeout; any other code gives false.
     */
    public boolean IsTimeout() {
        return __Result == ATAResult.ataDRQTimeout || __Result == ATAResult.ataRDYTimeout;
    }

    public boolean IsError() {
        return __Result == ATAResult.ataERR;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public void SetFeature(int feature) {
        __Feature = feature;
    }

    @Override
    public String toString() {
        // For example, LBA 100, 8 sectors, ataOk and time 12 give "(100, 8): ataOk 12".
        return String.format("(%d, %d): %s %d", __LBA, __SectorCount, __Result, __Time);
    }

    public static ATAResultWithData Error() {
        return __Error;
    }

    public static ATAResultWithData EmptyOkResult() {
        return __EmptyOkResult;
    }

}
