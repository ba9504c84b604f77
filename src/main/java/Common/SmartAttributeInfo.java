/*
 * Holds one SMART attribute description (device info, format, name and disk type) as four final
 * fields that the constructor sets once, with equality and hashing based on all four values.
 */
package Common;

import java.util.Objects;

public final class SmartAttributeInfo {

    public final Common.DeviceInfo getDeviceInfo() {
        return DeviceInfo;
    }

    private final Common.DeviceInfo DeviceInfo;

    public final String getFormat() {
        return Format;
    }

    private final String Format;

    public final String getName() {
        return Name;
    }

    private final String Name;

    public final String getDiskType() {
        return DiskType;
    }

    private final String DiskType;

    public SmartAttributeInfo(DeviceInfo DeviceInfo, String Format, String Name, String DiskType) {
        this.DeviceInfo = DeviceInfo;
        this.Format = Format;
        this.Name = Name;
        this.DiskType = DiskType;
    }

    /**
     * Builds a new instance only from the arguments and carries over none of this instance's
     * fields, so every value must be passed in.
     */
    public final SmartAttributeInfo copy(DeviceInfo DeviceInfo, String Format, String Name, String DiskType) {
        return new SmartAttributeInfo(DeviceInfo, Format, Name, DiskType);
    }

    @Override
    public String toString() {
        return "SmartAttribute(DeviceInfo=" + DeviceInfo + ", Format=" + Format + ", Name=" + Name + ", DiskType=" + DiskType + ")";
    }

    /**
     * Combines the four field hashes in declaration order, multiplying by 31 after each of the
     * first three and using 0 for a null field; if all four fields are null, the result is 0.
     */
    @Override
    public int hashCode() {
        int result = (DeviceInfo != null ? DeviceInfo.hashCode() : 0) * 31;
        result = (result + (Format != null ? Format.hashCode() : 0)) * 31;
        result = (result + (Name != null ? Name.hashCode() : 0)) * 31;
        return result + (DiskType != null ? DiskType.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SmartAttributeInfo) {
                SmartAttributeInfo info = (SmartAttributeInfo) obj;
                if (Objects.equals(DeviceInfo, info.DeviceInfo) && Format.equals(info.Format)
                        && Name.equals(info.Name) && DiskType.equals(info.DiskType))
                    return true;
            }
            return false;
        }
        return true;
    }
}
