/*
 * Constant names double as the codes, so valueOf("ZH") resolves one directly.
 */
package ch.horizon.core.model;

/**
 * The 26 Swiss cantons by their two-letter codes.
 */
public enum Canton {
    AG, AI, AR, BE, BL, BS, FR, GE, GL, GR, JU, LU, NE, NW, OW, SG, SH, SO, SZ, TG, TI, UR, VD, VS, ZG, ZH
}
