/*
 * A vector of list rows, as built by CrnInfoVec.getCrnViewInfoVec.
 */
package de.dalbeto.android.cisrun;

import java.util.Vector;

public class CrnViewInfoVec extends Vector<CrnViewInfo> {
}
