package beldetia.struc;

/**
 * Common interface of the classes dealing with stereo information. The stereo flag layouts
 * (wedges 0x18 and cis/trans 0xE0 in bond flags, parity 0x70 in atom flags) are used as
 * literals by the implementing classes.
 */
public interface StereoConstants {
}
