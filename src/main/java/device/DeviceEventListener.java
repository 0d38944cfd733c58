package device;

/**
 * Gestures on a monitor view (device.SoftMonitorView): a tap toggles the toolbar, pinching changes
 * zoom and scale, a double tap resets. Each listener overrides the ones it uses.
 */
public interface DeviceEventListener {
    default void toggleToolbar() {}

    default void onZoomChanged(float zoom) {}

    default void onScaleChanged(float scale) {}

    default void onReset() {}
}
