/*
 * Holds a device family, its model and firmware lists and a comment, with equality and hashing
 * done field by field.
 */
package Common;

import java.util.List;
import java.util.Objects;

public final class DeviceInfo {
    private String Family;

    public final String getFamily() {
        return Family;
    }

    /**
     * A null family is ignored and the current one is kept; setComment treats null the same way.
     */
    public final void setFamily(String family) {
        if (family != null)
            this.Family = family;
    }

    private final List<String> Models;

    public final List<String> getModels() {
        return Models;
    }

    private final List<String> Firmware;

    public final List<String> getFirmware() {
        return Firmware;
    }

    private String Comment;

    public final String getComment() {
        return Comment;
    }

    public final void setComment(String comment) {
        if (comment != null)
            this.Comment = comment;
    }

    /**
     * Stores the given lists themselves, not copies, and the getters return them, so changes made
     * on either side show in this object and in its hash. Null is accepted here although the
     * setters ignore it.
     */
    public DeviceInfo(String Family, List Models, List Firmware, String Comment) {
        this.Family = Family;
        this.Models = Models;
        this.Firmware = Firmware;
        this.Comment = Comment;
    }

    /**
     * Builds the result from its arguments only; no field of this object is carried over.
     */
    public final DeviceInfo copy(String Family, List Models, List Firmware, String Comment) {
        return new DeviceInfo(Family, Models, Firmware, Comment);
    }

    @Override
    public String toString() {
        return "DevicesInfo(Family=" + this.Family + ", Models=" + this.Models + ", Firmware=" + this.Firmware + ", Comment=" + this.Comment + ")";
    }

    @Override
    public int hashCode() {
        // Folds the fields as ((F*31 + M)*31 + Fw)*31 + C, with null counting as 0; for example,
        // if every field but Comment is null, the result is Comment.hashCode().
        int result = (Family != null ? Family.hashCode() : 0) * 31;
        result = (result + (Models != null ? Models.hashCode() : 0)) * 31;
        result = (result + (Firmware != null ? Firmware.hashCode() : 0)) * 31;
        result += (Comment != null ? Comment.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object deviceInfo) {
        // The same reference is equal at once, and null or any other type is unequal; otherwise
        // all four fields must match, with null matching null.
        if (this != deviceInfo) {
            if (deviceInfo instanceof DeviceInfo) {
                DeviceInfo deviceInfoObj = (DeviceInfo) deviceInfo;
                return Objects.equals(this.Family, deviceInfoObj.Family) && Objects.equals(this.Models, deviceInfoObj.Models) && Objects.equals(this.Firmware, deviceInfoObj.Firmware) && Objects.equals(this.Comment, deviceInfoObj.Comment);
            }

            return false;
        }

        return true;
    }
}
