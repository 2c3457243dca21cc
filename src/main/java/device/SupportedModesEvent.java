package device;

/**
 * The work modes the gimbal supports, as announced on the bus. It carries nothing the app reads.
 */
public class SupportedModesEvent {
}
