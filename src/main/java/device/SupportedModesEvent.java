package device;

/**
 * Posted when the gimbal reports the work modes it supports.
 */
public class SupportedModesEvent {
}
