/*
 * Immutable set of three byte indexes, named controller, channel and device, fixed at construction
 * and exposed only through read-only accessors.
 */
package Common;

public class TransferSource {
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;

    public TransferSource(byte controllerIndex, byte channelIndex, byte deviceIndex) {
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
    }

    public final byte ControllerIndex() {
        return __ControllerIndex;
    }

    public final byte ChannelIndex() {
        return __ChannelIndex;
    }

    public final byte DeviceIndex() {
        return __DeviceIndex;
    }
}
