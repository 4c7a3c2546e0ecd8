package de.dalbeto.android.cisrun;

import java.util.List;
import java.util.Vector;

public class CrnInfoVec extends Vector<CrnInfo> {

    /**
     * One row per project and language; a project without language files gives one row with an
     * empty language.
     */
    public CrnViewInfoVec getCrnViewInfoVec() {
        CrnViewInfoVec viewInfos = new CrnViewInfoVec();
        for (CrnInfo crnInfo : this) {
            List<String> languages = crnInfo.getLanguages();
            if (languages.isEmpty()) {
                viewInfos.add(new CrnViewInfo(crnInfo, ""));
            }
            for (String language : languages) {
                viewInfos.add(new CrnViewInfo(crnInfo, language));
            }
        }
        return viewInfos;
    }
}
